/*
 * Shows a photo passed in as the "picture" byte-array extra inside a MultiTouchView, so the user
 * can move and scale it, then uploads a cropped snapshot of it. Unchecking the crop checkbox draws
 * the holder layout into a bitmap and cuts out the rectangle under the grid view into finalBitmap,
 * which enables the upload button. Upload needs stored user details; without them the login,
 * register and forgot-password dialogs chain into background tasks. On success, LoginTask and
 * RegistrationTask set the shared user field, rebuild the screen and start JsonTaskManager's
 * upload task with finalBitmap and the user id. initview must run first, because the dialogs use
 * the custom_font it loads.
 */
package com.galtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtario.dto.User;
import com.galtario.multitouchview.MultiTouchView;
import com.galtario.services.JsonTaskManager;
import com.galtario.util.Util;
import com.reporo.android.ads.AdView;

/** Image editing screen : You can resize & crop an image here...
 * 
 *
 */
@SuppressLint("NewApi")
public class ImageEditActivity extends Activity {

	
	private RelativeLayout rl_mainHolder;
	private LayoutInflater inflater = null;
	private ImageView iv_grid;
	/**
	 * Holds the decoded picture for pinch moving and scaling, and is the view drawn into the
	 * snapshot.
	 */
	private MultiTouchView imageEditMultiTouch = null;
	private Bitmap picBitmap;
	
	private CheckBox chkbx_crop;
	private Button btn_cameraClick;
	private Button btn_upload;
	private TextView tv_moveScaleTag;
	private Typeface custom_font;
	/**
	 * Scale passed to the touch view with the picture; initview sets it from the display width.
	 */
	private float scFactor = 1.5f;
	
	/**
	 * Cropped snapshot, set only when the crop checkbox is unchecked; it is the bitmap every
	 * upload path sends.
	 */
	private Bitmap finalBitmap;
	
