/*
 * Shows a side menu of navigation entries for the current department, followed by fixed entries
 * and a version footer. onCreateView inflates the layout, keeps the inflater, scroll view and
 * content list, and collects the fixed entries. updateContent then appends rows in this order:
 * logo, each group header with its elements, the fixed entries, and the footer. After adding the
 * rows it refreshes the sticky scroll view and styles the list. Tapping a row plays a short
 * highlight overlay and passes that row's SegueInfo to the delegate's showRootModule.
 * updateContent depends on the views set up in onCreateView, so it must run after the view exists.
 */
package dk.dortenix.autoapps.Menu;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;

import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentDataManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentFullInfo;
import dk.dortenix.autoapps.DataManager.InitialData.InitialDataManager;
import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.DisplayElement.NavigationDelegate;
import dk.dortenix.autoapps.UtilityGroup.AnimationEndListener;
import dk.dortenix.autoapps.UtilityGroup.ImageManager;
import dk.dortenix.autoapps.UtilityGroup.Style.StyleViewManager;
import dk.dortenix.autoapps.UtilityGroup.Style.VisualStyle;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.ArrayList;

/**
 * Side menu fragment. Its list is rebuilt by updateContent only when the current department id
 * differs from the last one built or the view was created anew, so returning to the fragment does
 * not re-inflate an unchanged menu.
 */
public class SideMenu extends Fragment {

    /**
     * One manager is reused for every rebuild. It is applied once to the whole content list after
     * all rows are added.
     */
    private final StyleViewManager styleViewManager = new StyleViewManager();
    private StickyScrollView stickyScrollView;
    private ViewGroup contentListView;
    private LayoutInflater inflater;

    /**
     * Receives the tapped entry. While it is null, a tap only plays the highlight.
     */
    public NavigationDelegate delegate = null;

    /**
     * A null value means nothing has been built yet. Integer.equals(null) is false, so the first
     * non-null department always triggers a build.
     */
    public Integer currentInfoId = null;

    /**
     * Filled anew on each view creation and appended after the department groups on every rebuild.
     */
    private ArrayList<SegueInfo> staticElementInfoList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's returned view is attached by the framework,
        // not here.
        View rootView = inflater.inflate(R.layout.side_menu, container, false);
        // Kept in a field because the create helpers inflate rows later, during updateContent
        // rather than here.
        this.inflater = inflater;

        stickyScrollView = (StickyScrollView)rootView.findViewById(R.id.sticky_scroll_view);
        contentListView = (ViewGroup)rootView.findViewById(R.id.side_menu_content);
        // The new content list is empty, so the next updateContent must fill it.
        currentInfoId = null;

        // Runs on each view creation, so the share entry reflects the store links and locale
        // values at that moment.
        createStaticElements();

