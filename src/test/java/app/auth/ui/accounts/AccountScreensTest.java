/*
 * Drives the account screens together: the main-screen list with its countdown, the HOTP list, key
 * entry, code check, link import with rename and delete, a cold start from an otpauth link, and
 * the settings and navigation buttons. Each test saves accounts straight into a fresh
 * AccountDatabase held in AppGlobals, opens a screen with Robolectric, and compares rows with
 * OtpParams.generate for the expected counter. Time moves only when idle advances the main looper,
 * which the instrumented packages use as their clock.
 */
package app.auth.ui.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.auth.ui.AccountDatabase;
import app.auth.ui.AddAccountActivity;
import app.auth.ui.DefaultOptionalFeatures;
import app.auth.ui.OtpParams;
import app.auth.ui.OtpType;
import app.lanberel.common.AppHelper;
import globals.AppGlobals;
import hk.com.lanberel.LanberelAuthenticator.AddOtherAccountActivity;
import hk.com.lanberel.LanberelAuthenticator.AuthenticatorActivity;
import hk.com.lanberel.LanberelAuthenticator.CheckCodeActivity;
import hk.com.lanberel.LanberelAuthenticator.EnterKeyActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.SettingsActivity;
import hk.com.lanberel.LanberelAuthenticator.howitworks.IntroEnterPasswordActivity;
import hk.com.lanberel.ccint.token1.R;

