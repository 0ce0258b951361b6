/*
 * Pager adapter over pre-built BasePage views, one page per list entry, with titles taken from a
 * separate name array. instantiateItem attaches the list's view to the container and returns it as
 * the key, and destroyItem detaches the view at the same position. Because the titles and pages
 * are stored separately, their counts can differ; any position outside the title array gets an
 * empty title.
 */
package cn.bratatro.drabevia.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.bratatro.drabevia.view.BasePage;

import java.util.List;

public class BasePagerAdapter extends PagerAdapter{
	
	private List<BasePage> mSectionList;
	/**
	 * Default titles, indexed by page position; setSectionsName can replace the array.
	 */
	private String [] sectionsName={"精选","热门","最新"};
	
	public BasePagerAdapter(List<BasePage> mSectionList) {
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
		int count=0;
		if(mSectionList!=null){
			count = mSectionList.size();
		}
		return count;
	}
	@Override
	public CharSequence getPageTitle(int position) {
		String pageTitle = "";
		// With the default three titles, position 3 or -1 falls outside the array and yields "".
		if(position >= 0 && position < sectionsName.length){
			pageTitle = sectionsName[position];
		}
		return pageTitle;
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Positions outside the list, or a null list, are ignored instead of throwing.
		if(this.mSectionList!=null&&position>=0&&position<this.mSectionList.size()){
			container.removeView(this.mSectionList.get(position));
		}
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object o=null;		
		if(this.mSectionList!=null&&position>=0&&position<this.mSectionList.size()){
			o =this.mSectionList.get(position);
			if(o!=null){
				// The stored page is reused each time it is instantiated, so it is added to the
				// container here and removed again in destroyItem.
				container.addView((View)o);
				return o;
			}
		}
		// A null list, an out-of-range position or a null entry falls back to the base
		// PagerAdapter implementation.
		o=super.instantiateItem(container, position);
		return o;
	}
}
