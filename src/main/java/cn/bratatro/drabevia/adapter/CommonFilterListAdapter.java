/*
 * Two-level filter list in which every entry, group or child, carries a chosen flag that controls
 * how it is drawn. Groups come from groupList, and childList.get(i) holds the children of group i,
 * so the two lists are aligned by index. getGroupView and getChildView inflate a row only when no
 * recycled view is given, cache its child views in a holder tag, and pass it to bindGroupView or
 * bindChildView, which set the indicator, background and text colours from the chosen flag.
 * setItemChosenStatus keeps a single selection across both levels by changing the flags, and
 * update swaps in both lists and refreshes the view.
 */
package cn.bratatro.drabevia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.drabevia.entity.CommonFilterEntity;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CommonFilterListAdapter extends BaseExpandableListAdapter {
	private List<CommonFilterEntity> groupList;
	/**
	 * Parallel to groupList by index; a group with no matching entry, or a null entry, counts as
	 * having no children.
	 */
	private List<List<CommonFilterEntity>> childList;
	
	private LayoutInflater inflater;
	
	private Context context;
	
	public CommonFilterListAdapter(Context context, 
			                       List<CommonFilterEntity> groupList,
			                       List<List<CommonFilterEntity>> childList) {
		this.context = context;
		this.groupList = groupList;
		this.childList = childList;	
		inflater = LayoutInflater.from(context);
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
		// An out-of-range group position gives zero children instead of throwing.
		if (childList != null && groupPosition >= 0 && groupPosition < childList.size()) {
			List<CommonFilterEntity> childEntityList = childList.get(groupPosition);
			if (childEntityList != null) {
				childrenCount = childEntityList.size();
			}
		}
		return childrenCount;
	}

	@Override
	public CommonFilterEntity getGroup(int groupPosition) {
		CommonFilterEntity group = null;
		// A null list gives a null group, which makes the bind and selection methods do nothing.
		if (groupList != null) {
			group = groupList.get(groupPosition);
		}
		return group;
	}

	@Override
	public CommonFilterEntity getChild(int groupPosition, int childPosition) {
		CommonFilterEntity child = null;
		if (childList != null && groupPosition >= 0 && groupPosition < childList.size()) {
			List<CommonFilterEntity> childEntityList = childList.get(groupPosition);
			// Both indices are range-checked, so invalid positions return null;
			// setItemChosenStatus relies on that null to tell a group choice from a child choice.
			if (childEntityList != null && childPosition >= 0 && childPosition < childEntityList.size()) {
				child = childEntityList.get(childPosition);
			}
		}		
		return child;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child position alone serves as the id, so children in different groups share ids.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Decides whether a group row shows an expand arrow rather than a chosen hook or no indicator.
	 */
	public boolean isGroupHasChild(int groupPosition) {
		boolean hasChild = false;
		if (childList != null && groupPosition >= 0 && groupPosition < childList.size()) {
			List<CommonFilterEntity> childEntityList = childList.get(groupPosition);
			if (childEntityList != null && childEntityList.size() > 0) {
				hasChild = true;
			}
		}
		return hasChild;
	}
	
	/**
	 * Replacing both lists together keeps them aligned; notifyDataSetChanged makes the list rebind
	 * its visible rows.
	 */
	public void update(List<CommonFilterEntity> groupList, 
			           List<List<CommonFilterEntity>> childList) {
		this.groupList = groupList;
		this.childList = childList;		
		notifyDataSetChanged();
	}
	
	@Override
	public int getGroupType(int groupPosition) {
		// Delegates to the base class, so every group uses the same view type.
		return super.getGroupType(groupPosition);
	}
	
	@SuppressLint("InflateParams") @Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {		
		GroupItemViewHolder groupHolder = null;
		if ( convertView == null) {
			// Inflated with no parent, so the list view supplies the layout parameters when it
			// attaches the row.
			convertView = inflater.inflate(R.layout.item_common_filter_group, null);
			groupHolder = new GroupItemViewHolder();
			groupHolder.group_icon_iv = (ImageView)convertView.findViewById(R.id.filter_group_icon_iv);
			groupHolder.group_indicator_iv = (ImageView)convertView.findViewById(R.id.filter_group_indicator_iv);
			groupHolder.group_title_tv = (TextView)convertView.findViewById(R.id.filter_group_title_tv);
			groupHolder.group_intro_tv = (TextView)convertView.findViewById(R.id.filter_group_intro_tv);
			groupHolder.group_container_rl = (RelativeLayout) convertView.findViewById(R.id.filter_group_container_rl);
			convertView.setTag(groupHolder);			
		} else {
			groupHolder = (GroupItemViewHolder)convertView.getTag();
		}
		bindGroupView(groupPosition, isExpanded, groupHolder);
		return convertView;
	}

	@SuppressLint("InflateParams") @Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		ChildItemViewHolder childHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_common_filter_child, null);
			childHolder = new ChildItemViewHolder();
			childHolder.child_icon_iv = (ImageView)convertView.findViewById(R.id.filter_child_icon_iv);
			childHolder.child_indicator_iv = (ImageView)convertView.findViewById(R.id.filter_child_indicator_iv);
			childHolder.child_title_tv = (TextView)convertView.findViewById(R.id.filter_child_title_tv);
			childHolder.child_container_rl = (RelativeLayout) convertView.findViewById(R.id.filter_child_container_rl);
			convertView.setTag(childHolder);			
		} else {
			childHolder = (ChildItemViewHolder)convertView.getTag();
		}		
		bindChildView(groupPosition, childPosition, childHolder);
		return convertView;
	}
	
	/**
	 * Indicator cases: a group with children shows an up arrow when expanded and a down arrow
	 * otherwise, whether chosen or not. A chosen group without children shows the red hook, and an
	 * unchosen one hides the indicator. Being chosen also sets a red background and a
	 * theme-coloured title.
	 */
	private void bindGroupView(int groupPosition, boolean isExpanded, GroupItemViewHolder holder) {
		CommonFilterEntity groupEntity = getGroup(groupPosition);
		if (holder != null && groupEntity != null) {
			boolean isShowExpandedIndicator = isGroupHasChild(groupPosition);
			if (groupEntity.isEntityChosen()) {
				if (isShowExpandedIndicator) {
					if (isExpanded) {
						holder.group_indicator_iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_up_arrow));
					} else {
						holder.group_indicator_iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_down_arrow));
					}
					holder.group_indicator_iv.setVisibility(View.VISIBLE);
				} else {
					holder.group_indicator_iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_red_hook));
					holder.group_indicator_iv.setVisibility(View.VISIBLE);
				}
				holder.group_container_rl.setBackgroundColor(context.getResources().getColor(R.color.category_red));
				// The icon is loaded on every bind because recycled rows may still show another
				// group's icon.
				ImageLoader.getInstance().displayImage(groupEntity.getIconUri(), holder.group_icon_iv);
				setTextView(holder.group_title_tv, R.color.default_theme, groupEntity.getTitle(),null);
				// The intro stays dark gray in both states; only the title colour marks the
				// choice.
				setTextView(holder.group_intro_tv, R.color.dark_gray, groupEntity.getIntro(),null);
			} else {
				if (isShowExpandedIndicator) {
					if (isExpanded) {
						holder.group_indicator_iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_up_arrow));
					} else {
						holder.group_indicator_iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_down_arrow));
					}
					holder.group_indicator_iv.setVisibility(View.VISIBLE);
				} else {
					holder.group_indicator_iv.setVisibility(View.GONE);
				}
				holder.group_container_rl.setBackgroundColor(context.getResources().getColor(R.color.default_foreground));
				ImageLoader.getInstance().displayImage(groupEntity.getIconUri(), holder.group_icon_iv);
				setTextView(holder.group_title_tv, R.color.dark_gray, groupEntity.getTitle(),null);
				setTextView(holder.group_intro_tv, R.color.dark_gray, groupEntity.getIntro(),null);
			}
		}
	}
	/**
	 * Children never show their icon, only the indicator; INVISIBLE keeps the icon's space, so
	 * titles stay aligned whether chosen or not.
	 */
	public void bindChildView(int groupPosition, int childPosition, ChildItemViewHolder holder) {
		CommonFilterEntity childEntity = getChild(groupPosition, childPosition);
		if (childEntity != null && holder != null) {
			if (childEntity.isEntityChosen()) {
				holder.child_indicator_iv.setVisibility(View.VISIBLE);	
				holder.child_icon_iv.setVisibility(View.INVISIBLE);	
				holder.child_container_rl.setBackgroundColor(context.getResources().getColor(R.color.category_red));
				setTextView(holder.child_title_tv, R.color.default_theme,childEntity.getTitle(), null);
			} else {
				holder.child_icon_iv.setVisibility(View.INVISIBLE);	
				holder.child_indicator_iv.setVisibility(View.GONE);	
				holder.child_container_rl.setBackgroundColor(context.getResources().getColor(R.color.category_gray));
				setTextView(holder.child_title_tv, R.color.dark_gray,childEntity.getTitle(), null);
			}
		}
	}
	class GroupItemViewHolder {
		ImageView group_icon_iv;
		ImageView group_indicator_iv;
		TextView  group_title_tv;
		TextView  group_intro_tv;
		RelativeLayout group_container_rl;
	}
	
	class ChildItemViewHolder {
		ImageView child_indicator_iv;
		ImageView child_icon_iv;
		TextView  child_title_tv;
		RelativeLayout child_container_rl;
	}
	
	/**
	 * With groupPosition 1 and childPosition 2, every group is cleared, childList[1][2] becomes
	 * chosen and every other child is cleared. With a childPosition that names no child, such as
	 * -1, group 1 alone becomes chosen and every child is cleared. A null group changes nothing.
	 * The list is not redrawn here, so the caller must refresh it.
	 */
	public void setItemChosenStatus(int groupPosition, int childPosition) {
		CommonFilterEntity groupEntity = getGroup(groupPosition);
		CommonFilterEntity childEntity = getChild(groupPosition, childPosition);
		if (groupEntity != null) {
			if (childEntity == null) {
				resetChosenStatus(groupList, groupPosition);
				if (childList != null) {
					for (List<CommonFilterEntity> childEntityList: childList) {
						resetChosenStatus(childEntityList);
					}
				}
			} else {
				if (childList != null) {
					// In this branch the clearing depends on childList, which a non-null child
					// entry guarantees.
					resetChosenStatus(groupList);
					for (int i = 0; i < childList.size(); i++) {
						if (i == groupPosition) {
							resetChosenStatus(childList.get(i), childPosition);
						} else {
							resetChosenStatus(childList.get(i));
						}
					}
				}
			}
		}		
	}
	
	private void resetChosenStatus(List<CommonFilterEntity> mEntityList) {
		// -1 matches no index, so every entry in the list is cleared.
		resetChosenStatus(mEntityList, -1);
	}
	
	private void resetChosenStatus(List<CommonFilterEntity> mEntityList, final int mExceptPosition) {
		if (mEntityList != null) {
			// Exactly the entry at mExceptPosition is set to chosen and all others are cleared;
			// null entries are skipped, and an out-of-range position clears them all.
			for (int i = 0; i < mEntityList.size(); i++) {
				CommonFilterEntity mEntity = mEntityList.get(i);
				if (mEntity != null) {
					if (i == mExceptPosition) {
						mEntity.setEntityChosen(true);
					} else {
						mEntity.setEntityChosen(false);
					}
				}	
			}
		}
	}
	
	protected void setTextView(TextView tv, int color, String text, String defaultText) {
		if (tv != null) {
			// A null or empty text falls back to defaultText; every caller here passes null, which
			// clears the view.
			if (!TextUtils.isEmpty(text)) {
				tv.setText(text);
			} else {
				tv.setText(defaultText);
			}
			// If the colour resource lookup throws, the exception is printed and the view keeps
			// its previous colour.
			try {
				tv.setTextColor(context.getResources().getColor(color));
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
}
