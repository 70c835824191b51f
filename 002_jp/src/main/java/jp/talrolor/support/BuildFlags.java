package jp.talrolor.support;

public final class BuildFlags {
  public static final Companion Companion = new Companion();

  public static final class Companion {
    private Companion() {
    }

    /**
     * Always Prod, so isNotProd and isDebugBuild always return false.
     */
    public final AppEnvironment.Environment2 getEnvironment() {
      return AppEnvironment.Environment2.Prod;
    }

    public final boolean isNotProd() {
      return getEnvironment() != AppEnvironment.Environment2.Prod;
    }
  }

  public static final boolean isDebugBuild() {
    return BuildFlags.Companion.isNotProd();
  }
}
