/*
 * Hosts the main screen: a navigation drawer listing the user's groups and a content frame that
 * shows either a map fragment or a group fragment. The group list comes from a ConnectionMenuLat
 * request, which runs on create and whenever an "update-menu-notification" local broadcast arrives
 * while the activity is started. Its result is cached in storage under "groups", and the drawer
 * title, item taps and visibility callbacks all read that cache back. mCurrentSelectedPosition is
 * the shared selection state: -1 means the map, and a value of 0 or more indexes the cached group
 * list. The location service is bound in onResume and unbound in onPause; once it connects,
 * location updates start or the permission is requested.
 */
package com.welmeria.app.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterGroupLatRecycler;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionMenuLat;
import com.welmeria.app.connection.ConnectionVisibilityAndMap;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.fragment.GroupFragment;
import com.welmeria.app.fragment.MapFragment;
import com.welmeria.app.model.BodyVisibilityGroup;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Message;
import com.welmeria.app.model.ResponseMenu;
import com.welmeria.app.model.User;
import com.welmeria.app.service.LocationUpdatesService;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.CustomFancyShowcase;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import me.toptas.fancyshowcase.FocusShape;

/**
 * Implements the adapter's OnVisibilityChange so drawer rows report visibility toggles and item
 * taps back here, through onVisibilityChanged and onNavItemSelected.
 */
public class MainActivity extends AbstractActivity implements AdapterGroupLatRecycler.OnVisibilityChange {

