package app.auth.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import app.lanberel.common.AppHelper;
import app.web.BaseWebViewClient;
import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;

/**
 * Web view client of the settings info pages (ids 3, 4, 5; view is the LanberelSettingView) and
 * of the registration page (id 6; view is the LanberelRegistrationView). A finished load takes the
 * loading dialog away; one that has not finished after timeoutMillis is stopped and the offline
 * page of the chosen language shown. On
 * the registration page a link holding "SoftwareTokenAction", such as
 * http://host:port/path/SoftwareTokenAction?site_id=..&client_acc=..&expiry_date=..
 * &isGtsLiteUser=..&period=..&masked_cacc=.., becomes the token download from that address.
 */
public final class SettingWebViewClient extends BaseWebViewClient implements Runnable {
    public final View view;
    public final int timeoutMillis;
    public final int id;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The web view whose load is being timed, or null. */
    public WebView loadingView;

    public SettingWebViewClient(View view, int timeoutMillis, int id) {
        this.view = view;
        this.timeoutMillis = timeoutMillis;
        this.id = id;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        handler.removeCallbacks(this);
        loadingView = null;
        // The offline page itself is not timed.
        if (url != null && url.startsWith("file:"))
            return;
        loadingView = webView;
        handler.postDelayed(this, timeoutMillis);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        handler.removeCallbacks(this);
        loadingView = null;
        AppHelper.hideLoading(view.getContext());
    }

    /** The load timed out. */
    @Override
    public void run() {
        final WebView webView = loadingView;
        loadingView = null;
        if (webView == null)
            return;
        webView.stopLoading();
        AppHelper.hideLoading(view.getContext());
        final int language = AppHelper.getIntPref(view.getContext(), AppHelper.languagePrefKey);
        webView.loadUrl("file:///android_asset/network_problem_"
                + (language == 2 ? "big5" : language == 3 ? "gb" : "en") + ".html");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (id != 6 || !url.contains("SoftwareTokenAction"))
            return false;
        final LanberelRegistrationView registrationView = (LanberelRegistrationView) view;
        final Uri uri = Uri.parse(url);
        registrationView.scheme = uri.getScheme();
        registrationView.host = uri.getEncodedAuthority();
        registrationView.path = uri.getEncodedPath();
        registrationView.siteId = parameter(uri, "site_id");
        registrationView.clientAccount = parameter(uri, "client_acc");
        registrationView.expiryDate = parameter(uri, "expiry_date");
        registrationView.isGtsLiteUser = parameter(uri, "isGtsLiteUser");
        registrationView.tokenPeriod = parameter(uri, "period");
        registrationView.maskedAccount = parameter(uri, "masked_cacc");
        // Shows the loading, then runs the download (DeferredTask id 13).
        new DialogClickListener2(0, registrationView).onClick(null, 0);
        return true;
    }

    private static String parameter(Uri uri, String name) {
        final String value = uri.getQueryParameter(name);
        return value == null ? "" : value;
    }
}
