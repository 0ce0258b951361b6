/*
 * Entry screen offering login or registration. Each of its two buttons asks the host
 * LogonAndRegisterActivity for the matching fragment and switches to it. Pressing back closes the
 * host activity. Page time is reported through MobclickAgent between onStart and onPause.
 */
package cn.bratatro.drabevia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.bratatro.common.activity.BaseFragment;
import cn.bratatro.drabevia.activity.LogonAndRegisterActivity;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

public class LogonAndRegisterFragment extends BaseFragment implements View.OnClickListener{
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_logon_and_register,container,false);
        init();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        MobclickAgent.onPageStart("登录");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("登录");
    }

    /**
     * 初始化变量
     */
    private void init() {
        initUI();
    }
    /**
     * 初始化UI
     */
    private void initUI(){
        // Both buttons use this fragment as their listener, and onClick tells them apart by view
        // id.
        Button logon_selection_of_logon_btn = (Button) rootView.findViewById(R.id.logon_selection_of_logon_btn);
        Button logon_selection_of_register_btn = (Button) rootView.findViewById(R.id.logon_selection_of_register_btn);
        logon_selection_of_logon_btn.setOnClickListener(this);
        logon_selection_of_register_btn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.logon_selection_of_logon_btn:
                // The target fragment is held by the activity, so repeated clicks reuse the same
                // instance. The cast fails if the host is not LogonAndRegisterActivity.
                LogonFragment mLogonFragment = ((LogonAndRegisterActivity) getAttachActivity()).getLogonFragment();
                mLogonFragment.performFragmentChange(this,mLogonFragment);
                break;
            case R.id.logon_selection_of_register_btn:
                RegisterFirstStepFragment RegisterFirstStepFragment = ((LogonAndRegisterActivity) getAttachActivity()).getFirstStepRegisterFragment();
                RegisterFirstStepFragment.performFragmentChange(this, RegisterFirstStepFragment);
                break;
            default:
                break;
        }
    }

    /**
     * 返回键监控，结束activity
     */
    @Override
    public void onBackPressed() {
        // Finishes the host before the superclass handling runs, so pressing back on this first
        // screen leaves the whole login and register activity.
        getAttachActivity().finish();
        super.onBackPressed();
    }
}
