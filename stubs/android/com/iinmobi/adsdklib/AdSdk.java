/*
 * Stand-in for the iinmobi ad SDK, which no package registry serves. It shows no floating ad: it
 * only logs the calls the app makes.
 */
package com.iinmobi.adsdklib;

import android.app.Activity;
import android.util.Log;

public class AdSdk {

	public static void initSdk(Activity activity) {
		Log.v("AdSdk", "initSdk " + activity.getClass().getSimpleName());
	}

	public static void dismissFloat(Activity activity) {
		Log.v("AdSdk", "dismissFloat " + activity.getClass().getSimpleName());
	}
}
