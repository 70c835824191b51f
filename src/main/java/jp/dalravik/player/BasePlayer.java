/*
 * Shared playback flow for sound players: playUrl checks a URL against a subclass test, parses a
 * key, and playInternal creates, configures, stores and starts a MediaPlayer. Subclasses supply
 * the URL pattern, key parsing, resource naming, player creation and setup. Outcomes go to one
 * static ResultListener as Failure for an unparsable key, Incapable when no player is made and
 * Finish on completion. lastKey holds the key last requested and is what the listener receives
 * with each report.
 */
package jp.dalravik.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;

import jp.dalravik.callback.ResultListener;
import jp.dalravik.callback.ResultStatus;
import jp.dalravik.store.PrefToggle;
import jp.talrolor.support.StringUtils;

public abstract class BasePlayer {
    public static final Companion companion = new Companion();
    private final Context context;
    private final String baseKey;
    private final PrefToggle prefStore;
    private MediaPlayer player;
    private String currentResource;
    private String lastKey;
    private final String defaultKey;
    /**
     * Static, so the one listener set through setListener or the companion serves every player
     * instance at once.
     */
    private static ResultListener listener;

    public BasePlayer(Context context, SharedPreferences sp, String baseKey, String prefKey) {
        Intrinsics.checkNotNullParameter(context, "context"); Intrinsics.checkNotNullParameter(sp, "sp"); Intrinsics.checkNotNullParameter(prefKey, "prefKey");
        this.context = context;
        this.baseKey = baseKey;
        // A null baseKey, as VoicePlayer passes, gives the toggle store an empty string in its
        // place.
        this.prefStore = new PrefToggle(sp, prefKey, null == baseKey ? "" : baseKey);
        lastKey = "";
        defaultKey = null == baseKey ? "" : baseKey;
    }

    protected final Context getContext() {
        return this.context;
    }

    protected String getBaseKey() {
        // Returns the non-null copy of baseKey, so listener reports never carry null; subclasses
        // may override it, as VoicePlayer does.
        return this.defaultKey;
    }

    public final boolean isEnabled() {
        return this.prefStore.readState(true);
    }

    public final boolean cacheUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        // Always false for a player built with a null baseKey, and the toggle store is then not
        // called.
        return null != this.baseKey && PrefToggle.applyTriggerDefault(this.prefStore, url, null, 2, null);
    }

    public final int getResourceId(String resourceKey) {
        Intrinsics.checkNotNullParameter(resourceKey, "resourceKey");
        String name = this.toResourceName(resourceKey);
        // toResourceName may give null, which yields 0 without a lookup; getIdentifier also
        // returns 0 for an unknown raw name. Example: BgmPlayer key "1" looks up bgm_01.
        return null == name ? 0 : this.context.getResources().getIdentifier(name, "raw", this.context.getPackageName());
    }

    public final String getResourceName(int id) {
        String name = null;
        try {
            name = this.context.getResources().getResourceName(id);
        } catch (Resources.NotFoundException e) {
            // unknown id: no name
        }
        return name;
    }

    public final void clearCurrent() {
        this.currentResource = null;
    }

    protected final String getCurrentResource() {
        return this.currentResource;
    }

    protected final void setCurrentResource(String value) {
        this.currentResource = value;
    }

    public final MediaPlayer getPlayer() {
        return this.player;
    }

    public final void setPlayer(MediaPlayer value) {
        this.player = value;
    }

    public abstract String toResourceName(String key);

    protected abstract MediaPlayer createPlayer(String key);

    protected abstract float getVolume();

    protected boolean matchesUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        // Default test: the URL contains the base key plus "check", e.g. "SEcheck".
        return url.contains(getBaseKey() + "check");
    }

    protected abstract String parseKey(String url);

    private boolean playInternal(String key) {
        // createPlayer runs only when playback is on, so nothing is made or stopped when it is off.
        MediaPlayer p = this.isEnabled() ? this.createPlayer(key) : null;
        if (null == p) {
            String baseKey = getBaseKey();
            ResultListener l = listener;
            // Incapable goes out with lastKey, which playResource or playUrl set just before this
            // call.
            if (null != l)
                l.onResult(baseKey, this.lastKey, ResultStatus.Incapable);
            return false;
        }
        else {
            // configurePlayer runs before setPlayer, so subclasses still see the previous player
            // as current and can release it there.
            this.configurePlayer(p);
            this.setPlayer(p);
            p.setOnCompletionListener((mp) -> this.onPlayerFinished(mp));
            p.setVolume(this.getVolume(), this.getVolume());
            p.start();
            return true;
        }
    }

    protected final boolean playResource(String value) {
        Intrinsics.checkNotNullParameter(value, "resourceKey");
        this.lastKey = value;
        return this.playInternal(value);
    }

    public final boolean playUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        if (!this.matchesUrl(url))
            return false;

        // lastKey changes only when a block comes back non-null; otherwise the listener gets the
        // previous key.
        String block = StringUtils.extractBracedBlock(getBaseKey() + "check", url);
        if (null != block)
            this.lastKey = block;

        String key = this.parseKey(url);
        if (null == key) {
            ResultListener l = listener;
            if (null != l)
                l.onResult(this.getBaseKey(), this.lastKey, ResultStatus.Failure);
            return false;
        }
        // An empty key means nothing to do and reports nothing; BgmPlayer returns it when the
        // requested track is already selected.
        if (key.length() == 0)
            return false;

        return this.playInternal(key);
    }

    public static void assignListener(ResultListener value) {
        listener = value;
    }

    public static void setListener(ResultListener value) {
        BasePlayer.companion.setListener(value);
    }

    protected abstract void configurePlayer(MediaPlayer p);

    /**
     * Subclasses that release the finished player call this first, so Finish is reported before
     * the release.
     */
    public void onPlayerFinished(MediaPlayer player) {
        Intrinsics.checkNotNullParameter(player, "player");
        ResultListener l = listener;
        if (null != l) {
            l.onResult(this.getBaseKey(), this.lastKey, ResultStatus.Finish);
        }

    }

    public static final class Companion {
        private Companion() {
        }

        public void setListener(ResultListener listener) {
            BasePlayer.assignListener(listener);
        }
    }
}
