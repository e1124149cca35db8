/*
 * Runs a software-token registration screen inside a FrameLayout: the user types a code, the view
 * looks up that code's registration site, loads its page in a WebView, and later downloads the
 * token. requestSiteMapping asks a mapping service for encrypted production and test URLs. It
 * retries once against a second mapping URL and then falls back to loadSiteUrl, which uses a
 * cached base URL. downloadSoftwareToken builds a query from fields filled elsewhere, stores the
 * response fields, and reports the result through showAlert. Shared static state in AppHelper
 * (lastBic, registration URLs, regionIndex, retryDownloadUrl) links these steps. Both constructors
 * call initViews, so the views are bound before any other method runs.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.StrictMode;
import android.text.Html;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth.ui.EncryptedPreferences;
import app.auth.ui.RegistrationClickListener;
import app.auth.ui.RegistrationDialogListener;
import ui.RetryDialogListener;
import app.auth.ui.SettingWebViewClient;
import app.auth.ui.SmsCodeCallback;
import app.auth.ui.ViewActionReceiver;

import app.lanberel.common.AppHelper;

import hk.com.lanberel.ccint.token1.R;
import hk.com.lanberel.uiview.SmsReceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import security.AccountStore;
import util.ApiCompat;

/**
 * The static URL fields are shared by every instance, and each initViews overwrites them. The view
 * fields stay null until initViews binds them.
 */
public class LanberelRegistrationView extends FrameLayout {

    /**
     * Set by initViews from the package name; they stay empty when the name contains none of the
     * four checked substrings.
     */
    public static String securitiesUatUrl = "";
    public static String securitiesProdUrl = "";
    public static String futuresUatUrl = "";
    public static String futuresProdUrl = "";

    public EditText bicEditText = null;
    public Button bicConfirmButton = null;
    public LinearLayout webViewLayout = null;
    public LinearLayout bicLayout = null;
    public LinearLayout chooserLayout = null;
    public Button chooserButton = null;
    public Button chooserConfirmButton= null;
    public WebView webView = null;
    /** The view's broadcast receiver. */
    public ViewActionReceiver receiver;

    public boolean flag = false;
    /**
     * Parts of the token download URL. downloadSoftwareToken joins scheme, "://", host and path,
     * then adds siteId, clientAccount, expiryDate and isGtsLiteUser as query values; all stay
     * empty unless set from outside this view.
     */
    public String host = "";
    public String path = "";
    public String scheme = "";
    public String isGtsLiteUser = "";
    public String tokenPeriod = "";
    public String siteId = "";
    public String clientAccount = "";
    public String expiryDate = "";
    public String maskedAccount = "";
    /**
     * Filled from a download response with result_code "0". bioAccount becomes empty when the
     * response has no bio_account key.
     */
    public String bioAccount = "";
    public String swToken = "";
    public String brokerName = "";
    public String brokerImage = "";
    public String brokerInfoUrl = "";
    public String brokerInfoUrl2 = "";
    public String registrationId = "";
    public String decrypted_bio_account_base32 = "";
    // prod/uat variants
    public final String firstSiteUatUrl = "https://uat.broker-one.example/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=UOB";
    public final String firstSiteProdUrl = "https://www.broker-one.example/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=UOB";
    public final String firstSiteOptionsUatUrl = "http://203.0.113.10/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=UOBO";
    public final String firstSiteOptionsProdUrl = "https://options.broker-one.example/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=UOBO";
    public final String secondSiteUatUrl = "https://sectokenuat.broker-two.example/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=CSS";
    public final String secondSiteFuturesUatUrl = "https://uat-futures.vendor.example/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=CSSF";
    public final String secondSiteProdUrl = "https://sectokenprod.broker-two.example/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=CSS";
    public final String secondSiteFuturesProdUrl = "https://futures.vendor.example/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=CSSF";
    public final String thirdSiteUatUrl = "http://iproxyuat.broker-three.example/mts.web/Web2/front/st/SoftwareTokenRegistrationWebView.aspx?sitecode=KIMENG";
    public final String thirdSiteProdUrl = "https://iproxy.broker-three.example/mts.web/Web2/front/st/SoftwareTokenRegistrationWebView.aspx?sitecode=KIMENG";
    public final String thirdSiteFuturesUatUrl = "http://iproxyuat.broker-three.example/mts.web/Web2/front/st/clients/KIMENGF/SoftwareTokenRegistrationWebView.aspx?sitecode=KIMENGF";
    public final String thirdSiteFuturesProdUrl = "https://iproxy.broker-three.example/mts.web/Web2/front/st/clients/KIMENGF/SoftwareTokenRegistrationWebView.aspx?sitecode=KIMENGF";
    public final String fourthSiteUatUrl = "http://itrd-uat.broker-four.example:27480/mts.web/Web2/front/st/SoftwareTokenRegistrationWebView.aspx?site=YINS";
    public final String fourthSiteProdUrl = "https://itrade.broker-four.example/mts.web/Web2/front/st/SoftwareTokenRegistrationWebView.aspx?site=YINS";
    public final String fourthSiteCnUrl = "https://itrade.broker-four-cn.example/mts.web/Web2/front/st/SoftwareTokenRegistrationWebView.aspx?site=YINS";
    public final String fourthSiteCnAltUrl = "https://itrade.broker-four-cn.example/mts.web/Web2/front/st/SoftwareTokenRegistrationWebView.aspx?site=YINS";

