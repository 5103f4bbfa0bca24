// Stand-in for the Google Play Billing library (com.android.billingclient.api), which is not
// served by Maven Central and needs the Play Store: only the members SubsActivity calls.

package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in store: it connects, knows every product it is asked about (one offer, the price
 * from {@link #prices} or {@link #DEFAULT_PRICE}), holds no purchase, and a purchase flow ends
 * without one (unpaid, USER_CANCELED). Only code in this package, that is a test, can change
 * that: {@link #paid} makes purchase flows succeed, {@link #purchases} holds the purchases.
 * Answers come on the main thread, as the library's do.
 */
public class BillingClient {
    static final String DEFAULT_PRICE = "0.99 USD";

    /** Test-only: when true, a purchase flow ends with a purchase. */
    static boolean paid = false;
    /** Test-only: the purchases the store holds. */
    static final List<Purchase> purchases = new ArrayList<>();
    /** Test-only: prices by product id. */
    static final Map<String, String> prices = new HashMap<>();
    /** Test-only: the parameters of the last purchase flow. */
    static BillingFlowParams lastBillingFlowParams = null;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(final BillingClientStateListener listener) {
        handler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * The params are not read: every held purchase is returned whatever product type is asked for,
     * whereas the library answers with purchases of that type only.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> list;
        synchronized (purchases) {
            list = new ArrayList<>(purchases);
        }
        handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            String price = prices.get(product.productId);
            list.add(new ProductDetails(product.productId, "offer-" + product.productId,
                    price != null ? price : DEFAULT_PRICE));
        }
        handler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    /**
     * The activity argument is ignored and no purchase screen appears, whereas the library shows
     * the Play purchase screen over that activity.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastBillingFlowParams = params;
        if (!paid || params.productDetailsParamsList.isEmpty()) {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return new BillingResult(BillingResponseCode.OK);
        }
        try {
            JSONArray ids = new JSONArray();
            for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList) {
                ids.put(p.productDetails.getProductId());
            }
            JSONObject json = new JSONObject()
                    .put("orderId", "stand-in." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productIds", ids)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false);
            final Purchase purchase = new Purchase(json.toString(), "");
            synchronized (purchases) {
                // An update replaces the subscription that the old token names.
                if (params.subscriptionUpdateParams != null) {
                    removePurchase(params.subscriptionUpdateParams.oldPurchaseToken);
                }
                purchases.add(purchase);
            }
            final List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list));
            return new BillingResult(BillingResponseCode.OK);
        } catch (JSONException e) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (purchases) {
            Purchase old = removePurchase(params.purchaseToken);
            if (old != null) {
                try {
                    JSONObject json = new JSONObject(old.getOriginalJson()).put("acknowledged", true);
                    purchases.add(new Purchase(json.toString(), ""));
                    code = BillingResponseCode.OK;
                } catch (JSONException e) {
                    purchases.add(old);
                    code = BillingResponseCode.DEVELOPER_ERROR;
                }
            }
        }
        final int responseCode = code;
        handler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(responseCode)));
    }

    private static Purchase removePurchase(String purchaseToken) {
        Iterator<Purchase> iterator = purchases.iterator();
        while (iterator.hasNext()) {
            Purchase p = iterator.next();
            if (p.getPurchaseToken().equals(purchaseToken)) {
                iterator.remove();
                return p;
            }
        }
        return null;
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here. In the library it enables pending purchases, and build() throws if it
         * was not called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Accepts a null listener, whereas the library's build() throws for one.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }
}
