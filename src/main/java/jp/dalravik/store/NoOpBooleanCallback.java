/*
 * A one-argument Kotlin function that ignores its Boolean and returns Unit. The shared instance is
 * the default change callback in PrefToggle.applyTriggerDefault.
 */
package jp.dalravik.store;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class NoOpBooleanCallback extends Lambda implements Function1 {
   public static final NoOpBooleanCallback instance = new NoOpBooleanCallback();

   NoOpBooleanCallback() {
      super(1);
   }

   public final void accept(boolean value) {
   }

   @Override
   public Object invoke(Object value) {
      // The cast and the unboxing throw on a null or non-Boolean argument.
      this.accept((Boolean)value);
      return Unit.INSTANCE;
   }
}
