/*
 * Adds dialog fragments to an activity, filling their title and message arguments from string
 * resources and skipping a tag that is already present. dismissFragment removes a fragment through
 * TaskRunner's Dialog task type.
 */
package jp.talrolor.support;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import java.util.ArrayList;

public class FragmentDialogs {
  private static volatile ArrayList<String> shownOnceTags = new ArrayList<>();

  public interface FragmentArgsListener {
    void onArgumentsReady(Fragment fragment, Bundle bundle);
  }

  public static void showFragment(final Activity activity, final Fragment fragment, String titleKey, String messageKey, final String fragmentTag, final FragmentArgsListener argsListener) {
    final String title = new StringResolver(activity).get(titleKey);
    final String message = new StringResolver(activity).get(messageKey);
    // Tags ending in "Once" are shown at most once per process.
    if (fragmentTag.endsWith("Once")) {
      boolean contains = shownOnceTags.contains(fragmentTag);
      if (contains) {
        return;
      }
      // The tag is recorded before the existing-fragment check and the commit, so it counts as
      // shown even when this call adds nothing.
      shownOnceTags.add(fragmentTag);
    }
    FragmentManager fragmentManager = activity.getFragmentManager();
    Fragment existing = fragmentManager.findFragmentByTag(fragmentTag);
    if (existing != null) {
      return;
    }
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("message", message);
    fragment.setArguments(args);
    // The listener runs after the default arguments are set, so it can add more, such as OKText,
    // or overwrite them.
    if (argsListener != null) {
      argsListener.onArgumentsReady(fragment, args);
    }
    // commitAllowingStateLoss lets this run even after the activity has saved its state.
    fragmentManager.beginTransaction().add(fragment, fragmentTag).show(fragment).commitAllowingStateLoss();
  }

  public static void showTitled(Activity activity, Fragment fragment, String key, String tag, FragmentArgsListener argsListener) {
    // A key of logout reads the logout.title and logout.body resources.
    showFragment(activity, fragment, key + ".title", key + ".body", tag, argsListener);
  }

  public static void dismissFragment(final Activity activity, final Fragment fragment) {
    TaskRunner.instance().execute(TaskRunner.TaskType.Dialog, () -> {
        FragmentManager fragmentManager = activity.getFragmentManager();
        fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }, null);
  }
}
