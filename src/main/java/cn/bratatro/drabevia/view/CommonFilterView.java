/*
 * Shows filter categories as an expandable list of groups and children, built from an inflated
 * layout and a CommonFilterListAdapter. Clicking a group that has no children, or clicking any
 * child, reports the choice through both FilterSelectedCallBack overloads and marks that item as
 * chosen in the adapter. Expanding a group collapses the previously expanded one, which is tracked
 * in the list's tag, so only one stays open. Two shared positions tie these steps together: the
 * last expanded group and the group of the last selection. On each window focus change,
 * resumeGroup reopens the selected group if the user left a different one expanded.
 */
package cn.bratatro.drabevia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.adapter.CommonFilterListAdapter;
import cn.bratatro.drabevia.entity.CommonFilterEntity;

import com.drabevia.android.app.R;

import java.util.List;

public class CommonFilterView extends LinearLayout {

    public static final int CATEGORY_TYPE_ALL = 0;
    public static final int CATEGORY_TYPE_LOCATION = 1;
    public static final int CATEGORY_TYPE_DEPT = 2;

    private List<CommonFilterEntity> groupList;
    private List<List<CommonFilterEntity>> childrenList;

    private ExpandableListView filter_list_elv;
    private CommonFilterListAdapter commonFilterListAdapter;
    private FilterSelectedCallBack filterSelectedCallBack;

    /**
     * Position of the most recently expanded group, updated by the expand listener.
     */
    private int currentGroupPosition;
    /**
     * Group position of the last reported selection, as the click listener received it. It starts
     * at 0.
     */
    private int selectedGroupPosition;

    public CommonFilterView(Context context, List<CommonFilterEntity> groupList,
            List<List<CommonFilterEntity>> childrenList) {
        super(context);
        this.groupList = groupList;
        this.childrenList = childrenList;
        // initUI builds the adapter from the lists, so the fields must be assigned before it runs.
        initUI();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWinndowFocus) {
        super.onWindowFocusChanged(hasWinndowFocus);
        // Runs on both gaining and losing focus.
        resumeGroup();
    }

