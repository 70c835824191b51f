package jp.dalravik.store;

import android.content.SharedPreferences;

import e.a0.b.l;
import e.a0.c.i_2;
import e.g0.f_2;
import e.t;

/**
 * Keeps one boolean preference under key. Check strings built from triggerBase plus "_ON" or
 * "_OFF" switch it.
 */
public final class PrefToggle {
   private final SharedPreferences prefs;
   private final String key;
   private final String triggerBase;

   public PrefToggle(SharedPreferences sp, String prefKey, String triggerBase) {
      prefs = sp;
      key = prefKey;
      this.triggerBase = triggerBase;
   }

   // Default-argument bridge: bit 2 of mask selects the no-op callback
   public static boolean applyTriggerDefault(
      PrefToggle toggle, String check, l onChanged, int mask, Object marker
   ) {
      if ((mask & 2) != 0) {
         onChanged = (l)NoOpBooleanCallback.instance;
      }

      return toggle.applyTrigger(check, (l<? super Boolean, t>)onChanged);
   }

   public final boolean readState(boolean defaultValue) {
      return prefs.getBoolean(key, defaultValue);
   }

   /**
    * Returns true only when check matches one of the two triggers. The new value is saved before
    * onChanged runs with it.
    */
   public final boolean applyTrigger(String check, l<? super Boolean, t> onChanged) {
      i_2.f(check, "check");
      i_2.f(onChanged, "onChanged");
      Boolean state;
      // The _ON test runs first, so a check that passes both tests turns the toggle on.
      if (f_2.j(check, i_2.l(triggerBase, "_ON"), false, 2, null)) {
         // apply() writes to disk later, but readState sees the new value at once.
         prefs.edit().putBoolean(key, true).apply();
         state = true;
      } else {
         if (!f_2.j(check, i_2.l(triggerBase, "_OFF"), false, 2, null)) {
            return false;
         }

         prefs.edit().putBoolean(key, false).apply();
         state = false;
      }

      onChanged.f(state);
      return true;
   }
}
