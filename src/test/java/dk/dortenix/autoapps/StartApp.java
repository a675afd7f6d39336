package dk.dortenix.autoapps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app under Robolectric against the backend replacement
 * until its first module shows, and prints the texts on the screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void run()
    {
        AppHost.reset();
        AppNavigationActivity activity = AppHost.start();
        // Nothing is asserted. The module's class name and every text on the screen are printed
        // for a reader to check by eye.
        System.out.println("First module: " + AppHost.currentModule(activity).getClass().getSimpleName());
        for (String text : AppHost.texts(activity.getWindow().getDecorView()))
        {
            System.out.println(text);
        }
    }
}
