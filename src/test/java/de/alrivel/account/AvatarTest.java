/*
 * Tests the profile screen's avatar against the stub server: showing a stored picture, taking a
 * gallery photo through the crop screen to an upload, refusing a bad upload, and refusing a camera
 * photo that is too small. The helpers are meant to be chained: choose takes the gallery result
 * and opens the crop screen, crop taps the crop button and hands its result back, and avatar reads
 * back what the screen shows. Nothing is uploaded until the main looper runs after crop, so a test
 * can still overwrite the returned file. The stub server's account and the main looper are the
 * state that every step shares.
 */
package de.alrivel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.alrivel.AppTest;
import de.alrivel.R;
import de.alrivel.android.activities.PhotoCropActivity;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.stubs.server.Accounts.Account;
import de.alrivel.stubs.server.Png;
import de.alrivel.stubs.server.StubServer;
import eu.janmuller.android.simplecropimage.CropImageView;
import eu.janmuller.android.simplecropimage.HighlightView;

public class AvatarTest extends AppTest {

	/** The bitmap the profile screen shows as the avatar, or null. */
	static Bitmap avatar(StartActivity start) {
		ImageView image = (ImageView) start.findViewById(R.id.user_profile_settings_profile_image);
		// Yields null while the view is hidden or holds no BitmapDrawable, so waitUntil can poll
		// it until the loaded picture arrives.
		return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	@Test
	public void theScreenShowsTheAccountsPicture() {
		Account account = newAccount("rosa", "geheim1");
		// The server holds a 140×120 picture before the screen opens; the width and height checked
		// below show that the bitmap reaches the screen at that size.
		StubServer.running().profiles.keepAvatar(account, Png.draw(140, 120, 0xFF8800, 0x333333, Png.Figure.DISC));
		StartActivity start = ProfileSettingsTest.openProfileSettings(account);
		waitUntil(() -> avatar(start) != null);
		assertEquals(140, avatar(start).getWidth());
		assertEquals(120, avatar(start).getHeight());
		assertTrue(start.findViewById(R.id.user_profile_settings_button_choose_photo).isEnabled());
	}

	/** Writes a w×h JPEG photo. */
	static void photo(int w, int h, OutputStream out) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillOval(0, 0, w, h);
		// Try-with-resources on the parameter closes the caller's stream once the JPEG is written,
		// so callers pass a new stream and never close it themselves.
		try (out) {
			ImageIO.write(image, "jpg", out);
		}
	}

	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		// All three events share down time 0 and are stamped 0, 10 and 20 ms. Down is at the start
		// point, and move and up are both at the end point, so the view sees one gesture that ends
		// on the target.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** Chooses the photo in the gallery and returns the crop screen that opens for it. */
	private static PhotoCropActivity choose(StartActivity start, File file) {
		View choose = start.findViewById(R.id.user_profile_settings_button_choose_photo);
		waitUntil(choose::isEnabled);
		choose.performClick();
		Intent gallery = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// Stands in for the gallery app by answering its request with a file Uri to the photo.
		shadowOf(start).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Intent crop = shadowOf(start).getNextStartedActivity();
		assertEquals(PhotoCropActivity.class.getName(), crop.getComponent().getClassName());
		PhotoCropActivity cropActivity = Robolectric.buildActivity(PhotoCropActivity.class, crop).setup().get();
		// The crop rectangle appears only some time after setup returns, so the wait for exactly
		// one highlight keeps the caller from reading an empty list.
		waitUntil(() -> ((CropImageView) cropActivity.findViewById(R.id.original)).mHighlightViews.size() == 1);
		return cropActivity;
	}

