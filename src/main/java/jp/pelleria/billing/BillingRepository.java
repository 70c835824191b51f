/*
 * Runs the client side of an in-app purchase. It records the chosen bonus and session cookie,
 * starts a purchase through BillingManager and handles its callbacks, posts the signed purchase to
 * the payment server, and reports outcomes to a BillingCompleteListener. State passes between
 * these steps only through SharedPreferences keys. saveSelection writes per-product "selected"
 * keys, reservePurchase copies them once into per-order "reserved" keys, and
 * commitReservedPurchase copies those into the per-order keys that verifyPurchase sends. After a
 * successful result, finishPurchase deletes the per-order keys. setListener must be called before
 * any callback arrives, because the listener is used without a null check.
 */
package jp.pelleria.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.List;

import jp.talrolor.support.ApiUrls;
import jp.talrolor.support.BasicAuthInterceptor;
import jp.talrolor.support.BuildFlags;

/**
 * 支払処理のクライアント
 */
public final class BillingRepository implements BillingListener {
    private final SharedPreferences prefs;
    private final BillingManager client;
    /**
     * Time in milliseconds of the last accepted startPurchase call; it is 0 until the first call,
     * so the throttle lets that call through.
     */
    private long lastPurchaseTime;
    private BillingCompleteListener mBillingCompleteListener;

    public BillingRepository(Application application, SharedPreferences sp) {
        client = new BillingManager(application);
        prefs = sp;
        this.client.setBillingListener(this);
    }

    private String getCookieStringKey(String id) {
        return "cookieString_" + id;
    }

    private String getReservedBonusIdKey(String id) {
        return "reservedBonusId_" + id;
    }

    private String getReservedCookieStringKey(String id) {
        return "reservedCookieString_" + id;
    }

    private String getSelectedBonusIdKey(String id) {
        return "selectedBonusId_" + id;
    }

    private String getSelectedCookieStringKey(String id) {
        return "selectedCookieString_" + id;
    }

    /**
     * Ends an order with the given result. A successful result consumes the purchase through the
     * client and removes the order's reserved cookie, reserved bonus, order cookie and the bonus
     * stored under the bare order id. Any other result leaves those keys in place. The listener is
     * told the result either way, except when the order id is null.
     */
    @SuppressLint("ApplySharedPref")
    private void finishPurchase(Purchase purchase, PaymentResult result) {
        String id = purchase.getOrderId();
        if (id == null) {
            return;
        }

        if (result.isSuccessful()) {
            client.consumePurchase(purchase);

            String reservedCookieKey = getReservedCookieStringKey(id);
            String orderCookieKey = getCookieStringKey(id);

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(reservedCookieKey);
            editor.remove(getReservedBonusIdKey(id));
            editor.remove(orderCookieKey);
            editor.remove(id);
            // commit() writes to storage before returning, unlike apply(), which is why the
            // ApplySharedPref lint is suppressed on these methods.
            editor.commit();
        }

        mBillingCompleteListener.onPaymentResult(result);
    }

