/*
 * Runs purchase flows against a MockWebServer on port 443 that answers for game.example, and a
 * billing client that answers unpaid unless handInPurchases supplied purchases. A
 * PAYMENTcheck{product,bonus} marker starts a purchase. A delivered purchase is posted to
 * /api/payment/google with the saved cookies, then tracked and confirmed in a dialog. A failed
 * verification leaves the product owned and stores the cookies under the order id. The server is
 * started once before all tests and shut down after them.
 */
package jp.pjbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.webkit.CookieManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The game's server answers from this machine: the JVM's hosts file points game.example here, and
 * the JDK's own TLS (not Robolectric's Conscrypt) serves and trusts its test certificate.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PurchaseTest extends AppTest {
    /**
     * Shared by every test in the class; each test queues its own responses.
     */
    private static MockWebServer server;

    @BeforeClass
    public static void serveGame() throws Exception {
        // The certificate names game.example, so hostname verification matches the page's host.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("game.example").build();
        // A PKCS12 store holding only this certificate, set as the JVM's default trust store,
        // makes the app's HTTPS calls accept the mock server.
        File trustStore = File.createTempFile("game", ".p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty keystore before the entry is added.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("game.example", certificate.certificate());
        try (OutputStream out = new FileOutputStream(trustStore)) {
            keyStore.store(out, "test".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "test");
        server = new MockWebServer();
        // false means requests arrive directly, not through a CONNECT proxy tunnel.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.start(443);
    }

    @AfterClass
    public static void stopGame() throws Exception {
        server.shutdown();
    }

    /** The top page finishes loading with the user's cookies. */
    private void pageWithCookies() {
        // Cookies go on the URL the launch loaded. finishPage saves them, which lets the payment
        // request send them as its Cookie header.
        String top = lastLoaded();
        CookieManager.getInstance().setCookie(top, "appToken=t1");
        CookieManager.getInstance().setCookie(top, "uid=u9");
        finishPage(top);
    }

    private static Purchase purchase(String orderId, String token) throws Exception {
        // Builds a Purchase from the JSON the billing library hands over; the signature is sig-
        // plus the token, as the request body checks below.
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"jp.pjbox.product3\",\"purchaseToken\":\""
                + token + "\"}", "sig-" + token);
    }

    @Test
    public void unpaidPurchaseEndsInItsDialogWithNothingBought() {
        // With nothing handed in, the flow ends USER_CANCELED. The cancel dialog shows, and the
        // request count proves nothing reached the server.
        int requests = server.getRequestCount();
        assertTrue(load("https://game.example/shop#PAYMENTcheck{1,5}"));
        assertDialog("Purchase cancelled", "Nothing was bought.");
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    public void handedInPurchaseIsVerifiedConsumedAndTracked() throws Exception {
        pageWithCookies();
        // The response is queued before the request that will take it.
        server.enqueue(new MockResponse().setBody("{\"success\":true}"));
        Purchase purchase = purchase("GPA.1", "tok1");
        // The next billing flow delivers this purchase with OK.
        BillingClient.handInPurchases(purchase);
        assertTrue(load("https://game.example/shop#PAYMENTcheck{3,5}"));
        // idle runs the onPurchasesUpdated callback the billing client posted to the main looper.
        idle();

        // takeRequest blocks up to ten seconds for the verification call.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/payment/google", request.getPath());
        assertEquals("appToken=t1; uid=u9", request.getHeader("Cookie"));
        // The form body holds the original JSON, URL-encoded with spaces as %20, then the
        // signature, then the marker's second number as bonusId.
        assertEquals("signedData=" + URLEncoder.encode(purchase.getOriginalJson(), "UTF-8").replace("+", "%20")
                + "&signature=sig-tok1&bonusId=5", request.getBody().readUtf8());
        // Tracking follows the server's answer, so the test waits for that event's log line before
        // it checks the dialog.
        waitFor(() -> ShadowLog.getLogsForTag("Adjust").stream().anyMatch(log -> log.msg.contains("ysb6oe")));
        assertDialog("Purchase complete", "Thank you for your purchase.");
        // The first event carries revenue 730 JPY for product 3, with the uid cookie as user_id.
        assertTrue(ShadowLog.getLogsForTag("Adjust").get(0).msg.contains("8vgirf revenue=730.0 JPY {user_id=u9}"));
    }

    @Test
    public void failedVerificationEndsInInvalidPayment() throws Exception {
        pageWithCookies();
        // A 500 answer counts as a failed verification.
        server.enqueue(new MockResponse().setResponseCode(500));
        BillingClient.handInPurchases(purchase("GPA.2", "tok2"));
        assertTrue(load("https://game.example/shop#PAYMENTcheck{3,0}"));
        idle();
        assertEquals("/api/payment/google", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        // The result dialog is a fragment tagged paymentDialog, added after the response arrives,
        // so the test polls for it.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("paymentDialog") != null);
        assertDialog("Purchase not verified", "The purchase could not be verified. It will be checked again later.");
        // The cookie string is saved under cookieString_ plus the order id GPA.2.
        assertEquals("appToken=t1; uid=u9", prefs.getString("cookieString_GPA.2", null));

        // Unconsumed, the product stays owned: buying it again, a second later (startPurchase drops
        // calls within one), is reported as in progress.
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Thread.sleep(1000);
        assertTrue(load("https://game.example/shop#PAYMENTcheck{3,0}"));
        // launchBillingFlow answers ITEM_ALREADY_OWNED for the still-owned product3, which the app
        // shows as this dialog.
        assertDialog("Purchase in progress", "An earlier purchase of this item is still being processed.");
    }
}
