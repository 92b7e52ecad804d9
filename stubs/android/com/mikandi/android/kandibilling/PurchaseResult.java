/*
 * Stand-in for the MiKandi billing SDK's purchase result, which no package registry serves.
 */
package com.mikandi.android.kandibilling;

public class PurchaseResult {

	private final boolean successful;
	private final String foreignInAppPurchaseId;

	PurchaseResult(boolean successful, String foreignInAppPurchaseId) {
		this.successful = successful;
		this.foreignInAppPurchaseId = foreignInAppPurchaseId;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public String getForeignInAppPurchaseId() {
		return foreignInAppPurchaseId;
	}
}
