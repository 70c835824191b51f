package jp.talrolor.support;

import g.d0;

import java.io.IOException;

/**
 * Adds the stored value as the Authorization header to every request that passes through.
 */
public final class BasicAuthInterceptor implements g.v {
  private String credentials;

  public BasicAuthInterceptor(String basicAuth) {
    credentials = basicAuth;
  }

  public BasicAuthInterceptor() {
    this(g.n.a("", ""));
  }

  @Override
  public d0 a(g.v.a chain) throws IOException {
    d0 proceed = chain.d(chain.h().g().a("Authorization", this.credentials).b());
    return proceed;
  }
}
