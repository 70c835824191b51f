package jp.talrolor.support;

import i.a.a.a;

public class MacOsJunkFilter implements a {
  private static final a INSTANCE = new MacOsJunkFilter();

  /**
   * Returns null for macOS or Windows metadata entries, otherwise the name unchanged.
   */
  public String a(String s) {
    if (!s.contains("__MACOSX/") && !s.contains(".DS_Store") && !s.contains("Thumbs.db")) {
      return s;
    }
    return null;
  }

  static a getInstance() {
    return INSTANCE;
  }
}
