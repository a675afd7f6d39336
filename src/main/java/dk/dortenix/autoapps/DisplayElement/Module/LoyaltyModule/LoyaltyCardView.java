/*
 * Shows one loyalty card: title, description, a colored status marker with ribbon text, a date
 * line, a stamp grid, a conditions button, and a cover that is visible on terminated cards. Child
 * views are looked up lazily by init, and only setConditionButtonListener calls it, so that method
 * must run before updateWithInfo or the label fields are still null. updateWithInfo fills every
 * part from a LoyaltyInfo and keeps its conditions text, which the button's listener reads back
 * through getConditions.
 */
package dk.dortenix.autoapps.DisplayElement.Module.LoyaltyModule;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.DataManager.LoyaltyData.LoyaltyInfo;
import dk.dortenix.autoapps.UtilityGroup.DateFormat;
import dk.dortenix.autoapps.UtilityGroup.Style.VisualStyle;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.Date;

public class LoyaltyCardView extends FrameLayout {
    /**
     * Conditions of the last card passed to updateWithInfo; null until then.
     */
    private String conditions;
    private TextView nameLabel;
    private TextView descriptionLabel;
    private TextView dateLabel;
    private ImageView markerImageView;
    private TextView markerLabel;
    private ImageButton conditionButton;
    private View coverView;
    private LoyaltyStampContainer stampContainer;

    public LoyaltyCardView(Context context) {
        super(context);
    }

    public LoyaltyCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoyaltyCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Resolves child views by id within this view's own hierarchy, so it works only once the
     * layout has been inflated into it; the condition icon is tinted with the body text color.
     */
    private void init() {
        nameLabel = (TextView) findViewById(R.id.name_label);
        descriptionLabel = (TextView) findViewById(R.id.description_label);
        markerImageView = (ImageView) findViewById(R.id.strip_marker);
        markerLabel = (TextView) findViewById(R.id.strip_label);
        dateLabel = (TextView) findViewById(R.id.date_label);
        coverView = findViewById(R.id.cover_view);
        conditionButton = (ImageButton) findViewById(R.id.condition_button);
        conditionButton.setImageBitmap(Utility.createMaskImage(R.drawable.icn_help, VisualStyle.instance.general.bodyTextColor));
        stampContainer = (LoyaltyStampContainer) findViewById(R.id.stamp_container);
    }

    public void updateWithInfo(LoyaltyInfo info) {
        //Set info
        nameLabel.setText(info.title);
        descriptionLabel.setText(info.description);
        //Set marker color and label
        int markerColor = getMarkerColor(info.status);
        markerImageView.setImageBitmap(Utility.createMaskImage(R.drawable.angle_line, markerColor));
        updateDateLabel(info.status, info.expirationDate, info.useDate);
        //Set conditions
        conditions = info.conditions;
        //Set stampList
        stampContainer.setStampList(info.stampList);
        //Show cover view for terminated cards
        coverView.setVisibility(info.isTerminated()? View.VISIBLE : View.INVISIBLE);
    }

    private int getMarkerColor(LoyaltyInfo.Status status) {
        // Statuses other than Finished, Used and Expired keep 0, which as ARGB is fully
        // transparent, so the marker does not show.
        int markerColor = 0;
        switch (status) {
            case Finished:
                // A fixed opaque constant, not a color taken from the visual style.
                markerColor = 0xFF3F8E48;
                break;
            case Used:
                markerColor = VisualStyle.instance.general.primaryColor;
                break;
            case Expired:
                markerColor = VisualStyle.instance.general.bodyTextColor;
                break;
        }
        return markerColor;
    }

    /**
     * Sets the ribbon and date text according to the status; any other status clears both labels.
     */
    private void updateDateLabel(LoyaltyInfo.Status status, Date expirationDate, Date useDate) {
        switch (status) {
            case Finished:
                markerLabel.setText(LocaleKey.LoyaltyFinishedRibbon.getLocaleValue());
                // Masks off the alpha byte and formats the remaining RGB as six hex digits for the
                // font tag that wraps the expiry part.
                String color = String.format("0x%06X", (0xFFFFFF & VisualStyle.instance.general.alertColor));
                String expireValue = Utility.parseFutureDate(expirationDate);
                String dateValue = LocaleKey.LoyaltyScanToUse + "<br><font color='" + color + "'>("
                        + LocaleKey.LoyaltyExpire + " " + expireValue + ")</font>";
                // The text is parsed as HTML so the line break and the font color take effect.
                dateLabel.setText(Html.fromHtml(dateValue), TextView.BufferType.SPANNABLE);
                break;
            case Used:
                markerLabel.setText(LocaleKey.LoyaltyUsedRibbon.getLocaleValue());
                DateFormat dateUsedFormat = DateFormat.create("d. MMMM");
                String dateUsedValue = dateUsedFormat.format(useDate);
                // When format returns null the label is cleared rather than showing the prefix
                // alone.
                if (dateUsedValue == null) {
                    dateLabel.setText(null);
                } else {
                    dateLabel.setText(LocaleKey.LoyaltyUsed + " " + dateUsedValue);
                }
                break;
            case Expired:
                markerLabel.setText(LocaleKey.LoyaltyExpiredRibbon.getLocaleValue());
                // Expired cards show day.month.year, while used cards show only the day and the
                // month name.
                DateFormat dateExpiredFormat = DateFormat.create("dd.MM.yyyy");
                String dateExpiredValue = dateExpiredFormat.format(expirationDate);
                if (dateExpiredValue == null) {
                    dateLabel.setText(null);
                } else {
                    dateLabel.setText(LocaleKey.LoyaltyExpire + " " + dateExpiredValue);
                }
                break;
            default:
                markerLabel.setText(null);
                dateLabel.setText(null);
        }
    }

    /**
     * The first call triggers init, which also prepares the labels that updateWithInfo writes;
     * later calls only replace the listener.
     */
    public void setConditionButtonListener(OnClickListener listener) {
        if (conditionButton == null) {
            init();
        }
        conditionButton.setOnClickListener(listener);
    }

    public String getConditions() {
        return conditions;
    }
}
