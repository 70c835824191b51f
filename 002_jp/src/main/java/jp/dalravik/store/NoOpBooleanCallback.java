package jp.dalravik.store;

import e.a0.b.l;
import e.a0.c.j_2;
import e.t;

/**
 * Shared callback that ignores the new state. It is used when a caller passes no onChanged.
 */
final class NoOpBooleanCallback extends j_2 implements l {
   public static final NoOpBooleanCallback instance = new NoOpBooleanCallback();

   NoOpBooleanCallback() {
      super(1);
   }

   public final void accept(boolean value) {
   }

   @Override
   public Object f(Object value) {
      this.accept((Boolean)value);
      return t.a;
   }
}
