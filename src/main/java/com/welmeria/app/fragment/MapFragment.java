/*
 * Shows the current user, other users' last positions and points of interest as markers on a
 * Google map, and keeps them up to date while the screen is visible. onCreateView builds the
 * dialogs and checks the location providers, creating the map and POI connections when any
 * provider is on, then asks for the map. onMapReady configures the map and, with fine-location
 * permission, mapIsReady starts fused location updates and the mHandlerTask polling loop. Each fix
 * goes through onLocationChanged, and each map response goes through mConnListener into prepareMap
 * and addPois, with a POI request every fifth response. Markers are tracked by user or POI hash in
 * siteMarkerMap (data) alongside usersMarkers and markerMap (Marker objects), and touches on the
 * wrapper view stop the camera from following the user.
 */
package com.welmeria.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmeria.app.R;
import com.welmeria.app.activity.AddPoiActivity;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.activity.QRCaptureActivity;
import com.welmeria.app.activity.SearchActivity;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionMapa;
import com.welmeria.app.connection.ConnectionPoi;
import com.welmeria.app.connection.ConnectionReenviarConf;
import com.welmeria.app.connection.ConnectionUsersToGroupQR;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.fragment.dialog.AlertDialog;
import com.welmeria.app.geo.GeoUtils;
import com.welmeria.app.model.BodyInvite;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ObjetoPoi;
import com.welmeria.app.model.Poi;
import com.welmeria.app.model.ResponseMapa;
import com.welmeria.app.model.ResponsePoi;
import com.welmeria.app.model.ResponseQR;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.CustomFancyShowcase;
import com.welmeria.app.util.IntentIntegrator;
import com.welmeria.app.util.IntentResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.toptas.fancyshowcase.FocusShape;

public class MapFragment extends Fragment implements OnMapReadyCallback, AlertDialog.OnClickListenerDialogFactory, LocationListener, GeoUtils.OnLocationReverseListener, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener {


    /**
     * Stored in onAttach and used for the MainActivity casts and for the location services, so
     * anything that reads it needs the fragment to be attached first.
     */
    private Context context;
    private View mRootView;
    /**
     * Lazily created by getInstance and then reused, so every caller of getInstance shares one
     * fragment object and the state held in its fields.
     */
    private static MapFragment instance;
    /**
     * Last marker tapped in onMarkerClick. onResume uses it to delete or restyle that marker when
     * another screen leaves the "deletePoi" or "UPDATE_POI" entries in storage.
     */
    private Marker selectedMarker;
    private SupportMapFragment supportMapFragment;
    private GoogleMap mMapa;
    /**
     * Avatar of the current user, set only when the asynchronous load in updateUserImage
     * completes. While it is null, prepareUserPoi draws the default user icon.
     */
    private Bitmap mBitmap;

    /**
     * Delay in milliseconds between runs of mHandlerTask: 1000 * 10 = 10 000 ms.
     */
    private static int INTERVAL = 1000 * 10;

    /**
     * While true, and draggingMap is false, each location update animates the camera to the user.
     * A touch or a POI position passed as an argument clears it, and only the my-position button
     * sets it again.
     */
    private boolean centerInUser = true;
    /**
     * mDialog reports that no location arrived in time, mLocationDialog reports that every
     * provider is off, and mDialogConfirmed reports an unconfirmed e-mail. Each one targets this
     * fragment, so getClickListener picks its button handler by request code.
     */
    private AlertDialog mDialog, mDialogConfirmed, mLocationDialog;
    private ProgressDialog mLoadingDialog;
    /**
     * True until the first fix reaches the branch of onLocationChanged that creates the own
     * marker. That branch then recreates both connections and sends the first map request.
     */
    private boolean mFirst = true;
    /**
     * Hash of a user or POI mapped to the object its marker shows. Info windows, marker clicks and
     * onResume read it by marker tag, so a marker's tag must equal its key here.
     */
    private HashMap<String, ObjetoPoi> siteMarkerMap = new HashMap<String, ObjetoPoi>();
    /**
     * POI hash mapped to its Marker. It is kept apart from usersMarkers so that
     * addPois(ResponsePoi) removes only POI markers.
     */
    private HashMap<String, Marker> markerMap = new HashMap<String, Marker>();
    private User mUser;
    /**
     * Set in getInfoContents when the shown object's name equals the current user's name.
     */
    private boolean myPoi;
    MarkerOptions mMarkerOptions;
    Marker mMarker, mMyMarker;
    /**
     * Data object of the marker in focus. Marker clicks and info windows set it, restart clears
     * it, and the directions button reads its coordinates.
     */
    ObjetoPoi mMarkerActual;
    ConnectionMapa mConn;
    ConnectionPoi mConnPoi;
    ResponseMapa mResp;
    ResponsePoi mRespPois;
    ImageButton mMyLoc, mCheck, mRoutes;
    /**
     * Zoom used only by the my-position button. Automatic recentering uses 15 instead.
     */
    float mZoom = 18.0f;
    /**
     * User hash mapped to its Marker. It is filled by checkMarkerMap and pruned by
     * addPois(ResponseMapa).
     */
    private HashMap<String, Marker> usersMarkers = new HashMap<String, Marker>();
    private boolean mSatellite = false;
    TextView txtName, txtTime;

    /**
     * Request codes. Those given to dialogs select a listener in getClickListener, and the rest
     * identify activity results in onActivityResult.
     */
    private static final int RQ_ALERT_OK = 10;

    /**
     * Counts polling ticks while there is no network. On the sixth tick a request is sent anyway
     * and the count goes back to 1.
     */
    int time = 1;

    /**
     * Counts map responses, starting at -1 before the first one. A POI request is sent when it
     * reads -1 or 6, so POIs reload on the first map response and then on every fifth.
     */
    int contaTime = -1;

    private static final int RQ_LOCATION_RESULT = 3;
    private static final int RQ_TIMEOUT = 5;

    private static final int RQ_ALERT_LOCATION = 4;

    private static final int RQ_CONFIRM = 6;

    private static final int RQ_QRSCANNER = 7;

    private static final int RQ_SEARCH = 8;

    private static final int RQ_TUTORIAL = 303;

    /**
     * DIALOG TUTORIAL
     */
    private AlertDialog tutorialDialog;
    private FloatingActionButton mFabButton;


    /**
     * BOTONES PARA EL TUTORIAL
     */
    CustomFancyShowcase tuto1, tuto2, tuto3, tuto4;
    /**
     * Step counter for tutoClickListener. Each click on a showcase advances it by one.
     */
    int currentTutoCount;

    /**
     * LOCATION
     */
    private LatLng myLocation;
    /**
     * Position to focus instead of the user. It comes from the "poiPosition" argument and is later
     * overwritten by the position of any info window that is clicked.
     */
    private LatLng mPoiPos;
    /**
     * Returns the shared instance and creates it on the first call only.
     */
    public static MapFragment getInstance() {
        if (instance == null)
            instance = new MapFragment();

        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for later casts to MainActivity and for system services used outside the view
        // callbacks.
        this.context = context;
    }


