/*
 * Shows another user's profile, loaded by the hash in the "extraUser" extra. From it, the current
 * user can make themselves visible to that user, open a group both share, or open a one-to-one
 * chat. initViews starts the detail request, and its callback fills the views, sets the visibility
 * state and lists the shared groups found in the cached "groups". A chosen chat is handed back
 * through the "hashChat" and "nameChat" storage keys. The activity then either finishes or, when
 * opened from a group, starts the main screen with "newChat" set. Both connections are built in
 * onCreate before initViews wires the clicks that send them.
 */
package com.welmeria.app.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterCommonGroups;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionCrearGroupTwoUsers;
import com.welmeria.app.connection.ConnectionUserDetail;
import com.welmeria.app.connection.ConnectionVisibleTo;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.model.BodyCreateGroupTwoUsers;
import com.welmeria.app.model.BodyVisibility;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ResponseCrearGroupTwoUsers;
import com.welmeria.app.model.ResponseVisibility;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.framework.library.view.LinearGrowingView;

import java.util.ArrayList;

public class UserDetailActivity extends AbstractActivity implements View.OnClickListener{
    Toolbar mToolbar;
    User mUser;
    /**
     * Read from the "fromGroup" extra; it decides between finishing and starting the main screen
     * once a chat is picked.
     */
    boolean fromGroup = false;
    TextView mEmailView, mAliasView, mBirthdayView, mGenderView;
    LinearGrowingView mListGroups;
    ArrayList<String> mGroups;
    ImageView mUserImg;
    BodyVisibility b;
    ConnectionVisibleTo mConn;
    /**
     * Set in mConnListener from the visibility response; the listener only checks it for null
     * before showing its toast.
     */
    ResponseVisibility mResp;
    String mImage;
    private TextView mVisibility;
    private TextView mVisibilityOff;
    private TextView mInfoVisibilityOff;
    /**
     * Result of enabling visibility; it only shows a toast, and the views switched in the click
     * handler are not changed back on failure.
     */
    private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {

            mResp = (ResponseVisibility) connection.getResponse();
            if (mResp != null) {
                Toast.makeText(UserDetailActivity.this, "Visibilidad con " + mUser.getUserName() + " cambiada", Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        public void onConnectionFail(AbstractConnection connection) {
            Toast.makeText(UserDetailActivity.this,getString(R.string.network_error_abstract),Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Result of creating the two-user group. The new group becomes the current chat, and a null
     * response does nothing.
     */
    private AbstractConnection.ConnectionListener mConnGListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {

            ResponseCrearGroupTwoUsers resp = (ResponseCrearGroupTwoUsers) connection.getResponse();
            if (resp != null) {
                Common.getStorage().putString("hashChat", resp.getHash());
                Common.getStorage().putString("nameChat", resp.getName());
                if(fromGroup) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("newChat", true);
                    FlowController.startActivity(UserDetailActivity.this, FlowController.Activities.main, true, bundle, false);
                } else {
                    finish();
                }
            }
        }
        @Override
        public void onConnectionFail(AbstractConnection connection) {
            Toast.makeText(UserDetailActivity.this,getString(R.string.network_error_abstract),Toast.LENGTH_SHORT).show();
        }
    };
    ConnectionCrearGroupTwoUsers mConnG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        // Created with the current user's hash; its body, the viewed user's hash, is only set in
        // initViews when the "extraUser" extra is present.
        mConn = new ConnectionVisibleTo(this, null, mConnListener, Common.getStorage().getString("storageUserHash",""));
        mConnG = new ConnectionCrearGroupTwoUsers(this, null, mConnGListener);
        initViews();
    }

    private void initViews () {
        mToolbar = (Toolbar) findViewById(R.id.appbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitle(getString(R.string.title_activity_user));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mUserImg = (ImageView) findViewById(R.id.user_img);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mEmailView = (TextView) findViewById(R.id.mail);
        mAliasView = (TextView) findViewById(R.id.alias);
        mBirthdayView = (TextView) findViewById(R.id.birthday);
        mGenderView = (TextView) findViewById(R.id.gender);
        mVisibility = (TextView) findViewById(R.id.check_visibility);
        mVisibilityOff = (TextView) findViewById(R.id.visibility);
        mInfoVisibilityOff = (TextView) findViewById(R.id.info_visibility);
        mListGroups = (LinearGrowingView) findViewById(R.id.groups);
        Button chat = (Button) findViewById(R.id.chat_button);
        // The intent must carry extras, because getExtras() is read here without a null check;
        // opening from the map hides the chat button.
        if(getIntent().getExtras().getBoolean("fromMap")) {
            chat.setVisibility(View.GONE);
        }
        User user = (User)getIntent().getExtras().getSerializable("extraUser");
        if(user != null) {
            fromGroup = getIntent().getExtras().getBoolean("fromGroup", false);
            ConnectionUserDetail conn = new ConnectionUserDetail(this, null, new AbstractConnection.ConnectionListener() {
                @Override
                public void onConnectionComplete(AbstractConnection connection) {
                    // Until this arrives, mUser stays null and the chat button only shows a toast.
                    mUser = (User) connection.getResponse();
                    if (mUser != null) {
                        mAliasView.setText(mUser.getUserName());
                        mEmailView.setText(mUser.getEmail());
                        mBirthdayView.setText(mUser.getBirthday());
                        mGenderView.setText(getString(R.string.gender) + ": " + mUser.getGender());
                        // The image is loaded circle-cropped only when a medium thumbnail URL is
                        // present and non-empty, and mImage then keeps that URL.
                        if(mUser.getImg() != null && !mUser.getImg().getThumbnails().getMedium().isEmpty()) {
                            Glide.with(UserDetailActivity.this).load(mUser.getImg().getThumbnails().getMedium()).apply(RequestOptions.circleCropTransform()).into(mUserImg);
                            mImage = mUser.getImg().getThumbnails().getMedium();
                        }

                        if (mUser.getCanSeeMe() != null) {
                            // Only the string "true" counts as visible; any other value, or null,
                            // shows the "off" view with its explanation.
                            if(mUser.getCanSeeMe().equals("true")) {
                                mVisibility.setVisibility(View.VISIBLE);
                                mVisibilityOff.setVisibility(View.GONE);
                                mInfoVisibilityOff.setVisibility(View.GONE);
                            } else {
                                mVisibility.setVisibility(View.GONE);
                                mVisibilityOff.setVisibility(View.VISIBLE);
                                mInfoVisibilityOff.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mVisibility.setVisibility(View.GONE);
                            mVisibilityOff.setVisibility(View.VISIBLE);
                            mInfoVisibilityOff.setVisibility(View.VISIBLE);
                        }
                        // mGroups is only assigned for a non-empty list; if it stays null, the
                        // shared-groups list is left as the layout defines it.
                        if (mUser.getGroups() != null && mUser.getGroups().size() > 0) {
                            mGroups = mUser.getGroups();
                        }
                        if (mGroups != null) {
                            ArrayList<GroupMenu> g = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
                            ArrayList<GroupMenu> groups = new ArrayList<>();
                            // Keep only the locally known groups shared with this user
                            if (g != null) {
                                // Nested scan in the viewed user's group order. For groups
                                // ["a","c"] and cached groups a, b, c, the list shows a then c. A
                                // hash repeated in mGroups is listed again.
                                for (String group : mGroups) {
                                    for (GroupMenu groupMenu : g) {
                                        if (group.equals(groupMenu.getHash())) {
                                            groups.add(groupMenu);
                                        }
                                    }
                                }
                            }
                            mListGroups.setAdapter(new AdapterCommonGroups(UserDetailActivity.this, groups));
                            mListGroups.setVisibility(View.VISIBLE);
                        }

                    }
                }
                @Override
                public void onConnectionFail(AbstractConnection connection) {

                }
            }, user.getHash());
            conn.request();
            mConn.setBody(new BodyVisibility(user.getHash()));
        }
        mVisibilityOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views switch to the visible state before the request is sent, and
                // mConnListener reports the outcome with a toast.
                mVisibility.setVisibility(View.VISIBLE);
                mVisibilityOff.setVisibility(View.GONE);
                mInfoVisibilityOff.setVisibility(View.GONE);
                mConn.request();
            }
        });
        mListGroups.setOnItemStateChangedListener(new LinearGrowingView.OnItemStateChangeListener() {
            @Override
            public void onItemTap(LinearGrowingView parentView, View view, int position) {

                GroupMenu p = (GroupMenu) parentView.getAdapter().getItemAtPosition(position);
                // Taps open the group only when not opened from a group; from a group, a tap does
                // nothing.
                if(!fromGroup) {
                    Common.getStorage().putString("hashChat", p.getHash());
                    Common.getStorage().putString("nameChat", p.getName());
                    finish();
                }
            }

            @Override
            public void onItemSelected(LinearGrowingView parentView, View view, int position, boolean isSelected) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.chat_button:
                if(mUser == null) {
                    Toast.makeText(this, getString(R.string.invalid_chat), Toast.LENGTH_SHORT).show();
                } else if(mUser.getPairGroup() == null || mUser.getPairGroup().isEmpty()) {
                    User u = (User)Common.getStorage().getSerializable("storageUserEntity", null);
                    String name = "";
                    if(u != null) {
                        name = u.getUserName();
                    }
                    BodyCreateGroupTwoUsers b = new BodyCreateGroupTwoUsers(mAliasView.getText().toString() + ", " + name, mUser.getHash());
                    mConnG.setBody(b);
                    mConnG.request();
                } else {
                    // Reuses the existing pair group; only "hashChat" is written, so "nameChat"
                    // keeps its previous value.
                    Common.getStorage().putString("hashChat", mUser.getPairGroup());
                    if(fromGroup) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("newChat", true);
                        FlowController.startActivity(this, FlowController.Activities.main, true, bundle, false);
                    } else {
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
