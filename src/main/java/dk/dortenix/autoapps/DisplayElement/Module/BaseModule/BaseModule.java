/*
 * Provides the shared shell for a module screen. It inflates one layout holding a background image
 * and a ModulePageContainer, then pushes, replaces and pops pages on that container. It keeps the
 * connected top bar's back button, background, title and option button in step with whichever page
 * is on top. Subclasses pick the first page in showFirstPage and may return a design width from
 * scaleStandardWidth to have pages scaled to the device width. The top bar and the view may arrive
 * in either order: updateTopBar does nothing until both the container and the bar exist, and an
 * insert animation asked for before the view exists is stored and replayed in onCreateView.
 */
package dk.dortenix.autoapps.DisplayElement.Module.BaseModule;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DisplayElement.DisplayElement;
import dk.dortenix.autoapps.TopBar.TopBarDelegate;
import dk.dortenix.autoapps.TopBar.TopBarPanel;
import dk.dortenix.autoapps.UtilityGroup.ImageManager;
import dk.dortenix.autoapps.UtilityGroup.LogManager;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseModule extends DisplayElement implements TopBarDelegate {

    protected ModulePageContainer pageContainer;
    protected ImageView background;
    private TopBarPanel topBar;
    /**
     * Insert animation requested while rootView was still null; onCreateView replays it once the
     * container exists.
     */
    private AnimationType insertAnimation = null;
    private View rootView;

    @Override
    public void onShow() {
        super.onShow();
        // Logs the top page as the screen now shown; before the view is created there is no
        // container, so nothing is logged.
        if (pageContainer != null) {
            ModulePage page = pageContainer.getLastPage();
            if (page != null) {
                LogManager.sharedManager().logScreenSegue(page.getName());
            }
        }
    }

    /**
     * Loads every link through ImageManager and calls the handler once the last load reports back,
     * whether or not it produced a bitmap. loadTask is a copy, so the caller's list is not
     * changed. Each callback strikes its own link, and a link listed twice loses one copy per
     * callback, so the count still reaches zero.
     */
    protected static void prepareResources(List<String> resources, final BaseDataManager.EmptyRequestHandler handler) {
        final ArrayList<String> loadTask = new ArrayList<String>(resources);
        for (final String link: resources) {
            LogManager.sharedManager().log("Loading module image " + link);
            ImageManager.instance.reloadImage(link, new ImageManager.LoadImageHandler() {
                @Override
                public void loadComplete(@Nullable Bitmap bitmap) {
                    if (bitmap == null) {
                        LogManager.sharedManager().log("Image " + link + " is empty");
                    } else {
                        LogManager.sharedManager().log("Image " + link + " loading complete. Size " + bitmap.getWidth() + "x" + bitmap.getHeight());
                    }
                    loadTask.remove(link);
                    if (loadTask.size() == 0) {
                        handler.handleResponse();
                    }
                }
            });
        }
    }

    @Override
    public void prepare(PrepareHandler handler) {
        handler.prepareCompleted(DisplayType.Default);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.module, container, false);
        // A clickable root consumes taps on empty areas instead of letting them reach views behind
        // the module.
        rootView.setClickable(true);
        pageContainer = (ModulePageContainer) rootView.findViewById(R.id.page_container);
        background = (ImageView) rootView.findViewById(R.id.background);
        if (insertAnimation != null) {
            runInsertAnimation(insertAnimation);
        }
        // The bar is refreshed after showFirstPage so that it reflects the page just pushed.
        showFirstPage();
        updateTopBar();
        return rootView;
    }

    protected abstract void showFirstPage();

    /**
     * Null leaves pages unscaled; a number is the width the page layouts were designed for, which
     * scalePage maps onto the device width.
     */
    protected Integer scaleStandardWidth() {
        return null;
    }

    /**
     * Before layout the container height is 0, so scaling is posted to the container's queue to
     * run later, normally once layout has given it a real height.
     */
    private void scalePage(final ModulePage page) {
        if (pageContainer != null) {
            int h = pageContainer.getHeight();
            if (h > 0) {
                scalePage(page, h);
            } else {
                pageContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        int moduleContainerHeight = pageContainer.getHeight();
                        scalePage(page, moduleContainerHeight);
                    }
                });
            }
        }
    }

    /**
     * Lays the content out at the design width and scales it to fill the device width, dividing
     * the height by the scale so that the scaled result fills the container. For example, design
     * width 375, deviceScale 2 and deviceWidth 1080 give simulateWidth 750 and scale 1.44, and a
     * container height of 1440 gives a layout height of 1000, which scales back to 1440. The page
     * must contain a view with id container.
     */
    private void scalePage(ModulePage page, int moduleContainerHeight) {
        Integer scaleStandardWidth = scaleStandardWidth();
        if (scaleStandardWidth != null) {
            float simulateWidth = scaleStandardWidth * Utility.deviceScale;
            float scale = Utility.deviceWidth / simulateWidth;
            View content = page.findViewById(R.id.container);
            content.setScaleX(scale);
            content.setScaleY(scale);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) simulateWidth, (int) (moduleContainerHeight / scale), Gravity.CENTER);
            content.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void connectTopBar(TopBarPanel topBar) {
        // Storing the bar and setting this module as its delegate routes the bar's delegate
        // callbacks here, then the bar is filled from the current top page.
        this.topBar = topBar;
        topBar.delegate = this;
        updateTopBar();
    }

    @Override
    public void runInsertAnimation(AnimationType animationType) {
        // Before onCreateView the type is only stored. After that, the whole root view plays the
        // appear animation and the disappear resource is not used here.
        if (rootView == null) {
            insertAnimation = animationType;
        } else {
            if (animationType.appearAnimation != null) {
                pageContainer.runAnimation(animationType.appearAnimation, rootView);
            }
            updateTopBar();
        }
    }

    @Override
    public void runRemoveAnimation(AnimationType animationType, Animation.AnimationListener animationListener) {
        View view = getView();
        // Without a disappear animation or a view, the listener is told at once with a null
        // animation, so a caller waiting on it still carries on.
        if (animationType.disappearAnimation != null && view != null) {
            pageContainer.runAnimation(animationType.disappearAnimation, view, animationListener);
        } else if (animationListener != null) {
            animationListener.onAnimationEnd(null);
        }
    }

    public void showPage(ModulePage newPage) {
        showPage(newPage, AnimationType.None);
    }

    public void showPage(ModulePage newPage, AnimationType animationType) {
        showPage(newPage, animationType, true);
    }

    /**
     * Order: hide the keyboard, scale (possibly deferred), style, push or swap, then refresh the
     * bar from the new top page. keepCurrentPage true stacks the page so that going back returns
     * to the old one; false replaces the top page.
     */
    public void showPage(ModulePage newPage, AnimationType animationType, boolean keepCurrentPage) {
        hideKeyboard();
        scalePage(newPage);
        styleViewManager.styleView(newPage);
        addPageToContainer(newPage, animationType, keepCurrentPage);
        updateTopBar();
    }

    private void addPageToContainer(ModulePage page, AnimationType animationType, boolean keepCurrentPage) {
        if (page != null) {
            LogManager.sharedManager().logScreenSegue(page.getName());
        }
        if (keepCurrentPage) {
            pageContainer.addPage(page, animationType);
        } else {
            pageContainer.replacePage(page, animationType);
        }
    }

    /**
     * Title priority is an explicit string, then a string resource, otherwise empty. For the
     * option button, an image wins over text; with neither, the button is hidden.
     */
    protected void updateTopBar() {
        if (pageContainer != null) {
            ModulePage page = pageContainer.getLastPage();
            if (page != null && topBar != null) {
                topBar.updateBackButton();

                if (page.topBarBackgroundIsVisible()) {
                    topBar.showTopPanelBackground();
                } else {
                    topBar.hideTopPanelBackground();
                }

                if (page.getTitle() != null) {
                    topBar.changeTitle(page.getTitle());
                } else if (page.getTitleID() != null) {
                    String titleValue = Utility.context.getResources().getString(page.getTitleID());
                    topBar.changeTitle(titleValue);
                } else {
                    topBar.changeTitle("");
                }

                if (page.getOptionButtonImage() != null) {
                    topBar.showOptionButtonWithImage(page.getOptionButtonImage(), page.getOptionButtonAdditionalImage(), page.getOptionButtonIndex());
                } else if (page.getOptionButtonTitle() != null) {
                    topBar.showOptionButtonWithText(page.getOptionButtonTitle());
                } else {
                    topBar.hideOptionButton();
                }
            }
        }
    }

    @Override
    public boolean hasStackPages() {
        // False before the view exists; true only with two or more stacked pages, which is when
        // going back has somewhere to go.
        return pageContainer == null ? false : pageContainer.hasSeveralPages();
    }

    @Override
    public void returnToPreviousPage() {
        hideKeyboard();
        // The previous page slides in with add_left and the current one leaves with remove_right;
        // with one page, removePage does nothing.
        pageContainer.removePage(AnimationType.AppearFromLeft);
        updateTopBar();
    }

    @Override
    public void optionButtonAction() {
    }

    @Override
    public void showSideMenu() {
        hideKeyboard();
        // With no delegate set, the request is dropped.
        if (delegate != null) {
            delegate.changeSideMenuVisibility();
        }
    }

    @Override
    public void closeDisplayElement() {
        hideKeyboard();
        if (delegate != null) {
            delegate.closeModule();
        }
    }
}
