/*
 * Base fragment for screens hosted in a BaseActivity that runs data requests asynchronously and
 * hands each result to overridable render hooks. Lifecycle flags gate this work. onStop blocks
 * rendering until the next onStart, and onActivityCreated resets the refresh flag so that the
 * first onStart replays nothing. Requests added with queue support are kept and run again on every
 * later onStart. Navigation goes either through the host activity, cast to IFragmentRedirecter, or
 * through a FragmentChangeListener set by the caller.
 */
package cn.bratatro.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.bratatro.common.conn.CommonAsyncConnector;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.conn.IConnectorToRenderListener;
import cn.bratatro.common.util.TypeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseFragment extends Fragment {

    public static final String BACK_ACTIVITY_CLASS_NAME_KEY = "BACK_ACTIVITY_CLASS_NAME_KEY";

    private FragmentChangeListener mFragmentChangeListener;

    /**
     * Holds arguments for a fragment being returned to; this class only stores and returns them.
     */
    private Bundle backResult;

    public void setBackResult(Bundle backResult) {
        this.backResult = backResult;
    }

    public Bundle getBackResult() {
        return backResult;
    }

    /**
     * Declared final so subclasses cannot skip resetting canRefresh, which keeps the first onStart
     * after creation from replaying the queue.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        canRefresh = false;
    }

    /**
     * @param activity 是一个BaseActivity，BaseFragment不能在非BaseActivity的界面中使用
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host is not a BaseActivity, attachActivity stays null, and getAttachActivity
        // returns null.
        if (activity != null && activity instanceof BaseActivity) {
            this.attachActivity = (BaseActivity) activity;
        }
    }

    private BaseActivity attachActivity;

    public BaseActivity getAttachActivity() {
        return attachActivity;
    }

    private boolean canRefresh = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-enables rendering that onStop turned off, so results arriving after this point reach
        // the hooks again.
        canAsyncRender = true;

        // 再次可见时重新执行已排队的数据加载请求
        if (canRefresh == true && dataLoadingRequestQueue != null) {
            for (int i = 0; i < dataLoadingRequestQueue.size(); i++) {
                runRequestAsyncTask(getView(), dataLoadingRequestQueue.get(i));
            }
        }

        canRefresh = true;
    }

    private boolean canAsyncRender = true;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStop() {
        super.onStop();
        canAsyncRender = false;
    }

    private List<CommonRequest> dataLoadingRequestQueue;
    private boolean isDataLoadingRequestSupport = false;

    private void runRequestAsyncTask(View fragmentView, CommonRequest dataLoadingRequest) {

        final String requestID = dataLoadingRequest.getRequestID();

        // The optional additional arg REQUEST_IS_ONLINE_AVAILABLE is read through
        // TypeUtil.getBoolean with true as the fallback.
        boolean isOnlineAvailable = TypeUtil.getBoolean(dataLoadingRequest.getAdditionalArgValue("REQUEST_IS_ONLINE_AVAILABLE"),
                true);

        CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(getActivity());
        commonAsyncConnector.setOnlineAvailable(isOnlineAvailable);
        commonAsyncConnector.setToRenderListener(new IConnectorToRenderListener() {

            @Override
            public void toRender(Map<String, Object> result) {
                // Results that arrive while the fragment is stopped are dropped, not deferred.
                if (canAsyncRender == false) {
                    return;
                }

                // All three hooks are called, in the order Bundle, Map, plain, so a subclass
                // overrides whichever signature it needs.
                onResponseAsyncTaskRender(result, requestID, fragmentView,
                        dataLoadingRequest.getAdditionalArgsBundle());
                onResponseAsyncTaskRender(result, requestID, fragmentView,
                        dataLoadingRequest.getAdditionalArgsMap());
                onResponseAsyncTaskRender(result, requestID, fragmentView);
            }
        });
        commonAsyncConnector.execute(dataLoadingRequest);

    }

    /**
     * isDataLoadingRequestSupport starts false and nothing here changes it, so this overload runs
     * the request without queuing it.
     */
    protected void addRequestAsyncTask(View fragmentView,
                                       final CommonRequest dataLoadingRequest) {
        addRequestAsyncTask(fragmentView,
                dataLoadingRequest, isDataLoadingRequestSupport);
    }

    protected void addRequestAsyncTask(View fragmentView,
                                       CommonRequest dataLoadingRequest,
                                       boolean isDataLoadingRequestQueueSupported) {

        // A queued request is still run immediately below; the queue only controls replay on later
        // restarts. Adding the same request twice replays it twice.
        if (isDataLoadingRequestQueueSupported) {
            if (dataLoadingRequestQueue == null) {
                dataLoadingRequestQueue = new ArrayList<CommonRequest>();
            }
            dataLoadingRequestQueue.add(dataLoadingRequest);
        }

        runRequestAsyncTask(fragmentView, dataLoadingRequest);
    }

    protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID,
                                             View fragmentView) {
    }

    protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID,
                                             View fragmentView, Bundle additionalArgsBundle) {

    }

    protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID,
                                             View fragmentView, Map<String, Object> additionalArgsMap) {

    }

    /**
     * 跳转界面
     *
     * @param toFragment
     */
    protected void redirect(Fragment toFragment) {
        redirect(toFragment, true);
    }

    protected void redirect(Fragment toFragment, boolean isBackStackSupported) {
        // The host activity must implement IFragmentRedirecter, otherwise the cast throws
        // ClassCastException.
        IFragmentRedirecter fragmentRedirecter = (IFragmentRedirecter) getActivity();
        fragmentRedirecter.redirect(toFragment, isBackStackSupported);
    }

    protected void popBack(Bundle backFragmentArgs) {
        IFragmentRedirecter fragmentRedirecter = (IFragmentRedirecter) getActivity();
        // A detached fragment has no activity, so popBack then does nothing.
        if (fragmentRedirecter != null) {
            fragmentRedirecter.popBack(backFragmentArgs);
        }
    }

    protected void updateMessageNO(int messageNO) {
    }

    protected void addLocationAsyncTask(View fragmentView) {
    }

    protected void onLocationAsyncTask(final String locationName,
                                       View fragmentView) {
    }

    /**
     * 重写该方法，用于更新输入法改变layout大小
     *
     * @param keyCode
     */
    public void onSoftInputKeyDown(int keyCode) {

    }

    /**
     * 重写该方法，监听返回按钮
     */
    public void onBackPressed() {
    }

    /**
     * Returns false by default; subclasses override it to take key events.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected void showToast(CharSequence textCharSequence) {
        // Null, empty or whitespace-only text shows no toast.
        if (textCharSequence == null
                || textCharSequence.toString().trim().length() == 0)
            ;
        else {
            Toast toast = Toast.makeText(getActivity(), textCharSequence,
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void setOnFragmentChangeListener(FragmentChangeListener listener) {
        this.mFragmentChangeListener = listener;
    }

    public void performFragmentChange(BaseFragment newFragment) {
        // Both overloads do nothing until setOnFragmentChangeListener has supplied a listener.
        if (mFragmentChangeListener != null) {
            mFragmentChangeListener.changeFragment(newFragment);
        }
    }

    /**
     * 原始的和相关联的fragment跳到指定的界面
     */
    public void performFragmentChange(BaseFragment oldFragment,
                                      BaseFragment newFragment) {
        if (mFragmentChangeListener != null) {
            mFragmentChangeListener.changeFragment(oldFragment, newFragment);
        }
    }

    /**
     * @interface FragmentChangeListener
     * @description 用于fragment跳转fragment使用的一个接口
     */
    public interface FragmentChangeListener {

        public void changeFragment(BaseFragment newFragment);

        /**
         * 一个fragment跳转到另外的fragment
         */
        public void changeFragment(BaseFragment oldFragment,
                                   BaseFragment newFragment);
    }
}
