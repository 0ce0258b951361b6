package cn.bratatro.common.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the WEB_URL_KEY extra under the ACTION_BAR_TITLE_KEY title; Up goes back.
 */
public class SimpleWebViewActivity extends BaseActivity {

    private static final String WEB_URL_KEY = "WEB_URL_KEY";
    private static final String ACTION_BAR_TITLE_KEY = "ACTION_BAR_TITLE_KEY";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        setTitle(getIntent().getStringExtra(ACTION_BAR_TITLE_KEY));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        String url = getIntent().getStringExtra(WEB_URL_KEY);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
