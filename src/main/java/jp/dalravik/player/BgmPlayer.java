/*
 * Plays one looping background track chosen by BGMcheck{MUSIC_n_START} URLs, mapped to a raw
 * resource bgm_ with n in two digits. trackId holds the selected resource id and savedPosition the
 * offset a stopped track resumes from. parseKey selects the track, createPlayer stops the old
 * player and builds a new one from trackId, and configurePlayer sets looping and seeks to the
 * saved offset.
 */
package jp.dalravik.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.talrolor.support.TaskRunner;

/** @noinspection SpellCheckingInspection*/
public class BgmPlayer extends BasePlayer {
    private int trackId;
    private final String bgmPattern;
    private final String resourceFormat;
    private int savedPosition;

    public BgmPlayer(Context context, SharedPreferences sp) {
        super(context, sp, "BGM", "playBGM");
        // parseKey gives null, a Failure, for an empty number or one above Integer.MAX_VALUE.
        bgmPattern = "BGMcheck\\{MUSIC_(\\d{0,10})_START\\}";
        resourceFormat = "bgm_%02d";
        // Starts on track 1, or on 0 when bgm_01 does not exist, in which case createPlayer makes
        // nothing.
        trackId = getResourceId("1");
    }

    private void stopAndRelease(boolean savePosition) {
        MediaPlayer mp = getPlayer();
        if (null != mp) {
            // The position is kept only for a player still playing and asked to save it; any other
            // stop resets it to 0, so the next start begins at the top.
            if (mp.isPlaying() && savePosition) {
                savedPosition = mp.getCurrentPosition();
                mp.stop();
            }
            else {
                savedPosition = 0;
            }
            setPlayer(null);
            TaskRunner.instance().execute(TaskRunner.TaskType.Release, mp::release, null);
        }
    }

    public void playCurrentTrack() {
        // getResourceName(0) gives null, so a reset trackId plays nothing; the name passed on only
        // becomes lastKey, since createPlayer reads trackId.
        String cachedTrack = getResourceName(trackId);
        if (null != cachedTrack)
            playResource(cachedTrack);
    }

    public void stopTrack(boolean resetTrack) {
        if (resetTrack) {
            trackId = 0;
        }
        stopAndRelease(false);
    }

    public void play() {
        if (isEnabled()) {
            // Enabled: plays the current track from the start. Disabled: stops and keeps the
            // position for later.
            savedPosition = 0;
            playCurrentTrack();
            return;
        }
        stopMusic();
    }

    @Override
    protected void configurePlayer(MediaPlayer mp) {
        mp.setLooping(true);
        mp.seekTo(savedPosition);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toResourceName(String key) {
        return String.format(resourceFormat, Integer.parseInt(key));
    }

    @Override
    protected String parseKey(String url) {
        Matcher matcher = Pattern.compile(bgmPattern).matcher(url);
        if (!matcher.find()) {
            return null;
        }

        int key;
        try {
            key = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            // An empty number or one above Integer.MAX_VALUE names no track.
            return null;
        }
        int resource = getResourceId(String.valueOf(key));
        if (resource == 0) {
            return null;
        }
        else if (trackId == resource) {
            return "";
        }
        else {
            trackId = resource;
            return String.valueOf(key);
        }
    }

    @Override
    protected float getVolume() {
        return 1.0F;
    }

    @Override
    protected boolean matchesUrl(String url) {
        return Pattern.compile(bgmPattern).matcher(url).find();
    }

    @Override
    protected MediaPlayer createPlayer(String key) {
        if (trackId > 0) {
            stopAndRelease(false);
            return MediaPlayer.create(getContext(), trackId);
        }
        return null;
    }

    public void resetTrackId() {
        trackId = 0;
    }

    public void stopMusic() {
        stopAndRelease(true);
    }
}
