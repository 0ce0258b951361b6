/*
 * Base class for fragments hosted by the logon and register activity. The host registers a
 * FragmentCallBack, and a subclass calls performUpdateFragment to ask the host to swap screens;
 * both update overloads are empty hooks for subclasses to override.
 */
package cn.bratatro.drabevia.fragment;

import cn.bratatro.common.activity.BaseFragment;

/** 
* #FileName    : SubBaseFragment.java
* #Description : 由LogonAndRegisterActivity控制的子 Fragment基类,类似适配器
*/
public class SubBaseFragment extends BaseFragment {


    /**
     *  注册Fragment回调接口
     */
    public interface FragmentCallBack {
        /**
         *  告知LogonAndRegisterActivity去更换对应的界面
         */
        void updateFragment();
    }
    
    private FragmentCallBack mCallBack;
    
    public void setFragmentCallBack(FragmentCallBack callBack) {
        this.mCallBack = callBack;
    }
    
    /**
     *  供Fragment类继承重写的刷新方法
     */
    public void update() {
    }
    
    public void update(Object obj) {
    }
    
    /**
     *  执行Fragment改变
     */
    public void performUpdateFragment() {
        // If setFragmentCallBack has not been called yet, the swap request is silently dropped.
        if (mCallBack != null)
            mCallBack.updateFragment();
    }
}
