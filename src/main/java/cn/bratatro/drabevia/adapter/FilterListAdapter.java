/*
 * Supplies an expandable list of plain strings: groupList holds the group labels, and childList,
 * read at the same index, holds each group's children. Every row, group or child, is a bare
 * TextView created in code. A small holder is stored in the row's tag so a recycled row is reused
 * rather than rebuilt. Null lists count as empty, and no child row can be selected.
 */
package cn.bratatro.drabevia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

public class FilterListAdapter extends BaseExpandableListAdapter {
	/**
	 * Group labels; entry i heads the children stored at childList index i.
	 */
	private List<String> groupList = null;
	/**
	 * One inner list per group, matched by position to groupList; a null inner list counts as a
	 * group with no children.
	 */
	private List<List<String>> childList = null;
	private Context mContext = null;
	
	public FilterListAdapter(Context context, List<List<String>> childList, List<String> groupList) {
		this.mContext = context;
		this.groupList = groupList;
		this.childList = childList;
	}
	
	@Override
	public int getGroupCount() {
		int groupCount = 0;
		if (groupList != null) {
			groupCount = groupList.size();
		}
		return groupCount;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int childrenCount = 0;
		if (childList != null) {
			// childList must hold an entry for every group position because this get is not
			// bounds-checked; for example, three groups need at least three inner lists.
			List<String> childrenList = childList.get(groupPosition);
			if (childrenList != null) {
				childrenCount = childrenList.size();
			}
		}
		return childrenCount;
	}

	@Override
	public String getGroup(int groupPosition) {
		String group = null;
		if (groupList != null) {
			group = groupList.get(groupPosition);
		}
		return group;
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		String child = null;
		if (childList != null) {
			List<String> childrenList = childList.get(groupPosition);
			if (childrenList != null) {
				child = childrenList.get(childPosition);
			}
		}
		return child;
	}

	/**
	 * Ids are plain positions, so they shift whenever the lists change, and hasStableIds below
	 * returns false.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ParentItemHolder pHolder;
		// A null convertView means a new row slot: the TextView is built and its holder parked in
		// the tag, which later calls read back on reuse.
		if (convertView == null) {
			pHolder = new ParentItemHolder();
			convertView = new TextView(mContext);
			pHolder.item_parent_tv = (TextView) convertView;
			convertView.setTag(pHolder);
		} else {
			pHolder = (ParentItemHolder) convertView.getTag();
		}
		
		String group = getGroup(groupPosition);
		if (!TextUtils.isEmpty(group)) {
			pHolder.item_parent_tv.setText(group);
		} else {
			pHolder.item_parent_tv.setText(null);
		}
		return convertView;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildItemHolder pHolder;
		if (convertView == null) {
			pHolder = new ChildItemHolder();
			convertView = new TextView(mContext);
			pHolder.item_child_tv = (TextView) convertView;
			convertView.setTag(pHolder);
		} else {
			pHolder = (ChildItemHolder) convertView.getTag();
		}
		
		String child = getChild(groupPosition, childPosition);
		if (!TextUtils.isEmpty(child)) {
			pHolder.item_child_tv.setText(child);
		} else {
			pHolder.item_child_tv.setText(null);
		}
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Holder whose only field is the group row's own TextView; ChildItemHolder below does the same
	 * for child rows.
	 */
	class ParentItemHolder {
		TextView item_parent_tv;
	}
	
	class ChildItemHolder {
		TextView item_child_tv;
	}

}
