/*
 * Builds rows for a dialog list of ObjetoFilter items. The layout depends on the type given to the
 * constructor, and only type 1 has one: a plain text row with the item's name.
 */
package com.welmeria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmeria.app.R;
import com.welmeria.app.model.ObjetoFilter;

import java.util.List;

public class AdapterListDialog extends AbstractAdapter<ObjetoFilter> {
	private List<ObjetoFilter> mItems;
	private int mType;

	public AdapterListDialog(Context context, List<ObjetoFilter> items, int type) {
		super(context, items);
		mItems = items;
		mType = type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ObjetoFilter item = getItemAt(position);
		// Only type 1 builds a row. For any other type the convertView passed in is returned as it
		// came.
		switch (mType) {

		case 1:
			// Inflates a new row every time and ignores any view offered for reuse.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_list, parent, false);
			setUpDialogSimple(item, convertView, position);
			break;
		}

		return convertView;
	}

	private ObjetoFilter getItemAt(int pos) {
		return mItems == null ? null : mItems.get(pos);
	}

	/**
	 * Sets the row text from the item's name; the position parameter is not read.
	 */
	private void setUpDialogSimple(ObjetoFilter item, View convertView, int position) {
		TextView text = (TextView) convertView.findViewById(R.id.text);
		text.setText(item.nombre());
	}
}
