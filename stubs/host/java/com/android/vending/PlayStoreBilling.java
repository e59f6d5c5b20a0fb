// Stand-in for the Play Store's in-app billing service (it cannot run here): the IInAppBillingService that
// Checkout binds to, bound through Robolectric. It answers unpaid: nothing is owned until a test's own call
// completes a purchase, and every purchase it makes is unsigned.
package com.android.vending;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

public class PlayStoreBilling extends IInAppBillingService.Stub {
    public static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    final Application application;
    final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    /** Owned purchases' data, by purchase token. */
    final Map<String, JSONObject> owned = new LinkedHashMap<>();
    int orders = 0;

    PlayStoreBilling(Application application) {
        this.application = application;
    }

    /** Makes Checkout's bind intent reach a new store for this application. */
    public static PlayStoreBilling install(Application application) {
        PlayStoreBilling store = new PlayStoreBilling(application);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayStoreBilling.class.getName()), store);
        return store;
    }

    public void addProduct(String sku, String title, String description, String price, long priceMicros, String currency) {
        try {
            catalog.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                    .put("description", description).put("price", price).put("price_amount_micros", priceMicros)
                    .put("price_currency_code", currency));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The purchase screen's answer when the user pays: the product becomes owned. */
    public Intent pay(String sku) {
        try {
            String token = "token-" + (++orders);
            JSONObject purchase = new JSONObject().put("orderId", "order-" + orders)
                    .put("packageName", application.getPackageName()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", "").put("purchaseToken", token);
            owned.put(token, purchase);
            return answer(OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The purchase screen's answer when the user cancels, or when the product is already owned. */
    public Intent answer(int response) {
        return new Intent().putExtra("RESPONSE_CODE", response);
    }

    public boolean owns(String sku) {
        for (JSONObject purchase : owned.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                return true;
            }
        }
        return false;
    }

    static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // The Play Store service also answers OK for "subs"; this stub answers 3 for every type
        // except "inapp".
        return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            if (catalog.containsKey(sku)) {
                details.add(catalog.get(sku).toString());
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // The Play Store service answers 7 for a product that is already owned; this stub gives a
        // buy intent again and does not check.
        if (!catalog.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (JSONObject purchase : owned.values()) {
                skus.add(purchase.optString("productId"));
                data.add(purchase.toString());
                signatures.add("");
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    /**
     * The Play Store service supports purchase history from API version 6; this stub always
     * answers 3.
     */
    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return BILLING_UNAVAILABLE;
    }
}
