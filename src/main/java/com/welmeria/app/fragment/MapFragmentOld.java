/*
 * Shows a map with the signed-in user's own marker, other users' markers and point-of-interest
 * markers, and keeps them in step with the server and the device location. Location arrives from
 * the fused provider through a GoogleApiClient, or from a local broadcast, and ends up in
 * onLocationChanged, which moves the own marker and may re-center the camera. A handler loop
 * (mHandlerTask) requests the user list every INTERVAL ms, and every fifth user response also
 * triggers a POI request. Both responses go through the addPois overloads and checkMarkerMap,
 * which reconcile the markers against three hash-keyed maps that share one key space. Dialogs are
 * tied to this fragment by request code, and getClickListener hands each dialog its button
 * listener.
 */
package com.welmeria.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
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

/**
 * The fragment is its own map, location, GoogleApiClient and dialog listener, so every callback
 * lands on this instance and reads the same fields. The map callbacks only fire once onMapReady
 * has registered them.
 */
public class MapFragmentOld extends Fragment
		implements OnMapReadyCallback, AlertDialog.OnClickListenerDialogFactory, LocationListener, GoogleApiClient.ConnectionCallbacks, GeoUtils.OnLocationReverseListener, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener {

	/**
	 * The inflated layout before it is wrapped in TouchableWrapper; initViews looks up the buttons
	 * in it after the map is ready.
	 */
	private View mRootView;
	protected Location mCurrentLocation;
	/**
	 * The marker most recently created by checkMarkerMap.
	 */
	Marker mMarker;

	private Context context;
	/**
	 * When true, location updates may re-center the camera on the user. Touching the screen or
	 * opening with a poiPosition clears it, and only the my-position button sets it back to true.
	 */
	private boolean centerInUser = true;
	/**
	 * True until the first location that finds no visible own marker. That call performs the
	 * initial camera move and the first user request.
	 */
	private boolean mFirst = true;
	/**
	 * Stays null until checkLocationProviders finds a provider enabled or the first location
	 * arrives. Calls made before then throw and are caught by the callers' try blocks.
	 */
	ConnectionMapa mConn;
	ConnectionPoi mConnPoi;
	private GoogleMap mMapa;
	private AlertDialog mDialog;
	private AlertDialog mDialogConfirmed;
	private ProgressDialog mLoadingDialog;
	private LatLng myLocation;
	private BroadcastReceiver locationReceiver;
	/**
	 * True when the marker whose info window is being built carries the signed-in user's name.
	 */
	private boolean myPoi;
	protected GoogleApiClient mGoogleApiClient;
	private FloatingActionButton mFabButton;
	private User mUser;
	/**
	 * Maps a hash to the model behind the marker tagged with that hash, for both users and POIs.
	 * The info window, marker clicks and reconciliation all read it. Any key in usersMarkers or
	 * markerMap is also a key here, because checkMarkerMap writes both maps together.
	 */
	private HashMap<String, ObjetoPoi> siteMarkerMap = new HashMap<>();
	/**
	 * Maps a hash to its POI marker. User markers are kept separately in usersMarkers, so each
	 * response type reconciles only its own markers.
	 */
	private HashMap<String, Marker> markerMap = new HashMap<>();
	/**
	 * Point the camera goes to instead of the user's position. It comes from the poiPosition
	 * argument or from the last info-window click.
	 */
	private LatLng mPoiPos;
	/**
	 * True from a touch-down until 20 s after the finger lifts. While it is set, location updates
	 * never move the camera.
	 */
	private boolean draggingMap;
	/**
	 * Zoom level used by the my-position button. Automatic centering uses 15 instead.
	 */
	float mZoom = 18;
	TextView txtName, txtTime;

	/**
	 * Maps a user hash to that user's marker. It excludes mMyMarker, which addUserPoi creates on
	 * its own.
	 */
	private HashMap<String, Marker> usersMarkers = new HashMap<>();
	private boolean mSatellite = false;

	/**
	 * Action and extra name of the local broadcast whose Location is forwarded to
	 * onLocationChanged.
	 */
	final static String ACTION_BROADCAST = "com.google.android.gms.location.sample.locationupdatesforegroundservice.broadcast";
	final static String EXTRA_LOCATION = "com.google.android.gms.location.sample.locationupdatesforegroundservice.location";
	private static final String PACKAGE_NAME =
			"com.google.android.gms.location.sample.locationupdatesforegroundservice";

	/**
	 * The latest user-list response, read by prepareMap.
	 */
	ResponseMapa mResp;
	ResponsePoi mRespPois;
	MarkerOptions mMarkerOptions;
	/**
	 * Model of the marker last selected or shown. Null means nothing is selected, and the
	 * directions button falls back to the user's own position.
	 */
	ObjetoPoi mMarkerActual;
	/**
	 * The user's photo, loaded asynchronously by updateUserImage. While it is null, prepareUserPoi
	 * draws the default user icon.
	 */
	private Bitmap mBitmap;
	private AlertDialog mLocationDialog;

	/**
	 * Counts polling ticks while offline. A request goes out on every sixth tick that passes the
	 * 10 s check.
	 */
	int time = 1;
	/**
	 * Counts user-list responses, starting at -1 so that the first response requests POIs. Trace:
	 * -1 becomes 1 then 2; responses 2 to 5 raise it to 6; the sixth response sees 6, requests
	 * POIs and leaves it at 2. POIs are therefore fetched on responses 1, 6, 11 and so on.
	 */
	int contaTime = -1;
	private Handler myDraggingHandler = new Handler();

	/**
	 * Period in ms at which mHandlerTask reposts itself.
	 */
	private static int INTERVAL = 10000;

	/**
	 * First built by createLocationRequest with a 60 s interval, then replaced in initViews with a
	 * 1 s one. startLocationUpdates subscribes with whichever object is current when it runs.
	 */
	protected LocationRequest mLocationRequest;
	/**
	 * The desired interval for location updates. Inexact. Updates may be more or less frequent.
	 */
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000 * 60;

	/**
	 * The fastest rate for active location updates. Updates will never be more frequent
	 * than this value.
	 */
	public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
			UPDATE_INTERVAL_IN_MILLISECONDS / 2;

	/**
	 * Each request code serves as a dialog id for getClickListener, as an activity request code
	 * for onActivityResult, or as both.
	 */
	private static final int RQ_LOCATION_RESULT = 3;
	private static final int RQ_ALERT_LOCATION = 4;
	private static final int RQ_ALERT_OK = 10;
	private static final int RQ_TIMEOUT = 5;
	private static final int RQ_CONFIRM = 6;
	private static final int RQ_QRSCANNER = 7;
	private static final int RQ_SEARCH = 8;
	/**
	 * mHandlerLoc runs mRunnableLoc once per checkLocationProviders call. mHandlerConn carries the
	 * repeating mHandlerTask loop.
	 */
	private Handler mHandlerLoc = new Handler();
	private Handler mHandlerConn = new Handler();

	private SupportMapFragment supportMapFragment;

	/**
	 * mMapFragment and mLatLngBounds are not read in this class; the map is reached through
	 * supportMapFragment and mMapa.
	 */
	SupportMapFragment mMapFragment;
	LatLngBounds mLatLngBounds;

	CustomFancyShowcase tuto1, tuto2, tuto3, tuto4;

	private AlertDialog tutorialDialog;
	private static final int RQ_TUTORIAL = 303;

	ImageButton mMyLoc;
	ImageButton mCheck;
	ImageButton mRoutes;

	/**
	 * The marker last tapped. onResume applies stored delete or update flags to it.
	 */
	private Marker selectedMarker;
	int currentTutoCount;
	/**
	 * The last tapped marker position or long-pressed point. onConnected centers on it in
	 * preference to the device's last location.
	 */
	private LatLng currentPosition;



	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept so that onResume and onPause register and unregister receivers on the same context.
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_map, container, false);

		// A poiPosition argument opens the map on that point and turns off automatic centering on
		// the user from the start.
		Bundle bundle = getArguments();
		if (bundle != null){
			if (bundle.getParcelable("poiPosition") != null) {
				mPoiPos = bundle.getParcelable("poiPosition");
				// This removes the stored copy under the same key; the value read from the bundle
				// is kept in mPoiPos.
				Common.getStorage().remove("poiPosition");
				draggingMap = true;
				centerInUser = false;
			}
		}

		mLoadingDialog = new ProgressDialog(getActivity());
		mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLoadingDialog.setMessage(getActivity().getString(R.string.getting_pos));
		mLoadingDialog.setCancelable(false);

		// Each dialog gets a request code and this fragment as its target. That is how AlertDialog
		// obtains its button listeners from getClickListener.
		mLocationDialog = AlertDialog.get(getString(R.string.a_gps_off), RQ_ALERT_LOCATION, 1).setPositiveText(getString(R.string.s_title));
		mLocationDialog.setCancelable(false);
		mLocationDialog.setTargetFragment(this, RQ_ALERT_LOCATION);

		mDialog = AlertDialog.get(getString(R.string.a_location_ko), RQ_TIMEOUT, 1).setPositiveText(getString(R.string.s_title));
		mDialog.setCancelable(false);
		mDialog.setTargetFragment(this, RQ_TIMEOUT);

		mDialogConfirmed = AlertDialog.get(getString(R.string.not_confirmed), RQ_CONFIRM, 1).setPositiveText(getString(R.string.possitive)).setNegativeText(getString(R.string.confirm));
		mDialogConfirmed.setCancelable(false);
		mDialogConfirmed.setTargetFragment(this, RQ_CONFIRM);


		// Must run after mLocationDialog and mDialog exist, because it may show them. It also
		// creates the two connections when a provider is on.
		checkLocationProviders();

		supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		// The map arrives asynchronously in onMapReady, which builds the buttons. Until then mMapa
		// and the buttons are null.
		supportMapFragment.getMapAsync(this);

		setHasOptionsMenu(true);

		// Only builds the client; onResume decides whether to connect it.
		buildGoogleApiClient();

		// The wrapper becomes the fragment's view, so it sees every touch before the map does and
		// can stop automatic centering.
		TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
		frameLayout.addView(mRootView);
		// Registered and unregistered on LocalBroadcastManager in onResume and onPause. It feeds
		// the broadcast's Location into the same path as fused updates.
		locationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Location location = intent.getParcelableExtra(EXTRA_LOCATION);
				onLocationChanged(location);
			}
		};
		return frameLayout;
	}

	/**
	 * Reloads the stored user and starts an asynchronous photo load into mBitmap. The own marker
	 * is rebuilt at once with whatever mBitmap holds at that moment, so a newly loaded photo shows
	 * only on a later rebuild.
	 */
	public void updateUserImage(){
		mUser = (User) Common.getStorage().getSerializable("storageUserEntity", null);
		if (mUser != null && mUser.getImg() != null) {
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
		// The old marker is removed first because addUserPoi always adds a new one and only
		// replaces the mMyMarker reference.
		if(mMyMarker != null){
			mMyMarker.remove();
			addUserPoi();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		LocalBroadcastManager.getInstance(context).registerReceiver(locationReceiver, new IntentFilter(ACTION_BROADCAST));

		updateUserImage();

		context.registerReceiver(mLocationReceiver, new IntentFilter("welmeria-location-update"));

		// If the client is already connected, only the updates are restarted. Otherwise the client
		// is connected only when neither hashChat nor nameChat is stored; addUserToGroup sets
		// both.
		if(mGoogleApiClient.isConnected()){
			startLocationUpdates();
		}else{
			if(Common.getStorage().getString("hashChat", null) == null && Common.getStorage().getString
					("nameChat", null) == null){
				mGoogleApiClient.connect();
			}
		}

		// mPoiPos wins over the user's position, so returning from a POI detail centers on that
		// POI.
		if(myLocation != null){
			if(mPoiPos != null){
				mMapa.moveCamera(CameraUpdateFactory.newLatLng(mPoiPos));
				mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(mPoiPos, 15));
			}else{
				mMapa.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
				mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
			}
		}

		// A stored deletePoi flag removes the last tapped marker and is reset, so it takes effect
		// once.
		if(Common.getStorage().getBoolean("deletePoi", false) && selectedMarker != null){
			selectedMarker.remove();
			Common.getStorage().putBoolean("deletePoi", false);
		}
		// A stored UPDATE_POI recolors the tapped marker by the POI's group and replaces its model
		// under the marker's tag. put returns the model it replaced, and that old model is what
		// mMarkerActual receives.
		if(Common.getStorage().getSerializable("UPDATE_POI", null) != null && selectedMarker != null){
			Poi mPoi =(Poi) Common.getStorage().getSerializable("UPDATE_POI", null);
			Common.getStorage().putSerializable("UPDATE_POI", null);
			int resource = Common.getPoiColor(Common.findGroup(mPoi));
			selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(resource));
			selectedMarker.hideInfoWindow();
			mMarkerActual = siteMarkerMap.put(selectedMarker.getTag().toString(), mPoi);
		}

        // Runs the first tick now; the runnable then reposts itself every INTERVAL ms until onStop
        // removes it.
        mHandlerTask.run();

	}

	@Override
	public void onPause() {
		// Updates are stopped only when connected, because the fused API needs a connected client.
		super.onPause();
		if (mGoogleApiClient.isConnected()) {
			stopLocationUpdates();
		}
		// Pairs with the registrations in onResume.
		context.unregisterReceiver(mLocationReceiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(locationReceiver);
	}

	@Override
	public void onStop() {
		// Disconnecting here is why onResume has to connect again. Removing mHandlerTask ends the
		// polling loop that onResume started.
		if (mGoogleApiClient.isConnected()) {
			stopLocationUpdates();
			mGoogleApiClient.disconnect();
		}
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		mHandlerConn.removeCallbacks(mHandlerTask);
		super.onStop();
	}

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
		// getInfoWindow returns null, so the map keeps its default frame and fills it with
		// getInfoContents. The contents are rebuilt from siteMarkerMap by the marker's tag each
		// time the window is shown.
		mMapa.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				View v;
				v = getActivity().getLayoutInflater().inflate(R.layout.info_window_layout, null);
				txtName = (TextView) v.findViewById(R.id.txt_name);
				txtTime = (TextView) v.findViewById(R.id.txt_time);
				mMarkerActual = siteMarkerMap.get(marker.getTag().toString());
				// No model under this tag starts a fresh user request, and the window stays empty.
				if (mMarkerActual == null) {
					mConn.request();
				}else{
					// For type 0 models, the signed-in user's own entry shows the current local
					// time instead of extra1. For every model that is not a User, text over 25
					// characters is cut to 23 plus "...", so a 30-character value shows as 26
					// characters.
					if (mMarkerActual.type() == 0) {
						myPoi = mMarkerActual.name().equals(mUser.getUserName());
						if (!myPoi) {
							txtName.setText(mMarkerActual.name());
							if(mMarkerActual instanceof User){
								txtTime.setText(Common.formatServerTime(mMarkerActual.extra1(), false));
							}else{
								if(mMarkerActual.extra1() != null && mMarkerActual.extra1().length() > 25){
									txtTime.setText(mMarkerActual.extra1().substring(0, 23) + "...");
								}else{
									txtTime.setText(mMarkerActual.extra1());
								}
							}
						} else {
							txtName.setText(mMarkerActual.name());
							if(mMarkerActual instanceof User){
								Calendar c = Calendar.getInstance();
								int month = (c.get(Calendar.MONTH) + 1);
								// Builds a timestamp for formatServerTime from the calendar
								// fields. The month is made 1-based by the +1, no field is
								// zero-padded, and a space follows the T.
								String today = c.get(Calendar.YEAR) + "-" + (month) + "-" + c.get(Calendar.DAY_OF_MONTH) + "T " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
								String formatTime = Common.formatServerTime(today, false);
								txtTime.setText(formatTime);
							}else{
								if(mMarkerActual.extra1() != null && mMarkerActual.extra1().length() > 25){
									txtTime.setText(mMarkerActual.extra1().substring(0, 23) + "...");
								}else{
									txtTime.setText(mMarkerActual.extra1());
								}
							}
						}
					} else {
						txtName.setText(mMarkerActual.name());
						if(mMarkerActual instanceof User){
							txtTime.setText(Common.formatServerTime(mMarkerActual.extra1(), false));
						}else{
							if(mMarkerActual.extra1() != null && mMarkerActual.extra1().length() > 25){
								txtTime.setText(mMarkerActual.extra1().substring(0, 23) + "...");
							}else{
								txtTime.setText(mMarkerActual.extra1());
							}
						}
					}
				}
				return v;
			}
		});
		mMapa.setOnInfoWindowClickListener(this);
	}

	/**
	 * Registers this fragment for connection callbacks and failures, then prepares the location
	 * request before any connection exists.
	 */
	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		createLocationRequest();
	}

	protected void createLocationRequest() {
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Normally false here, because connect is called later in onResume.
		if (mGoogleApiClient.isConnected()) {
			startLocationUpdates();
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.menu_map, menu);
	}

	/**
	 * Search passes myLocation, which is null before the first fix. The QR and refresh items fall
	 * through to super and return its result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.search) {
			Bundle extras = new Bundle();
			extras.putParcelable("extraLatLng", myLocation);
			Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
			searchIntent.putExtras(extras);
			startActivityForResult(searchIntent, RQ_SEARCH);
			return true;
		}

		if (id == R.id.qr) {
			Intent intent = new Intent(getContext(), QRCaptureActivity.class);
			startActivityForResult(intent, RQ_QRSCANNER);
		}

		if (id == R.id.refresh) {
			refreshData();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Requests location updates from the FusedLocationApi.
	 */
	protected void startLocationUpdates() {
		// Requests permission when fine location is not granted; otherwise it subscribes this
		// fragment. The answer arrives under request code 123.
		if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
		}else{
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 123: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startLocationUpdates();
				}
			}
		}
	}

	/**
	 * All three buttons share mOnClickListener, which forwards to onClickB.
	 */
	private void initViews(View v) {
		mMyLoc = (ImageButton) v.findViewById(R.id.my_pos_bt);
		mMyLoc.setOnClickListener(mOnClickListener);
		mCheck = (ImageButton) v.findViewById(R.id.satellite);
		mCheck.setOnClickListener(mOnClickListener);
		mRoutes = (ImageButton) v.findViewById(R.id.directions);
		mRoutes.setOnClickListener(mOnClickListener);
		mFabButton = (FloatingActionButton)mRootView.findViewById(R.id.btnFab);
		try {
			mFabButton.setBackgroundTintList(getResources().getColorStateList(R.color.primaryColor));
			mFabButton.setOnClickListener(mOnClickListener);
		} catch (Exception e) {
			Common.logError("Error Map", "mMapFragment.getMap() is null");
		}

		// Offers the tutorial once per install, until TUTO_2_SHOWN is stored. The null check stops
		// a second prompt if the map becomes ready again while this instance is alive.
		if (!Common.getStorage().getBoolean("TUTO_2_SHOWN", false) && tutorialDialog == null) {
			tutorialDialog = AlertDialog.get("¿Quieres ver el tutorial", RQ_TUTORIAL, 1).setPositiveText("Sí").setNegativeText("No");
			tutorialDialog.setCancelable(false);
			tutorialDialog.setTargetFragment(this, RQ_TUTORIAL);
			tutorialDialog.show(getActivity().getSupportFragmentManager(), null);
        }
		setUpMapIfNeeded();
		// Replaces the 60 s request with a 1 s one. An active subscription keeps its old rate
		// until startLocationUpdates runs again.
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setInterval(1000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setFastestInterval(1000);
	}

	/**
	 * Each entry in the focus list pairs with the title at the same index. The leading null gives
	 * the first step no focus target. Toolbar children 3 and 4 depend on the toolbar layout in
	 * MainActivity.
	 */
	private void showTutorial() {
        List<View> viewList = new ArrayList<>();
        viewList.add(null);
        viewList.add(mFabButton);
		viewList.add(((MainActivity) getActivity()).mToolbar.getChildAt(3));
		viewList.add(((MainActivity) getActivity()).mToolbar.getChildAt(4));
		List<String> titleList = new ArrayList<>();
		titleList.add(getString(R.string.tuto_1_a));
		titleList.add(getString(R.string.tuto_1_b));
		titleList.add(getString(R.string.tuto_1_c));
		titleList.add(getString(R.string.tuto_1_d));
		CustomFancyShowcase showcase = new CustomFancyShowcase.Builder(getActivity()).titles(titleList).focusOnMultiple(viewList)
				.focusShape(FocusShape.CIRCLE).enterAnimation(null).exitAnimation(null).tag("TUTO_2_SHOWN").build();
		showcase.show();
	}

	/**
	 * With both GPS and network providers off, the user is asked to enable location, and the
	 * connections stay uncreated. Otherwise the connections are built, and mRunnableLoc checks
	 * after 12 s whether a fix has arrived.
	 */
	private void checkLocationProviders() {
        LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean enabledGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean enabledNetwork = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!enabledGPS && !enabledNetwork) {
        	try{
				if(!mLocationDialog.isAdded()){
					mLocationDialog.show(getActivity().getSupportFragmentManager(), "");
				}
			}catch(Exception e){
				mHandlerLoc.postDelayed(mRunnableLoc, 30000);
			}
        }else{
            mConn = new ConnectionMapa(getActivity(), null, mConnListener);
			mConnPoi = new ConnectionPoi(getActivity(), null, mConnPoiListener);
			mHandlerLoc.postDelayed(mRunnableLoc, 12000);
        }
    }

    /**
     * Runs once per post. With still no fix it shows the timeout dialog if the fragment is
     * attached; otherwise it closes the loading dialog.
     */
    private Runnable mRunnableLoc = new Runnable() {
        @Override
        public void run() {
            if (myLocation == null) {
				try {
					if (isAdded()) {
						if(!mDialog.isAdded())
							mDialog.show(getActivity().getSupportFragmentManager(), null);
					}
				} catch (Exception e) {

				}
            }else{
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
	 * Yes starts the showcase. No stores all three tutorial flags, so none of the tutorials is
	 * offered again.
	 */
	private View.OnClickListener mTutorialListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.possitive:
					showTutorial();
					break;
				case R.id.negative:
					Common.getStorage().putBoolean("TUTO_1_SHOWN", true);
					Common.getStorage().putBoolean("TUTO_2_SHOWN", true);
					Common.getStorage().putBoolean("TUTO_3_SHOWN", true);
					tutorialDialog.dismiss();
					break;
			}
		}
	};

	private View.OnClickListener mAlertOkListener = v -> getActivity().finish();

    /**
     * Shared by the GPS-off and timeout dialogs. The positive button opens the system location
     * settings for result, and the result re-runs checkLocationProviders.
     */
    private View.OnClickListener mLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.possitive:
					try {
						mLoadingDialog.dismiss();
						mDialog.dismiss();
					} catch (Exception e) {
						Common.logError("Error Dialog", "Problems with dismissing");
					}
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, RQ_LOCATION_RESULT);
                    break;
                case R.id.negative:
					try {
						mLoadingDialog.dismiss();
						if(mDialog != null && (mDialog.isVisible()||mDialog.getShowsDialog())){
							mDialog.dismiss();
						}
					} catch (Exception e) {
						Common.logError("Error Dialog", "Problems with dismissing");
					}
					break;
            }
        }
    };

	/**
	 * The negative button resends the confirmation mail for the stored user's hash and shows a
	 * toast when the server answers. The catch also covers a null mUser.
	 */
	private View.OnClickListener mConfirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.possitive:
					try {
						mDialogConfirmed.dismiss();
					} catch (Exception e) {
						Common.logError("Error Dialog", "Problems with dismissing");
					}
					break;
				case R.id.negative:
					try {
						ConnectionReenviarConf conn = new ConnectionReenviarConf(getActivity(), null, new AbstractConnection.ConnectionListener() {
							@Override
							public void onConnectionComplete(AbstractConnection connection) {
								Toast.makeText(getActivity(), getString(R.string.reenvio), Toast.LENGTH_SHORT).show();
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
			}
		}
	};

	/**
	 * Failures are ignored, because the next polling tick requests again. Any exception while
	 * handling a response is swallowed so the loop keeps running.
	 */
	private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {


		public void onConnectionFail(AbstractConnection connection) {
			return;
		}

		public void onConnectionComplete(AbstractConnection connection) {
			try {
				mResp = (ResponseMapa) connection.getResponse();
				// See contaTime: POIs are requested on the first response and every fifth one
				// after it.
				if (contaTime == -1 || contaTime == 6) {
					contaTime = 1;
					mConnPoi.request();
				}
				contaTime++;
				prepareMap();
			} catch (Exception e) {
			}
		}

	};

	private AbstractConnection.ConnectionListener mConnPoiListener = new AbstractConnection.ConnectionListener() {


		public void onConnectionFail(AbstractConnection connection) {
			return;
		}

		// POI failures are ignored; the next POI request comes with a later user response, a
		// refresh or a new pin.
		public void onConnectionComplete(AbstractConnection connection) {
			mRespPois = (ResponsePoi) connection.getResponse();
			if (mRespPois != null) {
				addPois(mRespPois);
			}
		}

	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MapFragmentOld.this.onClickB(v);
		}
	};
	/**
	 * Skips the tick unless more than 10 s have passed since lastTime, which is shared through
	 * storage and also written by onLocationChanged. Online, each qualifying tick requests users.
	 * Offline, time climbs from 1 to 6 over five ticks and the sixth tick requests and resets it.
	 * The tick always reposts itself.
	 */
	Runnable mHandlerTask = new Runnable() {
		@Override
		public void run() {
			Calendar c = Calendar.getInstance();
			long millis = Common.getStorage().getLong("lastTime", 0);
			c.setTimeInMillis(millis);
			Calendar now = Calendar.getInstance();
			long diff = now.getTimeInMillis() - c.getTimeInMillis();
			if (diff > 10000 && Common.isAppRunning(getActivity())) {
				try {
					if(Common.isConnected(getActivity())){
						Common.getStorage().putLong("lastTime", now.getTimeInMillis());
						mConn.request();
					}else{
						if(time == 6){
							Common.getStorage().putLong("lastTime", now.getTimeInMillis());
							mConn.request();
							time = 1;
						}else{
							time++;
						}
					}
				} catch (Exception e) {
					Common.logError("Error", "" + e);
				}
			}
			mHandlerConn.postDelayed(mHandlerTask, INTERVAL);
		}
	};

	/**
	 * Clears only draggingMap. centerInUser stays false until the my-position button sets it.
	 */
	Runnable draggingRunnable = new Runnable() {
		@Override
		public void run() {
			draggingMap = false;
		}
	};


	/**
	 * Registered in onResume for the app's location-update action. It only logs the interval extra
	 * and does not touch the map.
	 */
	private BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Double latitude = intent.getDoubleExtra("latitude", 0);
			Double longitude = intent.getDoubleExtra("longitude", 0);
			Log.d("LOCATION SERVICE UPDATE", "NEW LOCATION FROM BROADCAST " + intent.getStringExtra("interval"));
		}
	};

	/**
	 * The signed-in user's own marker, tagged with the user's hash. addUserPoi does not put it
	 * into siteMarkerMap, so a lookup by its tag finds a model only if the user list put one
	 * there.
	 */
	Marker mMyMarker;

	/**
	 * Overrides dispatch, not onTouchEvent, so it sees touches the map would consume. Returning
	 * super's result means the map still gets every event.
	 */
	private class TouchableWrapper extends FrameLayout{

		public TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			switch(ev.getAction()){
				// A touch cancels any pending reset, so the 20 s countdown always starts from the
				// last lift.
				case MotionEvent.ACTION_DOWN:
					draggingMap = true;
					centerInUser = false;
					myDraggingHandler.removeCallbacks(draggingRunnable);
					break;
				case MotionEvent.ACTION_UP:
					myDraggingHandler.postDelayed(draggingRunnable, 20000);
					break;
			}
			return super.dispatchTouchEvent(ev);
		}
	}


	public void onClickB(View v) {
		switch (v.getId()) {
			// Re-centers at mZoom and restores automatic centering. Without a fix it shows an
			// alert with code 0, which getClickListener does not map to any listener.
			case R.id.my_pos_bt:
				if (myLocation != null) {
					mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.latitude, myLocation.longitude), mZoom));
					draggingMap = false;
					centerInUser = true;
				} else {
					AlertDialog.get(getString(R.string.a_location_ko), 0, 0).show(getActivity().getSupportFragmentManager(), null);
				}
				break;
			case R.id.satellite:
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
			// Creating a group needs a non-empty confirmed email. Otherwise the confirmation
			// dialog is shown, unless it is already visible.
			case R.id.btnFab:
				if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
					FlowController.startActivity(getActivity(), FlowController.Activities.create_group, false, null, false);
				} else {
					try {
						if(!mDialogConfirmed.isVisible()){
							mDialogConfirmed.show(getActivity().getSupportFragmentManager(), "");
						}
					} catch (Exception e) {
						Common.logDebug("WelmeRia", "Dialog already added");
					}
				}
				break;
			// With nothing selected, mMarkerActual is null, the first line throws, and the catch
			// opens directions to the user's own position instead.
			case R.id.directions:
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + mMarkerActual.xCoord() + "," + mMarkerActual.yCoord()));
					startActivity(intent);
				} catch (Exception e) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + myLocation.latitude + "," + myLocation.longitude));
					startActivity(intent);
				}
				break;
		}
	}

	@Override
	public View.OnClickListener getClickListener(AlertDialog dialog) {
		View.OnClickListener retVal = null;
		switch (dialog.getRequestCode()) {
			case RQ_TUTORIAL:
				retVal = mTutorialListener;
				break;
			case RQ_TIMEOUT:
				retVal = mLocationListener;
				break;
			case RQ_ALERT_LOCATION:
				retVal = mLocationListener;
				break;
			case RQ_CONFIRM:
				retVal = mConfirmListener;
				break;
			case RQ_ALERT_OK:
				retVal = mAlertOkListener;
				break;
		}
		return retVal;
	}

	@Override
	public void onLocationChanged(Location location) {
		
		myLocation = new LatLng(location.getLatitude(), location.getLongitude());
		if(mMyMarker != null && mMyMarker.isVisible()){
			mMyMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
			if(!draggingMap  && centerInUser){
				mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
			}
		}else{
			addUserPoi();
			if(mMarkerActual == null && mPoiPos == null && !draggingMap){
				mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
			}
			if (mFirst) {
				if(mPoiPos != null){
					mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(mPoiPos, 15));
				}else{
					mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
				}
				mFirst = false;
				try {
					mConn = new ConnectionMapa(getActivity(), null, mConnListener);
					mConnPoi = new ConnectionPoi(getActivity(), null, mConnPoiListener);
					// Stamping lastTime means the next polling ticks skip until 10 s have passed,
					// so they do not repeat this request straight away.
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

	@Override
	public void onResult(List<Address> addresses, Object payload) {
		if (addresses != null && addresses.size() > 0) {
			if (mDialog != null && mDialog.isVisible()) {
				mDialog.dismiss();
			}
		}
	}

	@Override
	public void onError(Exception e, Object payload) {

	}

	/**
	 * Runs after each user response. Only a response with a user list clears the selection and
	 * reconciles user markers. The own marker is then rebuilt from the latest mUser and mBitmap.
	 */
	public void prepareMap() {
		if (mResp != null && mResp.getUsuarios() != null) {
			restart();
			mMarkerActual = null;
			addPois(mResp);
		}

		if (siteMarkerMap == null) {
			siteMarkerMap = new HashMap<>();
		}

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
	 * Reconciles user markers in two passes. First, stored markers whose hash is absent from the
	 * response, or whose stored model no longer equals the new one, are removed, so changed users
	 * get a fresh icon. Then each user with a position is added, or moved if it was unchanged. An
	 * empty or null list removes all user markers.
	 */
	private void addPois(ResponseMapa mResp) {
		try {
			mLoadingDialog.dismiss();
		} catch (Exception e) {
			Common.logError("Error Dialog", "Problems with dismissing " + e);
		}
		if (mResp.getUsuarios() != null && !mResp.getUsuarios().isEmpty()) {
			Iterator it = usersMarkers.entrySet().iterator();
			boolean found;
			boolean changed;
			// Keys are collected first and removed after the loop, so usersMarkers is never
			// changed while it is being iterated.
			List<String> keysToDelete = new ArrayList<>();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				found = false;
				changed = false;
				for (User user : mResp.getUsuarios()) {
					if (pair.getKey().equals(user.getHash()))
						found = true;
					if (pair.getKey().equals(user.getHash())) {
						// Safe from null because every key in usersMarkers was also stored in
						// siteMarkerMap by checkMarkerMap.
						if (!siteMarkerMap.get(pair.getKey().toString()).equals(user)) {
							changed = true;
						}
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
        for (User user : mResp.getUsuarios()) {
            boolean anon = false;
            if (user.getLastPosition() != null) {
                // Anonymity is the string "true", not a boolean. Anonymous users get the anonymous
                // layout and never have their photo loaded.
                if (user.getIsAnonymous() != null && user.getIsAnonymous().equals("true")) {
                    View marker = prepareUserAnonymousPoi(user);
                    // Coordinate 0 is used as latitude and coordinate 1 as longitude.
                    mMarkerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), marker))).alpha(1.0f).position(new LatLng(Double.parseDouble(user.getLastPosition().getCoordinates().get(0)), Double.parseDouble(user.getLastPosition().getCoordinates().get(1))));
                    checkMarkerMap(mMarkerOptions, user);
                    anon = true;
                }
                if (!anon) {
                    if (user.getImg() == null) {
                        Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_user);
                        addUser(user, bitmap);
                    } else {
                        // The 50x50 photo loads asynchronously, so this user's marker appears only
                        // when the load completes. A failed load falls back to the default icon.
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
	 * Builds the photo icon and hands it to checkMarkerMap. A bad position or drawing error is
	 * logged and only this user is skipped.
	 */
	private void addUser(User user, Bitmap bitmap) {
		try {
			View marker = prepareUserPoi(user, bitmap);
			mMarkerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), marker))).alpha(1.0f).position(new LatLng(Double.parseDouble(user.getLastPosition().getCoordinates().get(0)), Double.parseDouble(user.getLastPosition().getCoordinates().get(1))));
			checkMarkerMap(mMarkerOptions, user);
		} catch (Exception e) {
			Common.logError("Error", "" + e);
		}
	}

	/**
	 * Always adds a new marker at myLocation and replaces the mMyMarker reference. Callers remove
	 * the previous marker first where they need to. A null mUser or map is logged.
	 */
	public void addUserPoi() {
		try {
			View marker = prepareUserPoi(mUser, mBitmap);
			mMyMarker = mMapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), marker))).alpha(1.0f).position(myLocation));
			if (siteMarkerMap == null) {
				siteMarkerMap = new HashMap<>();
			}
			mMyMarker.setTag(mUser.getHash());
		} catch (Exception e) {
			Common.logError("Error", "" + e);
		}
	}

	/**
	 * Other users with groups get their first group's colored background. It is faded to alpha 90
	 * when Common.oldPosition reports the position as old, and 250 otherwise. The signed-in user,
	 * or anyone without groups, gets the plain user background. Any error logs and finishes the
	 * hosting activity.
	 */
	private View prepareUserPoi(User user, Bitmap bitmap) {
		Config conf = Config.ARGB_8888;
		View marker = null;
		try{
		if(bitmap == null){
			bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_user);
		}
		Bitmap bmp = bitmap.copy(conf, true);
		Canvas canvas = new Canvas(bmp);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		marker = inflater.inflate(R.layout.custom_marker, null);
		LinearLayout lin = (LinearLayout) marker.findViewById(R.id.lin_marker);
		ImageView img = (ImageView) marker.findViewById(R.id.img_marker);
		if (getActivity() != null) {
			if (user.getGroups() != null && !user.getHash().equals(mUser.getHash())) {
				Drawable d = Common.getColor(getActivity(), user.getGroups().get(0));
				if (Common.oldPosition(user)) {
					d.setAlpha(90);
					img.setAlpha((float) 0.9);
				} else {
					d.setAlpha(250);
					img.setAlpha((float) 1.0);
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
		}catch(Exception e){
			Common.logError("Error", ""+e);
			getActivity().finish();
		}
		return marker;
	}

	/**
	 * Only other users with groups get a group-colored drawable, faded to 90 when the position is
	 * old. Everyone else keeps the layout's own image.
	 */
	private View prepareUserAnonymousPoi(User user) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View marker = inflater.inflate(R.layout.custom_anon_marker, null);
		ImageView img = (ImageView) marker.findViewById(R.id.img_marker);
		if (getActivity() != null && user.getGroups() != null && !user.getHash().equals(mUser.getHash())) {
			Drawable d = Common.getColorAnon(getActivity(), user.getGroups().get(0));
			if (Common.oldPosition(user)) {
				d.setAlpha(90);
				img.setAlpha(90);
			}
			img.setImageDrawable(d);
		}
		return marker;
	}

	/**
	 * Removes POI markers whose hash is absent from the response, then passes every POI to
	 * checkMarkerMap. An existing POI keeps the icon it was created with; only its position and
	 * model are refreshed. An empty or null list removes all POI markers.
	 */
	private void addPois(ResponsePoi resp) {
		try {
			mLoadingDialog.dismiss();
		} catch (Exception e) {
			Common.logError("Error Dialog", "Problems with dismissing " + e);
		}

		if (resp.getPois() != null && !resp.getPois().isEmpty()) {
			Iterator it = markerMap.entrySet().iterator();
			boolean found;
			List<String> keysToDelete = new ArrayList<>();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				found = false;
				for (Poi poi : resp.getPois()) {
					if (pair.getKey().equals(poi.getHash()))
						found = true;
				}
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
			int resource =	Common.getPoiColor(Common.findGroup(poi));
				// Location 0 is used as latitude and location 1 as longitude, as with users.
				mMarkerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(resource)).alpha(1.0f).position(new LatLng(Double.parseDouble(poi.getLoc().get(0)), Double.parseDouble(poi.getLoc().get(1))));
				checkMarkerMap(mMarkerOptions, poi);
			}
		} else {
			if (!markerMap.isEmpty()) {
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
	}

	/**
	 * Keys everything by the model's hash, which also becomes the marker's tag. The value must be
	 * a User or a Poi, because any other ObjetoPoi fails the cast. A new hash creates a marker and
	 * registers it in siteMarkerMap and the map for its type. A known hash moves the existing
	 * marker and replaces the model.
	 */
	private void checkMarkerMap(MarkerOptions key, ObjetoPoi value) {
		String markerTag;
		if (value instanceof User) {
			markerTag = ((User) value).getHash();
		} else {
			markerTag = ((Poi) value).getHash();
		}
		if (!siteMarkerMap.containsKey(markerTag)) {
			mMarker = mMapa.addMarker(key);
			mMarker.setTag(markerTag);
			siteMarkerMap.put(markerTag, value);
			if (value instanceof User) {
				usersMarkers.put(markerTag, mMarker);
			} else {
				markerMap.put(markerTag, mMarker);
			}
		} else {
			if (value instanceof User) {
				usersMarkers.get(markerTag).setPosition(key.getPosition());
				// Hiding and showing an open window makes the map call getInfoContents again, so
				// the window shows fresh text at the new position.
				if (usersMarkers.get(markerTag).isInfoWindowShown()) {
					usersMarkers.get(markerTag).hideInfoWindow();
					usersMarkers.get(markerTag).showInfoWindow();
					usersMarkers.get(markerTag).showInfoWindow();
				}
			} else {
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
	 * Registers an already existing POI marker under its tag, or moves the stored marker to the
	 * given one's position if the hash is known.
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

	@Override
	public void onMapLongClick(LatLng latLng) {
		if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
			Bundle extras = new Bundle();
			extras.putParcelable("extraLatLng", latLng);
			currentPosition = latLng;
			Intent intent = new Intent(getContext(), AddPoiActivity.class);
			intent.putExtras(extras);
			startActivityForResult(intent, 2606);
		} else {
			mDialogConfirmed.show(getActivity().getSupportFragmentManager(), "");
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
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

	@Override
	public void onConnected(Bundle bundle) {
		if (getContext() != null && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
			mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (mCurrentLocation != null) {
				myLocation = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
			}
			try {
				if (currentPosition != null) {
					mMapa.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 15));
				} else {
					mMapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), 15));
				}
			} catch (Exception e) {
				Common.logError("error", "error " + e);
			}
		}
		startLocationUpdates();
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.i("welmeria", "Connection suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.i("welmeria", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
	}

	protected void stopLocationUpdates() {
		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
	}

	@Override
	public void onMapClick(LatLng latLng) {
		try {
			restart();
		} catch (Exception e) {
			Log.e("WelmeRia", "map not ready " + e);
		}
	}

	/**
	 * Hides the directions button and clears the selection, so directions fall back to the user's
	 * own position.
	 */
	private void restart() {
		if (mRoutes != null) {
			mRoutes.setVisibility(View.GONE);
		}
		mMyLoc.setVisibility(View.VISIBLE);
		mMarkerActual = null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		selectedMarker = marker;
		currentPosition = marker.getPosition();
        Projection projection = mMapa.getProjection();
        LatLng markerLatLng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
        Point markerScreenPosition = projection.toScreenLocation(markerLatLng);
        Point pointHalfScreenAbove = new Point(markerScreenPosition.x, markerScreenPosition.y - 100);
        LatLng aboveMarkerLatLng = projection.fromScreenLocation(pointHalfScreenAbove);
        mMarkerActual = siteMarkerMap.get(marker.getTag().toString());
        if (mMarkerActual instanceof User) {
            if (mMarkerActual.extra3() != null && mMarkerActual.extra3().equals("false")) {
                marker.showInfoWindow();
            }
        } else {
            if (mMarkerActual != null) {
                marker.showInfoWindow();
            }
        }
        CameraUpdate center = CameraUpdateFactory.newLatLng(aboveMarkerLatLng);
        mMapa.moveCamera(center);
		mRoutes.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * The context must be an Activity because of the cast. The raw pixel sizes passed to measure
	 * carry the UNSPECIFIED mode bits, so the view takes its wrap-content size, and the bitmap is
	 * exactly that measured size.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager()
				.getDefaultDisplay()
				.getMetrics(displayMetrics);
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}

	/**
	 * Acts only while mMapa is null. It looks for the map fragment in the activity's manager, not
	 * in the child manager used by onCreateView.
	 */
	private void setUpMapIfNeeded() {
		if (mMapa == null) {
			if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				supportMapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
				supportMapFragment.getMapAsync(this);
				if (mMapa != null) {
					mMapa.setMyLocationEnabled(true);

				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case RQ_LOCATION_RESULT:
				checkLocationProviders();
				break;
			case 2606: //the pin is added
				mConnPoi.request();
				break;
			case IntentIntegrator.REQUEST_CODE: {
				IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
				handleResult(scanResult);
				break;
			}
			case RQ_QRSCANNER: {
				if (resultCode == Activity.RESULT_OK) { // group added to drawer so we refresh

					String QR_DATA = data
							.getStringExtra("QR_DATA");

					((MainActivity) getActivity()).refreshMenu();

				}
				break;
			}
			case RQ_SEARCH: {
				if (resultCode == Activity.RESULT_OK) {

					String QR_DATA = data
							.getStringExtra("QR_DATA");

					((MainActivity) getActivity()).refreshMenu();

				}
				break;
			}
		}
	}

	/**
	 * The last path segment of the scanned content is taken as the group hash; a path ending in
	 * /g/abc gives abc.
	 */
	private void handleResult(IntentResult scanResult) {
		if (scanResult != null) {
			Uri scannedUri = Uri.parse(scanResult.getContents());
			addUserToGroup(scannedUri.getLastPathSegment());
		} else {
			Toast.makeText(getContext(), "No se ha leído nada", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Already a member: the group is stored as the current chat and the activity switches to
	 * fragment 0. Otherwise a join request with an invite body for the stored user's email is
	 * sent, and only if a stored user exists. A group in the answer is stored as the current chat
	 * and the menu is refreshed. Storing hashChat and nameChat also makes onResume skip connecting
	 * the location client.
	 */
	private void addUserToGroup(String mGroupHash) {
		String mGroupName = "";
		boolean member = false;
		ArrayList<GroupMenu> groups = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
		if (groups != null) {
			for (GroupMenu gr : groups) {
				if (gr.getHash().equals(mGroupHash)) {
					member = true;
					mGroupName = gr.getName();
				}
			}
		}
		if (member) {
			Common.getStorage().putString("hashChat", mGroupHash);
			Common.getStorage().putString("nameChat", mGroupName);

			((MainActivity) getActivity()).selectFragment(0, null);

		} else {
			ConnectionUsersToGroupQR conn = new ConnectionUsersToGroupQR(getContext(), null, new AbstractConnection.ConnectionListener() {
				@Override
				public void onConnectionComplete(AbstractConnection connection) {
					ResponseQR resp = (ResponseQR) connection.getResponse();
					if (resp != null) {
						if (resp.getGroup() != null) {
							Common.getStorage().putString("hashChat", resp.getGroup().getHash());
							Common.getStorage().putString("nameChat", resp.getGroup().getName());
							((MainActivity) getActivity()).selectFragment(0, null);
							((MainActivity) getActivity()).refreshMenu();
						}
					}
				}

				@Override
				public void onConnectionFail(AbstractConnection connection) {
				}
			}, mGroupHash);

			User us = (User) Common.getStorage().getSerializable("storageUserEntity", null);

			if (us != null) {
				BodyInvite b = new BodyInvite();
				b.setInvite("true");
				b.setMail(us.getEmail());
				conn.setBodyInvite(b);
				conn.request();
			}
		}
	}

	/**
	 * Requests both users and POIs, once the connections exist.
	 */
	public void refreshData() {
		// mConnPoi is created together with mConn, so checking mConn alone covers both. The menu
		// is refreshed even when the connections do not exist yet.
		if (mConn != null) {
			mConn.request();
			mConnPoi.request();
		}
		((MainActivity) getActivity()).refreshMenu();
	}
}
