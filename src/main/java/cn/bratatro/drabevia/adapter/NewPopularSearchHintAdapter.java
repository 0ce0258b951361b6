/*
 * Turns a flat list of search-hint strings into list rows. A single ASCII letter or "#" becomes a
 * section header row, and every other string becomes a clickable hint row. The constructor builds
 * the row maps and the header-position map once, through getPopularList. getItemViewType then
 * tells the two row kinds apart by which key each row map holds, and getView inflates the matching
 * layout. Tapping a hint row passes its text to the search view's performStartSearch, and a hint
 * row's bottom line is hidden when the next row is a header.
 */
package cn.bratatro.drabevia.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.bratatro.drabevia.view.globalsearch.GlobalSearchBaseView;

import com.drabevia.android.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 热门搜索提示数据适配器
 */
public class NewPopularSearchHintAdapter extends KsBaseAdapter {

    private Context context;
    private List<Map<String, String>> popularSearchList;
    //热门搜索对应的view
    private GlobalSearchBaseView mSearchView;
    /**
     * Maps each header string to its row index. It stays null when the input has no header
     * strings, and a repeated header keeps only its last index.
     */
    private Map<String, Integer> initialIndexMap;
    //标识key的文本
    private final String INITIAL_KEY = "initial";
    private final int TYPE_INTITIAL = 0;
    private final int TYPE_POPULAR = 1;

    public NewPopularSearchHintAdapter(Context context, List<String> popularSearchList, GlobalSearchBaseView view) {
        super(context);
        this.context = context;
        // getPopularList also fills initialIndexMap, so it has to run here, before any getView
        // call reads that map.
        this.popularSearchList = getPopularList(popularSearchList);
        this.mSearchView = view;

    }

    public Map<String, Integer> getInitialIndex() {
        return initialIndexMap;
    }

    @Override
    public int getCount() {
        return popularSearchList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Map<String, String> getItem(int position) {
        return popularSearchList.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // A row is a header exactly when its map holds the key "initial" plus its own position,
        // such as "initial3" for row 3; hint rows are keyed by the bare position string instead.
        int type = TYPE_POPULAR;//0标识首字母， 1表示普通的问题
        if (popularSearchList != null) {
            Map<String, String> hint = popularSearchList.get(position);
            if (hint != null) {
                String value = hint.get(INITIAL_KEY + position);
                if (value != null && !"".equals(value)) {
                    type = TYPE_INTITIAL;
                }
            }
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // The list recycles convertView only between rows of the same type, so the values returned
        // by getItemViewType, 0 and 1, must stay below this count.
        return 2;//有首字母和普通2种类型
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int itemType = getItemViewType(position);
        switch (itemType) {
            case TYPE_INTITIAL:
                TitleViewHolder titleViewHolder;
                if (view == null) {
                    view = View.inflate(context, R.layout.item_new_popular_search_hint_title, null);
                    titleViewHolder = new TitleViewHolder();
                    titleViewHolder.tv_title = (TextView) view.findViewById(R.id.tv_hint);
                    view.setTag(titleViewHolder);
                } else {
                    // A recycled view always comes from a row of the same type, so its tag is the
                    // holder type created for this layout.
                    titleViewHolder = (TitleViewHolder) view.getTag();
                }
                //设置数据
                titleViewHolder.tv_title.setText(popularSearchList.get(position).get(INITIAL_KEY + position));
                break;
            case TYPE_POPULAR:
                PopularViewHolder popularViewHolder;
                if (view == null) {
                    view = View.inflate(context, R.layout.item_new_popular_search_hint_value, null);
                    popularViewHolder = new PopularViewHolder();
                    popularViewHolder.tv_popular = (TextView) view.findViewById(R.id.tv_hint);
                    popularViewHolder.v_buttom_line = view.findViewById(R.id.v_buttom_line);
                    view.setTag(popularViewHolder);
                } else {
                    popularViewHolder = (PopularViewHolder) view.getTag();
                }
                //设置数据
                popularViewHolder.tv_popular.setText(popularSearchList.get(position).get(String.valueOf(position)));
                //为item设置点击事件
                popularViewHolder.tv_popular.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The listener reads the text from the clicked view rather than capturing
                        // the position, so a tap always searches for the text the row currently
                        // shows.
                        if (v instanceof TextView) {
                            String query = ((TextView) v).getText().toString();
                            if (mSearchView != null){
                                mSearchView.performStartSearch(query);
                            }
                        }
                    }
                });
                //判断当前项是不是该首字母分组的最后一项
                boolean isShowButtomLine = true;
                // The separator under a hint row is hidden when position + 1 is a header index.
                // With rows A, java, python, B, kotlin the map is {A=0, B=3}, so row 2 "python"
                // loses its line while row 4 "kotlin" keeps it.
                if (initialIndexMap != null) {
                    for (int i = 0; i < initialIndexMap.size(); i++) {
                        if (initialIndexMap.containsValue(position + 1)) {
                            isShowButtomLine = false;
                        }
                    }
                }
                if (isShowButtomLine) {
                    popularViewHolder.v_buttom_line.setVisibility(View.VISIBLE);
                } else {
                    popularViewHolder.v_buttom_line.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        return view;
    }


    private class PopularViewHolder {
        public View v_buttom_line;
        public TextView tv_popular;
    }

    private class TitleViewHolder {
        public TextView tv_title;
    }

    /**
     * 判断是否是字母
     */
    private boolean isLetter(String s) {
        // Called only on strings of length one, so charAt(0) stays in range. Only ASCII letters
        // pass, so a one-character string such as "É" becomes a hint row.
        int i = s.charAt(0);
        if (i >= 'A' && i <= 'Z' || i >= 'a' && i <= 'z') {
            return true;
        }
        return false;
    }

    /**
     * 将字符串列表转换为键值对列表，并记录首字母所在位置
     */
    private List<Map<String, String>> getPopularList(List<String> data) {
        // Always returns a list, empty when data is null or empty, so getCount never sees null.
        // Each element must be non-null, since length() is called on it.
        List<Map<String, String>> popularSearchList = new ArrayList<Map<String, String>>();
        if (data != null && data.size() > 0) {
            for(int i = 0; i < data.size(); i++){
                String str = data.get(i);
                Map<String, String> map = new HashMap<String, String>();
                // Each row gets its own single-entry map keyed by its index, so ["A", "java"]
                // yields {initial0=A} and {1=java} and records A at index 0.
                if ((str.length() == 1 && isLetter(str)) || "#".equals(str)) {
                    map.put(INITIAL_KEY + i, str);
                    if (initialIndexMap == null) {
                        initialIndexMap = new HashMap<String, Integer>();
                    }
                    initialIndexMap.put(str, i);
                } else {
                    map.put(String.valueOf(i), str);
                }
                popularSearchList.add(map);
            }
        }
        Log.i("testYJ", "list-->" + popularSearchList);
        return popularSearchList;
    }
}
