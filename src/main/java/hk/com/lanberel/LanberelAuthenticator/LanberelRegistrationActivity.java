/*
 * Opens the registration screen in web view mode: it hides the BIC layout, shows the web view
 * layout, sets the UUID through AppHelper, and loads the registration page in the language chosen
 * by the launching intent.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import app.lanberel.common.AppHelper;
import app.web.UrlLoader;

import hk.com.lanberel.ccint.token1.R;

public class LanberelRegistrationActivity extends Activity {
    public int language = 0;
    public final int big5Language = 1;
    public final int gbLanguage = 2;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lanberel_registration_activity);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when the extra is absent, and missing extras leave the field at 0,
            // so the English page is the default.
            language = extras.getInt("language");
        }

        /*Registration View*/
        View regFrameLayout = findViewById(R.id.regView);
        regFrameLayout.findViewById(R.id.RegistrationBICLayout).setVisibility(View.GONE);
        regFrameLayout.findViewById(R.id.RegistrationWebViewLayout).setVisibility(View.VISIBLE);

        //Show UUID
        AppHelper.getInstance().setUUID(this);

        //WebView
        WebView webView = regFrameLayout.findViewById(R.id.RegistrationWebViewView);

        // Each branch passes the same page prefix and site code and differs only in the lang
        // suffix; a language value other than 0, 1 or 2 loads nothing.
        if(language == 0){
            UrlLoader.appendAndLoad(new StringBuilder().append(AppHelper.registrationUatUrl).append("SoftwareTokenRegistrationWebView.aspx?site="),AppHelper.appSiteCode, "&lang=eng",webView);
        }else if(language == big5Language) {
            UrlLoader.appendAndLoad(new StringBuilder().append(AppHelper.registrationUatUrl).append("SoftwareTokenRegistrationWebView.aspx?site="),AppHelper.appSiteCode, "&lang=big5",webView);
        }else if(language == gbLanguage) {
            UrlLoader.appendAndLoad(new StringBuilder().append(AppHelper.registrationUatUrl).append("SoftwareTokenRegistrationWebView.aspx?site="),AppHelper.appSiteCode, "&lang=gb",webView);
        }
    }
}
