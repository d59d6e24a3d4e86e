package de.alrivel.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.alrivel.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for screen sizes, texts, prices, bitmaps and the keyboard. init(Context) must run
 * first; it keeps the application context.
 */
public class Utils {

	/** Additives in names and descriptions are written between two of these, e.g. "Cola^1,2^". */
	private static final String SUPERSCRIPT_MARKER = "\\^([^\\^]*)\\^";

	private static Context context;

	public static void init(Context c) {
		context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
	}

	private static DisplayMetrics metrics() {
		return context.getResources().getDisplayMetrics();
	}

	public static int dp(float dp) {
		return Math.round(dp * metrics().density);
	}

	public static float getScreenWidthInDp() {
		return metrics().widthPixels / metrics().density;
	}

	public static int getScreenWidthInPx() {
		return metrics().widthPixels;
	}

	public static int getScreenHeightInPx() {
		return metrics().heightPixels;
	}

	public static int getSmallestWidthInDp(Context c) {
		return c.getResources().getConfiguration().smallestScreenWidthDp;
	}

	/** 1250 gives "12,50 €". */
	public static String readablePriceString(int cents) {
		String sign = cents < 0 ? "-" : "";
		int abs = Math.abs(cents);
		return String.format(Locale.GERMANY, "%s%d,%02d €", sign, abs / 100, abs % 100);
	}

	public static String getUpperCaseResourceString(int resId) {
		return context.getString(resId).toUpperCase(Locale.GERMANY);
	}

	/** Turns the additive markers into superscript; null stays null. */
	public static Spanned superScriptedHtmlString(String text) {
		if (text == null) {
			return null;
		}
		return Html.fromHtml(text.replaceAll(SUPERSCRIPT_MARKER, "<sup><small>$1</small></sup>"));
	}

	/** Removes the additive markers with their contents. */
	public static String escapeSuperScriptedSingsInTitle(String text) {
		return text == null ? null : text.replaceAll(SUPERSCRIPT_MARKER, "");
	}

	/** Messages may hold HTML entities such as "&uuml;"; they are shown as the characters. */
	public static CharSequence formatTextGerman(String text) {
		return text == null ? null : Html.fromHtml(text);
	}

	/** 1234 gives "1,2 km". */
	public static String meterToKilometerString(float meter) {
		return String.format(Locale.GERMANY, "%.1f km", meter / 1000f);
	}

	/** Today as the shops' holiday_text names days, e.g. "24.12.2026". */
	public static String getCurrentCalendarDate() {
		return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date());
	}

	public static int compareBooleans(boolean lhs, boolean rhs) {
		return lhs == rhs ? 0 : (lhs ? 1 : -1);
	}

	public static boolean equalBundles(Bundle one, Bundle two) {
		if (one == null || two == null) {
			return one == two;
		}
		if (one.size() != two.size() || !one.keySet().equals(two.keySet())) {
			return false;
		}
		for (String key : one.keySet()) {
			Object a = one.get(key);
			Object b = two.get(key);
			if (a instanceof Bundle && b instanceof Bundle) {
				if (!equalBundles((Bundle) a, (Bundle) b)) {
					return false;
				}
			} else if (a == null ? b != null : !a.equals(b)) {
				return false;
			}
		}
		return true;
	}

	public static void hideSoftKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static void showSoftKeyboard(View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void setAlphaForView(View view, float alpha) {
		view.setAlpha(alpha);
	}

	/**
	 * The position of v inside root. With vCenter the rectangle starts at v's vertical middle.
	 */
	public static Rect getViewScreenPosition(View root, View v, boolean vCenter) {
		int[] rootLocation = new int[2];
		int[] location = new int[2];
		root.getLocationOnScreen(rootLocation);
		v.getLocationOnScreen(location);
		int left = location[0] - rootLocation[0];
		int top = location[1] - rootLocation[1] + (vCenter ? v.getHeight() / 2 : 0);
		return new Rect(left, top, left + v.getWidth(), top + v.getHeight());
	}

	public static int getZipcodeHintStringResId() {
		return R.string.zipcode_hint;
	}

	public static Bitmap createScaledBitmap(Bitmap src, int width, int height, boolean filter) {
		return Bitmap.createScaledBitmap(src, width, height, filter);
	}

	/** Turns a bitmap as its EXIF orientation says. */
	public static Bitmap rotateBitmap(Bitmap bitmap, int exifOrientation) throws IOException {
		Matrix matrix = new Matrix();
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix.setScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			matrix.setScale(1, -1);
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			matrix.setRotate(-90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.setRotate(-90);
			break;
		default:
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** A blurred copy of what the view shows, or null when it has no size yet. */
	public static Bitmap createBlurredView(View view) {
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// shrinking and growing again with filtering blurs the picture
		Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, view.getWidth() / 8), Math.max(1, view.getHeight() / 8), true);
		return Bitmap.createScaledBitmap(small, view.getWidth(), view.getHeight(), true);
	}

	/** The file path behind a content or file Uri. */
	public static String getPath(Context c, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = c.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return uri.getPath();
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
		} finally {
			cursor.close();
		}
	}

	public static boolean checkCameraHardware(Context c) {
		return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public static boolean isGooglePlayStoreAvailable(Context c) {
		try {
			c.getPackageManager().getPackageInfo("com.android.vending", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Old Android versions needed AsyncTask to be loaded on the main thread first; on the versions
	 * this app runs on there is nothing to prepare.
	 */
	public static void asssertAsyncTaskPrepared() {
	}
}
