package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play Billing library's client (a billing service, not rebuilt here),
 * with the library's names and response codes. There is no store: it answers unpaid, so a billing
 * flow ends with USER_CANCELED and no purchase, unless a test has handed in purchases through
 * handInPurchases. A delivered purchase stays owned until it is consumed.
 */
public final class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    private static final List<Purchase> handedIn = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    /** Owned product id to purchase token. */
    private final Map<String, String> owned = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the next billing flow ends with these purchases instead of unpaid. */
    public static synchronized void handInPurchases(Purchase... purchases) {
        Collections.addAll(handedIn, purchases);
    }

    private static synchronized List<Purchase> takeHandedIn() {
        List<Purchase> taken = new ArrayList<>(handedIn);
        handedIn.clear();
        return taken;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId));
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.productDetails.isEmpty()) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "no product details");
        }
        String productId = params.productDetails.get(0).getProductId();
        if (owned.containsKey(productId)) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, productId + " is owned");
        }
        List<Purchase> purchases = takeHandedIn();
        for (Purchase purchase : purchases) {
            for (String id : purchase.getProducts()) {
                owned.put(id, purchase.getPurchaseToken());
            }
        }
        // The flow's outcome arrives later, as it does when the user leaves the store's screen.
        handler.post(() -> {
            if (purchases.isEmpty()) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "unpaid"), null);
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        boolean found = owned.values().remove(token);
        responseListener.onConsumeResponse(found
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned"), token);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
