/*
 * Feeds a ViewPager from a fixed list of page views, each a PartnerBasePage. A page is added to
 * the pager container when instantiated and removed when destroyed. Titles come from a separate
 * string array that defaults to three section names, so its length need not match the page count.
 */
package cn.bratatro.drabevia.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.bratatro.drabevia.view.partner.PartnerBasePage;

import java.util.List;

public class PartnerPagerAdapter extends PagerAdapter {

    private String[] sectionsName = {"精选", "热门", "最新"};
    private List<PartnerBasePage> mSectionList;

    public PartnerPagerAdapter(List<PartnerBasePage> mSectionList) {
        super();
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

        if (mSectionList != null)
            count = mSectionList.size();

        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String pageTitle = "";

        // Positions with no matching title get an empty title, e.g. a fourth page when the default
        // three names are in use.
        if (position >= 0 && position < sectionsName.length)
            pageTitle = sectionsName[position];

        return pageTitle;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Only removes the view from the container. The page instance stays in the list and is
        // added again when its position is instantiated.
        if (mSectionList != null && position >= 0 && position < mSectionList.size())
            container.removeView(mSectionList.get(position));

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Object o = null;

        if (mSectionList != null && position >= 0 && position < mSectionList.size()) {

            View view = mSectionList.get(position);
            o = view;

            if (o != null) {
                container.addView(view);
                return o;
            }

        }

        // Out-of-range positions, or a null list, are passed on to the base PagerAdapter
        // implementation.
        o = super.instantiateItem(container, position);

        return o;

    }

}
