/*
 * Passes a method code, URL, optional JSON body and two listeners to k_2. The shorter constructor
 * derives the code from whether jsonRequest is null. The t() override returns a header map.
 */
package jp.pelleria.webview;

import android.util.Base64;

import d.a.a.p;
import d.a.a.w.k_2;

import e.a0.c.i_2;

import java.util.HashMap;
import java.util.Map;

import jp.talrolor.support.BuildFlags;

import org.json.JSONObject;

public final class AuthJsonRequest extends k_2 {
   public AuthJsonRequest(int method, String url, JSONObject jsonRequest, p.b_2<JSONObject> listener, p.a errorListener) {
      super(method, url, jsonRequest, listener, errorListener);
   }

   // GET without a body, POST with one
   public AuthJsonRequest(String url, JSONObject jsonRequest, p.b_2<JSONObject> listener, p.a errorListener) {
      this(jsonRequest == null ? 0 : 1, url, jsonRequest, listener, errorListener);
   }

   @Override
   public Map<String, String> t() {
      HashMap headers = new HashMap();
      // Only non-prod builds get headers: a JSON Content-Type and a Basic Authorization value
      // encoded with Base64 flag 2 (NO_WRAP). Production builds get an empty map.
      if (BuildFlags.companion.isNotProd()) {
         byte[] bytes = ":".getBytes(e.g0.c_2.b);
         i_2.e(bytes, "this as java.lang.String).getBytes(charset)");
         String auth = i_2.l("Basic ", Base64.encodeToString(bytes, 2));
         headers.put("Content-Type", "application/json; charset=utf-8");
         headers.put("Authorization", auth);
      }

      return headers;
   }
}
