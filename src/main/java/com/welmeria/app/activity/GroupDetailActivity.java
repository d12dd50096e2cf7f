/*
 * Shows the settings screen for one group, identified by the hash in the launching intent's
 * extras: its members, its points of interest, and the current user's sound, visibility and map
 * switches. onResume sends the members and POI requests. Their listeners fill the two growing
 * lists, find the current user's attender entry, and from it set the switches, the admin-only
 * controls and the delete or leave button. A switch change sends one request carrying both flags;
 * on success the flags are copied into the cached "groups" list in storage. Dialog clicks come
 * back through getClickListener by request code, and deleting or leaving the group prunes local
 * caches and opens the main screen.
 */
package com.welmeria.app.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterMyPOIs;
import com.welmeria.app.adapter.AdapterUsersGroup;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.AbstractConnection.ConnectionListener;
import com.welmeria.app.connection.ConnectionCrearGrupo;
import com.welmeria.app.connection.ConnectionDeleteGroup;
import com.welmeria.app.connection.ConnectionDeleteUsersGroup;
import com.welmeria.app.connection.ConnectionGroupPois;
import com.welmeria.app.connection.ConnectionMyPois;
import com.welmeria.app.connection.ConnectionReenviarConf;
import com.welmeria.app.connection.ConnectionUsersGroup;
import com.welmeria.app.connection.ConnectionVisibilityAndMap;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.fragment.dialog.AlertDialog;
import com.welmeria.app.fragment.dialog.GroupNameDialog;
import com.welmeria.app.model.BodyCreateGroup;
import com.welmeria.app.model.BodyVisibilityGroup;
import com.welmeria.app.model.GroupAttender;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Poi;
import com.welmeria.app.model.ResponseCrearGrupo;
import com.welmeria.app.model.ResponsePoi;
import com.welmeria.app.model.ResponseUsersGroup;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.framework.library.view.LinearGrowingView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Serves as the click source for its own views and as the listener factory for both dialog types;
 * the two getClickListener overloads are told apart by dialog class.
 */
public class GroupDetailActivity extends AbstractActivity implements View.OnClickListener, GroupNameDialog.OnClickListenerDialogFactory, AlertDialog.OnClickListenerDialogFactory {

