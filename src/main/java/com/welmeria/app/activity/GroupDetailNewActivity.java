/*
 * Shows one group's detail screen with three tabs: members, points of interest (POIs) and
 * settings. The group hash and name come from the intent extras. onResume reloads the member and
 * POI lists from the server, and their listeners rebuild the lists and set the controls. The
 * member response also finds the current user's own attender, which gates admin actions,
 * visibility edits, rename and invites. Sound, visibility and map flags are written back into the
 * serialized "groups" list in Common storage, and onStop persists that list again.
 */
package com.welmeria.app.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterMyPOIs;
import com.welmeria.app.adapter.AdapterUsersGroup;
import com.welmeria.app.connection.AbstractConnection;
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
import com.welmeria.app.util.CustomFancyShowcase;
import com.welmeria.app.util.TutoViewQueue;
import com.framework.library.view.LinearGrowingView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;
import me.toptas.fancyshowcase.OnViewInflateListener;

public class GroupDetailNewActivity extends AbstractActivity implements View.OnClickListener, GroupNameDialog.OnClickListenerDialogFactory, AlertDialog.OnClickListenerDialogFactory {

    /**
     * Request code for the READ_CONTACTS permission prompt; onRequestPermissionsResult matches on
     * it. It is a separate namespace from the tab tags, so sharing the value 99 with USERS does
     * not clash.
     */
    private static final int CONTACTS_PERMISSION = 99;
    /**
     * Request codes passed to AlertDialog.get; getClickListener(AlertDialog) maps each back to its
     * click listener.
     */
    private static final int RQ_DELETE = 1;
    private static final int RQ_CONFIRM = 6;
    private static final int RQ_LEAVE = 2;
    /**
     * Tags stored on the three tabs, read back in onTabSelected to pick which layout to show.
     */
    private final static int USERS = 99;
    private final static int SETTINGS = 98;
    private final static int POIS= 97;
    /**
     * Containers filled by the member and POI adapters once their responses arrive.
     */
    private LinearGrowingView mLinUsers, mListPois;
    TextView mName;
    ImageView mImage;
    private CheckBox mVisibility, mMap;
    private TextView mTxtNoPois;
    private ConnectionGroupPois mConnPois;
    private ConnectionUsersGroup mConnUsers;
    /**
     * Attender picked for removal through the member adapter's button, kept so
     * mConnDeleteUserListener can name it in its toast after the request returns.
     */
    private GroupAttender mAttender;
    /**
     * The current user's own attender, found in the member response by matching the stored user
     * hash. It stays null until a response contains that user, and every admin or system check
     * reads it.
     */
    private GroupAttender mMyAttender;
    /**
     * POI picked for deletion, kept so mConnDeleteListener can show its name.
     */
    private Poi mPoi;
    private User mUser;
    private Button mDelete, mLeave;
    /**
     * Last POI response, kept so adapter callbacks can index into its list by position.
     */
    private ResponsePoi mResp;
    private ImageView mEdit;
    /**
     * Serialized groups list from storage, changed in place by the sound box and replaced after a
     * visibility change or group removal; onStop writes it back.
     */
    private ArrayList<GroupMenu> mGroupsMenu;

    CheckBox mSound;
    Toolbar mToolbar;


    ConnectionVisibilityAndMap mConnV;

    private TutoViewQueue tutoQueue;

    /**
     * Last member response, kept so adapter callbacks can look up an attender by position.
     */
    private ResponseUsersGroup mRespU;
    /**
     * Built once in initViews and shown whenever a visibility change is tried without a confirmed
     * email.
     */
    private AlertDialog mDialogConfirmed;
    private FancyShowCaseView currentTuto;
    /**
     * Group passed in the intent; its visibility mode decides who may toggle the visibility box.
     */
    private GroupMenu group;
    /**
     * Time taken from the group when a system attender edits a temporarily visible group, or -1
     * when there is none. mConnVisibilityListener reads it to decide whether to set the visibility
     * time.
     */
    private int tempVisibility;

