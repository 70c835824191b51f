/*
 * Plays short sound effects named by SEcheck{name} URLs, mapped to raw resources se_ plus the
 * name, and lets several play at once. Each started player sits in activePlayers until it finishes
 * or releaseAll drops the whole list. The move sound others_00001 can also start directly through
 * playMoveSound, skipped while muted and limited to one per 500 ms.
 */
package jp.dalravik.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.talrolor.support.TaskRunner;

public class SePlayer extends BasePlayer {
    private final String sePattern;
    private final String resourcePrefix;
    private boolean muted;
    private Long lastPlayTime;
    private ArrayList<MediaPlayer> activePlayers;

    public SePlayer(Context context, SharedPreferences sp) {
        super(context, sp, "SE", "playSE");
        sePattern = "SEcheck\\{(.+)\\}";
        resourcePrefix = "se_";
        muted = false;
        lastPlayTime = null;
        activePlayers = new ArrayList<>();
    }

    private boolean canPlayNow() {
        long now = new Date().getTime();
        // lastPlayTime moves only on an allowed play: after one at 1000 ms, a call at 1300 is
        // refused and one at 1500 passes.
        if (lastPlayTime != null && lastPlayTime + 500 > now) {
            return false;
        }
        lastPlayTime = now;
        return true;
    }

    @Override
    public String toResourceName(String key) {
        return resourcePrefix + key;
    }

    @Override
    protected MediaPlayer createPlayer(String key){
        // Only the move sound is throttled; other effects may overlap freely.
        if (key.equals("others_00001") && !canPlayNow()) {
            return null;
        }
        int resId = getResourceId(key);
        if (resId > 0) {
            return MediaPlayer.create(getContext(), resId);
        }
        return null;
    }

    @Override
    protected float getVolume() {
        return 1.0f;
    }

    @Override
    protected String parseKey(String url) {
        Pattern pattern = Pattern.compile(sePattern);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            // The group is greedy, so it runs up to the last closing brace in the URL.
            return matcher.group(1);
        }
        return null;
    }

    public void playMoveSound() {
        // muted affects this method only; effects requested through playUrl still play.
        if (muted) {
            return;
        }
        Log.d("SE", "play move se");
        playResource("others_00001");
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    private void releasePlayer(MediaPlayer mp) {
        if (null != mp) {
            if (mp == getPlayer())
                setPlayer(null);

            activePlayers.remove(mp);
            TaskRunner.instance().execute(TaskRunner.TaskType.Release, mp::release, null);
        }
    }

    @Override
    protected void configurePlayer(MediaPlayer p) {
        activePlayers.add(p);
    }

    @Override
    public void onPlayerFinished(MediaPlayer player) {
        super.onPlayerFinished(player);
        releasePlayer(player);
    }

    public void releaseCurrent() {
        releasePlayer(getPlayer());
    }

    public void releaseAll() {
        setPlayer(null);
        // Releases are queued while iterating and the list is cleared afterwards, since
        // releasePlayer removes from activePlayers and would change the list being iterated.
        for (MediaPlayer mp : activePlayers)
            TaskRunner.instance().execute(TaskRunner.TaskType.Release, mp::release, null);
        activePlayers.clear();
    }
}
