/*
 * Covers the splash screen, the home page and the ad views. The splash tests wait on the real
 * clock for the application's next started activity, and after leaving early they join the
 * splash's private "splashTread" field. The home tests check the bold button faces, the ad
 * placeholder text, the empty ad once no-ads is stored, and the intent each home button starts.
 */
package com.galtario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.ImageView;

import com.galtario.util.Util;
import com.reporo.android.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTestBase {

	@Test
	public void splashOpensHomeAfterThreeSecondsAndFinishes() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(R.drawable.developedby,
				shadowOf(((ImageView) splash.findViewById(R.id.iv_developedBy)).getDrawable()).getCreatedFromResId());
		long start = System.nanoTime();
		Intent[] next = new Intent[1];
		// The assignment inside the condition keeps the started intent once it appears, since
		// getNextStartedActivity removes it from the queue.
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// 2.5 s is a lower bound for the three-second splash delay that leaves slack for timing.
		assertTrue(System.nanoTime() - start >= 2_500_000_000L);
		assertEquals(HomePageActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void leavingTheSplashEarlyOpensNoHomePage() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		splash.get().onBackPressed();
		// Back followed by the full pause, stop and destroy sequence ends the splash before its
		// wait is over.
		splash.pause().stop().destroy();
		Thread wait = ReflectionHelpers.getField(splash.get(), "splashTread");
		// Joining the splash thread for up to 5 s lets any start it would make happen before the
		// check below.
		wait.join(5000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "es")
	public void splashShowsTheSpanishCreditOnASpanishLocale() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView developedBy = splash.findViewById(R.id.iv_developedBy);
		assertEquals(R.drawable.developedby_es, shadowOf(developedBy.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void homeShowsFourBoldButtonsAndFetchesAnAd() {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		for (int id : new int[] { R.id.btn_gallery, R.id.btn_uploadImage, R.id.btn_noAdsImage, R.id.btn_more }) {
			Typeface face = ((Button) home.findViewById(id)).getTypeface();
			// A typeface weight of 700 is bold.
			assertEquals(700, face.getWeight());
		}
		assertEquals("Gallery", ((Button) home.findViewById(R.id.btn_gallery)).getText().toString());
		assertEquals("Advertisement", ((AdView) home.findViewById(R.id.ad)).getText().toString());
	}

	@Test
	public void noScreenFetchesAnAdOnceNoAdsIsBought() {
		// The no-ads flag is stored before any screen is built, since screens read it when
		// created.
		Util.saveInApp(RuntimeEnvironment.getApplication(), true);
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		// The ad view stays empty, since fetchNewAd sets the only text it ever shows.
		assertEquals("", ((AdView) home.findViewById(R.id.ad)).getText().toString());
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		assertEquals("", ((AdView) gallery.findViewById(R.id.ad)).getText().toString());
	}

	@Test
	public void homeButtonsOpenTheirScreens() {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.btn_gallery).performClick();
		assertEquals(GalleryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.btn_noAdsImage).performClick();
		assertEquals(InAppPurchaseActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.btn_more).performClick();
		Intent more = shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewerActivity.class.getName(), more.getComponent().getClassName());
		// The more button passes the nag-screen address to WebViewerActivity as the "URL" extra.
		assertEquals("http://app.example/nagscreen/nag_screen.php?device_type=A&project_id=5", more.getStringExtra("URL"));
		// Each click queued exactly one start, so an empty queue shows no button opened more than
		// one screen.
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
