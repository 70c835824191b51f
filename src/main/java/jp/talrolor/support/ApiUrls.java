/*
 * Builds every server URL the app opens from a scheme, host, path and query map. All public
 * builders funnel into the private buildUrl on the INSTANCE singleton. That method fills a missing
 * scheme from the build's HTTP flag and a missing authority from the host chosen once, at class
 * load, from the build environment. Query keys come from the QueryParam enum, whose key string is
 * what appears in the URL. Only the download, send and settings builders let callers override
 * scheme and authority; home, top and login always use the build defaults.
 */
package jp.talrolor.support;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import kotlin.collections.MapsKt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ApiUrls {

    /**
     * Holds the only instance, needed because buildUrl is an instance method while every caller is
     * static.
     */
    public static final ApiUrls INSTANCE = new ApiUrls();

    // Resolved once when the class is initialized
    private static final String HOST = getBaseHost();

    private ApiUrls() {}


    public static enum Environment {
        Prod, Stage, Dev, Debug
    }

    public static enum QueryParam {
        Token("token"),
        Cid("cid"),

        AppVerHyphen("app-ver"),
        AppVer("appVer"),

        UserId("uid"),

        Ver("ver"),

        Unity("unity"),
        PushType("ptype"),
        PushUserId("puid"),

        BGM,
        SE,
        CV,
        HW
        ;

        /**
         * URL key of the parameter; constants declared without a string get their own enum name,
         * so BGM is sent as "BGM".
         */
        private String key;

        /**
         * An empty key is turned into null and then replaced by name(), which is how the
         * no-argument constructor reaches the name fallback.
         */
        QueryParam(String key) {
            this.key = key.length() > 0 ? key : null;
            if (this.key == null) {
                this.key = name();
            }
        }

        QueryParam(){
            this("");
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Returns the login URL when a token is given and the top page URL otherwise, both carrying
     * app version, install referrer and unity=false. The map comes from Kotlin's mutableMapOf,
     * which keeps insertion order, so the query reads app-ver, cid, unity and, for login, token
     * last.
     */
    public static String buildTopOrLoginUrl(String token, Context context) {
        Map<ApiUrls.QueryParam, String> queryParams = MapsKt.mutableMapOf(
                kotlin.TuplesKt.to(ApiUrls.QueryParam.AppVerHyphen, getAppVer()),
                kotlin.TuplesKt.to(ApiUrls.QueryParam.Cid, AnalyticsTracker.getInstallReferrer(context)),
                kotlin.TuplesKt.to(ApiUrls.QueryParam.Unity, "false")
        );

        String url;
        if (token == null) {
            url = null;
        } else {
            url = buildAppLoginUrl(token, queryParams);
        }

        // buildAppLoginUrl does not return null in the shown code, so this fallback is reached
        // only when the token was null.
        if (url == null) {
            url = buildTopUrl(queryParams);
        }

        return url;
    }

    private static String getAppVer() {
        return "121";
    }

    /**
     * Dev and Debug share one host, while Prod and Stage each have their own; any other value
     * reaches the default branch, which throws a RuntimeException.
     */
    private static String getBaseHost() {
        Environment environment = BuildFlags.Companion.getEnvironment();
        switch (environment) {
            case Prod:
                return "game.example";
            case Stage:
                return "stage.game.example";
            case Dev:
            case Debug:
                return "dev.game.example";
            default:
                throw new RuntimeException("環境設定が間違っています。");
        }
    }

    public static String buildDownloadUrl(
            String scheme, String authority,
            String actionName, Map<QueryParam, String> queryParamMap) {
        // Path is "api/download/" plus actionName, e.g. actionName "list" gives a path of
        // "api/download/list"; actionName is appended without encoding, so it must already be
        // URL-safe.
        return INSTANCE.buildUrl("api/download" + "/" + actionName, scheme, authority, queryParamMap);
    }

    /**
     * Scheme and host only, with no path or query.
     */
    public static String getBaseUrl() {
        return INSTANCE.buildUrl(null, null, null, null);
    }

    public static String getHomeUrl() {
        return buildHomeUrl(null);
    }

    /**
     * True when the URL starts with the home or top URL as built without a query, so the same page
     * with any query added also counts; urlStr must not be null.
     */
    public static boolean isAppUrl(String urlStr) {
        return urlStr.startsWith(getHomeUrl()) || urlStr.startsWith(getTopUrl());
    }

    public static String buildLoginUrl(String token) {
        return buildAppLoginUrl(token, new LinkedHashMap<QueryParam, String>());
    }

    private static String getScheme() {
        if (BuildFlags.Companion.useHttp()) {
            return "http";
        }
        return "https";
    }

    private static String getHost() {
        return HOST;
    }

    public static String buildHomeUrl(Map<QueryParam, String> queryParams) {
        return INSTANCE.buildUrl("home/index", null, null, queryParams);
    }

    /**
     * Adds the token to the caller's map in place, so the map passed in carries Token afterwards;
     * a null token leaves the map unchanged and the URL has no token.
     */
    public static String buildAppLoginUrl(String token, Map<QueryParam, String> queryParamMap) {
        if (token != null) {
            queryParamMap.put(ApiUrls.QueryParam.Token, token);
        }
        return INSTANCE.buildUrl("app/top/appLogin", null, null, queryParamMap);
    }

    public static String buildSendUrl(
            String scheme, String authority,
            String actionName, Map<QueryParam, String> queryParamMap) {
        return INSTANCE.buildUrl("app/send" + "/" + actionName, scheme, authority, queryParamMap);
    }

    public static String buildOthersSettingsUrl(String scheme, String authority, Map<QueryParam, String> queryParams) {
        return INSTANCE.buildUrl("others/settings", scheme, authority, queryParams);
    }

    /**
     * Puts BGM, SE and HW in that order, and CV only when given, so a null cv leaves the CV key
     * out of the settings URL entirely.
     */
    public static String buildSettingsUrl(String scheme, String authority, String playBGM, String playSE, String cv, String isUseHardwareAcceleration) {
        Map<ApiUrls.QueryParam, String> params = MapsKt.mutableMapOf(
                kotlin.TuplesKt.to(ApiUrls.QueryParam.BGM, playBGM),
                kotlin.TuplesKt.to(ApiUrls.QueryParam.SE, playSE),
                kotlin.TuplesKt.to(ApiUrls.QueryParam.HW, isUseHardwareAcceleration)
        );
        if (cv != null) {
            params.put(ApiUrls.QueryParam.CV, cv);
        }
        return buildOthersSettingsUrl(scheme, authority, params);
    }

    public static String getSettingsUrl(String scheme, String authority) {
        // A null map gives the settings page URL with no query.
        return buildOthersSettingsUrl(scheme, authority, null);
    }

    public static String buildTopUrl(Map<QueryParam, String> queryParams) {
        return INSTANCE.buildUrl("top/index", null, null, queryParams);
    }

    public static String getTopUrl() {
        return buildTopUrl(null);
    }

    /**
     * A null scheme or authority picks the build default, e.g.
     * buildHomeUrl(null) gives "<scheme>://<host>/home/index". The path is appended as already
     * encoded, so it must be URL-safe. Query values are encoded by Uri.Builder in map iteration
     * order.
     */
    private String buildUrl(String path, String scheme, String authority, Map<QueryParam, String> queryParams) {
        if (scheme == null) {
            scheme = getScheme();
        }
        if (authority == null) {
            authority = getHost();
        }
        Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority);
        if (path != null) {
            builder.appendEncodedPath(path);
        }
        if (queryParams != null) {
            for (Map.Entry<QueryParam, String> entry : queryParams.entrySet()) {
                builder.appendQueryParameter(entry.getKey().getKey(), entry.getValue());
            }
        }
        // The string is taken before clearQuery below, so the returned URL keeps its query even
        // though the builder is cleared for logging.
        String urlString = builder.build().toString();
        // The query is left out of the log: it can carry the session token.
        Log.d("UrlManager", "urlString: " + builder.clearQuery().build());
        return urlString;
    }

}
