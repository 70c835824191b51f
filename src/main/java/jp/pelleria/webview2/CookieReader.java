/*
 * Reads the WebView cookie store's cookies for a given URL.
 */
package jp.pelleria.webview2;

import android.webkit.CookieManager;

public final class CookieReader {
  public String getCookie(String urlStr) {
    CookieManager manager = CookieManager.getInstance();
    return manager.getCookie(urlStr);
  }
}
