package app.web;

import android.webkit.WebView;

/**
 * Builds a URL and loads it.
 */
public final class UrlLoader {
    /** Appends a and b to url and loads the result in webView. */
    public static void appendAndLoad(StringBuilder url, String a, String b, WebView webView) {
        url.append(a);
        url.append(b);
        webView.loadUrl(url.toString());
    }
}
