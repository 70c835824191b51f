package jp.pelleria.activities;

import e.a0.b.a;
import e.a0.c.j_2;
import e.t;

/**
 * Shared do-nothing default listener for EffectImageView.
 */
final class AnimationCompleteAction extends j_2 implements a {
    public static final AnimationCompleteAction INSTANCE = new AnimationCompleteAction();

    AnimationCompleteAction() {
        super(0);
    }

    public final void onComplete() {
    }

    @Override
    public Object b() {
        this.onComplete();
        return t.a;
    }
}
