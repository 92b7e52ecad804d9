package com.galtario;

import android.app.Application;

import com.mikandi.android.kandibilling.KandiBillingClient;

/** 
 * Entry point of the application used to initialize KandiBillingClient object.
 *
 */
public class MainApplication extends Application{

	private static final int appId = 0;
    private static final String appSecret = "YOUR_APP_SECRET";
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Initialized once at process start, before any activity calls getInstance.
		KandiBillingClient.init(this, appId, appSecret);
		
		System.out.println("call MainApplication");
	}
}
