package dk.dortenix.autoapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.CacheManager;
import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.DashboardModule.Dashboard;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/**
 * The host's part of a run under Robolectric: starts the backend replacement, launches the
 * activities that the app asks for and runs the main looper until the app reaches a state.
 */
public final class AppHost
{
    private AppHost()
    {
    }

    /** Starts the backend and forgets what an earlier test in this JVM left in the app's memory cache. */
    public static void reset()
    {
        // Static state survives from one test to the next in the same JVM. The context is reset to
        // this run's application before the cache is cleared.
        BackendServer.ensureStarted();
        Utility.context = RuntimeEnvironment.getApplication();
        new CacheManager().clearAllValues();
    }

    /** Runs the main looper (and its clock) until the condition holds, failing after 20 s. */
    public static void runUntil(String what, BooleanSupplier condition)
    {
        // The deadline is wall-clock time, 20 s real, and does not depend on how far the looper's
        // clock has advanced.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // idleFor moves the paused looper's clock ahead 50 ms per round. The real 10 ms sleep
            // lets background threads, such as requests to the backend, make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the step that made the condition true posted to the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given time of the app's clock, with the background threads going on. */
    public static void runFor(long millis)
    {
        // Each round is 50 ms of app time and about 10 ms of real time. runFor(500) is 10 rounds,
        // and runFor(120) rounds up to 3 rounds, 150 ms.
        for (long t = 0; t < millis; t += 50)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that the app started, or null. */
    public static Intent nextStartedActivity()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Forgets the activities that the app has started so far. */
    public static void clearStartedActivities()
    {
        // getNextStartedActivity removes what it returns, so this loop drains the queue.
        while (nextStartedActivity() != null)
        {
        }
    }

    /** Launches the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent)
    {
        try
        {
            // Robolectric does not launch started activities itself, so the named class is built
            // here and run through setup().
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Starts the app at its launcher with the given intent and runs it until the navigation activity shows its first module. */
    public static AppNavigationActivity start(Intent launchIntent)
    {
        // InitActivity is forced as the target whatever the intent named; its action and extras go
        // along unchanged.
        launchIntent.setClass(RuntimeEnvironment.getApplication(), InitActivity.class);
        InitActivity init = Robolectric.buildActivity(InitActivity.class, launchIntent).setup().get();
        View allowPush = init.findViewById(R.id.notification_message);
        // The push prompt is accepted only if it shows, as a user would do.
        if (allowPush.getVisibility() == View.VISIBLE)
        {
            init.allowPushNotification(allowPush);
        }
        // The lambda cannot assign a local variable, so this one-element array keeps the intent
        // that ended the wait.
        Intent[] next = new Intent[1];
        runUntil("the navigation activity", () -> (next[0] = nextStartedActivity()) != null);
        AppNavigationActivity navigation = launch(next[0]);
        // A module only counts once its view exists, not when the fragment is merely added.
        runUntil("the first module", () -> currentModule(navigation) != null && currentModule(navigation).getView() != null);
        return navigation;
    }

    public static AppNavigationActivity start()
    {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** The module that the navigation activity shows now. */
    public static Fragment currentModule(Activity activity)
    {
        return activity.getFragmentManager().findFragmentById(R.id.module_container);
    }

    /** The texts of the shown text views below the view, in layout order. */
    public static List<String> texts(View view)
    {
        List<String> result = new ArrayList<>();
        collectTexts(view, result);
        return result;
    }

    private static void collectTexts(View view, List<String> result)
    {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Empty texts are left out, so blank fields add no entries.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collectTexts(group.getChildAt(i), result);
            }
        }
    }

    /** Taps the shown text as a user would: its list row, or the nearest view around it that listens for clicks. */
    public static void tap(View root, String text)
    {
        View view = find(root, text);
        if (view == null)
        {
            throw new AssertionError("No view shows " + text + " in " + texts(root));
        }
        // Walks up from the text. A list row is clicked through its AdapterView so the item
        // listener fires. Otherwise the first clickable view inside the current ancestor is
        // tapped, which may sit beside the text rather than above it.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
        {
            if (v.getParent() instanceof AdapterView)
            {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            View target = find(v, View::hasOnClickListeners);
            if (target != null)
            {
                target.performClick();
                return;
            }
        }
        throw new AssertionError(text + " is not clickable");
    }

    /** The shown text view with the given text, or null. */
    public static View find(View root, String text)
    {
        // contentEquals is used because getText returns a CharSequence, which may not be a String.
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    private static View find(View root, Predicate<View> test)
    {
        // Depth-first, a view before its children, so the first match in layout order wins.
        if (root.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        if (test.test(root))
        {
            return root;
        }
        if (root instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                View found = find(group.getChildAt(i), test);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the app and chooses the department in its list, as a new user does; ends on its dashboard. */
    public static AppNavigationActivity startInDepartment(String departmentTitle)
    {
        AppNavigationActivity activity = start();
        ListView list = currentModule(activity).getView().findViewById(R.id.list_view);
        runUntil("the department list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).clickFirstItemContainingText(departmentTitle);
        runUntil("the dashboard", () -> currentModule(activity) instanceof Dashboard && currentModule(activity).getView() != null);
        return activity;
    }

    /** Waits until the navigation activity shows a module of the given class. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T awaitModule(Activity activity, Class<T> type)
    {
        // Checking the view as well ensures the module's view has been created.
        runUntil(type.getSimpleName(), () -> type.isInstance(currentModule(activity)) && currentModule(activity).getView() != null);
        return (T) currentModule(activity);
    }
}
