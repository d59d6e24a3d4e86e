package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;

/**
 * Helpers of the crop screen: scaling a crop to its output size and running a job off the UI
 * thread behind a progress dialog.
 */
public class Util {

	private Util() {
	}

	/**
	 * Returns a bitmap of exactly targetWidth x targetHeight made from source: scaled so that it
	 * covers the target, then cut to the target around its centre. If source already has the
	 * target size it is returned itself. Without scaleUp a source smaller than the target is not
	 * enlarged but drawn centred on an empty target-sized bitmap. source is never recycled here.
	 *
	 * @param scaler the matrix to scale with; its old content is replaced
	 */
	public static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth, int targetHeight, boolean scaleUp) {
		int srcWidth = source.getWidth();
		int srcHeight = source.getHeight();
		if (srcWidth == targetWidth && srcHeight == targetHeight) {
			return source;
		}
		Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;

		float scale = Math.max((float) targetWidth / srcWidth, (float) targetHeight / srcHeight);
		if (scale > 1f && !scaleUp) {
			// Not enlarged: the part of the source that fits, centred on the target.
			Bitmap target = Bitmap.createBitmap(targetWidth, targetHeight, config);
			Canvas c = new Canvas(target);
			int dx = Math.max(0, (srcWidth - targetWidth) / 2);
			int dy = Math.max(0, (srcHeight - targetHeight) / 2);
			int w = Math.min(srcWidth, targetWidth);
			int h = Math.min(srcHeight, targetHeight);
			Rect src = new Rect(dx, dy, dx + w, dy + h);
			int left = (targetWidth - w) / 2;
			int top = (targetHeight - h) / 2;
			c.drawBitmap(source, src, new Rect(left, top, left + w, top + h), null);
			return target;
		}

		// Scaled sides are at least the target sides, so the centre cut below always fits.
		int scaledWidth = Math.max(targetWidth, Math.round(srcWidth * scale));
		int scaledHeight = Math.max(targetHeight, Math.round(srcHeight * scale));
		scaler.reset();
		scaler.setScale((float) scaledWidth / srcWidth, (float) scaledHeight / srcHeight);
		Bitmap scaled = Bitmap.createBitmap(source, 0, 0, srcWidth, srcHeight, scaler, true);

		int x = Math.max(0, (scaled.getWidth() - targetWidth) / 2);
		int y = Math.max(0, (scaled.getHeight() - targetHeight) / 2);
		int w = Math.min(targetWidth, scaled.getWidth() - x);
		int h = Math.min(targetHeight, scaled.getHeight() - y);
		Bitmap result = Bitmap.createBitmap(scaled, x, y, w, h);
		if (scaled != source && scaled != result) {
			scaled.recycle();
		}
		return result;
	}

	/**
	 * Runs job on a new thread while a progress dialog with title and message is shown. When the
	 * job ends, the dialog is dismissed through handler (the UI thread). The dialog is hidden
	 * while the fragment is stopped and dropped when it is destroyed.
	 */
	public static void startBackgroundJob(MonitoredFragment fragment, String title, String message, Runnable job, Handler handler) {
		Activity activity = fragment.getActivity();
		ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
		new Thread(new BackgroundJob(fragment, job, dialog, handler)).start();
	}

	/**
	 * The job with its dialog; follows the fragment's life cycle.
	 */
	private static class BackgroundJob implements Runnable, MonitoredFragment.LifeCycleListener {
		private final MonitoredFragment mFragment;
		private final ProgressDialog mDialog;
		private final Runnable mJob;
		private final Handler mHandler;

		private final Runnable mCleanupRunner = new Runnable() {
			public void run() {
				mFragment.removeLifeCycleListener(BackgroundJob.this);
				dismiss();
			}
		};

		BackgroundJob(MonitoredFragment fragment, Runnable job, ProgressDialog dialog, Handler handler) {
			mFragment = fragment;
			mDialog = dialog;
			mJob = job;
			mHandler = handler;
			mFragment.addLifeCycleListener(this);
		}

		public void run() {
			try {
				mJob.run();
			} finally {
				mHandler.post(mCleanupRunner);
			}
		}

		private void dismiss() {
			try {
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// the window of the activity is already gone
			}
		}

		@Override
		public void onFragmentCreated(MonitoredFragment fragment) {
		}

		@Override
		public void onFragmentStarted(MonitoredFragment fragment) {
			mDialog.show();
		}

		@Override
		public void onFragmentStopped(MonitoredFragment fragment) {
			mDialog.hide();
		}

		@Override
		public void onFragmentDestroyed(MonitoredFragment fragment) {
			// The job may still run; its end then finds the dialog gone.
			mCleanupRunner.run();
			mHandler.removeCallbacks(mCleanupRunner);
		}
	}
}
