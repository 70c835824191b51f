package jp.talrolor.support;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.pjbox.R;

public final class LoadingIndicator {
  private final RelativeLayout container;
  private final ImageView animationView;

  /**
   * Either view may be missing from the layout; each method checks for null instead of failing.
   */
  public LoadingIndicator(Activity activity) {
    this.container = activity.findViewById(R.id.loadingLayout);
    this.animationView = activity.findViewById(R.id.loadingAnimation);
    startAnimation();
  }

  private final void startAnimation() {
    ImageView imageView = this.animationView;
    Drawable background = imageView == null ? null : imageView.getBackground();
    if (background instanceof AnimationDrawable) {
      AnimationDrawable animationDrawable = (AnimationDrawable) background;
      // Forces looping however the drawable was declared.
      animationDrawable.setOneShot(false);
      animationDrawable.start();
    }
  }

  public final void hide() {
    RelativeLayout relativeLayout = this.container;
    if (relativeLayout != null) {
      // 8 is View.GONE.
      relativeLayout.setVisibility(8);
    }
  }

  public final boolean isShowing() {
    RelativeLayout relativeLayout = this.container;
    // 0 is View.VISIBLE.
    return relativeLayout != null && relativeLayout.getVisibility() == 0;
  }

  public final void show() {
    RelativeLayout relativeLayout = this.container;
    if (relativeLayout != null) {
      // Raised so it draws over its sibling views.
      relativeLayout.bringToFront();
      relativeLayout.setVisibility(0);
    }
    startAnimation();
  }
}
