/*
 * A page is a FrameLayout that inflates one layout and wraps it. Its overridable getters answer
 * what BaseModule puts on the top bar, defaulting to no name, title or option button and a visible
 * bar background. It is always built on the shared Utility.context, not a passed-in context.
 */
package dk.dortenix.autoapps.DisplayElement.Module.BaseModule;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import dk.dortenix.autoapps.AppNavigationActivity;
import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.DisplayElement.Module.LabelMovementMethod;
import dk.dortenix.autoapps.UtilityGroup.Utility;

public class ModulePage extends FrameLayout {

    protected final View content;

    public ModulePage(int layoutId) {
        super(Utility.context);
        content = createViewFromLayout(layoutId);
        addView(content);
    }

    protected View createViewFromLayout(int layoutId) {
        Context context = Utility.context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this page as parent but attachToRoot false resolves the layout's root
        // parameters for a FrameLayout; the constructor then adds the view itself.
        return inflater.inflate(layoutId, this, false);
    }

    public String getName() {
        return null;
    }

    public boolean topBarBackgroundIsVisible() {
        return true;
    }

    public String getTitle() {
        return null;
    }

    public Integer getTitleID() {
        return null;
    }

    public Integer getOptionButtonTitle() {
        return null;
    }

    public Integer getOptionButtonImage() {
        return null;
    }

    public Bitmap getOptionButtonAdditionalImage() {
        return null;
    }

    public String getOptionButtonIndex() {
        return null;
    }

    protected void addTermsLinkForLabel(int viewID) {
        addTermsLinkForLabel((TextView) findViewById(viewID));
    }

    /**
     * Any touch-down on the label opens the Terms module under the localized terms title.
     * getContext() must be an AppNavigationActivity, or the cast fails at the moment of touch.
     */
    protected void addTermsLinkForLabel(TextView label) {
        LabelMovementMethod movementMethod = new LabelMovementMethod();
        movementMethod.listener = new Runnable() {
            @Override
            public void run() {
                AppNavigationActivity activity = (AppNavigationActivity) getContext();
                activity.showModule(new SegueInfo(LocaleKey.SideMenuTermsTitle.getLocaleValue(), "Terms"));
            }
        };
        label.setMovementMethod(movementMethod);
    }
}
