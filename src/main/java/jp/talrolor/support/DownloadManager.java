/*
 * Downloads queued resource archives one at a time and unpacks each into a per-type folder in app
 * storage, keeping all progress in SharedPreferences. Each ResourceType has a queue stored as one
 * comma-joined string under "<type>Queue", and the last finished value under "<type>Downloaded".
 * startAll walks the types in declaration order: downloadNext reads the current type's queue head
 * and startDownload fetches and extracts it. The completion callback then records the value, pops
 * the queue and calls downloadNext again, until every queue is empty and onSuccess runs. The
 * IsDownloading, IsQueueDownloading and Checked flags are only stored and read here for other
 * code.
 */
package jp.talrolor.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import jp.dalravik.AppBase;
import jp.pelleria.cache.ResourceDownloader;
import jp.dalravik.callback.SimpleCallback;

public class DownloadManager {
    private static String downloadingKey() {
        return "IsDownloading";
    }

    public static boolean isDownloading(SharedPreferences prefs) { return prefs.getBoolean(downloadingKey(), false); }

    public static void setDownloading(SharedPreferences prefs, boolean b) { prefs.edit().putBoolean(downloadingKey(), b).apply(); }

    private static String queueDownloadingKey() { return "IsQueueDownloading"; }

    public static boolean isQueueDownloading(SharedPreferences prefs) { return prefs.getBoolean(queueDownloadingKey(), false); }

    public static void setQueueDownloading(SharedPreferences prefs, boolean b) { prefs.edit().putBoolean(queueDownloadingKey(), b).apply(); }

    /**
     * Key is the enum name plus "Downloaded", e.g. "soundsDownloaded"; getDownloaded returns ""
     * when nothing was recorded.
     */
    private static String downloadedKey(ResourceType type) { return type.name() + "Downloaded"; }

    public static String getDownloaded(SharedPreferences prefs, ResourceType type) {
        return prefs.getString(downloadedKey(type), "");
    }

    private static void markDownloaded(SharedPreferences prefs, ResourceType type, String value) {
        prefs.edit().putString(downloadedKey(type), value).apply();
    }

    private static String queueKey(ResourceType type) {
        return type.name() + "Queue";
    }

    /**
     * Defaults to "0" when never set.
     */
    public static String getChecked(SharedPreferences prefs) { return prefs.getString(checkedKey(), "0"); }

    public static void setChecked(SharedPreferences prefs, String value) {
        prefs.edit().putString(checkedKey(), value).apply();
    }

    private static String checkedKey() { return "Checked"; }

    /**
     * Builds a JSON object mapping each type's numeric code, as a string, to its last downloaded
     * value, e.g. {"1":"<value>"} with the single sounds type; the loop stops when next returns
     * null after the last type.
     */
    public static String toJson(SharedPreferences prefs) {
        Map<String, String> map = new HashMap<>();
        ResourceType type = ResourceType.first();
        while (true) {
            String name = "" + type.code;
            map.put(name, getDownloaded(prefs, type));
            type = type.next();
            if (type != null) continue;
            break;
        }
        JSONObject json = new JSONObject(map);
        return json.toString();
    }

    public static void startAll(
            final Context context,
            final SharedPreferences prefs,
            final SimpleCallback onSuccess,
            final com.google.android.gms.tasks.OnFailureListener onError
    ) {
        // On API 20 and lower the security provider is updated first; Play services errors are
        // only printed and the downloads go ahead.
        installProviderIfNeeded();
        downloadNext(context, prefs, ResourceType.first(), onSuccess, onError);
    }

