/*
 * Click handler for the password screen: mode 0 opens the main activity, and every other mode
 * shows a full-screen, non-cancelable help dialog whose WebView loads a page picked by the stored
 * language preference. A background thread tries the embedded help address first, then a second
 * address, then a bundled offline page, and posts each load back to the WebView. Links inside the
 * page go through TelMailWebViewClient, and the dialog's button is wired to DismissClickListener.
 */
package app.auth.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;
import hk.com.lanberel.ccint.token1.R;
import app.lanberel.common.AppHelper;
import globals.AppGlobals;

import java.io.IOException;

public final class InputPasswordHelpListener implements View.OnClickListener {
    public final LanberelInputPasswordActivity activity;
    public final int mode;

    public InputPasswordHelpListener(LanberelInputPasswordActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                Intent mainIntent = new Intent(activity.getApplication(), LanberelFragmentMainActivity.class);
                activity.startActivity(mainIntent);
                break;
            }
            default: {
                final Dialog dialog = new Dialog(activity.hostContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Because the dialog is not cancelable, back presses and outside taps leave it
                // open, and the button wired below is left to close it.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.help_dialog);
                Window window = dialog.getWindow();
                // Layout params are copied from the window and widened to fill the screen, but
                // they are applied only after dialog.show() at the end of this branch.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;

                WebView webView = dialog.findViewById(R.id.webView_dialog);
                webView.getSettings().setJavaScriptEnabled(true);
                // Mode 1 makes TelMailWebViewClient cast its listener back to this class, so tel:
                // and mailto: links start intents from this listener's activity.
                webView.setWebViewClient(new TelMailWebViewClient(this, 1));

                Button button = dialog.findViewById(R.id.btn_dialog);

                /* 按语言设置载入帮助页面：2=繁体，3=简体，1=英文 */
                int lang = AppHelper.getInstance().getIntPref(AppGlobals.getContext(), AppHelper.languagePrefKey);
                // The reachability checks are network calls: they run off the main thread, and the page
                // found is loaded on it.
                new Thread(() -> {
                    // Any language value other than 1, 2 or 3 starts no load at all, so the
                    // WebView stays empty.
                    if (lang == 2) {
                        try {
                            // The check throws when the address does not answer 200, and the
                            // fallback address is tried.
                            if (AppHelper.getInstance().isUrlReachable(AppHelper.embeddedHelpUrlBig5)) {
                                // If the check returns false without throwing, nothing is loaded
                                // and no fallback is tried; only an IOException moves on to the
                                // second address.
                                webView.post(() -> webView.loadUrl(AppHelper.embeddedHelpUrlBig5));
                            }
                        } catch (IOException ioexBig5) { /* 首选地址出错时改用备用地址 */
                            try {
                                if (AppHelper.getInstance().isUrlReachable("https://docs.example/st_doc/common/help.html?lang=big5&webViewMode=Y")) {
                                    webView.post(() -> webView.loadUrl("https://docs.example/st_doc/common/help.html?lang=big5&webViewMode=Y"));
                                }
                            } catch (IOException ioex) {
                                // Both addresses failed with IOException, so a bundled asset page
                                // that needs no network is shown instead.
                                webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_big5.html"));
                            }
                        }
                    } else if (lang == 3) {
                        try {
                            // Same three-step order as the Big5 branch, using the GB address, GB
                            // fallback and GB asset page.
                            if (AppHelper.getInstance().isUrlReachable(AppHelper.embeddedHelpUrlGb)) {
                                webView.post(() -> webView.loadUrl(AppHelper.embeddedHelpUrlGb));
                            }
                        } catch (IOException ioexGb) { /* 首选地址出错时改用备用地址 */
                            try {
                                if (AppHelper.getInstance().isUrlReachable("https://docs.example/st_doc/common/help.html?lang=gb&webViewMode=Y")) {
                                    webView.post(() -> webView.loadUrl("https://docs.example/st_doc/common/help.html?lang=gb&webViewMode=Y"));
                                }
                            } catch (IOException ioex) {
                                webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_gb.html"));
                            }
                        }
                    } else if (lang == 1) {
                        try {
                            if (AppHelper.getInstance().isUrlReachable(AppHelper.embeddedHelpUrlEn)) {
                                webView.post(() -> webView.loadUrl(AppHelper.embeddedHelpUrlEn));
                            }
                        } catch (IOException ioexEn) { /* 首选地址出错时改用备用地址 */
                            try {
                                if (AppHelper.getInstance().isUrlReachable("https://docs.example/st_doc/common/help.html?lang=eng&webViewMode=Y")) {
                                    webView.post(() -> webView.loadUrl("https://docs.example/st_doc/common/help.html?lang=eng&webViewMode=Y"));
                                }
                            } catch (IOException ioex) {
                                webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_en.html"));
                            }
                        }
                    }
                }).start();

                button.setOnClickListener(new DismissClickListener(dialog, 2));
                dialog.show();
                // The network thread was started earlier, so its posted load may run before or
                // after these attributes are set.
                window.setAttributes(lp);

            }
        }
    }
}