    /**
     * Builds the views first, then creates the two list connections for this group's hash. It
     * sends no request here, because onResume sends them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_group_new);

        // getExtras() is dereferenced with no null check, so the caller must always pass a bundle
        // that holds "group".
        group = (GroupMenu) getIntent().getExtras().getSerializable("group");
        initViews();

        // Both connections are kept as fields so the delete listeners and onResume can call
        // request() on them again.
        mConnPois = new ConnectionGroupPois(this, null, mConnPoiListener, getIntent().getExtras().getString("extraHash", ""));
        mConnUsers = new ConnectionUsersGroup(this, null, mConnUsersListener, getIntent().getExtras().getString("extraHash", ""));
    }



    /**
     * Wires the toolbar, tabs, header, sound box, image, lists and dialog. It reads the group hash
     * and name from the intent extras several times, with empty-string defaults.
     */
    private void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.appbar);
        mToolbar.setTitle(getString(R.string.title_settings));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mToolbar.setElevation(0f);
        }
        // The action bar title is replaced by the group name, so the settings title set above does
        // not stay on screen.
        getSupportActionBar().setTitle(getIntent().getExtras().getString("extraGroupName", ""));


        // The tabs do not page; they switch one of three layouts inside a shared ScrollView to
        // visible and hide the other two.
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        //creates the tabs of the tabLayout
        tabs.addTab(tabs.newTab().setText(getString(R.string.users)).setTag(USERS));
        tabs.addTab(tabs.newTab().setText(getString(R.string.pois)).setTag(POIS));
        tabs.addTab(tabs.newTab().setText(getString(R.string.title_settings)).setTag(SETTINGS));

        final LinearLayout userLayout = (LinearLayout) findViewById(R.id.users_layout);
        final LinearLayout settingLayout = (LinearLayout) findViewById(R.id.settings_layout);
        final LinearLayout poiLayouts = (LinearLayout) findViewById(R.id.pois_layout);

        final ScrollView scrollView = (ScrollView) findViewById(R.id.poi_form);
        // Each branch scrolls back to the top first, because the three layouts share one
        // ScrollView and the old scroll offset would otherwise carry over.
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // getTag() returns Object, so the cast unboxes the Integer set with setTag.
                if ((int) tab.getTag() == USERS) {
                    scrollView.scrollTo(0, 0);
                    userLayout.setVisibility(View.VISIBLE);
                    settingLayout.setVisibility(View.GONE);
                    poiLayouts.setVisibility(View.GONE);
                } else if ((int) tab.getTag() == POIS) {
                    scrollView.scrollTo(0, 0);
                    userLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.GONE);
                    poiLayouts.setVisibility(View.VISIBLE);
                } else if ((int) tab.getTag() == SETTINGS) {
                    scrollView.scrollTo(0, 0);
                    userLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.VISIBLE);
                    poiLayouts.setVisibility(View.GONE);