	/**
	 * Written by onUploadClicked from stored details, or by LoginTask and RegistrationTask on a
	 * background thread; each upload reads its id.
	 */
	private User user;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initview();
	}
	

	/** initialize views
	 *  and add multitouch view here...
	 */
	private void initview() {
		
		// Runs from onCreate and again before each upload, so every call resets the layout,
		// re-adds the overlay, re-decodes the picture, re-checks the checkbox and disables upload.
		setContentView(R.layout.image_edit_view_layout);
		
		inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.image_edit_overlay_layout, null);
		ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// Layers the overlay over the main layout, filling the window.
		addContentView(view,layoutParamsControl);
		
		// Needs the "picture" extra; without it getBitmap throws NullPointerException.
		picBitmap = getBitmap(getIntent().getByteArrayExtra("picture"));
		System.out.println("picBitmap : "+picBitmap);
		rl_mainHolder = (RelativeLayout)findViewById(R.id.rl_mainHolder);

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		
		// Example: a 720-pixel-wide display keeps 1.5, while a 1080-pixel one gets 3.
		if(width<=720){
			scFactor  = 1.5f;
		}else{
			scFactor = 3f;
		}
		
		imageEditMultiTouch = (MultiTouchView)findViewById(R.id.imageEditMultiTouch);
		imageEditMultiTouch.setPinchWidget(picBitmap, scFactor); 
		imageEditMultiTouch.setVisibility(View.VISIBLE);
		
		
		iv_grid = (ImageView)findViewById(R.id.iv_grid);
		iv_grid.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		iv_grid.setImageResource(R.drawable.transparent_bg);
		// INVISIBLE, not GONE, so the grid keeps its layout bounds, which later define the crop
		// rectangle.
		iv_grid.setVisibility(View.INVISIBLE);
		
		
		custom_font = Typeface.createFromAsset(getAssets(),"fonts/corbelb.ttf");
		tv_moveScaleTag = (TextView)findViewById(R.id.tv_moveScaleTag);
		tv_moveScaleTag.setTypeface(custom_font);
		
		chkbx_crop = (CheckBox)findViewById(R.id.chkbx_crop);
		chkbx_crop.setEnabled(true);
		chkbx_crop.setChecked(true);
		btn_cameraClick = (Button)findViewById(R.id.btn_cameraClick);
		btn_upload = (Button)findViewById(R.id.btn_upload);
		
		btn_upload.setBackgroundResource(R.drawable.btn_upload_02);
		btn_upload.setPressed(true);
		// Upload stays disabled until the snapshot exists, so this screen cannot send a null
		// finalBitmap.
		btn_upload.setEnabled(false);
		btn_upload.setClickable(false);
		
		chkbx_crop.setOnCheckedChangeListener(scaleCropCheckChangeListener);
		
		// Fetch Ads...
		if(!Util.fetchInApp(this)){
			AdView ad = (AdView) findViewById(R.id.ad);
	        ad.fetchNewAd();
		}
	}
	
	
	/** CheckChangeListener for checkbox
	 * 
	 */
    CompoundButton.OnCheckedChangeListener scaleCropCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
		 @Override
		 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			 // Only unchecking acts; checking again does nothing, and the checkbox is then
			 // disabled, so one snapshot is taken per initview.
			 if (!isChecked) {
				 btn_upload.setPressed(false);
				 btn_upload.setEnabled(true);
				 btn_upload.setClickable(true);
				 btn_upload.setBackgroundResource(R.drawable.upload_btn_selector);
				 chkbx_crop.setEnabled(false);
				 // Taken while the touch view is still visible; then the grid shows the frozen
				 // crop in its place.
				 finalBitmap = getBitmapFromView(imageEditMultiTouch);
				 imageEditMultiTouch.setVisibility(View.INVISIBLE); 
				 iv_grid.setVisibility(View.VISIBLE);
				 iv_grid.setImageBitmap(finalBitmap);
			}
			
		}
	};
	
    /**
     * Get the final bitmap by taking snapshot
     * after scaling and cropping of image done
     */
	protected Bitmap getBitmapFromView(View view) {
		// Draws the holder's drawing cache over again with the given view, then copies only the
		// grid's rectangle, so the result is what lies under the grid.
		rl_mainHolder.setDrawingCacheEnabled(true);
		Bitmap returnBitmap = rl_mainHolder.getDrawingCache(true);
		Canvas canvas = new Canvas(returnBitmap);
		// Lays the view out at the holder's full size from the origin, so it paints at the same
		// scale as the cached holder bitmap.
		view.layout(0, 0, rl_mainHolder.getWidth(), rl_mainHolder.getHeight());
		view.draw(canvas);
		// These coordinates are relative to iv_grid's parent and are used as offsets into the
		// holder bitmap. Example: a grid at (40,100) sized 640x640 yields a 640x640 copy of that
		// region. A zero size, or a rectangle past the bitmap's edge, makes createBitmap throw
		// IllegalArgumentException.
		int x = (int) iv_grid.getX();
        int y = (int) iv_grid.getY();
        int width = iv_grid.getWidth();
        int height = iv_grid.getHeight();
        return Bitmap.createBitmap(returnBitmap, x, y, width, height);
    }
	
	public void onCameraClicked(View mView){
    	Intent intent = new Intent(ImageEditActivity.this,CameraSelectActivity.class);
		startActivity(intent);
		// Finishing means Back from the camera screen does not return to this editor.
		finish();
	}
	
	public void onUploadClicked(View mView){
		
		// Non-null stored details count as logged in; otherwise the login dialog collects
		// credentials, and its tasks start the upload themselves.
		if(Util.fetchUserDetails(ImageEditActivity.this)!=null){
			user = Util.fetchUserDetails(ImageEditActivity.this);
			// Click handlers run on the UI thread, so runOnUiThread runs this at once.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Rebuilding the screen does not touch finalBitmap, so the snapshot taken
					// before is still the one sent.
					initview();
					JsonTaskManager jsonTaskManager = new JsonTaskManager(ImageEditActivity.this);
					JsonTaskManager.ImageUploadTask mUploadTask = jsonTaskManager.new ImageUploadTask();
					// The upload task takes the bitmap first and the user id second.
					Object[] params = new Object[2];
					params[0] = finalBitmap;
					params[1] = user.getUserId();
					mUploadTask.execute(params);
				}
			});
		}else{
			loginDialogView();
		}
	}
	
    /**
     * Login dialog: a valid entry closes it and runs LoginTask; Register swaps to the register
     * dialog.
     */
    private void loginDialogView(){
		
		final Dialog customDialog = new Dialog(this);
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.login_user_dialog, null);
		
		final EditText et_email = (EditText)view.findViewById(R.id.et_email);
		final EditText et_password = (EditText)view.findViewById(R.id.et_password);
		Button btn_login = (Button)view.findViewById(R.id.btn_login);
		Button btn_register = (Button)view.findViewById(R.id.btn_register);
		TextView tv_dialogHeader = (TextView)view.findViewById(R.id.tv_dialogHeader);
		TextView tv_forgotTag = (TextView)view.findViewById(R.id.tv_forgotTag);
		
		et_email.setTypeface(custom_font);
		et_password.setTypeface(custom_font);
		btn_login.setTypeface(custom_font);
		btn_register.setTypeface(custom_font);
		tv_dialogHeader.setTypeface(custom_font);
		tv_forgotTag.setTypeface(custom_font);
		
		// The forgot-password dialog opens over this one, which stays open.
		tv_forgotTag.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				forgotPasswordDialogView();
			}
		});
		
		btn_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Email must be non-empty and pass Util.isEmailValid; the password check is only
				// length >= 3, so "ab" fails and "abc" passes.
				if(et_email.getText().toString().length()>0 && Util.isEmailValid(et_email.getText().toString())){
					if(et_password.getText().toString().length()>=3){
						// Dismissed before the task starts, so only its progress dialog stays on
						// screen.
						customDialog.dismiss();
						new LoginTask().execute(et_email.getText().toString(),et_password.getText().toString());
					}else{
						Util.showMessageWithOk(ImageEditActivity.this, "Password length should be between 3 to 8 characters!");
					}
				}else{
					Util.showMessageWithOk(ImageEditActivity.this, "Please enter a valid email id!");
				}
			}
		});
		
		btn_register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				registerDialogView();
			}
		});
		
       
		customDialog.setCancelable(true);
        customDialog.setContentView(view);
        customDialog.show();
    }
	
	private void forgotPasswordDialogView(){
		
		// Asks for one email, checked like the login email, and runs ForgotPasswordTask.
		final Dialog customDialog = new Dialog(this);
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.forgot_password_dialog, null);
		
		final EditText et_email = (EditText)view.findViewById(R.id.et_email);
		Button btn_submit = (Button)view.findViewById(R.id.btn_submit);

		
		et_email.setTypeface(custom_font);
		btn_submit.setTypeface(custom_font);

        
		
		btn_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(et_email.getText().toString().length()>0 && Util.isEmailValid(et_email.getText().toString())){
					customDialog.dismiss();
					new ForgotPasswordTask().execute(et_email.getText().toString());
				}else{
					Util.showMessageWithOk(ImageEditActivity.this, "Please enter a valid email id!");
				}
			}
		});
		
		
       
		customDialog.setCancelable(true);
        customDialog.setContentView(view);
        customDialog.show();
    }
	
	private void registerDialogView(){
		
		// Register dialog: its Login button swaps back to the login dialog, and a valid form runs
		// RegistrationTask.
		final Dialog customDialog = new Dialog(this);
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.register_dialog, null);
		
		final EditText et_email = (EditText)view.findViewById(R.id.et_email);
		final EditText et_password = (EditText)view.findViewById(R.id.et_password);
		Button btn_login = (Button)view.findViewById(R.id.btn_login);
		Button btn_register = (Button)view.findViewById(R.id.btn_register);
		TextView tv_dialogHeader = (TextView)view.findViewById(R.id.tv_dialogHeader);
		TextView tv_uniqueTag = (TextView)view.findViewById(R.id.tv_uniqueTag);
		final EditText et_nickname = (EditText)view.findViewById(R.id.et_nickname);
		
		
		et_email.setTypeface(custom_font);
		et_password.setTypeface(custom_font);
		btn_login.setTypeface(custom_font);
		btn_register.setTypeface(custom_font);
		tv_dialogHeader.setTypeface(custom_font);
		tv_uniqueTag.setTypeface(custom_font);
		et_nickname.setTypeface(custom_font);
		
		btn_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				loginDialogView();
			}
		});
		
		btn_register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order: email, then password length >= 3, then a non-empty
				// nickname; only the first failure is shown.
				if(et_email.getText().toString().length()>0 && Util.isEmailValid(et_email.getText().toString())){
					if(et_password.getText().toString().length()>=3){
						if(et_nickname.getText().toString().length()>0){
							customDialog.dismiss();
							new RegistrationTask().execute(et_email.getText().toString(),et_password.getText().toString(),et_nickname.getText().toString());
						}else{
							Util.showMessageWithOk(ImageEditActivity.this,  "Please enter a valid nick name!");
						}
					}else{
						Util.showMessageWithOk(ImageEditActivity.this, "Password length should be between 3 to 8 characters!");
					}
				}else{
					Util.showMessageWithOk(ImageEditActivity.this, "Please enter a valid email id!");
				}
			}
		});
		
       
		customDialog.setCancelable(true);
        customDialog.setContentView(view);
        customDialog.show();
    }
    
    /** Get bitmap after taking pictures
     * 
     * @param byteArray photograph taken from camera
     * @return Bitmap of image
     */
	private Bitmap getBitmap(byte[] byteArray){
    	// Decodes the array twice, once for this log line. BitmapFactory returns null for bytes it
    	// cannot decode.
    	System.out.println("Bitmap null or not : "+BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length));
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }
	
	
	/**
	 * Asks the server for a password reset; only a "time_out" status is reported, and any other
	 * status closes the progress dialog silently.
	 */
	private class ForgotPasswordTask extends AsyncTask<String, Void, Void> {
			
			/**
			 * Set in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
			 * thread afterwards.
			 */
			String status = null;
			protected ProgressDialog mProgressDialog = null;
			
			@Override
			protected Void doInBackground(String... params) {
				String email = params[0];
				
				JsonTaskManager jsonTaskManager = new JsonTaskManager(ImageEditActivity.this);
				status = jsonTaskManager.ForgotPasswordCalling(email);
				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();	
				runOnUiThread(new Runnable(){
					
					public void run() {
						// Made lazily; the null check keeps repeated onPreExecute calls on this
						// instance from making a second dialog.
						if (mProgressDialog == null) {
							
							mProgressDialog = new ProgressDialog(ImageEditActivity.this);
							mProgressDialog.setCancelable(false);
							mProgressDialog.setTitle(R.string.app_name);
							mProgressDialog.setMessage(getString(R.string.progress));
	
						}	
								
						mProgressDialog.show();
					}
					
				});
			}
	
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				mProgressDialog.dismiss();
				// The first branch is empty, so null or any status other than "time_out" shows
				// nothing.
				if(status==null || !status.equals("time_out")){
				
				}else if(status!=null && status.equals("time_out")){
					Util.showMessageWithOk(ImageEditActivity.this, getString(R.string.noConnection));
				}
			}	
			
	}
	
	/**
	 * Logs in with email and password and stores the result in the activity's user field, which
	 * the upload then uses.
	 */
	private class LoginTask extends AsyncTask<String, Void, Void> {
		
		protected ProgressDialog mProgressDialog = null;
		
		@Override
		protected Void doInBackground(String... params) {
			String email = params[0];
			String password = params[1];
			
			JsonTaskManager jsonTaskManager = new JsonTaskManager(ImageEditActivity.this);
			user = jsonTaskManager.LoginUser(email,password);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			runOnUiThread(new Runnable(){
				
				public void run() {
					
					if (mProgressDialog == null) {
						
						mProgressDialog = new ProgressDialog(ImageEditActivity.this);
						mProgressDialog.setCancelable(false);
						mProgressDialog.setTitle(R.string.app_name);
						mProgressDialog.setMessage(getString(R.string.progress));

					}	
					
					mProgressDialog.show();
				}
				
			});
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			// Any non-null user whose id is not "time_out" counts as logged in and starts the
			// upload; a null user shows nothing.
			if(!(user==null) && !user.getUserId().equals("time_out")){
				runOnUiThread(new Runnable(){
					
					public void run() {
						
						// Same rebuild and upload as onUploadClicked, using the id just returned.
						initview();
						JsonTaskManager jsonTaskManager = new JsonTaskManager(ImageEditActivity.this);
						JsonTaskManager.ImageUploadTask mUploadTask = jsonTaskManager.new ImageUploadTask();
						Object[] params = new Object[2];
						params[0] = finalBitmap;
						params[1] = user.getUserId();
						mUploadTask.execute(params);
					}	
				});
				 
			}else if(!(user==null) && user.getUserId().equals("time_out")){
				Util.showMessageWithOk(ImageEditActivity.this, getString(R.string.noConnection));
			}
		}	
		
   }
   
	/**
	 * Registers with email, password and nickname, then treats the returned user like LoginTask
	 * does.
	 */
	private class RegistrationTask extends AsyncTask<String, Void, Void> {
		
		protected ProgressDialog mProgressDialog = null;
		
		@Override
		protected Void doInBackground(String... params) {
			String email = params[0];
			String password = params[1];
			String nickName = params[2];
			
			JsonTaskManager jsonTaskManager = new JsonTaskManager(ImageEditActivity.this);
			// Same id rules as LoginTask: "time_out" means no connection, null means no message.
			user = jsonTaskManager.RegistrationCalling(email,password,nickName);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			runOnUiThread(new Runnable(){
				
				public void run() {
					
					if (mProgressDialog == null) {
						
						mProgressDialog = new ProgressDialog(ImageEditActivity.this);
						mProgressDialog.setCancelable(false);
						mProgressDialog.setTitle(R.string.app_name);
						mProgressDialog.setMessage(getString(R.string.progress));

					}	
					
					mProgressDialog.show();
				}
				
			});
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			
			mProgressDialog.dismiss();
			if(!(user==null) && !user.getUserId().equals("time_out")){
				runOnUiThread(new Runnable(){
					
					public void run() {
						
						initview();
						JsonTaskManager jsonTaskManager = new JsonTaskManager(ImageEditActivity.this);
						JsonTaskManager.ImageUploadTask mUploadTask = jsonTaskManager.new ImageUploadTask();
						Object[] params = new Object[2];
						params[0] = finalBitmap;
						params[1] = user.getUserId();
						mUploadTask.execute(params);
					}	
				});
				 
			}else if(!(user==null) && user.getUserId().equals("time_out")){
				Util.showMessageWithOk(ImageEditActivity.this, getString(R.string.noConnection));
			}
		}	
		
  	}

}
