/*
 * Shows the active loyalty cards as a horizontally scrolled row of full-width card views, with one
 * slide button per card marking the selection. infoList, stampElementList and slideButtonList are
 * kept index-aligned. setInfoList replaces the whole list and updateInfo replaces or appends one
 * card; both then rebuild the views, reusing existing ones by position and removing extras.
 * Swipes, slide buttons and data updates all go through changeSelection, which clamps the index,
 * scrolls, and recolors the buttons. Taps on a card's condition button are forwarded to delegate.
 */
package dk.dortenix.autoapps.DisplayElement.Module.LoyaltyModule;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.DataManager.LoyaltyData.LoyaltyInfo;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.ModulePage;
import dk.dortenix.autoapps.UtilityGroup.OnSwipeListener;
import dk.dortenix.autoapps.UtilityGroup.Style.StyleViewManager;
import dk.dortenix.autoapps.UtilityGroup.Style.VisualStyle;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.ArrayList;

public class LoyaltyStampsPage extends ModulePage {
    public interface Delegate {
        void showCondition(String conditions);
    }

    /**
     * Optional; condition taps are ignored while it is null.
     */
    public Delegate delegate;

    private final ArrayList<LoyaltyInfo> infoList = new ArrayList<LoyaltyInfo>();
    private final HorizontalScrollView stampScrollView;
    private final ViewGroup stampElementContainer;
    private final ViewGroup slideButtonContainer;
    /**
     * Card views in the same order as infoList.
     */
    private LoyaltyCardView[] stampElementList;
    private View[] slideButtonList;
    /**
     * Kept across setInfoList calls, so a reload tries to keep the same position selected.
     */
    private int selectIndex = 0;

    public LoyaltyStampsPage() {
        super(R.layout.loyalty_stamps_page);
        stampScrollView = (HorizontalScrollView)findViewById(R.id.stamp_scroll_view);
        // Swiping right moves back one card and swiping left moves forward; steps past either end
        // are clamped by changeSelection.
        stampScrollView.setOnTouchListener(new OnSwipeListener() {
            @Override
            public void onSwipeRight() {
                changeSelection(selectIndex - 1);
            }
            @Override
            public void onSwipeLeft() {
                changeSelection(selectIndex + 1);
            }
        });
        stampElementContainer = (ViewGroup)findViewById(R.id.stamp_elements_container);
        slideButtonContainer = (ViewGroup)findViewById(R.id.slide_buttons_container);
    }

    @Override
    public String getName() {
        return "Loyalty Cards List";
    }

    @Override
    public String getTitle() {
        return LocaleKey.LoyaltyTitle.getLocaleValue();
    }

    @Override
    public Integer getOptionButtonImage() {
        return R.drawable.icn_top_stamp;
    }

    public void updateInfo(LoyaltyInfo info) {
        //Find index for info
        int index;
        // Matching skips terminated cards, so a card whose earlier entry is terminated is appended
        // as a new entry. Example: an id found at index 1 replaces that card; with no match the
        // loop leaves index equal to the old size, which becomes the new card's index after
        // appending.
        for (index = 0; index < infoList.size(); index++) {
            LoyaltyInfo checkInfo = infoList.get(index);
            if (!checkInfo.isTerminated() && checkInfo.id == info.id) break;
        }
        //Update info list
        if (index < infoList.size()) {
            //Replace old element
            infoList.set(index, info);
            //Update view
            updateStampElement(index);
        } else {
            //Add info
            infoList.add(info);
            //Update views
            updateStampElementViews();
            // The slide buttons must grow before changeSelection, because it clamps to the button
            // count.
            updateSlideButtons();
        }
        //Select view
        changeSelection(index);
    }

    /**
     * Rebuilds everything from a new array and then reapplies the stored selection. Example: a
     * selection of 4 with a new list of 2 cards is clamped to 1.
     */
    public void setInfoList(LoyaltyInfo[] infoList) {
        this.infoList.clear();
        if (infoList != null) {
            // Inactive cards are dropped; every other status, terminated ones included, is kept.
            for (LoyaltyInfo info : infoList) {
                //Add card to list
                if (info.status != LoyaltyInfo.Status.Inactive) {
                    this.infoList.add(info);
                }
            }
        }
        //Set elements
        updateStampElementViews();
        //Set slide buttons
        updateSlideButtons();
        //Select current view
        changeSelection(selectIndex);
    }