    /**
     * Builds a fresh view and its dialogs, starts the provider check, requests the map
     * asynchronously and returns the view inside a TouchableWrapper that watches for drags.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_map, container, false);
        // A new view brings a new map, so markers of an earlier one are forgotten.
        siteMarkerMap.clear();
        markerMap.clear();
        usersMarkers.clear();

        // Check if there's any incoming arguments
        Bundle bundle = getArguments();

        // Opened on a given POI: the camera should go there, so following the user is switched off
        // from the start. draggingMap stays true until a touch ends and its 20 s delay runs, or
        // until the my-position button is pressed.
        if (bundle != null && bundle.getParcelable("poiPosition") != null) {
            mPoiPos = bundle.getParcelable("poiPosition");

            // Drops the stored copy of the position so that a later opening without arguments does
            // not reuse it.
            Common.getStorage().remove("poiPosition");
            draggingMap = true;
            centerInUser = false;

        }

        // Blocking "getting position" dialog. It is dismissed by the first fix, by map data, by
        // mRunnableLoc, by the location dialog buttons or in onStop.
        mLoadingDialog = new ProgressDialog(getActivity());
        mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLoadingDialog.setMessage(getActivity().getString(R.string.getting_pos));
        mLoadingDialog.setCancelable(false);

        mLocationDialog = AlertDialog.get(getString(R.string.a_gps_off), RQ_ALERT_LOCATION, 1).setPositiveText(getString(R.string.s_title));
        mLocationDialog.setCancelable(false);
        mLocationDialog.setTargetFragment(this, RQ_ALERT_LOCATION);

        mDialog = AlertDialog.get(getString(R.string.a_location_ko), RQ_TIMEOUT, 1).setPositiveText(getString(R.string.s_title));
        mDialog.setCancelable(false);
        mDialog.setTargetFragment(this, RQ_TIMEOUT);

        mDialogConfirmed = AlertDialog.get(getString(R.string.not_confirmed), RQ_CONFIRM, 1)
                .setPositiveText(getString(R.string.possitive))
                .setNegativeText(getString(R.string.confirm));
        mDialogConfirmed.setCancelable(false);
        mDialogConfirmed.setTargetFragment(this, RQ_CONFIRM);

        // Must run after the dialogs above exist, because it may show mLocationDialog at once.
        checkLocationProviders();

        // The map is a child fragment of this layout, so it is looked up in the child fragment
        // manager. onMapReady is called back when it is ready.
        supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        supportMapFragment.getMapAsync(this);

        setHasOptionsMenu(true);

        // Touches reach the wrapper before the map consumes them, which lets dispatchTouchEvent
        // record drags. The wrapper, not mRootView, becomes the fragment's view.
        TouchableWrapper mContainer = new TouchableWrapper(getActivity());
        mContainer.addView(mRootView);

        return mContainer;
    }

    /**
     * Reloads the stored user and starts loading its avatar, then rebuilds the own marker if there
     * is one. The load is asynchronous, so the rebuilt marker may still use the previous or
     * default picture until the next rebuild, for example in prepareMap.
     */
    public void  updateUserImage(){
        mUser = (User) Common.getStorage().getSerializable("storageUserEntity", null);
        if(mUser != null && mUser.getImg() != null){
            ImageLoader.getInstance().loadImage(mUser.getImg().getOriginal(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mBitmap = loadedImage;
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
        // The marker is removed and recreated rather than restyled, because its icon is a bitmap
        // rendered from a view.
        if(mMyMarker!=null){
            mMyMarker.remove();
            addUserPoi();
        }
    }

    /**
     * Applies changes left in storage by the detail screens to the selected marker, then restarts
     * location updates and polling that onStop stopped.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) context).refreshMenu();
        updateUserImage();

        // The flag is cleared only when a selected marker exists, so it stays set if none was
        // selected.
        if (Common.getStorage().getBoolean("deletePoi", false)) {
            if (selectedMarker != null) {
                selectedMarker.remove();
                Common.getStorage().putBoolean("deletePoi", false);
            }
        }

        // An edited POI comes back through storage. Its marker gets the icon for its group's
        // colour, and its entry in siteMarkerMap is replaced.
        if ((Common.getStorage().getSerializable("UPDATE_POI", null) != null) && (selectedMarker != null)) {
            Poi mPoi = (Poi) Common.getStorage().getSerializable("UPDATE_POI", null);
            Common.getStorage().putSerializable("UPDATE_POI", null);
            int resource = Common.getPoiColor(Common.findGroup(mPoi));
            selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(resource));
            selectedMarker.hideInfoWindow();
            // put returns the previous object for the tag, so mMarkerActual ends up holding the
            // POI as it was before the edit.
            mMarkerActual = siteMarkerMap.put(selectedMarker.getTag().toString(), mPoi);
        }

        // On the first resume the map is usually still null, and onMapReady starts things instead.
        // On later resumes this restarts the updates removed in onStop.
        if(mMapa!=null && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED){
            mapIsReady();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops the periodic map polling and the fused location updates so that neither runs while the
     * fragment is not visible.
     */
    @Override
    public void onStop() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }


        mHandlerConn.removeCallbacks(mHandlerTask);
        // onResume requests the updates again through mapIsReady.
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(locationCallback);
        super.onStop();
    }

    /**
     * Buttons are bound through initViews before listeners are set, because restart and
     * onMarkerClick use them. Location work starts here only if fine-location permission is
     * already granted.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMapa = googleMap;
        initViews(mRootView);
        mMapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMapa.getUiSettings().setZoomControlsEnabled(false);
        mMapa.getUiSettings().setCompassEnabled(true);
        mMapa.getUiSettings().setMyLocationButtonEnabled(false);
        mMapa.getUiSettings().setMapToolbarEnabled(false);
        mMapa.setOnMapClickListener(this);
        mMapa.setOnMapLongClickListener(this);
        mMapa.setOnMarkerClickListener(this);
        // getInfoWindow returns null, so the map keeps its default frame and fills it with the
        // view from getInfoContents.
        mMapa.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // Inflates a new view for every info window the map asks for. The text fields are
                // kept in fields, but only this returned view is shown.
                View v = getActivity().getLayoutInflater().inflate(R.layout.info_window_layout, null);
                txtName = (TextView) v.findViewById(R.id.txt_name);
                txtTime = (TextView) v.findViewById(R.id.txt_time);

                // The marker's tag is the hash key. When no data is stored for it, a map request
                // is sent and the window appears with empty text.
                mMarkerActual = siteMarkerMap.get(marker.getTag().toString());

                if (mMarkerActual == null) {
                    mConn.request();
                } else {
                    // Only a type-0 object whose name matches the current user differs from the
                    // other paths: if it is a User, the current device time is shown instead of
                    // its extra1 value.
                    if (mMarkerActual.type() == 0) {

                        myPoi = mMarkerActual.name().equals(mUser.getUserName());

                        if (!myPoi) {
                            txtName.setText(mMarkerActual.name());
                            if (mMarkerActual instanceof User) {
                                txtTime.setText(Common.formatServerTime(mMarkerActual.extra1(), false));
                            } else {
                                // Text longer than 25 characters is cut to its first 23 and
                                // followed by "...". For example, 30 characters become 26.
                                if (mMarkerActual.extra1() != null && mMarkerActual.extra1().length() > 25) {
                                    txtTime.setText(mMarkerActual.extra1().substring(0, 23) + "...");
                                } else {
                                    txtTime.setText(mMarkerActual.extra1());
                                }
                            }
                        } else {
                            txtName.setText(mMarkerActual.name());

                            if (mMarkerActual instanceof User) {
                                // Builds a timestamp from the device clock with unpadded fields
                                // and a "T " separator, then formats it the same way as server
                                // times.
                                Calendar c = Calendar.getInstance();

                                String date = Common.formatServerTime(String.valueOf(c.get(Calendar.YEAR)) + "-"
                                        + String.valueOf((c.get(Calendar.MONTH) + 1)) + "-"
                                        + String.valueOf(c.get(Calendar.DATE)) + "T "
                                        + String.valueOf(c.get(Calendar.HOUR_OF_DAY)) + ":"
                                        + String.valueOf(c.get(Calendar.MINUTE)) + ":"
                                        + String.valueOf(c.get(Calendar.SECOND)), false);
                                txtTime.setText(date);
                            } else {
                                if (mMarkerActual.extra1() != null && mMarkerActual.extra1().length() > 25) {
                                    txtTime.setText(mMarkerActual.extra1().substring(0, 23) + "...");
                                } else {
                                    txtTime.setText(mMarkerActual.extra1());
                                }
                            }
                        }
                    } else {
                        txtName.setText(mMarkerActual.name());

                        if (mMarkerActual instanceof User) {
                            txtTime.setText(Common.formatServerTime(mMarkerActual.extra1(), false));
                        } else {
                            if (mMarkerActual.extra1() != null && mMarkerActual.extra1().length() > 25) {
                                txtTime.setText(mMarkerActual.extra1().substring(0, 23) + "...");
                            } else {
                                txtTime.setText(mMarkerActual.extra1());
                            }
                        }
                    }
                }
                return v;
            }
        });
        mMapa.setOnInfoWindowClickListener(this);

        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
            mapIsReady();
        }
    }

    /**
     * Feeds the last GPS fix into onLocationChanged, subscribes to fused updates, centres the
     * camera if a position is known and runs the polling task once, after which it reschedules
     * itself. It is called only after fine-location permission has been checked.
     */
    public void mapIsReady() {

        // Get user last known position
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A cached GPS fix lets the own marker appear before the first fused update. It is null
        // when the provider has none.
        Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (l != null) {
            onLocationChanged(l);
        }

        // Update user location on map
        LocationRequest locationRequest = new LocationRequest();
        // Updates every 10 s at high accuracy, and no more often than every 5 s even if other apps
        // request faster ones.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        // Asks the settings client to check the device settings against this request before
        // updates are requested.
        SettingsClient client = LocationServices.getSettingsClient(context);
        client.checkLocationSettings(builder.build());

        // Create a location requests AND execute location callback
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        // Callbacks run on the looper of the calling thread, which is the main thread in the
        // lifecycle callbacks. onStop removes this same callback object.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());


        // Jumps first and then animates, so the zoom to 15 starts from the target point. The
        // argument POI takes priority over the user.
        if (myLocation != null) {
            if (mPoiPos != null) {
                mMapa.moveCamera(CameraUpdateFactory.newLatLng(mPoiPos));
                mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(mPoiPos, 15f));
            } else {
                mMapa.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
                mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15f));
            }
        }
        // Runs at once; the task then posts itself every INTERVAL until onStop removes it.
        mHandlerTask.run();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map, menu);
    }

    /**
     * Handles the search, QR, refresh and call menu items. Only search reports the item as
     * handled; the others fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.search) {

            Bundle extras = new Bundle();
            // myLocation may still be null here, in which case the search screen receives a null
            // extra.
            extras.putParcelable("extraLatLng", myLocation);
            Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
            searchIntent.putExtras(extras);
            startActivityForResult(searchIntent, RQ_SEARCH);

            return true;
        } else if (id == R.id.qr) {
            Intent qrIntent = new Intent(getContext(), QRCaptureActivity.class);
            startActivityForResult(qrIntent, RQ_QRSCANNER);
        }

        // The refreshing flag ignores further taps for 2 s after one refresh, so repeated taps do
        // not stack requests.
        if(id == R.id.refresh){
            if(!refreshing) {
                refreshing = true;
                refreshData();
                new Handler().postDelayed(() -> refreshing = false, 2000);
            }
        }

        if (id == R.id.call) {
            String number = "";
            // Reads a number saved in the private "data" preferences. When none is stored, it
            // falls back to a fixed number.
            SharedPreferences sp = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
            number = sp.getString("phoneNumber", "");

            if (number.equals("")) {
                number = "112";
                dialPhoneNumber(number);
            } else {
                dialPhoneNumber(number);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123: {
                if (grantResults.length > 0
                        && grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
                }
            }
        }
    }

    /**
     * Binds the map buttons to the shared click listener, offers the tutorial once and then calls
     * setUpMapIfNeeded.
     */
    private void initViews(View v) {
        mMyLoc = (ImageButton) v.findViewById(R.id.my_pos_bt);
        mMyLoc.setOnClickListener(mOnClickListener);
        mCheck = (ImageButton) v.findViewById(R.id.satellite);
        mCheck.setOnClickListener(mOnClickListener);
        mRoutes = (ImageButton) v.findViewById(R.id.directions);
        mRoutes.setOnClickListener(mOnClickListener);
        mFabButton = (FloatingActionButton) mRootView.findViewById(R.id.btnFab);

        // A failure while tinting or binding the floating button is logged, and setup goes on
        // without it.
        try {

            mFabButton.setBackgroundTintList(getResources().getColorStateList(R.color.primaryColor));
            mFabButton.setOnClickListener(mOnClickListener);
        } catch (Exception e) {
            Common.logError("Error Map", "mMapFragment.getMap() is null");
        }

        // The prompt appears only while the tutorial has not been recorded as shown, and only once
        // per fragment instance, because tutorialDialog is then non-null.
        if(!Common.getStorage().getBoolean("TUTO_2_SHOWN", false) && tutorialDialog == null){
            tutorialDialog = AlertDialog.get("\u00BFQuieres ver el tutorial", RQ_TUTORIAL, 1).setPositiveText("S\u00ed").setNegativeText("No");
            tutorialDialog.setCancelable(false);
            tutorialDialog.setTargetFragment(this, RQ_TUTORIAL);
            tutorialDialog.show(getActivity().getSupportFragmentManager(), null);
        }

        setUpMapIfNeeded();
    }

    /**
     * Runs the multi-step showcase. Views and titles are paired by index, so both lists must keep
     * the same order and length, four here.
     */
    private void showTutorial() {
        List<View> viewList = new ArrayList<>();
        // The null entry is paired with the first title, so that step is not tied to any view.
        viewList.add(null);
        viewList.add(mFabButton);
        // Toolbar children are chosen by position, 3 and 4, so a change in the toolbar's child
        // order changes what is highlighted.
        viewList.add(((MainActivity) getActivity()).mToolbar.getChildAt(3));
        viewList.add(((MainActivity) getActivity()).mToolbar.getChildAt(4));

        List<String> titleList = new ArrayList<>();
        titleList.add(getString(R.string.tuto_1_a));
        titleList.add(getString(R.string.tuto_1_b));
        titleList.add(getString(R.string.tuto_1_c));
        titleList.add(getString(R.string.tuto_1_d));

        new CustomFancyShowcase.Builder(getActivity())
                .titles(titleList)
                .focusOnMultiple(viewList)
                .focusShape(FocusShape.CIRCLE)
                .enterAnimation(null)
                .exitAnimation(null)
                .tag("TUTO_2_SHOWN")
                .build()
                .show();
    }

    /**
     * Either shows the providers-off dialog or creates the connections and schedules mRunnableLoc.
     * It runs from onCreateView and again after returning from the system location settings.
     */
    private void checkLocationProviders() {
        LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);


        boolean gpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With both GPS and network off, no connection is created here. A failure to show the
        // dialog falls back to checking again in 30 s through mRunnableLoc.
        if (!gpsEnabled && !networkEnabled) {
            try {
                if (!mLocationDialog.isAdded()) {
                    mLocationDialog.show(getActivity().getSupportFragmentManager(), "");
                }
            } catch (Exception e) {
                mHandlerLoc.postDelayed(mRunnableLoc, 30000);
            }
        } else {

            // Connections are created only when some provider is on. Otherwise onLocationChanged
            // creates both on the first fix.
            mConn = new ConnectionMapa(getActivity(), null, mConnListener);
            mConnPoi = new ConnectionPoi(getActivity(), null, mConnPoiListener);
            // After 12 s, mRunnableLoc shows the timeout dialog if still no position has arrived,
            // or dismisses the loading dialog otherwise.
            mHandlerLoc.postDelayed(mRunnableLoc, 12000);
        }
    }


    /**
     * Acts only while mMapa is null and fine-location permission is not granted. It then looks the
     * map up in the activity's fragment manager and requests it again. Reached from onMapReady,
     * mMapa is already set, so it does nothing.
     */
    private void setUpMapIfNeeded() {
        if (mMapa != null) {
        } else {
            if (PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PermissionChecker.PERMISSION_GRANTED) {
                supportMapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
                supportMapFragment.getMapAsync(this);
                if (mMapa != null) {
                    mMapa.setMyLocationEnabled(true);
                }
            }
        }
    }

    /**
     * Opens the screen that matches the object behind the clicked info window. A tag without
     * stored data fails both instanceof checks, so nothing opens.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {


        // Remembers the marker's position, so later fixes and mapIsReady will focus it instead of
        // the user.
        mPoiPos = marker.getPosition();

        if (siteMarkerMap.get(marker.getTag().toString()) instanceof Poi) {
            Poi site = (Poi) siteMarkerMap.get(marker.getTag().toString());
            if (site != null) {
                Bundle extras = new Bundle();
                extras.putSerializable("poi", site);
                FlowController.startActivity(getActivity(), FlowController.Activities.detail_poi, false, extras, false);
            }
        } else if (siteMarkerMap.get(marker.getTag().toString()) instanceof User) {
            User user = (User) siteMarkerMap.get(marker.getTag().toString());
            if (user != null) {
                // The user's own marker opens the profile. Any other user opens the user detail
                // screen with "fromMap" set.
                if (user.getHash().equals(Common.getStorage().getString("storageUserHash", ""))) {
                    FlowController.startActivity(getActivity(), FlowController.Activities.profile, false, null, false);
                } else {
                    Bundle extras = new Bundle();
                    extras.putSerializable("extraUser", user);
                    extras.putBoolean("fromMap", true);
                    FlowController.startActivity(getActivity(), FlowController.Activities.user_detail, false, extras, false);
                }
            }
        }
    }


    /**
     * Dispatches results of screens started here by request code. Several branches do not check
     * the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Returning from the system location settings repeats the provider check. With a
            // provider on, this creates new connections and a new 12 s check.
            case RQ_LOCATION_RESULT:
                checkLocationProviders();
                break;
            case RQ_QRSCANNER:
                if (resultCode == Activity.RESULT_OK) {
                    String res = data.getStringExtra("QR_DATA");
                    ((MainActivity) getActivity()).refreshMenu();
                }
                break;
            // Results of the scanner from IntentIntegrator are parsed and handed to handleResult,
            // which may be given null.
            case IntentIntegrator.REQUEST_CODE:
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                handleResult(scanResult);
                break;
            // Request code 2606 is the one used by onMapLongClick for the add-POI screen. POIs
            // reload whatever the result was, so a new one shows up at once.
            case 2606:
                mConnPoi.request();
                break;
            case RQ_SEARCH:
                if (resultCode == Activity.RESULT_OK) {
                    String res = data.getStringExtra("QR_DATA");
                    ((MainActivity) getActivity()).refreshMenu();
                }
                break;

        }
    }

    /**
     * Treats the last path segment of the scanned URI as a group hash. When nothing was read, a
     * short toast is shown instead.
     */
    private void handleResult(IntentResult scanResult) {
        if (scanResult != null) {
            // handle scan result
            Uri scannedUri = Uri.parse(scanResult.getContents());
            String groupHash = scannedUri.getLastPathSegment();
            addUserToGroup(groupHash);
        } else {
            Toast.makeText(getContext(), "No se ha le\u00eddo nada", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the group chat for a scanned group hash, joining the group first when the user is not
     * yet a member.
     */
    private void addUserToGroup(String mGroupHash) {
        String mGroupName = "";
        boolean member = false;
        // Membership is decided by the groups cached in storage. When hashes repeat, the name of
        // the last match wins.
        ArrayList<GroupMenu> groups = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
        if (groups != null) {
            for (GroupMenu gr : groups) {
                if (gr.getHash().equals(mGroupHash)) {
                    member = true;
                    mGroupName = gr.getName();
                }
            }
        }

        // Known group: its hash and name are stored for the chat screen and fragment 0 is
        // selected.
        if (member) {
            Common.getStorage().putString("hashChat", mGroupHash);
            Common.getStorage().putString("nameChat", mGroupName);

            ((MainActivity) getActivity()).selectFragment(0, null);

        } else {
            // Unknown group: a join request carries an invite body with the user's e-mail, and the
            // chat opens only if the response contains a group.
            ConnectionUsersToGroupQR conn = new ConnectionUsersToGroupQR(getContext(), null, new AbstractConnection.ConnectionListener() {
                @Override
                public void onConnectionComplete(AbstractConnection connection) {
                    ResponseQR resp = (ResponseQR) connection.getResponse();
                    if (resp != null && resp.getGroup() != null) {
                        Common.getStorage().putString("hashChat", resp.getGroup().getHash());
                        Common.getStorage().putString("nameChat", resp.getGroup().getName());

                        ((MainActivity) getActivity()).selectFragment(0, null);
                        ((MainActivity) getActivity()).refreshMenu();
                    }
                }

                @Override
                public void onConnectionFail(AbstractConnection connection) {
                }
            }, mGroupHash);
            // Without a stored user the request is never sent, so scanning does nothing in that
            // case.
            User us = (User) Common.getStorage().getSerializable("storageUserEntity", null);
            if (us != null) {
                BodyInvite body = new BodyInvite();
                body.setInvite("true");
                body.setMail(us.getEmail());
                conn.setBodyInvite(body);
                conn.request();
            }
        }
    }

    /**
     * Handles the map buttons that share mOnClickListener.
     */
    public void onClickB(View v) {
        switch (v.getId()) {
            case R.id.directions:
                // Opens directions to the focused object. If that throws, for instance because
                // mMarkerActual is null, the user's own position is used as destination instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + mMarkerActual.xCoord() + "," + mMarkerActual.yCoord()));
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + myLocation.latitude + "," + myLocation.longitude));
                    startActivity(intent);

                }
                break;
            case R.id.my_pos_bt:

                // Animates to the user at mZoom (18) and turns following back on, so later fixes
                // recentre the camera again.
                if (myLocation != null) {
                    mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                            myLocation.latitude, myLocation.longitude), mZoom));
                    draggingMap = false;
                    centerInUser = true;
                } else {
                    AlertDialog.get(getString(R.string.a_location_ko), 0, 0).show(getActivity().getSupportFragmentManager(), null);
                }

                break;
            case R.id.satellite:
                // Toggles between satellite and normal map, and swaps the button icon to match the
                // mode now shown.
                if (!mSatellite) {
                    mMapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    mCheck.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_satelite));
                    mSatellite = true;
                } else {
                    mMapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mCheck.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_relieve));
                    mSatellite = false;
                }
                break;
            case R.id.btnFab:
                // Creating a group needs a user with a confirmed e-mail. Otherwise the
                // confirmation dialog is shown, unless it is already visible.
                if (mUser == null || TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                    try {
                        if (!mDialogConfirmed.isVisible()) {
                            mDialogConfirmed.show(getActivity().getSupportFragmentManager(), "");
                        }
                    } catch (Exception e) {
                        Common.logDebug("WelmeRia", "Dialog already added");
                    }
                } else {
                    FlowController.startActivity(getActivity(), FlowController.Activities.create_group, false, null, false);
                }
                break;
        }
    }

    /**
     * Gives an AlertDialog the listener for its request code. The timeout and providers-off
     * dialogs share one handler, and an unknown code returns null.
     */
    @Override
    public View.OnClickListener getClickListener(AlertDialog dialog) {
        View.OnClickListener retVal = null;

        switch (dialog.getRequestCode()) {
            case RQ_TIMEOUT:
                retVal = mLocationListener;
                break;
            case RQ_ALERT_LOCATION:
                retVal = mLocationListener;
                break;
            case RQ_ALERT_OK:
                retVal = mAlertOkListener;
                break;
            case RQ_CONFIRM:
                retVal = mConfirmListener;
                break;
            case RQ_TUTORIAL:
                retVal = mTutorialListener;
                break;
        }

        return retVal;
    }


    /**
     * Declining sets all three tutorial flags, so none of those tutorials is offered again.
     * Accepting starts the showcase and does not dismiss the dialog here.
     */
    private View.OnClickListener mTutorialListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.negative:
                    Common.getStorage().putBoolean("TUTO_1_SHOWN", true);
                    Common.getStorage().putBoolean("TUTO_2_SHOWN", true);
                    Common.getStorage().putBoolean("TUTO_3_SHOWN", true);

                    tutorialDialog.dismiss();
                    break;
                case R.id.possitive:
                    showTutorial();
                    break;
            }
        }
    };

    /**
     * Finishes the hosting activity.
     */
    private View.OnClickListener mAlertOkListener = view -> getActivity().finish();

    /**
     * Both buttons close the loading dialog and mDialog. Positive then opens the system location
     * settings, and its result code RQ_LOCATION_RESULT makes onActivityResult check the providers
     * again.
     */
    private View.OnClickListener mLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.negative:
                    try {
                        mLoadingDialog.dismiss();
                        if (mDialog != null && (mDialog.isVisible() || mDialog.getShowsDialog())) {
                            mDialog.dismiss();
                        }
                    } catch (Exception e) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    break;
                case R.id.possitive:
                    try {
                        mLoadingDialog.dismiss();
                        mDialog.dismiss();
                    } catch (Exception e) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, RQ_LOCATION_RESULT);
                    break;
            }
        }
    };

    /**
     * Negative asks the server to resend the confirmation e-mail for the current user and shows a
     * toast on success. Positive only closes the dialog. Failures are caught and logged.
     */
    private View.OnClickListener mConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.negative:
                    //Re-enviar correo confirmacion
                    try{
                        ConnectionReenviarConf conn = new ConnectionReenviarConf(getActivity(), null, new AbstractConnection.ConnectionListener() {
                            @Override
                            public void onConnectionFail(AbstractConnection connection) {

                            }

                            @Override
                            public void onConnectionComplete(AbstractConnection connection) {
                                Toast.makeText(getActivity(), getString(R.string.reenvio), Toast.LENGTH_SHORT).show();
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

    /**
     * Receives every fix, both the cached one and the fused updates. It moves or creates the own
     * marker and, on the first fix, starts the server data flow.
     */
    @Override
    public void onLocationChanged(Location location) {

        // Stored for the whole fragment: search, directions, the my-position button and addUserPoi
        // read it.
        myLocation = new LatLng(location.getLatitude(), location.getLongitude());
        Log.d("LOCATION_UPDATE", "NEW LOCATION UPDATE");
        // The marker already exists, so it is moved. The camera follows only while the user is not
        // dragging and following is on.
        if (mMyMarker != null && mMyMarker.isVisible()) {
            mMyMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            if(!draggingMap && centerInUser){
                mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15f));
            }
        } else {
            // No visible own marker, either on the first fix or after it was removed, so a new one
            // is created at this fix.
            addUserPoi();

            // Recentres on the user only when nothing is focused, no POI position is set and no
            // drag is in progress.
            if (mMarkerActual == null && mPoiPos == null && !draggingMap) {
                mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15f));
            }


            // The first fix always recentres, on mPoiPos if set, even while dragging. The
            // connections created next replace any made in checkLocationProviders.
            if (mFirst) {
                if (mPoiPos != null) {
                    mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(mPoiPos, 15f));
                } else {
                    mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15f));
                }

                mFirst = false;
                try {
                    mConn = new ConnectionMapa(getActivity(), null, mConnListener);
                    mConnPoi = new ConnectionPoi(getActivity(), null, mConnPoiListener);
                    // Stamping lastTime makes mHandlerTask skip its own request for the next 10 s,
                    // so it does not duplicate the request sent here.
                    Common.getStorage().putLong("lastTime", Calendar.getInstance().getTimeInMillis());
                    mConn.request();
                } catch (Exception e) {
                    Log.e("Error anonymous", "Error conexion");
                }
            }

            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }
    }

    /**
     * When reverse geocoding returns at least one address, a position is known, so the timeout
     * dialog is closed.
     */
    @Override
    public void onResult(List<Address> addresses, Object tag) {

        if (addresses != null && addresses.size() > 0) {
            if (mDialog != null && mDialog.isVisible()) {
                mDialog.dismiss();
            }
        }
    }

    @Override
    public void onError(Exception e, Object tag) {

    }

    /**
     * Applies the latest map response: clears the selection, updates user markers, rebuilds the
     * own marker and closes the waiting dialogs. It runs after every map response.
     */
    public void prepareMap() {
        // Only a response with a users list is applied. restart runs on each such response, hiding
        // the directions button and clearing the focused object.
        if (mResp != null && mResp.getUsuarios() != null) {
            restart();
            mMarkerActual = null;
            addPois(mResp);
        }

        if (siteMarkerMap == null) {
            siteMarkerMap = new HashMap<String, ObjetoPoi>();
        }



        // The own marker is removed and recreated at the last fix so that its icon reflects the
        // current avatar and groups.
        if (myLocation != null) {
            if (mMyMarker != null && mMyMarker.isVisible()) {
                mMyMarker.remove();
            }
            addUserPoi();
        }

        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        if (mDialog != null && mDialog.isVisible()) {
            mDialog.dismiss();
        }
    }


    /**
     * Updates user markers from a map response. Stale markers are removed first, then each user
     * with a position is added or moved.
     */
    private void addPois(ResponseMapa resp) {

        try {
            mLoadingDialog.dismiss();
        } catch (Exception e) {
            Common.logError("Error Dialog", "Problems with dismissing " + e);
        }

        // A null or empty users list removes every user marker (the else branch below).
        if (resp.getUsuarios() != null && !resp.getUsuarios().isEmpty()) {
            // Keys are collected and removed afterwards; removing entries from usersMarkers while
            // iterating its entry set would throw a ConcurrentModificationException.
            Iterator it = usersMarkers.entrySet().iterator();
            List<String> keysToDelete = new ArrayList<>();

            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                boolean found = false;
                boolean changed = false;
                for (User user : resp.getUsuarios()) {
                    if (pair.getKey().equals(user.getHash())) {

                        found = true;
                    }
                    // A user whose new data is not equal to the stored object is removed as well,
                    // so it is added again below with a freshly rendered icon.
                    if (pair.getKey().equals(user.getHash()) && !siteMarkerMap.get(pair.getKey().toString()).equals(user)) {
                        changed = true;
                    }
                }
                if (!found || changed) {
                    keysToDelete.add((String) pair.getKey());
                }
            }

            for (String keys : keysToDelete) {
                usersMarkers.get(keys).remove();
                usersMarkers.remove(keys);
                siteMarkerMap.remove(keys);
            }


            // Users without a last position get no marker.
            for (User user : resp.getUsuarios()) {
                boolean anon = false;
                if (user.getLastPosition() != null) {
                    // Anonymous users, whose flag is the string "true", get a group-coloured
                    // anonymous icon and no picture.
                    if (user.getIsAnonymous() != null && user.getIsAnonymous().equals("true")) {
                        View marker = prepareUserAnonymousPoi(user);
                        mMarkerOptions = new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), marker)))
                                .alpha(1f)
                                .position(
                                        new LatLng(
                                                Double.parseDouble(user.getLastPosition().getCoordinates()
                                                        .get(0)),
                                                Double.parseDouble(user.getLastPosition().getCoordinates()
                                                        .get(1))));
                        checkMarkerMap(mMarkerOptions, user);
                        anon = true;
                    }

                    // Others get their avatar scaled to 50×50, loaded asynchronously, so their
                    // markers are added only when the load finishes. A failed load uses the
                    // default user icon, and a cancelled one adds no marker in this round.
                    if (!anon) {
                        if (user.getImg() == null) {
                            Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_user);
                            addUser(user, bitmap);
                        } else {
                            ImageLoader.getInstance().loadImage(user.getImg().getOriginal(), new ImageSize(50, 50), new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_user);
                                    addUser(user, bitmap);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    addUser(user, loadedImage);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });
                        }

                    }
                }
            }
        } else {
            if (!usersMarkers.isEmpty()) {
                Iterator it = usersMarkers.entrySet().iterator();
                List<String> keysToDelete = new ArrayList<>();

                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    keysToDelete.add((String) pair.getKey());
                }

                for (String keys : keysToDelete) {
                    usersMarkers.get(keys).remove();
                    usersMarkers.remove(keys);
                    siteMarkerMap.remove(keys);
                }
            }
        }
    }

    /**
     * Renders the marker view to a bitmap and places it at the user's last position, index 0 as
     * latitude and 1 as longitude. Any failure, such as unparsable coordinates, is logged and no
     * marker is added.
     */
    private void addUser(User user, Bitmap bitmap) {
        try {
            View marker = prepareUserPoi(user, bitmap);
            mMarkerOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), marker)))
                    .alpha(1f)
                    .position(
                            new LatLng(Double.parseDouble(user.getLastPosition().getCoordinates()
                                    .get(0)),
                                    Double.parseDouble(user.getLastPosition().getCoordinates()
                                            .get(1))));
            checkMarkerMap(mMarkerOptions, user);
        } catch (Exception e) {
            Common.logError("Error", "" + e);
        }

    }

    /**
     * Creates the own marker at myLocation from the current user and avatar. It is tagged with the
     * user's hash but is not stored in any of the maps, and a failure is only logged.
     */
    public void addUserPoi() {
        try {
            View marker = prepareUserPoi(mUser, mBitmap);
            mMyMarker = mMapa.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), marker)))
                    .alpha(1f)
                    .position(myLocation));


            if (siteMarkerMap == null) {
                siteMarkerMap = new HashMap<String, ObjetoPoi>();
            }

            mMyMarker.setTag(mUser.getHash());
        } catch (Exception e) {
            Common.logError("Error", "" + e);
        }
    }



    /**
     * Inflates the marker layout with the given picture and a background. Any exception, for
     * instance from a null user, is logged and finishes the hosting activity.
     */
    private View prepareUserPoi(User user, Bitmap bitmap) {
        View marker = null;
        try {
            // No picture yet falls back to the default user icon.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_user);
            }
            Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types

            // A mutable ARGB_8888 copy is needed because a Canvas can only draw into a mutable
            // bitmap.
            Bitmap bmp = bitmap.copy(conf, true);

            Canvas canvas = new Canvas(bmp);


            marker = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker, null);
            LinearLayout lin = (LinearLayout) marker.findViewById(R.id.lin_marker);
            ImageView img = (ImageView) marker.findViewById(R.id.img_marker);

            if (getActivity() != null) {
                // Other users with groups take the colour of their first group. The own user, or a
                // user with no groups, gets the default background.
                if (user.getGroups() != null && !user.getHash().equals(mUser.getHash())) {
                    Drawable d = Common.getColor(getActivity(), user.getGroups().get(0));
                    // Positions judged old by Common.oldPosition are faded: drawable alpha 90 of
                    // 255 and image at 0.9, against 250 and 1 for recent ones.
                    if (Common.oldPosition(user)) {
                        d.setAlpha(90);
                        img.setAlpha(0.9f);
                    } else {
                        d.setAlpha(250);
                        img.setAlpha(1f);
                    }
                    lin.setBackground(d);
                } else {
                    lin.setBackground(ContextCompat.getDrawable(getActivity(), R.mipmap.poi_user_0));
                }
            }

            img.setImageBitmap(bitmap);

            Paint color = new Paint();
            color.setTextSize(12);
            color.setColor(Color.BLACK);

            canvas.drawBitmap(bmp, 0, 0, color);

        } catch (Exception e) {
            Common.logError("Error", "" + e);
            getActivity().finish();
        }

        return marker;
    }

    /**
     * Inflates the anonymous marker layout. For other users with groups, the image is replaced by
     * the colour of their first valid group; otherwise the layout's own image stays.
     */
    private View prepareUserAnonymousPoi(User user) {
        View marker;

        marker = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_anon_marker, null);

        ImageView img = (ImageView) marker.findViewById(R.id.img_marker);

        if (getActivity() != null && user.getGroups() != null && !user.getHash().equals(mUser.getHash())) {
            String groupHash = Common.getFirstValidGroup(user.getGroups());
            Drawable d = Common.getColorAnon(getActivity(), groupHash);
            if (Common.oldPosition(user)) {
                d.setAlpha(90);
                // ImageView.setAlpha(int) takes a value from 0 to 255, so 90 fades the image like
                // the drawable.
                img.setAlpha(90);
            }
            img.setImageDrawable(d);
        }

        return marker;

    }

    /**
     * Updates POI markers from a POI response: removes those whose hash is gone, then adds or
     * moves the rest. A null or empty list removes every POI marker.
     */
    private void addPois(ResponsePoi resp) {
        try {
            mLoadingDialog.dismiss();
        } catch (Exception e) {
            Common.logError("Error Dialog", "Problems with dismissing " + e);
        }
        if (resp.getPois() != null && !resp.getPois().isEmpty()) {
            Iterator it = markerMap.entrySet().iterator();
            List<String> keysToDelete = new ArrayList<>();

            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                boolean found = false;
                for (Poi poi : resp.getPois()) {
                    if (pair.getKey().equals(poi.getHash())) {
                        found = true;
                    }
                }
                // Only absence counts for POIs; a POI whose data changed keeps its marker and
                // icon, and only its position and stored data are updated.
                if (!found) {
                    keysToDelete.add((String) pair.getKey());
                }

            }

            for (String keys : keysToDelete) {
                markerMap.get(keys).remove();
                markerMap.remove(keys);
                siteMarkerMap.remove(keys);
            }

            for (Poi poi : resp.getPois()) {

                // The icon resource comes from the colour of the POI's group. Coordinates are read
                // as index 0 latitude and index 1 longitude.
                int resource = Common.getPoiColor(Common.findGroup(poi));
                mMarkerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(resource))
                        .alpha(1f)
                        .position(
                                new LatLng(Double.parseDouble(poi.getLoc().get(0)),
                                        Double.parseDouble(poi.getLoc().get(1))));
                checkMarkerMap(mMarkerOptions, poi);
            }
        } else if (!markerMap.isEmpty()) {
            Iterator it = markerMap.entrySet().iterator();
            List<String> keysToDelete = new ArrayList<>();

            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                keysToDelete.add((String) pair.getKey());
            }

            for (String keys : keysToDelete) {
                markerMap.get(keys).remove();
                markerMap.remove(keys);
                siteMarkerMap.remove(keys);
            }
        }
    }

    /**
     * Adds a marker for a hash not seen yet, or moves the existing one and replaces its data. The
     * hash is used both as the marker tag and as the map key.
     */
    private void checkMarkerMap(MarkerOptions key, ObjetoPoi value) {
        String markerTag ;
        if (value instanceof User) {
            markerTag = ((User) value).getHash();
        } else {
            markerTag = ((Poi) value).getHash();
        }

        if (!siteMarkerMap.containsKey(markerTag)) {
            // New marker: tagged with the hash so that click and info-window handlers can find its
            // data, then registered in the map for its type.
            mMarker = mMapa.addMarker(key);
            mMarker.setTag(markerTag);
            siteMarkerMap.put(markerTag, value);

            if (value instanceof User) {
                usersMarkers.put(markerTag, mMarker);

            } else {
                markerMap.put(markerTag, mMarker);
            }
        } else {
            // Known hash: its icon stays as it is, and only the position and the stored object
            // change. Users whose data changed were removed earlier in addPois, so they arrive
            // here as new markers.
            if(value instanceof User){
                usersMarkers.get(markerTag).setPosition(key.getPosition());
                // An open info window is hidden and shown again to follow the moved marker.
                if (usersMarkers.get(markerTag).isInfoWindowShown()) {
                    usersMarkers.get(markerTag).hideInfoWindow();
                    usersMarkers.get(markerTag).showInfoWindow();
                    usersMarkers.get(markerTag).showInfoWindow();
                }
            }else{
                markerMap.get(markerTag).setPosition(key.getPosition());
                if (markerMap.get(markerTag).isInfoWindowShown()) {
                    markerMap.get(markerTag).hideInfoWindow();
                    markerMap.get(markerTag).showInfoWindow();
                }
            }


            siteMarkerMap.put(markerTag, value);
        }
    }

    /**
     * Overload for an already created Marker: it stores the data under the marker's own tag and
     * the marker under the hash in markerMap, or only moves the known marker.
     */
    private void checkMarkerMap(Marker key, ObjetoPoi value) {
        String markerTag;
        if (value instanceof User) {
            markerTag = ((User) value).getHash();
        } else {
            markerTag = ((Poi) value).getHash();
        }

        if (!siteMarkerMap.containsKey(markerTag)) {
            siteMarkerMap.put(key.getTag().toString(), value);
            markerMap.put(markerTag, key);
        } else {
            markerMap.get(markerTag).setPosition(key.getPosition());
        }
    }

    // Long press opens the new POI screen, only for users with a confirmed e-mail
    @Override
    public void onMapLongClick(LatLng latLng) {
        if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
            Bundle extras = new Bundle();
            extras.putParcelable("extraLatLng", latLng);
            Intent addPoiIntent = new Intent(getContext(), AddPoiActivity.class);
            addPoiIntent.putExtras(extras);
            // Request code 2606 makes onActivityResult reload the POIs when the add screen
            // returns.
            startActivityForResult(addPoiIntent, 2606);
        } else {
            mDialogConfirmed.show(getActivity().getSupportFragmentManager(), "");
        }
    }

    /**
     * Both handlers are bound to the thread that constructs the fragment. mHandlerConn drives
     * polling and mHandlerLoc drives the delayed location check.
     */
    private Handler mHandlerConn = new Handler();
    private Handler mHandlerLoc = new Handler();
    /**
     * Polling tick: sends a map request when more than 10 s have passed since lastTime and the app
     * is running. It always posts itself again after INTERVAL, whatever happened.
     */
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {

            Calendar c = Calendar.getInstance();
            long millis = Common.getStorage().getLong("lastTime", 0);
            c.setTimeInMillis(millis);
            Calendar now = Calendar.getInstance();
            // With a network, the request goes out and lastTime is stamped. Without one, lastTime
            // is not stamped, so the counter advances each tick and the request goes out on the
            // sixth tick.
            if (now.getTimeInMillis() - c.getTimeInMillis() > 10000 /*10 seg*/) {
                //more than ten seconds have passed and the application is running
                if (Common.isAppRunning(getActivity())) {
                    try {
                        // Exceptions are caught and logged, including the case where mConn was
                        // never created because no provider was on and no fix had arrived.
                        if (Common.isConnected(getActivity())) {
                            Common.getStorage().putLong("lastTime", now.getTimeInMillis());
                            mConn.request();
                        } else {
                            if (time == 6) {
                                Common.getStorage().putLong("lastTime", now.getTimeInMillis());
                                mConn.request();
                                time = 1;
                            } else {
                                time++;
                            }
                        }
                    } catch (Exception e) {
                        Common.logError("Error", "" + e);
                    }
                }
            }
            mHandlerConn.postDelayed(mHandlerTask, INTERVAL);
        }
    };

    /**
     * Delayed check after 12 s, or 30 s when the providers dialog could not be shown. Without a
     * position it shows the timeout dialog, only while the fragment is attached and the dialog is
     * not already added; otherwise it closes the loading dialog.
     */
    private Runnable mRunnableLoc = new Runnable() {
        @Override
        public void run() {
            if (myLocation == null) {
                try {
                    if (isAdded()) {
                        if (!mDialog.isAdded()) {
                            mDialog.show(getActivity().getSupportFragmentManager(), null);
                        }
                    }
                } catch (Exception e) {
                }
            } else {

                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    try {
                        mLoadingDialog.dismiss();
                    } catch (Exception e) {
                        Common.logError("Location dialog", "Error dismissing dialog after 12 s");
                    }

                }
            }
        }
    };

    /**
     * Renders a view off screen into a bitmap sized to its measured width and height, for use as a
     * marker icon. The context must be an Activity, because its window manager supplies the screen
     * metrics.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Raw screen pixel counts are passed as measure specs; their mode bits are zero, so the
        // view is measured as UNSPECIFIED and takes its wrap-content size.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Posts draggingRunnable, which clears draggingMap 20 s after a touch ends.
     */
    private Handler myDraggingHandler = new Handler();
    /**
     * Set while a manual refresh is in its 2 s lock-out period.
     */
    private boolean refreshing = false;
    /**
     * True from a touch until 20 s after it ends, and also when the fragment is opened on a POI.
     * While it is set, location updates do not move the camera.
     */
    private boolean draggingMap = false;
    Runnable draggingRunnable = new Runnable() {

        @Override
        public void run() {
                draggingMap = false;
        }
    };

    /**
     * Stores each map response, triggers the POI request on the first and on every fifth response,
     * then calls prepareMap. Failures are ignored.
     */
    private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionFail(AbstractConnection connection) {
        }

        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            try {
                mResp = (ResponseMapa) connection.getResponse();
                // Trace: -1 triggers a request and becomes 1, then 2 after the increment; later
                // responses raise it to 6; the sixth response triggers again and resets it to 2.
                // POIs therefore reload every fifth map response.
                if(contaTime == -1 || contaTime == 6){
                    contaTime = 1;
                    Log.d("CONNECTION","POI REQUEST");
                    mConnPoi.request();
                }
                contaTime++;
                prepareMap();
            } catch (Exception e) {
            }
        }
    };

    private AbstractConnection.ConnectionListener mConnPoiListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionFail(AbstractConnection connection) {

        }

        // A null POI response leaves the POI markers unchanged.
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            mRespPois = (ResponsePoi) connection.getResponse();
            if (mRespPois != null)
                addPois(mRespPois);
        }
    };

    /**
     * Forwards only the newest location of each batch to onLocationChanged.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            onLocationChanged(locationResult.getLastLocation());
        }
    };

    private static final String PACKAGE_NAME = "com.google.android.gms.location.sample.locationupdatesforegroundservice";
    static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";
    static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";
    protected Location mCurrentLocation;

    /**
     * Shared by every map button and delegates to onClickB, which switches on the view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickB(v);
        }
    };

    /**
     * Only logs the error code of a failed Google API client connection.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("welmeria", "Connection failed: ConnectionResult.getErrorCode() = "
                + connectionResult.getErrorCode());
    }

    /**
     * Tapping empty map clears the selection. It throws and is logged if the buttons are not yet
     * bound.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        try {
            restart();
        } catch (Exception e) {
            Log.e("WelmeRia", "map not ready " + e);
        }
    }


    /**
     * Hides the directions button, shows the my-position button and clears the focused object.
     */
    private void restart() {
        if(mRoutes !=null)
        mRoutes.setVisibility(View.GONE);
        mMyLoc.setVisibility(View.VISIBLE);
        mMarkerActual = null;
    }


    /**
     * Selects the tapped marker, shows its info window when allowed, and moves the camera so the
     * marker sits 100 px below the centre.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        selectedMarker = marker;

        final Projection projection = mMapa.getProjection();
        final LatLng markerLatLng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
        final Point markerScreenPosition = projection.toScreenLocation(markerLatLng);

        // The screen point 100 px above the marker becomes the new camera centre, which leaves
        // room above the marker for its info window.
        final Point pointHalfScreenAbove = new Point(markerScreenPosition.x, markerScreenPosition.y - 100);
        final LatLng aboveMarkerLatLng = projection.fromScreenLocation(pointHalfScreenAbove);

        mMarkerActual = siteMarkerMap.get(marker.getTag().toString());


        // A user's info window opens only when extra3() is the string "false". Other objects open
        // one whenever data is stored for the tag.
        if (mMarkerActual instanceof User) {
            if (mMarkerActual.extra3() != null && mMarkerActual.extra3().equals("false")) {
                marker.showInfoWindow();
            }
        } else {
            if (mMarkerActual != null) {
                marker.showInfoWindow();
            }
        }


        CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLng(aboveMarkerLatLng);
        mMapa.moveCamera(mCameraUpdate);


        mRoutes.setVisibility(View.VISIBLE);

        // Returning true tells the map the click is handled, so it does not apply its default
        // centring and info-window behaviour.
        return true;
    }

    /**
     * Sends both requests at once, outside the polling schedule, and refreshes the activity menu
     * even when no connection exists.
     */
    public void refreshData() {
        // No connection exists before the first fix when every provider was off.
        if (mConn != null) {
            mConn.request();
            mConnPoi.request();
        }
        ((MainActivity) getActivity()).refreshMenu();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call. Nothing
     * happens when no app can handle it.
     */
    public void dialPhoneNumber(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    //region Tutorial stuff

    private View.OnClickListener tutoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each click moves one step. Steps 2 to 4 remove the current showcase and show the
            // next one 500 ms later, anchored on the floating button and on toolbar children 3 and
            // 4; step 5 ends the tutorial and records it as shown. Other counts do nothing.
            currentTutoCount++;

            switch (currentTutoCount) {
                case 2:
                    tuto1.removeView();
                    mFabButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tuto2.show();
                            tuto2.getContainerView().setOnClickListener(tutoClickListener);
                        }
                    }, 500);
                    break;
                case 3:
                    tuto2.removeView();
                    ((MainActivity) getActivity()).mToolbar.getChildAt(3).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tuto3.show();
                            tuto3.getContainerView().setOnClickListener(tutoClickListener);
                        }
                    }, 500);
                    break;
                case 4:
                    tuto3.removeView();
                    ((MainActivity) getActivity()).mToolbar.getChildAt(4).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tuto4.show();
                            tuto4.getContainerView().setOnClickListener(tutoClickListener);
                        }
                    }, 500);
                    break;
                case 5:
                    tuto4.removeView();
                    Common.getStorage().putBoolean("TUTO_2_SHOWN", true);
                    break;

            }
        }
    };

    //endregion

    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        /**
         * A touch down marks the map as dragged, stops following and cancels any pending reset.
         * The reset clears only draggingMap, so following stays off until the my-position button
         * is used. The event is then passed on so the map still receives it.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    draggingMap = true;
                    centerInUser=false;
                    myDraggingHandler.removeCallbacks(draggingRunnable);
                    break;

                case MotionEvent.ACTION_UP:
                    // Stop treating the map as dragged 20 s after the touch ends.
                    myDraggingHandler.postDelayed(draggingRunnable, 20000);
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }

}
