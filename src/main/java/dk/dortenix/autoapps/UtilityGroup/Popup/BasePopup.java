/*
 * Base for bottom popups: a FrameLayout that inflates a shared frame with a title, a confirm
 * button, a clear button and a content container, which subclasses fill through clearContent and
 * addContent. The view starts GONE. show makes it visible and slides the frame in, and hide slides
 * it out and sets GONE only once the animation ends. The confirm button reports getValue to the
 * registered OnChooseListener and the clear button reports null. A tap on the frame's root calls
 * the cancel hook instead of the listener. Each of these three paths then hides the popup.
 */
package dk.dortenix.autoapps.UtilityGroup.Popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.UtilityGroup.AnimationEndListener;
import dk.dortenix.autoapps.UtilityGroup.Style.StyleViewManager;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

abstract public class BasePopup<T> extends FrameLayout
{
    /**
     * Holds the subclass content; its orientation is set by setHorizontalContentType or
     * setVerticalContentType.
     */
    private final LinearLayout container;
    private final View popupView;
    public final TextView titleLabel;
    protected final View confirmButton;
    private final View clearButton;
    /**
     * Applies the app style to every view passed through addContent.
     */
    private final StyleViewManager styleViewManager = new StyleViewManager();

    /**
     * Null until setOnChooseListener is called; both button handlers check it, so confirming or
     * clearing without a listener only hides the popup.
     */
    private OnChooseListener<T> listener;

    public BasePopup()
    {
        super(Utility.context);

        // Inflated with this as parent only to get layout params, then added by hand below, so the
        // whole frame is a single child of this layout.
        View popup = LayoutInflater.from(Utility.context).inflate(R.layout.popup_container, this, false);
        // A tap on the root of the frame counts as a dismissal: the cancel hook runs first, then
        // the popup hides.
        popup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
                hide();
            }
        });

        this.addView(popup);

        // Settings for confirm action button
        this.confirmButton = popup.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAction();
            }
        });
        // Settings for clear button
        this.clearButton = popup.findViewById(R.id.clear_button);
        this.clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing reports null rather than getValue, so listeners must accept a null
                // value; cancel is not called on this path.
                if(listener != null)
                    listener.onChoose(null);
                hide();
            }
        });
        TextView clearButtonLabel = (TextView)popup.findViewById(R.id.clear_button_label);
        clearButtonLabel.setText(LocaleKey.InputAccessoryClearButton.getLocaleValue());

        this.popupView = popup.findViewById(R.id.popup_container);
        this.titleLabel = (TextView)popup.findViewById(R.id.title_label);
        this.container = (LinearLayout)popup.findViewById(R.id.content_container);

        // Hidden until show is called.
        this.setVisibility(GONE);
    }

    // -----------------------

    protected void cancel(){}

    // -----------------------

    // Clear container
    protected void clearContent()
    {
        container.removeAllViews();
    }

    // Add content View using layout id
    protected View addContent(int listItemLayout)
    {
        // The content is inflated against this view for its layout params, then attached to the
        // inner container by the overload below, which also styles it.
        View contentView = LayoutInflater.from(Utility.context).inflate(listItemLayout, this, false);
        addContent(contentView);
        return contentView;
    }

    // Add content View
    protected void addContent(View contentView)
    {
        container.addView(contentView);
        styleViewManager.styleView(contentView);
    }

    // Set horizontal order of views (from left to right)
    protected void setHorizontalContentType()
    {
        container.setOrientation(LinearLayout.HORIZONTAL);
    }

    // Set vertical order of views (from up to down)
    protected void setVerticalContentType()
    {
        container.setOrientation(LinearLayout.VERTICAL);
    }

    // -----------------------

    public void show()
    {
        // Hide keyboard if you are typing
        InputMethodManager imm = (InputMethodManager)Utility.context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Closes any open soft keyboard so it does not cover the popup as it slides in.
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

        // Show popup with animation
        this.setVisibility(VISIBLE);

        // Both directions read the same duration resource, so show and hide animate for the same
        // time.
        int duration = Utility.context.getResources().getInteger(R.integer.popup_animation_duration);
        Animation anim = AnimationUtils.loadAnimation(Utility.context, R.anim.add_bottom);
        anim.setDuration(duration);
        popupView.startAnimation(anim);
    }

    protected void hide()
    {
        // Hide popup with animation
        int duration = Utility.context.getResources().getInteger(R.integer.popup_animation_duration);
        Animation anim = AnimationUtils.loadAnimation(Utility.context, R.anim.remove_bottom);
        anim.setDuration(duration);
        // GONE is set only when the slide-out finishes; setting it at once would cut the animation
        // off.
        anim.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(GONE);
            }
        });

        popupView.startAnimation(anim);
    }

    public void hideClearButton()
    {
        this.clearButton.setVisibility(View.GONE);
    }

    public void showClearButton()
    {
        this.clearButton.setVisibility(View.VISIBLE);
    }

    // -----------------------

    // Set listener for choose action
    public void setOnChooseListener(OnChooseListener<T> listener)
    {
        this.listener = listener;
    }

    // Run listener if you want to finish choose and hide popup
    protected void chooseAction()
    {
        // getValue is read before hide starts, so the value reported is the one on screen when
        // confirm was tapped.
        if(listener != null)
            listener.onChoose(getValue());
        hide();
    }

    // Get selected value
    abstract public T getValue();

    // Interface for choose action events
    public interface OnChooseListener<T>
    {
        /**
         * Receives getValue from the confirm button or null from the clear button.
         */
        void onChoose(T value);
    }
}
