package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Adjust SDK (ad attribution, not rebuilt here): it logs what it is given under
 * the tag "Adjust".
 */
public final class Adjust {
    private Adjust() {
    }

    public static void setPushToken(String token, Context context) {
        Log.i("Adjust", "setPushToken " + token);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent " + event);
    }
}
