/*
 * Binds contact email rows from a ContactsContract cursor into checkable list rows and keeps the
 * user's multi-selection in a map keyed by contact id. Typing in a filter calls
 * runQueryOnBackgroundThread, which picks a new cursor. bindView then reads the map to tick the
 * rows that were already chosen. toggleItem changes the map and getSelection hands it out.
 */
package com.welmeria.app.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import com.welmeria.app.R;
import com.welmeria.app.model.Contacto;

import java.util.HashMap;
import java.util.Map;

public class AdapterContactos extends SimpleCursorAdapter implements Filterable {
	/**
	 * Maps the columns to the views in the constructor: DISPLAY_NAME goes to the checkable text
	 * and DATA1, the email address, goes to the mail view.
	 */
	public final static String[] CONTACT_PROJECTION = new String[] {
			ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1 };

	/**
	 * Index into the query projections below, which are _ID, DISPLAY_NAME, DATA1, so index 1 is
	 * the display name.
	 */
	private static final int COLUMN_DISPLAY_NAME = 1;

	private ContentResolver mContent;

	/**
	 * Holds the selected contacts keyed by contact id; a key is present only while its contact is
	 * selected.
	 */
	private Map<Long, Contacto> mIds = new HashMap<>();

	public AdapterContactos(Context context, Cursor c) {
		super(context, R.layout.row_invite_contact, c, CONTACT_PROJECTION,
				new int[] { R.id.check_filter, R.id.mail },
				FLAG_REGISTER_CONTENT_OBSERVER);
		mContent = context.getContentResolver();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		Contacto contact = Contacto.fromCursor(cursor);

		CheckedTextView ctv = (CheckedTextView) view
				.findViewById(R.id.check_filter);
		// The checked state comes from the selection map and not from the view, so a recycled row
		// shows its own contact's state.
		boolean isChecked = mIds.get(contact.getId()) != null;
		ctv.setChecked(isChecked);
	}

	@Override
	public Contacto getItem(int position) {
		Cursor c = (Cursor) super.getItem(position);

		return Contacto.fromCursor(c);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// An empty constraint lists every email row, sorted by DATA2 without regard to case.
		if (constraint.length() == 0) {
			Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
			String[] projection = new String[] { BaseColumns._ID,
					ContactsContract.Data.DISPLAY_NAME,
					ContactsContract.Data.DATA1 };
			String sortOrder = ContactsContract.Data.DATA2 + " COLLATE NOCASE ASC";

			return mContent.query(uri, projection, null, null, sortOrder);
		}
		// A FilterQueryProvider set on the adapter, when present, takes over all non-empty
		// filtering.
		FilterQueryProvider filter = getFilterQueryProvider();
		if (filter != null) {
			return filter.runQuery(constraint);
		}

		// Otherwise the text is URL-encoded and appended to the Email filter URI, and the provider
		// does the matching; no sort order is given.
		Uri uri = Uri.withAppendedPath(
				ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
				Uri.encode(constraint.toString()));
		String[] projection = new String[] { BaseColumns._ID,
				ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.Data.DATA1 };
		return mContent.query(uri, projection, null, null, null);
	}

	@Override
	public String convertToString(Cursor cursor) {
		// Reads the display name from the current row, using the column index explained at
		// COLUMN_DISPLAY_NAME.
		return cursor.getString(COLUMN_DISPLAY_NAME);
	}

	/**
	 * Metodo que controla si se debe añadir o remover el contacto de la lista.
	 */
	public boolean toggleItem(long id, Contacto value) {
		// Returns true when the contact was just added and false when an existing entry was
		// removed, so a second call with the same id undoes the first.
		Contacto hasId = mIds.get(id);
		if (hasId != null) {
			mIds.remove(id);
			return false;
		} else {
			mIds.put(id, value);
			return true;
		}
	}

	/**
	 * Metodo que retorna la seleccion de contactos.
	 */
	public Map<Long, Contacto> getSelection() {
		// Returns the adapter's own map, so changes the caller makes to it also change which rows
		// bindView ticks.
		return mIds;
	}
}
