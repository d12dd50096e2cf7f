/*
 * Reuses Register2Activity's form, saving and picture upload with its own layout, and adds the
 * account controls around them. Each onResume fetches the user's POIs into mPois, and every row
 * gets a button wired to deletePoi. After a successful delete, deletePoi fetches the list again
 * through the same mPoisListener. The password dialog's listener sends only the new password
 * through the inherited update. onSaved is overridden so a save shows a toast instead of leaving
 * for the main screen. Logging out clears the session and opens the splash screen.
 */
package com.welmeria.app.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterMyPOIs;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionLogout;
import com.welmeria.app.connection.ConnectionMyPois;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.fragment.dialog.PasswordDialog;
import com.welmeria.app.model.BodyActualizar;
import com.welmeria.app.model.Poi;
import com.welmeria.app.model.ResponsePoi;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.framework.library.view.LinearGrowingView;

import java.util.List;

/**
 * The logged-in user's own account: the profile (as Register2Activity edits it), the password,
 * the sound of notifications, the user's POIs, and logging out.
 */
public class ProfileActivity extends Register2Activity implements PasswordDialog.OnClickListenerDialogFactory {

    /**
     * The request code handed to the password dialog.
     */
    private static final int RQ_PASSWORD = 1;

    private LinearGrowingView mPois;
    private TextView mNoPois;

    private AbstractConnection.ConnectionListener mPoisListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            ResponsePoi resp = (ResponsePoi) connection.getResponse();
            // A missing reply counts as an empty list: the "no POIs" text shows and the adapter
            // receives null.
            final List<Poi> pois = resp == null ? null : resp.getPois();
            mNoPois.setVisibility(pois == null || pois.isEmpty() ? View.VISIBLE : View.GONE);
            // A new adapter is set on every fetch. The final list is captured by the button
            // listener, so pos indexes the same list the adapter shows.
            mPois.setAdapter(new AdapterMyPOIs(ProfileActivity.this, pois, true,
                    Common.getStorage().getString("storageUserHash", ""), new AdapterMyPOIs.BtnClickListener() {
                @Override
                public void onBtnClick(int pos) {
                    deletePoi(pois.get(pos));
                }
            }));
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
            Toast.makeText(ProfileActivity.this, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected int getLayout() {
        return R.layout.activity_profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the layout from getLayout, binds the shared fields and fills them,
        // so the views used below already exist.
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar);
        // The superclass has already made the toolbar the support action bar, which is why
        // getSupportActionBar returns it here without another setSupportActionBar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        // The e-mail comes from the stored user entity; with none saved, the field is left empty.
        User user = (User) Common.getStorage().getSerializable("storageUserEntity", null);
        ((TextView) findViewById(R.id.mail)).setText(user == null ? "" : user.getEmail());
        CheckBox sound = (CheckBox) findViewById(R.id.sound_notif);
        // The preference counts as on when it was never set, and each toggle is written straight
        // to storage.
        sound.setChecked(Common.getStorage().getBoolean("soundNotif", true));
        sound.setOnCheckedChangeListener((button, checked) -> Common.getStorage().putBoolean("soundNotif", checked));
        mPois = (LinearGrowingView) findViewById(R.id.pois);
        mNoPois = (TextView) findViewById(R.id.txt_no_pois);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume refreshes the list whenever the screen comes back into view.
        new ConnectionMyPois(this, null, mPoisListener).request();
    }

    private void deletePoi(final Poi poi) {
        // Here ConnectionMyPois gets the POI's hash as its last argument. On success the toast
        // names the POI and the list is fetched again, so the row disappears.
        new ConnectionMyPois(this, null, new AbstractConnection.ConnectionListener() {
            @Override
            public void onConnectionComplete(AbstractConnection connection) {
                Toast.makeText(ProfileActivity.this, getString(R.string.poi_deleted, poi.getName()), Toast.LENGTH_SHORT).show();
                new ConnectionMyPois(ProfileActivity.this, null, mPoisListener).request();
            }

            @Override
            public void onConnectionFail(AbstractConnection connection) {
                Toast.makeText(ProfileActivity.this, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
            }
        }, poi.getHash()).request();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_password:
                // Opens the single-button password dialog with RQ_PASSWORD.
                PasswordDialog.get(PasswordDialog.TYPE_SINGLE_BUTTON, RQ_PASSWORD).show(getSupportFragmentManager(), "");
                break;
            case R.id.logout_button:
                new ConnectionLogout(this, null, new AbstractConnection.ConnectionListener() {
                    @Override
                    public void onConnectionComplete(AbstractConnection connection) {
                        // The inherited clearSession runs only after the server confirms the
                        // logout; on failure the session stays and a toast is shown.
                        clearSession();
                        // The splash screen asks for a new API key, then opens prelogin.
                        FlowController.startActivity(ProfileActivity.this, FlowController.Activities.splash, true, null, false);
                    }

                    @Override
                    public void onConnectionFail(AbstractConnection connection) {
                        Toast.makeText(ProfileActivity.this, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
                    }
                }).request();
                break;
            default:
                // Other ids, such as the picture and the save button, fall through to
                // Register2Activity's handling.
                super.onClick(v);
                break;
        }
    }

    /**
     * The passwords typed in the dialog match: the new one is saved.
     */
    @Override
    public View.OnClickListener getClickListener(final PasswordDialog dialog) {
        // Only the password is set, leaving the other profile fields null in the body.
        return v -> {
            BodyActualizar body = new BodyActualizar();
            body.setPassword(dialog.mEditPass.getText().toString());
            update(body);
        };
    }

    @Override
    protected void onSaved() {
        // Replaces the parent's jump to the main screen, so the profile stays open after a save.
        Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
    }
}
