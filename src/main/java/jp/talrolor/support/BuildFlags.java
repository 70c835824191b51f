/*
 * Holds build-time switches; the environment is fixed to Prod, so isNotProd, useHttp and
 * isDebugBuild all return false.
 */
package jp.talrolor.support;

public final class BuildFlags {
  public static final Companion Companion = new Companion();

  public static final class Companion {
    private Companion() {
    }

    public final ApiUrls.Environment getEnvironment() {
      return ApiUrls.Environment.Prod;
    }

    public final boolean isNotProd() {
      // Every other flag derives from this comparison, so changing getEnvironment flips them
      // together.
      return getEnvironment() != ApiUrls.Environment.Prod;
    }

    /**
     * Plain http outside production only.
     */
    public final boolean useHttp() {
      return isNotProd();
    }
  }

  public static final boolean isDebugBuild() {
    return BuildFlags.Companion.isNotProd();
  }
}
