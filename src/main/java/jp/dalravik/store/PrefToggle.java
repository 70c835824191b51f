/*
 * Stores one boolean preference that trigger text switches on or off. applyTrigger looks for
 * triggerBase followed by "_ON" or "_OFF" in a string, writes true or false under key, and passes
 * the new value to a callback. readState reads the stored value back with a default chosen by the
 * caller.
 */
package jp.dalravik.store;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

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
      PrefToggle toggle, String check, Function1 onChanged, int mask, Object marker
   ) {
      if ((mask & 2) != 0) {
         onChanged = NoOpBooleanCallback.instance;
      }

      // The marker argument is never read.
      return toggle.applyTrigger(check, (Function1<? super Boolean, Unit>)onChanged);
   }

   public final boolean readState(boolean defaultValue) {
      return prefs.getBoolean(key, defaultValue);
   }

   public final boolean applyTrigger(String check, Function1<? super Boolean, Unit> onChanged) {
      Intrinsics.checkNotNullParameter(check, "check");
      Intrinsics.checkNotNullParameter(onChanged, "onChanged");
      Boolean state;
      // "_ON" is tested first, so a string that holds both suffixes turns the flag on. For
      // example, with triggerBase "snd", the text "x snd_ON" stores true.
      if (check.contains(triggerBase + "_ON")) {
         // apply() writes to disk asynchronously, but readState sees the new value at once.
         prefs.edit().putBoolean(key, true).apply();
         state = true;
      } else {
         if (!check.contains(triggerBase + "_OFF")) {
            // With neither suffix, nothing is written and the callback is skipped.
            return false;
         }

         prefs.edit().putBoolean(key, false).apply();
         state = false;
      }

      onChanged.invoke(state);
      return true;
   }
}