	/** Taps the crop screen's button and hands its result to the profile screen; returns the cropped file, which is sent when the main looper runs. */
	private static File crop(StartActivity start, PhotoCropActivity cropActivity) {
		cropActivity.findViewById(R.id.crop_button).performClick();
		assertTrue(cropActivity.isFinishing());
		Intent result = shadowOf(cropActivity).getResultIntent();
		// The crop activity's own intent is passed as the request, so the result is routed to the
		// profile screen as the answer to that launch.
		shadowOf(start).receiveResult(cropActivity.getIntent(), shadowOf(cropActivity).getResultCode(), result);
		// The cropped file's Uri comes back under this extra. Returning its path lets a caller
		// replace the file's contents before the looper sends it.
		return new File(((Uri) result.getParcelableExtra("UserProfileSettingsFragment.AvatarUri")).getPath());
	}

	private static int avatarWidth(StartActivity start) {
		return avatar(start) == null ? 0 : avatar(start).getWidth();
	}

	@Test
	public void photosFromTheGalleryAreCroppedUploadedAndShownAndARefusedOneFreesTheButtons() throws Exception {
		Account account = newAccount("susi", "geheim1");
		StartActivity start = ProfileSettingsTest.openProfileSettings(account);
		File file = new File(start.getCacheDir(), "photo.jpg");
		photo(600, 400, new FileOutputStream(file));
		PhotoCropActivity cropActivity = choose(start, file);
		CropImageView image = (CropImageView) cropActivity.findViewById(R.id.original);
		HighlightView highlight = image.mHighlightViews.get(0);
		// The crop starts as a 100×100 square at the image origin. Dragging the corner by 20 gives
		// (0,0,120,120), and dragging the inside by (30,10) moves it to (30,10,150,130). This
		// shows that touch and image coordinates match one to one here.
		assertEquals(new Rect(0, 0, 100, 100), highlight.getCropRectInImageSpace());
		drag(image, 99, 99, 119, 119); // the corner: the square grows
		drag(image, 50, 50, 80, 60); // the inside: it moves
		assertEquals(new Rect(30, 10, 150, 130), highlight.getCropRectInImageSpace());
		crop(start, cropActivity);
		// Waits for both the server's record and the shown width, which is 120 because the cropped
		// square is 120×120.
		waitUntil(() -> account.socialConnectData.get("used_image_uri") != null && avatarWidth(start) == 120);
		assertEquals(120, avatar(start).getHeight());

		// Overwrites the cropped file with text before the looper runs, so the upload fails and
		// the server's message shows in a dialog.
		try (OutputStream out = new FileOutputStream(crop(start, choose(start, file)))) {
			out.write("kein Bild".getBytes()); // the server refuses what is sent
		}
		waitUntil(() -> "Die Datei ist kein Bild.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// choose waits for the button to be enabled, so this step also proves that the refusal
		// freed the buttons.
		crop(start, choose(start, file)); // a new upload, as offered: 100 × 100
		waitUntil(() -> avatarWidth(start) == 100);
		// A newly opened screen that shows the 100-wide picture proves that the upload was kept by
		// the server, not only by the first screen.
		StartActivity again = ProfileSettingsTest.openProfileSettings(account);
		waitUntil(() -> avatarWidth(again) == 100);
	}

	@Test
	public void aCameraPhotoTooSmallIsRefusedWithTheCodesMessage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Reports a camera on the device so the take-photo button can start the capture intent.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		StartActivity start = ProfileSettingsTest.openProfileSettings(newAccount("toni", "geheim1"));
		View take = start.findViewById(R.id.user_profile_settings_button_take_photo);
		waitUntil(take::isEnabled);
		take.performClick();
		Intent camera = shadowOf(start).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera app writes the photo to the file of the media store entry it was given
		try (Cursor entry = app.getContentResolver().query((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null)) {
			entry.moveToFirst();
			File file = new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
			file.getParentFile().mkdirs();
			photo(120, 80, new FileOutputStream(file));
		}
		// The result carries no data, so the app must read the photo from the file it named.
		shadowOf(start).receiveResult(camera, Activity.RESULT_OK, null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// 80 pixels of height is under the 100×100 minimum, so the code's message is shown and no
		// crop screen is started.
		assertEquals("Das Bild muss mindestens 100x100 Pixel groß sein.", shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(start).getNextStartedActivity());
	}
}
