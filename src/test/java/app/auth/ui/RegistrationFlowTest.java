/*
 * Drives the main activity under Robolectric against a BrokerServerStub on a free loopback port.
 * setUp points the site-mapping URL at the stub, clears the retry URL and sets region 1 before the
 * activity is built; tearDown stops the stub. Helpers run the main looper by hand, read the newest
 * alert and the web view's last URL, confirm a BIC while waiting for the off-thread mapping, and
 * follow the registration link taken from the served page. The tests share AppHelper's static
 * fields, so each relies on what setUp resets.
 */
package app.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.lanberel.common.AppHelper;
import globals.AppGlobals;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelQRScannerView;
import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;
import hk.com.lanberel.ccint.token1.R;
import hk.com.lanberel.uiview.SmsReceiver;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import stubs.server.BrokerServerStub;

/** Registration by BIC, the token link and download, QR scan, SMS code, broker refresh: stub server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFlowTest {
    BrokerServerStub stub;
    LanberelFragmentMainActivity activity;
    LanberelRegistrationView reg;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the stub take any free port; the failed-download test later restarts it on
        // the same port.
        stub = new BrokerServerStub(0);
        AppHelper.siteMappingUrl = stub.siteMappingUrl();
        AppHelper.retryDownloadUrl = "";
        AppHelper.regionIndex = 1;
        // setupActivity runs create, start and resume, so onCreate's globals, pages and idle timer
        // are ready.
        activity = Robolectric.setupActivity(LanberelFragmentMainActivity.class);
        reg = activity.findViewById(R.id.registrationView);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    static void idle(long millis) {
        // Runs main-looper tasks due within millis of paused clock time; this is how tests deliver
        // posted work and timeouts.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    static AlertDialog latest() {
        // Tests compare this by identity to tell whether a new alert has appeared.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String lastMessage() {
        return shadowOf(latest()).getMessage().toString();
    }

    String lastUrl() {
        return shadowOf(reg.webView).getLastLoadedUrl();
    }

    void confirmBic(String bic) {
        // Recorded before the tap, so the wait below can end as soon as either the URL or the
        // alert changes.
        String url = lastUrl();
        AlertDialog alert = latest();
        reg.bicEditText.setText(bic);
        long start = System.nanoTime();
        reg.bicConfirmButton.performClick();
        idle(200);
        // The tap must return within two seconds even when the mapping server never answers; the
        // silent-socket case relies on this.
        assertTrue(System.nanoTime() - start < 2_000_000_000L);
        // The site mapping runs off the main thread: wait for the page or the alert it brings.
        for (int i = 0; i < 250 && Objects.equals(url, lastUrl())
                && (alert == latest() || latest() == AppHelper.loading); i++) {
            // Each round sleeps 20 ms and runs due main-thread work, so the wait gives up after
            // about five seconds; a loading dialog as the newest alert does not count as the
            // awaited answer.
            LockSupport.parkNanos(20_000_000L);
            idle(0);
        }
    }

    /** Opens the page of BIC CCINT and taps its registration link (edited), as the web view does. */
    void tapTokenLink(UnaryOperator<String> edit) throws IOException {
        confirmBic("CCINT");
        // The page is fetched from the stub directly, because the shadow web view only records the
        // URL it was given.
        try (InputStream in = new URL(lastUrl()).openStream()) {
            Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            // The HTML escapes & as &amp;, which is undone before the caller's edit.
            String link = edit.apply(m.group(1).replace("&amp;", "&"));
            // The client must claim the link (return true) rather than let the web view load it.
            assertTrue(shadowOf(reg.webView).getWebViewClient().shouldOverrideUrlLoading(reg.webView, link));
        }
        idle(200);
    }

    @Test
    public void knownBicLoadsItsDecryptedPageBackGoesToTheBicAndUnknownBicIsRefused() {
        activity.findViewById(R.id.action_register).performClick();
        confirmBic("CCINT");
        assertEquals(stub.baseUrl + "/prod/SoftwareTokenRegistrationWebView.aspx?site=CCINT&lang=eng", lastUrl());
        assertEquals(View.VISIBLE, reg.webViewLayout.getVisibility());
        // The back button returns from the web page to the BIC entry.
        activity.findViewById(R.id.backButton).performClick();
        assertEquals(View.VISIBLE, reg.bicLayout.getVisibility());
        confirmBic("LANB");
        assertEquals(stub.baseUrl + "/prod/SoftwareTokenRegistrationWebView.aspx?site=LANB&lang=eng", lastUrl());
        confirmBic("NOPE");
        assertEquals(activity.getString(R.string.error_reg_input_valid_code), lastMessage());
    }

    @Test
    public void failedMappingFallsBackToTheCachedSiteElseSaysNoConnection() throws IOException {
        // The /gone path makes the mapping fail, so CCINT's page comes from its cached site
        // address.
        AppHelper.siteMappingUrl = stub.baseUrl + "/gone?site=";
        confirmBic("CCINT");
        assertEquals("https://ccint.vendor.example/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=CCINT&lang=eng", lastUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The loading dialog stays up until the client reports the page as finished.
        shadowOf(reg.webView).getWebViewClient().onPageFinished(reg.webView, lastUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A mapping that does not answer: the tap returns at once, and LANB has no cached site.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppHelper.siteMappingUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/?site=";
            confirmBic("LANB");
        }
        assertEquals(activity.getString(R.string.error_reg_bic_no_connection), lastMessage());
    }

    @Test
    public void tokenLinkDownloadsTheTokenAndOkAddsTheAccount() throws Exception {
        // The unchanged link downloads a token: account 12345678 and period 30, shown masked to
        // its last four digits.
        tapTokenLink(link -> link);
        assertEquals("12345678", reg.clientAccount);
        assertEquals("30", reg.tokenPeriod);
        assertEquals("****5678", reg.maskedAccount);
        assertEquals(activity.getString(R.string.message_new_pin_added), lastMessage());

        // The first OK stores the broker name and image under the registration id, plus the
        // account in Base32.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Broker CCINT", AppHelper.brokerNameCache.get(reg.registrationId));
        assertEquals(stub.baseUrl + "/img/CCINT.png", AppHelper.brokerImageCache.get(reg.registrationId));
        assertEquals(Base32Codec.encode("12345678".getBytes(StandardCharsets.UTF_8)), reg.getDecrypted_bio_account_base32());

        // The label joins account, site, broker name, registration id and masked account with &&;
        // the second dialog shows it, and its OK saves the account under it.
        String label = "12345678&&CCINT&&Broker CCINT&&" + reg.registrationId + "&&****5678";
        assertEquals(label, shadowOf(latest()).getMessage().toString());
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The second AES stage gave the server's seed: 20 hex digits.
        String seed = new String(Base32Codec.decode(AppGlobals.getAccountDb().getSecret(label)), StandardCharsets.UTF_8);
        assertTrue(seed, seed.matches("[0-9a-f]{20}"));
    }

    @Test
    public void tokenThatDoesNotDecryptIsRefusedAndAddsNoAccount() throws Exception {
        // The first stage with a wrong key, then the second stage with a wrong key.
        for (String token : new String[] {AesCipher.encrypt("p,c", "wrong"),
                AesCipher.encrypt("p," + AesCipher.encrypt("seed", "wrong"), AppHelper.cipherSeedF)}) {
            // The token is set directly and mode 0 of the listener runs, so no download takes
            // place.
            reg.swToken = token;
            new RegistrationDialogListener(reg, 0, activity).onClick(null, 0);
            idle(0);
            assertEquals(activity.getString(R.string.error_reg_download_token), lastMessage());
        }
    }

    @Test
    public void refusedDownloadShowsTheServersMessage() throws IOException {
        // A long-past expiry_date makes the stub refuse the link, and its message is shown as
        // given.
        tapTokenLink(link -> link.replaceAll("expiry_date=\\d+", "expiry_date=20000101000000000"));
        assertEquals("The registration link has expired.", lastMessage());
    }

    @Test
    public void failedDownloadStoresTheEncryptedRetryUrlAndRetryDownloadsFromIt() throws IOException {
        // Kept so the stub can restart on the port that the stored retry URL names.
        int port = new URL(stub.baseUrl).getPort();
        // Stopping the stub while the link is handled makes the download fail.
        tapTokenLink(link -> { stub.stop(); return link; });
        String url = new EncryptedPreferences(activity).decrypt(AppHelper.getStringPref(activity, AppHelper.retryUrlPrefKey));
        assertTrue(url, url.startsWith(stub.baseUrl + "/prod/SoftwareTokenAction?site_id=CCINT&"));
        assertTrue(url, url.endsWith("&retry=true"));
        assertEquals(activity.getString(R.string.error_reg_download_token), lastMessage());

        // Fields the page no longer gives would fail a rebuilt URL: the retry uses the stored one.
        reg.siteId = "";
        // The first retry, with the stub down, fails again and leaves the stored URL unchanged.
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(url, new EncryptedPreferences(activity).decrypt(AppHelper.getStringPref(activity, AppHelper.retryUrlPrefKey)));
        stub = new BrokerServerStub(port);
        // This retry succeeds, and RetryDialogListener then resets retryDownloadUrl to empty.
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(activity.getString(R.string.message_new_pin_added), lastMessage());
        assertEquals("", AppHelper.retryDownloadUrl);
    }

    @Test
    public void pageLoadThatTimesOutShowsTheOfflinePage() {
        // A load starts but no onPageFinished follows, so after webTimeoutMillis the bundled
        // offline page replaces it.
        shadowOf(reg.webView).getWebViewClient().onPageStarted(reg.webView, stub.baseUrl + "/slow", null);
        idle(AppHelper.webTimeoutMillis);
        assertEquals("file:///android_asset/network_problem_en.html", lastUrl());
    }

    @Test
    public void qrCodesAreCheckedAndTheRightOtpGoesOnToTheDownload() throws Exception {
        activity.findViewById(R.id.action_qrscanner).performClick();
        idle(0);
        ZXingScannerView scanner = AppHelper.scannerView;
        // The tab's broadcast must have started scanning, with the scanner page as the result
        // handler.
        assertSame(activity.findViewById(R.id.qrScannerView), scanner.resultHandler);

        scan(scanner, "https://other.example/page");
        assertEquals(activity.getString(R.string.error_qrcode_wrong), lastMessage());
        scanner.stopCamera();
        // OK on the error dialog restarts the camera that the test stopped.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(scanner.cameraStarted);

        // The code built with -5 is refused as expired; the one built with 10 is accepted and asks
        // for the OTP.
        scan(scanner, stub.qrText("CCINT", "87654321", "246810", -5));
        assertEquals(activity.getString(R.string.error_qrcode_expire), lastMessage());

        scan(scanner, stub.qrText("CCINT", "87654321", "246810", 10));
        enterOtp("111111");
        assertEquals(activity.getString(R.string.error_otp_wrong), lastMessage());
        // After a wrong OTP, OK brings the OTP dialog back for another try.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        enterOtp("246810");
        // The right OTP leads on to the download, which needs the extra looper time.
        idle(200);
        assertEquals("87654321", reg.clientAccount);
        assertEquals(activity.getString(R.string.message_new_pin_added), lastMessage());

        // A pair without "=" is skipped; a code without expiry_date is a wrong code, not a crash.
        scan(scanner, stub.baseUrl + "/prod/SoftwareTokenAction?key="
                + URLEncoder.encode(BrokerServerStub.encryptBlowfish("otp=1&junk&site=&cacc=2"), "UTF-8"));
        assertEquals(activity.getString(R.string.error_qrcode_wrong), lastMessage());
    }

    static void scan(ZXingScannerView scanner, String text) {
        // Calls the result handler directly, as a decoded QR code would.
        scanner.resultHandler.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    static void enterOtp(String otp) {
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.otpInputEditText)).setText(otp);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void smsCodeGoesToTheRegistrationPage() throws IOException {
        // UTF-16BE bytes are the form in which UCS-2 text is carried.
        byte[] body = "Your code 135790 is valid".getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // SMS-DELIVER from "1234", UCS-2 text.
        pdu.write(new byte[] {0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length});
        // The body follows the header, whose last byte is the body's length in bytes.
        pdu.write(body);
        // The receiver is called directly; the registration view's callback must pass the six
        // digits to the page's setSmsCode.
        new SmsReceiver().onReceive(activity, new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
        assertEquals("setSmsCode('135790')", shadowOf(reg.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void brokerUpdaterRefreshesNamesAndImagesOnceADay() {
        AppHelper.brokerInfoUrlCache.put("R1", stub.baseUrl + "/brokerInfo?registration_id=R1");
        AppHelper.regionIndex = 0;
        // A typed account belongs to no broker; the registered one gives its site.
        AppGlobals.getAccountDb().save("alice", "JBSWY3DPEHPK3PXP", null, OtpType.TOTP, 0, 30);
        // Split on &&, this label gives site LANB and registration id R1, whose info URL points at
        // the stub.
        AppGlobals.getAccountDb().save("1&&LANB&&B&&R1&&x", "JBSWY3DPEHPK3PXP", null, OtpType.TOTP, 0, 30);
        BrokerUpdater updater = new BrokerUpdater();
        updater.context = activity;
        // run is called directly, so the refresh happens on the test thread.
        updater.run();
        assertEquals("Broker LANB (UAT)", AppHelper.brokerNameCache.get("R1"));
        assertEquals(stub.baseUrl + "/img/LANB-UAT.png", AppHelper.brokerImageCache.get("R1"));
        AppHelper.brokerNameCache.put("R1", "old");
        // A second run on the same day fetches nothing, so the hand-set name stays.
        updater.run();
        assertEquals("old", AppHelper.brokerNameCache.get("R1"));
    }
}
