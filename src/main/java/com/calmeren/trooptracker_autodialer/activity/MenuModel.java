package com.calmeren.trooptracker_autodialer.activity;

/**
 * One drawer menu entry. url is "" for groups and holds the fragment name for children.
 */
public class MenuModel {

    public String menuName, url;
    public boolean hasChildren, isGroup;

    /**
     * Arguments come as isGroup before hasChildren, the reverse of the field declaration; keep
     * call sites in this order.
     */
    public MenuModel(String menuName, boolean isGroup, boolean hasChildren, String url) {
        this.menuName = menuName;
        this.isGroup = isGroup;
        this.hasChildren = hasChildren;
        this.url = url;
    }
}
