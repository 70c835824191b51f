/*
 * Receives each refreshed Firebase messaging token, logs it, and passes it to Adjust only when
 * push consent is granted.
 */
package jp.pelleria.support;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.google.firebase.messaging.FirebaseMessagingService;

import consent.PushConsent;

import jp.dalravik.AppBase;

public final class FirebaseIIdService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    Log.i(TAG, "updated pushToken=" + token);
    // Without consent the token is logged but not sent to Adjust.
    if (PushConsent.isGranted()) {
      Adjust.setPushToken(token, AppBase.getContext().getApplicationContext());
    }
  }

  private static final String TAG = FirebaseIIdService.class.getSimpleName();
}
