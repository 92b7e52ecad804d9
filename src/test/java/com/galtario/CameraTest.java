/*
 * Tests the camera screen under Robolectric, with a camera shadow that delivers a real JPEG. Setup
 * registers a back and a front camera and the flash feature, builds the activity and calls its
 * surface callbacks by hand so a preview opens. The tests cover flipping between cameras, flash
 * mode on each camera, the shutter saving fiveStar.png to external storage and passing a turned
 * PNG to the editor, a save that fails, a shot that does not decode, the close button, and the
 * sample-size helper.
 */
package com.galtario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Environment;
import android.view.SurfaceView;
import android.widget.CheckBox;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registers the JPEG camera shadow for every test in this class.
 */
@Config(shadows = CameraTest.ShadowJpegCamera.class)
public class CameraTest extends AppTestBase {

	/** Robolectric's camera, taking a 640x480 JPEG where the plain shadow hands over no bytes, and stopping its preview as a camera does. */
	@Implements(Camera.class)
	public static class ShadowJpegCamera extends ShadowCamera {

		/** Set by a test for a shot whose bytes do not decode. */
		static boolean unreadable;

		/**
		 * The Camera instance this shadow stands behind, passed back to the picture callback.
		 */
		@RealObject
		private Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// The preview is stopped before the callback runs, so a test can see whether the
			// activity restarts it.
			stopPreview();
			// Three bytes that do not decode as an image, when the flag is set.
			jpeg.onPictureTaken(unreadable ? new byte[] { 1, 2, 3 } : out.toByteArray(), camera);
		}
	}

	private CameraSelectActivity camera;

	@Before
	public void startCameraScreen() {
		// The flag is static and outlives a test, so each test starts with readable shots.
		ShadowJpegCamera.unreadable = false;
		// Camera ids are registered equal to their facing constants, so the last opened id can be
		// compared with a facing.
		for (int facing : new int[] { CameraInfo.CAMERA_FACING_BACK, CameraInfo.CAMERA_FACING_FRONT }) {
			CameraInfo info = new CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		// Declares a flash so the screen has one to switch.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		camera = Robolectric.buildActivity(CameraSelectActivity.class).setup().get();
		SurfaceView preview = camera.findViewById(R.id.sv_cameraview);
		// No real surface is created, so the callbacks are invoked directly, with a 320x470 size.
		camera.surfaceCreated(preview.getHolder());
		camera.surfaceChanged(preview.getHolder(), 0, 320, 470);
	}

	@Test
	public void previewsTheBackCameraAndFlipsToTheFront() {
		assertEquals(CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
		((CheckBox) camera.findViewById(R.id.chkbx_cameraFlip)).setChecked(true);
		assertEquals(CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		((CheckBox) camera.findViewById(R.id.chkbx_cameraFlip)).setChecked(false);
		assertEquals(CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void flashFollowsItsBoxOnTheBackCameraOnly() {
		CheckBox flash = camera.findViewById(R.id.chkbx_flash);
		// Before the box is touched, the mode must not already be on.
		assertNotEquals(Camera.Parameters.FLASH_MODE_ON, openCamera().getParameters().getFlashMode());
		flash.setChecked(true);
		assertEquals(Camera.Parameters.FLASH_MODE_ON, openCamera().getParameters().getFlashMode());
		flash.setChecked(false);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, openCamera().getParameters().getFlashMode());
		((CheckBox) camera.findViewById(R.id.chkbx_cameraFlip)).setChecked(true);
		// On the front camera, checking the flash box must leave the mode as it was.
		String frontMode = openCamera().getParameters().getFlashMode();
		flash.setChecked(true);
		assertEquals(frontMode, openCamera().getParameters().getFlashMode());
	}

	private Camera openCamera() {
		// Reads the activity's private field by reflection, so its name must stay "camera".
		return ReflectionHelpers.getField(camera, "camera");
	}

	@Test
	public void shutterSavesTheShotTurnsItAndOpensTheEditor() {
		camera.findViewById(R.id.btn_cameraClick).performClick();
		// The shot must have been written with content.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "fiveStar.png").length() > 0);
		Intent editor = shadowOf(camera).getNextStartedActivity();
		assertEquals(ImageEditActivity.class.getName(), editor.getComponent().getClassName());
		byte[] png = editor.getByteArrayExtra("picture");
		Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The 640x480 shot arrives 480x640, turned a quarter.
		assertEquals(480, picture.getWidth());
		assertEquals(640, picture.getHeight());
		// After a good shot the screen closes and the shutter stays disabled.
		assertTrue(camera.isFinishing());
		assertFalse(camera.findViewById(R.id.btn_cameraClick).isEnabled());
	}

	@Test
	public void aShotThatCannotBeSavedStillOpensTheEditorAndAnUnreadableOneAllowsAnother() {
		// A directory at the file's path makes saving fail, yet the editor must still open with
		// the picture.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "fiveStar.png").mkdirs());
		camera.findViewById(R.id.btn_cameraClick).performClick();
		byte[] png = shadowOf(camera).getNextStartedActivity().getByteArrayExtra("picture");
		assertEquals(640, BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());

		camera = Robolectric.buildActivity(CameraSelectActivity.class).setup().get();
		// Only surfaceCreated is called for this second screen.
		camera.surfaceCreated(((SurfaceView) camera.findViewById(R.id.sv_cameraview)).getHolder());
		ShadowJpegCamera.unreadable = true;
		camera.findViewById(R.id.btn_cameraClick).performClick();
		// An undecodable shot opens no editor, closes the wait dialog, re-enables the shutter and
		// restarts the preview the shadow stopped.
		assertNull(shadowOf(camera).getNextStartedActivity());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(camera.findViewById(R.id.btn_cameraClick).isEnabled());
		assertTrue(shadowOf(openCamera()).isPreviewing());
	}

	@Test
	public void closeFinishes() {
		camera.findViewById(R.id.btn_cross).performClick();
		assertTrue(camera.isFinishing());
	}

	@Test
	public void sampleSizeIsTheLargestPowerOfTwoAboveTheRequest() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 2592;
		options.outHeight = 1944;
		// 4 keeps 2592x1944 at 648x486, still at least 640x480, while 8 would give 324x243, below
		// it; a picture already at the requested size gets 1.
		assertEquals(4, CameraSelectActivity.calculateInSampleSize(options, 640, 480));
		options.outWidth = 640;
		options.outHeight = 480;
		assertEquals(1, CameraSelectActivity.calculateInSampleSize(options, 640, 480));
	}
}
