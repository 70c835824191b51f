/*
 * Captures the display size and the window's visible frame once, at construction, so later
 * rotation or keyboard changes are not reflected.
 */
package jp.talrolor.support;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;

public class ScreenMetrics {
  private DisplayMetrics metrics;
  private Point screenSize = new Point();
  private Rect visibleFrame = new Rect();

  public ScreenMetrics(Activity activity) {
    Display display = activity.getWindowManager().getDefaultDisplay();
    display.getSize(this.screenSize);
    // The visible frame excludes areas covered by system bars and the soft keyboard, so it can be
    // smaller than the display size.
    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(this.visibleFrame);
    this.metrics = new DisplayMetrics();
    this.metrics.setToDefaults();
  }

  public int visibleHeight() {
    return this.visibleFrame.height();
  }

  public int visibleWidth() {
    return this.visibleFrame.width();
  }

  public int screenWidth() {
    return this.screenSize.x;
  }
}
