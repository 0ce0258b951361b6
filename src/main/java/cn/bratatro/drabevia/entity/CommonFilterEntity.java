/*
 * Plain data holder for one entry of a filter list: the type says how the condition is to be read,
 * and the icon, title and intro are display text. The chosen flag is set per item; nothing here
 * keeps only one item chosen at a time, so the code that owns the list must clear the other items
 * when it marks one.
 */
package cn.bratatro.drabevia.entity;

/**
 * One item of the category/area filter: "全部", "附近" or a department.
 */
public class CommonFilterEntity {

    /** 0 全部, 1 area (condition: city), 2 department (condition: category id) */
    private int filterType;

    /** The filter value sent with the request; null for no filter */
    private String filterCondition;

    private String iconUri;

    private String title;

    private String intro;

    /**
     * Marks this entry as the current choice in the list; it is false until setEntityChosen is
     * called.
     */
    private boolean entityChosen;

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getIconUri() {
        return iconUri;
    }

    public void setIconUri(String iconUri) {
        this.iconUri = iconUri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * No caller sets an intro, so this is null and the filter row shows none.
     */
    public String getIntro() {
        return intro;
    }

    public boolean isEntityChosen() {
        return entityChosen;
    }

    public void setEntityChosen(boolean entityChosen) {
        this.entityChosen = entityChosen;
    }
}
