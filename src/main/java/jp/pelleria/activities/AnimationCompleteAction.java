/*
 * A stateless Kotlin zero-argument function whose invoke calls the empty onComplete and returns
 * Unit; one static instance serves everywhere.
 */
package jp.pelleria.activities;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Shared do-nothing default listener for EffectImageView.
 */
final class AnimationCompleteAction extends Lambda implements Function0 {
    public static final AnimationCompleteAction INSTANCE = new AnimationCompleteAction();

    AnimationCompleteAction() {
        // Arity 0 matches Function0.
        super(0);
    }

    public final void onComplete() {
    }

    @Override
    public Object invoke() {
        this.onComplete();
        return Unit.INSTANCE;
    }
}
