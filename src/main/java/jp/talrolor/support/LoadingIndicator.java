/*
 * Controls a loading overlay found by id in the activity layout, raising it above other views and
 * looping its frame animation. Every method tolerates either view being missing.
 */
package jp.talrolor.support;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.pjbox.R;

public final class LoadingIndicator {
  private final RelativeLayout container;
  private final ImageView animationView;

  public LoadingIndicator(Activity activity) {
    this.container = activity.findViewById(R.id.loadingLayout);
    this.animationView = activity.findViewById(R.id.loadingAnimation);
    startAnimation();
  }

  private final void startAnimation() {
    Drawable background = this.animationView == null ? null : this.animationView.getBackground();
    // Only an AnimationDrawable background is animated; setOneShot(false) makes it loop rather
    // than stop on the last frame.
    if (background instanceof AnimationDrawable) {
      AnimationDrawable animationDrawable = (AnimationDrawable) background;
      animationDrawable.setOneShot(false);
      animationDrawable.start();
    }
  }

  public final void hide() {
    if (this.container != null) {
      this.container.setVisibility(View.GONE);
    }
  }

  public final boolean isShowing() {
    // INVISIBLE counts as not showing, just like GONE or a missing layout.
    return this.container != null && this.container.getVisibility() == View.VISIBLE;
  }

  public final void show() {
    if (this.container != null) {
      // bringToFront places the overlay above sibling views added after it.
      this.container.bringToFront();
      this.container.setVisibility(View.VISIBLE);
    }
    startAnimation();
  }
}
