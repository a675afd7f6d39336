/*
 * Controls a top bar with a back button whose icon and action depend on a BackType and on whether
 * the delegate has stacked pages. It also has an option button shown as an image or as text, an
 * animated title, and a fading background. initContent must run once the child views exist and
 * before any other method, because it looks them up, attaches click listeners and reads the
 * animation duration. The delegate is queried both when the icon is chosen and when a button is
 * pressed. Setting the delegate and then calling updateBackButton refreshes the icon.
 */
package dk.dortenix.autoapps.TopBar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleDataManager;
import dk.dortenix.autoapps.UtilityGroup.AnimationEndListener;
import dk.dortenix.autoapps.UtilityGroup.Style.StyleViewManager;
import dk.dortenix.autoapps.UtilityGroup.Style.VisualStyle;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

public class TopBarPanel extends FrameLayout {

    /**
     * Burger opens the side menu, Back closes the display element, and None hides the button; any
     * stacked page is popped first in either case.
     */
    public enum BackType {
        Burger, Back, None
    }

    /**
     * Stays None until changeBackButton is called, so initContent's first update hides the button.
     */
    private BackType type = BackType.None;

    private ImageButton backButton;
    private ImageButton optionImageButton;
    private Button optionTextButton;

    private TextView optionIndexLabel;

    private View outlineView;

    /**
     * Zero until initContent reads the resource. It drives both the title animations and the
     * background fades.
     */
    private int animationDuration;

    public TopBarDelegate delegate;

    public TopBarPanel(Context context) {
        super(context);
    }

