/*
 * Runs the launch screen: each resume checks Google Play services, schedules delayed messages on
 * SplashController, and then either joins a group from a deep link or shows
 * ServicesConfigurationDialog. Entry into the app goes through startMainActivity, which opens the
 * main screen when a stored session exists and the pre-login screen otherwise. An API key is
 * requested with the device UDID when none is stored. Pushwoosh registration stores the push token
 * and notifies the controller. State moves between steps through Common.getStorage() keys such as
 * "storageApiKey", "hashChat" and "nameChat".
 */
package com.welmeria.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionCrearApi;
import com.welmeria.app.connection.ConnectionUsersToGroupQR;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.controller.SplashController;
import com.welmeria.app.dialog.ServicesConfigurationDialog;
import com.welmeria.app.model.BodyCrearApi;
import com.welmeria.app.model.BodyInvite;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ResponseCrearApi;
import com.welmeria.app.model.ResponseImage;
import com.welmeria.app.model.ResponseQR;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pushwoosh.Pushwoosh;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public class SplashActivity extends FragmentActivity implements SplashController.SplashCallback,
        ServicesConfigurationDialog.ServicesConfigurationDialogDelegate {

    /**
     * The same tag is used to show the dialog and to look it up, so a recreated activity finds the
     * restored dialog instead of adding a second one.
     */
    public static final String TAG_CONFIGURATION_DIALOG = "configuration_dialog" ;

    /**
     * Matched in onActivityResult to tell the configuration screen's result apart from other
     * requests.
     */
    public static final int RQ_SERVICES_CONFIGURATION = 15;
    private SplashController mController;
    /**
     * Set in onPause and cleared in onResume; startMainActivity does nothing while it is true, so
     * callbacks that arrive in the background do not launch a screen.
     */
    private boolean mIsPaused;
    /**
     * Lets each instance of this activity create the configuration dialog at most once, even
     * across repeated resumes.
     */
    private boolean mFirst = true;
    /**
     * Empty means no group link. It is only replaced when an intent carries data with a last path
     * segment, so a value read once is kept on later resumes.
     */
    private String mGroupHash = "";
    private String mGroupName = "";
    /**
     * Handles the API key request sent from skipServicesConfiguration.
     */
    private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {

        @Override
        public void onConnectionComplete(AbstractConnection connection) {

            ResponseCrearApi resp = (ResponseCrearApi) connection.getResponse();
            // A null response or an empty key leaves the activity where it is: nothing is stored
            // and no screen is started.
            if( resp != null && !TextUtils.isEmpty(resp.getApiKey()) ){
                Common.getStorage().putString("storageApiKey", resp.getApiKey());
                startMainActivity();
            }
        }
        @Override
        public void onConnectionFail(AbstractConnection connection) {
            finish();
        }
    };
    ConnectionCrearApi mConn;

    ServicesConfigurationDialog mServicesConfigurationDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mController = new SplashController(this);

        // The registration result is handed to doOnRegistered, which stores the token and messages
        // the controller.
        Pushwoosh.getInstance().registerForPushNotifications(
                result -> {
                    doOnRegistered(result.getData());
                }
        );
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;

        // Checked on every resume, so the error dialog can show again after the user returns from
        // fixing the services.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getApplicationContext());
        if(resultCode == ConnectionResult.SUCCESS) {
            start();
        } else if(resultCode == ConnectionResult.SERVICE_MISSING
                || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || resultCode == ConnectionResult.SERVICE_DISABLED) {
            // Only these three codes get the platform dialog; any other failure shows nothing, and
            // the rest of onResume still runs.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1);
            dialog.show();
        }
        // Posted on every resume, so resuming twice within 3500 ms queues message 1 twice.
        mController.postDelayed(new Runnable() {
            @Override
            public void run() {
                mController.sendEmptyMessage(1);
            }
        }, 3500);

        mServicesConfigurationDialog = (ServicesConfigurationDialog)getSupportFragmentManager().findFragmentByTag(TAG_CONFIGURATION_DIALOG);
        // For intent data whose path ends in "/join/abc123", the group hash becomes "abc123".
        if(getIntent()!= null && getIntent().getData() != null && getIntent().getData().getLastPathSegment() != null) {
            mGroupHash = getIntent().getData().getLastPathSegment();
        }

        if(TextUtils.isEmpty(mGroupHash)) {
            // The dialog cannot be cancelled, so it stays until the user triggers
            // skipServicesConfiguration or configureServices.
            if (mServicesConfigurationDialog == null && mFirst) {
                mFirst = false;
                mServicesConfigurationDialog = new ServicesConfigurationDialog();
                mServicesConfigurationDialog.setCancelable(false);
                mServicesConfigurationDialog.show(getSupportFragmentManager(), TAG_CONFIGURATION_DIALOG);
            }
        } else {
            addUserToGroup();
        }
    }

    /**
     * Opens the linked group straight away when it is among the cached groups. Otherwise it asks
     * the server to add the stored user to it and then enters the app.
     */
    private void addUserToGroup () {

        ArrayList<GroupMenu> groups = (ArrayList<GroupMenu>)Common.getStorage().getSerializable("groups", null);
        boolean member = false;
        if(groups != null) {
            // The loop does not stop at the first match, so if hashes repeat, the name of the last
            // matching group is used.
            for(GroupMenu gr : groups) {
                if(gr.getHash().equals(mGroupHash)) {
                    member = true;
                    mGroupName = gr.getName();
                }
            }

        }
        if( member ) {
            Common.getStorage().putString("hashChat", mGroupHash);
            Common.getStorage().putString("nameChat", mGroupName);
            startMainActivity();
        } else {
            ConnectionUsersToGroupQR conn = new ConnectionUsersToGroupQR(this, null, new AbstractConnection.ConnectionListener() {
                @Override
                public void onConnectionComplete(AbstractConnection connection) {
                    ResponseQR resp = (ResponseQR) connection.getResponse();
                    if (resp != null && resp.getGroup() != null) {
                        Common.getStorage().putString("hashChat", resp.getGroup().getHash());
                        Common.getStorage().putString("nameChat", resp.getGroup().getName());
                    }
                    // The app is entered even when the response has no group, and "hashChat" and
                    // "nameChat" then keep any earlier values.
                    startMainActivity();
                }

                @Override
                public void onConnectionFail(AbstractConnection connection) {
                    finish();
                }
            }, mGroupHash);
            // The invite body needs the stored user's email, so the request is only sent when a
            // user entity is stored.
            User us = (User) Common.getStorage().getSerializable("storageUserEntity", null);
            if (us != null) {
                BodyInvite b = new BodyInvite();
                b.setInvite("true");
                b.setMail(us.getEmail());
                conn.setBodyInvite(b);
                conn.request();
            } else {
                // Without a stored user, the app falls back to the API key path and the group link
                // is not applied.
                skipServicesConfiguration();
            }
        }
    }

    private void start(){

        mController.sendEmptyMessage(256);

    }
    @Override
    public void startMainActivity() {
        // Both the stored user string and the stored user entity must be present for the main
        // screen; if either is missing, the pre-login screen opens.
        if (!mIsPaused) {
            Bundle extras = new Bundle();

            if(Common.getStorage().getString("storageUser", null) != null && Common.getStorage().getSerializable("storageUserEntity", null) != null){

                FlowController.startActivity(this, FlowController.Activities.main, true, extras, false);

            } else{

                FlowController.startActivity(this, FlowController.Activities.prelogin, true, extras, false);

            }

        }

    }

    /**
     * Keeps the token under "pushToken" before sending message 16, so whatever handles that
     * message can already read it.
     */
    public void doOnRegistered(String registrationId) {

        Common.logDebug("PUSHWOOSH", "registered " + registrationId);
        Common.getStorage().putString("pushToken", registrationId);

        mController.sendEmptyMessage(16);
    }

    public void doOnRegisteredError(String errorId) {

        Common.logError("PUSHWOOSH", "registered_error " + errorId);

    }

    public void doOnUnregistered(String registrationId) {

        Common.logDebug("PUSHWOOSH", "unregistered " + registrationId);

    }

    public void doOnUnregisteredError(String errorId) {

        Common.logError("PUSHWOOSH", "unregistered_error " + errorId);

    }

    /**
     * Expects a JSON object whose "u" field is itself a JSON string. When it has integer "r", "g"
     * and "b", they become the content view's background color. Any parse error is swallowed and
     * the background stays unchanged.
     */
    public void doOnMessageReceive(String message) {
        Common.logDebug("PUSHWOOSH", "OnMessageReceive " + message);
        try {
            JSONObject messageJson = new JSONObject(message);
            JSONObject customJson = new JSONObject(messageJson.getString("u"));
            if (customJson.has("r") && customJson.has("g") && customJson.has("b")) {
                int r = customJson.getInt("r");
                int g = customJson.getInt("g");
                int b = customJson.getInt("b");
                View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
                rootView.setBackgroundColor(Color.rgb(r, g, b));
            }

            if (customJson.has("id")) {
                System.out.println(messageJson.toString());
            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes the next onResume read the group hash from the newest link.
        setIntent(intent);
    }

    @Override
    public void skipServicesConfiguration() {
        // With no stored key, it requests one keyed by the device UDID, and the listener then
        // enters the app. With a key already stored, it sends message 4096 and enters the app at
        // once.
        if(Common.getStorage().getString("storageApiKey", null) == null){
            mConn = new ConnectionCrearApi(this, null, mConnListener);
            BodyCrearApi r = new BodyCrearApi();
            r.setUnique(Common.getUDID(this));
            mConn.setBody(r);
            mConn.request();
        } else {
            mController.sendEmptyMessage(4096);
            startMainActivity();
        }

    }

    @Override
    public void configureServices() {
        // The result comes back to onActivityResult with request code 15.
        startActivityForResult(new Intent(this, ServicesConfigurationActivity.class), RQ_SERVICES_CONFIGURATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case RQ_SERVICES_CONFIGURATION:
                // A confirmed configuration change drops the stored session
                if(resultCode == RESULT_OK) {
                    // Only a confirmed result clears the session keys and cached groups, so
                    // startMainActivity then routes to pre-login.
                    Common.getStorage().remove("storageUser");
                    Common.getStorage().remove("storageUserEntity");
                    Common.getStorage().remove("storageUserHash");
                    Common.getStorage().remove("groups");
                }
                // The API key is removed for every result, including a cancel, so a new key is
                // always requested after returning from configuration.
                Common.getStorage().remove("storageApiKey");
                skipServicesConfiguration();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private interface ApiService {
        @POST("./")
        Call<ResponseImage> getCall(@HeaderMap HashMap<String, String> headers, @Body MultipartBody.Part file);
    }
}
