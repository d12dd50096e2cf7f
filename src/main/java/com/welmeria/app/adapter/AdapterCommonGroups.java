/*
 * Supplies a LinearGrowingView with one row per GroupMenu. Each row is built from row_group and
 * shows only the group's name, with the visibility icon and notification counter hidden. No title
 * view is supplied.
 */
package com.welmeria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmeria.app.R;
import com.welmeria.app.model.GroupMenu;
import com.framework.library.view.LinearGrowingView;

import java.util.List;

public class AdapterCommonGroups implements LinearGrowingView.LinearGrowingViewAdapter<GroupMenu> {

    private Context mContext;
    private List<GroupMenu> mItems;

    public AdapterCommonGroups(Context context, List<GroupMenu> items) {
        super();
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getView is never asked for a position.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public View getView(int position, ViewGroup parent) {
        GroupMenu item = mItems.get(position);
        // A fresh row is inflated on every call with no parent; the growing view gets no recycled
        // view to reuse.
        View v = LayoutInflater.from(mContext).inflate(R.layout.row_group, null);

        TextView text = v.findViewById(R.id.text);
        text.setText(item.getName());

        ImageView imgVisible = v.findViewById(R.id.visible);
        imgVisible.setVisibility(View.GONE);

        TextView numNotif = v.findViewById(R.id.num_notif);
        numNotif.setVisibility(View.GONE);
        return v;
    }

    @Override
    public View getTitleView(ViewGroup parent) {
        return null;
    }

    @Override
    public GroupMenu getItemAtPosition(int position) {
        // Returns null when no list was given; otherwise the position must lie inside the list.
        return mItems == null ? null : mItems.get(position);
    }
}
