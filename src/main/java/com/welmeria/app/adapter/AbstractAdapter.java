package com.welmeria.app.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over items that may be null (no rows). Subclasses build the rows.
 */
public abstract class AbstractAdapter<T> extends BaseAdapter {

    private final Context mContext;
    private final List<T> mList;

    public AbstractAdapter(Context context, List<T> list) {
        mContext = context;
        mList = list;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
