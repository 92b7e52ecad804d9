/*
 * Drives the home page's album path under Robolectric: a fake content resolver answers the picked
 * URI with a file path, the upload button opens a chooser dialog, the album choice starts a pick
 * activity, and its result is fed back by hand. The tests then check the PNG the editor activity
 * receives, its size after shrinking and EXIF turning, and the toast and closed wait dialog when
 * the pick cannot be read or was cancelled. choose must register the cursor before building the
 * activity, and pick waits because the editor is started after work off the main thread.
 */
package com.galtario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AlbumUploadTest extends AppTestBase {

	/**
	 * The URI the fake pick returns; the cursor is registered for exactly this URI.
	 */
	private static final Uri PICKED = Uri.parse("content://album.test/images/7");

	/** A picture file in the album, as MediaStore's DATA column would name it. */
	private static String albumPicture(int width, int height, int orientation) throws Exception {
		File file = File.createTempFile("album", ".jpg");
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The orientation tag is stamped after compressing, because Bitmap.compress writes no EXIF
		// orientation.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
		exif.saveAttributes();
		return file.getPath();
	}

	/** Picks the file in the album and returns the home page that waits for it. */
	private static HomePageActivity choose(final String path) {
		// The cursor knows only the DATA column, at index 0, and returns the given path for any
		// getString, so a null path stands for a row with no file.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(PICKED, new BaseCursor() {

			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public int getColumnIndex(String columnName) {
				return MediaStore.Images.Media.DATA.equals(columnName) ? 0 : -1;
			}

			@Override
			public String getString(int columnIndex) {
				return path;
			}

			@Override
			public void close() {
			}
		});
		// Built after the cursor is set so that the activity's query of the picked URI reaches it.
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.btn_uploadImage).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		chooser.findViewById(R.id.ll_albumHolder).performClick();
		Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, request.getAction());
		// Hands back the album's answer, then clears the started-activity queue so pick sees only
		// the editor start that follows.
		shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().setData(PICKED));
		shadowOf(home).clearNextStartedActivities();
		return home;
	}

	/** Picks the file in the album and returns the picture the editor is opened with. */
	private static Bitmap pick(String path) throws Exception {
		HomePageActivity home = choose(path);
		Intent[] editor = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled.
		waitUntil(() -> (editor[0] = shadowOf(home).getNextStartedActivity()) != null);
		assertEquals(ImageEditActivity.class.getName(), editor[0].getComponent().getClassName());
		byte[] png = editor[0].getByteArrayExtra("picture");
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	@Test
	public void pickedPictureIsSampledTurnedAndHandedToTheEditor() throws Exception {
		// A 400x200 picture tagged ROTATE_90 must arrive 50x100: shrunk fourfold to 100x50, then
		// turned a quarter to stand upright.
		Bitmap picture = pick(albumPicture(400, 200, ExifInterface.ORIENTATION_ROTATE_90));
		assertEquals(50, picture.getWidth());
		assertEquals(100, picture.getHeight());
	}

	@Test
	public void sampleSizeGrowsWithThePicture() throws Exception {
		// The divisors the test expects: 6 for 2592x1944, 8 for 4000x3000, whose width and height
		// swap under ROTATE_270, and 4 for a 4000x1000 strip.
		Bitmap normal = pick(albumPicture(2592, 1944, ExifInterface.ORIENTATION_NORMAL));
		assertEquals(2592 / 6, normal.getWidth());
		Bitmap large = pick(albumPicture(4000, 3000, ExifInterface.ORIENTATION_ROTATE_270));
		assertEquals(3000 / 8, large.getWidth());
		assertEquals(4000 / 8, large.getHeight());
		Bitmap wide = pick(albumPicture(4000, 1000, ExifInterface.ORIENTATION_NORMAL));
		assertEquals(4000 / 4, wide.getWidth());
	}

	@Test
	public void anUnreadablePickClosesTheWaitAndSaysNotFound() throws Exception {
		// An empty temp file holds no decodable image, and null stands for no file at all; in
		// Java, null concatenated with the text gives "nullnot found".
		for (String path : new String[] { File.createTempFile("album", ".jpg").getPath(), null }) {
			ShadowToast.reset();
			HomePageActivity home = choose(path);
			waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(path + "not found", ShadowToast.getTextOfLatestToast());
			// The waiting dialog must be dismissed and no editor started.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertNull(shadowOf(home).getNextStartedActivity());
		}
	}

	@Test
	public void cancelledPickSaysNoImageSelected() {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		// Calls the click handler directly; the view argument may be null here.
		home.onUploadImageClicked(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_albumHolder).performClick();
		Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
		// A cancelled pick comes back with no data intent.
		shadowOf(home).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("No image selected", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraChoiceOpensTheCamera() {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.onUploadImageClicked(null);
		// The camera choice starts the camera screen rather than a pick activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_cameraHolder).performClick();
		assertEquals(CameraSelectActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
