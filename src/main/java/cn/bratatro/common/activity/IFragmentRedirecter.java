/*
 * Contract for the activity that hosts BaseFragment, which casts its activity to it to switch
 * fragments or pop back.
 */
package cn.bratatro.common.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * @interface FragmentRedirecter
 * @description 用于fragment切换fragment使用的一个接口，activity需要实现这个接口 使用时强转
 */
public interface IFragmentRedirecter {

    public void redirect(Fragment toFragment, boolean isBackStackSupported);

    public void popBack(Bundle backFragmentArgs);
}
