/*
 * Plays voice clips named by CVcheck{voice_n} URLs, mapped to raw resources cv_ with n padded to
 * five digits, e.g. voice_42 to cv_00042. One clip plays at a time: configurePlayer hands the
 * previous player to release before the new one is stored, and each finished player is released
 * after the Finish report. playRandomVoice draws a clip from the WeightedTable weights and sends
 * it through playUrl.
 */
package jp.dalravik.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.talrolor.support.TaskRunner;
import jp.talrolor.support.WeightedTable;

public class CvPlayer extends BasePlayer {
    private final String cvPattern;
    private final String resourceFormat;

    public CvPlayer(Context context, SharedPreferences sp) {
        super(context, sp, "CV", "playCV");
        cvPattern = "CVcheck\\{voice_(\\d{0,10})\\}";
        resourceFormat = "cv_%05d";
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toResourceName(String key) {
        return String.format(resourceFormat, Integer.parseInt(key));
    }

    @Override
    protected MediaPlayer createPlayer(String key) {
        // key must be a decimal number or parseInt throws; the round trip drops leading zeros
        // before the lookup.
        int resId = getResourceId(String.valueOf(Integer.parseInt(key)));
        // The key last created stays in currentResource until clearCurrent, so asking for it again
        // makes no player and is reported as Incapable.
        if (key.equals(getCurrentResource())) {
            return null;
        }
        if (resId > 0) {
            setCurrentResource(key);
            return MediaPlayer.create(getContext(), resId);
        }
        return null;
    }

    @Override
    protected float getVolume() { return 1.0f; }

    @Override
    protected boolean matchesUrl(String url) {
        return Pattern.compile(cvPattern).matcher(url).find();
    }

    @Override
    protected String parseKey(String url) {
        Pattern pattern = Pattern.compile(cvPattern);
        Matcher matcher = pattern.matcher(url);
        if (!matcher.find()) {
            return null;
        }

        int key;
        try {
            key = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            // An empty number or one above Integer.MAX_VALUE names no voice.
            return null;
        }
        int resource = getResourceId(String.valueOf(key));
        // Returns the number without leading zeros, e.g. voice_007 gives "7", or null, reported as
        // Failure, when cv_00007 is absent.
        return resource == 0 ? null : String.valueOf(key);
    }

    private void releasePlayer(MediaPlayer mp) {
        if (null != mp) {
            // Only the stored player is cleared, so releasing an older or finished one leaves the
            // current field intact.
            if (mp == getPlayer())
                setPlayer(null);
            TaskRunner.instance().execute(TaskRunner.TaskType.Release, mp::release, null);
        }
    }

    @Override
    protected void configurePlayer(MediaPlayer p) {
        if (p != getPlayer())
            releaseCurrent();
    }

    @Override
    public void onPlayerFinished(MediaPlayer player) {
        super.onPlayerFinished(player);
        releasePlayer(player);
    }

    public void releaseCurrent() {
        releasePlayer(getPlayer());
    }

    public boolean hasDefaultVoice() {
        int resId = getResourceId("1");
        return resId > 0;
    }

    public void playRandomVoice() {
        HashMap<String, Integer> weights = WeightedTable.weights;
        if (weights.size() <= 0) {
            return;
        }
        int total = 0;
        for (int value : weights.values()) {
            total += value;
        }
        // nextInt needs a positive bound, so the weights must sum above 0. Example: weights 3 and
        // 5 give total 8; a draw of 4 passes the first entry (4-3=1) and stops on the second
        // (1-5=-4).
        int random = new Random().nextInt(total);
        Iterator<Map.Entry<String, Integer>> it = WeightedTable.weights.entrySet().iterator();
        while (true) {
            Map.Entry<String, Integer> entry;
            int value;
            do {
                if (!it.hasNext()) return;
                entry = it.next();
                // Subtracts each weight from the draw and stops at the first entry that brings it
                // below 0; HashMap order decides which entry comes first.
                value = random - entry.getValue();
                random = value;
            } while (value >= 0);
            // The weight key must read voice_n for the CV pattern in playUrl to match.
            playUrl("CVcheck{" + entry.getKey() + "}");
            return;
        }
    }
}
