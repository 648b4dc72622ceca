// Stand-in for the Tencent X5 WebView SDK: its default client, which keeps page links inside the
// WebView, as android.webkit.WebViewClient does.
package com.tencent.smtt.sdk;

public class WebViewClient extends android.webkit.WebViewClient {
}
