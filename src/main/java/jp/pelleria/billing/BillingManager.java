/*
 * Runs purchases and consumption through the billing library's client and reports each step to one
 * BillingListener. Every operation goes through whenConnected, which connects first when needed. A
 * purchase looks up the product's details, then launches the billing flow; the flow's outcome
 * arrives later in onPurchasesUpdated, which reports each purchase as saved and then finished. The
 * listener must be set before any operation, since every path calls it directly.
 */
package jp.pelleria.billing;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * Drives the billing library's client and reports every step to one BillingListener.
 */
public final class BillingManager implements PurchasesUpdatedListener {
    /**
     * Built with this object as its purchases listener, so every flow result comes back to
     * onPurchasesUpdated.
     */
    private final BillingClient billingClient;
    private BillingListener billingListener;

    public BillingManager(Application application) {
        billingClient = BillingClient.newBuilder(application).setListener(this).build();
    }

    public void setBillingListener(BillingListener listener) {
        billingListener = listener;
    }

    /** Runs the task once the client is connected; a failed connection ends the purchase. */
    private void whenConnected(Runnable task) {
        // When already connected, the task runs at once on the calling thread.
        if (billingClient.isReady()) {
            task.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    task.run();
                } else {
                    // This also applies to a consume whose connection fails: it gets
                    // onPurchaseFinished with a null purchase, not onConsumeFinished.
                    billingListener.onPurchaseFinished(null, billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /** Looks up the product's details, then starts the billing flow for it. */
    public void launchPurchase(Activity activity, String sku) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();
        whenConnected(() -> billingClient.queryProductDetailsAsync(params, (result, details) -> {
            // An OK lookup with no details is reported as ITEM_UNAVAILABLE; any other code is
            // passed on as it is. For example, an unknown sku that returns OK with an empty list
            // reports ITEM_UNAVAILABLE.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null || details.isEmpty()) {
                billingListener.onPurchaseFinished(null, result.getResponseCode() == BillingClient.BillingResponseCode.OK
                        ? BillingClient.BillingResponseCode.ITEM_UNAVAILABLE : result.getResponseCode());
                return;
            }
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(details.get(0))
                            .build()))
                    .build();
            // Only one product is queried, so the first details entry is the one bought.
            BillingResult launched = billingClient.launchBillingFlow(activity, flowParams);
            // A successful launch reports nothing here; the outcome comes through
            // onPurchasesUpdated.
            if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                billingListener.onPurchaseFinished(null, launched.getResponseCode());
            }
        }));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The raw update is always forwarded first, whatever its result.
        billingListener.onPurchasesUpdated(billingResult, purchases);
        // A cancelled or failed flow, or an OK result with no purchase list, ends in a single
        // onPurchaseFinished with a null purchase.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            billingListener.onPurchaseFinished(null, billingResult.getResponseCode());
            return;
        }
        for (Purchase purchase : purchases) {
            // Each purchase is saved before it is reported as finished.
            billingListener.onPurchaseSaved(purchase);
            billingListener.onPurchaseFinished(purchase, BillingClient.BillingResponseCode.OK);
        }
    }

    public void consumePurchase(Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // The consume result and token go to onConsumeFinished together with the purchase they
        // belong to.
        whenConnected(() -> billingClient.consumeAsync(params,
                (result, token) -> billingListener.onConsumeFinished(purchase, result, token)));
    }

    public void disconnect() {
        billingClient.endConnection();
    }

    /** Ends the connection for good, when the activity goes away. */
    public void close() {
        disconnect();
    }
}
