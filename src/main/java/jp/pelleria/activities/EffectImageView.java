/*
 * An ImageView that runs a frame animation once and then calls a completion callback. startEffect
 * starts a worker thread that posts the animation start to the main thread, sleeps for the sum of
 * all frame durations and then invokes onAnimationCompleteListener from that worker thread.
 */
package jp.pelleria.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

@SuppressLint({"AppCompatCustomView", "ViewConstructor"})
public final class EffectImageView extends ImageView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Function0<Unit> onAnimationCompleteListener = AnimationCompleteAction.INSTANCE;
    // Built in the constructor and started by startEffect; a Thread starts only once, so a second
    // call throws IllegalThreadStateException.
    private final Thread thread;

    public EffectImageView(Context context, Drawable animation) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(animation, "animation");

        thread = new Thread(() -> runAnimation(animation, this));
    }

    private static final void runAnimation(Drawable animation, EffectImageView view) {
        try {
            long sum = 0L;
            // Any other drawable returns at once and the completion callback never runs.
            if (!(animation instanceof AnimationDrawable))
                return;

            view.handler.post(() -> startAnimation(animation));
            AnimationDrawable drawable = (AnimationDrawable)animation;
            int num = drawable.getNumberOfFrames();
            for(int i = 0; i < num; ++i) {
                sum += drawable.getDuration(i);
            }
            // Example: ten frames of 50 ms each give a 500 ms sleep.
            Thread.sleep(sum);
            view.onAnimationCompleteListener.invoke();
        } catch (InterruptedException e) {
            // passed on unchanged, without being declared
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final void startAnimation(Drawable animation) {
        ((AnimationDrawable)animation).start();
    }

    public final void startEffect() {
        this.thread.start();
    }

    public final Function0<Unit> getOnAnimationCompleteListener() {
        return this.onAnimationCompleteListener;
    }

    public final void setOnAnimationCompleteListener(Function0<Unit> listener) {
        Intrinsics.checkNotNullParameter(listener, "<set-?>");
        this.onAnimationCompleteListener = listener;
    }
}
