/*
 * Refresh-button handler for one account row: it finds the account's position in the activity's
 * array, regenerates its one-time password, hides the code and redraws the list. It then schedules
 * two deferred tasks on a handler bound to the thread that built the listener.
 */
package app.auth.ui;

import android.os.Handler;
import android.view.View;

import hk.com.lanberel.LanberelAuthenticator.AuthenticatorActivity;
import globals.AppGlobals;

/**
 * 监听动态密码刷新按钮的点击操作
 */
public final class OtpRefreshClickListener implements View.OnClickListener {
    public final Handler mHandler;
    /** 所属的 AuthenticatorActivity */
    public final AuthenticatorActivity activity;
    /** 用于判断当前动态码刷新属于那个账号*/
    public final AccountItem account;

    public OtpRefreshClickListener(AuthenticatorActivity activity, AccountItem account) {
        this.activity = activity;
        mHandler = new Handler();
        this.account = account;
    }

    @Override
    public final void onClick(View v) {
        // 第一步：找到当前要刷新的账户在列表中的位置
        int position = -1;
        int length = activity.accounts.length;
        for (int i = 0; i < length; i++) {
            // The comparison is by identity, so an equal but separate AccountItem is not found,
            // and onClick throws.
            if (activity.accounts[i] == account) { //比对对象地址
                position = i;
                break;
            }
        }
        if (position == -1) {
            throw new RuntimeException("Account not in list: " + account);
        }

        // 第二步：刷新 OTP
        try {
            boolean refillHotp = true;
            // A generation failure is rethrown unchecked with the cause attached, so the steps
            // after this never run for that click.
            activity.generateOtp(account.accountId, position, refillHotp);
        } catch (OtpGenerationException e) {
            OptionalFeatures optionalFeatures = AppGlobals.getOptionalFeatures();
            throw new RuntimeException("Failed to generate OTP for account", e);
        }

        // 第三步：更新账户状态并刷新列表
        String label = account.label;
        // The label was read before any task is scheduled, so the 120-second task gets the label
        // as it was at click time.
        account.otpVisible = false;
        activity.adapter.notifyDataSetChanged();
        // 5 秒后执行的延迟任务
        mHandler.postDelayed(new DeferredTask(10, this), 5000L);
        // 120 秒后执行的延迟任务，带上当前账户标签
        mHandler.postDelayed(new DeferredTextTask(this, label, 4), 120000L);

    }
}
