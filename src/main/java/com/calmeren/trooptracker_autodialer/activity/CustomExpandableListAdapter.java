/*
 * Feeds an ExpandableListView from two structures: an ordered list of header MenuModels and a map
 * from each header to its children. Every child lookup goes through the header at the given group
 * position, so the map must be keyed by those same headers, as found through MenuModel's equals
 * and hashCode. Rows show only menuName, in views that the list recycles.
 */
package com.calmeren.trooptracker_autodialer.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.calmeren.trooptracker_autodialer.R;

import java.util.HashMap;
import java.util.List;

/**
 * Drawer menu of DashboardActivity: groups are the header entries, children the entries stored for
 * them. A group whose child list is null (a leaf entry) has no children.
 */
public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<MenuModel> listDataHeader;
    private HashMap<MenuModel, List<MenuModel>> listDataChild;

    public CustomExpandableListAdapter(Context context, List<MenuModel> listDataHeader,
                                       HashMap<MenuModel, List<MenuModel>> listChildData) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header with no map entry, or with a null list, counts as zero children, so the list
        // never asks getChild about it.
        List<MenuModel> children = listDataChild.get(listDataHeader.get(groupPosition));
        return children == null ? 0 : children.size();
    }

    @Override
    public MenuModel getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public MenuModel getChild(int groupPosition, int childPosition) {
        // Precondition: childPosition must be below getChildrenCount for the group. A header with
        // no child list would fail here.
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions; hasStableIds returning false tells the list not to rely on them
        // across data changes.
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its text is reset. A new row is inflated only when
        // none is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.menu_group_row, parent, false);
        }
        TextView txt_menu_group = convertView.findViewById(R.id.txt_menu_group);
        txt_menu_group.setText(getGroup(groupPosition).menuName);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.menu_child_row, parent, false);
        }
        TextView txt_menu_child = convertView.findViewById(R.id.txt_menu_child);
        txt_menu_child.setText(getChild(groupPosition, childPosition).menuName);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets taps on children reach the list's child click handling.
        return true;
    }
}
