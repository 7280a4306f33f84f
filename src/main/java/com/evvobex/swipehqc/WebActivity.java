package com.evvobex.swipehqc;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;

/**
 * Shows a web page (sign up, support, terms) in a WebView, with the title given by the caller.
 */
public class WebActivity extends SwipeSecureActivityBase {
    public static final String EXTRA_TITLE = "com.telrevik.extra.EXTRA_TITLE";
    public static final String EXTRA_URL = "com.telrevik.extra.EXTRA_URL";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        String url = getIntent().getStringExtra(EXTRA_URL);
        Utils.Log(this, "loading " + url);
        WebView webView = (WebView) findViewById(R.id.webView);
        // Links on the page open here rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
