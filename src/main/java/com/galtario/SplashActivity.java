/*
 * Shows a splash screen that fades in a credit image, switching it to a Spanish variant when the
 * device language is Spanish, and opens the home page after a three-second wait on a background
 * thread. The activity finishes itself once the home page starts. onDestroy interrupts the wait
 * and dismisses the ad library's floating view, which the library's initialisation in onCreate
 * pairs with.
 */
package com.galtario;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.iinmobi.adsdklib.AdSdk;

public class SplashActivity extends Activity {

	private Thread splashTread;
	private ImageView iv_developedBy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdSdk.initSdk(this);
		setContentView(R.layout.splash_layout);

		Resources res = getResources();
		Log.v("Language:", res.getConfiguration().locale.getDisplayLanguage());

		iv_developedBy = (ImageView) findViewById(R.id.iv_developedBy);

		// getDisplayLanguage names the language in the default locale's own language, so a Spanish
		// device yields "español"; case is ignored.
		if (res.getConfiguration().locale.getDisplayLanguage()
				.equalsIgnoreCase("español")) {
			iv_developedBy.setImageResource(R.drawable.developedby_es);
		}

		Animation animationFadeIn = AnimationUtils.loadAnimation(this,
				R.anim.fadein);

		// The 2.5-second fade ends before the 3-second wait, so the finished image stays on screen
		// for about half a second.
		animationFadeIn.setDuration(2500);

		splashTread = new Thread() {

			private long _splashTime = 3000;

			@Override
			public void run() {
				try {
					// wait needs the thread's own monitor, which this block holds; without it wait
					// throws IllegalMonitorStateException.
					synchronized (this) {
						wait(_splashTime);
						goToHomePageActivity();

					}
				} catch (InterruptedException ex) {
				}
			}
		};
		splashTread.start();

		iv_developedBy.startAnimation(animationFadeIn);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void goToHomePageActivity() {
		Intent intent = new Intent(SplashActivity.this, HomePageActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving before the wait ends interrupts it, so the home page is not opened.
		splashTread.interrupt();
		AdSdk.dismissFloat(this);
	}

}
