/*
 * Drives the main activity under Robolectric through its tabs, edit mode, help dialog, keyboard
 * warning, idle timeout, options menu, registration chooser and settings back navigation. Each
 * test builds a fresh activity in setUp and works mostly through small helpers. The click and
 * press helpers perform a click and then drain the main looper, so posted dialogs and view changes
 * are in place before the assertions read them. Several tests change static fields on AppHelper,
 * SecurityHelper and LanberelRegistrationView, and tearDown puts those back so that no test
 * depends on another's order.
 */
package hk.com.lanberel.LanberelAuthenticator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.*;
import android.widget.*;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import app.auth.ui.*;
import app.lanberel.common.AppHelper;
import globals.AppGlobals;
import hk.com.lanberel.ccint.token1.R;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import stubs.server.BrokerServerStub;
import util.SecurityHelper;

/** The app's main screen and the buttons, timers and pages it joins. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    ActivityController<LanberelFragmentMainActivity> controller;
    LanberelFragmentMainActivity main;

    @Before
    public void setUp() {
        // Cleared before the activity is built; editModeRowClickOpensRowMenu saves straight into
        // AppGlobals.accountDb afterwards, so the activity's setup must leave it non-null.
        AppGlobals.accountDb = null;
        controller = Robolectric.buildActivity(LanberelFragmentMainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        SecurityHelper.trustedImePackages.clear();
        SecurityHelper.imeWarningShowing = false;
        AppHelper.registrationPending = false;
        AppHelper.regionIndex = 1;
        // One chained assignment sets all three URL fields to the empty string.
        AppHelper.registrationUatUrl = LanberelRegistrationView.securitiesProdUrl = LanberelRegistrationView.futuresUatUrl = "";
    }

    static AlertDialog latest() {
        // Runs posted work first, so a dialog queued by the last action is found; yields null when
        // none was shown.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String url(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    void click(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    int shown(int id) {
        return main.findViewById(id).getVisibility();
    }

    Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void scannerTabRunsTheCamera() {
        ZXingScannerView scanner = AppHelper.scannerView;
        click(R.id.action_qrscanner);
        // The scanner view kept in AppHelper is the one the tab drives, and the view with id
        // qrScannerView receives its results.
        assertTrue(scanner.cameraStarted);
        assertSame(main.findViewById(R.id.qrScannerView), scanner.resultHandler);
        click(R.id.action_register);
        assertFalse(scanner.cameraStarted);
        // A new intent with action "scanQRcode", delivered to the running activity, switches back
        // to the scanner and restarts the camera.
        controller.newIntent(new Intent("scanQRcode"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, shown(R.id.qrScannerView));
        assertTrue(scanner.cameraStarted);
    }

    @Test
    public void editModeRowClickOpensRowMenu() {
        AppGlobals.accountDb.save("alice", "JBSWY3DPEHPK3PXP", null, OtpType.TOTP, 0, 30);
        AddAccountActivity.getInstance().refreshAccounts(true);
        ImageButton edit = LanberelFragmentMainActivity.editButton;
        ListView list = (ListView) AddAccountActivity.accessibilityView;
        click(R.id.editButton);
        // Edit mode records its icon resource in the button's tag as well as in its drawable; both
        // are checked.
        assertEquals(R.drawable.tick, edit.getTag());
        assertEquals(R.drawable.tick, shadowOf(edit.getDrawable()).getCreatedFromResId());
        // In edit mode the account list's item listener is swapped away from OtpItemClickListener,
        // so a row tap opens a menu instead of the code.
        assertFalse(list.getOnItemClickListener() instanceof OtpItemClickListener);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The row's context menu: rename, delete, check code.
        assertEquals(3, latest().getListView().getCount());
        click(R.id.editButton);
        assertEquals(R.drawable.edit, edit.getTag());
        assertTrue(list.getOnItemClickListener() instanceof OtpItemClickListener);
    }

    static WebResourceRequest link(String url) {
        // A dynamic proxy stands in for WebResourceRequest: getUrl returns the parsed address and
        // every other method returns null, so the client can rely only on getUrl.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> "getUrl".equals(m.getName()) ? Uri.parse(url) : null);
    }

    /** The page that the help dialog's checks, run off the main thread, load. */
    static String loaded(WebView web) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, and drains the main looper each round
        // so that loads posted from the background check take effect.
        for (int i = 0; i < 200 && url(web) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return url(web);
    }

    @Test
    public void helpOfflinePageAndLinks() throws Exception {
        // The help address answers 404: the fallback is tried, then the offline page shows.
        BrokerServerStub stub = new BrokerServerStub(0);
        // Saved before it is pointed at the stub, and restored in the finally block even if the
        // assertion fails.
        String helpUrl = AppHelper.embeddedHelpUrlEn;
        AppHelper.embeddedHelpUrlEn = stub.baseUrl + "/gone";
        click(R.id.helpButton);
        Dialog help = ShadowDialog.getLatestDialog();
        WebView web = help.findViewById(R.id.webView_dialog);
        try {
            assertEquals("file:///android_asset/network_problem_en.html", loaded(web));
        } finally {
            AppHelper.embeddedHelpUrlEn = helpUrl;
            stub.stop();
        }
        WebViewClient client = shadowOf(web).getWebViewClient();
        // tel: and mailto: links are handled by the client itself, which returns true and starts a
        // dial or send-to intent.
        assertTrue(client.shouldOverrideUrlLoading(web, link("tel:12345")));
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, link("mailto:a@help.example")));
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
        // Other links return false, and the view's last loaded URL becomes that link.
        assertFalse(client.shouldOverrideUrlLoading(web, link("https://help.example/faq")));
        assertEquals("https://help.example/faq", url(web));
        help.findViewById(R.id.btn_dialog).performClick();
        assertFalse(help.isShowing());
    }

    void ime(String id) {
        // default_input_method holds a package/service name, while trustedImePackages holds only
        // the package; the first case below passes with just "com.trusted.ime" in the set.
        Settings.Secure.putString(main.getContentResolver(), "default_input_method", id);
    }

    @Test
    public void foreignKeyboardWarning() {
        // Keyboard up: the visible frame is 60% of the root's height.
        View root = new View(main) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect r) {
                r.set(0, 0, 1000, 1200);
            }
        };
        // Of the 2000-pixel height, 1200 stays visible, so 800 pixels, 40%, are covered, which the
        // listener takes as the keyboard being up.
        root.layout(0, 0, 1000, 2000);
        KeyboardVisibilityListener keyboard = new KeyboardVisibilityListener(main, root);
        SecurityHelper.trustedImePackages.add("com.trusted.ime");
        ime("com.trusted.ime/.Ime");
        keyboard.onGlobalLayout();
        // A keyboard whose package is in trustedImePackages raises no dialog at all.
        assertNull(latest());
        ime("com.other.ime/.Ime");
        keyboard.onGlobalLayout();
        AlertDialog warning = latest();
        assertEquals(main.getString(R.string.ime_warning_message), shadowOf(warning).getMessage().toString());
        assertTrue(SecurityHelper.imeWarningShowing);
        ((CheckBox) shadowOf(warning).getView()).setChecked(true);
        press(warning);
        assertFalse(SecurityHelper.imeWarningShowing);
        assertTrue(main.getSharedPreferences("ime_security_pref", 0).getBoolean("ime_not_show_again", false));
    }

    @Test
    public void idleTimeoutLeavesUnlessReset() {
        // A 60000 ms timeout. The first broadcast arms it and the second, 40 s later, restarts it;
        // 30 s after that nothing shows, and the idle dialog appears only once the full 60 s since
        // the reset have passed.
        AppHelper.prefs(main).edit().putLong(AppHelper.idleTimeoutPrefKey, 60000L).apply();
        Intent reset = new Intent("reset_timeout").setPackage(main.getPackageName());
        main.sendBroadcast(reset);
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        main.sendBroadcast(reset);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertNull(latest());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        AlertDialog idle = latest();
        assertEquals(main.getString(R.string.idle_timeout_message), shadowOf(idle).getMessage().toString());
        press(idle);
        assertTrue(main.isFinishing());
        // Confirming finishes the activity and starts a CATEGORY_HOME intent, sending the user to
        // the home screen.
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
    }

    Intent menu(int id, Class<?> screen) {
        // Clicks the options item with this id and checks that the next started activity targets
        // the given screen.
        shadowOf(main).clickMenuItem(id);
        Intent intent = started();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void menuOpensScreens() {
        menu(0, AuthenticatorActivity.class);
        menu(1, SettingsActivity.class);
        AppHelper.savePreference(main, AppHelper.languagePrefKey, 3);
        // A stored language of 3 reaches the registration screen as extra 2, so the preference and
        // the extra do not use the same numbering.
        assertEquals(2, menu(2, LanberelRegistrationActivity.class).getIntExtra("language", -1));
        menu(4, LanberelInputPasswordActivity.class);
        // Item 3 starts no activity: it shows TokenRegisterFragment in the uobSgTokenView
        // container on this screen.
        shadowOf(main).clickMenuItem(3);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, shown(R.id.uobSgTokenView));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.uobSgTokenView) instanceof TokenRegisterFragment);
    }

    static String pick(LanberelRegistrationView reg, int item) {
        // Picks the chooser item, confirms, and returns what the registration web view then
        // loaded.
        shadowOf(latest()).clickOnItem(item);
        reg.chooserConfirmButton.performClick();
        return url(reg.webView);
    }

    @Test
    public void registrationChooserAndPage() {
        LanberelRegistrationView.securitiesProdUrl = "https://prod.example/r?s=S";
        LanberelRegistrationView.futuresUatUrl = "https://uat.example/r?s=F";
        LanberelRegistrationView reg = main.findViewById(R.id.registrationView);
        String securities = main.getString(R.string.registration_chooser_uob_securities);
        click(R.id.action_register);
        reg.chooserButton.performClick();
        assertArrayEquals(new CharSequence[] {securities, main.getString(R.string.registration_chooser_uob_futures)},
                shadowOf(latest()).getItems());
        // With regionIndex 1, the value tearDown restores, the securities choice loads the prod
        // address with "&lang=eng" appended.
        assertEquals("https://prod.example/r?s=S&lang=eng", pick(reg, 0));
        assertEquals(securities, reg.chooserButton.getText().toString());
        AppHelper.regionIndex = 0;
        reg.chooserButton.performClick();
        // regionIndex 0 switches to the UAT addresses, so the futures choice loads futuresUatUrl.
        assertEquals("https://uat.example/r?s=F&lang=eng", pick(reg, 1));

        AppHelper.registrationUatUrl = "https://reg.example/";
        // Language extra 1 yields lang=big5, and the page address is registrationUatUrl plus the
        // registration page path and the app's site code.
        Activity page = Robolectric.buildActivity(LanberelRegistrationActivity.class,
                new Intent().putExtra("language", 1)).setup().get();
        assertEquals("https://reg.example/SoftwareTokenRegistrationWebView.aspx?site=" + AppHelper.appSiteCode + "&lang=big5",
                url(page.findViewById(R.id.RegistrationWebViewView)));
    }

    @Test
    public void viewsLetTheirReceiversGoWithTheScreen() {
        controller.pause().stop().destroy();
        // After destroy, no ViewActionReceiver may remain registered on the application, so the
        // screen's views must unregister theirs.
        for (ShadowApplication.Wrapper receiver : shadowOf(main.getApplication()).getRegisteredReceivers())
            assertFalse(receiver.getBroadcastReceiver() instanceof ViewActionReceiver);
    }

    @Test
    public void backFromSettingsPageShowsList() {
        click(R.id.action_settings);
        LanberelSettingView settings = main.findViewById(R.id.settingView);
        settings.aboutAppSettingButton.performClick();
        assertEquals(View.GONE, settings.settingMainLayout.getVisibility());
        // The first back press only returns from the about page to the settings list; a second one
        // finishes the activity.
        click(R.id.backButton);
        assertEquals(View.VISIBLE, settings.settingMainLayout.getVisibility());
        assertFalse(main.isFinishing());
        click(R.id.backButton);
        assertTrue(main.isFinishing());
    }
}
