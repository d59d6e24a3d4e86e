/*
 * A horizontal scroll view for the crop screen that couples the scroll position and the crop
 * rectangle in both directions. rectangleMakesScrollMove scrolls just far enough to bring a
 * rectangle that sticks out on the left or right back into the visible width. It unlocks scrolling
 * for that move and then restores the previous lock state. scrollMakesRectangleMove instead shifts
 * the image-space rectangle sideways so it stays inside the visible span. That span is widened by
 * whatever left and right padding of the given layout is still on screen, which the two private
 * helpers compute.
 */
package eu.janmuller.android.simplecropimage;

import android.content.Context;
import android.graphics.Rect;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.alrivel.android.views.HorizontalLockableScrollView;

/**
 * Simply provides a horizontal scroll view that can be locked or unlocked.
 * 
 */
public class CropHorizontalLockableScrollView extends HorizontalLockableScrollView implements CropLockableScrollView {

    public CropHorizontalLockableScrollView(Context context) {
        super(context);
    }

    @Override
    public int getOrientation() {
        return LinearLayout.HORIZONTAL;
    }
    
    @Override
    public void setScrollingEnable(boolean enabled) {
        // Maps the interface's setScrollingEnable name onto the superclass's setScrollingEnabled.
        super.setScrollingEnabled(enabled);
    }

    @Override
    public void rectangleMakesScrollMove(final Rect rectangle, final int verticalHeightOfVisibleRectangle, final int horizontalWidthOfVisibleRectangle) {        
        int visibleArea = horizontalWidthOfVisibleRectangle;
        
        // In scroll coordinates, the visible span runs from scrollX to scrollX plus the visible
        // width.
        int leftmostScreen = getScrollX();
        int rightmostScreen = getScrollX()+visibleArea;
        
        if(rectangle.right > rightmostScreen || rectangle.left < leftmostScreen) {
            // Saving the lock state means a locked view is unlocked only for this one scroll.
            boolean previousStatus = isScrollable();
            setScrollingEnabled(true);
            setSmoothScrollingEnabled(true);
            // Right overflow is checked first. With scrollX 100 and width 300 the span is
            // 100..400, so a right edge of 450 scrolls by +50, and a left edge of 80 (right edge
            // inside) scrolls by -20.
            smoothScrollBy((rectangle.right > rightmostScreen)? Math.round(rectangle.right-rightmostScreen) : Math.round(rectangle.left-leftmostScreen), 0);
            setScrollingEnabled(previousStatus);
        }
    }
    
    private int getVisibleLeftMarginPx(final RelativeLayout object) {
        // Left padding minus scrollX, clamped at 0. With padding 40 and scrollX 15, 25 px stay
        // visible; from scrollX 40 on, none do.
        int marginLength = object.getPaddingLeft();
        int deltaX = getScrollX();
        int diff = marginLength-deltaX;
        if(diff <= 0) {
            diff = 0;
        }
        return diff;
    } 
    
    private int getVisibleRightMarginPx(final RelativeLayout object, final int horizontalWidthOfVisibleRectangle) {
        int marginLength = object.getPaddingRight();
        int visibleArea = horizontalWidthOfVisibleRectangle;
        int scrollLenght = getWidth();
        int rightmostScreen = getScrollX()+visibleArea;
        // View width minus the span's right end. With width 500, scrollX 100 and visible 300 this
        // is 100. It is returned with right padding 120, but is 0 with padding 80 or when it is
        // not positive.
        int diff = scrollLenght-rightmostScreen;
        if(diff <= 0 || diff > marginLength) {
            diff = 0;
        }
        return diff;
    }
    
    @Override
    public Rect scrollMakesRectangleMove(final Rect rInSpace, final Rect rInImage, final RelativeLayout object, final int verticalHeightOfVisibleRectangle, final int horizontalWidthOfVisibleRectangle) {
        int visibleArea = horizontalWidthOfVisibleRectangle;
        int leftmostScreen = getScrollX()-getVisibleLeftMarginPx(object);
        int rightmostScreen = getScrollX()+visibleArea + getVisibleRightMarginPx(object, horizontalWidthOfVisibleRectangle);

        // Only one side is corrected, left first, and rInImage is offset in place. For example,
        // rInSpace.left 10 against a leftmostScreen of 30 shifts rInImage by +20.
        if((rInSpace.left < leftmostScreen)) {
            rInImage.offset(leftmostScreen-rInSpace.left, 0);
        }
        else if((rInSpace.right > rightmostScreen)) {
            rInImage.offset(rightmostScreen-rInSpace.right, 0);
        }
        return rInImage;
    }

}
