/*
 * Base fragment for the screens and dialogs created by DisplayElementFabric. PrepareHandler lets
 * prepare report a top bar display type, an intent, a yes/no message or a failure. connectTopBar,
 * onShow, the insert animation and setParameters do nothing by default, and the remove animation
 * ends at once. Subclasses override these hooks and reach navigation through delegate.
 */
package dk.dortenix.autoapps.DisplayElement;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.AnimationType;
import dk.dortenix.autoapps.TopBar.TopBarPanel;
import dk.dortenix.autoapps.UtilityGroup.Style.StyleViewManager;

import java.util.HashMap;

public class DisplayElement extends Fragment
{
    public interface PrepareHandler
    {
        void prepareCompleted(DisplayType topBarDisplayType);

        void prepareFailed(Exception error);

        void prepareCompleted(Intent intent);

        void prepareCompleted(String message, NavigationDelegate.YesNoMessageHandler handler);
    }

    public enum DisplayType
    {
        None,
        Global,
        Default
    }

    /**
     * DisplayElementFabric sets this to the SegueInfo that created the element.
     */
    public Object source;

    protected final StyleViewManager styleViewManager = new StyleViewManager();
    /**
     * Stays null until assigned from outside, so uses of it need that assignment first.
     */
    public NavigationDelegate delegate = null;

    public void prepare(PrepareHandler handler)
    {
        // By default prepare completes immediately and asks for no top bar.
        handler.prepareCompleted(DisplayType.None);
    }

    public void onShow()
    {

    }

    public void connectTopBar(TopBarPanel topBar)
    {

    }

    public void runInsertAnimation(AnimationType animationType)
    {

    }

    /**
     * The listener gets a null animation argument here, so listeners must accept null.
     */
    public void runRemoveAnimation(AnimationType animationType, Animation.AnimationListener animationListener)
    {
        // sync remove animation by default
        animationListener.onAnimationEnd(null);
    }

    /**
     * Does nothing when there is no activity or no focused view, because the window token comes
     * from the focused view.
     */
    protected void hideKeyboard()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            View view = activity.getCurrentFocus();
            if (view != null)
            {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public void setParameters(HashMap<String, String> parameters)
    {
    }

    public boolean isRootElement()
    {
        return false;
    }
}
