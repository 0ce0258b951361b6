/*
 * Supplies a ViewPager with a fixed list of prebuilt page views. Each page's key object is the
 * view itself, so adding or removing a page only attaches or detaches that same view in the
 * container. Page titles come from a separate array whose length is not tied to the page count.
 */
package cn.bratatro.drabevia.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.bratatro.drabevia.view.kscircle.KSCircleBasePage;

import java.util.List;

public class KSCirclePagerAdapter extends PagerAdapter {

	private List<KSCircleBasePage> mSectionList;

	/**
	 * Titles are matched to pages by index only; a page past the end of this array gets an empty
	 * title.
	 */
	private String[] sectionsName = new String[]{"精选", "热门", "最新"};

	public KSCirclePagerAdapter(List<KSCircleBasePage> sectionList) {
		this.mSectionList = sectionList;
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
		if (position >= 0 && position < sectionsName.length) {
			pageTitle = sectionsName[position];
		}
		return pageTitle;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the page view itself as the
		// key object.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mSectionList != null && position >= 0 && position < mSectionList.size()) {
			container.removeView(mSectionList.get(position));
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object result = null;
		if (mSectionList != null && position >= 0 && position < mSectionList.size()) {
			result = mSectionList.get(position);
		}
		// A null result means the position has no page, so the parent class handles it and no view
		// is added.
		if (result != null) {
			container.addView((View) result);
		} else {
			result = super.instantiateItem(container, position);
		}
		return result;
	}

}
