/*
 * Checks the audio players the page drives through URL fragment markers. BGMcheck, SEcheck,
 * CVcheck and CVEXcheck each carry a name in braces, and BGM_ON, BGM_OFF and SE_OFF switch
 * playback. A played marker makes load return true and creates a MediaPlayer, seen as the newest
 * entry in players. A refused marker makes load return false, and the page gets a script built by
 * appResult. That script says Incapable when the switch is off, a repeat is refused or a
 * downloaded file is absent, and Failure when a name has no sound. Finish is reported when a sound
 * completes.
 */
package jp.pjbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import jp.dalravik.player.CvPlayer;

public class PlayersTest extends AppTest {
    /**
     * Players are listed in creation order, so the last entry belongs to the most recent play.
     */
    private ShadowMediaPlayer newest() {
        return players.get(players.size() - 1);
    }

    @Test
    public void bgmMarkerPlaysItsTrackUntilTheSwitchTurnsItOff() throws InterruptedException {
        ShadowMediaPlayer first = newest();
        // MUSIC_02_START maps to bgm_02, which starts on a new player. The earlier track stops
        // asynchronously, hence waitFor instead of an immediate check.
        assertTrue(load("https://game.example/home#BGMcheck{MUSIC_02_START}"));
        ShadowMediaPlayer second = newest();
        assertEquals(R.raw.bgm_02, second.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, second.getState());
        waitFor(() -> !first.isReallyPlaying());

        assertTrue(load("https://game.example/settings#BGM_OFF"));
        assertFalse(second.isReallyPlaying());
        // With BGM off, the marker is refused as Incapable without creating any player.
        int created = players.size();
        assertFalse(load("https://game.example/home#BGMcheck{MUSIC_01_START}"));
        assertEquals(created, players.size());
        assertTrue(scripts().contains(appResult("BGM", "MUSIC_01_START", "Incapable")));

        // Switching BGM on starts a new player, on bgm_01.
        assertTrue(load("https://game.example/settings#BGM_ON"));
        assertEquals(R.raw.bgm_01, newest().getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, newest().getState());
    }

    @Test
    public void bgmMarkerForAMissingTrackReportsFailure() {
        // An unknown number, an empty number and an unknown voice id each report Failure, not
        // Incapable.
        assertFalse(load("https://game.example/home#BGMcheck{MUSIC_09_START}"));
        assertTrue(scripts().contains(appResult("BGM", "MUSIC_09_START", "Failure")));
        assertFalse(load("https://game.example/home#BGMcheck{MUSIC__START}"));
        assertTrue(scripts().contains(appResult("BGM", "MUSIC__START", "Failure")));
        assertFalse(load("https://game.example/home#CVcheck{voice_9999999999}"));
        assertTrue(scripts().contains(appResult("CV", "voice_9999999999", "Failure")));
    }

    @Test
    public void seMarkerPlaysWithTheMoveSoundThrottledUntilTheSwitchTurnsItOff() {
        assertTrue(load("https://game.example/home#SEcheck{others_00001}"));
        // others_00001 maps to the raw resource se_others_00001.
        assertEquals(R.raw.se_others_00001, newest().getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, newest().getState());
        // Completing the player sends Finish to the page.
        newest().invokeCompletionListener();
        assertTrue(scripts().contains(appResult("SE", "others_00001", "Finish")));

        int created = players.size();
        // Playing the same sound again right away is refused as Incapable, and no player is made.
        assertFalse(load("https://game.example/home#SEcheck{others_00001}"));
        assertEquals(created, players.size());
        assertTrue(scripts().contains(appResult("SE", "others_00001", "Incapable")));

        assertTrue(load("https://game.example/settings#SE_OFF"));
        // With SE off, even the unknown name "missing" is reported as Incapable.
        scripts().clear();
        assertFalse(load("https://game.example/home#SEcheck{missing}"));
        assertTrue(scripts().contains(appResult("SE", "missing", "Incapable")));
    }

    @Test
    public void cvMarkerPlaysItsVoiceOnceAndARandomVoiceComesFromTheTable() {
        assertTrue(load("https://game.example/home#CVcheck{voice_2}"));
        // voice_2 maps to cv_00002, the number zero-padded to five digits.
        assertEquals(R.raw.cv_00002, newest().getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, newest().getState());
        // The same voice is not played twice in a row; the repeat is Incapable.
        assertFalse(load("https://game.example/home#CVcheck{voice_2}"));
        assertTrue(scripts().contains(appResult("CV", "voice_2", "Incapable")));

        // voice_2 weighs 1 of 4: about 100 of 400 draws.
        CvPlayer random = new CvPlayer(activity, prefs);
        int second = 0;
        for (int i = 0; i < 400; i++) {
            // Cleared before every draw, since the loop expects each draw to leave a new newest
            // player on cv_00001 or cv_00002.
            random.clearCurrent();
            random.playRandomVoice();
            int voice = newest().getSourceResId();
            assertTrue(voice == R.raw.cv_00001 || voice == R.raw.cv_00002);
            second += voice == R.raw.cv_00002 ? 1 : 0;
        }
        // Bounds of 50 and 150 around the expected 100 keep chance from failing the test in
        // practice.
        assertTrue(second > 50 && second < 150);
    }

    @Test
    public void cvexMarkerPlaysADownloadedFileAndReportsAMissingOne() throws Exception {
        // Downloaded sounds are read from the app's files directory under sounds. An empty file is
        // enough, since only its Uri is checked.
        File sounds = activity.getFileStreamPath("sounds");
        assertTrue(sounds.mkdirs());
        File file = new File(sounds, "greeting.ogg");
        assertTrue(file.createNewFile());
        assertTrue(load("https://game.example/home#CVEXcheck{greeting.ogg}"));
        assertEquals(Uri.fromFile(file), newest().getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, newest().getState());

        // A missing downloaded file is reported as Incapable, unlike the Failure for an unknown CV
        // id.
        assertFalse(load("https://game.example/home#CVEXcheck{absent.ogg}"));
        assertTrue(scripts().contains(appResult("CVEX", "absent.ogg", "Incapable")));
    }
}
