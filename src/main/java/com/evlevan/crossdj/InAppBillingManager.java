package com.evlevan.crossdj;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdjhero.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The in-app products and what Play billing reports about them: which are owned, their prices,
 * and the purchase flow, whose result comes back through handleActivityResult. A pack counts as
 * bought only when billing reports it owned, or reports "full_features", the bundle of every pack,
 * owned.
 */
public class InAppBillingManager {

    private static final String TAG = "InAppBillingManager";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int PURCHASE_REQUEST_CODE = 10001;
    private static final String FULL_FEATURES_SKU = "full_features";

    /**
     * Set for the non-free package: the store is hidden, MIDI control kept and no ads shown. It
     * buys no pack.
     */
    public static boolean FULL_APP = false;
    /**
     * Whether billing answered; the store closes when it did not.
     */
    public static boolean IS_SUPPORTED = false;
    /**
     * Every product by SKU, in store order.
     */
    public static final Map<String, InAppDesc> inAppInformation = new LinkedHashMap<String, InAppDesc>();
    private static final Set<String> ownedSkus = Collections.synchronizedSet(new HashSet<String>());

    public interface InAppBillingListener {
        void onSuccessTransaction(String sku);
    }

    private final Context context;
    private final InAppBillingService billingService = new InAppBillingService();
    private final Set<InAppBillingListener> listeners = new CopyOnWriteArraySet<InAppBillingListener>();
    private String currency;
    private double totalPrice;

    public InAppBillingManager(Context context) {
        this.context = context;
        addProduct(FULL_FEATURES_SKU, R.string.inapp_full_features_title, R.string.inapp_full_features_desc, 0);
        addProduct("automix", R.string.inapp_automix_title, R.string.inapp_automix_desc, 0);
        addProduct("sampler", R.string.inapp_sampler_title, R.string.inapp_sampler_desc, 0);
        addProduct("unlimited_record", R.string.inapp_unlimited_record_title, R.string.inapp_unlimited_record_desc, 0);
        addProduct("key_lock", R.string.inapp_key_lock_title, R.string.inapp_key_lock_desc, 0);
        addProduct("advanced_audio", R.string.inapp_advanced_audio_title, R.string.inapp_advanced_audio_desc, 0);
        addProduct("fx_pack_delayfilter", R.string.inapp_fx_pack_delayfilter_title, R.string.inapp_fx_pack_delayfilter_desc, R.drawable.picto_essential_fx);
        addProduct("fx_pack_beat", R.string.inapp_fx_pack_beat_title, R.string.inapp_fx_pack_beat_desc, R.drawable.picto_beats_fx);
        addProduct("fx_pack_morphing", R.string.inapp_fx_pack_morphing_title, R.string.inapp_fx_pack_morphing_desc, R.drawable.picto_morph_fx);
        addProduct("unlimited_tracks", R.string.inapp_unlimited_tracks_title, R.string.inapp_unlimited_tracks_desc, 0);
        addProduct("stop_pub", R.string.inapp_stop_pub_title, R.string.inapp_stop_pub_desc, 0);

        IS_SUPPORTED = billingService.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP)
                == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
        queryInventory();
    }

    /**
     * No store background exists for the products (0); every product's popup shows the one offer image.
     */
    private static void addProduct(String sku, int titleResId, int descResId, int logoResId) {
        inAppInformation.put(sku, new InAppDesc(sku, titleResId, descResId, logoResId, 0, R.drawable.commercial_popup_offer));
    }

    /**
     * Asks billing for the owned SKUs and the products' prices. Blocks on a real billing service,
     * so it belongs off the UI thread once the app runs.
     */
    public void queryInventory() {
        if (!IS_SUPPORTED) {
            return;
        }
        final Bundle purchases = billingService.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        final ArrayList<String> owned = purchases.getStringArrayList(InAppBillingService.INAPP_PURCHASE_ITEM_LIST);
        if (purchases.getInt(InAppBillingService.RESPONSE_CODE) == InAppBillingService.BILLING_RESPONSE_RESULT_OK && owned != null) {
            synchronized (ownedSkus) {
                ownedSkus.clear();
                ownedSkus.addAll(owned);
            }
        }

        final Bundle query = new Bundle();
        query.putStringArrayList(InAppBillingService.ITEM_ID_LIST, new ArrayList<String>(inAppInformation.keySet()));
        final Bundle details = billingService.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        final ArrayList<String> detailsList = details.getStringArrayList(InAppBillingService.DETAILS_LIST);
        if (details.getInt(InAppBillingService.RESPONSE_CODE) != InAppBillingService.BILLING_RESPONSE_RESULT_OK || detailsList == null) {
            return;
        }
        double total = 0;
        for (String json : detailsList) {
            try {
                final JSONObject skuDetails = new JSONObject(json);
                final InAppDesc inAppDesc = inAppInformation.get(skuDetails.getString("productId"));
                if (inAppDesc != null) {
                    inAppDesc.setInAppPrice(skuDetails.getString("price"));
                    currency = skuDetails.getString("price_currency_code");
                    if (!FULL_FEATURES_SKU.equals(inAppDesc.getSku())) {
                        total += skuDetails.getLong("price_amount_micros") / 1000000.0;
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "Unreadable product details: " + json);
            }
        }
        totalPrice = total;
    }

    public static boolean isPackPurchased(String sku) {
        return ownedSkus.contains(sku) || ownedSkus.contains(FULL_FEATURES_SKU);
    }

    public static boolean shouldDisplayAds() {
        return !FULL_APP && !isPackPurchased("stop_pub");
    }

    /**
     * Starts billing's purchase screen for sku from activity. When billing refuses, nothing starts.
     */
    public void buyInapp(String sku, Activity activity) {
        final Bundle buyIntentBundle = billingService.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
        final int response = buyIntentBundle.getInt(InAppBillingService.RESPONSE_CODE);
        final PendingIntent pendingIntent = buyIntentBundle.getParcelable(InAppBillingService.BUY_INTENT);
        if (response != InAppBillingService.BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
            Log.w(TAG, "Purchase of " + sku + " refused by billing, response " + response);
            return;
        }
        try {
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Could not start the purchase of " + sku, e);
        }
    }

    /**
     * True for the result of a purchase screen. A completed purchase is not taken from the result:
     * billing is asked again what is owned, and listeners hear each newly owned SKU on the calling
     * (UI) thread.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }
        final int response = data == null ? InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED
                : data.getIntExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            Log.d(TAG, "Purchase cancelled or failed, response " + response);
            return true;
        }
        final Set<String> ownedBefore;
        synchronized (ownedSkus) {
            ownedBefore = new HashSet<String>(ownedSkus);
        }
        queryInventory();
        final Set<String> ownedNow;
        synchronized (ownedSkus) {
            ownedNow = new HashSet<String>(ownedSkus);
        }
        ownedNow.removeAll(ownedBefore);
        for (String sku : ownedNow) {
            for (InAppBillingListener listener : listeners) {
                listener.onSuccessTransaction(sku);
            }
        }
        return true;
    }

    public void registerInAppBillingListener(InAppBillingListener listener) {
        listeners.add(listener);
    }

    public void unRegisterInAppBillingListener(InAppBillingListener listener) {
        listeners.remove(listener);
    }

    /**
     * ISO 4217 code of the store prices, null before billing gave one.
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Sum of the prices of every product except "full_features", in currency units.
     */
    public double getTotalPrice() {
        return totalPrice;
    }
}
