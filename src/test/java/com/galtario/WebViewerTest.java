/*
 * Opens WebViewerActivity with the nag-screen address as its "URL" extra. It checks that the
 * WebView loads exactly that address with JavaScript, DOM storage and built-in zoom turned on, and
 * that both the header's back control and the back key finish the activity.
 */
package com.galtario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebViewerTest extends AppTestBase {

	private static final String URL = "http://app.example/nagscreen/nag_screen.php?device_type=A&project_id=5";

	private WebViewerActivity open() {
		Intent intent = new Intent().putExtra("URL", URL);
		return Robolectric.buildActivity(WebViewerActivity.class, intent).setup().get();
	}

	@Test
	public void loadsTheUrlExtraWithTheScreensSettings() {
		WebView webView = open().findViewById(R.id.wv_scanresult);
		// The shadow records the last URL given to the WebView, so this confirms the extra is
		// loaded unchanged.
		assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getDomStorageEnabled());
		assertTrue(webView.getSettings().getBuiltInZoomControls());
	}

	@Test
	public void backButtonFinishes() {
		WebViewerActivity viewer = open();
		ViewGroup header = viewer.findViewById(R.id.rl_header);
		// The back control is reached as the first child of rl_header, so changing that layout's
		// child order changes what this click hits.
		header.getChildAt(0).performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void backKeyFinishes() {
		WebViewerActivity viewer = open();
		// Calling onKeyDown directly exercises the activity's own key handling for the back key.
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(viewer.isFinishing());
	}
}
