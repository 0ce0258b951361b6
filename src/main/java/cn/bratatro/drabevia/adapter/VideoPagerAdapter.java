/*
 * Pages a caller-supplied list of prebuilt VideoBasePage views in a ViewPager, adding a page to
 * the container when it is instantiated and removing it when it is destroyed, while the list keeps
 * every page alive for reuse. Titles come from a separate name array, which defaults to three
 * entries and can be replaced with setSectionsName.
 */
package cn.bratatro.drabevia.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.bratatro.drabevia.view.video.VideoBasePage;

import java.util.List;

public class VideoPagerAdapter extends PagerAdapter {

	private String[] sectionsName = { "精选", "热门", "最新" };
	private List<VideoBasePage> mSectionList;

	public VideoPagerAdapter(List<VideoBasePage> mSectionList) {
		this.mSectionList = mSectionList;
	}

	public String[] getSectionsName() {
		return sectionsName;
	}

	public void setSectionsName(String[] sectionsName) {
		this.sectionsName = sectionsName;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mSectionList != null) {
			count = mSectionList.size();
		}
		return count;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String pageTitle = "";
		// Page count follows the view list, not this array: four pages with three names gives ""
		// for index 3.
		if (position >= 0 && position < sectionsName.length) {
			pageTitle = sectionsName[position];
		}
		return pageTitle;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the page view itself as the
		// key.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mSectionList != null) {
			if (position >= 0 && position < mSectionList.size()) {
				container.removeView(mSectionList.get(position));
			}
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object result = null;
		if (mSectionList != null) {
			if (position >= 0 && position < mSectionList.size()) {
				View view = mSectionList.get(position);
				if (view != null) {
					container.addView(view);
					result = view;
				}
			}
		}
		// A missing or null page defers to the base PagerAdapter implementation.
		if (result == null) {
			result = super.instantiateItem(container, position);
		}
		return result;
	}
}
