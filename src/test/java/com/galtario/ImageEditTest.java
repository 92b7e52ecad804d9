/*
 * Exercises ImageEditActivity with a generated two-colour PNG passed as the "picture" extra.
 * Unchecking the crop box snapshots the area under the grid into iv_grid and enables upload. Drags
 * and pinches on the multi-touch view change what that snapshot captures. Pixel checks compare
 * points near the snapshot's left and right edges and centre against the known red and blue
 * halves: unmoved, the left edge is red and the right edge blue. Uploading runs either with a
 * stored member or through the login and registration dialogs, whose validation messages are
 * checked one field at a time.
 */
package com.galtario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.galtario.dto.ImageInfo;
import com.galtario.services.JsonTaskManager;
import com.galtario.util.Util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ImageEditTest extends AppTestBase {

	/** Opens the editor with a 200x200 picture, red on the left half and blue on the right. */
	private static ImageEditActivity edit() {
		// The left 100 columns are red and the right 100 blue, so the colour at a point tells
		// where the picture has moved.
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		canvas.drawRect(0, 0, 100, 200, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(100, 0, 200, 200, paint);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality argument, so the exact Color.RED and Color.BLUE
		// values survive for pixel comparisons.
		picture.compress(Bitmap.CompressFormat.PNG, 0, png);
		Intent intent = new Intent().putExtra("picture", png.toByteArray());
		ImageEditActivity editor = Robolectric.buildActivity(ImageEditActivity.class, intent).setup().get();
		// Runs work the activity posted during setup, such as decoding and layout, before any test
		// touches the views.
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	/** Unchecks crop and returns the snapshot the grid then shows. */
	private static Bitmap crop(ImageEditActivity editor) {
		((CheckBox) editor.findViewById(R.id.chkbx_crop)).setChecked(false);
		// The snapshot only appears once crop is unchecked, so a visible grid confirms the toggle
		// was handled.
		ImageView grid = editor.findViewById(R.id.iv_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		return ((BitmapDrawable) grid.getDrawable()).getBitmap();
	}

	/**
	 * Each point becomes one pointer whose id is its index in the varargs, so the first point is
	 * pointer 0 and the second pointer 1, matching the pointer index coded into
	 * ACTION_POINTER_DOWN.
	 */
	private static void touch(View view, int action, float[]... points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		// Meta state, buttons, device, edge flags, source and flags are zero and both precisions
		// are 1. dispatchTouchEvent sends the event through the view's normal touch path,
		// including any attached listener.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void uncheckingCropSnapshotsTheGridAreaAndEnablesUpload() {
		ImageEditActivity editor = edit();
		// Upload stays disabled until a crop exists, so nothing can be uploaded unedited.
		assertFalse(editor.findViewById(R.id.btn_upload).isEnabled());
		Bitmap cropped = crop(editor);
		// Sampling 10 pixels in from each edge at mid height avoids any border the snapshot might
		// draw on its outermost pixels.
		assertEquals(Color.RED, cropped.getPixel(10, cropped.getHeight() / 2));
		assertEquals(Color.BLUE, cropped.getPixel(cropped.getWidth() - 10, cropped.getHeight() / 2));
		assertTrue(editor.findViewById(R.id.btn_upload).isEnabled());
	}

	@Test
	public void aDragMovesWhatTheCropCaptures() {
		ImageEditActivity editor = edit();
		View picture = editor.findViewById(R.id.imageEditMultiTouch);
		touch(picture, MotionEvent.ACTION_DOWN, new float[] { 100, 100 });
		// A 100 pixel drag to the right shifts the red half over, so red leaves the left edge and
		// reaches the right edge of the snapshot.
		touch(picture, MotionEvent.ACTION_MOVE, new float[] { 200, 100 });
		touch(picture, MotionEvent.ACTION_UP, new float[] { 200, 100 });
		Bitmap cropped = crop(editor);
		assertNotEquals(Color.RED, cropped.getPixel(10, cropped.getHeight() / 2));
		assertEquals(Color.RED, cropped.getPixel(cropped.getWidth() - 10, cropped.getHeight() / 2));
	}

	@Test
	public void aPinchScalesWhatTheCropCaptures() {
		ImageEditActivity editor = edit();
		View picture = editor.findViewById(R.id.imageEditMultiTouch);
		touch(picture, MotionEvent.ACTION_DOWN, new float[] { 60, 100 });
		// The action carries pointer index 1 in its index bits, telling the view that the second
		// finger went down; both pointers start 200 pixels apart.
		touch(picture, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[] { 60, 100 }, new float[] { 260, 100 });
		// Moving the fingers to 100 pixels apart halves their span, so the picture shrinks to half
		// size around their midpoint.
		touch(picture, MotionEvent.ACTION_MOVE, new float[] { 110, 100 }, new float[] { 210, 100 });
		Bitmap cropped = crop(editor);
		assertNotEquals(Color.RED, cropped.getPixel(10, cropped.getHeight() / 2));
		// With the picture shrunk, red no longer reaches the left edge but still covers a point 20
		// pixels left of the snapshot's centre.
		assertEquals(Color.RED, cropped.getPixel(cropped.getWidth() / 2 - 20, cropped.getHeight() / 2));
	}

	@Test
	public void cameraButtonGoesBackToTheCamera() {
		ImageEditActivity editor = edit();
		editor.findViewById(R.id.btn_cameraClick).performClick();
		// The camera button starts CameraSelectActivity and finishes the editor.
		assertEquals(CameraSelectActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void aStoredMemberUploadsTheCropAndOkFinishes() throws Exception {
		ImageEditActivity editor = edit();
		// Registering through the editor's context stores ann as the member, so upload skips the
		// login dialog.
		String memberId = register(editor, "ann").getUserId();
		crop(editor);
		editor.findViewById(R.id.btn_upload).performClick();
		assertEquals("Your picture has been uploaded!", waitForMessage());
		// The editor only finishes after the success message is acknowledged with OK.
		clickOk();
		assertTrue(editor.isFinishing());
		ArrayList<ImageInfo> gallery = new JsonTaskManager(editor).GetImageGalleryNew();
		assertEquals(1, gallery.size());
		// The server's gallery records the stored member's id and nickname as uploader.
		assertEquals(memberId, gallery.get(0).getImageUploaderId());
		assertEquals("ann", gallery.get(0).getImageUploaderNickName());
	}

	@Test
	public void withoutAMemberUploadAsksForLoginAndARegistrationUploads() throws Exception {
		ImageEditActivity editor = edit();
		crop(editor);
		editor.findViewById(R.id.btn_upload).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		// The login dialog's register button opens the registration dialog, which then becomes the
		// latest dialog.
		login.findViewById(R.id.btn_register).performClick();
		Dialog registration = ShadowDialog.getLatestDialog();
		((EditText) registration.findViewById(R.id.et_email)).setText("bob@mail.example");
		((EditText) registration.findViewById(R.id.et_password)).setText("secret");
		((EditText) registration.findViewById(R.id.et_nickname)).setText("bob");
		registration.findViewById(R.id.btn_register).performClick();
		// Registering from this path uploads straight away, without a second tap on upload.
		assertEquals("Your picture has been uploaded!", waitForMessage());
		assertEquals("bob", Util.fetchUserDetails(editor).getUserNickName());
		assertEquals(1, new JsonTaskManager(editor).GetImageGalleryNew().size());
	}

	@Test
	public void memberDialogsCheckEmailPasswordAndNickname() {
		ImageEditActivity editor = edit();
		crop(editor);
		editor.findViewById(R.id.btn_upload).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		// "ann@mail" has no dot after the at sign and is rejected as an email; a two-character
		// password is below the 3 to 8 range.
		assertFirstFailure(login, "ann@mail", "secret", null, "Please enter a valid email id!");
		assertFirstFailure(login, "ann@mail.example", "se", null, "Password length should be between 3 to 8 characters!");
		login.findViewById(R.id.btn_register).performClick();
		Dialog registration = ShadowDialog.getLatestDialog();
		// Each registration case leaves exactly one field invalid, so the message shows which
		// check fires for that field.
		assertFirstFailure(registration, "", "secret", "ann", "Please enter a valid email id!");
		assertFirstFailure(registration, "ann@mail.example", "", "ann", "Password length should be between 3 to 8 characters!");
		assertFirstFailure(registration, "ann@mail.example", "secret", "", "Please enter a valid nick name!");
	}

	private static void assertFirstFailure(Dialog dialog, String email, String password, String nickname, String message) {
		((EditText) dialog.findViewById(R.id.et_email)).setText(email);
		((EditText) dialog.findViewById(R.id.et_password)).setText(password);
		// A null nickname means the login dialog, which has no nickname field; otherwise the
		// registration dialog's nickname is filled and its register button pressed.
		int button = R.id.btn_login;
		if (nickname != null) {
			((EditText) dialog.findViewById(R.id.et_nickname)).setText(nickname);
			button = R.id.btn_register;
		}
		dialog.findViewById(button).performClick();
		// The alert is shown through the main looper, so it is idled before the latest alert
		// dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A failed check leaves the member dialog open for correction.
		assertTrue(dialog.isShowing());
	}
}
