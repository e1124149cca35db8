/*
 * Drives the settings view inside the main activity as a user would: language buttons, idle and
 * page-timeout pickers, the fingerprint switch, password change, broker info refresh, the device
 * id behind the version label, and the token registration fragments. Every test starts from a
 * fresh main activity with the settings tab opened. Several settings live in static fields of
 * AppHelper, so tearDown puts back the values the tests change. Dialogs are read only after the
 * main looper has been idled, so posted dialogs are already shown.
 */
package app.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.lanberel.common.AppHelper;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelSettingView;
import hk.com.lanberel.ccint.token1.R;
import stubs.server.BrokerServerStub;

/** The settings tab of the app's main screen: each SettingClickListener id as the user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {
    LanberelFragmentMainActivity activity;
    LanberelSettingView view;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(LanberelFragmentMainActivity.class);
        // settingView is looked up only after the settings action has been clicked, as a user
        // would reach it.
        activity.findViewById(R.id.action_settings).performClick();
        view = activity.findViewById(R.id.settingView);
    }

    @After
    public void tearDown() {
        // Restores the statics that the timeout tests and the broker refresh change, so the order
        // of tests does not matter; 30000 is also the value the web-timeout test resets to.
        AppHelper.webTimeoutMillis = 30000;
        AppHelper.featureFlagA = false;
        AppHelper.brokerInfoUrlCache.clear();
    }

    static AlertDialog latest() {
        // Runs posted work first, so a dialog opened by a click is already the latest one.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void languageButtonsStoreTheLanguageAndTheInfoPagesFollowIt() {
        view.tcButton.performClick();
        // tcButton stores language 2, and the terms page URL then carries lang=big5.
        assertEquals(2, AppHelper.getIntPref(activity, AppHelper.languagePrefKey));
        view.tandCSettingButton.performClick();
        assertEquals(View.VISIBLE, view.tandCLayout.getVisibility());
        assertEquals(View.GONE, view.settingMainLayout.getVisibility());
        // Opening the terms page hides the main layout and loads the page with the stored language
        // and webViewMode=Y.
        assertEquals("https://docs.example/st_doc/common/tandc.html?lang=big5&webViewMode=Y",
                shadowOf(view.termsWebView).getLastLoadedUrl());
        view.scButton.performClick();
        view.biometricsDisclaimerSettingButton.performClick();
        // After scButton the lang value is gb; after enButton it is eng, and the stored language
        // becomes 1.
        assertTrue(shadowOf(view.disclaimerWebView).getLastLoadedUrl().endsWith("disclaimer.html?lang=gb&webViewMode=Y"));
        view.enButton.performClick();
        view.aboutAppSettingButton.performClick();
        assertTrue(shadowOf(view.aboutWebView).getLastLoadedUrl().endsWith("about.html?lang=eng&webViewMode=Y"));
        assertEquals(1, AppHelper.getIntPref(activity, AppHelper.languagePrefKey));
    }

    @Test
    public void idleChoiceIsStoredAndRestartsTheIdleTimer() {
        CountDownTimer before = LanberelFragmentMainActivity.countDownTimer;
        view.idleEditView.performClick();
        AlertDialog choices = latest();
        // Eight idle choices; index 4 is 10 minutes, stored as 10 × 60 × 1000 = 600000 ms.
        assertEquals(8, choices.getListView().getCount());
        shadowOf(choices).clickOnItem(4);
        ShadowLooper.idleMainLooper();
        assertEquals("10", view.idleEditView.getText().toString());
        assertEquals(600000L, AppHelper.getIdleTimeout(activity));
        // A new choice replaces the static idle timer instead of reusing the old one.
        assertNotSame(before, LanberelFragmentMainActivity.countDownTimer);
    }

    @Test
    public void webTimeoutChoiceIsStoredAndTheNextPageAndStartUseIt() {
        view.tandCSettingButton.performClick();
        view.webTimeoutEditView.performClick();
        AlertDialog choices = latest();
        // Three page-timeout choices; index 1 is 60 seconds, stored as 60000 ms.
        assertEquals(3, choices.getListView().getCount());
        shadowOf(choices).clickOnItem(1);
        assertEquals("60", view.webTimeoutEditView.getText().toString());
        assertEquals(60000, AppHelper.getWebTimeout(activity));
        view.tandCSettingButton.performClick();
        // Reopening the terms page builds its client with the new timeout.
        assertEquals(60000, ((SettingWebViewClient) shadowOf(view.termsWebView).getWebViewClient()).timeoutMillis);
        AppHelper.webTimeoutMillis = 30000;
        Robolectric.setupActivity(LanberelFragmentMainActivity.class);
        // A fresh start reads the stored value back into the static, so the 30000 written just
        // before becomes 60000.
        assertEquals(60000, AppHelper.webTimeoutMillis);
    }

    @Test
    public void fingerprintSwitch() {
        view.openButton.performClick();
        assertTrue(AppHelper.isFingerPinEnabled(activity));
        view.closeButton.performClick();
        assertFalse(AppHelper.isFingerPinEnabled(activity));
    }

    @Test
    public void changePasswordChecksOldAndNewThenGoesBack() {
        view.changePasswordSettingButton.performClick();
        assertEquals(View.VISIBLE, view.changePwLayout.getVisibility());
        // No password yet: the old one is empty.
        view.newPasswordEditText.setText("abc1");
        view.confirmPasswordEditText.setText("abc2");
        // New and confirm differ, so this attempt is refused before anything is stored.
        view.changePasswordButton.performClick();
        assertEquals(activity.getString(R.string.password_not_match), message(latest()));
        view.newPasswordEditText.setText("abc1");
        view.confirmPasswordEditText.setText("abc1");
        view.changePasswordButton.performClick();
        assertEquals(activity.getString(R.string.password_changed), message(latest()));
        // Success closes the change page and shows the main settings layout again.
        assertEquals(View.GONE, view.changePwLayout.getVisibility());
        assertEquals(View.VISIBLE, view.settingMainLayout.getVisibility());

        view.oldPasswordEditText.setText("abc2");
        view.newPasswordEditText.setText("x");
        view.confirmPasswordEditText.setText("x");
        view.changePasswordButton.performClick();
        assertEquals(activity.getString(R.string.password_old_wrong), message(latest()));
        // A wrong old password leaves the earlier password abc1 in place.
        assertTrue(hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity.isPasswordRight(activity, "abc1"));
    }

    @Test
    public void updateInfoRefreshesTheBrokersAndSaysSo() throws Exception {
        view.updateInfoButton.performClick();
        AlertDialog nothing = latest();
        // With no brokers to look up, the refresh reports that there is nothing to update.
        assertEquals(activity.getString(R.string.message_update_nothing), message(nothing));
        nothing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        BrokerServerStub stub = new BrokerServerStub(0);
        try {
            AppHelper.regionIndex = 1;
            globals.AppGlobals.getAccountDb().database.delete("accounts", null, null);
            AddAccountActivity.getInstance().refreshAccounts(true);
            // The cached URL points at the stub, so the refresh fetches R9's broker info from it.
            AppHelper.brokerInfoUrlCache.put("R9", stub.baseUrl + "/brokerInfo?registration_id=R9");
            view.updateInfoButton.performClick();
            AlertDialog result = latest();
            // The result arrives after the click returns, so this polls up to 100 times at 50 ms,
            // about 5 s, until a shown dialog other than the loading one appears.
            for (int i = 0; i < 100 && (result == null || !result.isShowing() || result == AppHelper.loading); i++) {
                Thread.sleep(50);
                result = latest();
            }
            assertEquals(activity.getString(R.string.message_update_done), message(result));
            // The stub's reply fills brokerNameCache with R9's name.
            assertEquals("Broker R9", AppHelper.brokerNameCache.get("R9"));
        } finally {
            stub.stop();
        }
    }

    @Test
    public void holdingTheVersionShowsTheDeviceIdUntilReleased() {
        String version = view.versionNoTextView.getText().toString();
        long t = SystemClock.uptimeMillis();
        // Press replaces the version text with the stored device id, and release puts the version
        // back; both events share time t.
        view.versionNoTextView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(AppHelper.getStringPref(activity, AppHelper.uuidPrefKey), view.versionNoTextView.getText().toString());
        view.versionNoTextView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(version, view.versionNoTextView.getText().toString());
    }

    @Test
    public void timeoutChoicesOutOfRangeOrFlaggedDoNotSave() {
        view.idleEditView.setText("3");
        // Index 8 lies past the eight choices (0 to 7), so nothing is saved, and the timeout stays
        // at 180000 ms, which is 3 × 60 × 1000.
        new DialogClickListener2(2, new SettingClickListener(view, 3)).onClick(null, 8);
        assertEquals(180000L, AppHelper.getIdleTimeout(activity));
        AppHelper.featureFlagA = true;
        // With featureFlagA on, index 7 still sets the field to "30", but the stored timeout does
        // not change.
        new DialogClickListener2(2, new SettingClickListener(view, 3)).onClick(null, 7);
        assertEquals("30", view.idleEditView.getText().toString());
        assertEquals(180000L, AppHelper.getIdleTimeout(activity));
    }

    @Test
    public void tokenRegisterPagesClearGoOnPickAndComeBack() {
        android.widget.FrameLayout host = new android.widget.FrameLayout(activity);
        host.setId(R.id.uobSgTokenView);
        // A bare host layout replaces the activity's content, so the token pages are shown on
        // their own.
        activity.setContentView(host);
        TokenRegisterFragment first = new TokenRegisterFragment();
        // commitNow attaches the fragment at once, so its fields exist for the next lines.
        activity.getFragmentManager().beginTransaction().add(R.id.uobSgTokenView, first).commitNow();
        first.firstField.setText("123");
        first.secondField.setText("456");
        activity.findViewById(R.id.clearButton).performClick();
        assertEquals("", first.firstField.getText().toString());
        assertEquals("", first.secondField.getText().toString());

        activity.findViewById(R.id.nextButton).performClick();
        // The page change is a queued transaction; running it now lets findFragmentById return the
        // info page.
        activity.getFragmentManager().executePendingTransactions();
        RegistrationInfoFragment info = (RegistrationInfoFragment) activity.getFragmentManager().findFragmentById(R.id.uobSgTokenView);
        info.choiceList.performClick();
        AlertDialog choices = latest();
        assertEquals(2, choices.getListView().getCount());
        shadowOf(choices).clickOnItem(1);
        // Picking index 1 of the two choices shows the second caption.
        assertEquals(activity.getString(R.string.uobs_registration_info_caption2), info.choiceList.getText().toString());

        info.cancelButton.performClick();
        activity.getFragmentManager().executePendingTransactions();
        // Cancel returns to the first registration page.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.uobSgTokenView) instanceof TokenRegisterFragment);
    }
}
