/*
 * Creates a group from a typed name, then reloads the side-menu group list and opens the invite
 * screen for the new group. The continue button disables itself and calls attemptCreate, which
 * checks the name and sends a ConnectionCrearGrupo request. A non-null reply starts a
 * ConnectionMenuLat request. Its groups take their color, notification count and sound from the
 * list stored under "groups" by matching hash, or get a fresh random color, and the list is stored
 * again. If the creation reply has a hash, the invite screen opens, after a contacts permission
 * request when needed, and every completion or failure path enables the button again.
 */
package com.welmeria.app.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionCrearGrupo;
import com.welmeria.app.connection.ConnectionMenuLat;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.model.BodyCreateGroup;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ResponseCrearGrupo;
import com.welmeria.app.model.ResponseMenu;
import com.welmeria.app.util.Common;

import java.util.ArrayList;

public class CreateGroupActivity extends AbstractActivity implements View.OnClickListener {

    /**
     * Request code for the contacts permission; onRequestPermissionsResult matches it to resume
     * opening the invite screen.
     */
    private static final int CONTACTS_PERMISSION = 99;
    private ConnectionCrearGrupo mConn;
    private EditText mNameGroup;
    private ResponseCrearGrupo mResp;
    /**
     * Holds the invite extras while the permission dialog is open; it is set only when
     * READ_CONTACTS is missing and read back in onRequestPermissionsResult.
     */
    private Bundle extrasPermission;

    Toolbar mToolbar;


    //Listener for ConnectionCrearGrupo
    private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection c) {

            // Kept in a field so the nested menu listener can still read the new group's hash and
            // name after the second request finishes.
            mResp = (ResponseCrearGrupo) c.getResponse();
            if (mResp != null) {

                // The group list is fetched again so the stored "groups" list already holds the
                // new group before the invite screen opens.
                ConnectionMenuLat connectionMenuLat = new ConnectionMenuLat(CreateGroupActivity.this, null, new AbstractConnection.ConnectionListener() {
                    @Override
                    public void onConnectionComplete(AbstractConnection c) {
                        ResponseMenu resp = (ResponseMenu) c.getResponse();
                        if (resp != null) {
                            if (resp.getGrupos() != null && resp.getGrupos().size() > 0) {

                                // The stored list is null before the first save, and then no
                                // settings are carried over.
                                ArrayList<GroupMenu> g = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);

                                // Collects the colors already used in this pass so that random
                                // colors picked below avoid them.
                                ArrayList<Integer> numbers = new ArrayList<>();

                                for (GroupMenu g1 : resp.getGrupos()) {
                                    int i = 0;

                                    if (g != null) {
                                        boolean cont = true;
                                        // Linear search by hash that stops at the first match. For
                                        // a stored match, the color, notification count and sound
                                        // are copied onto the fresh group.
                                        while (cont && i < g.size()) {
                                            if (g1.getHash().equals(g.get(i).getHash())) {
                                                g1.setColor(g.get(i).getColor());
                                                g1.setNumNotif(g.get(i).getNumNotif());
                                                g1.setSound(g.get(i).isSound());
                                                cont = false;
                                                numbers.add(g1.getColor());
                                            } else {
                                                i++;
                                            }
                                            // Checked on every step of the search. Once 24 colors
                                            // have been collected, the list starts empty again, so
                                            // later groups may repeat a color.
                                            if (numbers.size() == 24) {
                                                numbers = new ArrayList<Integer>();
                                            }

                                        }
                                    }

                                    // A group with no stored match, or with a stored color of 0,
                                    // gets a new color here.
                                    if(g1.getColor() == 0) {
                                        boolean random = true;

                                        // Draws again until the number is not in numbers. For
                                        // example, with numbers [3, 7], a draw of 7 is rejected
                                        // and a draw of 12 is kept and added.
                                        while (random) {
                                            int num = Common.getRandomInteger(24, 1);

                                            if (!numbers.contains(num)) {

                                                g1.setColor(num);
                                                numbers.add(num);
                                                random = false;

                                                if (numbers.size() == 24) {
                                                    numbers = new ArrayList<Integer>();
                                                }
                                            }
                                        }
                                   }
                                }

                                // Replaces the stored list with the server's list, so settings of
                                // groups the server no longer returns are dropped.
                                Common.getStorage().putSerializable("groups", resp.getGrupos());

                                // The invite screen opens only when the creation reply carries a
                                // non-empty hash. Otherwise only the button is enabled again.
                                if (mResp.getHash() != null && !TextUtils.isEmpty(mResp.getHash())) {
                                    Bundle extras = new Bundle();
                                    extras.putBoolean("create", true);
                                    extras.putString("extraHash", mResp.getHash());
                                    extras.putString("extraGroupName", mResp.getName());
                                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                        extrasPermission = extras;
                                        // Request permission
                                        ActivityCompat.requestPermissions(CreateGroupActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION);
                                    } else {
                                        FlowController.startActivity(CreateGroupActivity.this, FlowController.Activities.invite, true, extras, false);
                                    }
                                }
                            }
                        }
                        // Reached whether or not the menu reply held any groups, so the button
                        // never stays disabled after a completed request.
                        findViewById(R.id.continue_button).setEnabled(true);
                    }

                    @Override
                    public void onConnectionFail(AbstractConnection c) {
                        Toast.makeText(CreateGroupActivity.this, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
                        findViewById(R.id.continue_button).setEnabled(true);
                    }
                });
                connectionMenuLat.request();
            } else {
                findViewById(R.id.continue_button).setEnabled(true);
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection c) {
            Toast.makeText(CreateGroupActivity.this, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
            findViewById(R.id.continue_button).setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        // One connection object is reused for every attempt. attemptCreate sets its body before
        // each request.
        mConn = new ConnectionCrearGrupo(this, null, mConnListener);
        initViews();
    }

    private void initViews(){
        mToolbar = (Toolbar) findViewById(R.id.appbar);
        mToolbar.setTitle(getString(R.string.title_activity_create_group));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(v -> finish());
        mNameGroup = (EditText) findViewById(R.id.group_name);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        switch (id){
            case R.id.continue_button:{
                // Disabled before validation to block repeated taps while a request is running.
                // Each outcome enables it again.
                findViewById(R.id.continue_button).setEnabled(false);
                attemptCreate();
                break;
            }
        }
    }


    /*
    * Attempts to create new group. If there are form errors(invalid fields),
    * the errors are presented and no action is taken.
    */
    public void attemptCreate() {

        // Clears the error left by an earlier attempt before checking again.
        mNameGroup.setError(null);

        String name = mNameGroup.getText().toString();

        boolean cancel = false;
        View focusView = null;

        //Check if name is valid.
        if (TextUtils.isEmpty(name)) {
            // Only an empty name is rejected. A name of spaces such as "  " is not empty and is
            // sent.
            mNameGroup.setError(getString(R.string.error_invalid_group_name));
            focusView = mNameGroup;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            // No request is sent on this path, so the button must be enabled again here.
            findViewById(R.id.continue_button).setEnabled(true);
        } else {

            BodyCreateGroup b = new BodyCreateGroup(name);
            mConn.setBody(b);
            mConn.request();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CONTACTS_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Uses the extras saved when the permission was requested, which describe the
                    // most recently created group.
                    FlowController.startActivity(CreateGroupActivity.this, FlowController.Activities.invite, true, extrasPermission, false);

                }
                // Denied: the invite screen, which reads the contacts, is not opened.
                break;
        }
    }
}
