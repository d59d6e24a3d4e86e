package eu.janmuller.android.simplecropimage;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * The image of the crop screen with its {@link HighlightView}s drawn on top. A touch on a
 * highlight moves it (inside) or resizes it (near an edge). While a highlight is dragged the
 * fragment's lockable scroll view is locked, and it is scrolled along when the highlight leaves
 * the visible part; when the drag ends the fragment's preview is updated.
 */
public class CropImageView extends ImageViewTouchBase {

	/** The highlights over the image; the crop screen keeps exactly one. */
	public final List<HighlightView> mHighlightViews = new ArrayList<HighlightView>();

	private CropImageFragment mCropImage;

	private HighlightView mMotionHighlightView;
	private int mMotionEdge;
	private float mLastX;
	private float mLastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The fragment whose scroll view and preview follow the highlight. */
	public void addCropImage(CropImageFragment cropImage) {
		mCropImage = cropImage;
	}

	public void add(HighlightView hv) {
		mHighlightViews.add(hv);
		invalidate();
	}

	/**
	 * One tick of the dash line animation (every 300 ms).
	 */
	public void notifyElapsedTimeChange(int elapsedTime) {
		for (HighlightView hv : mHighlightViews) {
			hv.setElapsedTime(elapsedTime);
		}
		invalidate();
	}

	@Override
	protected void onImageMatrixChanged() {
		for (HighlightView hv : mHighlightViews) {
			hv.setMatrix(getImageViewMatrix());
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (HighlightView hv : mHighlightViews) {
			hv.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mCropImage != null && mCropImage.mSaving) {
			return false;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			for (HighlightView hv : mHighlightViews) {
				int edge = hv.getHit(event.getX(), event.getY());
				if (edge != HighlightView.GROW_NONE) {
					mMotionEdge = edge;
					mMotionHighlightView = hv;
					mLastX = event.getX();
					mLastY = event.getY();
					hv.setMode(edge == HighlightView.MOVE ? HighlightView.ModifyMode.Move : HighlightView.ModifyMode.Grow);
					lockScrolling(true);
					return true;
				}
			}
			// Not on a highlight: the scroll view may pan.
			return false;

		case MotionEvent.ACTION_MOVE:
			if (mMotionHighlightView != null) {
				mMotionHighlightView.handleMotion(mMotionEdge, event.getX() - mLastX, event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
				followWithScroll(mMotionHighlightView);
				return true;
			}
			return false;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mMotionHighlightView != null) {
				mMotionHighlightView.setMode(HighlightView.ModifyMode.None);
				mMotionHighlightView = null;
				lockScrolling(false);
				if (mCropImage != null) {
					mCropImage.updatePreview();
				}
				return true;
			}
			return false;

		default:
			return mMotionHighlightView != null;
		}
	}

	/**
	 * Locks the scroll view of the fragment while a highlight is dragged, so the drag does not
	 * pan the image, and unlocks it afterwards.
	 */
	private void lockScrolling(boolean lock) {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(lock);
		}
		CropLockableScrollView scroll = mCropImage != null ? mCropImage.getScroll() : null;
		if (scroll != null) {
			scroll.setScrollingEnable(!lock);
		}
	}

	/**
	 * Scrolls the fragment's scroll view so that the highlight stays in the visible area.
	 */
	private void followWithScroll(HighlightView hv) {
		CropLockableScrollView scroll = mCropImage != null ? mCropImage.getScroll() : null;
		if (scroll != null) {
			scroll.rectangleMakesScrollMove(hv.getCropRectInScreenSpace(),
					(int) mCropImage.getEmptyAvailableHeight(), (int) mCropImage.getEmptyAvailableWidth());
		}
	}
}