        return rootView;
    }

    /**
     * Builds the fixed entries in the order profile, share, terms. Profile needs the boolean
     * resource, share needs both store links, and terms is always added.
     */
    private void createStaticElements() {
        // Cleared first so a recreated view does not append a second copy of each entry.
        staticElementInfoList.clear();
        Resources resources = Utility.context.getResources();
        if (resources.getBoolean(R.bool.side_menu_has_profile)) {
            staticElementInfoList.add(new SegueInfo(resources.getString(R.string.side_menu_profile), "Profile"));
        }

        String androidMarketLink = InitialDataManager.getAndroidMarketLink();
        String iOSMarketLink = InitialDataManager.getiOSMarketLink();
        // Both links must be non-null and non-empty. For example, an Android link with an empty
        // iOS link adds no share entry.
        if (androidMarketLink != null && androidMarketLink.length() > 0 &&
            iOSMarketLink != null && iOSMarketLink.length() > 0) {
            staticElementInfoList.add(new SegueInfo(LocaleKey.SideMenuShareTitle.getLocaleValue(), "Share"));
        }

        staticElementInfoList.add(new SegueInfo(LocaleKey.SideMenuTermsTitle.getLocaleValue(), "Terms"));
    }


    @Override
    public void onResume() {
        super.onResume();

        updateContent();
    }

    /**
     * Does nothing when there is no current department or its id matches the one shown. For
     * example, if id 5 is shown and the department is still 5 on resume, nothing changes; if it
     * switches to 7, the whole list is rebuilt.
     */
    public void updateContent() {
        DepartmentDataManager dataManager = new DepartmentDataManager();
        DepartmentFullInfo info = dataManager.getCurrentDepartment();
        if (info != null && !info.id.equals(currentInfoId)) {
            currentInfoId = info.id;

            // Clears the old rows first; otherwise the previous department's rows would remain
            // above the new ones.
            contentListView.removeAllViews();

            createLogo(info.logo);

            // Each header is added before its own elements. createElement skips inactive entries,
            // so a group whose entries are all inactive shows only its header.
            for (DepartmentFullInfo.SegueInfoGroup groupInfo : info.sideMenuSegueList) {
               createGroup(groupInfo.title());

                for (SegueInfo segueInfo : groupInfo.infoList) {
                    createElement(segueInfo);
                }
            }

            // The fixed entries always follow the department groups and come before the footer.
            for (SegueInfo segueInfo : staticElementInfoList) {
                createStaticElement(segueInfo);
            }

            createFooter();

            // The sticky scroll view must rescan its replaced children. scrollTo(0, 0) returns to
            // the top, where the logo sits.
            stickyScrollView.notifyStickyAttributeChanged();
            stickyScrollView.scrollTo(0, 0);

            // Styling runs last so it reaches every row added above.
            styleViewManager.styleView(contentListView);
        }
    }

    private void createGroup(String groupTitle) {
        // Inflated without attaching, then added explicitly, so rows appear in the order the
        // create methods are called.
        View groupView = inflater.inflate(R.layout.side_menu_group, contentListView, false);
        contentListView.addView(groupView);

        TextView titleTextView = (TextView)groupView.findViewById(R.id.group_title);
        titleTextView.setText(groupTitle);
    }

    private void createElement(SegueInfo info) {
        // An inactive entry gets no row and no click handler.
        if (!info.active) return;

        View elementView = inflater.inflate(R.layout.side_menu_element, contentListView, false);
        elementView.setBackgroundColor(VisualStyle.instance.sideMenu.listBackgroundColor);
        contentListView.addView(elementView);

        TextView titleTextView = (TextView)elementView.findViewById(R.id.element_title);
        titleTextView.setText(info.title());
        titleTextView.setTextColor(VisualStyle.instance.general.primaryColor);

        final ImageView iconView = (ImageView)elementView.findViewById(R.id.icon_view);
        // The icon may arrive after this method returns, so the final iconView is captured for the
        // callback.
        ImageManager.instance.reloadImage(info.icon, new ImageManager.LoadImageHandler() {
                @Override
                public void loadComplete(@Nullable Bitmap loadedImage) {
                    // The loaded bitmap, which may be null, is recoloured with the side menu icon
                    // colour before display.
                    Bitmap image = Utility.createMaskImage(loadedImage, VisualStyle.instance.sideMenu.iconColor);
                    iconView.setImageBitmap(image);
                }
        });

        setupElementClickListener(elementView, info);
    }

    /**
     * Fixed rows have no icon or active check and use backgroundColor rather than the list
     * background colour.
     */
    private void createStaticElement(final SegueInfo info) {
        View elementView = inflater.inflate(R.layout.side_menu_static_element, contentListView, false);
        elementView.setBackgroundColor(VisualStyle.instance.sideMenu.backgroundColor);
        contentListView.addView(elementView);

        TextView titleTextView = (TextView)elementView.findViewById(R.id.element_title);
        titleTextView.setText(info.title());

        setupElementClickListener(elementView, info);
    }

    private void createLogo(String logoUrl){
        View logoView = inflater.inflate(R.layout.side_menu_logo, contentListView, false);
        contentListView.addView(logoView);

        ImageView logoImageView = (ImageView)logoView.findViewById(R.id.logo_view);

        ImageManager.instance.loadImage(logoImageView, logoUrl);
    }

    /**
     * The label reads "Version ", then the version name, then " Build ", then the build number.
     * The footer is added after it is filled.
     */
    private void createFooter() {
        View footerView = inflater.inflate(R.layout.side_menu_footer, contentListView, false);
        footerView.setBackgroundColor(VisualStyle.instance.sideMenu.backgroundColor);

        TextView versionView = (TextView)footerView.findViewById(R.id.version_label);
        versionView.setText("Version "+ Utility.getVersionName() +" Build "+ Utility.getBuildNumber());

        contentListView.addView(footerView);
    }

    /**
     * Shared by department rows and fixed rows, so both highlight and navigate the same way.
     */
    private void setupElementClickListener(final View elementView, final SegueInfo info) {
        elementView.setClickable(true);

        elementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay must be added inside a ViewGroup. Non-group rows navigate without
                // the highlight.
                if (elementView instanceof ViewGroup) {
                    ViewGroup container = (ViewGroup)elementView;
                    runSelectAnimation(container);
                }

                // Navigation starts at once, not after the animation, so the highlight and
                // navigation run together.
                if (delegate != null) {
                    delegate.showRootModule(info);
                }
            }
        });
    }

    /**
     * Adds a full-size view in primaryActionColor on top of the row's children, animates it, and
     * removes it when the animation ends.
     */
    private void runSelectAnimation(final ViewGroup container) {
        final View coloredView = new View(Utility.context);
        coloredView.setBackgroundColor(VisualStyle.instance.general.primaryActionColor);
        coloredView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(coloredView);

        Animation selectionAnimation = AnimationUtils.loadAnimation(Utility.context, R.anim.list_selection);
        selectionAnimation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted so the overlay is removed after the animation-end callback returns, not
                // while the view tree is still handling it.
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView(coloredView);
                    }
                });
            }
        });
        coloredView.startAnimation(selectionAnimation);
    }
}
