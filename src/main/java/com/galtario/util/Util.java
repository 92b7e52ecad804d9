package com.galtario.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Patterns;

import com.galtario.dto.ImageInfo;
import com.galtario.dto.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * What the app keeps on the device (the no-ads flag, the hint flag, the member and the gallery) and
 * the message dialogs shared by the screens.
 */
public class Util {

	private static final String PREFS = "galtario";
	private static final String IN_APP = "in_app";
	private static final String TUTORIAL = "tutorial";
	private static final String USER_ID = "user_id";
	private static final String USER_EMAIL = "user_email";
	private static final String USER_NICKNAME = "user_nickname";
	private static final String GALLERY = "gallery";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** True once the no-ads purchase is saved. */
	public static boolean fetchInApp(Context context) {
		return getPrefs(context).getBoolean(IN_APP, false);
	}

	public static void saveInApp(Context context, boolean inApp) {
		getPrefs(context).edit().putBoolean(IN_APP, inApp).commit();
	}

	/** True until the hint overlay has been shown and saved false. */
	public static boolean fetchTutorial(Context context) {
		return getPrefs(context).getBoolean(TUTORIAL, true);
	}

	public static void saveTutorial(Context context, boolean tutorial) {
		getPrefs(context).edit().putBoolean(TUTORIAL, tutorial).commit();
	}

	/** The logged-in member, or null when none is stored. */
	public static User fetchUserDetails(Context context) {
		SharedPreferences prefs = getPrefs(context);
		if (!prefs.contains(USER_ID)) {
			return null;
		}
		User user = new User();
		user.setUserId(prefs.getString(USER_ID, null));
		user.setUserEmail(prefs.getString(USER_EMAIL, null));
		user.setUserNickName(prefs.getString(USER_NICKNAME, null));
		return user;
	}

	public static void saveUserDetails(Context context, User user) {
		getPrefs(context).edit().putString(USER_ID, user.getUserId())
				.putString(USER_EMAIL, user.getUserEmail())
				.putString(USER_NICKNAME, user.getUserNickName()).commit();
	}

	/** The gallery as last saved, ratings included, or null when none is stored. */
	@SuppressWarnings("unchecked")
	public static ArrayList<ImageInfo> fetchGallery(Context context) {
		String saved = getPrefs(context).getString(GALLERY, null);
		if (saved == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
					Base64.decode(saved, Base64.DEFAULT)));
			return (ArrayList<ImageInfo>) in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void saveGallery(Context context, ArrayList<ImageInfo> imageInfoList) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(imageInfoList);
			out.close();
			getPrefs(context).edit().putString(GALLERY,
					Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT)).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Shows the message with an OK button, on the activity's UI thread. */
	public static void showMessageWithOk(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(activity).setMessage(message)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	/** Shows the message; OK calls onSubmit and cancelling the dialog calls onCancel. */
	public static void showCallBackMessage(final Activity activity, final String message,
			final AlertDialogCallBack callBack) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(activity).setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								callBack.onSubmit();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								callBack.onCancel();
							}
						}).show();
			}
		});
	}

	public static boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