    public TopBarPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopBarPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initContent() {
        // One listener serves the image and text option buttons; the show methods keep only one of
        // them visible.
        View.OnClickListener optionButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) delegate.optionButtonAction();
            }
        };

        optionImageButton = (ImageButton)findViewById(R.id.option_image_button);
        optionImageButton.setOnClickListener(optionButtonListener);

        optionIndexLabel = (TextView)findViewById(R.id.option_index_label);

        optionTextButton = (Button)findViewById(R.id.option_text_button);
        optionTextButton.setOnClickListener(optionButtonListener);

        backButton = (ImageButton)this.findViewById(R.id.back_button);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                backButtonAction();
            }
        });

        outlineView = findViewById(R.id.outline_container);

        animationDuration = Utility.context.getResources().getInteger(R.integer.top_bar_animation_duration);

        // The delegate may still be null here, in which case Burger shows the menu icon.
        updateBackButton();
    }

    /**
     * The whole panel is styled first, then the outline shadow gets its own gradient.
     */
    public void updateStyle() {
        StyleViewManager.instance().styleView(this);

        GradientDrawable drawable = new GradientDrawable();
        // Fades from the outline colour to transparent.
        int[] colors = {VisualStyle.instance.general.outlineColor, Color.TRANSPARENT};
        drawable.setColors(colors);
        // The default orientation is top to bottom, so the outline colour sits at the top edge.
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        findViewById(R.id.outline_shadow).setBackground(drawable);
    }

    public void changeBackButton(BackType type) {
        this.type = type;
        updateBackButton();
    }

    public int getBackButtonPlaceWidth() {
        // Assumes equal margins on both sides of the button. For example, width 48 at left 8 gives
        // 64. Before layout, both values are 0.
        return backButton.getWidth() + backButton.getLeft() * 2;
    }

    /**
     * Stacked pages take precedence over the type: both Burger and Back pop a page first. The icon
     * is refreshed afterwards because the stack may have changed. With no delegate, nothing
     * happens.
     */
    private void backButtonAction() {
        if (delegate != null) {
            if (delegate.hasStackPages()) {
                delegate.returnToPreviousPage();
            }
            else {
                switch (type) {
                    case Burger:
                        delegate.showSideMenu();
                        break;
                    case Back:
                        delegate.closeDisplayElement();
                        break;
                    default:
                        break;
                }
            }

            updateBackButton();
        }
    }

    /**
     * Returns true when a page was popped, so the caller should stop. Returns false when there is
     * no delegate or no stacked page, leaving the back press to the caller.
     */
    public boolean tryHandleBackAction() {
        if (delegate != null && delegate.hasStackPages()) {
            delegate.returnToPreviousPage();

            updateBackButton();

            return true;
        }

        return false;
    }

    public void updateBackButton() {
        switch (type) {
            case Burger:
                // With stacked pages a press will pop a page, so Burger shows the arrow instead of
                // the menu icon.
                if (delegate != null && delegate.hasStackPages()) {
                    Bitmap bitmap = Utility.createMaskImage(R.drawable.ic_keyboard_arrow_left_black_24dp, VisualStyle.instance.general.topBarIconColor);
                    showBackButton(bitmap);
                }
                else {
                    Bitmap bitmap = Utility.createMaskImage(R.drawable.icn_top_menu, VisualStyle.instance.general.topBarIconColor);
                    showBackButton(bitmap);
                }
                return;
            case Back:
                Bitmap bitmap = Utility.createMaskImage(R.drawable.ic_keyboard_arrow_left_black_24dp, VisualStyle.instance.general.topBarIconColor);
                showBackButton(bitmap);
                return;
            case None:
            default:
                hideBackButton();
        }
    }

    private void showBackButton(Bitmap buttonBitmap) {
        backButton.setImageBitmap(buttonBitmap);
        backButton.setVisibility(View.VISIBLE);
    }

    /**
     * The image is recoloured with topBarIconColor via createMaskImage together with
     * additionalImage. indexValue fills the label, and the text button is hidden.
     */
    public void showOptionButtonWithImage(int imageId, Bitmap additionalImage, String indexValue) {
        Bitmap image = Utility.createMaskImage(imageId, VisualStyle.instance.general.topBarIconColor, additionalImage);
        optionImageButton.setImageBitmap(image);
        optionImageButton.setVisibility(View.VISIBLE);

        optionIndexLabel.setText(indexValue);

        optionTextButton.setVisibility(View.GONE);
    }

    /**
     * The text variant hides the image button and clears the index label, so no stale count
     * remains.
     */
    public void showOptionButtonWithText(int titleId) {
        optionTextButton.setText(titleId);
        optionTextButton.setVisibility(View.VISIBLE);
        optionTextButton.setTextColor(VisualStyle.instance.general.topBarIconColor);

        optionImageButton.setVisibility(View.GONE);

        optionIndexLabel.setText(null);
    }

    private void hideBackButton() {
        backButton.setVisibility(View.GONE);
    }

    public void hideOptionButton() {
        optionImageButton.setVisibility(View.GONE);
        optionIndexLabel.setText(null);

        optionTextButton.setVisibility(View.GONE);
    }

    /**
     * Cross-fades the title. The old text is copied into the overlay label, which plays the remove
     * animation, while the new text, passed through getTextFromServerResponse, plays the insert
     * animation.
     */
    public void changeTitle(String text) {
        final TextView animateTitleLabel = (TextView) findViewById(R.id.animate_title_label);
        final TextView titleLabel = (TextView) findViewById(R.id.title_label);

        animateTitleLabel.setText(titleLabel.getText());
        // Reset to 1 because the previous change left the overlay at alpha 0.
        animateTitleLabel.setAlpha(1.0f);

        Animation removeAnimation = AnimationUtils.loadAnimation(Utility.context, R.anim.top_panel_title_remove);
        removeAnimation.setDuration(animationDuration);
        removeAnimation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Keeps the overlay hidden once the animation ends, so the old title does not
                // reappear.
                animateTitleLabel.setAlpha(0.0f);
            }
        });
        animateTitleLabel.startAnimation(removeAnimation);

        LocaleDataManager localeDataManager = new LocaleDataManager();
        titleLabel.setText(localeDataManager.getTextFromServerResponse(text));
        Animation insertAnimation = AnimationUtils.loadAnimation(Utility.context, R.anim.top_panel_title_insert);
        insertAnimation.setDuration(animationDuration);
        titleLabel.startAnimation(insertAnimation);
    }

    public void showTopPanelBackground() {
        final View titleBackground = findViewById(R.id.title_background);
        // The property animators start on their own; the title background and outline fade
        // together.
        titleBackground.animate().alpha(1.0f).setDuration(animationDuration);
        outlineView.animate().alpha(1.0f).setDuration(animationDuration);
    }

    public void hideTopPanelBackground() {
        final View titleBackground = findViewById(R.id.title_background);
        // Only alpha changes, so both views keep their layout space and visibility state.
        titleBackground.animate().alpha(0.0f).setDuration(animationDuration);
        outlineView.animate().alpha(0.0f).setDuration(animationDuration);
    }

}
