/*
 * Plays voice files downloaded into the app's internal sounds folder, named by the block after
 * CVEXcheck in a URL. It reports to the listener under CVEX and, like CvPlayer, keeps one clip at
 * a time and releases each finished player.
 */
package jp.dalravik.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

import jp.talrolor.support.DownloadManager;
import jp.talrolor.support.StringUtils;
import jp.talrolor.support.TaskRunner;

public class VoicePlayer extends BasePlayer {
    private final String voicePattern;

    public VoicePlayer(Context context, SharedPreferences sp) {
        // A null baseKey makes cacheUrl always false; the preference key playCV is the same string
        // CvPlayer uses.
        super(context, sp, null, "playCV");
        voicePattern = "CVEXcheck";
    }

    @Override
    public String toResourceName(String key) {
        // No raw resources here, so getResourceId always returns 0.
        return null;
    }

    @Override
    protected MediaPlayer createPlayer(String key) {
        File dir = getContext().getFileStreamPath(DownloadManager.ResourceType.sounds.name());
        File f = new File(dir.getAbsolutePath(), key);
        // A missing file, or the same name as currentResource until clearCurrent, makes no player
        // and is reported as Incapable.
        if (!f.exists())
            return null;

        Uri fileUri = Uri.fromFile(f);
        if (key.equals(getCurrentResource()))
            return null;

        setCurrentResource(key);
        return MediaPlayer.create(getContext(), fileUri);
    }

    @Override
    protected float getVolume() { return 1.0f; }

    @Override
    protected String parseKey(String url) {
        return StringUtils.extractBracedBlock(voicePattern, url);
    }

    @Override
    protected String getBaseKey() {
        // Replaces the empty default so matchesUrl looks for CVEXcheck and reports carry CVEX.
        return "CVEX";
    }

    private void releasePlayer(MediaPlayer mp) {
        if (null != mp) {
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
}
