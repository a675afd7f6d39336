/*
 * Dashboard menu page with no top-bar background, a reminder-driven option button and a message
 * banner that fades in and out. Dashboard sets reminderAmount, and the three option-button getters
 * derive the icon, the badge image and the count text from it.
 */
package dk.dortenix.autoapps.DisplayElement.Module.MenuModule.DashboardModule;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.MenuPage;
import dk.dortenix.autoapps.UtilityGroup.AnimatorEndListener;
import dk.dortenix.autoapps.UtilityGroup.Style.VisualStyle;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

public class DashboardPage extends MenuPage
{
    /**
     * A value above zero selects the active icon, a badge tinted with the alert color and a count.
     * Zero or below selects the plain icon with no badge and no count.
     */
    public int reminderAmount = 0;
    private final View messageContainer;

    @Override
    public String getName()
    {
        return "Dashboard";
    }

    @Override
    public boolean topBarBackgroundIsVisible()
    {
        return false;
    }

    @Override
    public Integer getOptionButtonImage()
    {
        return reminderAmount > 0 ? R.drawable.icn_top_reminder_active : R.drawable.icn_top_reminder;

    }

    @Override
    public Bitmap getOptionButtonAdditionalImage() {
        if(reminderAmount <= 0) {
            return null;
        }
        return Utility.createMaskImage(R.drawable.icn_top_reminder_badge, VisualStyle.instance.general.alertColor);
    }

    @Override
    public String getOptionButtonIndex()
    {
        // For example, 3 gives "3" and 0 gives null, so no count is shown.
        return reminderAmount <= 0 ? null : String.valueOf(reminderAmount);
    }

    public DashboardPage()
    {
        // Looked up once here and reused by showMessage and hideMessage.
        messageContainer = findViewById(R.id.message_container);
    }

    public void showMessage(String message)
    {
        TextView messageLabel = (TextView)findViewById(R.id.message_label);
        messageLabel.setText(message);

        messageContainer.setVisibility(VISIBLE);
        // The view's animator keeps its listener between animations. Setting it to null drops a
        // hide listener left by hideMessage(true), so this fade-in does not end by setting the
        // banner to GONE.
        messageContainer.animate().setListener(null).setDuration(300).alpha(1.0f);
    }

    public void hideMessage(boolean animate)
    {
        if(animate)
        {
            // Visibility becomes GONE only when the 300 ms fade ends, so the banner stays laid out
            // while it fades.
            messageContainer.animate().setListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    messageContainer.setVisibility(GONE);
                }
            }).setDuration(300).alpha(0.0f);
        }
        else
        {
            // Without animation the banner disappears at once and its alpha is left unchanged;
            // showMessage later animates alpha back to 1.
            messageContainer.setVisibility(GONE);
        }

    }
}
