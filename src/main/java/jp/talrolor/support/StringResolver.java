/*
 * Looks up string resources by name at run time, returning the key or a given default when no
 * resource has that name.
 */
package jp.talrolor.support;

import android.content.Context;
import android.content.res.Resources;

public final class StringResolver {
  private final Context context;

  public StringResolver(Context context) {
    this.context = context;
  }

  private final int getResourceId(String key) {
    return this.context.getResources().getIdentifier(key, "string", this.context.getPackageName());
  }

  public final String get(String key) {
    // For example get("currency") returns "currency" itself when the app defines no such string.
    return getOrDefault(key, key);
  }

  /**
   * An unknown key gives id 0, which getString rejects with NotFoundException, so defaultValue is
   * returned.
   */
  public final String getOrDefault(String key, String defaultValue) {
    try {
      return this.context.getResources().getString(getResourceId(key));
    } catch (Resources.NotFoundException e) {
      return defaultValue;
    }
  }
}
