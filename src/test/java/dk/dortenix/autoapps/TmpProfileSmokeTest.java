package dk.dortenix.autoapps;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.*;
import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.DisplayElement.Module.UserProfile.UserProfileModule;
import dk.dortenix.uacba.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TmpProfileSmokeTest
{
    @Test
    public void run()
    {
        AppHost.reset();
        AppNavigationActivity a = AppHost.start();
        a.showModule(new SegueInfo("Profile"));
        AppHost.runUntil("profile", () -> AppHost.currentModule(a) instanceof UserProfileModule && AppHost.currentModule(a).getView() != null && a.findViewById(R.id.name_field) != null);
        View v = AppHost.currentModule(a).getView();
        AppHost.runFor(1000); System.out.println("TITLE " + ((TextView) a.findViewById(R.id.title_label)).getText() + " / " + ((TextView) a.findViewById(R.id.animate_title_label)).getText() + " first=" + AppHost.texts(a.getWindow().getDecorView()));
        System.out.println("DEL " + ((Button) v.findViewById(R.id.delete_button)).getText());
        v.findViewById(R.id.cars_help_button).performClick();
        AppHost.runFor(300);
        System.out.println("HELP " + ((TextView) a.findViewById(R.id.message_label)).getText());
        a.hideMessage(null);
        ((EditText) v.findViewById(R.id.name_field)).setText("Ann");
        ((EditText) v.findViewById(R.id.email_field)).setText("bad");
        v.findViewById(R.id.save_button).performClick();
        AppHost.runFor(300);
        System.out.println("ERR " + ((TextView) a.findViewById(R.id.message_label)).getText());
        a.hideMessage(null);
        ((EditText) v.findViewById(R.id.email_field)).setText("ann@example.com");
        ((EditText) v.findViewById(R.id.phone_field)).setText("+45 12345678");
        ((CheckBox) v.findViewById(R.id.email_news_checkbox)).setChecked(true);
        v.findViewById(R.id.save_button).performClick();
        AppHost.runUntil("toast", () -> ShadowToast.getLatestToast() != null);
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.delete_button).performClick();
        AppHost.runFor(300);
        System.out.println("CONFIRM " + ((TextView) a.findViewById(R.id.message_label)).getText());
        while (AppHost.nextStartedActivity() != null) { }
        a.acceptMessage(null);
        Intent[] next = new Intent[1];
        AppHost.runUntil("restart", () -> (next[0] = AppHost.nextStartedActivity()) != null);
        System.out.println("RESTART " + next[0].getComponent().getClassName());
    }
}