    @SuppressLint("InflateParams")
    private void initUI() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_filter_list,
                null);
        filter_list_elv = (ExpandableListView) contentView
                .findViewById(R.id.filter_list_elv);
        filter_list_elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                boolean ishandled = false;
                // Converts the list position into an adapter index by removing header rows: with
                // one header, position 3 becomes index 2. The index is then range-checked against
                // groupList.
                int index = groupPosition - parent.getHeaderViewsCount();
                int len = (groupList == null) ? 0 : groupList.size();
                if (commonFilterListAdapter != null) {
                    if (index >= 0 && index < len) {
                        boolean hasChild = commonFilterListAdapter
                                .isGroupHasChild(index);
                        CommonFilterEntity groupEntity = commonFilterListAdapter
                                .getGroup(index);
                        // Only childless groups count as a selection. For a group with children
                        // the listener returns false, so the list's own expand and collapse
                        // handling runs.
                        if (!hasChild && groupEntity != null) {
                            if (filterSelectedCallBack != null) {
                                ishandled = true;
                                selectedGroupPosition = groupPosition;
                                // A null child tells the receiver that a group-level item was
                                // chosen. The int/String overload follows with the same entity's
                                // type and condition.
                                filterSelectedCallBack.postSelectedCategoryInfo(groupEntity, null);

                                filterSelectedCallBack.postSelectedCategoryInfo(
                                        groupEntity.getFilterType(), groupEntity.getFilterCondition());

                                // -1: no child item selected
                                commonFilterListAdapter.setItemChosenStatus(index, -1);
                            }
                        }
                    }
                }
                return ishandled;
            }
        });

        filter_list_elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                boolean ishandled = false;
                if (commonFilterListAdapter != null) {
                    CommonFilterEntity childEntity = commonFilterListAdapter
                            .getChild(groupPosition, childPosition);
                    if (childEntity != null) {
                        if (filterSelectedCallBack != null) {
                            ishandled = true;
                            selectedGroupPosition = groupPosition;
                            // A null group entity marks this as a child-level selection, reported
                            // again below through the type/condition overload.
                            filterSelectedCallBack.postSelectedCategoryInfo(null,
                                    childEntity);

                            filterSelectedCallBack.postSelectedCategoryInfo(
                                    childEntity.getFilterType(), childEntity.getFilterCondition());

                            commonFilterListAdapter.setItemChosenStatus(groupPosition, childPosition);
                        }
                    }

                }
                return ishandled;
            }
        });
        filter_list_elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                // The tag stores the previously expanded group's position, and -1 is read when no
                // group has been expanded yet.
                int collapsePosition = TypeUtil.getInteger(
                        filter_list_elv.getTag(), -1);
                // Expanding a different group closes the old one. With tag 2 and group 5
                // expanding, group 2 collapses and the tag becomes 5. Re-expanding the same group
                // changes nothing.
                if (collapsePosition != groupPosition) {
                    if (collapsePosition >= 0
                            && collapsePosition < commonFilterListAdapter
                            .getGroupCount()) {
                        filter_list_elv.collapseGroup(collapsePosition);
                    }
                    filter_list_elv.setTag(groupPosition);
                }
                currentGroupPosition = groupPosition;
            }
        });
        // Both positions are still 0 here, so resumeGroup does nothing until an expand or a
        // selection moves one of them.
        currentGroupPosition = selectedGroupPosition;
        commonFilterListAdapter = new CommonFilterListAdapter(getContext(),
                groupList, childrenList);
        filter_list_elv.setAdapter(commonFilterListAdapter);
        addView(contentView);
    }

    private void resumeGroup() {
        // Acts only when the user browsed to a group other than the selected one. Example:
        // selected 1 and current 3, both with children, 3 expanded and 1 collapsed. Group 3 is
        // collapsed, 1 is expanded with animation and scrolled into view, and the expand listener
        // then sets the tag and currentGroupPosition to 1.
        if (currentGroupPosition != selectedGroupPosition && commonFilterListAdapter != null) {
            boolean currentGroupHasChild = commonFilterListAdapter.isGroupHasChild(currentGroupPosition);
            boolean selectedGroupHasChild = commonFilterListAdapter.isGroupHasChild(selectedGroupPosition);
            if (currentGroupHasChild && selectedGroupHasChild && filter_list_elv != null){
                boolean isCurrentGroupExpended = filter_list_elv.isGroupExpanded(currentGroupPosition);
                boolean isSelectedGroupExpended = filter_list_elv.isGroupExpanded(selectedGroupPosition);
                if (isCurrentGroupExpended && !isSelectedGroupExpended) {
                    filter_list_elv.collapseGroup(currentGroupPosition);
                    filter_list_elv.expandGroup(selectedGroupPosition, true);
                    filter_list_elv.setSelectedGroup(selectedGroupPosition);
                }
            }
        }
    }

    @SuppressWarnings("unused")
    protected void showToast(CharSequence text) {
        if (text != null && text.toString().trim().length() != 0) {
            Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Replaces the stored lists. Because initUI always creates the adapter, after construction the
     * adapter's update is the branch that runs.
     */
    public void updateCommonFilterView(List<CommonFilterEntity> groupList,
            List<List<CommonFilterEntity>> childrenList) {
        this.groupList = groupList;
        this.childrenList = childrenList;
        if (commonFilterListAdapter == null) {
            commonFilterListAdapter = new CommonFilterListAdapter(getContext(),
                    groupList, childrenList);
        } else {
            commonFilterListAdapter.update(groupList, childrenList);
        }
    }

    public FilterSelectedCallBack getFilterSelectedCallBack() {
        return filterSelectedCallBack;
    }

    public void setFilterSelectedCallBack(FilterSelectedCallBack filterSelectedCallBack) {
        this.filterSelectedCallBack = filterSelectedCallBack;
    }

    /**
     * 将选中的筛选项提交给主页面
     *
     */
    public interface FilterSelectedCallBack {
        /**
         * For each selection, the entity overload is called first and then the type/condition
         * overload.
         */
        void postSelectedCategoryInfo(CommonFilterEntity groupEntity, CommonFilterEntity child);

        void postSelectedCategoryInfo(int categoryType, String categoryCondition);
    }

}
