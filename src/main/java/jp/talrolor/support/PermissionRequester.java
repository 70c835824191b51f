/*
 * Requests the notification permission at most once, remembering each asked permission as a false
 * flag in the given SharedPreferences.
 */
package jp.talrolor.support;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

public final class PermissionRequester {
  public static final Companion Companion = new Companion();
  private final AppCompatActivity activity;
  private final SharedPreferences prefs;

  public static final class Companion {
    private Companion() {
    }
  }

  public PermissionRequester(AppCompatActivity activity, SharedPreferences sp) {
    this.activity = activity;
    this.prefs = sp;
  }

  private final String permissionKey(String permission) {
    // For example POST_NOTIFICATIONS is stored under
    // PermissionManager_android.permission.POST_NOTIFICATIONS.
    return "PermissionManager_" + permission;
  }

  private final boolean hasPermission(String permission) {
    return this.activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  private final boolean shouldAsk(String permission) {
    // A missing key defaults to true, meaning the permission has not been asked yet.
    return this.prefs.getBoolean(permissionKey(permission), true);
  }

  // Asks only once per permission; the flag is cleared before the request.
  private final void requestIfNeeded(String permission) {
    if (hasPermission(permission) || !shouldAsk(permission)) {
      return;
    }
    markAsked(permission);
    String[] permissions = {permission};
    // The result arrives in the activity's onRequestPermissionsResult with request code 10001.
    this.activity.requestPermissions(permissions, 10001);
  }

  private final void markAsked(String permission) {
    this.prefs.edit().putBoolean(permissionKey(permission), false).apply();
  }

  public final void requestNotificationPermission() {
    // Below API 33 the notification permission is not a runtime permission, so nothing is asked.
    if (Build.VERSION.SDK_INT >= 33) {
      requestIfNeeded("android.permission.POST_NOTIFICATIONS");
    }
  }
}
