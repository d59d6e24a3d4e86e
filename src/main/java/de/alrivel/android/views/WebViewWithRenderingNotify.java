/*
 * A WebView that tells a listener once the current page has drawn with a nonzero content height.
 * onDraw stores that height and stops checking, and loadUrl resets it so that each URL loaded
 * through it gets one notice.
 */
package de.alrivel.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViewWithRenderingNotify extends WebView {
	
	public interface RenderingNotifyListener {
		public void onPageRendered();
	}

	private RenderingNotifyListener onRenderingNotifyListener;
    /**
     * -1 until a draw sees content; after that it holds the content height, and any positive value
     * stops further checks.
     */
    private int mNotified = -1;

    public WebViewWithRenderingNotify(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WebViewWithRenderingNotify(Context context) {
        this(context, null);
    }

    public WebViewWithRenderingNotify(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setOnRenderingNotifyListener(RenderingNotifyListener mOnRenderingNotifyListener) {
        this.onRenderingNotifyListener = mOnRenderingNotifyListener;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // notify WebView is being drawn
        // must be called only once
        if (mNotified <= 0) {
            mNotified = getContentHeight();
            if (onRenderingNotifyListener != null && mNotified > 0) {
                onRenderingNotifyListener.onPageRendered();
            }
        }
    }

    @Override public void loadUrl(String url) {
        // Reset before loading so that draws of the new page are checked again.
        mNotified = -1;
        super.loadUrl(url);
    }
}
