/*
 * Image view that shows a bitmap as its background and sizes itself to the bitmap's aspect ratio.
 * setImageBitmap keeps the drawable in logo, and onMeasure takes the height from it for whatever
 * width it is given.
 */
package de.alrivel.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class Banner extends ImageView {
	private Drawable logo;

	public Banner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Banner(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Banner(Context context) {
		this(context, null);
	}

	@Override
	@TargetApi(16)
	public void setImageBitmap(Bitmap bm) {
		// super.setImageBitmap is not called, so the view's source image is left as it was; logo
		// is kept so onMeasure can read its intrinsic size.
		logo = new BitmapDrawable(getResources(), bm);

		// Use the background instead of the src
		if (Build.VERSION.SDK_INT >= 16) {
			setBackground(logo);
		} else {
			setBackgroundDrawable(logo);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no bitmap, or a zero-width one that would divide by zero, normal ImageView
		// measuring applies.
		if (logo == null || logo.getIntrinsicWidth() == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// Determine width based on the width constraints
		final int width = MeasureSpec.getSize(widthMeasureSpec);

		// Calculate height using formula from logo
		final int height = width * logo.getIntrinsicHeight() / logo.getIntrinsicWidth();

		// Set to computed dimensions
		setMeasuredDimension(width, height);
	}
}
