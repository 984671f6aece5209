/*
 * Full-screen page that loads the URL from the launching intent's "url" extra into a BaseWebView
 * from the activity_web layout.
 */
package org.melrador.downloader.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import app.common.AndroidUtil;
import app.net.StringUtil;

import org.melrador.downloader.view.BaseWebView;
import org.melrador.yowin.R;

public class WebActivity extends BaseActivity {

    public BaseWebView webView;
    public String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Null when the intent has no "url" extra; the value is loaded as given.
        url = getIntent().getStringExtra("url");
        Log.d("YowinLog", StringUtil.startBuilder("WebView onCreate url: ")
                .append(url).toString());
        webView = (BaseWebView) findViewById(R.id.webview);
        webView.setBackgroundColor(AndroidUtil.toOpaqueColor(Color.WHITE));
        webView.loadUrl(url);
    }
}
