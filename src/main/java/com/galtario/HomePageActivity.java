package com.galtario;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtario.util.Util;
import com.iinmobi.adsdklib.AdSdk;
import com.reporo.android.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class HomePageActivity extends Activity {

	private Button btn_gallery;
	private Button btn_uploadImage;
	private Button btn_noAdsImage;
	private Button btn_more;
	private Typeface custom_font;

	private static final int PICTURE_GALLERY_REQUEST = 2572;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** Initializing the ad SDK. */
		AdSdk.initSdk(HomePageActivity.this);

		setContentView(R.layout.home_page_layout);

		initview();

	}

	/** Initializing the view and connecting with xml file for home page. */
	private void initview() {
		btn_gallery = (Button) findViewById(R.id.btn_gallery);
		btn_uploadImage = (Button) findViewById(R.id.btn_uploadImage);
		btn_noAdsImage = (Button) findViewById(R.id.btn_noAdsImage);
		btn_more = (Button) findViewById(R.id.btn_more);

		custom_font = Typeface.createFromAsset(getAssets(), "fonts/corbelb.ttf");
		btn_gallery.setTypeface(custom_font);
		btn_uploadImage.setTypeface(custom_font);
		btn_noAdsImage.setTypeface(custom_font);
		btn_more.setTypeface(custom_font);

		// custom_font is reassigned only after the buttons took the bold face; the regular face is
		// what the upload dialog's text uses later.
		custom_font = Typeface.createFromAsset(getAssets(), "fonts/corbel.ttf");

		/**
		 * if a user does not upgrade to no ads version then it will show add to
		 * his phone and if he does upgradee then it will not fetch.
		 */
		if (!Util.fetchInApp(HomePageActivity.this)) {
			AdView ad = (AdView) findViewById(R.id.ad);
			ad.fetchNewAd();
		}

	}

	/** called when upload image button is clicked. */
	public void onUploadImageClicked(View mView) {

		final Dialog customDialog = new Dialog(HomePageActivity.this);
		// Requesting feature and removing title bar from dialogue box.
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the inflated layout draw its own shape instead of
		// the default dialog frame.
		customDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));

		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No parent is given because the dialog becomes the container through setContentView.
		View layout = inflater.inflate(R.layout.upload_picture_dialog, null);

		TextView tv_album = (TextView) layout.findViewById(R.id.tv_album);
		TextView tv_camera = (TextView) layout.findViewById(R.id.tv_camera);

		tv_album.setTypeface(custom_font);
		tv_camera.setTypeface(custom_font);

		/** setting click in browse layout, opening gallery. */
		LinearLayout ll_albumHolder = (LinearLayout) layout
				.findViewById(R.id.ll_albumHolder);
		ll_albumHolder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is closed first so it is gone when the picker or camera screen
				// returns.
				customDialog.dismiss();

				populatingSelectedPic();
			}
		});

		/** setting click in camera layout, opening camera. */
		LinearLayout ll_cameraHolder = (LinearLayout) layout
				.findViewById(R.id.ll_cameraHolder);
		ll_cameraHolder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				customDialog.dismiss();

				Intent intent = new Intent(HomePageActivity.this,
						CameraSelectActivity.class);
				startActivity(intent);
			}
		});

		customDialog.setCancelable(true);
		customDialog.setContentView(layout);
		customDialog.show();

	}

	/** this will execute when we select photo from stored in gallery. */
	protected void populatingSelectedPic() {
		Intent i = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, PICTURE_GALLERY_REQUEST);
	}

	/** called when my gallery button is clicked. */
	public void onGalleryClicked(View mView) {
		Intent intent = new Intent(HomePageActivity.this, GalleryActivity.class);
		startActivity(intent);
	}

	/** called when no more ads button is clicked. */
	public void onNoMoreAdsClicked(View mView) {
		Intent intent = new Intent(HomePageActivity.this,
				InAppPurchaseActivity.class);
		startActivity(intent);
	}

	/** called when more button is hit. */
	public void onMoreClicked(View mView) {
		Intent intent = new Intent(HomePageActivity.this,
				WebViewerActivity.class);
		intent.putExtra("URL",
				"http://app.example/nagscreen/nag_screen.php?device_type=A&project_id=5");
		startActivity(intent);
	}

	/** when image is picked from gallery. */
	@Override
	public synchronized void onActivityResult(int requestCode,
			int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK)
		{
			Log.v("DialogChoosePicture", " " + data.getData());
			Uri selectedImage = data.getData();
			String[] filePathColumn =
			{ MediaStore.Images.Media.DATA };

			// The DATA column holds the file path that BitmapFactory and ExifInterface need, not
			// the content Uri.
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);

			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			Log.v("IMAGE PATH:", " " + picturePath);
			cursor.close();
			waitForGallaryOpen(picturePath);
		}
		else
		{
			Log.w("DialogChoosePicture", "Warning: activity result not ok");
			Toast.makeText(this, "No image selected", Toast.LENGTH_LONG)
					.show();
		}
	}

	/* waits briefly on a background thread, then loads the picked picture */
	private void waitForGallaryOpen(final String picturePath) {
		mProgressDialog = ProgressDialog.show(this, "", "Please Wait...");
		// The dialog cannot be cancelled by the user; it is dismissed in startingImageEditActivity
		// once the bitmap is ready, or in showNotFound when it can't be read.
		mProgressDialog.setCancelable(false);
		Thread waitThread = new Thread()
		{
			private long _waitTime = 30;

			@Override
			public void run()
			{
				try {

					// wait() needs the thread object's own monitor; calling it outside this block
					// throws IllegalMonitorStateException.
					synchronized (this) {

						// Wait given period of time
						wait(_waitTime);
						// This runs on the background thread after the 30 ms wait, so the decode
						// below happens off the main thread.
						openPickedPicture(picturePath);
					}
				} catch (InterruptedException ex) {
				}
			}
		};
		waitThread.start();
	}

	/** Decodes the picked picture, fixes its rotation and opens the editor. */
	private void openPickedPicture(final String picturePath) {

		if (picturePath != null) {
			Bitmap albumBitmap;

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inScaled = true;

			// Only the size is read here, not the pixels. A file that does not decode has no size
			// above 2048x1536, and its decode below fails too.
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picturePath, bounds);
			int bitWidth = bounds.outWidth;
			int bitHeight = bounds.outHeight;
			System.out.println("width : " + bitWidth + " bitHeight : "
					+ bitHeight);

			// Both sides must exceed 2048x1536 to get 6 or 8; otherwise 4 is used. For example,
			// 2592x1944 gives 6, 4000x3000 gives 8, and 4000x1000 or 1920x1080 give 4.
			if (bitWidth > 2048 && bitHeight > 1536) {
				if ((bitHeight > 1536 && bitHeight <= 1944)
						|| (bitWidth > 2048 && bitWidth <= 2592))
					opt.inSampleSize = 6;
				else
					opt.inSampleSize = 8;
			} else
				opt.inSampleSize = 4;

			albumBitmap = BitmapFactory.decodeFile(picturePath, opt);
			if (albumBitmap != null) {
				try {
					ExifInterface mExifInterface = new ExifInterface(
							picturePath);
					// A file without the orientation tag reads as NORMAL, which leaves the matrix
					// as identity, so createBitmap below returns an unrotated copy.
					int orientation = mExifInterface.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);

					Log.e("orientation", orientation + "<<<");
					Matrix matrix = new Matrix();
					switch (orientation)
					{
					case ExifInterface.ORIENTATION_ROTATE_90:
						// Rotating by 90 swaps width and height in the bitmap createBitmap
						// returns.
						matrix.postRotate(90);

						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.postRotate(180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix.postRotate(-90);

					}

					albumBitmap = Bitmap.createBitmap(albumBitmap, 0, 0,
							albumBitmap.getWidth(), albumBitmap.getHeight(),
							matrix, true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				startingImageEditActivity(albumBitmap);
			} else {
				showNotFound(picturePath);
			}

		} else {
			showNotFound(picturePath);
		}
	}

	/** Closes the wait and says, on the UI thread, that the picked picture can't be read. */
	private void showNotFound(final String picturePath) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mProgressDialog.dismiss();
				Toast.makeText(HomePageActivity.this, picturePath + "not found",
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/** Starting the image edit activity. */
	protected void startingImageEditActivity(Bitmap picBitmap) {

		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		Intent intent = new Intent(HomePageActivity.this,
				ImageEditActivity.class);
		// The whole image travels inside the intent as bytes under the key "picture".
		intent.putExtra("picture", getByteArray(picBitmap));
		startActivity(intent);
	}

	/** Converting bitmap to byte array. */
	private byte[] getByteArray(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 0 is ignored and no detail is lost.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
		return bos.toByteArray();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		/** Dismissing the floating ad. */
		AdSdk.dismissFloat(HomePageActivity.this);
	}

}