//TUTORIAL 3
                    if (!Common.getStorage().getBoolean("TUTO_3_SHOWN", false)) {
                        // Lists are paired by index. Step one focuses toolbar child 4 as a circle
                        // with title tuto_3_a and no custom layout (0). Step two focuses the
                        // visibility view as a rounded rectangle with title tuto_3_b and the
                        // tutorial_visibility layout.
                        List<View> viewList = new ArrayList<>();
                        viewList.add(mToolbar.getChildAt(4));
                        viewList.add(findViewById(R.id.visibility_check));

                        List<String> titleList = new ArrayList<>();
                        titleList.add(getString(R.string.tuto_3_a));
                        titleList.add(getString(R.string.tuto_3_b));

                        List<FocusShape> focusList = new ArrayList<>();
                        focusList.add(FocusShape.CIRCLE);
                        focusList.add(FocusShape.ROUNDED_RECTANGLE);

                        List<Integer> layout = new ArrayList<>();
                        layout.add(0);
                        layout.add(R.layout.tutorial_visibility);

                        // The walkthrough is shown only while "TUTO_3_SHOWN" is false in storage,
                        // and the same key is passed as the showcase tag.
                        new CustomFancyShowcase.Builder(GroupDetailNewActivity.this)
                                .titles(titleList)
                                .focusOnMultiple(viewList)
                                .focusShapes(focusList)
                                .customViews(layout, new OnViewInflateListener() {
                                    @Override
                                    public void onViewInflated(View view) {
                                    }
                                }).enterAnimation(null).exitAnimation(null).tag("TUTO_3_SHOWN").build().show();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Selects the members tab as the starting tab.
        tabs.getTabAt(0).select();


        // The name view is declared as a TextView but cast to Button here; this is fine because
        // Button extends TextView.
        mName = (Button) findViewById(R.id.group_name_bt);
        mEdit = (ImageView) findViewById(R.id.edit);
        mName.setText(getIntent().getExtras().getString("extraGroupName", ""));


        mVisibility = (CheckBox) findViewById(R.id.check_visibility);
        mMap = (CheckBox) findViewById(R.id.check_map);
        mSound = (CheckBox) findViewById(R.id.sound_push);

        // The sound box starts unchecked unless the stored entry whose hash equals this group's
        // hash has sound on. It is set before the listener is attached below, so this first
        // setChecked does not write to storage.
        mGroupsMenu = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
        if(mGroupsMenu!=null){
            for (GroupMenu g:mGroupsMenu){
                if(g.getHash().equals(getIntent().getExtras().getString("extraHash", ""))){
                    if(g.isSound()){
                        mSound.setChecked(true);
                    }else{
                        mSound.setChecked(false);
                    }
                }
            }
        }

        // Each toggle writes the flag into the matching entry and saves the whole list at once,
        // rather than waiting for onStop.
        mSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Nothing was stored under "groups", so there is no entry to update and the toggle
                // is not persisted.
                if (mGroupsMenu == null) {
                    return;
                }
                for (GroupMenu g:mGroupsMenu){
                    if(g.getHash().equals(getIntent().getExtras().getString("extraHash", ""))){
                        if(isChecked){
                            g.setSound(true);
                        }else{
                            g.setSound(false);
                        }
                    }
                }
                Common.getStorage().putSerializable("groups", mGroupsMenu);
            }
        });
        mImage = (ImageView) findViewById(R.id.group_img);
        // The full-image screen opens only when an image URL is passed in. Otherwise a stock
        // camera icon is loaded and no click handler is set.
        if (getIntent().getExtras().getString("extraGroupImg", null) != null) {
            Glide.with(GroupDetailNewActivity.this).load(getIntent().getExtras().getString("extraGroupImg", null)).into(mImage);
            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extras = new Bundle();
                    extras.putString("urlImage", getIntent().getExtras().getString("extraGroupImg", null));
                    FlowController.startActivity(GroupDetailNewActivity.this, FlowController.Activities.image, false, extras, false);
                }
            });

        } else {
            // The stock camera drawable is the placeholder when the group has no image URL.
            Glide.with(GroupDetailNewActivity.this).load(android.R.drawable.ic_menu_camera).into(mImage);
        }
        mLinUsers = (LinearGrowingView) findViewById(R.id.users);


        mTxtNoPois = (TextView) findViewById(R.id.txt_no_pois);
        mListPois = (LinearGrowingView) findViewById(R.id.pois);

        // Tapping a POI stores its coordinates under "poiPosition" and closes this screen.
        mListPois.setOnItemStateChangedListener(new LinearGrowingView.OnItemStateChangeListener() {
            @Override
            public void onItemSelected(LinearGrowingView parentView, View view, int position, boolean id) {

            }


            @Override
            public void onItemTap(LinearGrowingView parentView, View view, int position) {
                // The adapter item is cast to Poi, and its x and y coordinates become the LatLng's
                // latitude and longitude in that order.
                Poi p = (Poi) parentView.getAdapter().getItemAtPosition(position);
                Common.getStorage().putParcelable("poiPosition", new LatLng(p.xCoord(),p.yCoord()));
                finish();
                Log.d("Pueba", "ir al poi");
            }


        });

        mDelete = (Button) findViewById(R.id.remove_button);
        mLeave = (Button) findViewById(R.id.leave_button);

        // Can be null; the visibility listener then treats the user as unconfirmed.
        mUser = (User) Common.getStorage().getSerializable("storageUserEntity", null);



        // setCancelable(false) means only its buttons can close it. It uses RQ_CONFIRM, so its
        // clicks go to mConfirmListener.
        mDialogConfirmed = AlertDialog.get(getString(R.string.not_confirmed), RQ_CONFIRM, RQ_DELETE).setPositiveText(getString(R.string.possitive)).setNegativeText(getString(R.string.confirm));
        mDialogConfirmed.setCancelable(false);

    }

    /**
     * Dispatches by view id: rename (admins only), delete the group, or leave it. Each of the last
     * two opens a confirmation dialog whose request code picks the listener that acts on it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.group_name_bt:
                // Non-admins, or a user whose attender has not loaded yet, get no dialog and no
                // message.
                if(mMyAttender != null && mMyAttender.isAdmin()) {
                    GroupNameDialog.get(mName.getText().toString(), 1).show(getSupportFragmentManager(), "");
                }
                break;

            case R.id.remove_button:

                // RQ_DELETE sends the confirmation to mDeleteClick, which deletes the whole group.
                AlertDialog.get(getString(R.string.leave_group_sure), RQ_DELETE, RQ_DELETE).show(getSupportFragmentManager(), "");
                break;
            case R.id.leave_button:

                // RQ_LEAVE sends the confirmation to mLeaveClick, which removes only the current
                // user's attender.
                AlertDialog.get(getString(R.string.leave_group_sure), RQ_LEAVE, RQ_DELETE).show(getSupportFragmentManager(), "");
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group_detail, menu);


        return true;
    }

    /**
     * The add action needs the member list loaded, needs the user to be an admin, and then needs
     * contacts permission before the invite screen opens.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // A null attender means the member request has not succeeded yet, so a network error
            // is reported instead of guessing the user's role.
            if (mMyAttender == null) {
                Toast.makeText(this, R.string.network_error_abstract, Toast.LENGTH_SHORT).show();
            } else if (mMyAttender.isAdmin()) {
                // Without permission it asks and returns; onRequestPermissionsResult opens the
                // invite screen if the permission is granted.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            CONTACTS_PERMISSION);
                } else {
                    initInviteActivity();
                }
                return true;
            } else {
                Toast.makeText(this, R.string.only_admin, Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes only the group hash to the invite screen.
     */
    private void initInviteActivity() {
        Bundle extras = new Bundle();
        extras.putString("extraHash", getIntent().getExtras().getString("extraHash", ""));
        FlowController.startActivity(GroupDetailNewActivity.this, FlowController.Activities.invite, false, extras, false);
    }


    /**
     * Rebuilds the member list from the response and sets the current user's controls: visibility
     * and map boxes with their labels, the edit icon, and delete versus leave. When the response
     * or its user list is null or empty, the member list is hidden.
     */
    private AbstractConnection.ConnectionListener mConnUsersListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            mRespU = (ResponseUsersGroup) connection.getResponse();
            if (mRespU != null) {
                if (mRespU.getUsers() != null && mRespU.getUsers().size() > 0) {
                    // The current user's entry is the attender whose user hash equals the stored
                    // "storageUserHash". Attenders with no user object, such as pending
                    // invitations, are skipped.
                    String user = Common.getStorage().getString("storageUserHash", "");
                    for (GroupAttender g : mRespU.getUsers()) {
                        if (g.getUser() != null && g.getUser().getHash().equals(user)) {

                            mMyAttender = g;

                            // Boxes and labels are set before the listeners are attached further
                            // down, so loading the first response does not send visibility or map
                            // requests.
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

                            // Only admins see the edit icon next to the group name.
                            if (mMyAttender.isAdmin()) {
                                mEdit.setVisibility(View.VISIBLE);
                            } else {
                                mEdit.setVisibility(View.GONE);
                            }

                            // A change sends both flags together. The map value is read from the
                            // current map box, so only the visibility part differs from what the
                            // server already has.
                            mVisibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {

                                    // setChecked is called with the listener removed, so the
                                    // revert does not re-enter this method, and the listener is
                                    // put back afterwards.
                                    if (mUser == null || TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                                        // The box goes back, so the map request sends the old value.
                                        buttonView.setOnCheckedChangeListener(null);
                                        buttonView.setChecked(!isChecked);
                                        buttonView.setOnCheckedChangeListener(this);
                                        mDialogConfirmed.show(getSupportFragmentManager(), "");
                                    } else {
                                        BodyVisibilityGroup b;
                                        String map;
                                        // Visibility can be edited by default. tempVisibility is
                                        // reset on every change, so a time from an earlier change
                                        // cannot leak into this one.
                                        boolean canEditVisibility = true;
                                        if (mMap.isChecked()) {
                                            map = "true";
                                        } else {
                                            map = "false";
                                        }

                                        tempVisibility = -1;

                                        // A null mode, or any value other than the two below,
                                        // leaves editing allowed. For example, mode "system" with
                                        // a non-system attender blocks the change; mode
                                        // "systemTemporarilyVisible" with a system attender allows
                                        // it and takes the group's delta time.
                                        if (group.getVisibility() != null) {
                                            switch (group.getVisibility()) {
                                                case "systemTemporarilyVisible":
                                                    if (!mMyAttender.isSystem()) {
                                                        canEditVisibility = false;
                                                    } else {
                                                        tempVisibility = group.getVisibilityDeltaTime();
                                                    }
                                                    break;
                                                case "system":
                                                    if (!mMyAttender.isSystem()) {
                                                        canEditVisibility = false;
                                                    }
                                                    break;
                                                default:
                                                    canEditVisibility = true;
                                                    break;
                                            }
                                        }
                                        // The label is updated before the request is sent, and the
                                        // stored groups list is updated only when
                                        // mConnVisibilityListener gets a response.
                                        if (canEditVisibility) {
                                            if (isChecked) {
                                                b = new BodyVisibilityGroup(map, "true");
                                                mVisibility.setText(getString(R.string.visible_on));

                                            } else {
                                                b = new BodyVisibilityGroup(map, "false");
                                                mVisibility.setText(getString(R.string.visible_off));
                                            }
                                            // The request targets this group's hash and then the
                                            // current user's attender hash, in that order.
                                            ArrayList<Object> args = new ArrayList<>();
                                            args.add(getIntent().getExtras().getString("extraHash", ""));
                                            args.add(mMyAttender.getHash());

                                            mConnV = new ConnectionVisibilityAndMap(GroupDetailNewActivity.this, null, mConnVisibilityListener, args);

                                            mConnV.setBody(b);
                                            mConnV.request();
                                        } else {
                                            buttonView.setChecked(!isChecked);
                                            Toast.makeText(getApplicationContext(), R.string.visibility_requirede, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                            // The mirror of the visibility listener: the map flag comes from
                            // isChecked, the visibility flag from the current visibility box, and
                            // both go into one request. Unlike visibility, it checks neither email
                            // confirmation nor group mode.
                            mMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    BodyVisibilityGroup b;
                                    String vis;
                                    // Both call sites pass the map flag first and the visibility
                                    // flag second to BodyVisibilityGroup.
                                    if (mVisibility.isChecked()) {
                                        vis = "true";
                                    } else {
                                        vis = "false";
                                    }
                                    if (isChecked) {
                                        b = new BodyVisibilityGroup("true", vis);
                                        mMap.setText(getString(R.string.map_on));
                                    } else {
                                        b = new BodyVisibilityGroup("false", vis);
                                        mMap.setText(getString(R.string.map_off));
                                    }
                                    ArrayList<Object> args = new ArrayList<>();
                                    args.add(getIntent().getExtras().getString("extraHash", ""));
                                    args.add(mMyAttender.getHash());

                                    mConnV = new ConnectionVisibilityAndMap(GroupDetailNewActivity.this, null, mConnVisibilityListener, args);
                                    mConnV.setBody(b);
                                    mConnV.request();
                                }
                            });
                            // Admins get the delete button and non-admins the leave button, so
                            // only one of them is visible at a time.
                            if (g.isAdmin()) {
                                mDelete.setVisibility(View.VISIBLE);
                                mLeave.setVisibility(View.GONE);
                            } else {
                                mDelete.setVisibility(View.GONE);
                                mLeave.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Delete buttons in the member rows are offered only to admins.
                    boolean deletable = false;
                    if (mMyAttender != null && mMyAttender.isAdmin()) {
                        deletable = true;
                    }
                    // Each time a member response arrives the adapter is replaced, so positions in
                    // the callbacks index into that response's list.
                    mLinUsers.setAdapter(new AdapterUsersGroup(GroupDetailNewActivity.this, mRespU.getUsers(), deletable, user,  new AdapterUsersGroup.BtnClickListener() {
                        @Override
                        public void onBtnClick(int position) {
                            // The picked attender is kept in mAttender for the toast. Its hash and
                            // the group hash form the delete request arguments.
                            mAttender = mRespU.getUsers().get(position);
                            ArrayList<Object> args = new ArrayList<>();
                            args.add(getIntent().getExtras().getString("extraHash", ""));
                            args.add(mAttender.getHash());
                            ConnectionDeleteUsersGroup conn = new ConnectionDeleteUsersGroup(GroupDetailNewActivity.this, null,mConnDeleteUserListener, args);
                            conn.request();
                        }

                        @Override
                        public void onUserClickListener(int position) {
                            Bundle extras = new Bundle();
                            // The user detail screen gets the user, a flag marking that it came
                            // from a group, and whether that attender is a system attender.
                            extras.putSerializable("extraUser", mRespU.getUsers().get(position).getUser());
                            extras.putBoolean("fromGroup", true);
                            extras.putBoolean("isSystem", mRespU.getUsers().get(position).isSystem());
                            FlowController.startActivity(GroupDetailNewActivity.this, FlowController.Activities.user_detail, false, extras, false);
                        }
                    }));
                    mLinUsers.setVisibility(View.VISIBLE);
                } else {
                    mLinUsers.setVisibility(View.GONE);
                }
            } else {
                mLinUsers.setVisibility(View.GONE);
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
            Toast.makeText(GroupDetailNewActivity.this, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
        }
    };





    /**
     * After removing a member, shows a toast with the email and reloads the member list. The email
     * comes from the linked user if there is one, else from the attender itself.
     */
    private AbstractConnection.ConnectionListener mConnDeleteUserListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {

            // Attenders without a user object still carry their own email, which is used instead.
            if(mAttender.getUser()!=null){
                Toast.makeText(GroupDetailNewActivity.this, getString(R.string.user_deleted, mAttender.getUser().getEmail()), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(GroupDetailNewActivity.this, getString(R.string.user_deleted, mAttender.getEmail()), Toast.LENGTH_SHORT).show();
            }

            // Reloading rebuilds the adapter so the removed attender disappears.
            mConnUsers.request();
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
        }
    };

    /**
     * Both lists reload on every resume, so changes made on the invite or user detail screens show
     * up when the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mConnUsers.request();
        mConnPois.request();
    }

    /**
     * Rebuilds the POI list, or shows the no-POIs text when the response or its list is null or
     * empty.
     */
    private AbstractConnection.ConnectionListener mConnPoiListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            mResp = (ResponsePoi) connection.getResponse();
            if (mResp != null) {
                if (mResp.getPois() != null && mResp.getPois().size() > 0) {
                    mTxtNoPois.setVisibility(View.GONE);

                    // Delete buttons are offered only to admins, based on mMyAttender as it stands
                    // when this response arrives.
                    boolean deletable = false;
                    if (mMyAttender != null && mMyAttender.isAdmin()) {
                        deletable = true;
                    }

                    String user = Common.getStorage().getString("storageUserHash", "");
                    // The stored user hash is passed to the adapter along with the deletable flag.
                    mListPois.setAdapter(new AdapterMyPOIs(GroupDetailNewActivity.this, mResp.getPois(), deletable, user, new AdapterMyPOIs.BtnClickListener() {
                        @Override
                        public void onBtnClick(int position) {
                            // Deletion sends the POI's hash through ConnectionMyPois, and
                            // mConnDeleteListener handles the result.
                            mPoi = mResp.getPois().get(position);
                            ConnectionMyPois conn = new ConnectionMyPois(GroupDetailNewActivity.this, null, mConnDeleteListener, mPoi.getHash());
                            conn.request();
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
        public void onConnectionFail(AbstractConnection connection) {
            Toast.makeText(GroupDetailNewActivity.this, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
        }
    };


    /**
     * Confirms a POI deletion with its name and reloads the POI list so the row goes away.
     */
    private AbstractConnection.ConnectionListener mConnDeleteListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            Toast.makeText(GroupDetailNewActivity.this, getString(R.string.poi_deleted, mPoi.getName()), Toast.LENGTH_SHORT).show();
            mConnPois.request();

        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
        }
    };


    /**
     * After a rename the header shows the name the server returns, not the typed text.
     */
    private AbstractConnection.ConnectionListener mConnUpdateListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            ResponseCrearGrupo resp = (ResponseCrearGrupo) connection.getResponse();
            if (resp != null) {
                mName.setText(resp.getName());
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
        }
    };

    /**
     * Runs after a visibility or map change succeeds. It reloads the stored groups list and copies
     * both box states into this group's entry.
     */
    private AbstractConnection.ConnectionListener mConnVisibilityListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            // The list is read fresh from storage here instead of from mGroupsMenu.
            ArrayList<GroupMenu> g = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
            if (g != null) {
                for (GroupMenu g1 : g) {
                    if (g1.getHash().equals(getIntent().getExtras().getString("extraHash", ""))) {
                        g1.setShowedMap(mMap.isChecked());
                        g1.setIamVisible(mVisibility.isChecked());
                        // The visibility time is set only when the user is now visible and the
                        // change came from a system attender on a temporarily visible group
                        // (tempVisibility not -1).
                        if (g1.isIamVisible() && tempVisibility != -1) {
                            setGroupMenuVisibilityTime(g1);
                        }
                    }
                }
                Common.getStorage().putSerializable("groups", g);
                // Kept, so that onStop and the sound box write the new flags and not the old ones.
                mGroupsMenu = g;
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
        }
    };
    /**
     * Shared by group deletion and leaving. It drops this group's chat key and the group's entry
     * from the groups list, then starts the main screen.
     */
    private AbstractConnection.ConnectionListener mConnDeleteGListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            // The stored chat for this group is keyed "chat_" plus the group hash.
            Common.getStorage().remove("chat_"+getIntent().getExtras().getString("extraHash", ""));
                    ArrayList<GroupMenu> g = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
                    ArrayList<GroupMenu> aux = new ArrayList<>();
                    if (g != null) {
                        for (GroupMenu g1 : g) {
                            // Every entry except this group's hash is kept, so aux becomes the
                            // list without it.
                            if (!g1.getHash().equals(getIntent().getExtras().getString("extraHash", ""))) {
                                aux.add(g1);
                            }
                        }
                        mGroupsMenu = aux;
                    }
                    // Nothing further runs in this listener after the main screen is started.
                    FlowController.startActivity(GroupDetailNewActivity.this, FlowController.Activities.main, true, null, false);
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
        }
    };

    /**
     * Handles both buttons of the unconfirmed-email dialog. Errors while dismissing are only
     * logged, so a failure here does not crash the screen.
     */
    private View.OnClickListener mConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                // The negative button, labelled confirm, asks the server to resend the
                // confirmation using the current user's hash and then closes the dialog.
                case R.id.negative:
                    try {
                        ConnectionReenviarConf conn = new ConnectionReenviarConf(GroupDetailNewActivity.this, null, new AbstractConnection.ConnectionListener() {
                            @Override
                            public void onConnectionComplete(AbstractConnection connection) {
                                Toast.makeText(GroupDetailNewActivity.this, getString(R.string.reenvio), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onConnectionFail(AbstractConnection connection) {

                            }
                        }, mUser.getHash());
                        conn.request();
                        mDialogConfirmed.dismiss();
                    } catch (Exception e) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    break;

                // The positive button only closes the dialog.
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

    /**
     * Deletes the group only when the positive button is pressed; any other button does nothing.
     */
    private View.OnClickListener mDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.possitive) {
                ConnectionDeleteGroup conn = new ConnectionDeleteGroup(GroupDetailNewActivity.this, null, mConnDeleteGListener, getIntent().getExtras().getString("extraHash", ""));
                conn.request();
            }
        }
    };
    /**
     * Leaving removes the current user's own attender from the group and then follows the same
     * clean-up as deletion through mConnDeleteGListener.
     */
    private View.OnClickListener mLeaveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId()== R.id.possitive) {
                ArrayList<Object> args = new ArrayList<>();
                args.add(getIntent().getExtras().getString("extraHash", ""));
                // mMyAttender is set by this point, because the leave button is shown only after
                // the member listener found the user.
                args.add(mMyAttender.getHash());
                Common.getStorage().remove("chat_"+getIntent().getExtras().getString("extraHash", ""));
                ConnectionDeleteUsersGroup connD = new ConnectionDeleteUsersGroup(GroupDetailNewActivity.this, null, mConnDeleteGListener, args);
                connD.request();
            }
        }
    };

    /**
     * Sends the rename request with the dialog's current text and returns null, so no click
     * listener is handed back to the dialog.
     */
    @Override
    public View.OnClickListener getClickListener(GroupNameDialog dialog) {
        ConnectionCrearGrupo conn = new ConnectionCrearGrupo(this, null, mConnUpdateListener, getIntent().getExtras().getString("extraHash", ""));
        BodyCreateGroup b;
        b = new BodyCreateGroup(dialog.mEditName.getText().toString());
        conn.setBody(b);
        conn.request();
        return null;

    }

    /**
     * Maps a dialog's request code to the listener for its buttons. Any other code gets null.
     */
    @Override
    public View.OnClickListener getClickListener(AlertDialog dialog) {
        View.OnClickListener retVal = null;
        switch (dialog.getRequestCode()) {
            case RQ_DELETE:
                retVal = mDeleteClick;
                break;
            case RQ_LEAVE:
                retVal = mLeaveClick;
                break;
            case RQ_CONFIRM:
                retVal = mConfirmListener;
                break;

        }

        return retVal;
    }

    /**
     * Runs on every stop, not only on finish, so toggles and removals survive the app being
     * backgrounded.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Persists whatever mGroupsMenu holds, including sound toggles and the list without a
        // deleted group, unless nothing was loaded.
        if (mGroupsMenu != null) {
            Common.getStorage().putSerializable("groups", mGroupsMenu);
        }
    }
    /**
     * Only the contacts request code is handled; other codes fall through without action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case CONTACTS_PERMISSION: {
                // grantResults can be empty when the request is interrupted, which counts as not
                // granted. On denial the invite screen, which reads the contacts, is not opened.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initInviteActivity();
                }
            }
        }
    }
}
