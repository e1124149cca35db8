package app.web;

import android.webkit.WebViewClient;

/**
 * The app's web view clients start from this one.
 */
public class BaseWebViewClient extends WebViewClient {
}