    private static void installProviderIfNeeded() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                com.google.android.gms.security.ProviderInstaller.installIfNeeded(AppBase.getContext());
            } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recursive step of the chain: an empty queue moves on to the next type, and onSuccess fires
     * only after the last type's queue is empty. Errors reach onError through the downloader, and
     * since downloadNext is only called from the success callback, no further download starts
     * after one.
     */
    private static void downloadNext(
            final Context context,
            final SharedPreferences prefs,
            final ResourceType resourceType,
            final SimpleCallback onSuccess,
            final com.google.android.gms.tasks.OnFailureListener onError
    ) {
        String value = peekQueueHead(prefs, resourceType);
        // An empty queue is stored as "", and "".split(",") yields one empty string, so the head
        // comes back empty rather than null.
        if (value == null || value.isEmpty()) {
            ResourceType next = resourceType.next();
            if (next == null) {
                onSuccess.call();
            } else {
                downloadNext(context, prefs, next, onSuccess, onError);
            }
            return;
        }

        startDownload(context, prefs, value, resourceType, onSuccess, onError);
    }

    @SuppressLint("SetWorldReadable")
    private static void startDownload(
        final Context context,
        final SharedPreferences prefs,
        final String resourceValue,
        final ResourceType resourceType,
        final SimpleCallback onSuccess,
        final com.google.android.gms.tasks.OnFailureListener onError
    )  {
        // The archive is saved in the app files directory under the value with "/" replaced by
        // "_", e.g. "set/a.zip" becomes "set_a.zip".
        File resourceFile = context.getFileStreamPath(resourceValue.replace("/", "_"));
        String downloadUrl = buildResourceUrl(resourceValue, prefs);
        ResourceDownloader downloader = new ResourceDownloader(context);
        downloader.download(downloadUrl, resourceFile, result -> {
            // Target folder is named after the type, e.g. "sounds", and is made readable and
            // executable for all users before extraction.
            File resourcesDir = context.getFileStreamPath(resourceType.name());
            resourcesDir.setReadable(true, false);
            resourcesDir.setExecutable(true, false);
            // Unpack the downloaded archive into the resource type's directory
            org.zeroturnaround.zip.ZipUtil.iterate(resourceFile, new ZipExtractor(resourcesDir, MacOsJunkFilter.getInstance()));
            // Archive removed once its entries are extracted.
            resourceFile.delete();
            // The value is marked done before the queue is popped. The queue may have been
            // replaced by saveQueue during the download; then its head was not downloaded, so it
            // stays queued and the mismatch is logged.
            markDownloaded(prefs, resourceType, resourceValue);
            String head = peekQueueHead(prefs, resourceType);
            if (!resourceValue.equals(head)) {
                Log.d("RManager", "value (" + resourceValue + ") is not equals what started download (" + head + ")");
            } else {
                popQueueHead(prefs, resourceType);
            }

            // Same type again, so the next queued value of this type is fetched before moving on
            // to later types.
            downloadNext(context, prefs, resourceType, onSuccess, onError);
        }, onError);
    }

    /**
     * URL is prefix + value + suffix from preferences, with missing settings giving an empty
     * prefix and suffix. With encoding "PERCENT" the value goes through URLEncoder.encode, which
     * form-encodes it, so "a/b c" becomes "a%2Fb+c"; any other setting appends it as is.
     */
    private static String buildResourceUrl(String resourceValue, SharedPreferences prefs) {
        String url = prefs.getString("prefixResourceSetting", "");

        String encodeSetting = prefs.getString("encodeResourceSetting", "NONE");
        if (encodeSetting.equals("PERCENT")) {
            url = url + URLEncoder.encode(resourceValue);
        } else {
            url = url + resourceValue;
        }

        String suffix = prefs.getString("suffixResourceSetting", "");
        return url + suffix;
    }

    /**
     * Each constant has a numeric code used as the JSON key in toJson; declaration order sets the
     * download order.
     */
    public enum ResourceType {
        sounds(1);

        int code;

        ResourceType(int k) {
            code = k;
        }

        /**
         * Assumes at least one constant exists.
         */
        public static ResourceType first() { return values()[0]; }

        /**
         * Returns null when no constant has the code.
         */
        public static ResourceType fromCode(int k) {
            for (ResourceType type : values()) {
                if (k == type.code) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Null after the last constant, which ends the loop in toJson and the chain in
         * downloadNext.
         */
        public ResourceType next() {
            int index = ordinal() + 1;
            if (index == values().length) {
                return null;
            } else {
                return values()[index];
            }
        }
    }

    /**
     * Replaces the whole queue for the type; values must not contain commas, since peek and pop
     * split on them. An empty list is stored as "".
     */
    public static void saveQueue(SharedPreferences prefs, ResourceType type, ArrayList<String> values) {
        String key = queueKey(type);
        String value = StringUtils.join(values, ",");

        prefs.edit().putString(key, value).apply();
    }

    private static String peekQueueHead(SharedPreferences prefs, ResourceType type) {
        String key = queueKey(type);
        String values = prefs.getString(key, "");

        String[] split = values.split(",");
        if (split.length == 0) {
            return null;
        }

        return split[0];
    }

    /**
     * Removes the first value and writes the rest back, e.g. "a,b,c" becomes "b,c", and returns
     * the removed value.
     */
    private static String popQueueHead(SharedPreferences prefs, ResourceType type) {
        String key = queueKey(type);
        String values = prefs.getString(key, "");

        List<String> split = Arrays.asList(values.split(","));
        ArrayList<String> list = new ArrayList<>(split);
        if (list.size() == 0) {
            return null;
        }

        String head = list.remove(0);
        saveQueue(prefs, type, list);
        return head;
    }

}
