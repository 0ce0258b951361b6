/*
 * Base page for the circle list pages. It defines the page-type codes 0 to 4 that pick which
 * cached list a page reads and writes, plus the key names shared by its subclasses. It also
 * provides empty callbacks for member count, topic count and data updates, which subclasses
 * override to react.
 */
package cn.bratatro.drabevia.view.kscircle;

import android.content.Context;

import cn.bratatro.drabevia.view.BasePage;

public class KSCircleBasePage extends BasePage {

	public static final int TYPE_SELF_PAGE = 0;
	public static final int TYPE_HOT_PAGE = 1;
	public static final int TYPE_LATEST_PAGE = 2;
	public static final int TYPE_CHOICENESS_PAGE = 3;
	public static final int TYPE_WHOLE_PAGE = 4;

	public static final String TYPE_PAGE = "TYPE_PAGE";
	/**
	 * Used as the additional-argument key that marks a request as filtered.
	 */
	public static final String STATE_FILTER_LIST = "";

	public KSCircleBasePage(Context context) {
		super(context);
	}
	
	/**
	 * 知识圈成员数增加时回调，默认不处理
	 * @param sectionID
	 * @param membersCount
	 */
	public void onIncreaseMembersCount(String sectionID, int membersCount) {
	}

	/**
	 * 知识圈成员数减少时回调，默认不处理
	 * @param sectionID
	 * @param membersCount
	 */
	public void onDecreaseMembersCount(String sectionID, int membersCount) {
	}
	
	/**
	 * Topic-count change callback; does nothing by default.
	 */
	public void onUpdateTopicsCount(String sectionID, int topicsCount) {
	}
	
	/**
	 * 知识圈数据更新时回调，默认不处理
	 * @param type
	 */
	public void onUpdate(int type) {
	}
}
