/*
 * Dispatches clicks on main-screen controls by action code. Action 0 goes back; action 1 flips the
 * edit button between edit and tick and announces the click by broadcast. Any other code opens a
 * full-screen help dialog. Its page is picked by language preference on a background thread, which
 * tries the embedded URL, then a public URL, then a local error page.
 */
package app.auth.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.ccint.token1.R;

import java.io.IOException;

import globals.AppGlobals;
import app.lanberel.common.AppHelper;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int action;
    public final LanberelFragmentMainActivity activity;

    public MainActivityClickListener(LanberelFragmentMainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                activity.onBackPressed();
                break;
            case 1:
                // The shared static editButton carries its current drawable id as an Integer tag,
                // which decides the next state. A tag that is neither edit nor tick leaves the
                // icon alone, but the broadcast is still sent.
                if (((Integer) LanberelFragmentMainActivity.editButton.getTag()) == R.drawable.edit) {
                    LanberelFragmentMainActivity.editButton.setTag(R.drawable.tick);
                    LanberelFragmentMainActivity.editButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.tick));
                } else if (((Integer) LanberelFragmentMainActivity.editButton.getTag()) == R.drawable.tick) {
                    LanberelFragmentMainActivity.editButton.setTag(R.drawable.edit);
                    LanberelFragmentMainActivity.editButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.edit));
                }
                // Receivers registered for the action mainEditBtnClick learn of the click; the
                // extra repeats the action string.
                Intent intent = new Intent();
                intent.setAction("mainEditBtnClick");
                intent.putExtra("mainEditBtnClick", "mainEditBtnClick");
                activity.sendBroadcast(intent);
                break;
            default:

                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The back key and outside touches don't close the dialog; the button's
                // DismissClickListener does.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.help_dialog);

                // Copies the window's current attributes so that only width and height change;
                // they are set on the window after show, at the end of this branch.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                WebView webView = dialog.findViewById(R.id.webView_dialog);
                // JavaScript is enabled for the help page, and page handling goes to a
                // TelMailWebViewClient built with this listener and code 0.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new TelMailWebViewClient(this, 0));
                Button button = dialog.findViewById(R.id.btn_dialog);
                // Language setting: 2 = Big5, 3 = GB, 1 = English
                // The reachability checks are network calls: they run off the main thread, and the page
                // found is loaded on it.
                new Thread(() -> {
                    // Each branch reads the language preference again rather than reusing one
                    // value.
                    if (AppHelper.getInstance().getIntPref(AppGlobals.getContext(), AppHelper.languagePrefKey) == 2) {
                        try {
                            // An IOException from the embedded-URL check moves on to the public
                            // URL in the same language; if that check throws too, the bundled Big5
                            // error page is loaded.
                            if (AppHelper.getInstance().isUrlReachable(AppHelper.embeddedHelpUrlBig5)) {
                                webView.post(() -> webView.loadUrl(AppHelper.embeddedHelpUrlBig5));
                            }
                        } catch (IOException e) {
                            try {
                                if (AppHelper.getInstance().isUrlReachable("https://help.example/st_doc/common/help.html?lang=big5&webViewMode=Y")) {
                                    webView.post(() -> webView.loadUrl("https://help.example/st_doc/common/help.html?lang=big5&webViewMode=Y"));
                                }
                            } catch (IOException e2) {
                                // The asset page needs no network, so it is the last step of the
                                // chain.
                                webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_big5.html"));
                            }
                        }
                    } else if (AppHelper.getInstance().getIntPref(AppGlobals.getContext(), AppHelper.languagePrefKey) == 3) {
                        try {
                            // Same chain as the Big5 branch, using the GB URLs and
                            // network_problem_gb.html.
                            if (AppHelper.getInstance().isUrlReachable(AppHelper.embeddedHelpUrlGb)) {
                                webView.post(() -> webView.loadUrl(AppHelper.embeddedHelpUrlGb));
                            }
                        } catch (IOException e) {
                            try {
                                if (AppHelper.getInstance().isUrlReachable("https://help.example/st_doc/common/help.html?lang=gb&webViewMode=Y")) {
                                    webView.post(() -> webView.loadUrl("https://help.example/st_doc/common/help.html?lang=gb&webViewMode=Y"));
                                }
                            } catch (IOException e2) {
                                webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_gb.html"));
                            }
                        }
                    } else if (AppHelper.getInstance().getIntPref(AppGlobals.getContext(), AppHelper.languagePrefKey) == 1) {
                        try {
                            // Same chain for English, ending at network_problem_en.html.
                            if (AppHelper.getInstance().isUrlReachable(AppHelper.embeddedHelpUrlEn)) {
                                webView.post(() -> webView.loadUrl(AppHelper.embeddedHelpUrlEn));
                            }
                        } catch (IOException e) {
                            try {
                                if (AppHelper.getInstance().isUrlReachable("https://help.example/st_doc/common/help.html?lang=eng&webViewMode=Y")) {
                                    webView.post(() -> webView.loadUrl("https://help.example/st_doc/common/help.html?lang=eng&webViewMode=Y"));
                                }
                            } catch (IOException e2) {
                                webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_en.html"));
                            }
                        }
                    }
                }).start();


                // Action 1 has no effect of its own here, since every DismissClickListener code
                // dismisses.
                button.setOnClickListener(new DismissClickListener(dialog, 1));

                dialog.show();
                // Applied after show so that the dialog window takes the MATCH_PARENT size.
                dialog.getWindow().setAttributes(layoutParams);

                break;
        }
    }
}
