package eu.janmuller.android.simplecropimage;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;

/**
 * The crop rectangle (or circle) drawn over a {@link CropImageView}. It keeps the crop in image
 * coordinates and maps it to the view with the view's image matrix. It can be moved and resized,
 * within the image, between a minimum and a maximum size and, if asked, keeping its aspect ratio.
 * The area outside the crop is shaded while the highlight has the focus.
 */
public class HighlightView {

	/** Hit results of {@link #getHit}: which edges a touch grabs, or the inside to move. */
	public static final int GROW_NONE = 1;
	public static final int GROW_LEFT_EDGE = 1 << 1;
	public static final int GROW_RIGHT_EDGE = 1 << 2;
	public static final int GROW_TOP_EDGE = 1 << 3;
	public static final int GROW_BOTTOM_EDGE = 1 << 4;
	public static final int MOVE = 1 << 5;

	/** What a running touch does to the highlight. */
	public enum ModifyMode {
		None, Move, Grow
	}

	/** Smallest side in view pixels (per density unit) when no minimum is given. */
	private static final float DEFAULT_MIN_SIDE_DP = 24f;

	/** How far from an edge a touch still grabs it, in density units. */
	private static final float HIT_SLOP_DP = 20f;

	private final View mContext;
	private final float mDensity;

	/** Image to view coordinates. */
	private final Matrix mMatrix = new Matrix();
	/** The image bounds, in image coordinates. */
	private final RectF mImageRect = new RectF();
	/** The crop, in image coordinates. */
	private final RectF mCropRect = new RectF();
	/** The crop, in view coordinates. */
	private Rect mDrawRect = new Rect();

	private boolean mCircle;
	private boolean mMaintainAspectRatio;
	private float mInitialAspectRatio = 1f;
	private boolean mHasMinimum;
	private int mMinX;
	private int mMinY;
	/** Largest crop sides in view pixels; 0 for no limit other than the image. */
	private int mMaxX;
	private int mMaxY;

	private boolean mIsFocused;
	private ModifyMode mMode = ModifyMode.None;

	/** CropImageFragment.ANIMATED or NON_ANIMATED, or -1 for no dash lines. */
	private int mDashMode = -1;
	private int mElapsedTime;

	private final Paint mFocusPaint = new Paint();
	private final Paint mOutlinePaint = new Paint();
	private final Paint mHandlePaint = new Paint();
	private final Paint mDashPaint = new Paint();

	public HighlightView(CropImageView context) {
		mContext = context;
		mDensity = context.getResources().getDisplayMetrics().density;

		mFocusPaint.setARGB(125, 50, 50, 50);
		mFocusPaint.setStyle(Paint.Style.FILL);

		mOutlinePaint.setStrokeWidth(2f * mDensity);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setAntiAlias(true);

		mHandlePaint.setStyle(Paint.Style.FILL);
		mHandlePaint.setAntiAlias(true);
		mHandlePaint.setColor(0xFFFF8A00);

		mDashPaint.setStrokeWidth(1f * mDensity);
		mDashPaint.setStyle(Paint.Style.STROKE);
		mDashPaint.setColor(0xCCFFFFFF);
	}

	/**
	 * Draws dashed lines that divide the crop in thirds; with CropImageFragment.ANIMATED the dashes
	 * move with the elapsed time that the view passes on.
	 */
	public void drawDashLines(int mode) {
		mDashMode = mode;
	}

	/** The tick count of the dash animation. */
	void setElapsedTime(int elapsedTime) {
		mElapsedTime = elapsedTime;
	}

