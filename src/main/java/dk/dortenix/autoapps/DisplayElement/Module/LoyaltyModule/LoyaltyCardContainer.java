/*
 * Hosts a loyalty card so that it spans exactly the device width, and stretches the innermost card
 * view to fill the container's measured height. It relies on a fixed hierarchy: its first child,
 * that child's first child, and then the card view inside it.
 */
package dk.dortenix.autoapps.DisplayElement.Module.LoyaltyModule;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import dk.dortenix.autoapps.UtilityGroup.Utility;

public class LoyaltyCardContainer extends FrameLayout {


    public LoyaltyCardContainer(@NonNull Context context) {
        super(context);
    }

    public LoyaltyCardContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LoyaltyCardContainer(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's width spec is replaced by the device width with EXACTLY, while the incoming
        // height spec is passed through unchanged.
        super.onMeasure(MeasureSpec.makeMeasureSpec(Utility.deviceWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        //Set min height for card view to fill the container
        ViewGroup pageContainer = (ViewGroup) getChildAt(0);
        // Requires the first child and its first child to be ViewGroups that each have at least
        // one child; otherwise the cast fails or getChildAt returns null.
        ViewGroup cardContainer = (ViewGroup) pageContainer.getChildAt(0);
        View cardView = cardContainer.getChildAt(0);
        // Example: a measured height of 1200 with 40 top and 40 bottom padding gives the card a
        // minimum height of 1120.
        cardView.setMinimumHeight(getMeasuredHeight() - cardContainer.getPaddingTop() - cardContainer.getPaddingBottom());
    }
}