    // Accumulates consecutive digits; returns them once count is reached, else an empty string
    public static String extractDigits(int count, String in) {
        // Holds the current run of digits, and is reset whenever a non-digit is followed by a
        // digit or a space.
        String scratch = "";
        // A digit is taken when a digit or a space follows it: the added space ends a run at the end.
        in += " ";

        for (int i = 0; i < in.length(); ++i) {
            // Only positions holding a digit or a space are examined, and each one adds the
            // character before it if that character is a digit. A digit directly followed by
            // another character, such as a period, is not added.
            if (!Character.toString(in.charAt(i)).matches("[0-9]+") && !Character.toString(in.charAt(i)).equals(" "))
                continue;

            // Skips position 0, so the first character is handled when position 1 is examined.
            if ((i - 1) >= 0) {
                if (Character.toString(in.charAt(i - 1)).matches("[0-9]+")) {
                    scratch += Character.toString(in.charAt(i - 1));

                    // Returns as soon as the run reaches count, so a longer run yields its first
                    // count digits. For count 6, "PIN 123456" becomes "PIN 123456 ", and the final
                    // space adds the 6, giving "123456"; "1234567" gives "123456".
                    if (scratch.length() == count)
                        return scratch;
                } else
                    scratch = "";
            }
        }
        // No run reached count: for example, empty input, "12345" with count 6, or any count of 0
        // or less.
        return "";
    }

    /**
     * Returns the cached base URL for the code from AppHelper.siteBaseUrlCache, or "" when none is
     * cached; loadSiteUrl treats "" as an unknown site.
     */
    public static String lookupBaseUrl(String bic) {
        String result = "";

        if (AppHelper.siteBaseUrlCache.get(bic) != null){
            result = AppHelper.siteBaseUrlCache.get(bic);
        }

        return result;
    }