	/**
	 * Places the crop over the image.
	 *
	 * @param m the image matrix of the view (copied)
	 * @param imageRect the image bounds, in image coordinates
	 * @param cropRect the crop, in image coordinates
	 * @param circle whether the crop is a circle
	 * @param maintainAspectRatio whether resizing keeps cropRect's aspect ratio
	 */
	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
		mHasMinimum = false;
		init(m, imageRect, cropRect, circle, maintainAspectRatio);
	}

	/**
	 * Places the crop over the image with a minimum size. With a minimum the crop keeps the
	 * aspect ratio of minX:minY.
	 *
	 * @param hasMinimum whether minX and minY apply
	 * @param minX smallest crop width, in image pixels
	 * @param minY smallest crop height, in image pixels
	 */
	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean hasMinimum, int minX, int minY) {
		mHasMinimum = hasMinimum && minX > 0 && minY > 0;
		mMinX = minX;
		mMinY = minY;
		init(m, imageRect, cropRect, circle, mHasMinimum);
		if (mHasMinimum) {
			mInitialAspectRatio = (float) minX / minY;
		}
	}

	private void init(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
		mMatrix.set(m);
		mImageRect.set(imageRect);
		mCropRect.set(cropRect);
		mCircle = circle;
		mMaintainAspectRatio = circle || maintainAspectRatio;
		mInitialAspectRatio = cropRect.height() > 0 ? cropRect.width() / cropRect.height() : 1f;
		keepInsideImage(mCropRect);
		mDrawRect = computeLayout();
	}

	/** Follows a new image matrix of the view. */
	void setMatrix(Matrix m) {
		mMatrix.set(m);
		mDrawRect = computeLayout();
	}

	/** The crop in the pixels of the shown bitmap. */
	public Rect getCropRectInImageSpace() {
		return new Rect(Math.round(mCropRect.left), Math.round(mCropRect.top),
				Math.round(mCropRect.right), Math.round(mCropRect.bottom));
	}

	/**
	 * The crop in the coordinates of the content that scrolls: the view's crop rectangle moved by
	 * the view's offset up to the child of the enclosing {@link CropLockableScrollView} (up to the
	 * window without one).
	 */
	public Rect getCropRectInScreenSpace() {
		Rect r = new Rect(mDrawRect);
		View v = mContext;
		while (true) {
			r.offset(v.getLeft(), v.getTop());
			ViewParent parent = v.getParent();
			if (!(parent instanceof View) || parent instanceof CropLockableScrollView) {
				break;
			}
			v = (View) parent;
			r.offset(-v.getScrollX(), -v.getScrollY());
		}
		return r;
	}

	/**
	 * Limits the crop size, in view pixels; a larger crop is made smaller at once.
	 */
	public void setMaximum(int maxX, int maxY) {
		mMaxX = maxX;
		mMaxY = maxY;
		if (maxX > 0 && maxY > 0 && (mDrawRect.width() > maxX || mDrawRect.height() > maxY)) {
			growBy(GROW_RIGHT_EDGE | GROW_BOTTOM_EDGE, 0, 0);
		}
	}

	/**
	 * The factor by which the shown bitmap was scaled from the decoded photo; nothing reads it, so
	 * it is not kept.
	 */
	public void setScalingFactor(float factor) {
	}

	public void setFocus(boolean focus) {
		mIsFocused = focus;
		mContext.invalidate();
	}

	/**
	 * Sets the crop, in image coordinates (kept inside the image).
	 */
	public void setCropRectangle(Rect r) {
		mCropRect.set(r);
		keepInsideImage(mCropRect);
		invalidateAndLayout();
	}

	void setMode(ModifyMode mode) {
		if (mode != mMode) {
			mMode = mode;
			mContext.invalidate();
		}
	}

	/**
	 * Which part of the crop a touch at (x, y), in view coordinates, grabs: a combination of the
	 * GROW_*_EDGE flags near the edges, MOVE inside, GROW_NONE outside.
	 */
	int getHit(float x, float y) {
		Rect r = mDrawRect;
		// A small crop keeps an inside to move.
		float slop = Math.min(HIT_SLOP_DP * mDensity, Math.min(r.width(), r.height()) / 4f);
		int hit = GROW_NONE;

		boolean verticalCheck = (y >= r.top - slop) && (y < r.bottom + slop);
		boolean horizontalCheck = (x >= r.left - slop) && (x < r.right + slop);

		if (Math.abs(r.left - x) < slop && verticalCheck) {
			hit |= GROW_LEFT_EDGE;
		}
		if (Math.abs(r.right - x) < slop && verticalCheck) {
			hit |= GROW_RIGHT_EDGE;
		}
		if (Math.abs(r.top - y) < slop && horizontalCheck) {
			hit |= GROW_TOP_EDGE;
		}
		if (Math.abs(r.bottom - y) < slop && horizontalCheck) {
			hit |= GROW_BOTTOM_EDGE;
		}
		if (hit != GROW_NONE) {
			hit &= ~GROW_NONE;
		} else if (r.contains((int) x, (int) y)) {
			hit = MOVE;
		}
		return hit;
	}

	/**
	 * Moves (edge MOVE) or resizes (GROW_*_EDGE flags) the crop by a touch movement of dx, dy
	 * view pixels.
	 */
	void handleMotion(int edge, float dx, float dy) {
		float scale = matrixScale();
		if (edge == GROW_NONE) {
			return;
		}
		if (edge == MOVE) {
			moveBy(dx / scale, dy / scale);
		} else {
			growBy(edge, dx / scale, dy / scale);
		}
	}

	private void moveBy(float dx, float dy) {
		mCropRect.offset(dx, dy);
		keepInsideImage(mCropRect);
		invalidateAndLayout();
	}

	/**
	 * Moves the grabbed edges by dx, dy image pixels. The opposite edges stay; along an axis that
	 * is not grabbed the crop stays centred. Sizes stay between the minimum and the maximum and
	 * inside the image.
	 */
	private void growBy(int edge, float dx, float dy) {
		RectF r = mCropRect;
		boolean left = (edge & GROW_LEFT_EDGE) != 0;
		boolean right = (edge & GROW_RIGHT_EDGE) != 0;
		boolean top = (edge & GROW_TOP_EDGE) != 0;
		boolean bottom = (edge & GROW_BOTTOM_EDGE) != 0;

		float w = r.width();
		float h = r.height();
		if (left) {
			w -= dx;
		} else if (right) {
			w += dx;
		}
		if (top) {
			h -= dy;
		} else if (bottom) {
			h += dy;
		}

		// The room the image leaves with the fixed edges where they are.
		float roomW = left ? r.right - mImageRect.left
				: right ? mImageRect.right - r.left
				: 2 * Math.min(r.centerX() - mImageRect.left, mImageRect.right - r.centerX());
		float roomH = top ? r.bottom - mImageRect.top
				: bottom ? mImageRect.bottom - r.top
				: 2 * Math.min(r.centerY() - mImageRect.top, mImageRect.bottom - r.centerY());

		float scale = matrixScale();
		float minW = mHasMinimum ? mMinX : DEFAULT_MIN_SIDE_DP * mDensity / scale;
		float minH = mHasMinimum ? mMinY : DEFAULT_MIN_SIDE_DP * mDensity / scale;
		float maxW = roomW;
		float maxH = roomH;
		if (mMaxX > 0) {
			maxW = Math.min(maxW, Math.max(minW, mMaxX / scale));
		}
		if (mMaxY > 0) {
			maxH = Math.min(maxH, Math.max(minH, mMaxY / scale));
		}
		minW = Math.min(minW, maxW);
		minH = Math.min(minH, maxH);

		if (mMaintainAspectRatio) {
			float aspect = mInitialAspectRatio;
			boolean byWidth;
			if ((left || right) && (top || bottom)) {
				byWidth = Math.abs(w / r.width() - 1) >= Math.abs(h / r.height() - 1);
			} else {
				byWidth = left || right;
			}
			if (!byWidth) {
				w = h * aspect;
			}
			float lo = Math.max(minW, minH * aspect);
			float hi = Math.min(maxW, maxH * aspect);
			w = Math.max(lo, Math.min(hi, w));
			if (lo > hi) {
				w = hi;
			}
			h = w / aspect;
		} else {
			w = Math.max(minW, Math.min(maxW, w));
			h = Math.max(minH, Math.min(maxH, h));
		}

		float newLeft = left ? r.right - w : right ? r.left : r.centerX() - w / 2;
		float newTop = top ? r.bottom - h : bottom ? r.top : r.centerY() - h / 2;
		r.set(newLeft, newTop, newLeft + w, newTop + h);
		keepInsideImage(r);
		invalidateAndLayout();
	}

	/** Shifts r into the image, and shrinks it if it is larger than the image. */
	private void keepInsideImage(RectF r) {
		if (r.width() > mImageRect.width()) {
			r.right = r.left + mImageRect.width();
		}
		if (r.height() > mImageRect.height()) {
			r.bottom = r.top + mImageRect.height();
		}
		if (r.left < mImageRect.left) {
			r.offset(mImageRect.left - r.left, 0);
		} else if (r.right > mImageRect.right) {
			r.offset(mImageRect.right - r.right, 0);
		}
		if (r.top < mImageRect.top) {
			r.offset(0, mImageRect.top - r.top);
		} else if (r.bottom > mImageRect.bottom) {
			r.offset(0, mImageRect.bottom - r.bottom);
		}
	}

	private float matrixScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		return scale > 0 ? scale : 1f;
	}

	private Rect computeLayout() {
		RectF r = new RectF(mCropRect);
		mMatrix.mapRect(r);
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}

	private void invalidateAndLayout() {
		mDrawRect = computeLayout();
		mContext.invalidate();
	}

	/**
	 * Draws the crop: the outline, and while focused the shade outside it, the dash lines and
	 * the corner handles.
	 */
	void draw(Canvas canvas) {
		RectF drawRect = new RectF(mDrawRect);
		Path cropPath = new Path();
		if (mCircle) {
			cropPath.addOval(drawRect, Path.Direction.CW);
		} else {
			cropPath.addRect(drawRect, Path.Direction.CW);
		}

		if (mIsFocused) {
			Rect viewRect = new Rect();
			mContext.getDrawingRect(viewRect);
			Path shade = new Path();
			shade.setFillType(Path.FillType.EVEN_ODD);
			shade.addRect(new RectF(viewRect), Path.Direction.CW);
			shade.addPath(cropPath);
			canvas.drawPath(shade, mFocusPaint);
		}

		if (mDashMode >= 0) {
			drawThirds(canvas, drawRect);
		}

		// White while it is being moved or resized.
		mOutlinePaint.setColor(mMode == ModifyMode.None ? 0xFFFF8A00 : 0xFFFFFFFF);
		canvas.drawPath(cropPath, mOutlinePaint);

		if (mIsFocused && !mCircle) {
			float radius = 4f * mDensity;
			canvas.drawCircle(drawRect.left, drawRect.top, radius, mHandlePaint);
			canvas.drawCircle(drawRect.right, drawRect.top, radius, mHandlePaint);
			canvas.drawCircle(drawRect.left, drawRect.bottom, radius, mHandlePaint);
			canvas.drawCircle(drawRect.right, drawRect.bottom, radius, mHandlePaint);
		}
	}

	private void drawThirds(Canvas canvas, RectF r) {
		float dash = 6f * mDensity;
		float phase = mDashMode == CropImageFragment.ANIMATED ? (mElapsedTime % 4) * dash / 2f : 0f;
		mDashPaint.setPathEffect(new DashPathEffect(new float[] {dash, dash}, phase));
		Path lines = new Path();
		for (int i = 1; i <= 2; i++) {
			float x = r.left + r.width() * i / 3f;
			float y = r.top + r.height() * i / 3f;
			lines.moveTo(x, r.top);
			lines.lineTo(x, r.bottom);
			lines.moveTo(r.left, y);
			lines.lineTo(r.right, y);
		}
		canvas.drawPath(lines, mDashPaint);
	}
}
