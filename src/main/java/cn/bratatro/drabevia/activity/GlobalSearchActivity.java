/*
 * Search screen that stacks three search views in one frame and shows one at a time. Popular
 * searches appear for an empty box, suggestions while typing, and results after a search. The text
 * watcher and the keyboard's search action drive the switching. Every view reports a tapped hint
 * through one callback into performSearch, which also fills the box. isSettingQuery stops that
 * fill from switching the screen back to suggestions.
 */
package cn.bratatro.drabevia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.drabevia.view.globalsearch.GlobalSearchBaseView;
import cn.bratatro.drabevia.view.globalsearch.GlobalSearchHintView;
import cn.bratatro.drabevia.view.globalsearch.GlobalSearchResultView;
import cn.bratatro.drabevia.view.globalsearch.PopularSearchHintView;

import com.drabevia.android.app.R;

/**
 * Global search: popular searches while the box is empty, suggestions while typing, and the
 * results of a search (IME search key or a tapped hint).
 */
public class GlobalSearchActivity extends BaseActivity {

    private EditText global_search_input_et;

    private PopularSearchHintView popularSearchHintView;
    private GlobalSearchHintView globalSearchHintView;
    private GlobalSearchResultView globalSearchResultView;

    /**
     * Set while a search writes its query into the box, so the text watcher does not switch back
     * to the suggestions.
     */
    private boolean isSettingQuery = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_search);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.menu_search));

        initUI();
    }

    private void initUI() {
        // One shared callback, so a tap in any of the three views takes the same search path as
        // the keyboard's search key.
        GlobalSearchBaseView.GlobalSearchCallBack searchCallBack = new GlobalSearchBaseView.GlobalSearchCallBack() {
            @Override
            public void startSearch(String query) {
                performSearch(query);
            }
        };

        popularSearchHintView = new PopularSearchHintView(this);
        globalSearchHintView = new GlobalSearchHintView(this);
        globalSearchResultView = new GlobalSearchResultView(this);

        FrameLayout content_fl = (FrameLayout) findViewById(R.id.global_search_content_fl);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // All three views fill the same frame, so visibility alone decides which one is seen.
        for (GlobalSearchBaseView searchView : new GlobalSearchBaseView[] { popularSearchHintView,
                globalSearchHintView, globalSearchResultView }) {
            searchView.setGlobalSearchCallback(searchCallBack);
            content_fl.addView(searchView, params);
        }
        // Called before the input listeners are attached, so the screen opens on popular searches.
        showPopularSearchHint();
        // Fetched once; the view keeps the hints for the rest of the screen's life.
        popularSearchHintView.start();

        global_search_input_et = (EditText) findViewById(R.id.global_search_input_et);
        global_search_input_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // performSearch's own setText lands here. Without this early return, the
                // suggestions would replace the results just requested.
                if (isSettingQuery) {
                    return;
                }
                // The text is trimmed, so spaces alone count as empty and bring back popular
                // searches.
                String query = s.toString().trim();
                if (TextUtils.isEmpty(query)) {
                    showPopularSearchHint();
                } else {
                    popularSearchHintView.hide();
                    globalSearchResultView.hide();
                    globalSearchHintView.show();
                    // Every edit starts a new suggestion lookup with the current trimmed text.
                    globalSearchHintView.start(query);
                }
            }
        });
        global_search_input_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves other editor actions to the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                performSearch(v.getText().toString().trim());
                return true;
            }
        });
    }

    private void showPopularSearchHint() {
        globalSearchHintView.hide();
        globalSearchResultView.hide();
        popularSearchHintView.show();
    }

    /**
     * Shows the results for the query. An empty query is ignored.
     */
    private void performSearch(String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }
        // The box is rewritten only when its text differs from the query, as after a tapped hint
        // or when typed text had surrounding spaces.
        if (!query.equals(global_search_input_et.getText().toString())) {
            isSettingQuery = true;
            // setText calls the watcher before it returns, which is why the flag is raised only
            // around it. The caret is then put at the end.
            global_search_input_et.setText(query);
            global_search_input_et.setSelection(query.length());
            isSettingQuery = false;
        }
        // Hiding the keyboard uncovers the result list.
        hideSoftInput();
        popularSearchHintView.hide();
        globalSearchHintView.hide();
        globalSearchResultView.show();
        globalSearchResultView.start(query);
    }

    private void hideSoftInput() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(global_search_input_et.getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result view opens the video detail screen for result.
        globalSearchResultView.onActivityResult(requestCode, resultCode, data);
    }
}
