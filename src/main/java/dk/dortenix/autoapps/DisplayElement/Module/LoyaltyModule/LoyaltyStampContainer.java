/*
 * Lays out stamp images in a three-column grid of square cells, each holding a fixed-size stamp
 * centered with equal margins. setStampList rebuilds the children from a stamp array, onMeasure
 * sizes the grid from the child count, and onLayout places each child by its index.
 */
package dk.dortenix.autoapps.DisplayElement.Module.LoyaltyModule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dk.dortenix.autoapps.DataManager.LoyaltyData.LoyaltyInfo;
import dk.dortenix.autoapps.UtilityGroup.ImageManager;
import dk.dortenix.autoapps.UtilityGroup.Style.VisualStyle;
import dk.dortenix.autoapps.UtilityGroup.Utility;

public class LoyaltyStampContainer extends ViewGroup {

    public LoyaltyStampContainer(Context context) {
        super(context);
    }

    public LoyaltyStampContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoyaltyStampContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int colAmount = 3;
        // The row count rounds up: 7 stamps give 1 + 6/3 = 3 rows. With no children, (0 - 1)/3
        // truncates to 0, so one empty row is still reserved. Each row is width/3 tall.
        int rowAmount = 1 + (getChildCount() - 1) / colAmount;
        setMeasuredDimension(width, width * rowAmount / colAmount);
    }

    @Override
    protected void  onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int colAmount = 3;
        int stampSize = Math.round(57 * Utility.deviceScale);
        // Example: width 900 and scale 3 give a stampSize of 171, cells of 300 and a margin of
        // (300 - 171)/2 = 64. Stamp index 4 then sits at column 1, row 1, with left 64 + 299 =
        // 363.
        int margin = (width / colAmount - stampSize) / 2;
        for (int index = 0; index < getChildCount(); index++) {
            View childView = getChildAt(index);
            // Step between stamps is a full cell (two margins plus the stamp).
            int childLeft = margin + (margin * 2 + stampSize) * (index % colAmount);
            int childTop = margin + (margin * 2 + stampSize)* (index / colAmount);
            childView.layout(childLeft, childTop, childLeft + stampSize, childTop + stampSize);
        }
    }

    public void setStampList(LoyaltyInfo.Stamp[] stampList) {
        //Remove old views
        removeAllViews();
        //Add new views
        if (stampList != null) {
            for (int index = 0; index < stampList.length; index++) {
                ImageView imageView = new ImageView(Utility.context);
                // The background color marks whether the stamp is set, and the icon is loaded over
                // it by the image manager.
                imageView.setBackgroundColor(stampList[index].isStamped ? VisualStyle.instance.general.primaryColor
                                                                            : VisualStyle.instance.general.secondaryColor);
                ImageManager.instance.loadImage(imageView, stampList[index].icon);
                addView(imageView);
            }
        }
    }

}
