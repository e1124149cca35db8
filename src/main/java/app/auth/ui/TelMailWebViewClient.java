/*
 * WebView client that hands tel: links to the dialer and mailto: links to an email app through
 * intents, reporting them as handled, and reloads http and https links in the same WebView. The
 * mode picks which listener class starts the intents: 0 means MainActivityClickListener, and any
 * other value means InputPasswordHelpListener.
 */
package app.auth.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.web.BaseWebViewClient;

public final class TelMailWebViewClient extends BaseWebViewClient {
    /**
     * Cast to the class that matches mode only when a tel: or mailto: link is opened, so a
     * mismatch throws at that moment, not at construction.
     */
    public final View.OnClickListener listener; /* MainActivityClickListener 或 InputPasswordHelpListener */
    public final int mode;

    public TelMailWebViewClient(View.OnClickListener listener, int mode) {
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (mode) {
            case 0: {
                String url = request.getUrl().toString();
                if (url.startsWith("tel:")) {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    ((MainActivityClickListener)listener).activity.startActivity(dialIntent);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse(url));
                    ((MainActivityClickListener)listener).activity.startActivity(emailIntent);
                    return true;
                } else if (url.startsWith("http:")
                        || url.startsWith("https:")) {
                    // For web links loadUrl is called and false is returned, which also lets the
                    // WebView continue with the request itself.
                    view.loadUrl(url);
                    return false;
                } else {
                    // Other schemes, such as file: or javascript:, are left to the WebView by
                    // returning false.
                    return false;
                }
            }
            default: {
                String url = request.getUrl().toString();
                if (url.startsWith("tel:")) {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    ((InputPasswordHelpListener)listener).activity.startActivity(dialIntent);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse(url));
                    ((InputPasswordHelpListener)listener).activity.startActivity(emailIntent);
                    return true;
                } else if (url.startsWith("http:")
                        || url.startsWith("https:")) {
                    view.loadUrl(url);
                    return false;
                } else {
                    return false;
                }
            }
        }
    }
}
