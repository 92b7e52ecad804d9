/*
 * Shows the page whose address arrives in the "URL" intent extra inside a WebView with JavaScript,
 * DOM storage and zoom on and caching off. Links are followed inside the same view, and a progress
 * bar is hidden once a page finishes loading. A banner ad is fetched only when Util.fetchInApp
 * returns false. A Spanish device gets a Spanish header image. The back button and back key both
 * just finish the activity.
 */
package com.galtario;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galtario.util.Util;
import com.reporo.android.ads.AdView;

public class WebViewerActivity extends Activity {

	private String url = null;
	private WebView wv_scanResult = null;
	private ProgressBar pr_loading = null;
	private Typeface custom_font;
	private RelativeLayout rl_header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_layout);

		// The launching intent must carry extras with a "URL" string, since both the extras and
		// the value are used without a null check.
		url = (String) getIntent().getExtras().get("URL");

		Log.d("URL", url);

		if (Util.fetchInApp(this) == false) {
			AdView ad = (AdView) findViewById(R.id.ad);
			// fetch a new ad
			ad.fetchNewAd();
		}

		setupViews();
	}

	private void setupViews() {
		pr_loading = (ProgressBar) findViewById(R.id.pb_loading);
		wv_scanResult = (WebView) findViewById(R.id.wv_scanresult);
		custom_font = Typeface.createFromAsset(getAssets(), "fonts/corbel.ttf");
		rl_header = (RelativeLayout) findViewById(R.id.rl_header);

		Resources res = getResources();

		if (res.getConfiguration().locale.getDisplayLanguage()
				.equalsIgnoreCase("español")) {
			rl_header.setBackgroundResource(R.drawable.more_header_es);
		}

		wv_scanResult.setVisibility(View.VISIBLE);
		wv_scanResult.getSettings().setBuiltInZoomControls(true);
		// No-cache mode together with clearing history and cache below makes each load fetch the
		// page afresh.
		wv_scanResult.getSettings().setCacheMode(
				WebSettings.LOAD_NO_CACHE);
		wv_scanResult.getSettings().setDomStorageEnabled(true);
		wv_scanResult.clearHistory();
		wv_scanResult.clearCache(true);

		wv_scanResult.getSettings().setJavaScriptEnabled(true);
		wv_scanResult.getSettings().setSupportZoom(true);
		wv_scanResult.getSettings().setUseWideViewPort(true);
		wv_scanResult.getSettings().setLoadWithOverviewMode(true);
		wv_scanResult.loadUrl(url);
		wv_scanResult.setWebViewClient(new MyWebViewClient());
	}

	public void onBackBtnClicked(View v) {
		startHomeActivity();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key event is still passed to the superclass below after finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startHomeActivity();
		}

		return super.onKeyDown(keyCode, event);
	}

	private void startHomeActivity() {
		finish();
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Loading the link here and returning true keeps navigation inside this view rather
			// than handing it to another app.
			wv_scanResult.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// the default handling cancels the load on certificate errors
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			System.out.println(">>>>>>>>>>>>>>onPageFinished>>>>>>>>>>>>>>>>>> ");

			// The bar is only ever hidden, so it stays hidden for later pages opened from links.
			pr_loading.setVisibility(View.GONE);

		}

	}
}
