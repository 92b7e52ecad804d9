/*
 * Stand-in for the MiKandi billing client, which no package registry serves and whose store
 * cannot be reached here. A purchase starts a request for the store's result, and every result
 * answers unpaid: only a test's own call to answerPaidForTest makes it answer paid.
 */
package com.mikandi.android.kandibilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class KandiBillingClient {

	public static final String ACTION_PURCHASE = "com.mikandi.android.kandibilling.PURCHASE";

	private static KandiBillingClient instance;
	private static boolean answerPaid = false;

	private final int appId;

	private KandiBillingClient(int appId) {
		this.appId = appId;
	}

	public static void init(Context context, int appId, String appSecret) {
		instance = new KandiBillingClient(appId);
	}

	public static KandiBillingClient getInstance() {
		return instance;
	}

	/** For tests only: makes later purchase results answer paid (true) or unpaid (false). */
	public static void answerPaidForTest(boolean paid) {
		answerPaid = paid;
	}

	public void purchase(Activity activity, String sku, String description, int price,
			int requestCode) {
		Intent intent = new Intent(ACTION_PURCHASE);
		intent.putExtra("app_id", appId);
		intent.putExtra("sku", sku);
		intent.putExtra("description", description);
		intent.putExtra("price", price);
		activity.startActivityForResult(intent, requestCode);
	}

	public PurchaseResult checkPurchaseResult(Intent data) {
		if (!answerPaid) {
			return new PurchaseResult(false, null);
		}
		return new PurchaseResult(true, data.getStringExtra("sku") + "-" + System.currentTimeMillis());
	}
}