    /**
     * Sends the purchase to the payment server and turns the reply into a PaymentResult for
     * finishPurchase. It returns without calling the listener when the order id is null, or when
     * neither a per-order cookie nor a stored "appToken" exists.
     */
    private void verifyPurchase(Purchase purchase) {
        String chargeId = purchase.getOrderId();
        if (chargeId == null) {
            return;
        }

        String cookieStr = prefs.getString(getCookieStringKey(chargeId), null);
        // With no per-order cookie, the session header is built from the stored app token, e.g.
        // token abc gives "appToken=abc".
        if (cookieStr == null) {
            String appToken = prefs.getString("appToken", null);
            if (appToken == null) {
                return;
            }
            cookieStr = "appToken=" + appToken;
        }

        // Only the purchase's first product is used to look up the selected bonus.
        String pId = purchase.getProducts().get(0);
        int bonusId = prefs.getInt(getSelectedBonusIdKey(pId), 0);
        // The bonus is resolved as the value committed under the bare order id, else the product's
        // selected bonus, else 0. For example, a committed 5 is still sent after the selection
        // changes to 7.
        int bonusId2 = prefs.getInt(chargeId, bonusId); // 今回の課金の時のみ有効

        Log.d("BILLING", chargeId + " => " + bonusId2);

        // A new Retrofit instance is built for each verification, with Gson for the response body
        // and the RxJava adapter that lets requestPayment return an Observable.
        Retrofit.Builder builder = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(retrofit2.adapter.rxjava.RxJavaCallAdapterFactory.create()).baseUrl(ApiUrls.getBaseUrl());
        // Debug builds use an OkHttp client carrying BasicAuthInterceptor; other builds use
        // Retrofit's default client.
        if (BuildFlags.isDebugBuild()) {
            builder.client(new OkHttpClient.Builder().addInterceptor(new BasicAuthInterceptor()).build());
        }
        Retrofit retrofit = builder.build();
        PaymentApi api = retrofit.create(PaymentApi.class);
        // The request runs on an IO thread and its result is delivered on the Android main thread,
        // so finishPurchase and the listener run there.
        api.requestPayment(cookieStr, purchase.getOriginalJson(), purchase.getSignature(), bonusId2)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(body -> {
                    Log.d("BillingRepository", "決済結果のサーバーへの送信終了");

                    // A reply with success false maps to Failed; success true maps to SuccessOOAP
                    // when isOutOfAppPurchase is set, otherwise Success. A network or parsing
                    // error becomes InvalidPayment instead.
                    PaymentResult result = PaymentResult.Failed;
                    if (body.isSuccess()) {
                        result = body.isOutOfAppPurchase ? PaymentResult.SuccessOOAP : PaymentResult.Success;
                    }

                    finishPurchase(purchase, result);
                }, error -> finishPurchase(purchase, PaymentResult.InvalidPayment));
    }

    /**
     * Copies the current selection for the purchase's product into per-order reserved keys, once
     * per order. A stored reserved bonus (any value other than the -1 default) makes later calls
     * return without writing, so the first selection seen for an order wins.
     */
    @SuppressLint("ApplySharedPref")
    private void reservePurchase(Purchase purchase) {
        String id = purchase.getOrderId();
        if (id == null) {
            return;
        }

        String reservedBonusKey = getReservedBonusIdKey(id);
        int reservedId = prefs.getInt(reservedBonusKey, -1);
        if (reservedId != -1) {
            return; // 予約済み
        }

        // The bonus falls back from the product's selected bonus to the global "bonusId" key, then
        // to 0.
        int bonusId = prefs.getInt("bonusId", 0);
        String pId = purchase.getProducts().get(0);
        bonusId = prefs.getInt(getSelectedBonusIdKey(pId), bonusId);

        pId = purchase.getProducts().get(0);
        String curCookie = prefs.getString(getSelectedCookieStringKey(pId), null);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(reservedBonusKey, bonusId);
        // A null selected cookie makes putString act like remove, leaving no reserved cookie for
        // this order.
        editor.putString(getReservedCookieStringKey(id), curCookie);
        editor.commit();
    }