    /** A network request: it runs off the main thread, and posts what it shows to it. */
    public final void requestSiteMapping(int attempt, final String bic) {

        final URL url;
        String mappingUrl;
        HttpURLConnection conn = null;

        try {
            // Kept so that downloadSoftwareToken can send the same code as its bic parameter.
            AppHelper.lastBic = bic;
            // Attempt 1 appends the code to AppHelper.siteMappingUrl, and any other attempt uses
            // the fixed second mapping URL. For code ABC, the second URL ends in "&site=ABC".
            mappingUrl = attempt == 1 ? AppHelper.siteMappingUrl + bic
                    : "https://bic2.vendor.example/st/Web/siteMapping?action=getSiteMapping&site=" + bic;
            // Posted because this method runs off the main thread, and views may only be changed
            // on the main thread.
            post(() -> bicEditText.setText(""));

            try {
                // Relaxes StrictMode for the current thread so that the blocking connection below
                // is not flagged.
                final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                url = new URL(mappingUrl.trim());
                // A host containing the first AppHelper.trustedHosts entry gets an HTTPS
                // connection with a socket factory built for that host. Otherwise conn stays null
                // and a plain connection is opened below.
                final String trusted = AppHelper.trustedHosts[0];
                if (url.getHost().contains(trusted)) {
                    final HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                    // Host-specific SSL socket factory
                    c.setSSLSocketFactory(AccountStore.createSslSocketFactory(url.getHost()));
                    conn = c;
                }

                if (conn == null)
                    conn = (HttpURLConnection) url.openConnection();

                // A timeout after 2.5 seconds raises an IOException and leads into the fallback
                // path.
                conn.setReadTimeout(2500 /* milliseconds */);
                conn.setConnectTimeout(2500 /* milliseconds */);
                // Redirects are not followed, so a 3xx reply counts as a failure and triggers the
                // next attempt.
                conn.setInstanceFollowRedirects(false);

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    final InputStream in = conn.getInputStream();
                    final BufferedReader br = new BufferedReader(new InputStreamReader(in));

                    final StringBuffer sb = new StringBuffer();
                    String line;

                    // readLine drops line breaks, so the body is joined without newlines; this is
                    // harmless for JSON.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    br.close();
                    in.close();

                    final String data = sb.toString();

                    // What the answer shows is done on the main thread.
                    post(() -> {
                        try {
                            final JSONObject jObject = new JSONObject(data);
                            // A missing result_code, prod_url or uat_url key throws JSONException
                            // and leads to the type 1 failure alert.
                            final String result_code = jObject.getString("result_code");

                            AppHelper.hideLoading(getContext());

                            // A result_code other than "0" or "1" only hides the loading
                            // indicator.
                            if ("0".equals(result_code)) {
                                final String prod_url = jObject.getString("prod_url");
                                final String uat_url = jObject.getString("uat_url");

                                // Both decrypted bases are kept in AppHelper static fields for use
                                // outside this view.
                                AppHelper.registrationProdUrl = AppHelper.decryptBlowfish(prod_url);

                                AppHelper.registrationUatUrl = AppHelper.decryptBlowfish(uat_url);

                                // Language preference 2 adds big5, 3 adds gb and 1 adds eng,
                                // appending the page name directly to the trimmed base with no
                                // separator. For code ABC and preference 1, the result is the base
                                // followed by
                                // "SoftwareTokenRegistrationWebView.aspx?site=ABC&lang=eng". Any
                                // other preference leaves the bare base URL.
                                if (AppHelper.getIntPref(getContext(), AppHelper.languagePrefKey) == 2) {
                                    AppHelper.registrationProdUrl = AppHelper.registrationProdUrl.trim() + "SoftwareTokenRegistrationWebView.aspx?site=" + bic + "&lang=big5";
                                    AppHelper.registrationUatUrl = AppHelper.registrationUatUrl.trim() + "SoftwareTokenRegistrationWebView.aspx?site=" + bic + "&lang=big5";
                                }
                                else {
                                    if (AppHelper.getIntPref(getContext(), AppHelper.languagePrefKey) == 3) {
                                        AppHelper.registrationProdUrl = AppHelper.registrationProdUrl.trim() + "SoftwareTokenRegistrationWebView.aspx?site=" + bic + "&lang=gb";
                                        AppHelper.registrationUatUrl = AppHelper.registrationUatUrl.trim() + "SoftwareTokenRegistrationWebView.aspx?site=" + bic + "&lang=gb";
                                    }
                                    else {
                                        if (AppHelper.getIntPref(getContext(), AppHelper.languagePrefKey) == 1) {
                                            AppHelper.registrationProdUrl = AppHelper.registrationProdUrl.trim() + "SoftwareTokenRegistrationWebView.aspx?site=" + bic + "&lang=eng";
                                            AppHelper.registrationUatUrl = AppHelper.registrationUatUrl.trim() + "SoftwareTokenRegistrationWebView.aspx?site=" + bic + "&lang=eng";
                                        }
                                    }
                                }

                                // Region 0 loads the test URL and region 1 the production URL. Any
                                // other value loads nothing, but the layouts are still switched
                                // below.
                                if (AppHelper.regionIndex == 0)
                                    webView.loadUrl(AppHelper.registrationUatUrl);
                                else if (AppHelper.regionIndex == 1)
                                    webView.loadUrl(AppHelper.registrationProdUrl);

                                hideKeyboard();

                                // Replaces the code entry panel with the web page.
                                webViewLayout.setVisibility(View.VISIBLE);
                                bicLayout.setVisibility(View.GONE);
                            } else if ("1".equals(result_code))
                                showAlert(2, getContext(), getResources().getString(R.string.error_reg_input_valid_code));
                        } catch (final JSONException e1) {
                            e1.printStackTrace();

                            showAlert(1, getContext(), getResources().getString(R.string.error_http_error));
                        }
                    });
                } else {
                    // For a non-200 reply, attempt 1 recurses on this worker thread with the
                    // second URL, and attempt 2 posts the cached-URL fallback to the main thread.
                    if (attempt == 1) {
                        requestSiteMapping(2, bic);
                    } else
                        post(() -> loadSiteUrl(bic));
                }
            } catch (final IOException e) {
                e.printStackTrace();

                // IOException also covers a malformed mapping URL and timeouts, so these follow
                // the same retry-then-fallback path.
                if (attempt == 1) {
                    requestSiteMapping(2, bic);
                } else
                    post(() -> loadSiteUrl(bic));
            }
        } finally {
            // The recursive second attempt runs inside this try, so the first connection is closed
            // only after attempt 2 returns.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * The context must be an Activity because of the cast. Nothing happens when no view in it has
     * focus.
     */
    public final void hideKeyboard() {
        if (((Activity) getContext()).getCurrentFocus() != null) {
            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((Activity) getContext()).getCurrentFocus().getWindowToken(), 0);
        }
    }

