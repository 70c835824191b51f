/*
 * OkHttp interceptor that adds a fixed Authorization header to every outgoing request before
 * passing it down the chain.
 */
package jp.talrolor.support;

import okhttp3.Response;

import java.io.IOException;

public final class BasicAuthInterceptor implements okhttp3.Interceptor {
  private String credentials;

  public BasicAuthInterceptor(String basicAuth) {
    credentials = basicAuth;
  }

  public BasicAuthInterceptor() {
    // Uses the Basic header value built from an empty user name and password.
    this(okhttp3.Credentials.basic("", ""));
  }

  @Override
  public Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
    Response proceed = chain.proceed(chain.request().newBuilder().addHeader("Authorization", this.credentials).build());
    return proceed;
  }
}