    /**
     * Request codes passed to AlertDialog.get and read back by getRequestCode, so one
     * getClickListener can tell the delete, leave and email-confirm dialogs apart.
     */
    private final static int RQ_DELETE = 1, RQ_LEAVE = 2, RQ_CONFIRM = 6;
    /**
     * Replaced by a new connection on every visibility or map change, so it only refers to the
     * most recent request.
     */
    ConnectionVisibilityAndMap mConnV;
    ImageView mImage;
    TextView mName;
    CheckBox mSound;
    Toolbar mToolbar;
    private ConnectionUsersGroup mConnUsers;
    private ConnectionGroupPois mConnPois;
    private Button mDelete;
    private Button mLeave;
    private ImageView mEdit;
    private CheckBox mVisibility;
    private CheckBox mMap;
    private LinearGrowingView mLinUsers;
    private ResponseUsersGroup mRespU;
    /**
     * mMyAttender is the current user's own entry, found by hash in the members response, and
     * stays null until such a response arrives; mAttender is the member most recently chosen for
     * removal, kept so the delete listener can name them.
     */
    private GroupAttender mAttender, mMyAttender;
    private LinearGrowingView mListPois;
    private ResponsePoi mResp;
    private Poi mPoi;
    private User mUser;
    private AlertDialog mDialogConfirmed;
    private TextView mTxtNoPois;
    private TextView mUsers;
    /**
     * The cached group list from storage, loaded once in initViews; it is mutated by the sound
     * switch, replaced after a visibility change or group removal, and written back in onStop.
     */
    private ArrayList<GroupMenu> mGroupsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews, which looks up every view by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_group);
        initViews();

        // Both connections are built once with the group hash and re-sent in onResume and after
        // deletions. The activity must be started with extras: getExtras() returning null would
        // throw here.
        mConnPois = new ConnectionGroupPois(this, null, mConnPoiListener, getIntent().getExtras().getString("extraHash", ""));
        mConnUsers = new ConnectionUsersGroup(this, null, mConnUsersListener, getIntent().getExtras().getString("extraHash", ""));
    }

    /**
     * Wires the toolbar, header, sound switch, image, POI list and the email-confirm dialog. The
     * member-dependent switches get their listeners later, in mConnUsersListener.
     */
    private void initViews() {
        mToolbar = findViewById(R.id.appbar);
        mToolbar.setTitle(getString(R.string.title_settings));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mName = findViewById(R.id.group_name_bt);
        mEdit = findViewById(R.id.edit);

        mName.setText(getIntent().getExtras().getString("extraGroupName", ""));
        mVisibility = findViewById(R.id.check_visibility);
        mMap = findViewById(R.id.check_map);
        mSound = findViewById(R.id.sound_push);

        // When storage has no "groups" entry, the sound box keeps its layout state and its changes
        // are not saved, because the listener below returns early.
        mGroupsMenu = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
        if (mGroupsMenu != null) {

            // Only the entry whose hash equals the intent's group hash sets the sound box; if none
            // matches, the box is left as the layout defines it.
            for (GroupMenu g : mGroupsMenu) {

                if (g.getHash().equals(getIntent().getExtras().getString("extraHash", ""))) {

                    if (g.isSound()) {
                        mSound.setChecked(true);
                    } else {
                        mSound.setChecked(false);
                    }

                }

            }

        }

        // Changes the matching entry in the in-memory list and writes the whole list back at once.
        // Other groups' entries are rewritten with whatever this activity loaded.
        mSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mGroupsMenu == null) {
                    return;
                }
                for (GroupMenu g : mGroupsMenu) {

                    if (g.getHash().equals(getIntent().getExtras().getString("extraHash", ""))) {

                        if (isChecked) {
                            g.setSound(true);
                        } else {
                            g.setSound(false);
                        }

                    }

                }

                Common.getStorage().putSerializable("groups", mGroupsMenu);
            }
        });

        mUsers = findViewById(R.id.txt_users);
        mImage = findViewById(R.id.group_img);
        
        // Without an image URL the view is hidden and gets no click handler; with one, a tap opens
        // the full-size image screen with the same URL under "urlImage".
        if (getIntent().getExtras().getString("extraGroupImg", null) != null) {
            Glide.with(GroupDetailActivity.this).load(getIntent().getExtras().getString("extraGroupImg", null)).into(mImage);
            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putString("urlImage", getIntent().getExtras().getString("extraGroupImg", null));

                    FlowController.startActivity(GroupDetailActivity.this, FlowController.Activities.image, false, b, false);
                }
            });
        } else {
            mImage.setVisibility(View.GONE);
        }
        
        mLinUsers = findViewById(R.id.users);

        mTxtNoPois = findViewById(R.id.txt_no_pois);
        mListPois = findViewById(R.id.pois);
        mListPois.setOnItemStateChangedListener(new LinearGrowingView.OnItemStateChangeListener() {

            @Override
            public void onItemSelected(LinearGrowingView parentView, View itemView, int position, boolean itemRemoved) {
            }

            // Stores the tapped POI's coordinates as a LatLng under "poiPosition" and finishes,
            // returning to the previous screen on the back stack.
            @Override
            public void onItemTap(LinearGrowingView parentView, View itemView, int position) {
                // The position indexes the adapter's items, which are the POIs of the last
                // response.
                Poi poi = (Poi) parentView.getAdapter().getItemAtPosition(position);
                Common.getStorage().putParcelable("poiPosition", new LatLng(poi.xCoord(), poi.yCoord()));

                finish();

                Log.d("Prueba", "OnItemTap");
            }

        });

        mDelete = findViewById(R.id.remove_button);
        mLeave = findViewById(R.id.leave_button);

        //Dialog for unconfirmed email
        mUser = (User) Common.getStorage().getSerializable("storageUserEntity", null);
        // Built once and reused for every refused visibility change. Its request code makes
        // getClickListener return mConfirmListener. The negative button carries the confirm label
        // and triggers the resend.
        mDialogConfirmed = AlertDialog.get(getString(R.string.not_confirmed), RQ_CONFIRM, 1).setPositiveText(getString(R.string.possitive)).setNegativeText(getString(R.string.confirm));
        mDialogConfirmed.setCancelable(false);
    }

    /**
     * Handles the members response. An empty or null response hides the members header and list.
     * Otherwise the listener finds the current user, sets the switches and buttons from that
     * entry, and attaches a fresh adapter.
     */
    private ConnectionListener mConnUsersListener = new ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection reference) {
            mRespU = (ResponseUsersGroup) reference.getResponse();

            if (mRespU != null) {

                if (mRespU.getUsers() != null && mRespU.getUsers().size() > 0) {
                    mUsers.setVisibility(View.VISIBLE);
                    // The current user is matched by the hash saved under "storageUserHash";
                    // entries with no linked user are skipped.
                    String user = Common.getStorage().getString("storageUserHash", "");
                    for (GroupAttender g : mRespU.getUsers()) {

                        if (g.getUser() != null && g.getUser().getHash().equals(user)) {
                            mMyAttender = g;

                            // The switches are set here, so on a reload the listeners attached by
                            // the previous response are still in place. CompoundButton only calls
                            // them when the checked state actually changes.
                            if (g.isVisible()) {
                                mVisibility.setChecked(true);
                                mVisibility.setText(getString(R.string.visible_on));
                            } else {
                                mVisibility.setChecked(false);
                                mVisibility.setText(getString(R.string.visible_off));
                            }

                            if (g.isShowMap()) {
                                mMap.setChecked(true);
                                mMap.setText(getString(R.string.map_on));
                            } else {
                                mMap.setChecked(false);
                                mMap.setText(getString(R.string.map_off));
                            }

                            if (mMyAttender.isAdmin()) {
                                mEdit.setVisibility(View.VISIBLE);
                            } else {
                                mEdit.setVisibility(View.GONE);
                            }

                            // A new listener is attached each time a members response is handled,
                            // replacing the previous one.
                            mVisibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                                @Override
                                public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                                    // Changing visibility requires a stored user with a non-empty
                                    // confirmed-email value. Otherwise the box is restored with
                                    // its listener detached, so the restore sends nothing, and the
                                    // confirmation dialog is shown.
                                    if (mUser == null || TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                                        // The box goes back, so the map request sends the old value.
                                        b.setOnCheckedChangeListener(null);
                                        b.setChecked(!isChecked);
                                        b.setOnCheckedChangeListener(this);
                                        mDialogConfirmed.show(getSupportFragmentManager(), "");
                                    } else {
                                        // The body always carries both flags, so the map value is
                                        // read from the other box. For example, with map checked
                                        // and visibility turned off, the body is ("true", "false")
                                        // in map-then-visibility order.
                                        String map;
                                        if (mMap.isChecked()) {
                                            map = "true";
                                        } else {
                                            map = "false";
                                        }

                                        BodyVisibilityGroup bodyVisibilityGroup;

                                        if (isChecked) {
                                            bodyVisibilityGroup = new BodyVisibilityGroup(map, "true");
                                            mVisibility.setText(getString(R.string.visible_on));
                                        } else {
                                            bodyVisibilityGroup = new BodyVisibilityGroup(map, "false");
                                            mVisibility.setText(getString(R.string.visible_off));
                                        }

                                        // Member requests here take the group hash first and the
                                        // attender hash second, the same order used for removing a
                                        // member and for leaving.
                                        ArrayList<Object> params = new ArrayList<Object>();
                                        params.add(getIntent().getExtras().getString("extraHash", ""));
                                        params.add(mMyAttender.getHash());

                                        mConnV = new ConnectionVisibilityAndMap(GroupDetailActivity.this, null, mConnVisibilityListener, params);
                                        mConnV.setBody(bodyVisibilityGroup);
                                        mConnV.request();
                                    }
                                }
                            });

                            // Mirrors the visibility listener with the arguments swapped. With
                            // visibility checked and map turned on, the body is ("true", "true").
                            // This listener does not check email confirmation.
                            mMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                                    String vis;
                                    if (mVisibility.isChecked()) {
                                        vis = "true";
                                    } else {
                                        vis = "false";
                                    }

                                    BodyVisibilityGroup bodyVisibilityGroup;

                                    if (isChecked) {
                                        bodyVisibilityGroup = new BodyVisibilityGroup("true", vis);
                                        mMap.setText(getString(R.string.map_on));
                                    } else {
                                        bodyVisibilityGroup = new BodyVisibilityGroup("false", vis);
                                        mMap.setText(getString(R.string.map_off));
                                    }

                                    ArrayList<Object> params = new ArrayList<Object>();
                                    params.add(getIntent().getExtras().getString("extraHash", ""));
                                    params.add(mMyAttender.getHash());

                                    mConnV = new ConnectionVisibilityAndMap(GroupDetailActivity.this, null, mConnVisibilityListener, params);
                                    mConnV.setBody(bodyVisibilityGroup);
                                    mConnV.request();
                                }
                            });

                            // Admins see the delete-group button; everyone else sees leave-group.
                            if (g.isAdmin()) {
                                mDelete.setVisibility(View.VISIBLE);
                                mLeave.setVisibility(View.GONE);
                            } else {
                                mDelete.setVisibility(View.GONE);
                                mLeave.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Only an admin may remove members; the flag and the current user's hash are
                    // handed to the adapter, which decides which rows show a remove button.
                    boolean canDelete = false;

                    if (mMyAttender != null && mMyAttender.isAdmin()) {
                        canDelete = true;
                    }

                    // The labels are set only when the current user's entry is found above. If the
                    // layout gives no text of its own, a user not in the response loses both
                    // boxes.
                    if (TextUtils.isEmpty(mVisibility.getText())) {
                        mVisibility.setVisibility(View.GONE);
                    }

                    if (TextUtils.isEmpty(mMap.getText())) {
                        mMap.setVisibility(View.GONE);
                    }

                    mLinUsers.setAdapter(new AdapterUsersGroup(GroupDetailActivity.this, mRespU.getUsers(), canDelete, user, new AdapterUsersGroup.BtnClickListener() {
                        @Override
                        public void onBtnClick(int position) {
                            // The position indexes the same list given to the adapter. The chosen
                            // attender is kept for the success toast.
                            mAttender = mRespU.getUsers().get(position);

                            ArrayList<Object> params = new ArrayList<Object>();
                            params.add(getIntent().getExtras().getString("extraHash", ""));
                            params.add(mAttender.getHash());

                            ConnectionDeleteUsersGroup c = new ConnectionDeleteUsersGroup(GroupDetailActivity.this, null, mConnDeleteUserListener, params);
                            c.request();
                        }

                        @Override
                        public void onUserClickListener(int position) {

                            Bundle b = new Bundle();
                            // Opens the member's profile, passing the linked user, a flag marking
                            // the group as origin, and that member's chat permission.
                            b.putSerializable("extraUser", mRespU.getUsers().get(position).getUser());
                            b.putBoolean("fromGroup", true);
                            b.putBoolean("can_chat", mRespU.getUsers().get(position).isChat());
                            FlowController.startActivity(GroupDetailActivity.this, FlowController.Activities.user_detail, false, b, false);
                        }
                    }));
                    mLinUsers.setVisibility(View.VISIBLE);
                } else {
                    mUsers.setVisibility(View.GONE);
                    mLinUsers.setVisibility(View.GONE);
                }
            } else {
                mUsers.setVisibility(View.GONE);
                mLinUsers.setVisibility(View.GONE);
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection reference) {
            Toast.makeText(GroupDetailActivity.this, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.group_name_bt:

                // Only admins get the rename dialog, prefilled with the current name;
                // getClickListener(GroupNameDialog) sends the rename.
                if (mMyAttender.isAdmin()) {
                    GroupNameDialog dialog = GroupNameDialog.get(mName.getText().toString(), 1);
                    dialog.show(getSupportFragmentManager(), "");
                }
                break;
            case R.id.remove_button:
                // Delete and leave show the same question; only the request code differs, and
                // getClickListener uses it to pick mDeleteClick or mLeaveClick.
                AlertDialog.get(getString(R.string.leave_group_sure), RQ_DELETE, 1).show(getSupportFragmentManager(), "");
                break;
            case R.id.leave_button:
                AlertDialog.get(getString(R.string.leave_group_sure), RQ_LEAVE, 1).show(getSupportFragmentManager(), "");
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_add:
                // mMyAttender is still null when no members response containing the current user
                // has been handled yet, so the network-error text is shown instead of opening the
                // invite screen.
                if (mMyAttender == null) {

                    Toast.makeText(this, R.string.network_error_abstract, Toast.LENGTH_SHORT).show();

                } else if (mMyAttender.isAdmin()) {

                    Bundle b = new Bundle();
                    b.putString("extraHash", getIntent().getExtras().getString("extraHash", ""));

                    // Only this branch consumes the event; the null and non-admin cases fall
                    // through to the superclass.
                    FlowController.startActivity(this, FlowController.Activities.invite, false, b, false);
                    return true;
                } else {
                    Toast.makeText(this, R.string.only_admin, Toast.LENGTH_SHORT).show();
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private ConnectionListener mConnDeleteUserListener = new ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection reference) {
            // When the removed attender has no linked user, the attender's own email fills the
            // toast. Either way the members list is then requested again to show the change.
            if (mAttender.getUser() != null) {
                Toast.makeText(GroupDetailActivity.this, getString(R.string.user_deleted, mAttender.getUser().getEmail()), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(GroupDetailActivity.this, getString(R.string.user_deleted, mAttender.getEmail()), Toast.LENGTH_SHORT).show();
            }
            mConnUsers.request();
        }

        // Failure is silent: no toast, and the members list is not reloaded.
        @Override
        public void onConnectionFail(AbstractConnection reference) {

        }
    };


    /**
     * Handles the POI response. A null or empty list shows the "no POIs" text and hides the list;
     * otherwise a fresh adapter is attached.
     */
    private ConnectionListener mConnPoiListener = new ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection reference) {
            mResp = (ResponsePoi) reference.getResponse();

            if (mResp != null) {
                if (mResp.getPois() != null && mResp.getPois().size() > 0) {

                    mTxtNoPois.setVisibility(View.GONE);

                    // canDelete reflects whatever mMyAttender holds when the POIs arrive. Both
                    // requests start together in onResume, so on the first load it is false unless
                    // the members response was handled first.
                    boolean canDelete = false;

                    if (mMyAttender != null && mMyAttender.isAdmin()) {
                        canDelete = true;
                    }

                    String user = Common.getStorage().getString("storageUserHash", "");

                    mListPois.setAdapter(new AdapterMyPOIs(GroupDetailActivity.this, mResp.getPois(), canDelete, user, new AdapterMyPOIs.BtnClickListener() {
                        @Override
                        public void onBtnClick(int position) {
                            // The chosen POI is kept so the delete listener can name it, and its
                            // hash is what the delete request is built with.
                            mPoi = mResp.getPois().get(position);

                            ConnectionMyPois connD = new ConnectionMyPois(GroupDetailActivity.this, null, mConnDeleteListener, mPoi.getHash());
                            connD.request();
                        }
                    }));
                    mListPois.setVisibility(View.VISIBLE);

                } else {
                    mTxtNoPois.setVisibility(View.VISIBLE);
                    mListPois.setVisibility(View.GONE);
                }
            } else {
                mTxtNoPois.setVisibility(View.VISIBLE);
                mListPois.setVisibility(View.GONE);
            }

        }

        @Override
        public void onConnectionFail(AbstractConnection reference) {
            Toast.makeText(GroupDetailActivity.this, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
        }
    };

    private ConnectionListener mConnDeleteListener = new ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection reference) {
            // Uses the POI saved by onBtnClick, then requests the POI list again so the removed
            // item disappears.
            Toast.makeText(GroupDetailActivity.this, getString(R.string.poi_deleted, mPoi.getName()), Toast.LENGTH_SHORT).show();
            mConnPois.request();
        }

        @Override
        public void onConnectionFail(AbstractConnection reference) {

        }
    };

    /**
     * Runs on first display and on every return, for example after the invite or profile screens,
     * so both lists always reload.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mConnUsers.request();
        mConnPois.request();
    }

    /**
     * On a successful rename the header shows the name returned by the server, not the text typed
     * in the dialog; a null response leaves the header unchanged.
     */
    private ConnectionListener mConnUpdateListener = new ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection reference) {

            ResponseCrearGrupo grupo = (ResponseCrearGrupo) reference.getResponse();
            if (grupo != null) {
                mName.setText(grupo.getName());
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection reference) {

        }
    };

    /**
     * Builds and sends the rename request as soon as the dialog asks for a listener, taking the
     * new name from the dialog's mEditName. It returns null, so no listener is handed back.
     */
    @Override
    public View.OnClickListener getClickListener(GroupNameDialog dialog) {

        ConnectionCrearGrupo mConn = new ConnectionCrearGrupo(this, null, mConnUpdateListener, getIntent().getExtras().getString("extraHash", ""));

        BodyCreateGroup b = new BodyCreateGroup(dialog.mEditName.getText().toString());
        mConn.setBody(b);
        mConn.request();

        return null;
    }

    /**
     * The negative button resends the confirmation email for the stored user's hash and closes the
     * dialog; the positive button only closes it.
     */
    private View.OnClickListener mConfirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.negative:
                    // Any exception in building the request, sending it or dismissing the dialog,
                    // including one from a null mUser, is caught and only logged.
                    try {
                        ConnectionReenviarConf conn = new ConnectionReenviarConf(GroupDetailActivity.this, null, new ConnectionListener() {
                            @Override
                            public void onConnectionComplete(AbstractConnection reference) {
                                Toast.makeText(GroupDetailActivity.this, getString(R.string.reenvio), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onConnectionFail(AbstractConnection reference) {

                            }
                        }, mUser.getHash());
                        conn.request();
                        mDialogConfirmed.dismiss();
                    } catch (Exception e) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    break;

                case R.id.possitive:
                    try {
                        mDialogConfirmed.dismiss();
                    } catch (Exception e) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    break;
            }

        }
    };

    @Override
    public View.OnClickListener getClickListener(final AlertDialog dialog) {
        // Any request code other than the three constants gets null.
        switch (dialog.getRequestCode()) {
            case RQ_CONFIRM:
                return mConfirmListener;
            case RQ_LEAVE:
                return mLeaveClick;
            case RQ_DELETE:
                return mDeleteClick;
        }
        return null;
    }

    private View.OnClickListener mDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the positive button acts; negative does nothing here.
            switch (v.getId()) {

                case R.id.possitive:

                    // Deleting the whole group shares mConnDeleteGListener with leaving, so both
                    // end the same way.
                    ConnectionDeleteGroup conn = new ConnectionDeleteGroup(GroupDetailActivity.this, null, mConnDeleteGListener, getIntent().getExtras().getString("extraHash", ""));
                    conn.request();
                    break;

                case R.id.negative:

                    break;
            }
        }
    };

    private View.OnClickListener mLeaveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.possitive:

                    // Leaving is sent as removing the current user's own attender entry from the
                    // group. This needs mMyAttender, which is set only by a members response.
                    ArrayList<Object> params = new ArrayList<Object>();
                    params.add(getIntent().getExtras().getString("extraHash", ""));
                    params.add(mMyAttender.getHash());

                    // The chat cache for this group is removed before the request is sent, so it
                    // is gone even if leaving fails; the success listener removes it again.
                    Common.getStorage().remove("chat_" + getIntent().getExtras().getString("extraHash", ""));

                    ConnectionDeleteUsersGroup connD = new ConnectionDeleteUsersGroup(GroupDetailActivity.this, null, mConnDeleteGListener, params);
                    connD.request();
                    break;

                case R.id.negative:

                    break;
            }
        }
    };

    /**
     * Runs after a successful delete or leave. The stored list is filtered, not saved directly: it
     * becomes mGroupsMenu and is written in onStop. For example, stored groups A, B, C with this
     * group B leave A, C.
     */
    private ConnectionListener mConnDeleteGListener = new ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection reference) {

            //Borro el chat de mi storage
            Common.getStorage().remove("chat_" + getIntent().getExtras().getString("extraHash", ""));

            //Borro el grupo de mis grupos
            ArrayList<GroupMenu> groups = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
            ArrayList<GroupMenu> aux = new ArrayList<GroupMenu>();
            if (groups != null) {
                for (GroupMenu g : groups) {
                    if (!g.getHash().equals(getIntent().getExtras().getString("extraHash", ""))) {
                        aux.add(g);
                    }
                }

                // If storage holds no list, mGroupsMenu keeps its old value and onStop writes that
                // back unchanged.
                mGroupsMenu = aux;
            }

            // Returns to the main screen once the group is gone.
            FlowController.startActivity(GroupDetailActivity.this, FlowController.Activities.main, true, null, false);
        }

        @Override
        public void onConnectionFail(AbstractConnection reference) {

        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Whatever mGroupsMenu holds here replaces the stored "groups" list, unless nothing was
        // loaded.
        if (mGroupsMenu != null) {
            Common.getStorage().putSerializable("groups", mGroupsMenu);
        }
    }

    /**
     * Reads the stored list fresh rather than using mGroupsMenu. It copies both flags from the
     * boxes' state at completion time, not from the body that was sent, into the entry for this
     * group.
     */
    private ConnectionListener mConnVisibilityListener = new ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection reference) {

            ArrayList<GroupMenu> groups = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
            // With no stored list, nothing is written and mGroupsMenu is left as loaded.
            if (groups != null) {
                for (GroupMenu g : groups) {

                    if (g.getHash().equals(getIntent().getExtras().getString("extraHash", ""))) {

                        g.setShowedMap(mMap.isChecked());
                        g.setIamVisible(mVisibility.isChecked());
                    }
                }

                Common.getStorage().putSerializable("groups", groups);
                // Kept, so that onStop and the sound box write the new flags and not the old ones.
                mGroupsMenu = groups;
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection reference) {

        }
    };
}
