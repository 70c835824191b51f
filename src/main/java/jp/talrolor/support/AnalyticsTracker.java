/*
 * Reports referral and purchase events to Adjust and Firebase Analytics. trackReferral reads
 * tracking ids from a referrer URL's query string, and trackPurchase maps a product's price to
 * fixed Adjust event tokens and Firebase revenue events; both pass the user id as the Adjust
 * callback parameter user_id.
 */
package jp.talrolor.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import jp.pelleria.billing.Product;

public class AnalyticsTracker {
  private static void sendAdjustEvent(String eventId, int revenue, String payload, Context context) {
    // A null or empty token, as extractAdjustId gives when no id is found, skips the event.
    if (isAdjustEnabled() && !TextUtils.isEmpty(eventId)) {
      Log.d("sendMatchedEvent", "token: " + eventId);
      AdjustEvent adjustEvent = new AdjustEvent(eventId);
      if (revenue > 0) {
        // The currency code comes from the currency string resource; StringResolver returns the
        // key itself when that resource is missing.
        adjustEvent.setRevenue(revenue, getLocalizedString("currency", context));
      }
      adjustEvent.addCallbackParameter("user_id", payload);
      Adjust.trackEvent(adjustEvent);
    }
  }

  public static boolean isAdjustEnabled() {
    // The literal is non-empty, so this always returns true.
    return !TextUtils.isEmpty("YOUR_ADJUST_APP_TOKEN");
  }

  private static void sendFirebaseEvent(Context context, String event) {
    if (event == null || event.isEmpty()) {
      return;
    }
    Log.d("sendMatchedEvent", "event: " + event);
    FirebaseAnalytics.getInstance(context).logEvent(event, null);
  }

  private static String getLocalizedString(String key, Context context) {
    return new StringResolver(context).get(key);
  }

  private static String extractPartyTrackId(String url) {
    String par = Uri.parse(url).getQueryParameter("partyTrackId");
    if (par != null) {
      return par;
    }
    return "";
  }

  private static void sendRevenueEvent(Context context, int revenue) {
    if (revenue > 0) {
      // A revenue of 730 logs earn_virtual_currency and p730, each with value 730; zero or
      // negative revenue logs nothing.
      String event = "p" + revenue;
      Log.d("sendMatchedEvent", "event: " + event);
      Bundle params = new Bundle();
      params.putLong("value", revenue);
      FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(context);
      tracker.logEvent("earn_virtual_currency", params);
      tracker.logEvent(event, params);
    }
  }

  public static String getInstallReferrer(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString("installReferrer", "");
  }

  // Falls back to a six-character partyTrackId when no adjustId is present.
  private static String extractAdjustId(String url) {
    Uri uri = Uri.parse(url);
    // A substring test on the whole URL; if adjustId appears but not as a query parameter, null is
    // returned.
    if (url.contains("adjustId")) {
      return uri.getQueryParameter("adjustId");
    }
    String id = extractPartyTrackId(url);
    // For example partyTrackId=ab12cd gives ab12cd, while a five-character or missing id gives
    // null.
    if (id.length() == 6) {
      return id;
    }
    return null;
  }

  public static boolean isTrackingEnabled() {
    return true;
  }

  public static boolean isDebugLogging() {
    return false;
  }

  public static void trackReferral(Context context, String referrer, String userId) {
    String partyTrackId = extractPartyTrackId(referrer);
    if (isDebugLogging() && !partyTrackId.isEmpty()) {
      Log.d("sendMatchedEvent", "event: " + partyTrackId);
    }
    sendAdjustEvent(extractAdjustId(referrer), 0, userId, context);
    // The partyTrackId itself becomes the Firebase event name; an empty one is dropped by
    // sendFirebaseEvent.
    sendFirebaseEvent(context, partyTrackId);
  }

  public static void trackPurchase(Context context, Product product, String userId) {
    if (product != null) {
      sendAdjustEvent("8vgirf", product.getPrice(), userId, context);
      sendAdjustEvent("uhqkin", 0, userId, context);
      // A price of 730 sends three Adjust events, a price of 500 only the first two.
      if (product.getPrice() >= 730) {
        sendAdjustEvent("ysb6oe", 0, userId, context);
      }
      sendRevenueEvent(context, product.getPrice());
    }
  }
}
