/*
 * Callbacks that BillingRepository implements for a finished purchase with its response code, a
 * saved purchase, a batch of purchase updates, and the result of consuming a purchase.
 */
package jp.pelleria.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingListener {
    void onPurchaseFinished(Purchase purchase, int responseCode);

    void onPurchaseSaved(Purchase purchase);

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list);

    void onConsumeFinished(Purchase purchase, BillingResult billingResult, String purchaseToken);
}
