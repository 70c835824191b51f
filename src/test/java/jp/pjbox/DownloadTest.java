/*
 * Tests archive downloads and the page resource cache against a local MockWebServer. beforeStart
 * points the archive prefix and suffix at the server before the activity starts, so an archive
 * name "first" is fetched as /archives/first.zip. The tests drive downloads through DOWNLOADcheck
 * URLs, through a queue saved before start and through a queue saved again during a download. They
 * then check the files written, the requests made, the saved queue and the reports sent to the
 * page.
 */
package jp.pjbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.pelleria.activities.MainActivity;
import jp.pelleria.cache.WebResourceCache;
import jp.talrolor.support.DownloadManager;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** Archives and page resources come from a local server. */
public class DownloadTest extends AppTest {
    private final MockWebServer server = new MockWebServer();

    @Override
    protected void beforeStart() throws IOException {
        // The server must be started before url() is called and before the activity reads the
        // prefix.
        server.start();
        // commit writes at once, so onCreate sees these settings.
        prefs.edit().putString("prefixResourceSetting", server.url("/archives/").toString())
                .putString("suffixResourceSetting", ".zip").commit();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /** A zip archive of name and content pairs. */
    private static MockResponse zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come in pairs: name at the even index, content after it. For example,
            // zip("a.ogg", "a") makes one entry.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return new MockResponse().setBody(new Buffer().write(bytes.toByteArray()));
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private File sounds(String name) {
        // Archives are expected to unpack under the "sounds" folder of the app's files dir.
        return new File(activity.getFileStreamPath("sounds"), name);
    }

    @Test
    public void downloadMarkerUnpacksEachArchiveIntoSoundsAndReports() throws Exception {
        // The first archive also holds __MACOSX and Thumbs.db entries, which the assertions below
        // expect to be skipped.
        server.enqueue(zip("voice_a.ogg", "a", "__MACOSX/._voice_a.ogg", "x", "Thumbs.db", "x"));
        server.enqueue(zip("sub/voice_b.ogg", "b"));
        // True because the registered DOWNLOADcheck handler takes the URL; the braces hold the
        // queue "first,second".
        assertTrue(load("https://game.example/home#DOWNLOADcheck{first,second}"));
        // The test waits for this exact Finish report, which is sent after both archives are done.
        waitFor(() -> scripts().contains(appResult("DOWNLOAD", "{\"1\":\"second\"}", "Finish")));

        // Requests come in queue order, built as prefix, name and suffix.
        assertEquals("/archives/first.zip", server.takeRequest().getPath());
        assertEquals("/archives/second.zip", server.takeRequest().getPath());
        assertEquals("a", read(Files.newInputStream(sounds("voice_a.ogg").toPath())));
        // Folders inside an archive are kept under sounds.
        assertEquals("b", read(Files.newInputStream(sounds("sub/voice_b.ogg").toPath())));
        assertFalse(sounds("__MACOSX").exists());
        assertFalse(sounds("Thumbs.db").exists());
        // The downloaded archive is not left in the files dir.
        assertFalse(activity.getFileStreamPath("first.zip").exists());
        // An emptied queue is stored as the empty string.
        assertEquals("", prefs.getString("soundsQueue", null));
    }

    @Test
    public void failedDownloadOrAnEntryOutsideTheFolderReportsFailureAndKeepsTheQueue() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        assertTrue(load("https://game.example/home#DOWNLOADcheck{gone}"));
        // A failed download reports Failure with a different detail than a finished one.
        waitFor(() -> scripts().contains(appResult("DOWNLOAD", "{\"1\":\"\"}", "Failure")));
        // The queue survives a failure, so the name is tried again on a later start.
        assertEquals("gone", prefs.getString("soundsQueue", null));

        scripts().clear();
        // An entry named with a leading "../" must not be written outside the sounds folder.
        server.enqueue(zip("../escape.ogg", "x"));
        assertTrue(load("https://game.example/home#DOWNLOADcheck{evil}"));
        waitFor(() -> scripts().contains(appResult("DOWNLOAD", "{\"1\":\"\"}", "Failure")));
        assertFalse(activity.getFileStreamPath("escape.ogg").exists());
        assertEquals("evil", prefs.getString("soundsQueue", null));
    }