    /**
     * Maps a Play Billing response code to the result shown to the listener; ITEM_ALREADY_OWNED is
     * reported as InProgress, and every unlisted code becomes UnknownError.
     */
    private PaymentResult toPaymentResult(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                return PaymentResult.Success;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return PaymentResult.UserCanceled;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return PaymentResult.InProgress;
            default:
                return PaymentResult.UnknownError;
        }
    }

    /**
     * Moves the reserved values into the per-order keys that verifyPurchase reads, falling back
     * whenever a key is absent. The bonus comes from the reserved key, then the product's
     * selection, then global "bonusId", then 0. The cookie comes from the reserved key, then the
     * selection, then none.
     */
    @SuppressLint("ApplySharedPref")
    private void commitReservedPurchase(Purchase purchase) {
        String chargeId = purchase.getOrderId();
        if (chargeId == null) {
            return;
        }

        int bonusId = prefs.getInt("bonusId", 0);
        String pId = purchase.getProducts().get(0);
        bonusId = prefs.getInt(getSelectedBonusIdKey(pId), bonusId);
        // 送信したボーナスIDを取得。なければ選択ボーナスID
        int bonusId2 = prefs.getInt(getReservedBonusIdKey(chargeId), bonusId);

        pId = purchase.getProducts().get(0);
        String curCookie = prefs.getString(getSelectedCookieStringKey(pId), null);
        curCookie = prefs.getString(getReservedCookieStringKey(chargeId), curCookie);

        SharedPreferences.Editor editor = prefs.edit();
        // The bonus is stored with the bare order id as its key, which is the key verifyPurchase
        // reads and finishPurchase removes.
        editor.putInt(chargeId, bonusId2); // 今回の支払い時のみ有効な、送信済みのボーナスID
        editor.putString(getCookieStringKey(chargeId), curCookie);
        editor.commit();
    }

    /**
     * Stores the buyer's choice per product before a purchase starts. A positive bonus is saved;
     * zero or a negative value clears both the product's bonus and the global "bonusId", so later
     * reads fall back to 0. The current "cookieString" is copied alongside, and if it is null the
     * product's cookie key is removed.
     */
    @SuppressLint("ApplySharedPref")
    private void saveSelection(int bonusId, String chargeNo) {
        String currentCookie = prefs.getString("cookieString", null);
        String bonusKey = getSelectedBonusIdKey(chargeNo);
        String cookieKey = getSelectedCookieStringKey(chargeNo);

        SharedPreferences.Editor editor = prefs.edit();
        if (bonusId > 0) {
            editor.putInt(bonusKey, bonusId);
        } else {
            editor.remove("bonusId");
            editor.remove(bonusKey);
        }
        editor.putString(cookieKey, currentCookie);
        editor.commit();
    }

    /**
     * A missing purchase or any non-OK code is reported at once through toPaymentResult; only a
     * present purchase with an OK code goes on to server verification.
     */
    @Override
    public void onPurchaseFinished(Purchase purchase, int responseCode) {
        if (purchase == null || responseCode != BillingClient.BillingResponseCode.OK) {
            mBillingCompleteListener.onPaymentResult(toPaymentResult(responseCode));
            return;
        }

        verifyPurchase(purchase);
    }

    /**
     * Does nothing for a null purchase; otherwise the order's reserved values become its committed
     * values.
     */
    @Override
    public void onPurchaseSaved(Purchase purchase) {
        if (purchase == null) {
            return;
        }
        commitReservedPurchase(purchase);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, final List<Purchase> purchases) {
        // Non-OK results and null or empty lists return without notifying the listener; each
        // non-null purchase then gets its reservation.
        if (billingResult == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d("Billing", "onPurchasesStart " + billingResult);
            return;
        }
        if (purchases == null || purchases.isEmpty()) {
            return;
        }

        for (Purchase purchase : purchases) {
            if (purchase != null) {
                reservePurchase(purchase);
            }
        }
    }

    /**
     * A successful consume is reported as the product found by the purchase's first product id,
     * and that Product is null if no registered product has the id. A failed consume is only
     * logged.
     */
    @Override
    public void onConsumeFinished(Purchase purchase, BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Product p = Product.Companion.findByProductId(purchase.getProducts().get(0));
            mBillingCompleteListener.onProductPurchased(p);
        } else {
            Log.d("Billing", "consume finished. " + billingResult.getResponseCode() + ":" + billingResult.getDebugMessage());
        }
    }

    /**
     * Starts a purchase for the product numbered chargeNo. The bonus choice is saved first, so the
     * per-product keys are written before the purchase is launched.
     */
    public void startPurchase(Activity activity, String chargeNo, int bonusId) {
        long t = System.currentTimeMillis();
        // Calls under 1000 ms after the last accepted one are dropped: if a call was accepted at
        // 5000, a call at 5800 is ignored and one at 6000 goes through.
        if (this.lastPurchaseTime > 0 && t < this.lastPurchaseTime + 1000) {
            return; // 連続呼び出しを一定時間制限
        }
        this.lastPurchaseTime = t;

        // String.valueOf yields the product id, such as "jp.pjbox.product3" for number "3", or the
        // text "null" when no product has that number.
        String sku = String.valueOf(Product.Companion.findByNumber(chargeNo));

        this.saveSelection(bonusId, sku);
        this.client.launchPurchase(activity, sku);
    }

    public void disconnect() {
        client.disconnect();
    }

    public void setListener(BillingCompleteListener callback) {
        mBillingCompleteListener = callback;
    }

    public void close() {
        client.close();
    }
}
