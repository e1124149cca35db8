/*
 * Click handler for three controls of LanberelRegistrationView, selected by mode. Mode 0 lets the
 * user pick one of two string-resource choices for the chooser button. Mode 1 reads that button's
 * text back, hides the chooser and loads a page in the view's web view, with the URL chosen by
 * choice, region and language preference. Other modes read the trimmed bicEditText text, show
 * loading and run DeferredTextTask 200 ms later. The chooser button's text carries the choice from
 * mode 0 to mode 1.
 */
package app.auth.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import app.lanberel.common.AppHelper;
import app.web.UrlLoader;
import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;
import hk.com.lanberel.ccint.token1.R;

public final class RegistrationClickListener implements View.OnClickListener {
    public final int mode;
    public final LanberelRegistrationView view;

    public RegistrationClickListener(LanberelRegistrationView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0: {
                Activity activity = (Activity) view.getContext();
                // The two choices; the picked one goes on the chooser button.
                String[] items = {activity.getString(R.string.registration_chooser_uob_securities),
                        activity.getString(R.string.registration_chooser_uob_futures)};
                new AlertDialog.Builder(activity)
                        .setItems(items, (dialog, which) -> view.chooserButton.setText(items[which])).show();
                return;
            }
            case 1: {
                // The chooser is hidden before the choice is acted on.
                view.chooserLayout.setVisibility(View.GONE);
                String chosen = view.chooserButton.getText().toString();
                // The choice is matched by comparing the displayed text with the resource string,
                // so the two must be equal exactly. Text that matches neither string loads
                // nothing.
                if (chosen.equals(view.getContext().getResources().getString(R.string.registration_chooser_uob_securities))) {
                    // regionIndex 0 selects securitiesUatUrl and 1 selects securitiesProdUrl; any
                    // other region loads nothing.
                    int regionIndex = AppHelper.regionIndex;
                    if (regionIndex == 0) {
                        // Language preference 2 adds "&lang=big5", 3 adds "&lang=gb" and 1 adds
                        // "&lang=eng"; any other value loads nothing. The preference is read again
                        // for each test.
                        if (AppHelper.getInstance().getIntPref(view.getContext(), AppHelper.languagePrefKey) == 2) {
                            // Example: region 0 with preference 2 reaches this call with
                            // securitiesUatUrl and "&lang=big5".
                            UrlLoader.appendAndLoad(new StringBuilder(), LanberelRegistrationView.securitiesUatUrl, "&lang=big5", view.webView);
                        } else if (AppHelper.getInstance().getIntPref(view.getContext(), AppHelper.languagePrefKey) == 3) {
                            UrlLoader.appendAndLoad(new StringBuilder(), LanberelRegistrationView.securitiesUatUrl, "&lang=gb", view.webView);
                        } else if (AppHelper.getInstance().getIntPref(view.getContext(), AppHelper.languagePrefKey) == 1) {
                            UrlLoader.appendAndLoad(new StringBuilder(), LanberelRegistrationView.securitiesUatUrl, "&lang=eng", view.webView);
                        }
                    } else if (regionIndex == 1) {
                        if (AppHelper.getInstance().getIntPref(view.getContext(), AppHelper.languagePrefKey) == 2) {
                            UrlLoader.appendAndLoad(new StringBuilder(), LanberelRegistrationView.securitiesProdUrl, "&lang=big5", view.webView);
                        } else if (AppHelper.getInstance().getIntPref(view.getContext(), AppHelper.languagePrefKey) == 3) {
                            UrlLoader.appendAndLoad(new StringBuilder(), LanberelRegistrationView.securitiesProdUrl, "&lang=gb", view.webView);
                        } else if (AppHelper.getInstance().getIntPref(view.getContext(), AppHelper.languagePrefKey) == 1) {
                            UrlLoader.appendAndLoad(new StringBuilder(), LanberelRegistrationView.securitiesProdUrl, "&lang=eng", view.webView);
                        }
                    }
                } else if (chosen.equals(view.getContext().getResources().getString(R.string.registration_chooser_uob_futures))) {
                    int regionIndex = AppHelper.regionIndex;
                    if (regionIndex == 0) {
                        if (AppHelper.getInstance().getIntPref(view.getContext(), AppHelper.languagePrefKey) == 2) {
                            UrlLoader.appendAndLoad(new StringBuilder(), LanberelRegistrationView.futuresUatUrl, "&lang=big5", view.webView);
                        } else if (AppHelper.getInstance().getIntPref(view.getContext(), AppHelper.languagePrefKey) == 3) {
                            UrlLoader.appendAndLoad(new StringBuilder(), LanberelRegistrationView.futuresUatUrl, "&lang=gb", view.webView);
                        } else if (AppHelper.getInstance().getIntPref(view.getContext(), AppHelper.languagePrefKey) == 1) {
                            UrlLoader.appendAndLoad(new StringBuilder(), LanberelRegistrationView.futuresUatUrl, "&lang=eng", view.webView);
                        }
                    } else if (regionIndex == 1) {
                        if (AppHelper.getInstance().getIntPref(view.getContext(), AppHelper.languagePrefKey) == 2) {
                            UrlLoader.appendAndLoad(new StringBuilder(), LanberelRegistrationView.futuresProdUrl, "&lang=big5", view.webView);
                        } else if (AppHelper.getInstance().getIntPref(view.getContext(), AppHelper.languagePrefKey) == 3) {
                            UrlLoader.appendAndLoad(new StringBuilder(), LanberelRegistrationView.futuresProdUrl, "&lang=gb", view.webView);
                        } else if (AppHelper.getInstance().getIntPref(view.getContext(), AppHelper.languagePrefKey) == 1) {
                            UrlLoader.appendAndLoad(new StringBuilder(), LanberelRegistrationView.futuresProdUrl, "&lang=eng", view.webView);
                        }
                    }
                }
                return;
            }
            default: {
                // Surrounding spaces are trimmed before the text is handed on, so " ABC " goes on
                // as "ABC".
                String input = view.bicEditText.getText().toString().trim();
                AppHelper.getInstance().showLoading(view.getContext());
                // DeferredTextTask gets this listener, the input and code 6, and runs after 200 ms
                // while loading shows. The input is captured now, so later edits to the field do
                // not affect it.
                AppHelper.runDelayed(new DeferredTextTask(this, input, 6), 200L);
                return;
            }
        }
    }
}
