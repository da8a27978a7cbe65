/*
 * Stand-in for Play Billing 1.x (com.android.billingclient:billing, not served here). A plain
 * billing stand-in that answers unpaid: it connects, answers product queries from
 * stubs/products.json, holds no purchase history and completes no purchase, unless a test's own
 * call records one (recordPurchase) or completes one (completePurchase). Listeners are answered on
 * the main thread, as the real client does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    /**
     * Holds only four of the real client's response codes, so codes such as BILLING_UNAVAILABLE or
     * ERROR are never given here.
     */
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }

    public @interface SkuType {
        String SUBS = "subs";
    }

    static final File PRODUCTS = new File("stubs", "products.json");
    private static final List<Purchase> history = new ArrayList<Purchase>();
    private static BillingClient lastBuilt;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, while the real builder needs it to bind to the Play Store's billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            lastBuilt = new BillingClient(listener);
            return lastBuilt;
        }
    }

    /**
     * Always reports OK and never calls onBillingServiceDisconnected, unlike the real client,
     * which can fail to bind or can lose the service.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        connected = true;
        main.post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /**
     * skuType is ignored, so every recorded purchase comes back whatever its type, while the real
     * query returns only that type's history.
     */
    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener responseListener) {
        final int code = connected ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        final List<Purchase> purchases;
        synchronized (history) {
            purchases = connected ? new ArrayList<Purchase>(history) : null;
        }
        main.post(new Runnable() {
            public void run() {
                responseListener.onPurchaseHistoryResponse(code, purchases);
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        int code = connected ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        List<SkuDetails> found = null;
        if (connected) {
            try {
                found = products(params.getSkuType(), params.getSkusList());
            } catch (Exception e) {
                code = BillingResponse.ITEM_UNAVAILABLE;
            }
        }
        final int answer = code;
        final List<SkuDetails> details = found;
        main.post(new Runnable() {
            public void run() {
                responseListener.onSkuDetailsResponse(answer, details);
            }
        });
    }

    /** Opens the store's flow; the stand-in's buyer pays nothing, so the flow ends cancelled. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        try {
            if (products(params.getSkuType(), Collections.singletonList(params.getSku())).isEmpty()) {
                return BillingResponse.ITEM_UNAVAILABLE;
            }
        } catch (Exception e) {
            return BillingResponse.ITEM_UNAVAILABLE;
        }
        deliver(BillingResponse.USER_CANCELED, null);
        return BillingResponse.OK;
    }

    /** A test's own call: the store holds this purchase in the user's history. */
    public static void recordPurchase(Purchase purchase) {
        synchronized (history) {
            history.add(purchase);
        }
    }

    /** A test's own call: forgets every recorded purchase. */
    public static void clearPurchases() {
        synchronized (history) {
            history.clear();
        }
    }

    /** A test's own call: the buyer completes this purchase in the last client's flow. */
    public static void completePurchase(Purchase purchase) {
        recordPurchase(purchase);
        lastBuilt.deliver(BillingResponse.OK, Collections.singletonList(purchase));
    }

    private void deliver(final int code, final List<Purchase> purchases) {
        main.post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(code, purchases);
            }
        });
    }

    private static List<SkuDetails> products(String type, List<String> skus) throws Exception {
        JSONArray all = new JSONArray(new String(Files.readAllBytes(PRODUCTS.toPath()), "UTF-8"));
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (int i = 0; i < all.length(); i++) {
            SkuDetails details = new SkuDetails(all.getJSONObject(i).toString());
            if (details.getType().equals(type) && skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        return found;
    }
}