    public final void initViews() {
        // Inflates the layout into this view, then binds every child field used by the other
        // methods.
        inflate(getContext(), R.layout.lanberel_view_registration, this);

        bicEditText = findViewById(R.id.RegistrationBICEditText);
        bicConfirmButton = findViewById(R.id.RegistrationBICconfirmBtn);
        webViewLayout = findViewById(R.id.RegistrationWebViewLayout);
        bicLayout = findViewById(R.id.RegistrationBICLayout);
        chooserLayout = findViewById(R.id.RegistrationChooserLayout);
        chooserButton = findViewById(R.id.RegistrationChooserBtn);
        chooserConfirmButton = findViewById(R.id.RegistrationChooserconfirmBtn);
        webView = findViewById(R.id.RegistrationWebViewView);
        // Upper-cases typed codes, so "abc" is sent as "ABC".
        bicEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        // Starts on code entry with the chooser hidden.
        chooserLayout.setVisibility(View.GONE);
        bicLayout.setVisibility(View.VISIBLE);

        // Package-name substrings are checked in order and the first match wins, choosing one set
        // of four URLs.
        if (getContext().getPackageName().contains("uob"))
        {
            securitiesUatUrl = firstSiteUatUrl;

            securitiesProdUrl = firstSiteProdUrl;

            futuresUatUrl = firstSiteOptionsUatUrl;

            futuresProdUrl = firstSiteOptionsProdUrl;
        }
        else if (getContext().getPackageName().contains("css"))
        {
            securitiesUatUrl = secondSiteUatUrl;

            securitiesProdUrl = secondSiteProdUrl;

            futuresUatUrl = secondSiteFuturesUatUrl;

            futuresProdUrl = secondSiteFuturesProdUrl;
        }
        else if (getContext().getPackageName().contains("kimeng"))
        {
            securitiesUatUrl = thirdSiteUatUrl;

            securitiesProdUrl = thirdSiteProdUrl;

            futuresUatUrl = thirdSiteFuturesUatUrl;

            futuresProdUrl = thirdSiteFuturesProdUrl;
        }
        else if (getContext().getPackageName().contains("yins"))
        {
            securitiesUatUrl = fourthSiteUatUrl;

            securitiesProdUrl = fourthSiteProdUrl;

            futuresUatUrl = fourthSiteCnUrl;

            futuresProdUrl = fourthSiteCnAltUrl;
        }

        final TextView tips = findViewById(R.id.RegistrationChooserView_tips);

        // The tips come from an HTML string resource. INVISIBLE rather than GONE keeps their space
        // in the layout for the other packages.
        tips.setText(Html.fromHtml(getResources().getString(R.string.registration_chooser_uob_registration_tips)));

        if (getContext().getPackageName().contains("uob"))
            tips.setVisibility(View.VISIBLE);
        else
            tips.setVisibility(View.INVISIBLE);

        // The receiver listens only for the "reset_timeout" action.
        final IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("reset_timeout");

        // Unregistered when the view leaves its window.
        receiver = new ViewActionReceiver(6, this);
        // On Android O and later, registration goes through ApiCompat; older versions register
        // directly on the context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ApiCompat.registerReceiver(getContext(), receiver, ifilter);
        else
            getContext().registerReceiver(receiver, ifilter);

        setupWebView();

        // The same listener class is used for all three buttons, told apart by the index 0, 1 or
        // 2.
        chooserButton.setOnClickListener(new RegistrationClickListener(this, 0));
        chooserConfirmButton.setOnClickListener(new RegistrationClickListener(this, 1));
        bicConfirmButton.setOnClickListener(new RegistrationClickListener(this, 2));

        try {
            // The callback is stored in a static field, so each new view replaces the callback set
            // by an earlier one. Any exception is ignored so that setup still completes.
            SmsReceiver.callback = new SmsCodeCallback(24, this);
        } catch (Exception e) {
        }
    }

