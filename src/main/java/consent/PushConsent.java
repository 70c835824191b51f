package consent;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import jp.dalravik.AppBase;

public final class PushConsent {
    private PushConsent() {
    }

    /**
     * True when the user allows notifications: before API 33 they are allowed unless turned off
     * in the system, from 33 on the POST_NOTIFICATIONS permission must be granted.
     */
    public static boolean isGranted() {
        Context context = AppBase.getContext();
        if (context == null) {
            return false;
        }
        return Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }
}
