/*
 * Shows the device's email contacts in a filterable multi-select list and sends the chosen
 * addresses to the server as invitations to the group named by the "extraHash" extra. A cursor
 * loader fills the adapter with contact emails. Item clicks toggle selection in the adapter, which
 * keeps the selected contacts keyed by row id. The next action gathers the selected contacts, a
 * typed valid email when nothing is selected, and any users from the invite dialog, then fires the
 * connection. On a non-null response it opens the group detail screen when the "create" extra is
 * true, and otherwise finishes.
 */
package com.welmeria.app.activity;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterContactos;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionUsersToGroup;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.fragment.dialog.InviteDialog;
import com.welmeria.app.model.BodyUsersGroup;
import com.welmeria.app.model.Contacto;
import com.welmeria.app.model.ResponseUsersGroup;
import com.welmeria.app.model.UserInvite;
import com.welmeria.app.util.Common;

import java.util.ArrayList;
import java.util.Map;

public class InviteActivity extends AbstractActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, InviteDialog.OnClickListenerDialogFactory {

	private static final int RQ_INVITE = 1;

	/**
	 * Users collected by the invite dialog; stays null until the dialog's click listener runs,
	 * then is appended to every later request.
	 */
	ArrayList<UserInvite> mUsersDialog;

	Toolbar mToolbar;
	EditText mEditSearch;
	ViewStub mEmpty;

	private AdapterContactos mAdapter;
	private ListView mList;
	private ConnectionUsersToGroup mConn;
	/**
	 * Handles the invite request result; a null response does nothing and leaves the screen open.
	 */
	private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
		
		@Override
		public void onConnectionFail(AbstractConnection conn) {
			Toast.makeText(InviteActivity.this, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onConnectionComplete(AbstractConnection conn) {
			ResponseUsersGroup resp = (ResponseUsersGroup) conn.getResponse();
			if(resp != null){
				if(getIntent().getExtras().getBoolean("create",false)){

					Bundle b = new Bundle();

					try{
						// Group name and hash come from the first returned user's group; with no
						// users returned, the incoming extras are passed on, defaulting to empty
						// strings.
						if(resp.getUsers() != null && !resp.getUsers().isEmpty()){
							b.putString("extraGroupName",resp.getUsers().get(0).getGroup().getName());
							b.putString("extraHash",resp.getUsers().get(0).getGroup().getHash());
						}else{
							b.putString("extraHash",getIntent().getExtras().getString("extraHash",""));
							b.putString("extraGroupName",getIntent().getExtras().getString("extraGroupName",""));
						}
					}catch(Exception e){
						System.out.println("ERROR");
					}
					// Looks up the group by the hash just stored in the bundle; if the try block
					// stopped before storing one, the key is absent and null is passed.
					b.putSerializable("group", Common.findGroup(b.getString("extraHash")));
					FlowController.startActivity(InviteActivity.this, FlowController.Activities.group_detail_new, true,b, false);
				}else{
					finish();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitar);
		initViews();
		// Loader id 0 starts the contacts query; the adapter begins with no cursor and receives
		// one in onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);
		mAdapter = new AdapterContactos(mContext, null);
		mList.setAdapter(mAdapter);
		// The connection is built once per screen with the target group's hash; its body is
		// replaced before each request.
		mConn = new ConnectionUsersToGroup(this, null, mConnListener,getIntent().getExtras().getString("extraHash",""));
		mEmpty = (ViewStub) findViewById(R.id.empty);
		mList.setEmptyView(mEmpty);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_invite, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_next:
			BodyUsersGroup b = new BodyUsersGroup();
			ArrayList<UserInvite> users = new ArrayList<>();
			// Each selected contact contributes its email as the invited user.
			for (Map.Entry<Long, Contacto> entry : mAdapter.getSelection()
					.entrySet()) {
				Contacto contacto = entry.getValue();
				UserInvite u = new UserInvite();
				u.setUser(contacto.getEmail());
				users.add( u);
			}
			// A typed address counts only when no contact is selected; for example, selecting
			// nothing and typing a valid email invites that email plus any dialog users.
			if (mAdapter.getSelection().isEmpty() && !mEditSearch.getText().toString().isEmpty()
					&& Common.isEmailValid(mEditSearch.getText().toString())) {
				UserInvite u = new UserInvite();
				u.setUser(mEditSearch.getText().toString());
				users.add( u);
			}
			if (mUsersDialog != null)
				users.addAll(mUsersDialog);
			b.setUsers(users);
			mConn.setBody(users);
			mConn.request();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void initViews() {
		mToolbar = (Toolbar) findViewById(R.id.appbar);
		mToolbar.setTitle(getString(R.string.title_activity_invite));
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		mList = (ListView) findViewById(R.id.list_contact);
		// Several rows can show as checked; the checked state comes from the adapter's toggle
		// result in the click handler below.
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setTextFilterEnabled(true);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's toggle result for this row id decides whether the row is shown as
				// checked, keeping the list and the adapter selection in step.
				mList.setItemChecked(position, mAdapter.toggleItem(id,
						(Contacto) mList.getItemAtPosition(position)));
			}
		});

		mEditSearch = (EditText) findViewById(R.id.edit_search);
		// The activity is its own text watcher; only afterTextChanged does work.
		mEditSearch.addTextChangedListener(this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the email data table, so a contact with several addresses appears once per
		// address; "data1" is the address column, sorted case-insensitively by display name.
		Uri baseUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		String[] projection = new String[] { "_id",
				"display_name",
				"data1", };
		String select = null;
		String sortBy = "display_name COLLATE NOCASE ASC";
		return new CursorLoader(this, baseUri, projection, select, null, sortBy);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor; the loader owns and closes the cursors it
		// delivers.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor reference on reset so the adapter stops reading a cursor the loader is
		// about to close.
		mAdapter.swapCursor(null);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit reruns the adapter's filter with the field's full text.
		mAdapter.getFilter().filter(s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Opens the invite dialog with request code RQ_INVITE when the add-users view is clicked.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_users:
			InviteDialog.get("", RQ_INVITE).show(getSupportFragmentManager(),"");
			break;
		}
	}

	@Override
	public View.OnClickListener getClickListener(final InviteDialog dialog) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUsersDialog = dialog.users;
			}
		};
	}
}