    public final void setupWebView() {
        // The registration page needs JavaScript and may open windows by itself.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new SettingWebViewClient(this, AppHelper.webTimeoutMillis, 6));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in initViews.
        getContext().unregisterReceiver(receiver);
    }

    /**
     * Fallback run on the main thread after both mapping attempts fail. It applies the same
     * language rules as requestSiteMapping to the cached base, without trimming it. A preference
     * outside 1 to 3 loads nothing but still switches the layouts.
     */
    public final void loadSiteUrl(String bic) {
        if (!lookupBaseUrl(bic).equals("")) {
            if (AppHelper.getIntPref(getContext(), AppHelper.languagePrefKey) == 2)
                webView.loadUrl(lookupBaseUrl(bic) + "SoftwareTokenRegistrationWebView.aspx?site=" + bic + "&lang=big5");
            else {
                if (AppHelper.getIntPref(getContext(), AppHelper.languagePrefKey) == 3)
                    webView.loadUrl(lookupBaseUrl(bic) + "SoftwareTokenRegistrationWebView.aspx?site=" + bic + "&lang=gb");
                else {
                    if (AppHelper.getIntPref(getContext(), AppHelper.languagePrefKey) == 1)
                        webView.loadUrl(lookupBaseUrl(bic) + "SoftwareTokenRegistrationWebView.aspx?site=" + bic + "&lang=eng");
                }
            }

            hideKeyboard();

            webViewLayout.setVisibility(View.VISIBLE);
            bicLayout.setVisibility(View.GONE);
        } else {
            // An unknown code shows the no-connection alert (type 2, no title) and clears the
            // loading indicator.
            showAlert(2, getContext(), getResources().getString(R.string.error_reg_bic_no_connection));

            AppHelper.hideLoading(getContext());
        }
    }

    public String getDecrypted_bio_account_base32() {
        return decrypted_bio_account_base32;
    }

    public void setDecrypted_bio_account_base32(String decrypted_bio_account_base32) {
        this.decrypted_bio_account_base32 = decrypted_bio_account_base32;
    }

    /**
     * Type 0 gets the success title, types 1 and 3 get the failure title, and type 2 has none.
     * Only type 3 gets Cancel plus a Retry button; the others get OK. The dialog cannot be
     * dismissed without pressing a button.
     */
    public final void showAlert(final int type, final Context context, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setCancelable(false);

        if (type == 0)
            builder.setTitle(getResources().getString(R.string.message_register_success));
        else if (type == 1)
            builder.setTitle(getResources().getString(R.string.message_register_fail));
        else if (type == 3)
            builder.setTitle(getResources().getString(R.string.message_register_fail));

        // The builder uses this view's context, while the context argument is only passed to the
        // listener.
        builder.setPositiveButton(type == 3 ? R.string.alert_cancel_title : R.string.alert_ok_title, new RegistrationDialogListener(this, type, context));

        if (type == 3)
            // Token download failed; offer a retry
            builder.setNegativeButton(R.string.alert_ok_retry, new RetryDialogListener(0, this));

        builder.show();
    }

