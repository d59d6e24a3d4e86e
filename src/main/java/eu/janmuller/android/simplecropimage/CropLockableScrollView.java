/*
 * Contract for a scroll view that can lock scrolling and keep a crop rectangle and the scroll
 * position in step: one call scrolls to reveal a rectangle, the other shifts a rectangle back into
 * view.
 */
package eu.janmuller.android.simplecropimage;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import de.alrivel.android.views.OnFlingListener;

public interface CropLockableScrollView {

    int getOrientation();

    int getScrollX();

    int getScrollY();

    void setOnFlingListener(OnFlingListener listener);

    void setScrollingEnable(boolean b);

    void rectangleMakesScrollMove(Rect r, int deltaY, int deltaX);

    public Rect scrollMakesRectangleMove(Rect rectSpace, Rect rectImage, RelativeLayout customRect, int deltaY, int deltaX);

}
