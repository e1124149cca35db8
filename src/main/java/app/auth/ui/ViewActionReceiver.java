/*
 * Handles in-app broadcasts for three screens, using the id given at construction to choose the
 * screen and cast target to its type. On the QR screen, "scanQRcode" starts the shared scanner for
 * that view, and "scanQRcode_OTPCorrect" copies the scanned link's parts onto the registration
 * view and starts the token download. "reset_timeout" restarts the idle timer, and
 * "goBackToSettingMain" returns the settings screen to its list. Any other action does nothing.
 */
package app.auth.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.lanberel.common.AppHelper;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelQRScannerView;
import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;
import hk.com.lanberel.LanberelAuthenticator.LanberelSettingView;
import hk.com.lanberel.ccint.token1.R;

/**
 * The views' broadcast receiver, picked by id: 5 the QR view, 6 the registration view, 7 the
 * settings view.
 */
public final class ViewActionReceiver extends BroadcastReceiver {
    public final int id;
    /**
     * Its type must match id, because each branch casts it before use.
     */
    public final Object target;

    public ViewActionReceiver(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every id other than 5 and 6 takes the settings branch, so target must then be a
        // LanberelSettingView.
        switch (id) {
            case 5: {
                LanberelQRScannerView view = (LanberelQRScannerView) target;
                if ("scanQRcode".equals(action)) {
                    // Scanned results are routed to this view before the camera starts.
                    AppHelper.scannerView.setResultHandler(view);
                    AppHelper.scannerView.startCamera();
                } else if ("scanQRcode_OTPCorrect".equals(action)) {
                    // The OTP matched: the scanned link goes on to the token download.
                    LanberelRegistrationView reg = ((Activity) view.getContext()).findViewById(R.id.registrationView);
                    reg.scheme = view.scheme;
                    reg.host = view.authority;
                    reg.path = view.path;
                    reg.siteId = view.site;
                    reg.clientAccount = view.cacc;
                    reg.expiryDate = view.expiryDate;
                    reg.isGtsLiteUser = view.gtsLiteUser;
                    // The QR flow has no period value, so it stores an empty one, as the web flow
                    // does for a missing query value.
                    reg.tokenPeriod = "";
                    reg.maskedAccount = view.maskedCacc;
                    // This is the same download entry the registration page's SoftwareTokenAction
                    // link uses.
                    new DialogClickListener2(0, reg).onClick(null, 0);
                }
                return;
            }
            case 6: {
                if ("reset_timeout".equals(action)) {
                    LanberelFragmentMainActivity.restartIdleTimer();
                }
                return;
            }
            default: {
                LanberelSettingView view = (LanberelSettingView) target;
                if ("reset_timeout".equals(action)) {
                    LanberelFragmentMainActivity.restartIdleTimer();
                } else if ("goBackToSettingMain".equals(action)) {
                    // This undoes any page switch made by SettingClickListener ids 9 to 12,
                    // whichever sub-page was open.
                    view.settingMainLayout.setVisibility(View.VISIBLE);
                    view.changePwLayout.setVisibility(View.GONE);
                    view.tandCLayout.setVisibility(View.GONE);
                    view.aboutAppLayout.setVisibility(View.GONE);
                    view.biometricsDisclaimerLayout.setVisibility(View.GONE);
                }
            }
        }
    }
}
