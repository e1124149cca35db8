/*
 * Builds the settings panel: initView inflates its layout, registers a receiver for two broadcast
 * actions, binds the controls, fills them from values held by AppHelper and attaches a
 * SettingClickListener to each. The listeners, the touch listener on the version label and the
 * receiver all receive this view, so they can reach its public fields. showUpdateResult reports
 * the outcome of an update in a dialog, and initWebViews prepares the three web views. The site
 * code and package name decide which optional controls are created, shown or enabled.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth.ui.DialogButtonListener;
import app.auth.ui.SettingClickListener;
import app.auth.ui.SettingTouchListener;
import app.auth.ui.SettingWebViewClient;
import app.auth.ui.ViewActionReceiver;

import app.lanberel.common.AppHelper;

import hk.com.lanberel.ccint.token1.R;
import hk.com.lanberel.uiview.PressedEffectButton;

import info.hoang8f.android.segmented.SegmentedGroup;

import util.ApiCompat;

import java.util.Arrays;

public class LanberelSettingView extends FrameLayout {

    public boolean sessionActive = true;

    //setting button
    public LinearLayout settingMainLayout;
    public LinearLayout changePwLayout;
    public LinearLayout tandCLayout;
    public LinearLayout aboutAppLayout;
    public LinearLayout updateInfoTextLayout;
    public LinearLayout biometricsDisclaimerLayout;

    public View updateInfoTextView;

    public PressedEffectButton changePasswordSettingButton;
    public PressedEffectButton tandCSettingButton;
    public PressedEffectButton aboutAppSettingButton;
    public PressedEffectButton biometricsDisclaimerSettingButton;
    public TextView modelNoTextView;
    public TextView versionNoTextView;

    public LinearLayout icpNoLayout;

    public SegmentedGroup languageGroup;
    public SegmentedGroup fingerprintGroup;

    //change password layout
    public EditText oldPasswordEditText;
    public EditText newPasswordEditText;
    public EditText confirmPasswordEditText;
    public Button changePasswordButton;

    public Button updateInfoButton;

    //webview
    public WebView termsWebView;
    public WebView aboutWebView;
    public WebView disclaimerWebView;

    //button
    public Button openButton;
    public Button closeButton;
    public Button idleButton;
    public Button idleEditView;
    public Button webTimeoutButton;
    public Button webTimeoutEditView;
    public Button enButton;
    public Button tcButton;
    public Button scButton;
    /** The view's broadcast receiver. */
    public ViewActionReceiver receiver;

    public LanberelSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LanberelSettingView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Undoes the registration done in initView; both constructors call initView, so receiver
        // is always set here.
        getContext().unregisterReceiver(receiver);
    }

    /**
     * Inflating must come first, because every findViewById below searches the inflated layout.
     * The receiver handles "goBackToSettingMain" and "reset_timeout"; it is unregistered when the
     * view leaves its window.
     */
    public final void initView() {
        View.inflate(getContext(), R.layout.lanberel_view_setting, this);

        receiver = new ViewActionReceiver(7, LanberelSettingView.this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("goBackToSettingMain");
        intentFilter.addAction("reset_timeout");
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompat.registerReceiver(getContext(), receiver, intentFilter);
        }else{
            getContext().registerReceiver(receiver, intentFilter);
        }

        settingMainLayout = findViewById(R.id.SettingMainLayout);
        changePwLayout = findViewById(R.id.SettingChangePwLayout);
        tandCLayout = findViewById(R.id.SettingTandCLayout);
        aboutAppLayout = findViewById(R.id.SettingAboutAppLayout);
        updateInfoTextLayout = findViewById(R.id.UpdateInfoTextViewLayout);
        biometricsDisclaimerLayout = findViewById(R.id.SettingBiometricsDisclaimerLayout);

        updateInfoTextView = findViewById(R.id.UpdateInfoTextViewLayoutView);
        changePasswordSettingButton = findViewById(R.id.ChangePasswordSettingButton);
        tandCSettingButton = findViewById(R.id.TermAndConditionSettingButton);
        aboutAppSettingButton = findViewById(R.id.AboutAppSettingButton);
        biometricsDisclaimerSettingButton = findViewById(R.id.BiometricsDisclaimerSettingButton);
        modelNoTextView = findViewById(R.id.ModelNoTextView);
        versionNoTextView = findViewById(R.id.VersionNoTextView);
        icpNoLayout = findViewById(R.id.ICPNoTextViewLayout);

        oldPasswordEditText = findViewById(R.id.oldPasswordEditText);
        newPasswordEditText = findViewById(R.id.newPasswordEditText);
        confirmPasswordEditText = findViewById(R.id.comfirmNewPasswordEditText);
        changePasswordButton = findViewById(R.id.changePasswordButton);

        updateInfoButton = findViewById(R.id.UpdateInfoSettingButton);

        tcButton = findViewById(R.id.tcSetButton);
        scButton = findViewById(R.id.scSetButton);
        enButton = findViewById(R.id.enSetButton);

        idleButton = findViewById(R.id.IdleSettingBtn);
        openButton = findViewById(R.id.openSetButton);
        closeButton = findViewById(R.id.closeSetButton);
        idleEditView = findViewById(R.id.IdleSettingEditView);

        // The web-timeout controls are looked up only when appSiteCode is not in bankCodes.
        // Otherwise both fields stay null, so every later use must sit behind this same check.
        if(!Arrays.asList(AppHelper.bankCodes).contains(AppHelper.appSiteCode)) {
            webTimeoutEditView = findViewById(R.id.WebTimeoutEditView);
            webTimeoutButton = findViewById(R.id.WebTimeoutBtn);
        }

        //Language segmentation group
        languageGroup = findViewById(R.id.languageSettingSegmentGroup);
        // Preference value 2 checks the TC button, 3 the SC button and 1 the EN button; any other
        // value leaves no segment checked. The preference is read again in each branch.
        if(AppHelper.getInstance().getIntPref(getContext(), AppHelper.languagePrefKey) == 2){
            languageGroup.check(R.id.tcSetButton);
        }else if(AppHelper.getInstance().getIntPref(getContext(), AppHelper.languagePrefKey) == 3){
            languageGroup.check(R.id.scSetButton);
        }else if(AppHelper.getInstance().getIntPref(getContext(), AppHelper.languagePrefKey) == 1){
            languageGroup.check(R.id.enSetButton);
        }

        //Idle time
        idleEditView.setText("" + (AppHelper.getInstance().getIdleTimeout(getContext()) / 60000));
        // For this site code the idle field is still shown but cannot be tapped.
        if(AppHelper.appSiteCode.equals("UOB")) {  //For UOB, not allow to change idle timeout
            // The field was filled above with the idle timeout in whole minutes, truncated, so
            // 300000 ms shows 5 and 90000 shows 1. Only the field is disabled; idleButton still
            // gets its listener with number 0 below.
            idleEditView.setEnabled(false);
        }

        //Web Timeout
        if(!Arrays.asList(AppHelper.bankCodes).contains(AppHelper.appSiteCode)) {
            // The web timeout is shown in seconds, so 30000 milliseconds shows 30; integer
            // division drops any remainder.
            webTimeoutEditView.setText("" + (AppHelper.getInstance().getWebTimeout(getContext()) / 1000));
        }

        //Fingerprint segmentation group
        fingerprintGroup = findViewById(R.id.fingerprintSettingSegmentGroup);
        // Exactly one of the two fingerprint segments is checked: open when the fingerprint PIN is
        // enabled, close otherwise.
        if(AppHelper.getInstance().isFingerPinEnabled(getContext())){
            fingerprintGroup.check(R.id.openSetButton);
        }else{
            fingerprintGroup.check(R.id.closeSetButton);
        }

        //Model No.
        modelNoTextView.append(" " + Build.MODEL);

        //Version No.
        String appInfo = "";
        try {
            PackageManager manager = getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
            // The version reads versionName, a dot, then versionCode; for example name 2.1 and
            // code 15 give 2.1.15.
            appInfo = info.versionName + "." + info.versionCode;
            versionNoTextView.append(appInfo);
            // regionIndex 0 adds "(UAT)". versionText receives the whole label text, including its
            // prefix.
            if(AppHelper.regionIndex == 0) versionNoTextView.append("(UAT)");
            AppHelper.versionText = versionNoTextView.getText().toString();
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the label keeps only its layout text and
            // AppHelper.versionText is not updated.
            e.printStackTrace();
        }

        // For two package names both update-info views are removed from the layout.
        if(getContext().getPackageName().equals("hk.com.lanberel.uob.token") ||
                getContext().getPackageName().equals("hk.com.lanberel.uobuser.token")) {
            updateInfoTextLayout.setVisibility(View.GONE);
            updateInfoTextView.setVisibility(View.GONE);
        }

        // For one package name the ICP number row is made visible; for all others it keeps the
        // visibility set in the layout.
        if(getContext().getPackageName().equals("com.guoxin.otp.activity")) {
            icpNoLayout.setVisibility(View.VISIBLE);
        }

        // Each SettingClickListener receives this view and a number, and across this method every
        // control gets a different number from 0 to 14.
        tcButton.setOnClickListener(new SettingClickListener(this, 6));
        scButton.setOnClickListener(new SettingClickListener(this, 7));
        enButton.setOnClickListener(new SettingClickListener(this, 8));
        changePasswordSettingButton.setOnClickListener(new SettingClickListener(this, 9));
        tandCSettingButton.setOnClickListener(new SettingClickListener(this, 10));
        biometricsDisclaimerSettingButton.setOnClickListener(new SettingClickListener(this, 11));
        aboutAppSettingButton.setOnClickListener(new SettingClickListener(this, 12));
        changePasswordButton.setOnClickListener(new SettingClickListener(this, 13));
        updateInfoButton.setOnClickListener(new SettingClickListener(this, 14));
        idleButton.setOnClickListener(new SettingClickListener(this, 0));

        // Numbers 1 and 2 belong to the web-timeout pair and are skipped for site codes in
        // bankCodes.
        if(!Arrays.asList(AppHelper.bankCodes).contains(AppHelper.appSiteCode)) {
            webTimeoutButton.setOnClickListener(new SettingClickListener(this, 1));
            webTimeoutEditView.setOnClickListener(new SettingClickListener(this, 2));
        }

        // Touches on the version label go to SettingTouchListener rather than to a click listener.
        versionNoTextView.setOnTouchListener(new SettingTouchListener(this));

        idleEditView.setOnClickListener(new SettingClickListener(this, 3));
        closeButton.setOnClickListener(new SettingClickListener(this, 4));
        openButton.setOnClickListener(new SettingClickListener(this, 5));
    }

    public final void showUpdateResult(int result, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());  //AlertDialog
        // For one package name the dialog shows only a title, and the message is dropped.
        if(!this.getContext().getPackageName().equals("hk.com.lanberel.qmis.token")) {
            builder.setMessage(message);
        }
        // Results 0 and 3 both get the success title and 1 the failure title; any other result
        // gets no title. The listener receives the result and 1 as its last argument, where the
        // scanner view passes 0.
        if(result == 0){
            builder.setTitle(getResources().getString(R.string.message_update_success));
        }else if(result == 1){
            builder.setTitle(getResources().getString(R.string.message_update_fail));
        }else if(result == 3){
            builder.setTitle(getResources().getString(R.string.message_update_success));
        }
        DialogButtonListener listener = new DialogButtonListener(this, result, 1);
        builder.setPositiveButton(R.string.alert_ok_title, listener);
        builder.show();
    }

    /**
     * Every line dereferences termsWebView, aboutWebView or disclaimerWebView, none of which
     * initView assigns, so all three must be set before this is called.
     */
    public final void initWebViews() {
        // Each web view gets its own SettingWebViewClient built with AppHelper.webTimeoutMillis
        // and a distinct number: 3, 4 or 5.
        termsWebView.setWebViewClient(new SettingWebViewClient(this, AppHelper.webTimeoutMillis, 3));
        termsWebView.getSettings().setJavaScriptEnabled(true);
        termsWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // clearCache(true) also deletes the disk cache files, and the cache is shared by the app's
        // WebViews, so the next load fetches fresh content.
        termsWebView.clearCache(true);  //Don't count cache

        aboutWebView.setWebViewClient(new SettingWebViewClient(this, AppHelper.webTimeoutMillis, 4));
        aboutWebView.getSettings().setJavaScriptEnabled(true);
        aboutWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        aboutWebView.clearCache(true);  //Don't count cache

        disclaimerWebView.setWebViewClient(new SettingWebViewClient(this, AppHelper.webTimeoutMillis, 5));
        disclaimerWebView.getSettings().setJavaScriptEnabled(true);
        disclaimerWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        disclaimerWebView.clearCache(true);  //Don't count cache
    }
}