/**
 * The account screens as the app joins them. The app's packages are instrumented so that their clock
 * is Robolectric's: it starts at 0.1 s after 1970, so the first 30 s step is counter 0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"countdown", "app.auth.ui"})
public class AccountScreensTest {
    // Secret passed to save and put into the otpauth links, and given to OtpParams.generate for
    // the expected codes.
    static final String S = "JBSWY3DPEHPK3PXP";
    AccountDatabase db;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppGlobals.context = app;
        // The globals are set by hand so the screens find the database the test fills.
        AppGlobals.accountDb = db = new AccountDatabase(app);
        AppGlobals.optionalFeatures = new DefaultOptionalFeatures();
    }

    @After
    public void tearDown() {
        // Closes whichever handle db holds; the cold-start test swaps in the one the app opened.
        db.database.close();
    }

    static void idle(long seconds) {
        // Advances the main looper's clock, running the messages that fall due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static View row(ListView list, int position) {
        // A null convert view makes the adapter build a fresh row, so its text reflects the
        // current data.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static RoboMenuItem menuItem(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // onContextItemSelected takes the row from this info, so the item acts on the
                // given position.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A zero-second idle runs what the click posted without moving the clock.
        idle(0);
    }

    static void rename(String newName) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(newName);
        ok();
    }

    @Test
    public void mainScreenListShowsEachStepsCodeWithItsCountdown() throws Exception {
        // TOTP account with a 30 s period, saved at counter 0.
        db.save("alice", S, null, OtpType.TOTP, 0, 30);
        ActivityController<LanberelFragmentMainActivity> main =
                Robolectric.buildActivity(LanberelFragmentMainActivity.class).setup();
        AddAccountActivity fragment = AddAccountActivity.getInstance();
        ListView list = fragment.getView().findViewById(R.id.account_list);
        // The clock starts at 0.1 s, so the first code is that of step 0.
        assertEquals(OtpParams.generate(S, 0), text(row(list, 0), R.id.pin_value));
        idle(15);
        // 15 s into a 30 s step puts the countdown halfway, at phase 0.5.
        assertEquals(0.5, fragment.countdownIndicator.phase, 0.01);
        idle(15);
        // At 30.1 s the step is 30.1 / 30 rounded down to 1, so the row shows the next code.
        assertEquals(OtpParams.generate(S, 1), text(row(list, 0), R.id.pin_value));
        main.pause();
        // Pausing the activity clears running on the fragment.
        assertFalse(fragment.running);
    }

    @Test
    public void hotpNextCodeWaitsFiveSecondsAndIsBlankedAfterTwoMinutes() throws Exception {
        db.save("bob", S, null, OtpType.HOTP, 0, null);
        AuthenticatorActivity activity = Robolectric.setupActivity(AuthenticatorActivity.class);
        ListView list = activity.findViewById(R.id.account_list);
        // A HOTP row shows no code until the user asks for one.
        assertEquals("", text(row(list, 0), R.id.pin_value));
        row(list, 0).findViewById(R.id.next_otp).performClick();
        // The click stores counter 1 and shows the code for that counter.
        assertEquals(Integer.valueOf(1), db.getCounter("bob"));
        assertEquals(OtpParams.generate(S, 1), text(row(list, 0), R.id.pin_value));
        assertFalse(row(list, 0).findViewById(R.id.next_otp).isEnabled());
        idle(5);
        // The next button stays disabled for 5 s after a click.
        assertTrue(row(list, 0).findViewById(R.id.next_otp).isEnabled());
        idle(60);
        assertEquals(OtpParams.generate(S, 1), text(row(list, 0), R.id.pin_value));
        // At 65 s the code is still shown; at 120 s, two minutes after the click, it is blanked.
        idle(55);
        assertEquals("", text(row(list, 0), R.id.pin_value));
    }

    @Test
    public void enterKeyFlagsBadKeysThenSavesAndListsTheAccount() {
        AddOtherAccountActivity add = Robolectric.setupActivity(AddOtherAccountActivity.class);
        add.findViewById(R.id.enter_key_item).performClick();
        EnterKeyActivity page = Robolectric.buildActivity(EnterKeyActivity.class,
                shadowOf(add).getNextStartedActivity()).setup().get();
        page.keyValueEdit.setText("JBSWY3DP");
        // An 8-character key draws no error while typing; the length rule applies only on submit.
        assertNull(page.keyValueEdit.getError());
        page.rightButton.performClick();
        assertEquals(page.getString(R.string.enter_key_too_short), page.keyValueEdit.getError().toString());
        page.keyValueEdit.setText("JBSWY3DP!");
        // An illegal character is flagged as soon as it is typed.
        assertEquals(page.getString(R.string.enter_key_illegal_char), page.keyValueEdit.getError().toString());

        page.accountNameEdit.setText("carol");
        // Lower case and spaces are accepted in the key.
        page.keyValueEdit.setText("jbsw y3dp ehpk 3pxp");
        // Spinner index 1 selects HOTP, as the saved type shows.
        page.typeSpinner.setSelection(1);
        page.rightButton.performClick();
        assertEquals(OtpType.HOTP, db.getType("carol"));
        Intent next = shadowOf(page).getNextStartedActivity();
        AuthenticatorActivity shown = Robolectric.buildActivity(AuthenticatorActivity.class, next).setup().get();
        // The started intent opens the list, and its first row is the new account.
        assertEquals("carol", text(row(shown.findViewById(R.id.account_list), 0), R.id.current_user));
    }

    @Test
    public void checkCodeFromTheMenuShowsTheHotpCounter() throws Exception {
        db.save("dave", S, null, OtpType.HOTP, 3, null);
        AuthenticatorActivity list = Robolectric.setupActivity(AuthenticatorActivity.class);
        // The check-code menu item for row 0 starts the check page for that account.
        list.onContextItemSelected(menuItem(R.string.account_check_code, 0));
        CheckCodeActivity check = Robolectric.buildActivity(CheckCodeActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The counter area appears for a HOTP account and holds its saved counter, 3.
        assertEquals(View.VISIBLE, check.findViewById(R.id.counter_area).getVisibility());
        assertEquals("3", check.counterView.getText().toString());
        assertEquals(OtpParams.generate(S, 0), check.codeValueView.getText().toString());
        assertTrue(check.checkCodeView.getText().toString().contains("dave"));
    }

    @Test
    public void mainScreenAddsFromUriThenRenamesAndDeletes() throws Exception {
        db.save("frank", S, null, OtpType.TOTP, 0, 30);
        Robolectric.setupActivity(LanberelFragmentMainActivity.class);
        AddAccountActivity fragment = AddAccountActivity.getInstance();
        fragment.openUri(fragment.getActivity(),
                Uri.parse("otpauth://totp/A1&&S1&&B&&R1&&x?secret=" + S + "&period=60"));
        // The import asks for confirmation before it saves.
        ok();
        assertEquals("A1&&S1&&B&&R1&&x", fragment.accounts[1].label);
        assertEquals(OtpParams.generate(S, 0), fragment.accounts[1].code);
        ListView list = fragment.getView().findViewById(R.id.account_list);
        AppHelper.brokerNameCache.put("R1", "Broker R1");
        // The shown name is built from the label: brokerNameCache's entry for the fourth field,
        // R1, then the last field, x.
        assertEquals("Broker R1 x", text(row(list, 1), R.id.current_user));
        assertEquals("frank", text(row(list, 0), R.id.current_user));

        fragment.onContextItemSelected(menuItem(R.string.account_rename, 1));
        rename("frank");
        // Renaming to a name already in use is refused with a toast.
        assertEquals(fragment.getString(R.string.error_exists), ShadowToast.getTextOfLatestToast());
        fragment.onContextItemSelected(menuItem(R.string.account_rename, 1));
        // A name containing an apostrophe is stored as typed, and the old label is gone.
        rename("o'neil");
        assertTrue(db.hasAccount("o'neil"));
        assertFalse(db.hasAccount("A1&&S1&&B&&R1&&x"));

        fragment.onContextItemSelected(menuItem(R.string.account_delete, 1));
        // Delete asks for confirmation; after OK only the first account is left.
        ok();
        assertFalse(db.hasAccount("o'neil"));
        assertEquals(1, fragment.accounts.length);
    }

    @Test
    public void authenticatorSavesFromDialogThenRenames() {
        // The link opens the app cold: nothing is set up yet.
        db.database.close();
        // With all three cleared, the save below must open its own database.
        AppGlobals.context = null;
        AppGlobals.accountDb = null;
        AppGlobals.optionalFeatures = null;
        Intent uri = new Intent(Intent.ACTION_VIEW, Uri.parse("otpauth://hotp/gina?secret=" + S + "&counter=5"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that an exported activity takes the link,
        // which another app needs in order to launch it.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(uri, 0).activityInfo;
        assertTrue(target.exported);
        // The intent is pointed at the resolved component before the activity is built from it.
        uri.setClassName(target.packageName, target.name);
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, uri).setup().get();
        // Confirming the dialog saves the link's account with counter 5.
        ok();
        // The database the app opened replaces the closed one, so the checks and tearDown use it.
        db = AppGlobals.getAccountDb();
        assertEquals(Integer.valueOf(5), db.getCounter("gina"));
        assertEquals("gina", activity.accounts[0].label);

        activity.onContextItemSelected(menuItem(R.string.account_rename, 0));
        rename("hana");
        assertEquals(Integer.valueOf(5), db.getCounter("hana"));
        // The counter moves with the rename, and the activity finishes afterwards.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAndNavigationButtonsOpenTheirScreens() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(IntroEnterPasswordActivity.class.getName(),
                settings.findPreference("how_it_works").getIntent().getComponent().getClassName());
        AuthenticatorActivity activity = Robolectric.setupActivity(AuthenticatorActivity.class);
        activity.findViewById(R.id.how_it_works).performClick();
        assertEquals(IntroEnterPasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Each button starts its own screen, and getNextStartedActivity returns them in order.
        activity.findViewById(R.id.add_account).performClick();
        assertEquals(AddOtherAccountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
