package android.support.v4.media;

import android.webkit.WebView;

/**
 * Dispatch helper of the app's own lambdas: builds a URL and loads it.
 */
public final class a_2 {
    /** Appends a and b to sb and loads the result in w. */
    public static void i(StringBuilder sb, String a, String b, WebView w) {
        sb.append(a);
        sb.append(b);
        w.loadUrl(sb.toString());
    }
}
