/*
 * Full-screen web page viewer. onCreate makes a JavaScript-enabled WebView the whole content,
 * titles the screen and loads the URL, both taken from the launching intent. The action bar's Up
 * button finishes the activity.
 */
package cn.bratatro.common.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the WEB_URL_KEY extra under the ACTION_BAR_TITLE_KEY title; Up goes back.
 */
public class SimpleWebViewActivity extends BaseActivity {

    /**
     * Intent extra names read in onCreate; a caller must put the URL and the title under exactly
     * these keys.
     */
    private static final String WEB_URL_KEY = "WEB_URL_KEY";
    private static final String ACTION_BAR_TITLE_KEY = "ACTION_BAR_TITLE_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        setTitle(getIntent().getStringExtra(ACTION_BAR_TITLE_KEY));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView.loadUrl(getIntent().getStringExtra(WEB_URL_KEY));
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
