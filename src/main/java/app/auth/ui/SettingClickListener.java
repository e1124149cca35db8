package app.auth.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import app.lanberel.common.AppHelper;
import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelSettingView;
import hk.com.lanberel.ccint.token1.R;

/**
 * The settings view's clicks: 0 saves the idle timeout, 1 the web timeout, 2 and 3 open their
 * choice lists, 4 and 5 switch the fingerprint off and on, 6 to 8 pick the language, 9 opens the
 * password page, 10 to 12 the info pages, 13 changes the password and 14 updates the broker info.
 */
public final class SettingClickListener implements View.OnClickListener {
    public final LanberelSettingView holder;
    public final int id;

    public SettingClickListener(LanberelSettingView view, int id) {
        this.holder = view;
        this.id = id;
    }

    @Override
    public final void onClick(View v) {
        LanberelSettingView view = this.holder;
        Context context = view.getContext();
        switch (id) {
            case 0: {
                // Shown in minutes, stored in milliseconds; the running idle timer starts anew.
                long minutes = Long.parseLong(view.idleEditView.getText().toString());
                AppHelper.prefs(context).edit().putLong(AppHelper.idleTimeoutPrefKey, minutes * 60000L).apply();
                context.sendBroadcast(new Intent("reset_timeout").setPackage(context.getPackageName()));
                return;
            }
            case 1: {
                // Shown in seconds, stored in milliseconds; the info pages load with it from now on.
                int millis = Integer.parseInt(view.webTimeoutEditView.getText().toString()) * 1000;
                AppHelper.prefs(context).edit().putInt(AppHelper.webTimeoutPrefKey, millis).apply();
                AppHelper.webTimeoutMillis = millis;
                return;
            }
            case 2:
                showChoices(context, AppHelper.webTimeoutChoices, new DialogClickListener2(1, this));
                return;
            case 3:
                showChoices(context, AppHelper.idleTimeoutChoices, new DialogClickListener2(2, this));
                return;
            case 4:
            case 5:
                AppHelper.prefs(context).edit().putBoolean(AppHelper.fingerPinPrefKey, id == 5).apply();
                return;
            case 6:
                AppHelper.savePreference(context, AppHelper.languagePrefKey, 2);
                return;
            case 7:
                AppHelper.savePreference(context, AppHelper.languagePrefKey, 3);
                return;
            case 8:
                AppHelper.savePreference(context, AppHelper.languagePrefKey, 1);
                return;
            case 9:
                view.settingMainLayout.setVisibility(View.GONE);
                view.changePwLayout.setVisibility(View.VISIBLE);
                return;
            case 10:
                showPage(view, view.tandCLayout, "tandc");
                return;
            case 11:
                showPage(view, view.biometricsDisclaimerLayout, "disclaimer");
                return;
            case 12:
                showPage(view, view.aboutAppLayout, "about");
                return;
            case 13:
                changePassword(view);
                return;
            default:
                updateBrokerInfo(view);
        }
    }

    /** A list of the numbers; the picked index goes to listener. */
    static void showChoices(Context context, int[] choices, DialogClickListener2 listener) {
        String[] items = new String[choices.length];
        for (int i = 0; i < choices.length; i++) {
            items[i] = "" + choices[i];
        }
        new AlertDialog.Builder(context).setItems(items, listener).show();
    }

    /** Shows one info page over the settings list, in the stored language and web timeout. */
    static void showPage(LanberelSettingView view, View page, String name) {
        if (view.termsWebView == null) {
            view.termsWebView = view.findViewById(R.id.termsWebView);
            view.aboutWebView = view.findViewById(R.id.aboutWebView);
            view.disclaimerWebView = view.findViewById(R.id.disclaimerWebView);
        }
        view.initWebViews();
        int lang = AppHelper.getIntPref(view.getContext(), AppHelper.languagePrefKey);
        String code = lang == 2 ? "big5" : lang == 3 ? "gb" : "eng";
        WebView webView = page == view.tandCLayout ? view.termsWebView
                : page == view.aboutAppLayout ? view.aboutWebView : view.disclaimerWebView;
        webView.loadUrl("https://docs.example/st_doc/common/" + name + ".html?lang=" + code + "&webViewMode=Y");
        view.settingMainLayout.setVisibility(View.GONE);
        page.setVisibility(View.VISIBLE);
    }

    /**
     * The old password must be the stored one and the two new ones equal and not empty. On
     * success the page goes back to the settings list.
     */
    static void changePassword(LanberelSettingView view) {
        Context context = view.getContext();
        String oldPassword = view.oldPasswordEditText.getText().toString();
        String newPassword = view.newPasswordEditText.getText().toString();
        String confirmPassword = view.confirmPasswordEditText.getText().toString();
        int message;
        if (!LanberelInputPasswordActivity.isPasswordRight(context, oldPassword)) {
            message = R.string.password_old_wrong;
        } else if (newPassword.isEmpty() || !newPassword.equals(confirmPassword)) {
            message = R.string.password_not_match;
        } else {
            LanberelInputPasswordActivity.savePassword(context, newPassword);
            message = R.string.password_changed;
            context.sendBroadcast(new Intent("goBackToSettingMain").setPackage(context.getPackageName()));
        }
        view.oldPasswordEditText.setText("");
        view.newPasswordEditText.setText("");
        view.confirmPasswordEditText.setText("");
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(R.string.alert_ok_title, null).show();
    }

    /**
     * Runs BrokerUpdater now, even if it ran today, and says whether it brought the brokers' info:
     * 0 it did, 1 it did not, 3 there is no broker to update.
     */
    static void updateBrokerInfo(final LanberelSettingView view) {
        final Context context = view.getContext();
        if (AppHelper.brokerInfoUrlCache.isEmpty()) {
            view.showUpdateResult(3, context.getString(R.string.message_update_nothing));
            return;
        }
        AppHelper.saveMap(context, AppHelper.brokerInfoUpdateTimePrefKey, new HashMap<String, String>());
        AppHelper.showLoading(context);
        final BrokerUpdater updater = new BrokerUpdater();
        updater.context = context.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                try {
                    updater.run();
                } catch (RuntimeException e) {
                    // An account label without its four "&&" fields ends the update; it failed.
                    e.printStackTrace();
                }
                AppHelper.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.hideLoading(context);
                        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        if (today.equals(AppHelper.loadMap(context, AppHelper.brokerInfoUpdateTimePrefKey).get("updateTime"))) {
                            view.showUpdateResult(0, context.getString(R.string.message_update_done));
                        } else {
                            view.showUpdateResult(1, context.getString(R.string.message_update_error));
                        }
                    }
                }, 0L);
            }
        }.start();
    }
}
