/*
 * Base for the global search panes: BasePage plus empty start hooks, show/hide, and a callback
 * that passes a query to the main search screen. show changes only GONE to VISIBLE and hide only
 * VISIBLE to GONE, so an INVISIBLE view is left as it is. performStartSearch forwards a query to
 * the registered GlobalSearchCallBack.
 */
package cn.bratatro.drabevia.view.globalsearch;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.bratatro.drabevia.view.BasePage;

public class GlobalSearchBaseView extends BasePage {

    private GlobalSearchCallBack mCallBack;

    public GlobalSearchBaseView(Context context) {
        super(context);
    }

    public void start() {

    }

    public void start(String query) {

    }

    public void show() {
        if (View.GONE == this.getVisibility()) {
            this.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (this.getVisibility() == View.VISIBLE) {
            this.setVisibility(View.GONE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void setGlobalSearchCallback(GlobalSearchCallBack callBack){
        mCallBack = callBack;
    }

    public void performStartSearch(String query) {
        // If no callback is registered, the query is dropped without notice.
        if (mCallBack != null) {
            mCallBack.startSearch(query);
        }
    }

    /**
     * 回调函数，将查询内容带给主搜索界面。
     */
    public interface GlobalSearchCallBack {
        void startSearch(String query);
    }

}
