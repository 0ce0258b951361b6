/*
 * Lets every screen start a CommonRequest in the background and receive its result through two
 * overridable hooks. Results that arrive between onStop and the next onStart are skipped.
 * canAsyncRender is the only state the request callbacks share with the lifecycle: onStart sets
 * it, onStop clears it, and each result reads it when it arrives, not when the request began.
 * Subclasses start work with addRequestAsyncTask and override whichever onResponseAsyncTaskRender
 * form they need; both forms are called for every result.
 */
package cn.bratatro.common.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import cn.bratatro.common.conn.CommonAsyncConnector;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.conn.IConnectorToRenderListener;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;

import java.util.Map;

/**
 * Base for the app's activities, the counterpart of BaseFragment. It runs async data requests and
 * drops results that arrive while stopped. Every instance is in MyApplication's activity queue from
 * onCreate to onDestroy, so that clearActivityQueue() can finish them all.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Read when each result is delivered. It starts true, so a result that reaches an activity
     * before its first onStart is still rendered.
     */
    private boolean canAsyncRender = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added right after super.onCreate and removed in onDestroy, so an activity is in the
        // queue only between those two calls.
        MyApplication.getInstance(this).getActivityQueue().add(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        canAsyncRender = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Results that arrive after this are dropped for good.
        canAsyncRender = false;
    }

    @Override
    protected void onDestroy() {
        MyApplication.getInstance(this).getActivityQueue().remove(this);
        super.onDestroy();
    }

    protected void addRequestAsyncTask(final CommonRequest dataLoadingRequest) {
        // Every result carries this ID back, so a subclass that starts several requests can tell
        // their results apart.
        final String requestID = dataLoadingRequest.getRequestID();

        // A missing REQUEST_IS_ONLINE_AVAILABLE arg counts as true.
        boolean isOnlineAvailable = TypeUtil.getBoolean(dataLoadingRequest.getAdditionalArgValue("REQUEST_IS_ONLINE_AVAILABLE"),
                true);

        // Each call makes a new connector, and this class does not keep it.
        CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(this);
        commonAsyncConnector.setOnlineAvailable(isOnlineAvailable);
        commonAsyncConnector.setToRenderListener(new IConnectorToRenderListener() {

            @Override
            public void toRender(Map<String, Object> result) {
                // A stopped activity drops the result outright; nothing stores it to replay after
                // onStart.
                if (!canAsyncRender) {
                    return;
                }
                // The three-argument hook runs first and then the two-argument one, both with the
                // same result. A subclass that overrides both is called twice per result.
                onResponseAsyncTaskRender(result, requestID, dataLoadingRequest.getAdditionalArgsMap());
                onResponseAsyncTaskRender(result, requestID);
            }
        });
        commonAsyncConnector.execute(dataLoadingRequest);
    }

    /**
     * Every caller passes false (run once, do not queue for a replay), so the flag changes nothing.
     */
    protected void addRequestAsyncTask(CommonRequest dataLoadingRequest, boolean dataLoadingRequestSupport) {
        addRequestAsyncTask(dataLoadingRequest);
    }

    /**
     * Empty by default; override it when a result needs only the request ID.
     */
    protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID) {
    }

    protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID,
                                             Map<String, Object> additionalArgsMap) {
    }

    protected void showToast(CharSequence textCharSequence) {
        // Null, empty or whitespace-only text shows no toast.
        if (textCharSequence != null && textCharSequence.toString().trim().length() != 0) {
            Toast.makeText(this, textCharSequence, Toast.LENGTH_SHORT).show();
        }
    }
}
