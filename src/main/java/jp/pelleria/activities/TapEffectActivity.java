/*
 * Base activity that shows an animated effect where the screen is touched and tracks taps on child
 * views. setupTapLayout finds the tap_layout container, and attachTouchListener installs a
 * listener on it that passes every event to onTapEvent and, on ACTION_DOWN, adds an
 * EffectImageView positioned at the touch. When the animation ends, the effect view is removed on
 * the main thread. dispatchChildTouch lets subclasses detect a tap on a child across a whole
 * gesture through touchedView.
 */
package jp.pelleria.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/** @noinspection FieldMayBeFinal, FinalPrivateMethod, FinalMethod */
public abstract class TapEffectActivity extends BaseActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RelativeLayout tapLayout;
    /**
     * Empty template rect shifted by half the effect size; each tap works on a copy, so the
     * template stays put.
     */
    private final RectF touchRect = new RectF();
    /**
     * The view that got ACTION_DOWN inside its bounds, held until the gesture lifts or moves out
     * of it.
     */
    private View touchedView;

    /** get resource id */
    private int getEffectDrawableId() {
        // 0 when the app has no drawable named effect, which hasEffect treats as no effect.
        return getResources().getIdentifier("effect", "drawable", getPackageName());
    }

    /** get resource id */
    private int getTapLayoutId() {
        return getResources().getIdentifier("tap_layout", "id", getPackageName());
    }

    private final void hideEffect(ImageView v) {
        // Removes from tapLayout, which is the group the view was added to only when set up
        // through setupTapLayout.
        if (null != tapLayout)
            tapLayout.removeView(v);
    }

    private final ImageView createEffectView(MotionEvent event) {
        Drawable d = loadEffectDrawable();
        if (null == d) {
            Context appContext = getApplicationContext();
            // Below API 21 there is no drawable, and an empty ImageView is returned for the caller
            // to add.
            return new ImageView(appContext);
        }
        RectF rect = new RectF(touchRect);
        // Example: density 2 puts the template at (-100,-100), so a touch at (300,400) gives the
        // effect a translation of (200,300).
        rect.offset(event.getX(), event.getY());
        Context appContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "applicationContext");
        EffectImageView pv = new EffectImageView(appContext, d);
        pv.setImageDrawable(d);
        pv.setTranslationX(rect.centerX());
        pv.setTranslationY(rect.centerY());
        pv.setScaleType(ImageView.ScaleType.FIT_XY);
        pv.setClickable(false);

        class RemoveEffectAction extends Lambda implements kotlin.jvm.functions.Function0 {
            RemoveEffectAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                this.onComplete();
                return Unit.INSTANCE;
            }

            public final void onComplete() {
                // The callback runs on the EffectImageView worker thread, so the removal is posted
                // to the main thread, where views may change.
                handler.post(() -> hideEffect(pv));
            }
        }

        pv.setOnAnimationCompleteListener(new RemoveEffectAction());
        pv.startEffect();
        return pv;
    }

    private final boolean hasEffect() {
        return this.getEffectDrawableId() > 0;
    }

    private final Drawable loadEffectDrawable() {
        Drawable d = null;
        if (Build.VERSION.SDK_INT >= 21)
            d = getResources().getDrawable(this.getEffectDrawableId(), null);
        return d;
    }

    protected final boolean dispatchChildTouch(View view, MotionEvent event) {
        boolean flag = false;
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(event, "event");
        // Invisible and gone views never report taps.
        if (View.VISIBLE != view.getVisibility())
            return false;

        Rect r = new Rect();
        view.getHitRect(r);
        // getHitRect is in the parent's coordinates, so the event must be in the same frame, such
        // as the parent's own touch event.
        flag = r.contains(kotlin.math.MathKt.roundToInt(event.getX()), kotlin.math.MathKt.roundToInt(event.getY()));
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (null == touchedView && flag)
                    touchedView = view;
                flag = false;
                break;
            }
            case MotionEvent.ACTION_UP: {
                // True only when this view took ACTION_DOWN and the finger lifts inside it; a move
                // outside already cleared touchedView, so that lift returns false.
                if (touchedView == view) {
                    touchedView = null;
                } else {
                    flag = false;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchedView == view && !flag) {
                    touchedView = null;
                }
                flag = false;
                break;
            }
            // Any other action, cancel included, returns false and keeps touchedView.
            default:
                flag = false;
        }
        return flag;
    }

    private final boolean isNotActionDown(MotionEvent event) {
        return MotionEvent.ACTION_DOWN != event.getAction();
    }

    private static final boolean onTouchHandled(TapEffectActivity activity, ViewGroup group, View view, MotionEvent event) {
        Intrinsics.checkNotNullExpressionValue(event, "event");
        activity.onTapEvent(event);
        if (activity.isNotActionDown(event))
            return true;

        ImageView v = activity.createEffectView(event);
        group.addView(v);
        group.bringChildToFront(v);
        // True is returned for ACTION_DOWN as well, so the group keeps receiving the rest of the
        // gesture.
        return true;
    }

    public abstract void onTapEvent(MotionEvent e);

    public final void setupTapLayout() {
        RelativeLayout l = findViewById(this.getTapLayoutId());
        if (null == l)
            return;

        tapLayout = l;
        this.attachTouchListener(l);
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void attachTouchListener(ViewGroup group) {
        if(!this.hasEffect())
            return;

        float density = this.getResources().getDisplayMetrics().density;
        float dp2px = density * 100.0F;
        RectF rect = this.touchRect;
        float negPx = -dp2px / 2;
        // Moves the shared empty rect to the shift, so a second call leaves it where it was.
        rect.offsetTo(negPx, negPx);

        if(null != group) {
            group.setOnTouchListener((view, ev) -> onTouchHandled(TapEffectActivity.this, group, view, ev));
            group.bringToFront();
        }
    }
}
