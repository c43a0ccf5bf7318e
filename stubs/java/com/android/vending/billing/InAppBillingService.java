// Stand-in for Google Play in-app billing (the Play Store's billing service, API version 3), which is not
// available off-device. It answers as for a user who has paid for nothing: no item owned, no store details,
// every purchase request refused as cancelled. Nothing in the app can make it paid.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class InAppBillingService {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	/** getPurchases: ArrayList of the owned SKUs. */
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	/** getSkuDetails: ArrayList of JSON objects with productId, price, price_amount_micros, price_currency_code. */
	public static final String DETAILS_LIST = "DETAILS_LIST";
	/** getBuyIntent: the PendingIntent of the purchase screen, present only with RESULT_OK. */
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String ITEM_ID_LIST = "ITEM_ID_LIST";

	/** SKUs reported as owned. Empty in the app; only tests add to it, through their OwnedItems in this package. */
	static final Set<String> ownedItems = Collections.synchronizedSet(new HashSet<String>());

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return BILLING_RESPONSE_RESULT_OK;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		final Bundle result = new Bundle();
		result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		synchronized (ownedItems) {
			result.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>(ownedItems));
		}
		return result;
	}

	/** No store is reachable, so no item has details or a price. */
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		final Bundle result = new Bundle();
		result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		result.putStringArrayList(DETAILS_LIST, new ArrayList<String>());
		return result;
	}

	/** Every purchase is refused as cancelled, with no purchase screen. */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		final Bundle result = new Bundle();
		result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
		return result;
	}
}
