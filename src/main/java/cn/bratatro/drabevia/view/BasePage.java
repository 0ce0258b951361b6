/*
 * Wraps asynchronous data loading for pages built on a LinearLayout, and adds a toast helper and
 * empty list hooks (getDataList, resetList, filterList) for subclasses to override.
 * addRequestAsyncTask sends a CommonRequest through a new CommonAsyncConnector. When the result
 * comes back, it is handed to all three onResponseAsyncTaskRender overloads, in the order Bundle,
 * Map, plain. Two pieces of state decide at arrival time whether a result is rendered: the
 * canAsyncRender flag and a generation counter that dropPendingResults raises.
 */
package cn.bratatro.drabevia.view;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.bratatro.common.conn.CommonAsyncConnector;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.conn.IConnectorToRenderListener;
import cn.bratatro.common.util.TypeUtil;

import java.util.Map;

public class BasePage extends LinearLayout {

    /**
     * Checked when a result arrives, not when the request is sent, so clearing it also suppresses
     * results of requests already in flight.
     */
    private boolean canAsyncRender = true;
    // Raised by dropPendingResults; results of requests sent before the last raise are dropped.
    private int requestGeneration = 0;

    public BasePage(Context context) {
        super(context);
    }

    protected void showToast(CharSequence text) {
        // Null, empty or whitespace-only text such as "  " shows no toast.
        if (text != null && text.toString().trim().length() != 0) {
            Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void getDataList() {

    }

    public void resetList() {

    }

    public void filterList(int categoryType, String categoryCondition) {

    }

    protected boolean isCanAsyncRender() {
        return canAsyncRender;
    }

    protected void setCanAsyncRender(boolean canAsyncRender) {
        this.canAsyncRender = canAsyncRender;
    }

    /**
     * Drops the results of every request still in flight, as a filter change needs: they belong
     * to the previous filter.
     */
    protected void dropPendingResults() {
        requestGeneration++;
    }

    protected void addRequestAsyncTask(final CommonRequest dataLoadingRequest) {
        final String requestID = dataLoadingRequest.getRequestID();
        // The generation is captured at send time and compared on arrival: sent at 0,
        // dropPendingResults raises it to 1, and the arriving result sees 0 != 1 and is discarded.
        final int sentGeneration = requestGeneration;
        // The online flag comes from the request's additional args, with true passed as the
        // default.
        boolean isOnlineAvailable = TypeUtil.getBoolean(dataLoadingRequest.getAdditionalArgValue("REQUEST_IS_ONLINE_AVAILABLE"), true);
        CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(getContext());
        commonAsyncConnector.setOnlineAvailable(isOnlineAvailable);
        commonAsyncConnector.setToRenderListener(new IConnectorToRenderListener() {
            public void toRender(Map<String, Object> result) {
                // Each of the three hooks is called for an accepted result, so a subclass
                // overrides whichever signature it needs and the others stay empty.
                if (canAsyncRender && sentGeneration == requestGeneration) {
                    // 异步请求结果处理
                    onResponseAsyncTaskRender(result, requestID, dataLoadingRequest.getAdditionalArgsBundle());
                    onResponseAsyncTaskRender(result, requestID, dataLoadingRequest.getAdditionalArgsMap());
                    onResponseAsyncTaskRender(result, requestID);
                }

            }
        });
        // The render listener has to be set before execute so that the result has somewhere to go.
        commonAsyncConnector.execute(dataLoadingRequest);
    }

    protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID,
            Bundle additionalArgsBundle) {

    }

    protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID,
            Map<String, Object> additionalArgsMap) {

    }

    protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID) {

    }

}
