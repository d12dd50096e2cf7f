/*
 * Shows searched groups as text rows built from row_group_search and drives paging through an
 * optional AdapterListener. Views are reused through a tag holder. Each time the last row is drawn
 * the listener is asked for more data, or told there is none.
 */
package com.welmeria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmeria.app.R;
import com.welmeria.app.model.Group;

import java.util.List;

public class AdapterGroups extends AbstractAdapter<Group> {
    private List<Group> mItems;
    private Context mContext;
    private AdapterListener mAdapterListener;

    public AdapterGroups (Context context, List<Group> items) {
        super(context, items);
        mContext = context;
        mItems = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Group item = getItemAt(position);
        final Holder holder;
        // A new row is inflated only when no view is offered for reuse; the Holder kept in the tag
        // saves repeated findViewById calls.
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_group_search, null);

            holder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.text.setText(item.getName());

        // Rendering the last position starts paging. If hasMore() is true the next page is loaded,
        // otherwise noMore() is called. This happens on every redraw of that row, not just the
        // first.
        if ((position == getCount()-1) && mAdapterListener!=null) {
            if (mAdapterListener.hasMore()) {
                mAdapterListener.loadNextPage();
            } else {
                mAdapterListener.noMore();
            }
        }
        return convertView;
    }

    private Group getItemAt(int pos) {
        return mItems == null ? null : mItems.get(pos);
    }

    /**
     * The host reports whether more pages exist and handles loading them or the end of the list.
     */
    public interface AdapterListener {
        boolean hasMore();
        void loadNextPage();
        void noMore();
    }

    public void setAdapterListener(AdapterListener listener) {
        mAdapterListener = listener;
    }

    class Holder {
        TextView text;
    }
}
