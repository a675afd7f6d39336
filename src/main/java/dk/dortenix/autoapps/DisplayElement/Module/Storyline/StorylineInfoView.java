/*
 * Custom FrameLayout that binds one StorylineInfo onto the child views of its inflated layout. Its
 * delegate receives link-button clicks. The arrow can be shown or hidden, so the same layout
 * serves both as a list row and as a detail page.
 */
package dk.dortenix.autoapps.DisplayElement.Module.Storyline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.DataManager.StorylineData.StorylineInfo;
import dk.dortenix.autoapps.UtilityGroup.DateFormat;
import dk.dortenix.autoapps.UtilityGroup.ImageManager;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

public class StorylineInfoView extends FrameLayout {
    public interface Delegate {
        void showWebLink(String title, String link);
    }
    /**
     * Public and may be null; the click listener reads it when clicked, so it can be assigned
     * before or after setInfo.
     */
    public Delegate delegate;

    public StorylineInfoView(Context context) {
        this(context, null);
    }
    public StorylineInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public StorylineInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each field sets visibility as well as content on every call, so a recycled list row rebound
     * to a story with fewer values hides what the previous story showed.
     */
    public void setInfo(final StorylineInfo info) {
        ImageView imageView = (ImageView)findViewById(R.id.image_view);
        imageView.setVisibility(info.image == null ? View.GONE : View.VISIBLE);
        ImageManager.instance.loadImage(imageView, info.image);

        TextView label = (TextView)findViewById(R.id.name_label);
        label.setText(info.title);

        label = (TextView)findViewById(R.id.date_label);
        if (info.date == null) {
            label.setVisibility(View.GONE);
        } else {
            // Pattern yields the day of month, a comma, the full month name and a four-digit year.
            String formattedDate = DateFormat.create("dd, MMMM yyyy").format(info.date);
            label.setText(formattedDate);
            label.setVisibility(View.VISIBLE);
        }

        label = (TextView)findViewById(R.id.description_label);
        // text takes precedence; tagLine is only shown when text is null.
        if (info.text == null) {
            label.setText(info.tagLine);
        } else {
            label.setText(info.text);
        }

        label = (TextView)findViewById(R.id.expiration_date_label);
        // The expiration label is shown only when parseFutureDate returns a non-null string.
        String formattedExpirationDate = Utility.parseFutureDate(info.expirationDate);
        if (formattedExpirationDate == null) {
            label.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.VISIBLE);
            label.setText(LocaleKey.StorylineOfferExpirationDate + " " + formattedExpirationDate);
        }

        Button button = (Button)findViewById(R.id.link_button);
        button.setText(info.buttonText());
        // The listener is cleared as well as the button hidden, so a recycled row cannot still
        // open a previous story's link.
        if (info.link == null) {
            button.setOnClickListener(null);
            button.setVisibility(View.GONE);
        } else {
            // The listener captures this call's info, so each rebind installs a fresh listener for
            // the new story.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (delegate != null) {
                        delegate.showWebLink(info.title, info.link);
                    }
                }
            });
            button.setVisibility(View.VISIBLE);
        }
    }

    public void showArrowImage() {
        View arrowImage = findViewById(R.id.arrow_image);
        arrowImage.setVisibility(View.VISIBLE);
    }

    public void hideArrowImage() {
        View arrowImage = findViewById(R.id.arrow_image);
        arrowImage.setVisibility(View.GONE);
    }
}
