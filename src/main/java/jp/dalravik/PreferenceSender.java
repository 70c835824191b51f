/*
 * Maps a URL-like parameter to a registration action and a set of preference keys, then reads
 * those preferences into query parameters. getSender picks a sender by substring match on the
 * parameter, and loadValues on that sender turns each mapped preference key into a QueryParam
 * value.
 */
package jp.dalravik;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.talrolor.support.ApiUrls.QueryParam;

public class PreferenceSender {
    private final String action;
    private final HashMap<QueryParam, String> keyMap;

    private PreferenceSender(String action, HashMap<QueryParam, String> keyMap) {
        this.action = action;
        this.keyMap = keyMap;
    }

    /**
     * Both entries use the action registerPushUserId; the OFF entry maps no keys, so its
     * loadValues gives an empty map.
     */
    private static final HashMap<String, PreferenceSender> senders = new HashMap<String, PreferenceSender>() {{
        put("PUSH_CHECK_ON", new PreferenceSender("registerPushUserId", new HashMap<QueryParam, String>() {{
            put(QueryParam.PushType, "pushType");
            put(QueryParam.PushUserId, "pushUserId");
        }}));
        put("PUSH_CHECK_OFF", new PreferenceSender("registerPushUserId", new HashMap<>()));
    }};

    public static PreferenceSender getSender(String param) {
        Log.d("PreferenceSender", "getSendAction's param url: " + param);
        // Returns the first key found inside param, with HashMap order deciding between keys if
        // param holds more than one; a null param throws NullPointerException.
        for (Map.Entry<String, PreferenceSender> entry : senders.entrySet())
            if (param.contains(entry.getKey())) {
                Log.d("PreferenceSender", "getSender is matched: " + entry.getKey());
                return entry.getValue();
            }
        Log.d("PreferenceSender", "getSender is NOT matched.");
        return null;
    }

    public String getAction() { return action; }

    public HashMap<QueryParam, String> loadValues(SharedPreferences prefs) {
        HashMap<QueryParam, String> map = new HashMap<>();
        // An absent preference reads as an empty string, so every mapped QueryParam appears in the
        // result.
        for (Map.Entry<QueryParam, String> entry : keyMap.entrySet())
            map.put(entry.getKey(), prefs.getString(entry.getValue(), ""));
        return map;
    }
}
