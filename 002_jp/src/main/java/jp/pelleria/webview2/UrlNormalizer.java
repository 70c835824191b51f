package jp.pelleria.webview2;

import android.webkit.CookieManager;

public final class UrlNormalizer {
  /**
   * Returns the cookie header the WebView holds for this URL, or null when it has none.
   */
  public String getCookie2(String urlStr) {
    CookieManager manager = CookieManager.getInstance();
    return manager.getCookie(urlStr);
  }
}
