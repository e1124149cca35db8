/*
 * Builds the start screen. Unless the root check stops it with an alert that cannot be dismissed,
 * onCreate fills the shared globals and the cached broker maps, builds five pages with tab
 * buttons, adds the account list fragment, and starts the broker updater and the idle timer. Tabs
 * and the options menu switch pages by hiding all entries of pages but one. A scanner broadcast
 * and onNewIntent link the add-account screen's scan to the scanner tab. The statics current and
 * countDownTimer are shared with restartIdleTimer, which does nothing until onCreate has set
 * current.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import app.auth.ui.AddAccountActivity;
import app.auth.ui.BrokerUpdater;
import app.auth.ui.DialogClickListener2;
import app.auth.ui.KeyboardVisibilityListener;
import app.auth.ui.MainActivityClickListener;
import app.auth.ui.RootChecker;
import app.auth.ui.SecurityDetector;
import app.auth.ui.TokenRegisterFragment;
import app.lanberel.common.AppHelper;
import globals.AppGlobals;
import hk.com.lanberel.ccint.token1.R;

/**
 * The app's start: after the root check, the account list, QR scanner, registration and settings
 * views as tabs, with the idle timeout running.
 */
public class LanberelFragmentMainActivity extends Activity implements View.OnClickListener {
    /**
     * Static and overwritten by each onCreate; its tag records which drawable it shows, starting
     * with the edit image.
     */
    public static ImageButton editButton;
    /**
     * The one running idle countdown; restartIdleTimer cancels it before replacing it, so at most
     * one is counting at a time.
     */
    public static CountDownTimer countDownTimer;
    /**
     * Read by restartIdleTimer; it stays null until an instance is created, and each newer
     * instance replaces it.
     */
    public static LanberelFragmentMainActivity current;