    @Test
    public void queuedDownloadsStartWithTheApp() throws Exception {
        server.enqueue(zip("voice_c.ogg", "c"));
        // The queued name contains a space; with PERCENT encoding, the request path shows it as
        // "+".
        prefs.edit().putString("soundsQueue", "queued pack").putString("encodeResourceSetting", "PERCENT").commit();
        // A second activity starts here, and its onCreate starts the saved queue.
        Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> sounds("voice_c.ogg").exists());
        assertEquals("/archives/queued+pack.zip", server.takeRequest().getPath());
    }

    @Test
    public void aQueueSavedAgainDuringADownloadIsDownloadedAfterIt() throws Exception {
        // The header delay keeps the first download running while the next queue is saved.
        server.enqueue(zip("voice_c.ogg", "c").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        server.enqueue(zip("voice_d.ogg", "d"));
        prefs.edit().putString("soundsQueue", "running").commit();
        Robolectric.setupActivity(MainActivity.class);
        // Saved while "running" is still downloading; the test expects it to be fetched after that
        // download.
        DownloadManager.saveQueue(prefs, DownloadManager.ResourceType.sounds, new ArrayList<>(Arrays.asList("next")));
        waitFor(() -> sounds("voice_d.ogg").exists());
        assertEquals("/archives/running.zip", server.takeRequest().getPath());
        assertEquals("/archives/next.zip", server.takeRequest().getPath());
        // The queue empties only after both downloads.
        waitFor(() -> "".equals(prefs.getString("soundsQueue", null)));
    }

    @Test
    public void pageResourcesAreFetchedOnceThenServedFromTheCache() throws Exception {
        server.enqueue(new MockResponse().setBody("var a = 1;"));
        String script = server.url("/js/app.js?v=3").toString();
        // The first request for a script is fetched from the server and returned directly, with a
        // JavaScript MIME type.
        WebResourceResponse fetched = client().shouldInterceptRequest(webView, script);
        assertEquals("text/javascript", fetched.getMimeType());
        assertEquals("var a = 1;", read(fetched.getData()));
        // Asking again gives the same body without a new request; the count check below confirms
        // it.
        assertEquals("var a = 1;", read(client().shouldInterceptRequest(webView, script).getData()));

        server.enqueue(new MockResponse().setBody("png"));
        String image = server.url("/img/logo.png").toString();
        // A first image request returns null, so the WebView loads it itself while the cache
        // stores it in the background.
        assertNull(client().shouldInterceptRequest(webView, image));
        // A URL without a query is stored under no-param; "?v=3" above would give a different
        // folder.
        File cached = new File(activity.getCacheDir(), "crz7/no-param/img/logo.png");
        waitFor(cached::exists);
        WebResourceResponse stored = client().shouldInterceptRequest(webView, image);
        assertEquals("image/png", stored.getMimeType());
        assertEquals("png", read(stored.getData()));
        // Two requests in all: the script once and the image once.
        assertEquals(2, server.getRequestCount());

        // A query containing "../" gets no response and sends no request.
        assertNull(client().shouldInterceptRequest(webView, server.url("/a.js") + "?../../../x"));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void pruneKeepsTheNamedDirsAndTheDefaultOne() {
        File root = new File(activity.getCacheDir(), "crz7");
        for (String name : new String[] {"v=1", "v=2", "no-param"}) {
            assertTrue(new File(root, name + "/js").mkdirs());
        }
        // Only v=2 is named, yet no-param must survive as well.
        new WebResourceCache(activity).prune(new ArrayList<>(Arrays.asList("v=2")));
        assertFalse(new File(root, "v=1").exists());
        assertTrue(new File(root, "v=2/js").exists());
        assertTrue(new File(root, "no-param/js").exists());
    }
}
