/*
 * A zt-zip name mapper that drops an entry, by returning null, when its path contains __MACOSX/,
 * .DS_Store or Thumbs.db anywhere.
 */
package jp.talrolor.support;

import org.zeroturnaround.zip.NameMapper;

public class MacOsJunkFilter implements NameMapper {
  private static final NameMapper INSTANCE = new MacOsJunkFilter();

  public String map(String s) {
    if (!s.contains("__MACOSX/") && !s.contains(".DS_Store") && !s.contains("Thumbs.db")) {
      return s;
    }
    return null;
  }

  static NameMapper getInstance() {
    return INSTANCE;
  }
}