    /**
     * Resizes the card view array to infoList's size, keeping the leading views in place, and then
     * rebinds every card to its info.
     */
    private void updateStampElementViews() {
        //Remove unused views
        LoyaltyCardView[] oldStampElementList = stampElementList;
        this.stampElementList = new LoyaltyCardView[infoList.size()];
        if (oldStampElementList != null) {
            for (int index = 0; index < oldStampElementList.length; index++) {
                if (stampElementList.length > index) {
                    stampElementList[index] = oldStampElementList[index];
                } else {
                    // The container holds the inflated element views, not the card views, in list
                    // order, so the first one past the new size is removed each time.
                    stampElementContainer.removeViewAt(stampElementList.length);
                }
            }
        }
        //Set elements
        for (int index = 0; index < stampElementList.length; index++) {
            updateStampElement(index);
        }
    }

    /**
     * Inflates and inserts a card element at this index the first time, then always rebinds it.
     * The listener is set before updateWithInfo because setting it triggers the card's view
     * lookup.
     */
    private void updateStampElement(int index) {
        if (stampElementList[index] == null) {
            // Inflating against this page supplies layout params without attaching; the view is
            // added to the container below at the same index.
            View elementView = LayoutInflater.from(Utility.context).inflate(R.layout.loyalty_stamp_element, this, false);
            final LoyaltyCardView cardView = (LoyaltyCardView)elementView.findViewById(R.id.card_view);
            cardView.setConditionButtonListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegate != null) {
                        delegate.showCondition(cardView.getConditions());
                    }
                }
            });
            stampElementList[index] = cardView;
            stampElementContainer.addView(elementView, index);
            StyleViewManager.instance().styleView(elementView);
        }
        LoyaltyCardView cardView = stampElementList[index];
        LoyaltyInfo info = infoList.get(index);
        cardView.updateWithInfo(info);
    }

    /**
     * Follows the same reuse pattern as the card views, except that surplus buttons are removed by
     * reference. Each new button captures its own index as its selection.
     */
    private void updateSlideButtons() {
        //Remove unused views
        View[] oldSlideButtonList = slideButtonList;
        this.slideButtonList = new View[infoList.size()];
        if (oldSlideButtonList != null) {
            for (int index = 0; index < oldSlideButtonList.length; index++) {
                if (slideButtonList.length > index) {
                    slideButtonList[index] = oldSlideButtonList[index];
                } else {
                    slideButtonContainer.removeView(oldSlideButtonList[index]);
                }
            }
        }
        //Set elements
        for (int index = 0; index < slideButtonList.length; index++) {
            //Button
            if (slideButtonList[index] == null) {
                //Create view
                LayoutInflater inflater = LayoutInflater.from(Utility.context);
                View elementView = inflater.inflate(R.layout.loyalty_element_button, slideButtonContainer, false);
                //Add listener
                final int selection = index;
                elementView.findViewById(R.id.button).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeSelection(selection);
                    }
                });
                //Add to lists
                slideButtonList[index] = elementView;
                slideButtonContainer.addView(elementView, index);
            }
        }
    }

    /**
     * Requires updateSlideButtons to have run, since it reads slideButtonList. With no cards the
     * clamp gives max(0, min(index, -1)) = 0.
     */
    private void changeSelection(int index) {
        //Store selection
        selectIndex = Math.max(0, Math.min(index, slideButtonList.length - 1));
        //Scroll to view
        post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the UI thread and reads selectIndex at that point, so the latest
                // selection wins. Each card is one device width wide, so card 2 on a 1080 px
                // screen scrolls to 2160.
                stampScrollView.smoothScrollTo(selectIndex * Utility.deviceWidth, 0);
            }
        });
        //Update selected button
        updateSlideButtonSelection();
    }

    /**
     * Recolors every button on each change: the selected one gets the primary action color and the
     * rest the secondary.
     */
    private void updateSlideButtonSelection() {
        for (int index = 0; index < slideButtonList.length; index++) {
            ImageView buttonImageView = (ImageView)slideButtonList[index].findViewById(R.id.image);
            Bitmap coloredImage = Utility.createMaskImage(R.drawable.icn_slide_button, (index == selectIndex)? VisualStyle.instance.general.primaryActionColor
                    : VisualStyle.instance.general.secondaryActionColor);
            buttonImageView.setImageBitmap(coloredImage);
        }
    }
}
