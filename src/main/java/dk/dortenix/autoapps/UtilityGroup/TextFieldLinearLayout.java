/*
 * Clicking the layout focuses the first EditText among its descendants and asks the input method
 * to show the soft keyboard. All three constructors install the click listener. The field is
 * searched for on the first click and cached from then on.
 */
package dk.dortenix.autoapps.UtilityGroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class TextFieldLinearLayout extends LinearLayout
{
    private EditText field;

    public TextFieldLinearLayout(Context context)
    {
        super(context);
        init();
    }

    public TextFieldLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public TextFieldLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        this.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The search runs only while no field has been found, so a layout without an
                // EditText searches again on every click.
                if (field == null)
                    findField();

                if (field != null)
                {
                    field.requestFocus();

                    // Uses the context held in Utility.context. SHOW_IMPLICIT marks this as an
                    // implicit request rather than a direct user request.
                    InputMethodManager imm = (InputMethodManager) Utility.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    private void findField()
    {
        ArrayList<View> childViews = new ArrayList<>();
        childViews.add(this);

        // Breadth-first search: views are taken from the front and their children appended at the
        // back. A shallower EditText therefore wins over a deeper one, and among siblings the
        // earliest child wins.
        while (!childViews.isEmpty())
        {
            View currentView = childViews.get(0);
            childViews.remove(0);
            if (currentView instanceof EditText)
            {
                field = (EditText)currentView;
                break;
            }
            if (currentView instanceof ViewGroup)
            {
                ViewGroup viewGroup = (ViewGroup)currentView;
                for (int index = 0; index < viewGroup.getChildCount(); index++)
                {
                    childViews.add(viewGroup.getChildAt(index));
                }
            }
        }
    }
}