    /**
     * Fragment tags passed to the replace transaction in selectFragment, one for the map fragment
     * and one for the group fragment.
     */
    private final String TAG_MAPA = "mapaFragment";
    private final String TAG_GRUPO = "grupoFragment";
    public Toolbar mToolbar;
    ViewStub mEmpty;
    public DrawerLayout mDrawerLayout;
    public ActionBarDrawerToggle mDrawerToggle;
    private Fragment currentFragment;
    /**
     * The two request codes are told apart in onRequestPermissionsResult: the first starts updates
     * on the bound service, the second binds the service again.
     */
    private static final int RQ_LOCATION = 1234;
    private static final int RQ_LOCATION_ONRESUME = 12345;
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * -1 stands for the map (or no group); 0 or more is an index into the cached "groups" list. It
     * is saved in onSaveInstanceState and restored in onCreate.
     */
    private int mCurrentSelectedPosition = -1;
    /**
     * While true, selectFragment replaces the fragment even when the position has not changed. It
     * is cleared after the first fragment is shown, or on restore from saved state.
     */
    private boolean mFirst = true;
    private LocationUpdatesService mService;
    private ServiceConnection mServiceConnection;
    /**
     * True only between onServiceConnected and onPause or a disconnect; onPause checks it before
     * unbinding.
     */
    private boolean mBound;
    private LinearLayout mDrawerContent;
    private ImageView mImageUser;
    private TextView mAliasUser;
    private TextView mVisibilityOn;
    private RecyclerView mRecycler;
    private TextView mVisibilityOff;
    private ConnectionMenuLat mUserGroupConnection;

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts refresh the group menu only
     * while the activity is started.
     */
    BroadcastReceiver menuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mUserGroupConnection != null)
                refreshMenu();
        }
    };

    /**
     * Returns null until the service connects, and again after it disconnects.
     */
    public LocationUpdatesService getLocationUpdatesService() {
        return mService;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(menuReceiver,
                new IntentFilter("update-menu-notification"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(menuReceiver);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created here but used only from onResume's bindService. On connect it keeps the service
        // and either starts updates or asks for the location permission.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only the service's LocalBinder is accepted; any other binder leaves mService
                // null and mBound false.
                if (service instanceof LocationUpdatesService.LocalBinder) {
                    LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
                    mService = binder.getService();
                    mBound = true;
                    // Check that the user hasn't revoked permissions by going to Settings.
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        mService.requestLocationUpdates();
                    } else {
                        // The answer arrives in onRequestPermissionsResult under RQ_LOCATION,
                        // which starts the updates then.
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, RQ_LOCATION);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                mBound = false;
            }
        };
        mDrawerContent = (LinearLayout) findViewById(R.id.linear);

        mToolbar = (Toolbar) findViewById(R.id.appbar);
        setSupportActionBar(mToolbar);

        mRecycler = (RecyclerView) findViewById(R.id.navdrawerrecycler);
        mEmpty = (ViewStub) findViewById(R.id.empty_list);

        // Responses to this request go to mUserGroupConnectionListener, declared further down.
        mUserGroupConnection = new ConnectionMenuLat(this, null, mUserGroupConnectionListener);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.primaryColorDark));
        // Overrides open and close so the toolbar shows the list label while the drawer is open,
        // and the selected group's name and thumbnail after it closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                TextView mTitle = (TextView) mToolbar.findViewById(R.id.title_text);
                mTitle.setText("");
                ImageView itemImgTool = (ImageView) mToolbar.findViewById(R.id.group_img_tool);
                itemImgTool.setVisibility(View.GONE);
                mToolbar.setTitle(getString(R.string.list_group));
                hideSoftKeyBoard();
                // The tutorial runs only while the stored TUTO_1_SHOWN flag is false; the same key
                // is passed as the showcase tag.
                if (!Common.getStorage().getBoolean("TUTO_1_SHOWN", false)) {
                    // The four lists are parallel: step i uses items[i], text[i], layout[i] and
                    // shapes[i]. The first step has a null focus view and the tutorial_group
                    // layout, and tuto_2_c is paired with the user row.
                    List<View> items = new ArrayList<>();
                    items.add(null);
                    items.add(findViewById(R.id.lin_user));
                    items.add(findViewById(R.id.settings));
                    List<String> text = new ArrayList<>();
                    text.add(getString(R.string.tuto_2_a));
                    text.add(getString(R.string.tuto_2_c));
                    text.add(getString(R.string.tuto_2_b));
                    List<Integer> layout = new ArrayList<>();
                    layout.add(R.layout.tutorial_group);
                    layout.add(0);
                    layout.add(0);
                    List<FocusShape> shapes = new ArrayList<>();
                    shapes.add(FocusShape.CIRCLE);
                    shapes.add(FocusShape.ROUNDED_RECTANGLE);
                    shapes.add(FocusShape.CIRCLE);
                    new CustomFancyShowcase.Builder(MainActivity.this)
                            .titles(text)
                            .focusOnMultiple(items)
                            .focusShapes(shapes)
                            .customViews(layout, v -> {
                            })
                            .focusShape(FocusShape.CIRCLE)
                            .enterAnimation(null)
                            .exitAnimation(null)
                            .tag("TUTO_1_SHOWN")
                            .build()
                            .show();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                TextView mTitle = (TextView) mToolbar.findViewById(R.id.title_text);
                mTitle.setText("");
                ImageView itemImgTool = (ImageView) mToolbar.findViewById(R.id.group_img_tool);
                // With a group selected, the title comes from the cached list entry at
                // mCurrentSelectedPosition; otherwise the app name is shown with no thumbnail.
                if (mCurrentSelectedPosition != -1) {
                    mToolbar.setTitle("");
                    // The cached list can be shorter than the saved position, for example position
                    // 5 with only 3 cached groups. The get then throws IndexOutOfBoundsException,
                    // and the catch resets the position to 0 and shows the first group.
                    ArrayList<GroupMenu> g = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
                    if (g != null)
                        try {
                            mTitle.setText(g.get(mCurrentSelectedPosition).getName());
                            // The thumbnail view is made visible only when the group has an image
                            // and a non-empty medium thumbnail URL; otherwise it is hidden.
                            if (g.get(mCurrentSelectedPosition).getImg() != null && !g.get(mCurrentSelectedPosition).getImg().getThumbnails().getMedium().isEmpty()) {
                                itemImgTool.setVisibility(View.VISIBLE);
                                Glide.with(MainActivity.this).load(g.get(mCurrentSelectedPosition).getImg().getThumbnails().getMedium()).into(itemImgTool);
                            } else
                                itemImgTool.setVisibility(View.GONE);
                        } catch (IndexOutOfBoundsException e) {
                            mCurrentSelectedPosition = 0;
                            mTitle.setText(g.get(mCurrentSelectedPosition).getName());
                            if (g.get(mCurrentSelectedPosition).getImg() != null && !g.get(mCurrentSelectedPosition).getImg().getThumbnails().getMedium().isEmpty()) {
                                itemImgTool.setVisibility(View.VISIBLE);
                                Glide.with(MainActivity.this).load(g.get(mCurrentSelectedPosition).getImg().getThumbnails().getMedium()).into(itemImgTool);
                            } else
                                itemImgTool.setVisibility(View.GONE);
                        }
                } else {
                    mToolbar.setTitle("WelmeRia");
                    itemImgTool.setVisibility(View.GONE);
                }
                //hide sb
                hideSoftKeyBoard();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // On recreation the saved position is restored and mFirst is cleared, so the last branch
        // below does not replace the fragment the FragmentManager restores.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(
                    STATE_SELECTED_POSITION);
            mFirst = false;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mImageUser = (ImageView) findViewById(R.id.img_user);
        mAliasUser = (TextView) findViewById(R.id.alias_user);
        mVisibilityOn = (TextView) findViewById(R.id.visibility_user_on);
        mVisibilityOff = (TextView) findViewById(R.id.visibility_user_off);
        // Starts the network refresh; the cached groups are bound right away so the drawer has
        // content before the response arrives.
        refreshMenu();
        if (Common.getStorage().getSerializable("groups", null) != null)
            prepareAdapter((ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null));
        // Three entry cases. A pending-notifications extra opens position 0. A stored POI, or any
        // extras without newChat set, opens the map. Otherwise a first launch shows the current
        // position, which is -1 (the map) on a fresh start.
        if ((getIntent().getExtras() != null && getIntent().getExtras().getBoolean("notificacionesPendientes", false))) {
            // The extra is removed so a later pass through onCreate with the same intent does not
            // reopen position 0.
            getIntent().removeExtra("notificacionesPendientes");
            selectFragment(0, null);
        } else if (Common.getStorage().getParcelable("poiPosition", LatLng.class, null) != null || (getIntent().getExtras() != null && !getIntent().getExtras().getBoolean("newChat", false))) {
            TextView mTitle = (TextView) mToolbar.findViewById(R.id.title_text);
            mTitle.setText("");
            ImageView itemImgTool = (ImageView) mToolbar.findViewById(R.id.group_img_tool);
            itemImgTool.setVisibility(View.GONE);
            // currentFragment is still null on a first create, so the map is created unless a map
            // is already current.
            if (!(currentFragment instanceof MapFragment))
                selectFragment(-1, null);
        } else {
            if (mFirst) {
                selectFragment(mCurrentSelectedPosition, null);
                mFirst = false;
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's restored open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A POI stored while another screen was shown switches back to the map on return.
        if (!(currentFragment instanceof MapFragment) && Common.getStorage().getParcelable("poiPosition", LatLng.class, null) != null)
            selectFragment(-1, null);
        setUser();
        // Binds on every resume and is paired with unbinding in onPause; BIND_AUTO_CREATE creates
        // the service if it is not running.
        bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        // mBound is still false if the connection callback has not run yet, so no unbind happens
        // in that case.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RQ_LOCATION:
                // An empty grantResults array means the request was interrupted, and it is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mService.requestLocationUpdates();
                    // Lets a visible map react now that location access has been granted.
                    if (currentFragment instanceof MapFragment)
                        ((MapFragment) currentFragment).mapIsReady();
                }
                break;
            case RQ_LOCATION_ONRESUME:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection, BIND_AUTO_CREATE);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the location service (rather than binding to it) with the stored user hash, the
     * access token and an interval chosen by connectivity. It runs when LOCATION_SERVICE is unset
     * or LOCATION_SERVICE_BG is set, and sets LOCATION_SERVICE afterward. Any exception is only
     * logged.
     */
    private void checkLocationUpdatesService() {
        if (!Common.getStorage().getBoolean("LOCATION_SERVICE", false) || Common.getStorage().getBoolean("LOCATION_SERVICE_BG", false)) {
            try {
                Intent intent = new Intent(this, LocationUpdatesService.class);
                int locationInterval;
                if (Common.isConnected(MainActivity.this))
                    locationInterval = 60000;
                else
                    locationInterval = 60001;
                intent.putExtra("user", Common.getStorage().getString("storageUserHash", ""));
                intent.putExtra("accessToken", Common.getStorage().getString("storageUser", ""));
                intent.putExtra("interval", locationInterval);
                startService(intent);
                Common.getStorage().putBoolean("LOCATION_SERVICE", true);
            } catch (Exception e) {
                Common.logError("Error", "services");
            }
        }
    }

    /**
     * -1 shows the map, -2 opens settings, and 0 or more shows the group at that index. When pos
     * equals the current position and mFirst is false, no fragment is built, but the drawer still
     * closes and the title is still updated; for example, tapping the open group again only closes
     * the drawer.
     */
    public void selectFragment(int pos, GroupMenu selectedGroup) {
        String tag = null;
        if (mCurrentSelectedPosition != pos || mFirst) {
            boolean cancel = false;
            Bundle bundle = new Bundle();
            switch (pos) {
                case -1:
                    currentFragment = new MapFragment();
                    if (Common.getStorage().getParcelable("poiPosition", LatLng.class, null) != null)
                        bundle.putParcelable("poiPosition", Common.getStorage().getParcelable("poiPosition", LatLng.class, null));
                    // Leaving for the map clears the stored chat markers "imInChat" and
                    // "lastGroupChat".
                    Common.getStorage().remove("imInChat");
                    Common.getStorage().remove("lastGroupChat");
                    currentFragment.setArguments(bundle);
                    tag = TAG_MAPA;
                    mCurrentSelectedPosition = -1;
                    break;
                case -2:
                    Common.getStorage().remove("imInChat");
                    Common.getStorage().remove("lastGroupChat");
                    // Settings is a separate activity, so cancel skips the transaction and
                    // currentFragment keeps the previous fragment while the position becomes -1.
                    mCurrentSelectedPosition = -1;
                    FlowController.startActivity(this, FlowController.Activities.settings, false, null, false);
                    cancel = true;
                    break;
                default:
                    currentFragment = new GroupFragment();
                    bundle.putSerializable("argGroup", selectedGroup);
                    Message mes = null;
                    // A push message in the intent takes priority: its group's hash (or the stored
                    // hashChat if it has no group) becomes argHash, and the extra is removed so it
                    // is used once.
                    if (getIntent().getExtras() != null) {
                        mes = (Message) getIntent().getExtras().getSerializable("extraMessagePush");
                    }
                    if (mes != null) {
                        bundle.putString("argHash", mes.getGroup() != null ? mes.getGroup().getHash() : Common.getStorage().getString("hashChat", null));
                        getIntent().removeExtra("extraMessagePush");
                    } else {
                        bundle.putString("argHash", Common.getStorage().getString("hashChat", null));
                    }
                    currentFragment.setArguments(bundle);
                    // The selection index follows the pushed message's group hash through
                    // Common.findGroupPos when a hash is available; otherwise it is the requested
                    // pos.
                    if (mes != null)
                        if (mes.getGroup() != null && mes.getGroup().getHash() != null) {
                            mCurrentSelectedPosition = Common.findGroupPos(mes.getGroup().getHash());
                        } else
                            mCurrentSelectedPosition = pos;
                    else
                        mCurrentSelectedPosition = pos;
                    tag = TAG_GRUPO;
                    break;
            }
            // replace swaps whatever is in content_frame for the new fragment. commit() is
            // asynchronous, so the fragment is attached on a later pass of the main thread.
            if (!cancel)
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, currentFragment, tag).commit();
        }
        mDrawerLayout.closeDrawer(mDrawerContent);
        // With a group, its name goes into the custom title view and the toolbar's own title is
        // cleared; without one, the app label is shown.
        if (selectedGroup != null) {
            TextView mTitle = (TextView) mToolbar.findViewById(R.id.title_text);
            mTitle.setText(selectedGroup.getName());
            mToolbar.setTitle("");
        } else
            mToolbar.setTitle(getString(R.string.app_label));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the selection after recreation.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Dispatches drawer clicks by view id: settings goes to position -2, map to -1, and the user
     * row opens the profile activity.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings:
                selectFragment(-2, null);
                break;
            case R.id.map:
                selectFragment(-1, null);
                break;
            case R.id.lin_user:
                FlowController.startActivity(this, FlowController.Activities.profile, false, null, false);
                break;
        }
    }

    /**
     * Fills the drawer header from the stored user entity and does nothing if none is stored. The
     * image is loaded only when a medium thumbnail exists, and any visible value other than the
     * string "true" shows the "off" label.
     */
    private void setUser() {
        if (Common.getStorage().getSerializable("storageUserEntity", null) != null) {
            User u = (User) Common.getStorage().getSerializable("storageUserEntity", null);
            if (u.getImg() != null && !TextUtils.isEmpty(u.getImg().getThumbnails().getMedium()))
                Glide.with(this).load(u.getImg().getThumbnails().getMedium()).into(mImageUser);
            mAliasUser.setText(u.getUserName());
            if (u.getVisible().equals("true")) {
                mVisibilityOn.setVisibility(View.VISIBLE);
                mVisibilityOff.setVisibility(View.GONE);
            } else {
                mVisibilityOn.setVisibility(View.GONE);
                mVisibilityOff.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a new adapter on each call, with this activity as both context and listener, so the
     * rows show exactly the list passed in; a null list leaves the drawer unchanged.
     */
    private void prepareAdapter(ArrayList<GroupMenu> grupos) {
        if (grupos != null) {
            AdapterGroupLatRecycler adapterRecycler = new AdapterGroupLatRecycler(this, this, grupos);
            mRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            mRecycler.setAdapter(adapterRecycler);
            adapterRecycler.notifyDataSetChanged();
        }
    }

    /**
     * Merges each returned group with the cached one that has the same hash, copying the
     * notification count and sound flag so local values survive a refresh. The color is abs(id
     * hashCode) % 24 + 1, which gives 1 to 24; for example, hashCode -50 gives 50 % 24 = 2, so
     * color 3.
     */
    private AbstractConnection.ConnectionListener mUserGroupConnectionListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            ResponseMenu resp = ((ResponseMenu) connection.getResponse());
            if (resp != null) {
                if (resp.getGrupos() != null && resp.getGrupos().size() > 0) {
                    ArrayList<GroupMenu> savedGroups = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
                    ArrayList<Integer> numbers = new ArrayList<>();
                    for (GroupMenu g : resp.getGrupos()) {
                        if (savedGroups != null) {
                            boolean cont = true;
                            int i = 0;
                            while (cont && i < savedGroups.size()) {
                                if (g.getHash().equals(savedGroups.get(i).getHash())) {
                                    g.setColor((Math.abs(g.id().hashCode()) % 24) + 1);
                                    g.setNumNotif(savedGroups.get(i).getNumNotif());
                                    g.setSound(savedGroups.get(i).isSound());
                                    cont = false;
                                    numbers.add(g.getColor());
                                } else {
                                    i++;
                                }
                                if (numbers.size() == 24) {
                                    numbers = new ArrayList<>();
                                }
                            }
                        }
                        g.setColor((Math.abs(g.id().hashCode()) % 24) + 1);
                    }
                    // The cache is replaced before selection and adapter setup, so selectFragment
                    // and later onNavItemSelected index the same new list the adapter shows.
                    Common.getStorage().putSerializable("groups", resp.getGrupos());

                    // When a new chat was requested or a hashChat is stored, the group with that
                    // hash is selected by its index in the response. A null group is passed, so
                    // the toolbar shows the app label.
                    if ((getIntent().getExtras() != null && getIntent().getExtras().getBoolean("newChat", false)) || Common.getStorage().getString("hashChat", null) != null) {
                        int pos = 0;
                        for (GroupMenu group : resp.getGrupos()) {
                            if (group.getHash().equals(Common.getStorage().getString("hashChat", null)))
                                selectFragment(pos, null);
                            pos++;
                        }
                    }

                    prepareAdapter(resp.getGrupos());
                } else {
                    // An empty group list clears the drawer, while a null response leaves the
                    // previous list and cache in place.
                    prepareAdapter(new ArrayList<>());
                }
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {

        }
    };

    /**
     * Back closes an open drawer first, then returns from a group to the map and resets the
     * toolbar, and only on the map falls through to the default behavior.
     */
    @Override
    public void onBackPressed() {
        View drawerLinearLayout = findViewById(R.id.linear);
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(drawerLinearLayout);
        } else if (mCurrentSelectedPosition != -1) {
            selectFragment(-1, null);
            TextView mTitle = (TextView) mToolbar.findViewById(R.id.title_text);
            mTitle.setText("");
            ImageView itemImgTool = (ImageView) mToolbar.findViewById(R.id.group_img_tool);
            mToolbar.setTitle("WelmeRia");
            itemImgTool.setVisibility(View.GONE);
        } else
            super.onBackPressed();
    }

    /**
     * Hides the keyboard only when an input is accepting text. A null current focus makes the
     * token lookup throw, which the catch logs and ignores.
     */
    private void hideSoftKeyBoard() {
        try {
            InputMethodManager imm = (InputMethodManager)
            getSystemService(INPUT_METHOD_SERVICE);
            if (imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            Common.logError("Error WelmeRia", "hideSoftKeyBoard");
        }
    }

    /**
     * Only starts the request; the drawer and the cache are updated when
     * mUserGroupConnectionListener receives the response.
     */
    public void refreshMenu() {
        mUserGroupConnection.request();
    }

    /**
     * Sends the visibility body and arguments to the server. On success, the adapter's current
     * items become the cached "groups", and setGroupMenuVisibilityTime runs when the user is now
     * visible in that group. A failure is only logged.
     */
    @Override
    public void onVisibilityChanged(BodyVisibilityGroup body, ArrayList<Object> arguments, final GroupMenu groupMenu) {
        ConnectionVisibilityAndMap visibilityConnection = new ConnectionVisibilityAndMap(mContext, null, new AbstractConnection.ConnectionListener() {
            @Override
            public void onConnectionComplete(AbstractConnection connection) {
                Common.getStorage().putSerializable("groups", (ArrayList<GroupMenu>) ((AdapterGroupLatRecycler) mRecycler.getAdapter()).mItems);
                if (groupMenu != null && groupMenu.isIamVisible())
                    setGroupMenuVisibilityTime(groupMenu);
            }

            @Override
            public void onConnectionFail(AbstractConnection connection) {
                Common.logDebug("ERROR", "Error");
            }
        }, arguments);
        visibilityConnection.setBody(body);
        visibilityConnection.request();
    }

    /**
     * The position indexes the cached groups, which match the adapter's list because both are set
     * from the same response in the connection listener.
     */
    @Override
    public void onNavItemSelected(int position) {
        ArrayList<GroupMenu> groups = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
        selectFragment(position, groups.get(position));
    }
}
