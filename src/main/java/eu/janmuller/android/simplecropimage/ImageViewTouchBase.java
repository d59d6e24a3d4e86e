package eu.janmuller.android.simplecropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its bitmap through a matrix made of two parts: a base matrix that fits
 * the bitmap into the view (never enlarging it) and a supplementary matrix for the user's zoom
 * and shift on top of it. The crop screen shows bitmaps that are already scaled to the screen, so
 * the base matrix is mostly the identity and the image keeps its pixel size.
 */
public abstract class ImageViewTouchBase extends ImageView {

	/** Fits the bitmap into the view. */
	protected final Matrix mBaseMatrix = new Matrix();

	/** Zoom and shift on top of the base matrix. */
	protected final Matrix mSuppMatrix = new Matrix();

	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];

	protected Bitmap mBitmapDisplayed;

	private int mLastWidth = -1;
	private int mLastHeight = -1;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * Shows bitmap with a new base matrix; with resetSupp the zoom and shift are dropped too.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmapDisplayed = bitmap;
		super.setImageBitmap(bitmap);
		computeBaseMatrix();
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		applyMatrix();
	}

	/**
	 * Shows bitmap keeping the current matrices.
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		mBitmapDisplayed = bitmap;
		super.setImageBitmap(bitmap);
	}

	/** The matrix the bitmap is drawn with: base, then supplementary. */
	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/** The user's zoom factor; 1 when not zoomed. */
	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Moves the shown bitmap so that, along each chosen axis, it is centred when smaller than the
	 * view and leaves no empty border when larger. Nothing happens before the view has a size.
	 */
	public void center(boolean horizontal, boolean vertical) {
		if (mBitmapDisplayed == null || getViewWidth() <= 0 || getViewHeight() <= 0) {
			return;
		}
		RectF rect = new RectF(0, 0, mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight());
		getImageViewMatrix().mapRect(rect);

		float deltaX = 0;
		float deltaY = 0;
		if (horizontal) {
			deltaX = centerDelta(rect.left, rect.right, getViewWidth());
		}
		if (vertical) {
			deltaY = centerDelta(rect.top, rect.bottom, getViewHeight());
		}
		if (deltaX != 0 || deltaY != 0) {
			mSuppMatrix.postTranslate(deltaX, deltaY);
			applyMatrix();
		}
	}

	private static float centerDelta(float start, float end, int viewSize) {
		float size = end - start;
		if (size < viewSize) {
			return (viewSize - size) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}

	private int getViewWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int getViewHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/**
	 * Fits the bitmap into the view, shrinking it if needed and centring it. Before the view has
	 * a size the base matrix is the identity.
	 */
	private void computeBaseMatrix() {
		mBaseMatrix.reset();
		int viewWidth = getViewWidth();
		int viewHeight = getViewHeight();
		if (mBitmapDisplayed == null || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		float w = mBitmapDisplayed.getWidth();
		float h = mBitmapDisplayed.getHeight();
		float scale = Math.min(1f, Math.min(viewWidth / w, viewHeight / h));
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
	}

	private void applyMatrix() {
		setImageMatrix(getImageViewMatrix());
		onImageMatrixChanged();
	}

	/**
	 * Called whenever the display matrix changes, so subclasses can follow it.
	 */
	protected void onImageMatrixChanged() {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left;
		int height = bottom - top;
		if (width != mLastWidth || height != mLastHeight) {
			mLastWidth = width;
			mLastHeight = height;
			if (mBitmapDisplayed != null) {
				computeBaseMatrix();
				applyMatrix();
				// A shift made for the old size would now be wrong.
				if (getScale() == 1f) {
					center(true, true);
				}
			}
		}
	}
}
