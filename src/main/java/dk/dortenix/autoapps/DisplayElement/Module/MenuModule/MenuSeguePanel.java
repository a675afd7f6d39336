/*
 * One menu tile. show makes it visible and styles its button, title and icon from a SegueInfo and
 * a MenuStyle; hide removes it from the layout. The three standard constructors allow inflation
 * from XML.
 */
package dk.dortenix.autoapps.DisplayElement.Module.MenuModule;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.UtilityGroup.ImageManager;
import dk.dortenix.autoapps.UtilityGroup.Style.StyleViewManager;
import dk.dortenix.autoapps.UtilityGroup.Style.VisualStyle;
import dk.dortenix.uacba.R;

public class MenuSeguePanel extends FrameLayout {

    /**
     * One per tile, reused each time show runs.
     */
    private final StyleViewManager styleViewManager = new StyleViewManager();

    public MenuSeguePanel(Context context) {
        super(context);
    }

    public MenuSeguePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuSeguePanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void show(final SegueInfo info, VisualStyle.MenuStyle style, OnClickListener clickListener) {
        setVisibility(View.VISIBLE);
        // The tile layout must contain these three child ids; they are looked up again on every
        // show.
        Button button = (Button) findViewById(R.id.segue_button);
        ImageView imageView = (ImageView) findViewById(R.id.segue_image);
        TextView title = (TextView) findViewById(R.id.segue_title);

        // Each call builds a new rounded background from the style's corner radius and colour.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(style.cornerRadius);
        shape.setColor(style.backgroundColor);

        button.setBackground(shape);

        button.setOnClickListener(clickListener);

        title.setText(info.title());
        title.setTextColor(style.textColor);

        // Applied to the whole tile after the background and title colours are set.
        styleViewManager.styleView(this);

        ImageManager.instance.loadImage(imageView, info.icon);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so hidden tiles take no room in their row.
        setVisibility(View.GONE);
    }
}
