/*
 * Receives a file-chooser request as an Intent, with a callback that takes the chosen Uri array,
 * and returns a boolean.
 */
package jp.dalravik.callback;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

public interface FileChooserHandler {
   boolean showFileChooser(Intent intent, ValueCallback<Uri[]> filePathCallback);
}
