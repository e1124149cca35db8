/*
 * Opens the password screen on top of a fresh main activity and works its dialogs: the entry
 * dialog's positive, neutral and negative buttons, cancelling it, the wrong-password notice, and
 * the help dialog when the help address never answers. A new main activity is built for every
 * test, because JUnit creates a new instance of the class for each test method and the field
 * initialiser runs each time. The last test calls isPasswordRight and savePassword directly,
 * including the case where no password is stored.
 */
package hk.com.lanberel.LanberelAuthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.ServerSocket;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.lanberel.common.AppHelper;
import globals.AppGlobals;
import hk.com.lanberel.ccint.token1.R;

/** The password screen over the app's main screen: entry, its dialogs, adding a token, help. */
@RunWith(RobolectricTestRunner.class)
public class PasswordScreenTest {
    LanberelFragmentMainActivity main = Robolectric.setupActivity(LanberelFragmentMainActivity.class);

    LanberelInputPasswordActivity open(Intent extras) {
        // The caller's intent keeps its extras; setClass only points it at the password screen
        // before the full setup lifecycle runs.
        return Robolectric.buildActivity(LanberelInputPasswordActivity.class,
                extras.setClass(main, LanberelInputPasswordActivity.class)).setup().get();
    }

    static AlertDialog latest() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstPasswordIsKeptAndTheTokenIsAdded() {
        // With no password stored, the first entry sets it; the extras describe a TOTP token,
        // which is added once the following dialog is confirmed.
        LanberelInputPasswordActivity screen = open(new Intent().putExtra("name", "A1&&S1&&Broker&&R1&&x")
                .putExtra("secret", "JBFHX9CSUMMI2IFV").putExtra("type", "TOTP"));
        screen.passwordEditText.setText("s3cret");
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(LanberelInputPasswordActivity.isPasswordRight(main, "s3cret"));
        // The stored preference differs from the typed text, yet isPasswordRight still accepts
        // that text.
        assertNotEquals("s3cret", AppHelper.getStringPref(main, LanberelInputPasswordActivity.passwordPrefKey));
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppGlobals.getAccountDb().hasAccount("A1&&S1&&Broker&&R1&&x"));
    }

    @Test
    public void wrongPasswordClosesTheScreen() {
        LanberelInputPasswordActivity.savePassword(main, "right");
        LanberelInputPasswordActivity screen = open(new Intent());
        screen.passwordEditText.setText("wrong");
        // A wrong entry shows password_wrong and the screen stays open on that dialog; only its OK
        // closes the screen.
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog wrong = latest();
        assertEquals(main.getString(R.string.password_wrong), shadowOf(wrong).getMessage().toString());
        assertFalse(screen.isFinishing());
        press(wrong, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        screen = open(new Intent());
        screen.passwordEditText.setText("right");
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // A right entry finishes the screen with RESULT_OK for its caller.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void dialogButtonsAndScreenButtons() throws Exception {
        LanberelInputPasswordActivity screen = open(new Intent());
        AlertDialog entry = latest();
        press(entry, DialogInterface.BUTTON_NEUTRAL);
        // The neutral button starts an intent whose data is screen.helpUrl.
        assertEquals(screen.helpUrl, shadowOf(screen).getNextStartedActivity().getDataString());
        AppHelper.isRefreshing = true;
        // Cancelling the entry dialog clears AppHelper.isRefreshing, which was set just before.
        entry.cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(AppHelper.isRefreshing);

        screen.findViewById(R.id.mainScreenButton).performClick();
        assertEquals(LanberelFragmentMainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Help while the help address does not answer: the tap returns at once, and the bundled
        // offline page shows once the check has timed out.
        String helpUrl = AppHelper.embeddedHelpUrlEn;
        Dialog help;
        WebView web;
        // The socket is bound to a loopback port with a backlog of 1 and never accepts, so the
        // help check gets no answer; try-with-resources closes it afterwards.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppHelper.embeddedHelpUrlEn = "http://127.0.0.1:" + silent.getLocalPort() + "/help";
            long start = System.nanoTime();
            screen.findViewById(R.id.passwordHelpButton).performClick();
            // The click must come back within 2 s (2_000_000_000 ns), so the help check cannot be
            // waiting on the socket on the clicking thread.
            assertTrue(System.nanoTime() - start < 2_000_000_000L);
            help = ShadowDialog.getLatestDialog();
            web = help.findViewById(R.id.webView_dialog);
            // Reuses MainScreenTest's poll, which waits up to about ten seconds for the timed-out
            // check to load the offline page.
            assertEquals("file:///android_asset/network_problem_en.html", MainScreenTest.loaded(web));
        } finally {
            AppHelper.embeddedHelpUrlEn = helpUrl;
        }
        help.findViewById(R.id.btn_dialog).performClick();
        assertFalse(help.isShowing());

        screen = open(new Intent());
        // The negative button closes the screen.
        press(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void passwordRules() {
        // None stored: only the empty text is right (the settings page's old password).
        assertTrue(LanberelInputPasswordActivity.isPasswordRight(main, ""));
        assertFalse(LanberelInputPasswordActivity.isPasswordRight(main, "x"));
        LanberelInputPasswordActivity.savePassword(main, "pw");
        assertTrue(LanberelInputPasswordActivity.isPasswordRight(main, "pw"));
        assertFalse(LanberelInputPasswordActivity.isPasswordRight(main, ""));
        // The comparison is case-sensitive: "PW" does not match "pw".
        assertFalse(LanberelInputPasswordActivity.isPasswordRight(main, "PW"));
        // An empty first password is not taken.
        AppHelper.savePreference(main, LanberelInputPasswordActivity.passwordPrefKey, "");
        LanberelInputPasswordActivity screen = open(new Intent());
        // Pressing OK with the field left empty keeps the preference at "" and shows
        // password_wrong.
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", AppHelper.getStringPref(main, LanberelInputPasswordActivity.passwordPrefKey));
        assertEquals(main.getString(R.string.password_wrong), shadowOf(latest()).getMessage().toString());
    }
}
