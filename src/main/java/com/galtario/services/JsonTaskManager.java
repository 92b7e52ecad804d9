/*
 * Wraps calls to a remote PHP web service: each public method builds a URL from a base address
 * plus an _xcommand value and URL-encoded parameters, runs it through RestClient, and on HTTP 200
 * parses the JSON body into a User, Rating, ImageInfo list or String. A non-200 status yields a
 * marker object or string carrying "time_out", while a thrown exception is printed and the method
 * returns its starting value, often null. Success is decided by parseStatus reading the "status"
 * field, and several parsers show the server's "msg" in a dialog on the stored activity. The
 * activity and context sit in static fields, so the most recently constructed manager decides
 * where dialogs appear and which activity ImageUploadTask finishes after its multipart JPEG
 * upload.
 */
package com.galtario.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.galtario.R;
import com.galtario.dto.ImageInfo;
import com.galtario.dto.Rating;
import com.galtario.dto.User;
import com.galtario.util.AlertDialogCallBack;
import com.galtario.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonTaskManager {
	
	/**
	 * Shared endpoint for every command except the nag check; the command itself is chosen by the
	 * _xcommand query or form parameter.
	 */
	private static final String baseUrl = "http://api.example/five_start_pussy//web_service.php";
	/**
	 * Overwritten by every request with the last HTTP status; being static, all instances share
	 * it.
	 */
	private static int responseCode;	
	/**
	 * Holds the raw body of the last request, shared across instances like responseCode.
	 */
	private static String result = "";
	/**
	 * Created in ImageUploadTask.onPreExecute and dismissed in onPostExecute, so it exists only
	 * while an upload runs.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Static, so constructing another JsonTaskManager replaces the activity every instance uses
	 * for dialogs, saving user details and finish().
	 */
	private static Activity mCurrentActivity = null;
	private static Context mContext = null;
	
	/**
	 * The one activity serves as both the dialog owner and the context for the progress dialog.
	 */
	public JsonTaskManager(Activity activity) {
		mCurrentActivity = activity;
		mContext = activity;
	}
	
	/**
	 * GETs nag_tag.php from a separate host and returns its show_nag_tag value; a non-200 status
	 * gives "time_out", and an exception leaves the empty string.
	 */
	public String NagTagCalling(){
		
		
		StringBuffer url = new StringBuffer("http://api.example/nagscreen/");
		url.append("nag_tag.php");
		
		String returnString = "";
		Log.v("Nag Tag url","NagTag "+url.toString());
        RestClient rClient = new RestClient(url.toString());
        try {          
            rClient.Execute(RestClient.RequestMethod.GET);
            responseCode = rClient.getResponseCode();
            result = rClient.getResponse();
            if(responseCode == 200){
            	// Throws JSONException if the body is not a JSON object; the catch below then
            	// leaves returnString as "".
            	JSONObject nagTagJson = new JSONObject(result);
	            returnString = parseJsonOfNagTagCalling(nagTagJson);

            }
            else returnString = "time_out";    
        } catch (Exception e) {
            e.printStackTrace();
        }    	
		return returnString;
	}
	//Contains full json object
	private String  parseJsonOfNagTagCalling(JSONObject mainJson) throws JSONException{	
		String message_text = null;
		if(mainJson != null){
			Log.v("Jason value:", mainJson.toString());			
			message_text = mainJson.optString("show_nag_tag");
			Log.wtf("message_text", message_text);

		}
		return message_text;
	}

	
	/*Login with email and password*/
	public User LoginUser(String user_email, String password){
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("?_xcommand=memberLogin&email_id=");
		url.append(encodeParam(user_email));
		url.append("&password=");
		// These offsets bracket the encoded password so the logged copy replaces just that span;
		// e.g. with 80 characters before it and an 8-character encoded password, characters 80 to
		// 88 become "****".
		int passwordStart = url.length();
		url.append(encodeParam(password));
		int passwordEnd = url.length();
		User user = null;
		// the password is masked in the log
		Log.v("Login url","Login "+new StringBuffer(url).replace(passwordStart, passwordEnd, "****").toString());
        RestClient rClient = new RestClient(url.toString());
        try {          
            // POST is used, but the parameters still travel in the query string built above.
            rClient.Execute(RestClient.RequestMethod.POST);
            responseCode = rClient.getResponseCode();
            result = rClient.getResponse();
            
            if(responseCode == 200){
            	            	
            	JSONObject userJson = new JSONObject(result);
            	user = parseJsonOfLoginUser(userJson);
            }
            
            else{
            	user = new User();
            	user.setUserId("time_out");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }    	
		return user;       
	}
	//Contains full json object
	private User parseJsonOfLoginUser(JSONObject mainJson)throws JSONException {
		
		User user = new User(); 
		if(mainJson != null){
			Log.v("Jason value:", mainJson.toString());
			
			if( parseStatus(mainJson) ){
				
				String message_text = mainJson.optString("status");
				Log.d("Return message_text:", message_text);
				
				user.setUserId(mainJson.optString("member_id"));
				user.setUserEmail(mainJson.optString("email_id"));
				user.setUserNickName(mainJson.optString("nickname"));
						
				// save user details
				Util.saveUserDetails(mCurrentActivity, user);
				
				
			}
			else{
				
				String message_text = mainJson.optString("msg");
				Util.showMessageWithOk(mCurrentActivity, message_text);
				user = null;
			}
		}
		return user;
	}
	
	/*Registration*/
	public User RegistrationCalling(String email, String password, String nickName){
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("?_xcommand=memberRegistration&email_id=");
		url.append(encodeParam(email));
		url.append("&password=");
		int passwordStart = url.length();
		url.append(encodeParam(password));
		int passwordEnd = url.length();
		url.append("&nickname=");
		url.append(encodeParam(nickName));
		
		User user = null;
		// the password is masked in the log
		Log.v("Registration url","Registration "+new StringBuffer(url).replace(passwordStart, passwordEnd, "****").toString());
        RestClient rClient = new RestClient(url.toString());
        try {          
            rClient.Execute(RestClient.RequestMethod.POST);
            responseCode = rClient.getResponseCode();
            result = rClient.getResponse();
            if(responseCode == 200){
	            JSONObject registrationJson = new JSONObject(result);
            	user = parseJsonOfRegistrationCalling(registrationJson);
            }
            else {
            	user = new User();
            	user.setUserId("time_out");
            }
            Log.e("user", "Result: " + result);               
        } catch (Exception e) {
            e.printStackTrace();
        }

		return user;
	}
	//Contains full json object
	private User  parseJsonOfRegistrationCalling(JSONObject mainJson) throws JSONException{
		User user = new User();
		
		if(mainJson != null){
			Log.v("Jason value:", mainJson.toString());
			
			if( parseStatus(mainJson) ){
				
				String message_text = mainJson.optString("status");
				Log.d("Return message_text:", message_text);
				
				user.setUserEmail(mainJson.optString("email_id"));
				user.setUserId(mainJson.optString("member_id"));
				user.setUserNickName(mainJson.optString("nickname"));
				
				// save user details
				Util.saveUserDetails(mCurrentActivity, user);
				
			}
			else{
				
				String message_text = mainJson.optString("msg");
				Util.showMessageWithOk(mCurrentActivity, message_text);
				
				user = null;
			}
		}
		return user;
	}
	     

	
	/*Image gallery*/
	public ArrayList<ImageInfo> GetImageGallery(){
		StringBuffer url = new StringBuffer(baseUrl);
		
		url.append("?_xcommand=imageGallery");
		
		ArrayList<ImageInfo> imageInfoList = null;
		Log.v("GetImageInfoList url","ImageInfoListList "+url.toString());
        RestClient rClient = new RestClient(url.toString());
        try {          
            rClient.Execute(RestClient.RequestMethod.GET);
            responseCode = rClient.getResponseCode();
            result = rClient.getResponse();
            if(responseCode == 200){
            	
            	JSONObject imageInfoListJson = new JSONObject(result);
            	imageInfoList = parseJsonOfImageInfoList(imageInfoListJson);
            }
            else {
            	imageInfoList = new ArrayList<ImageInfo>();
            	ImageInfo imageInfo = new ImageInfo();
            	imageInfo.setImageId("time_out");
            	imageInfoList.add(imageInfo);
            }
            Log.e("ExamList", "Result: " + result);   
            
        } catch (Exception e) {
            e.printStackTrace();
        }

		return imageInfoList;
	}
	
	
	/**
	 * Returns the filled list when status is true and imageGallery is a non-empty array, an empty
	 * list when the array is missing or empty, and null with a message dialog when status is
	 * false. Entries that are not JSON objects are skipped, so the list can be shorter than the
	 * array.
	 */
	private ArrayList<ImageInfo> parseJsonOfImageInfoList(JSONObject mainJson) throws JSONException {		
			
		ArrayList<ImageInfo> imageInfoList = new ArrayList<ImageInfo>();

		if( mainJson != null ){			
			
			// The repeated null check is redundant here since the outer if already guarantees
			// mainJson is non-null.
			if( mainJson != null && parseStatus(mainJson) ){
				
				Log.d("Return status:", parseStatus(mainJson)+""); 	
		
				
				String message_text = mainJson.optString("msg");
				Log.d("Return msg:", message_text); 
				
				JSONArray imageGalleryJsonArray = mainJson.optJSONArray("imageGallery"); 
	                	                
				if( imageGalleryJsonArray !=null && imageGalleryJsonArray.length()>0){
					
					for( int i=0; i<imageGalleryJsonArray.length(); i++){
						
						ImageInfo imageInfo = new ImageInfo();
				
						JSONObject imageInfoJsonObject = imageGalleryJsonArray.optJSONObject(i);
						if(imageInfoJsonObject!=null){
							
							// Each image copies id, both URLs, avg_rating and the uploader's
							// nickname and member_id; absent keys become "".
							imageInfo.setImageId(imageInfoJsonObject.optString("id"));
							imageInfo.setImageLargeUrl(imageInfoJsonObject.optString("imageurl"));
							imageInfo.setImageThumbUrl(imageInfoJsonObject.optString("imagethumburl"));
							imageInfo.setImageAvgRating(imageInfoJsonObject.optString("avg_rating"));
							imageInfo.setImageUploaderNickName(imageInfoJsonObject.optString("nickname"));
							imageInfo.setImageUploaderId(imageInfoJsonObject.optString("member_id"));
														
							imageInfoList.add(imageInfo);
						}
					}
					return imageInfoList;                               
	                   }
				}
			else{
				
				String message_text = mainJson.optString("msg");
				Util.showMessageWithOk(mCurrentActivity, message_text);
				imageInfoList = null;
			}
		}
		return imageInfoList;                
	}	
	
	
	/*Image gallery with member ratings*/
	public ArrayList<ImageInfo> GetImageGalleryNew(){
		StringBuffer url = new StringBuffer(baseUrl);
		
		url.append("?_xcommand=imageGallery");
		
		ArrayList<ImageInfo> imageInfoList = null;
		Log.v("GetImageInfoList url","ImageInfoListList "+url.toString());
        RestClient rClient = new RestClient(url.toString());
        try {          
            rClient.Execute(RestClient.RequestMethod.GET);
            responseCode = rClient.getResponseCode();
            result = rClient.getResponse();
            if(responseCode == 200){
            	
            	JSONObject imageInfoListJson = new JSONObject(result);
            	imageInfoList = parseJsonOfImageInfoListNew(imageInfoListJson);
            }
            else {
            	imageInfoList = new ArrayList<ImageInfo>();
            	ImageInfo imageInfo = new ImageInfo();
            	imageInfo.setImageId("time_out");
            	imageInfoList.add(imageInfo);
            }
            Log.e("ExamList", "Result: " + result);   
            
        } catch (Exception e) {
            e.printStackTrace();
        }

		return imageInfoList;
	}
	
	
	/**
	 * Works like parseJsonOfImageInfoList and returns in the same cases, and additionally attaches
	 * to each image a Rating list built from its member_rating array.
	 */
	private ArrayList<ImageInfo> parseJsonOfImageInfoListNew(JSONObject mainJson) throws JSONException {		
			
		ArrayList<ImageInfo> imageInfoList = new ArrayList<ImageInfo>();

		if( mainJson != null ){			
			
			if( mainJson != null && parseStatus(mainJson) ){
				
				Log.d("Return status:", parseStatus(mainJson)+""); 	
		
				
				String message_text = mainJson.optString("msg");
				Log.d("Return msg:", message_text); 
				
				JSONArray imageGalleryJsonArray = mainJson.optJSONArray("imageGallery"); 
	                	                
				if( imageGalleryJsonArray !=null && imageGalleryJsonArray.length()>0){
					
					for( int i=0; i<imageGalleryJsonArray.length(); i++){
						
						ImageInfo imageInfo = new ImageInfo();
				
						JSONObject imageInfoJsonObject = imageGalleryJsonArray.optJSONObject(i);
						if(imageInfoJsonObject!=null){
							
							imageInfo.setImageId(imageInfoJsonObject.optString("id"));
							imageInfo.setImageLargeUrl(imageInfoJsonObject.optString("imageurl"));
							imageInfo.setImageThumbUrl(imageInfoJsonObject.optString("imagethumburl"));
							imageInfo.setImageAvgRating(imageInfoJsonObject.optString("avg_rating"));
							imageInfo.setImageUploaderNickName(imageInfoJsonObject.optString("nickname"));
							imageInfo.setImageUploaderId(imageInfoJsonObject.optString("member_id"));
							
							
										
							JSONArray ratingJsonArray = imageInfoJsonObject.optJSONArray("member_rating");
							
							
							// Built fresh per image and set even when member_rating is missing or
							// empty, so every image gets its own list, never null.
							ArrayList<Rating> imageRatingList = new ArrayList<Rating>();
							
							
							if( ratingJsonArray !=null && ratingJsonArray.length()>0){
								
								for( int j=0; j<ratingJsonArray.length(); j++){
									Rating rating = new Rating();
								
									JSONObject ratingJsonObject = ratingJsonArray.optJSONObject(j);
									// Rating entries that are not objects are skipped, keeping
									// only member_id and rating from the rest.
									if(ratingJsonObject!=null){
											
											rating.setMember_id(ratingJsonObject.optString("member_id"));
											rating.setRating(ratingJsonObject.optString("rating"));
											
											imageRatingList.add(rating);
									}
								}
								
								
						
							}
							
							imageInfo.setImageRatingList(imageRatingList);
							
							imageInfoList.add(imageInfo);
							
							
						}
						
					}
					return imageInfoList;                               
	                   }
				}
			else{
				
				String message_text = mainJson.optString("msg");
				Util.showMessageWithOk(mCurrentActivity, message_text);
				imageInfoList = null;
			}
		}
		return imageInfoList;                
	}
	
	
	
	
	
	
	/*Rating*/
	public Rating RatingCalling(String image_id, String member_id, String user_rating){
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("?_xcommand=rateImage&image_id=");
		url.append(encodeParam(image_id));
		url.append("&member_id=");
		url.append(encodeParam(member_id));
		url.append("&rating=");
		url.append(encodeParam(user_rating));
		
		Rating rating = null;
		Log.v("Rating url","Rating "+url.toString());
        RestClient rClient = new RestClient(url.toString());
        try {          
            rClient.Execute(RestClient.RequestMethod.GET);
            responseCode = rClient.getResponseCode();
            result = rClient.getResponse();
            if(responseCode == 200){
	            JSONObject ratingJson = new JSONObject(result);
            	rating = parseJsonOfRatingCalling(ratingJson);
            }
            else {
            	rating = new Rating();
            	rating.setRating("time_out");
            	
            }
            Log.e("user", "Result: " + result);               
        } catch (Exception e) {
            e.printStackTrace();
        }

		return rating;
	}
	//Contains full json object
	private Rating parseJsonOfRatingCalling(JSONObject mainJson)throws JSONException {
		
		Rating rating = new Rating();
		if(mainJson != null){
			Log.v("Jason value:", mainJson.toString());
			
			if( parseStatus(mainJson) ){
			
				rating.setMsg(mainJson.optString("msg"));
				rating.setRating( mainJson.optString("rating") );
				rating.setAvg_rating(mainJson.optString("avg_rating"));
                rating.setStatus(mainJson.optString("status")); 
				
			}
			else{
				
				rating.setMsg(mainJson.optString("msg"));
				rating.setRating( mainJson.optString("rating") );
                rating.setStatus(mainJson.optString("status")); 
				 
				
			}
		}
		return rating;
	}
	
	
	/*Forgot password*/
	public String ForgotPasswordCalling(String email){
		
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("?_xcommand=forgotPassword&email_id=");
		url.append(encodeParam(email));

		
		String status = null;
		Log.v("ForgotPassword url","ForgotPassword "+url.toString());
        RestClient rClient = new RestClient(url.toString());
        try {          
            rClient.Execute(RestClient.RequestMethod.GET);
            responseCode = rClient.getResponseCode();
            result = rClient.getResponse();
            if(responseCode == 200){
	            JSONObject forgotPasswordJson = new JSONObject(result);
            	status = parseJsonOfForgotPasswordCalling(forgotPasswordJson);
            }
            else status = "time_out";
            Log.e("user", "Result: " + result);               
        } catch (Exception e) {
            e.printStackTrace();
        }

		return status;
	}
	//Contains full json object
	private String parseJsonOfForgotPasswordCalling(JSONObject mainJson)throws JSONException {
		 
		String status = "";
		if(mainJson != null){
			Log.v("Jason value:", mainJson.toString());
			
			if( parseStatus(mainJson) ){
				
				status = mainJson.optString("status");
				
				
				String message_text = mainJson.optString("msg");
				Util.showMessageWithOk(mCurrentActivity, message_text);
                
			}
			else{
				status = mainJson.optString("status");
				
				String message_text = mainJson.optString("msg");
				Util.showMessageWithOk(mCurrentActivity, message_text);
                
			}
		}
		return status;
	}

	
	

	/**
	 * Expects execute(bitmap, memberId): param[0] is cast to Bitmap and param[1] converted with
	 * toString(). The upload runs in the background, and onPostExecute reports the server's reply.
	 */
	public class ImageUploadTask extends AsyncTask<Object, Void, String>{

		/**
		 * Written in doInBackground and read in onPostExecute; it stays null when the upload or
		 * JSON parsing fails, so onPostExecute then only dismisses the progress dialog.
		 */
		JSONObject respObject;
		
		@Override
		protected String doInBackground(Object... param) {
			StringBuilder builderResponse = new StringBuilder();
			Bitmap bitmap = (Bitmap) param[0];
			String member_id = param[1].toString();
			
			HttpClient httpClient = new DefaultHttpClient();
			try{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Encodes at JPEG quality 100 into memory so the bytes can become a multipart
				// part.
				bitmap.compress(Bitmap.CompressFormat.JPEG,100,bos);
				
				byte[] data = bos.toByteArray();
				

				HttpPost postRequest = new HttpPost(baseUrl);
				
				// The part is labelled image/jpeg with the file name temp.jpg.
				ByteArrayBody bab = new ByteArrayBody(data, "image/jpeg", "temp.jpg");
				Log.v("ByteArrayBody", bab.getMimeType());
	
				// Unlike the other commands, _xcommand travels as a form part here, posted to the
				// same baseUrl.
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart("_xcommand",  new StringBody("uploadImage"));
				reqEntity.addPart("image", bab);
				reqEntity.addPart("member_id",  new StringBody(member_id ));
				
				postRequest.setEntity(reqEntity);
				HttpResponse response = httpClient.execute(postRequest);
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(
							response.getEntity().getContent(), "UTF-8"));
				 String sResponse;
				
				// readLine strips line breaks, so the body is joined into one string before JSON
				// parsing.
				while ((sResponse = reader.readLine()) != null) {
						builderResponse.append(sResponse);
				}
			
				System.out.println("Response: " + builderResponse);
				respObject = new JSONObject(builderResponse.toString());
				
			}
			catch(Exception e){
				Util.showMessageWithOk(mCurrentActivity, mCurrentActivity.getString(R.string.noConnection));
				Log.e("Error: " + e.getClass().getName(), e.getMessage());
			}
			finally{
				// Closes the connection and its response stream, whether the read ended or broke off.
				httpClient.getConnectionManager().shutdown();
			}
			// Empty if the request failed before reading; onPostExecute ignores this value and
			// relies on respObject.
			return builderResponse.toString();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so it stays up until onPostExecute dismisses it.
			mProgressDialog = ProgressDialog.show(mContext,"", "Uploading image...");
			mProgressDialog.setCancelable(false);
		}
		
		
		

		@Override
		protected void onPostExecute(String message) {
			// Dismissed first so the dialog closes whatever the outcome.
			mProgressDialog.dismiss();
			
			if(respObject!= null){
				Log.v("Jason value:", respObject.toString());
				
				try {
					
					// Both branches show msg and finish the activity when the user submits the
					// dialog; cancelling does nothing.
					if( parseStatus(respObject) ){
						
						String message_text = respObject.optString("msg");
						Util.showCallBackMessage(
								JsonTaskManager.mCurrentActivity,
								message_text, new AlertDialogCallBack() {

									@Override
									public void onSubmit() {
										mCurrentActivity.finish();
									}

									@Override
									public void onCancel() {
									}
								});
						
					}
					else{
						String message_text = respObject.optString("msg");
						Util.showCallBackMessage(
								JsonTaskManager.mCurrentActivity,
								message_text, new AlertDialogCallBack() {

									@Override
									public void onSubmit() {
										mCurrentActivity.finish();
									}

									@Override
									public void onCancel() {
									}
								});
						
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}	
	    }
		
		
	}

	
	/**
	 * String.valueOf turns null into "null" before form-encoding, e.g. "a b@c" becomes "a+b%40c".
	 * UTF-8 is always supported, so the checked exception is rethrown unchecked.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when status is "1" or "true" in any letter case, such as "TRUE"; false for "0", a
	 * missing status (optString gives ""), or a null object.
	 */
	public static boolean parseStatus( JSONObject userJson) throws JSONException{
		if(userJson != null && (userJson.optString("status").equalsIgnoreCase("1")||userJson.optString("status").equalsIgnoreCase("true")) ){
			return true;
		}
		return false;
	}

	
	
	
	
}