    /**
     * Unlike requestSiteMapping, this does not post anywhere: the request, the parsing and the
     * dialogs all run on the caller's thread.
     */
    public final void downloadSoftwareToken(Context context, boolean retry) {
        String message = "";

        message += scheme + "://" + host;
        message += path;
        message += "?";
        message += "site_id=" + siteId + "&";
        message += "app_site_id=" + AppHelper.appSiteCode + "&";
        message += "client_acc=" + clientAccount + "&";
        message += "expiry_date=" + expiryDate + "&";

        message += "uuid=" + AppHelper.getStringPref(getContext(), AppHelper.uuidPrefKey) + "&";
        message += "device_id=" + android.os.Build.MODEL + "&";
        message += "isGtsLiteUser=" + isGtsLiteUser + "&";
        message += "bic=" + AppHelper.lastBic;

        if (retry)
            message += "&retry=true";

        // A stored retry URL, when not empty, replaces the one just built, so a retry repeats the
        // saved request.
        final String url = AppHelper.retryDownloadUrl.equals("") ? message : AppHelper.retryDownloadUrl;
        HttpURLConnection conn = null;

        try {
            final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // Only spaces are escaped: a model name of "Phone X" becomes "Phone%20X", and other
            // characters are left as they are.
            final URL requestUrl = new URL(url.replace(" ", "%20"));

            conn = (HttpURLConnection) requestUrl.openConnection();

            // Failing to connect or read within 5 seconds raises an IOException and leads into the
            // retry path.
            conn.setReadTimeout(5000 /* milliseconds */);
            conn.setConnectTimeout(5000 /* milliseconds */);
            conn.setInstanceFollowRedirects(false);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                final InputStream in = conn.getInputStream();
                final BufferedReader br = new BufferedReader(new InputStreamReader(in));

                final StringBuffer sb = new StringBuffer();
                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();
                in.close();

                final String data = sb.toString();

                try {
                    final JSONObject jObject = new JSONObject(data);
                    final String result_code = jObject.getString("result_code");

                    AppHelper.hideLoading(getContext());

                    if ("0".equals(result_code)) {
                        // bio_account is optional. Every other key, including
                        // registration_datetime, must be present, or JSONException sends the flow
                        // into the retry path.
                        final String bio_account = jObject.has("bio_account") ? jObject.getString("bio_account") : "";

                        final String sw_token = jObject.getString("sw_token");
                        final String broker_name = jObject.getString("broker_name");
                        final String broker_image = jObject.getString("broker_image");
                        final String broker_info_url = jObject.getString("broker_info_url");
                        final String broker_info_url2 = jObject.getString("broker_info_url2");
                        final String registration_id = jObject.getString("registration_id");
                        final String registration_datetime = jObject.getString("registration_datetime");

                        bioAccount = bio_account;
                        swToken = sw_token;
                        brokerName = broker_name;
                        brokerImage = broker_image;
                        brokerInfoUrl = broker_info_url;
                        brokerInfoUrl2 = broker_info_url2;
                        registrationId = registration_id;

                        // Show registration success
                        showAlert(0, context, getResources().getString(R.string.message_new_pin_added));
                    } else if ("1".equals(result_code)) {
                        // Result "1" shows the server's own message under the failure title.
                        final String result_msg = jObject.getString("result_msg");

                        showAlert(1, getContext(), result_msg);
                    }
                } catch (final JSONException e1) {
                    e1.printStackTrace();

                    // The retry URL is saved only when none is active, so a failing retry keeps
                    // the URL saved earlier. It is the built message plus "&retry=true", encrypted
                    // before storage.
                    if (AppHelper.retryDownloadUrl.equals("")) {
                        final EncryptedPreferences preferences = new EncryptedPreferences(getContext());

                        final String encryptedRetryUrl = preferences.encrypt(message + "&retry=true");

                        AppHelper.savePreference(getContext(), AppHelper.retryUrlPrefKey, encryptedRetryUrl);
                    }

                    // Type 3 offers both Cancel and Retry.
                    showAlert(3, getContext(), getResources().getString(R.string.error_reg_download_token));
                }
            } else {
                // A non-200 reply is handled like a parse failure: save the retry URL if none is
                // active, then offer a retry.
                if (AppHelper.retryDownloadUrl.equals("")) {
                    final EncryptedPreferences preferences = new EncryptedPreferences(getContext());

                    final String encryptedRetryUrl = preferences.encrypt(message + "&retry=true");

                    AppHelper.savePreference(getContext(), AppHelper.retryUrlPrefKey, encryptedRetryUrl);
                }

                showAlert(3, getContext(), getResources().getString(R.string.error_reg_download_token));
            }
        } catch (final IOException e) {
            e.printStackTrace();

            // Network errors follow the same retry path.
            if (AppHelper.retryDownloadUrl.equals("")) {
                final EncryptedPreferences preferences = new EncryptedPreferences(getContext());

                final String encryptedRetryUrl = preferences.encrypt(message + "&retry=true");

                AppHelper.savePreference(getContext(), AppHelper.retryUrlPrefKey, encryptedRetryUrl);
            }

            showAlert(3, getContext(), getResources().getString(R.string.error_reg_download_token));
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Construction inflates the layout and registers the receiver at once through initViews.
     */
    public LanberelRegistrationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LanberelRegistrationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
}
