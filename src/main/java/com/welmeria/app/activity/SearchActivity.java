/*
 * Lists groups for the user to pick one and returns the chosen group's hash to the caller. It
 * starts with groups near a location passed in the intent, and the search button replaces the list
 * with text-search results through the same listener. Tapping a group the user already belongs to,
 * judged by hash against the stored "groups" list, stores it as the current chat and returns at
 * once. Otherwise the user's email is sent to join the group, and the result depends on that
 * request.
 */
package com.welmeria.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterGroups;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionGroupCercanos;
import com.welmeria.app.connection.ConnectionGroupSearch;
import com.welmeria.app.connection.ConnectionUsersToGroup;
import com.welmeria.app.model.BodyUsersGroup;
import com.welmeria.app.model.Group;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ResponseGroups;
import com.welmeria.app.model.User;
import com.welmeria.app.model.UserInvite;
import com.welmeria.app.util.Common;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class SearchActivity extends AbstractActivity {
	
	AdapterGroups mAdapter;
	private ListView mList;
	private EditText mSearch;
	
	ConnectionGroupCercanos mConn;
	ConnectionGroupSearch mConnSearch;
	
	Toolbar mToolbar;
	
	/**
	 * Kept as a field because the join listener reads it after the asynchronous request completes.
	 */
	Group mGroupSelected;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		mList = (ListView) findViewById(R.id.list);
		
		mSearch = (EditText) findViewById(R.id.search);
		
		// getExtras() must be non-null. Without a location no nearby request is made, and the list
		// stays empty until a search.
		LatLng mLoc = (LatLng) getIntent().getExtras().getParcelable("extraLatLng");
		if(mLoc!=null)
		{
			// The connection receives two string arguments, latitude first, then longitude.
			ArrayList<String> args = new ArrayList<String>();
			args.add(String.valueOf(mLoc.latitude));
			args.add(String.valueOf(mLoc.longitude));
			mConn = new ConnectionGroupCercanos(this,null,mConnListener,args);
			mConn.request();
		}
		
		mToolbar = (Toolbar)findViewById(R.id.appbar);
		mToolbar.setTitle(getString(R.string.title_activity_search));
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> pAdapterView, View view, int position, long id) {
				
				mGroupSelected = (Group) mList.getItemAtPosition(position);
				boolean member = false;
				// A missing stored list counts as not a member; membership is decided only by
				// matching hashes.
				ArrayList<GroupMenu> groups = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
				if(groups != null)
				{
					for(GroupMenu gr : groups)
					{
						if(gr.getHash().equals(mGroupSelected.getHash()))
							member = true;
					}
				}
				if(member)
				{
					Common.getStorage().putString("hashChat", mGroupSelected.getHash());
					Common.getStorage().putString("nameChat", mGroupSelected.getName());
					finishSearch(Activity.RESULT_OK,mGroupSelected.getHash());
				}
				else
				{
					// A new listener is created for each tap. Success stores the chat the same way
					// as the member branch, and failure returns RESULT_CANCELED.
					AbstractConnection.ConnectionListener mConnListenerGroup = new AbstractConnection.ConnectionListener() {
						@Override
						public void onConnectionFail(AbstractConnection pAbstractConnection) {
							finishSearch(Activity.RESULT_CANCELED,mGroupSelected.getHash());
						}
						@Override
						public void onConnectionComplete(AbstractConnection pAbstractConnection) {
							Common.getStorage().putString("hashChat", mGroupSelected.getHash());
							Common.getStorage().putString("nameChat", mGroupSelected.getName());
							finishSearch(Activity.RESULT_OK,mGroupSelected.getHash());
						}
					};
					ConnectionUsersToGroup mConn = new ConnectionUsersToGroup(SearchActivity.this,null,mConnListenerGroup,mGroupSelected.getHash());
					BodyUsersGroup body = new BodyUsersGroup();
					// With no stored user entity, no join request is sent and the screen stays
					// open.
					User user = (User) Common.getStorage().getSerializable("storageUserEntity", null);
					if(user!=null)
					{
						ArrayList<UserInvite> invites = new ArrayList<UserInvite>();
						UserInvite us = new UserInvite();
						us.setUser(user.getEmail());
						invites.add(us);
						body.setUsers(invites);
						mConn.setBody(invites);
						mConn.request();
					}
				}
			}
		});
	}
	
	private void finishSearch(int result , String hashReturned)
	{
		Intent resultData = new Intent();
		// The hash is returned under "QR_DATA" for both results, including cancellation.
		resultData.putExtra("QR_DATA", hashReturned);
	  	setResult(result, resultData);
	  	finish();
	}
	
	private void setAdapter(ResponseGroups resp)
	{
		// Each response builds a new adapter, so a search fully replaces the nearby list.
		mAdapter = new AdapterGroups(SearchActivity.this, resp.getGrupos());
		mList.setAdapter(mAdapter);	
	}
	
	/**
	 * Shared by the nearby and search connections. A failure or a null response leaves the current
	 * list as it is.
	 */
	private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
		@Override
		public void onConnectionFail(AbstractConnection pAbstractConnection) {
		}
		@Override
		public void onConnectionComplete(AbstractConnection pAbstractConnection) {
			ResponseGroups resp = (ResponseGroups) pAbstractConnection.getResponse();
			if(resp!=null)
			{
				setAdapter(resp);
			}
		}
	};
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.search_bt:
			// Empty text is ignored, but whitespace-only text is still sent.
			if(!mSearch.getText().toString().isEmpty())
			{
				mConnSearch = new ConnectionGroupSearch(SearchActivity.this,null,mConnListener,mSearch.getText().toString());
				mConnSearch.request();
			}
			break;
		}
	}
}
