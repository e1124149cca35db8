package hk.com.lanberel.LanberelAuthenticator;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import app.auth.ui.AccountDatabase;
import app.auth.ui.AccountItem;
import app.auth.ui.AccountParams;
import app.auth.ui.AddAccountActivity;
import app.auth.ui.AuthenticatorCallback;
import app.auth.ui.DialogClickListener;
import app.auth.ui.NavigationClickListener;
import app.auth.ui.OtpGenerationException;
import app.auth.ui.OtpRefreshClickListener;
import app.auth.ui.OtpType;
import app.auth.ui.TimeStep;

import countdown.OtpCountdown;

import globals.AppGlobals;

import hk.com.lanberel.LanberelAuthenticator.testability.TestableActivity;
import hk.com.lanberel.ccint.token1.R;

/**
 * The account list as a screen of its own: the codes with their countdown, the next-code button of
 * HOTP rows, the account context menu, and buttons to "how it works" and to adding an account. An
 * otpauth URI as the intent's data asks to add its account (dialog 12).
 */
public class AuthenticatorActivity extends TestableActivity {
  public AccountDatabase accountDatabase;
  public AccountItem[] accounts = new AccountItem[0];
  public AddAccountActivity.RowAdapter adapter;
  public CountdownIndicator countdownIndicator;
  public final AuthenticatorCallback callback = new AuthenticatorCallback(this);
  public OtpCountdown countdown;
  public TimeStep otpCounter;
  public Intent dialogIntent;
  public boolean inProgress;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.authenticator);
    AppGlobals.setUp(this);
    accountDatabase = AppGlobals.getAccountDb();
    countdownIndicator = findViewById(R.id.countdown);
    ListView list = findViewById(R.id.account_list);
    adapter = new AddAccountActivity.RowAdapter(this) {
      @Override
      public AccountItem[] items() {
        return accounts;
      }

      @Override
      public void bind(View row, AccountItem item) {
        row.findViewById(R.id.next_otp).setOnClickListener(
            new OtpRefreshClickListener(AuthenticatorActivity.this, item));
      }
    };
    list.setAdapter(adapter);
    registerForContextMenu(list);
    findViewById(R.id.how_it_works).setOnClickListener(new NavigationClickListener(this, 0));
    findViewById(R.id.add_account).setOnClickListener(new NavigationClickListener(this, 1));
    if (getIntent().getData() != null) {
      callback.showIntentDialog(getIntent());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    otpCounter = accountDatabase.getTimeStep();
    countdown = new OtpCountdown(otpCounter, callback);
    inProgress = true;
    countdown.start();
  }

  @Override
  public void onPause() {
    super.onPause();
    countdown.stop();
  }

  public void refreshAccounts(boolean reload) {
    accounts = AddAccountActivity.refreshItems(accounts, reload);
    adapter.notifyDataSetChanged();
  }

  public void setCountdownPhase(double phase) {
    countdownIndicator.setPhase(phase);
  }

  /** Shows the code of the account at position; refillHotp asks a HOTP account's next code. */
  public void generateOtp(String accountId, int position, boolean refillHotp)
      throws OtpGenerationException {
    accounts[position].showCode(refillHotp);
  }

  /** Blanks the shown code of the account with this label. */
  public void hideCode(String label) {
    for (AccountItem account : accounts) {
      if (account.label.equals(label)) {
        account.code = "";
      }
    }
    adapter.notifyDataSetChanged();
  }

  @Override
  public Dialog onCreateDialog(int id) {
    if (id != 12) {
      return super.onCreateDialog(id);
    }
    AccountParams params = AccountParams.fromUri(dialogIntent.getData());
    return AddAccountActivity.confirmDialog(this, id, params, new DialogClickListener(this, 1, params));
  }

  public void setResultAndFinish(boolean ok) {
    setResult(ok ? RESULT_OK : RESULT_CANCELED);
    finish();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    AddAccountActivity.createAccountMenu(menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    return AddAccountActivity.onAccountMenuItem(this, this, item, accounts);
  }

  /**
   * Stores the account (see AccountDatabase.save; the period stays as stored, 30 s for a new
   * account) and says whether it was written.
   */
  public static boolean saveSecret(Context context, String name, String secret, String originalName,
      OtpType type, Integer counter) {
    return AppGlobals.getAccountDb().save(name, secret, originalName, type, counter, null);
  }

  public static boolean saveAccount(Context context, String name, String secret, String originalName,
      OtpType type, Integer counter) {
    return saveSecret(context, name, secret, originalName, type, counter);
  }

  /** The rename form: the type and counter as AccountDatabase gives them. */
  public static boolean saveAccount(Context context, String name, String secret, String originalName,
      String typeName, String counterText) {
    return saveSecret(context, name, secret, originalName, OtpType.valueOf(typeName), Integer.valueOf(counterText));
  }
}