    /**
     * Indexed by page number: 0 account list, 1 scanner, 2 registration, 3 settings, 4 the
     * token-register page that only the options menu opens.
     */
    public View[] pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the root check, so static callers see this instance even when the check ends
        // onCreate early.
        current = this;
        SecurityDetector.appContext = getApplicationContext();
        // On a rooted device the alert cannot be cancelled, and the return skips every step below:
        // no globals, layout, pages or idle timer are set up.
        if (RootChecker.isDeviceRooted()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.rooted_title)
                    .setMessage(R.string.rooted_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.alert_ok_title, new DialogClickListener2(-1, this))
                    .show();
            return;
        }

        // Fills AppGlobals with the application context, the account database (kept if one already
        // exists) and new optional features.
        AppGlobals.setUp(this);
        // A stored language of 0 is replaced by 1; the options menu's registration entry sends
        // this value minus one, so 1 becomes the page's language 0, English.
        if (AppHelper.getIntPref(this, AppHelper.languagePrefKey) == 0) {
            AppHelper.savePreference(this, AppHelper.languagePrefKey, 1);
        }
        AppHelper.setUUID(this);
        // The web timeout and the four broker maps (image, info URL, second info URL, name) are
        // read from preferences again on each onCreate.
        AppHelper.webTimeoutMillis = AppHelper.getWebTimeout(this);
        AppHelper.brokerImageCache = AppHelper.loadMap(this, AppHelper.mapImagePrefKey);
        AppHelper.brokerInfoUrlCache = AppHelper.loadMap(this, AppHelper.mapUrlPrefKey);
        AppHelper.brokerInfoUrl2Cache = AppHelper.loadMap(this, AppHelper.mapUrl2PrefKey);
        AppHelper.brokerNameCache = AppHelper.loadMap(this, AppHelper.mapNamePrefKey);

        setContentView(R.layout.activity_main);
        View root = findViewById(R.id.mainRoot);
        // Called on every global layout change in the root view's tree.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardVisibilityListener(this, root));

        editButton = findViewById(R.id.editButton);
        editButton.setTag(R.drawable.edit);
        editButton.setOnClickListener(new MainActivityClickListener(this, 1));
        findViewById(R.id.backButton).setOnClickListener(new MainActivityClickListener(this, 0));
        findViewById(R.id.helpButton).setOnClickListener(new MainActivityClickListener(this, 2));

        // This order must match the page numbers used by onClick and onOptionsItemSelected;
        // inserting a view anywhere but the end shifts every index after it.
        pages = new View[] {findViewById(R.id.accountListContainer), findViewById(R.id.qrScannerView),
                findViewById(R.id.registrationView), findViewById(R.id.settingView),
                findViewById(R.id.uobSgTokenView)};
        findViewById(R.id.action_accounts).setOnClickListener(this);
        findViewById(R.id.action_qrscanner).setOnClickListener(this);
        findViewById(R.id.action_register).setOnClickListener(this);
        findViewById(R.id.action_settings).setOnClickListener(this);

        // Only on a first start: after re-creation the fragment manager restores the list fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.accountListContainer, new AddAccountActivity()).commit();
        }

        BrokerUpdater updater = new BrokerUpdater();
        // The application context, unlike this activity, outlives a re-created screen.
        updater.context = getApplicationContext();
        updater.start();

        // Starts the first idle countdown; onUserInteraction restarts it on every touch or key.
        restartIdleTimer();
    }

    /** The tabs: each shows its page; the scanner tab starts scanning. */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any view but the three named tabs, the accounts tab included, maps to page 0; for
        // example, action_register gives 2, so only pages[2] stays visible.
        int page = id == R.id.action_qrscanner ? 1 : id == R.id.action_register ? 2
                : id == R.id.action_settings ? 3 : 0;
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == page ? View.VISIBLE : View.GONE);
        }
        // The scanner page is told to start by a broadcast limited to this package; moving to any
        // other page stops the camera if a scanner view has been stored.
        if (page == 1) {
            sendBroadcast(new Intent("scanQRcode").setPackage(getPackageName()));
        } else if (AppHelper.scannerView != null) {
            AppHelper.scannerView.stopCamera();
        }
    }

    /** The screens the tabs do not show. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0 to 4 are the cases in onOptionsItemSelected; id 4, like any unknown id, falls
        // to its default, the password screen.
        menu.add(0, 0, 0, R.string.menu_accounts);
        menu.add(0, 1, 1, R.string.menu_preferences);
        menu.add(0, 2, 2, R.string.menu_registration_page);
        menu.add(0, 3, 3, R.string.menu_token_register);
        menu.add(0, 4, 4, R.string.menu_password);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0 -> startActivity(new Intent(this, AuthenticatorActivity.class));
            case 1 -> startActivity(new Intent(this, SettingsActivity.class));
            // The page's language extra: 0 English, 1 Big5, 2 GB.
            case 2 -> startActivity(new Intent(this, LanberelRegistrationActivity.class)
                    .putExtra("language", AppHelper.getIntPref(this, AppHelper.languagePrefKey) - 1));
            case 3 -> {
                // Shows only page 4 and puts a new TokenRegisterFragment there, replacing any
                // earlier one, so each selection starts with a fresh fragment.
                for (int i = 0; i < pages.length; i++) {
                    pages[i].setVisibility(i == 4 ? View.VISIBLE : View.GONE);
                }
                getFragmentManager().beginTransaction().replace(R.id.uobSgTokenView, new TokenRegisterFragment()).commit();
            }
            default -> startActivity(new Intent(this, LanberelInputPasswordActivity.class));
        }
        return true;
    }

    /** Back from a settings page goes to the settings list, and from the registration page to the BIC entry. */
    @Override
    public void onBackPressed() {
        LanberelSettingView settings = findViewById(R.id.settingView);
        LanberelRegistrationView registration = findViewById(R.id.registrationView);
        // Either view may be missing from the layout, so both are null-checked; a settings
        // sub-page is on screen when the settings view shows but its main layout does not.
        if (settings != null && settings.isShown() && !settings.settingMainLayout.isShown()) {
            sendBroadcast(new Intent("goBackToSettingMain").setPackage(getPackageName()));
        } else if (registration != null && registration.isShown() && registration.webViewLayout.isShown()) {
            registration.webViewLayout.setVisibility(View.GONE);
            registration.bicLayout.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /** "scanQRcode" (the add-account screen's scan) opens the scanner tab. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The add-account screen starts this activity with CLEAR_TOP and SINGLE_TOP, so a running
        // instance gets the intent here rather than in onCreate, and it acts as a tap on the
        // scanner tab.
        if ("scanQRcode".equals(intent.getAction())) onClick(findViewById(R.id.action_qrscanner));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 12 is built by AddAccountActivity.getInstance(); every other id goes to the
        // platform.
        if (id == 12) {
            return AddAccountActivity.getInstance().createDialog(id);
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key restarts the countdown, so the timeout only fires after the full
        // stored idle time passes with no input.
        restartIdleTimer();
    }

    /**
     * Starts the idle timeout anew with the stored idle time; when it runs out, the app says so and
     * its OK leaves the app.
     */
    public static void restartIdleTimer() {
        // Captured in a final local, so the callback keeps this instance even if current is later
        // replaced.
        final LanberelFragmentMainActivity activity = current;
        if (activity == null) return;
        if (countDownTimer != null) countDownTimer.cancel();
        long timeout = AppHelper.getIdleTimeout(activity);
        // The tick interval is the whole timeout and onTick is empty, so only onFinish does work;
        // for example, a 300000 ms timeout shows the alert after five idle minutes.
        countDownTimer = new CountDownTimer(timeout, timeout) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // A finishing activity is already leaving, so no alert is shown on it.
                if (activity.isFinishing()) return;
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.idle_timeout_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_ok_title, new DialogClickListener2(-1, activity))
                        .show();
            }
        };
        countDownTimer.start();
    }
}
