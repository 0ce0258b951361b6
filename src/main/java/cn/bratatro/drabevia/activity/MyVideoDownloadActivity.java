/*
 * Shows the user's video downloads on two tabbed pages, one for downloads in progress and one for
 * finished ones, and the pager opens on the second page. onCreate builds both fragments and passes
 * them to MyPagerAdapter and the tab strip. It keeps downloadFragmentList as the shared list that
 * toggleOptionMenu and the fragment callback both walk. Only the selected page's fragment shows an
 * options menu, and a change reported by either fragment refreshes every fragment in the list.
 * Umeng page analytics start in onStart and end in onPause.
 */
package cn.bratatro.drabevia.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.component.PagerSlidingTabStrip;
import cn.bratatro.common.util.DensityUtil;
import cn.bratatro.drabevia.fragment.SubBaseFragment;
import cn.bratatro.drabevia.fragment.VideoDownloadCompleteFragment;
import cn.bratatro.drabevia.fragment.VideoDownloadGoingFragment;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的视频缓存
 *
 */
public class MyVideoDownloadActivity extends BaseActivity {
	
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	/**
	 * Lets onWindowFocusChanged resize the pager only once, after the tab strip has a measured
	 * height.
	 */
	private boolean isFinishInit = false;
	private ActionBar actionBar;
	List<SubBaseFragment> downloadFragmentList;
	
	/**
	 * Index of the first page shown: 1 selects the finished-downloads fragment, because
	 * fetchVideoFragments adds the in-progress fragment first.
	 */
	public int initPagerPosition=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_video_download);
		initActionBar();
		tabs = (PagerSlidingTabStrip) findViewById(R.id.activity_my_video_downloader_pager_tabs);
		pager = (ViewPager) findViewById(R.id.activity_my_video_downloader_pager_vp);
		downloadFragmentList = fetchVideoFragments();
		if (downloadFragmentList != null && downloadFragmentList.size() > 0) {
			MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager(),
					downloadFragmentList);
			pager.setAdapter(adapter);
			pager.setCurrentItem(initPagerPosition, true);
			// Applied by hand for the first page because the page-change listener is attached only
			// after setCurrentItem, so onPageSelected cannot run for it.
			toggleOptionMenu(initPagerPosition);
			tabs.setViewPager(pager);
			tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					toggleOptionMenu(position);
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
			});
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		MobclickAgent.onPageStart("我的下载"); // 统计页面
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("我的下载");
    }
	
    /**
     * Turns on the options menu only for the fragment at pageID and turns it off for every other
     * fragment; a pageID outside the list turns all menus off. It needs downloadFragmentList to be
     * set already, and null entries are skipped.
     */
    private void toggleOptionMenu(int pageID){
    	for (int i=0;i<downloadFragmentList.size();i++) {
			Fragment fragment = downloadFragmentList.get(i);
			if (fragment!=null) {
				if (i==pageID) {
					fragment.setHasOptionsMenu(true);
					
					fragment.setMenuVisibility(true);
				}else{
					fragment.setHasOptionsMenu(false);
					fragment.setMenuVisibility(false);
				}
			}
		}
		
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The tab strip's height is known only after layout, so the margin is computed on the
		// first focus change rather than in onCreate.
		if (!isFinishInit) {
			TypedValue tv = new TypedValue();
			getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
			int actionBarHeight = getResources().getDimensionPixelSize(
					tv.resourceId);
			int tabsHeight = tabs.getHeight();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// Top margin is action bar height plus tab height minus DensityUtil.dip2px(this, 4);
			// for example 112 + 96 − 8 = 200 px when dip2px returns 8.
			params.setMargins(0, actionBarHeight + tabsHeight - DensityUtil.dip2px(this, 4), 0, 0);
			pager.setLayoutParams(params);
			isFinishInit = true; 
		}

	}
	
	private void initActionBar(){
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.dark_gray));
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(getResources().getDrawable(
				R.drawable.ic_menu_back));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs again on every resume and re-applies the toolbar title color, action bar and back
		// icon.
		initActionBar();
	}
	
	
    private List<SubBaseFragment> fetchVideoFragments(){
		VideoDownloadGoingFragment downloadGoingFragment = new VideoDownloadGoingFragment();
		VideoDownloadCompleteFragment downloadCompleteFragment = new  VideoDownloadCompleteFragment();
		
		// Each fragment gets its own callback object, but both refresh the same shared list.
		downloadGoingFragment.setFragmentCallBack(new MyFragmentCallback());
		downloadCompleteFragment.setFragmentCallBack(new MyFragmentCallback());
		
		List<SubBaseFragment> videoFragmentList = new ArrayList<SubBaseFragment>();
		videoFragmentList.add(downloadGoingFragment);
		videoFragmentList.add(downloadCompleteFragment);
		return videoFragmentList;
    }
    
    private class MyFragmentCallback implements SubBaseFragment.FragmentCallBack{

		@Override
		public void updateFragment() {
			// Updates every fragment, including the one that raised the call.
			if(downloadFragmentList!=null&&downloadFragmentList.size()>0){
				for (SubBaseFragment fragment : downloadFragmentList) {
					fragment.update();
				}
			}
		}

    }
	

	public class MyPagerAdapter extends FragmentPagerAdapter {

		private String[] tabTitle = { "下载中", "已下载" };
		private List<SubBaseFragment> fragmentList;


		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public MyPagerAdapter(FragmentManager fm,
				List<SubBaseFragment> fragmentList) {
			super(fm);
			this.fragmentList = fragmentList;
		}

		public String[] getTabTitle() {
			return tabTitle;
		}

		public void setTabTitle(String[] tabTitle) {
			this.tabTitle = tabTitle;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// tabTitle must have at least as many entries as fragmentList holds.
			return tabTitle[position];
		}

		@Override
		public int getCount() {
			int count = 0;
			if (fragmentList != null) {
				count = fragmentList.size();
			}
			return count;
		}

		@Override
		public SubBaseFragment getItem(int position) {
			SubBaseFragment targetFragment = null;
			if (fragmentList != null) {
				// A position out of range, or a missing list, yields null instead of throwing.
				if (position >= 0 && position < fragmentList.size()) {
					targetFragment = fragmentList.get(position);
				}
			}
			return targetFragment;
		}
	}

	


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar's back icon arrives as android.R.id.home and closes the screen before the
		// superclass sees the item.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	
}
