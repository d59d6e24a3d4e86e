/*
 * Scroll container for the crop area that ties the crop rectangle to the vertical scroll position.
 * rectangleMakesScrollMove scrolls just enough to keep a rectangle visible, briefly enabling
 * scrolling and then restoring the earlier setting. scrollMakesRectangleMove pushes a rectangle
 * back inside the visible band, widened by whatever part of the layout's top and bottom padding is
 * on screen.
 */
package eu.janmuller.android.simplecropimage;

import android.content.Context;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import de.alrivel.android.views.VerticalLockableScrollView;

public class CropVerticalLockableScrollView extends VerticalLockableScrollView implements CropLockableScrollView {

    public CropVerticalLockableScrollView(Context context) {
        super(context);
    }

    @Override public int getOrientation(){
        return 1;
    }

    @Override public void setScrollingEnable(boolean b){
        super.setScrollingEnabled(b);
    }

    @Override
    public void rectangleMakesScrollMove(Rect r, int deltaY, int deltaX) {
        int visibleY = getScrollY();
        int visibleBottomY = getScrollY()+deltaY;
        if( r.top < visibleY || r.bottom >visibleBottomY){
            boolean scrollingEnable = isScrollable();
            setScrollingEnabled( true );
            setSmoothScrollingEnabled( true );
             // deltaY serves as the visible height: with scrollY 100 and deltaY 400, a top of 50
             // scrolls by -50, and a bottom of 600 scrolls by 100.
             int delta = (r.top < visibleY)?Math.round(r.top-visibleY):Math.round(r.bottom-visibleBottomY);
            smoothScrollBy(0,delta);
            setScrollingEnabled( scrollingEnable);
        }
    }

    @Override
    public Rect scrollMakesRectangleMove(Rect rectSpace, Rect rectImage, RelativeLayout rl, int deltaY, int deltaX) {
        int visibleY = getScrollY()-getVisibleTopMarginPx( rl);
        int visibleBottomY = getScrollY()+deltaY+getVisibleBottomMarginPx( rl, deltaY);
        if(rectSpace.top<visibleY){
            // Only rectImage is moved, by the amount rectSpace overhangs the band; it is changed
            // in place and also returned.
            rectImage.offset(0,(visibleY-rectSpace.top));

        }else if (rectSpace.bottom>visibleBottomY){
            rectImage.offset(0,(visibleBottomY-rectSpace.bottom));
        }
        return rectImage;
    }

    private int getVisibleTopMarginPx(RelativeLayout customRect){
        int response = 0;
        int marginLength = customRect.getPaddingTop();
        int deltaY = getScrollY();
        // A top padding of 40 scrolled by 10 leaves 30 px of padding showing.
        response = marginLength - deltaY;

        if (response<=0){
            response = 0;
        }
        return response;
    }

    private int getVisibleBottomMarginPx(RelativeLayout customRect, int deltaY){
        int response = 0;
        int marginLength = customRect.getPaddingBottom();
        int scrollLenght = customRect.getHeight();
        int visibleBottomY = getScrollY()+deltaY;
        // With padding 40, height 1000, scroll 580 and deltaY 400, the visible bottom is 980,
        // which leaves 20 px of padding showing.
        response = marginLength - (scrollLenght - visibleBottomY);
        // Zero when the bottom padding is not yet on screen; at most the whole bottom padding.
        if (response<=0){
            response = 0;
        }else if (response>marginLength){
            response = marginLength;
        }
        return response;
    }
}
