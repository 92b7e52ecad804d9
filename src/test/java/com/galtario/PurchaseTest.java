/*
 * Checks the no-ads purchase on InAppPurchaseActivity against the billing client in stubs, which
 * answers unpaid unless answerPaidForTest(true) was called. buy taps the buy button, checks the
 * purchase request and returns the request's own extras as a RESULT_OK answer, so
 * checkPurchaseResult sees the sku. Whether Util.fetchInApp then turns true depends on the paid
 * flag.
 */
package com.galtario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galtario.util.Util;
import com.mikandi.android.kandibilling.KandiBillingClient;
import com.reporo.android.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PurchaseTest extends AppTestBase {

	private InAppPurchaseActivity buy() {
		InAppPurchaseActivity purchase = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
		purchase.findViewById(R.id.btn_buy).performClick();
		IntentForResult request = shadowOf(purchase).getNextStartedActivityForResult();
		// The purchase asks for a result with request code 111 for sku "no_ad" at price 99.
		assertEquals(111, request.requestCode);
		assertEquals("no_ad", request.intent.getStringExtra("sku"));
		assertEquals(99, request.intent.getIntExtra("price", 0));
		// Copying the request's extras into the result gives the billing client the sku it builds
		// a purchase id from.
		shadowOf(purchase).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(request.intent));
		return purchase;
	}

	@Test
	public void buyingFromTheUnpaidStoreLeavesTheAdsOn() {
		InAppPurchaseActivity purchase = buy();
		assertFalse(Util.fetchInApp(purchase));
		// Unpaid, the flag stays false and a newly built home page still fills its ad view, whose
		// text fetchNewAd sets to "Advertisement".
		assertEquals("Advertisement", ((AdView) Robolectric.buildActivity(HomePageActivity.class).setup().get()
				.findViewById(R.id.ad)).getText().toString());
	}

	@Test
	public void aPaidPurchaseSavesTheNoAdsFlag() {
		KandiBillingClient.answerPaidForTest(true);
		InAppPurchaseActivity purchase = buy();
		assertTrue(Util.fetchInApp(purchase));
	}

	@Test
	public void aPaidAnswerWithoutResultDataChangesNothing() {
		KandiBillingClient.answerPaidForTest(true);
		InAppPurchaseActivity purchase = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
		purchase.findViewById(R.id.btn_buy).performClick();
		IntentForResult request = shadowOf(purchase).getNextStartedActivityForResult();
		// A cancelled result with no data leaves the no-ads flag false even though the client
		// would answer paid.
		shadowOf(purchase).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertFalse(Util.fetchInApp(purchase));
	}
}
