/*
 * Shows a live camera preview on a SurfaceView, with overlay boxes for switching between the back
 * and front cameras and for flash, then takes a JPEG shot and hands it on as PNG bytes. The
 * surface callbacks own the camera: surfaceCreated opens the camera named by cameraID and sets its
 * parameters, surfaceChanged restarts the preview, and surfaceDestroyed releases the camera while
 * isPicTaken is false. The flip listener releases and reopens the camera in place, sharing
 * cameraID, isFront and isCameraViewing with those callbacks. A shutter press leads to the JPEG
 * callback, which decodes, writes a copy to external storage, rotates by 90 degrees and starts
 * ImageEditActivity before finishing.
 */
package com.galtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraSelectActivity extends Activity implements
		SurfaceHolder.Callback {
	private SurfaceView sv_cameraview;
	/**
	 * Opened in surfaceCreated or the flip listener, released in surfaceDestroyed or just before
	 * reopening, and set to null after each release.
	 */
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private LayoutInflater inflater = null;
	/**
	 * Tells Camera.open which camera to use; it starts as the back camera and the flip box
	 * switches it, so a recreated surface reopens the last chosen camera.
	 */
	private int cameraID;
	/**
	 * True after startPreview until the next stopPreview; surfaceChanged checks it to stop a
	 * running preview before restarting it.
	 */
	private boolean isCameraViewing = false;
	/**
	 * Follows the flip box; it picks the rotation sign for the shot, and while it is true the
	 * flash box has no effect and surfaceCreated turns flash off.
	 */
	private boolean isFront = false;
	/**
	 * surfaceDestroyed stops and releases the camera only while this is false.
	 */
	private boolean isPicTaken = false;
	private CheckBox chkbx_cameraFlip, chkbx_flash;
	private Button btn_cameraClick;
	private Bitmap picBitmap = null;
	/**
	 * Shown by onCameraClicked and dismissed either in startingImageEditActivity or when the shot
	 * does not decode.
	 */
	private ProgressDialog mProgressDialog;
	
    @SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_pic_layout);
		// The back camera comes first; surfaceCreated opens whatever cameraID holds when the
		// surface appears.
		cameraID = CameraInfo.CAMERA_FACING_BACK;
		inflater = LayoutInflater.from(this);
		// The overlay with the boxes and buttons is added on top of the preview layout, so
		// findViewById can reach its views from then on.
		View view = inflater.inflate(R.layout.camera_overlay_layout, null);
		LayoutParams layoutParamsControl = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addContentView(view, layoutParamsControl);
		chkbx_cameraFlip = (CheckBox) findViewById(R.id.chkbx_cameraFlip);
		chkbx_flash = (CheckBox) findViewById(R.id.chkbx_flash);

		// With a single camera the flip box is disabled, so only the back camera is ever opened.
		if (Camera.getNumberOfCameras() == 1) {
			Toast.makeText(this, "Only Back camera available", Toast.LENGTH_LONG).show();
			chkbx_cameraFlip.setEnabled(false);
		}

		if (!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
		    //No flash available on device 
			Toast.makeText(this, "No flash available", Toast.LENGTH_LONG).show();
			chkbx_flash.setEnabled(false);
		}
	
		// The holder callback is registered here so that surfaceCreated opens the camera; the
		// listeners wired by initview use camera, which surfaceCreated sets.
		surfaceViewGeneration();
		initview();
	}

	private void surfaceViewGeneration() {
		Log.v("Nos of cams:", String.valueOf(Camera.getNumberOfCameras()));
		getWindow().setFormat(PixelFormat.UNKNOWN);
		sv_cameraview = (SurfaceView) findViewById(R.id.sv_cameraview);
		surfaceHolder = sv_cameraview.getHolder();
		surfaceHolder.addCallback(this);
		// Older Android versions need push buffers on a surface used for camera preview; later
		// versions ignore this setting.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	private void initview() {
		btn_cameraClick = (Button) findViewById(R.id.btn_cameraClick);

		chkbx_cameraFlip
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// To switch cameras, the open camera is stopped and released first, then
						// the one named by cameraID is opened, turned to portrait, given a picture
						// size, attached to the existing surface and previewed.
						if (isChecked) {
							Log.v("Flipping to front cam:", " Entering here");
							isFront = true;
							camera.stopPreview();
							camera.release();
							camera = null;
							cameraID = CameraInfo.CAMERA_FACING_FRONT;
							camera = Camera.open(cameraID);
							Camera.Parameters parameters = camera.getParameters();
							camera.setDisplayOrientation(90);
							List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
							// mSize is the last entry in the supported list and serves as the
							// fallback size; an empty list makes get throw here.
							Camera.Size mSize = sizes.get(sizes.size() - 1);
							System.out.println("Low " + mSize.height + " "+ mSize.width);
							
							// Picks 640x480 if the camera lists it, else the last listed size:
							// each non-matching entry sets mSize, and the loop stops at a match.
							// For sizes [1280x960, 640x480] the result is 640x480; for [1280x960,
							// 320x240] it is 320x240.
							for (Size size : sizes) {
								if (size.width == 640 && size.height == 480){
									 parameters.setPictureSize(640, 480);
									 break;
								} else{
									parameters.setPictureSize(mSize.width, mSize.height);
									System.out.println("Available resolution: "+ size.width + " " + size.height);
								}
						   }
							
							// Nothing set on parameters above reaches the camera until this call.
							camera.setParameters(parameters);
							try {
								camera.setPreviewDisplay(surfaceHolder);
							} catch (IOException e) {
								e.printStackTrace();
							}
							camera.startPreview();
							// Marked as running so that a later surfaceChanged stops the preview
							// before attaching the surface again.
							isCameraViewing = true;
						} else {
							// Same sequence as the front-camera branch, now for the back camera.
							Log.v("Flipping to back cam:", " Entering here");
							isFront = false;
							camera.stopPreview();
							camera.release();
							camera = null;
							cameraID = CameraInfo.CAMERA_FACING_BACK;
							camera = Camera.open(cameraID);
							Camera.Parameters parameters = camera.getParameters();
							camera.setDisplayOrientation(90);
							List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
							Camera.Size mSize = sizes.get(sizes.size() - 1);
							System.out.println("Low " + mSize.height + " "+ mSize.width);
							
							for (Size size : sizes) {
								if (size.width == 640 && size.height == 480){
									 parameters.setPictureSize(640, 480);
									 break;
								} else{
									parameters.setPictureSize(mSize.width, mSize.height);
									System.out.println("Available resolution: "+ size.width + " " + size.height);
								}
						  }
							
							camera.setParameters(parameters);
							try {
								camera.setPreviewDisplay(surfaceHolder);
							} catch (IOException e) {
								e.printStackTrace();
							}
							camera.startPreview();
							isCameraViewing = true;
						}
					}
				});
		
				chkbx_flash.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					          @Override
					          public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
					          {   // Flash is only changed for the back camera
							      if (!isFront){
						              // Each change reads the parameters again, sets the flash
						              // mode and the same picture size choice as the flip
						              // listener, then writes them back; with the front camera
						              // open the change is ignored.
						              if(isChecked){
							                Camera.Parameters parameters = camera.getParameters();
							                parameters.setFlashMode(Parameters.FLASH_MODE_ON);
							                List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
											Camera.Size mSize = sizes.get(sizes.size() - 1);
											System.out.println("Low " + mSize.height + " "+ mSize.width);
											
											for (Size size : sizes) {
												if (size.width == 640 && size.height == 480){
													 parameters.setPictureSize(640, 480);
													 break;
												} else{
													parameters.setPictureSize(mSize.width, mSize.height);
													System.out.println("Available resolution: "+ size.width + " " + size.height);
												}
										   }
											
											
											camera.setParameters(parameters);
							      } else{
							                Camera.Parameters parameters =camera.getParameters();
							                parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
							                List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
											Camera.Size mSize = sizes.get(sizes.size() - 1);
											System.out.println("Low " + mSize.height + " "+ mSize.width);
											
											for (Size size : sizes) {
												if (size.width == 640 && size.height == 480){
													 parameters.setPictureSize(640, 480);
													 break;
												} else{
													parameters.setPictureSize(mSize.width, mSize.height);
													System.out.println("Available resolution: "+ size.width + " " + size.height);
												}
										   }
											
											
											camera.setParameters(parameters);
							      }
							   }
					          }
				});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v("Surface Creating:", "Entering here");
		// Runs each time the surface is created, so the camera is reopened after surfaceDestroyed
		// has released it.
		camera = Camera.open(cameraID);
		Camera.Parameters parameters = camera.getParameters();
		// Flash follows its box on the back camera, and is set only where the camera offers it.
		String flashMode = chkbx_flash.isChecked() && !isFront ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
		List<String> flashModes = parameters.getSupportedFlashModes();
		if (flashModes != null && flashModes.contains(flashMode)) {
			parameters.setFlashMode(flashMode);
		}
		// Orientation is passed as a raw parameter key; a JPEG quality of 100 is the top of the 1
		// to 100 range.
		parameters.set("orientation", "portrait");
		parameters.setJpegQuality(100);
		camera.setDisplayOrientation(90);
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		Camera.Size mSize = sizes.get(sizes.size() - 1);
		System.out.println("Low " + mSize.height + " "+ mSize.width);
		
		for (Size size : sizes) {
			if (size.width == 640 && size.height == 480){
				 parameters.setPictureSize(640, 480);
				 break;
			} else{
				parameters.setPictureSize(mSize.width, mSize.height);
				System.out.println("Available resolution: "+ size.width + " " + size.height);
			}
	   }
		
		
		camera.setParameters(parameters);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.v("Surface Changing:", "Entering here");
		// The surface size or format has changed, so a running preview is stopped before the
		// surface is attached again.
		if (isCameraViewing) {
			// Call stopPreview() to stop updating the preview surface.
			camera.stopPreview();
			isCameraViewing = false;
		}
		// camera is null after surfaceDestroyed has released it; the preview then stays off.
		if (camera != null) {
			// Call setPreviewDisplay() with the SurfaceHolder set up
			// Call startPreview() to start updating the preview surface.
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
				isCameraViewing = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing the camera here lets the next surfaceCreated open it again.
		if (!isPicTaken) {
			camera.stopPreview();
			camera.release();
			camera = null;
			isCameraViewing = false;
		}

	}

	 public void onCameraClicked(View mView) {
		 // Disabling the shutter and showing a non-cancelable dialog stops a second takePicture
		 // from starting while one is in progress; startingImageEditActivity dismisses the dialog,
		 // or the picture callback when the shot does not decode.
		 btn_cameraClick.setClickable(false);
		 btn_cameraClick.setEnabled(false);
		 mProgressDialog = ProgressDialog.show(this, "","Please Wait...");
	     mProgressDialog.setCancelable(false);
		 cameraClicking();
	    }
		
	    private void cameraClicking(){
			// takePicture calls the shutter, raw and JPEG callbacks in that order; the preview
			// stops after the capture, so the failure path in the JPEG callback restarts it.
			camera.takePicture(myShutterCallback, myPictureCallback_RAW, myPictureCallback_JPEG);
		}
	 
	    /**
	     * The shutter and raw callbacks do nothing; only the JPEG callback acts on the shot.
	     */
	    Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback() {
			@Override
			public void onShutter() {
			}
		};
		
		Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
			}
	 
		};
		
		/**
		 * Gets the JPEG bytes, decodes them at full size, writes a PNG copy, rotates, and then
		 * either goes back to the preview or passes the rotated bitmap on.
		 */
		Camera.PictureCallback myPictureCallback_JPEG = new Camera.PictureCallback() {
			   @Override
				  public void onPictureTaken(byte[] data, Camera cameraTemp) {
					 Bitmap bitmapPicture = null;
					 BitmapFactory.Options options = new BitmapFactory.Options();
						// options has had no bounds pass, so outWidth and outHeight are 0 and the
						// printed value is 1; the decode below uses sample size 1 in any case.
						System.out.println("inSampleSize : "+ calculateInSampleSize(options, 480, 640));
			              options.inSampleSize = 1;
			              options.inJustDecodeBounds = false;
			              // decodeByteArray returns null when the bytes do not decode, which leads
			              // to the failure branch below.
			              Bitmap cameraSnapshot = BitmapFactory.decodeByteArray(data, 0, data.length, options);
						
			              // The unrotated snapshot is written as PNG to fiveStar.png at the
			              // external storage root; write errors are only printed, and
			              // try-with-resources closes the stream.
			              File externalDir = Environment.getExternalStorageDirectory();
	 					String path = externalDir + "/fiveStar.png";
	 					try (FileOutputStream out = new FileOutputStream(path)) {
	 						out.write(getByteArray(cameraSnapshot));
	 					} catch (FileNotFoundException e) {
	 						e.printStackTrace();
	 					} catch (IOException e) {
	 						e.printStackTrace();
	 					}
			              
			              if (cameraSnapshot != null) {
	                      		       Matrix matrix = new Matrix();
										// The rotation does not depend on the EXIF value, which is
										// only logged, nor on the file being saved: the front
										// camera turns -90°, the back camera +90°. For example, a
										// 640x480 shot becomes 480x640.
										if(isFront){
										   matrix.postRotate(-90);}
										else{
										   matrix.postRotate(90);}
	                          try {
	                                  ExifInterface exif = new ExifInterface(path);
	                      		      int exifOrientation = exif.getAttributeInt(
		                      		ExifInterface.TAG_ORIENTATION,
		                      		ExifInterface.ORIENTATION_NORMAL);
	                      		       Log.e("orientation", exifOrientation+"<<<");
	                          } catch (IOException e) {
	                                  e.printStackTrace();
	                          }
									   // The matrix gives a rotated copy of the snapshot;
									   // filtering is on to smooth the resampled pixels.
									   bitmapPicture =  Bitmap.createBitmap(cameraSnapshot, 0, 0,cameraSnapshot.getWidth(),cameraSnapshot.getHeight(), matrix, true);
	                  }
	 
			      if (bitmapPicture == null) {
			      	// The shot did not decode: the shutter and the preview come back for another try.
			      	mProgressDialog.dismiss();
			      	btn_cameraClick.setClickable(true);
			      	btn_cameraClick.setEnabled(true);
			      	cameraTemp.startPreview();
			      	return;
			      }
			      System.out.println("1 : "+ bitmapPicture.getWidth());
			      System.out.println("2 : "+ bitmapPicture.getHeight());
			     
			      startingImageEditActivity(bitmapPicture);
			}
		 };
		 
		 public void onCloseClicked(View mView) {
		    	finish();
		 }
		
		 
		 /**
		  * Returns the largest power of two that keeps both halved dimensions above the requested
		  * size, or 1 when the image already fits. Example: 2560 wide and 1920 high with reqWidth
		  * 480 and reqHeight 640 gives halves 1280 and 960; the first check passes (960>640,
		  * 1280>480) so the value becomes 2, then 960/2=480 is not above 640, so 2 is returned.
		  */
		 public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
				
				final int height = options.outHeight;
				final int width = options.outWidth;
				int inSampleSize = 1;
				
				if (height > reqHeight || width > reqWidth) {
					final int halfHeight = height / 2;
					final int halfWidth = width / 2;
					
					while (((halfHeight / inSampleSize) > reqHeight)
						&& (halfWidth / inSampleSize) > reqWidth) {
						inSampleSize *= 2;
					}
				}
				return inSampleSize;
		  }
		  /**
		   * Passes the bitmap as PNG bytes in the "picture" extra and finishes, so pressing back
		   * does not return to this camera screen.
		   */
		  protected void startingImageEditActivity(Bitmap picBitmap) {
			if(mProgressDialog!=null && mProgressDialog.isShowing()){
	    		mProgressDialog.dismiss();
	    	}
			Intent intent = new Intent(this, ImageEditActivity.class);
			intent.putExtra("picture", getByteArray(picBitmap));
			startActivity(intent);
			finish();
		  }

		  /**
		   * PNG is lossless, so the quality argument 0 has no effect; a compress error is printed
		   * and whatever bytes were written are returned.
		   */
		  private byte[] getByteArray(Bitmap bitmap){
				ByteArrayOutputStream bos = null;
				try{
				bos = new ByteArrayOutputStream();
				bitmap.compress(CompressFormat.PNG, 0, bos);
				}catch(Exception e){
					e.printStackTrace();
				}
				return bos.toByteArray();
			}

}
