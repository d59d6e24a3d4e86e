/*
 * Button that fixes its minimum height when it is built and records its size on each change. Below
 * API level 11 it imitates setX and setY by replacing its layout params with RelativeLayout
 * margins.
 */
package de.alrivel.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;

@SuppressWarnings({ "deprecation" })
public class CompatibleButton extends Button {
	// Last size passed to onSizeChanged; zero until the first size change.
	int viewWidth = 0;
	int viewHeight = 0;

	public CompatibleButton(Context context) {
		super(context);
		// Measure specs of 0 are UNSPECIFIED, so the measured height is the button's natural
		// height for its content, which then becomes its minimum height.
		this.measure(0, 0);
		setMinHeight(this.getMeasuredHeight());
	}

	public CompatibleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.measure(0, 0);
		setMinHeight(this.getMeasuredHeight());
	}

	public CompatibleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.measure(0, 0);
		setMinHeight(this.getMeasuredHeight());
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		viewWidth = xNew;
		viewHeight = yNew;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// These locals shadow the fields, which are not changed here.
		int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(viewWidth, viewHeight);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setX(float deltaX) {
		// Below API 11 the position is expressed as margins. For example, deltaX 40 gives
		// leftMargin 40 and rightMargin 40 plus the current right edge, and the top and bottom
		// margins copy the current top and bottom.
		if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 11) {
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.leftMargin = (int) deltaX;
			param.rightMargin = (int) deltaX + this.getRight();
			param.topMargin = this.getTop();
			param.bottomMargin = this.getBottom();
			this.setLayoutParams(param);
		} else {
			super.setX(deltaX);
		}
	}

	@Override
	public void setY(float deltaY) {
		// Vertical counterpart of setX: deltaY becomes topMargin, bottomMargin is deltaY plus the
		// current bottom, and the left and right margins copy the current left and right.
		if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 11) {
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.leftMargin = this.getLeft();
			param.rightMargin = this.getRight();
			param.topMargin = (int) deltaY;
			param.bottomMargin = (int) deltaY + this.getBottom();
			this.setLayoutParams(param);
		} else
			super.setY(deltaY);
	}
}
