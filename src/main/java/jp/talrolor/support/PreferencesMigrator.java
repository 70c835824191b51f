/*
 * Moves settings from a named preferences file into the app's default preferences through a single
 * migrate call.
 */
package jp.talrolor.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

public class PreferencesMigrator {
  // Copies every entry once; the source is flagged after a successful copy.
  private static void copyPreferences(SharedPreferences source, SharedPreferences destination) {
    boolean migrated = source.getBoolean("migrated", false);
    if (migrated) {
      return;
    }
    SharedPreferences.Editor editor = destination.edit();
    // Only String, Boolean, Integer, Long and Float values are copied, so string sets are skipped;
    // keys already in the destination are overwritten.
    for (Map.Entry<String, ?> entry : source.getAll().entrySet()) {
      Object value = entry.getValue();
      if (value instanceof String) {
        editor.putString(entry.getKey(), (String) value);
      } else if (value instanceof Boolean) {
        editor.putBoolean(entry.getKey(), (Boolean) value);
      } else if (value instanceof Integer) {
        editor.putInt(entry.getKey(), (Integer) value);
      } else if (value instanceof Long) {
        editor.putLong(entry.getKey(), (Long) value);
      } else if (value instanceof Float) {
        editor.putFloat(entry.getKey(), (Float) value);
      }
    }
    // commit writes synchronously and reports success; if it fails, the flag stays unset and the
    // next migrate call copies everything again.
    boolean shouldSetFlag = editor.commit();
    if (shouldSetFlag) {
      SharedPreferences.Editor sourceEditor = source.edit();
      // The flag lives in the source file, so later calls stop early whatever the destination
      // holds.
      boolean flagSet = sourceEditor.putBoolean("migrated", true).commit();
      if (flagSet) {
        Log.d("migration", "マイグレーション成功");
      }
    }
  }

  public static void migrate(String oldName, Context context) {
    SharedPreferences oldPreferences = context.getSharedPreferences(oldName, Context.MODE_PRIVATE);
    SharedPreferences newPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    copyPreferences(oldPreferences, newPreferences);
  }
}
