package app.auth.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.lanberel.common.AppHelper;
import countdown.OtpCountdown;
import globals.AppGlobals;
import hk.com.lanberel.LanberelAuthenticator.CheckCodeActivity;
import hk.com.lanberel.LanberelAuthenticator.CountdownIndicator;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.ccint.token1.R;

/**
 * The main screen's account list: each account's code, the countdown through the time step, a
 * click on a HOTP row for its next code, and a context menu to rename, delete or check an account.
 * Also holds the list pieces AuthenticatorActivity shares: rows, refresh, menu, add dialog.
 */
public class AddAccountActivity extends Fragment {
    public static AddAccountActivity instance;
    /** The list, told of each item click (OtpItemClickListener). */
    public static View accessibilityView;

    public AccountDatabase accountDatabase;
    public AccountItem[] accounts = new AccountItem[0];
    public RowAdapter adapter;
    public CountdownIndicator countdownIndicator;
    public final OtpFragmentCallback callback = new OtpFragmentCallback(this);
    public OtpCountdown countdown;
    public TimeStep timeStep;
    public boolean running;
    /** The otpauth intent the add dialog (12) is for. */
    public Intent result;

    public AddAccountActivity() {
        instance = this;
    }

    /** The fragment last created. */
    public static AddAccountActivity getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.account_list, container, false);
        accountDatabase = AppGlobals.getAccountDb();
        countdownIndicator = root.findViewById(R.id.countdown);
        ListView list = root.findViewById(R.id.account_list);
        adapter = new RowAdapter(getActivity()) {
            @Override
            public AccountItem[] items() {
                return accounts;
            }

            @Override
            public void bind(View row, AccountItem item) {
                row.setTag(new OtpItemTag(AddAccountActivity.this, item));
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new OtpItemClickListener());
        registerForContextMenu(list);
        accessibilityView = list;
        getActivity().registerReceiver(editReceiver, new IntentFilter("mainEditBtnClick"), Context.RECEIVER_NOT_EXPORTED);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(editReceiver);
    }

    /** The edit button ("mainEditBtnClick"): while it shows the tick, a row click opens the row's menu. */
    public final BroadcastReceiver editReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean editing = Integer.valueOf(R.drawable.tick).equals(LanberelFragmentMainActivity.editButton.getTag());
            ((ListView) accessibilityView).setOnItemClickListener(editing
                    ? (parent, row, position, id) -> parent.showContextMenuForChild(row) : new OtpItemClickListener());
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        timeStep = accountDatabase.getTimeStep();
        countdown = new OtpCountdown(timeStep, callback);
        running = true;
        countdown.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        countdown.stop();
    }

    /** The countdown's step events: true when a step starts, false when it ends. */
    public void setLoading(boolean starting) {
        refreshAccounts(starting);
    }

    public void setProgress(double phase) {
        countdownIndicator.setPhase(phase);
    }

    public void refreshAccounts(boolean reload) {
        accounts = refreshItems(accounts, reload);
        adapter.notifyDataSetChanged();
    }

    /** Asks to add the account of an otpauth://totp or otpauth://hotp URI (dialog 12). */
    public void openUri(Context context, Uri uri) {
        callback.showIntentDialog(new Intent(Intent.ACTION_VIEW, uri));
    }

    /** Dialog 12 of the hosting activity: add the account of result. */
    public Dialog createDialog(int id) {
        AccountParams params = AccountParams.fromUri(result.getData());
        return confirmDialog(getActivity(), id, params, new DialogActionListener(params.name,
                params.secret, null, params.type.name(), params.counter.toString(),
                params.period.toString(), 0));
    }

    /**
     * Saves an account and shows the list anew. The strings: name, Base32 secret, the name it had
     * (null for a new account), type (an OtpType's name), counter, TOTP period in seconds (null
     * keeps the stored one).
     */
    public static void addAccount(String name, String secret, String originalName, String type,
                                  String counter, String period) {
        AppGlobals.getAccountDb().save(name, secret, originalName, OtpType.valueOf(type),
                Integer.valueOf(counter), period == null ? null : Integer.valueOf(period));
        instance.refreshAccounts(true);
    }

    /** Renames originalName to name with the type and counter read as getTypeName and getCounterText. */
    public void addAccount(String name, String secret, String originalName, String typeName, String counterText) {
        addAccount(name, secret, originalName, typeName, counterText, null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        createAccountMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return onAccountMenuItem(getActivity(), this, item, accounts);
    }

    /**
     * The rows anew from the database when reload is set (an account already listed keeps its row,
     * so a shown HOTP code stays), then each TOTP code of now; a secret that gives no code shows "".
     */
    public static AccountItem[] refreshItems(AccountItem[] items, boolean reload) {
        AccountDatabase db = AppGlobals.getAccountDb();
        if (reload) {
            ArrayList<String> names = new ArrayList<>();
            db.loadAccounts(names);
            AccountItem[] old = items;
            items = new AccountItem[names.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = new AccountItem(names.get(i));
                for (AccountItem item : old) {
                    if (item.accountId.equals(names.get(i))) {
                        items[i] = item;
                    }
                }
                items[i].type = db.getType(names.get(i));
            }
        }
        for (AccountItem item : items) {
            try {
                item.showCode(false);
            } catch (OtpGenerationException e) {
                item.code = "";
            }
        }
        return items;
    }

    /** The confirm dialog of adding params' account; it is built anew each time it is shown. */
    public static Dialog confirmDialog(final Activity activity, final int id, AccountParams params,
                                       DialogInterface.OnClickListener ok) {
        Dialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.account_add_title)
                .setMessage(params.name)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnDismissListener(d -> activity.removeDialog(id));
        return dialog;
    }

    public static void createAccountMenu(ContextMenu menu) {
        menu.add(0, R.string.account_rename, 0, R.string.account_rename);
        menu.add(0, R.string.account_delete, 0, R.string.account_delete);
        menu.add(0, R.string.account_check_code, 0, R.string.account_check_code);
    }

    /**
     * A context menu choice for the account of the menu's row. owner is this fragment or an
     * AuthenticatorActivity, whose listener modes differ.
     */
    public static boolean onAccountMenuItem(Activity activity, Object owner, MenuItem item,
                                            AccountItem[] accounts) {
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        String name = accounts[position].accountId;
        boolean fragment = owner instanceof AddAccountActivity;
        if (item.getItemId() == R.string.account_rename) {
            EditText input = new EditText(activity);
            input.setText(name);
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.account_rename)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok,
                            new NameConfirmClickListener(owner, input, name, activity, fragment ? 1 : 0))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (item.getItemId() == R.string.account_delete) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.account_delete)
                    .setMessage(name)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener(owner, fragment ? 2 : 0, name))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            activity.startActivity(new Intent(activity, CheckCodeActivity.class).putExtra("user", name));
        }
        return true;
    }

    /**
     * The rows of an account list: label, code, and next_otp shown for HOTP and enabled while the
     * item's otpVisible; bind adds the list's own row action.
     */
    public abstract static class RowAdapter extends BaseAdapter {
        public final Context context;

        public RowAdapter(Context context) {
            this.context = context;
        }

        public abstract AccountItem[] items();

        public abstract void bind(View row, AccountItem item);

        @Override
        public int getCount() {
            return items().length;
        }

        @Override
        public Object getItem(int position) {
            return items()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null) {
                row = LayoutInflater.from(context).inflate(R.layout.account_row, parent, false);
            }
            AccountItem item = items()[position];
            // A registered token's label: account&&site&&broker&&registration id&&masked account.
            String[] fields = item.label.split("&&");
            ((TextView) row.findViewById(R.id.current_user)).setText(fields.length < 5 ? item.label
                    : AppHelper.brokerNameCache.getOrDefault(fields[3], fields[2]) + " " + fields[4]);
            ((TextView) row.findViewById(R.id.pin_value)).setText(item.code);
            View next = row.findViewById(R.id.next_otp);
            next.setVisibility(item.type == OtpType.HOTP ? View.VISIBLE : View.GONE);
            next.setEnabled(item.type == OtpType.HOTP && item.otpVisible);
            bind(row, item);
            return row;
        }
    }
}
