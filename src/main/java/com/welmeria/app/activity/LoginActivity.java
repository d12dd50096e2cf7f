/*
 * Two paths lead to one ConnectionLogin, created in onCreate and shared. The e-mail form checks
 * the address and requires a password before sending a BodyLogin. The Facebook button opens a
 * Facebook session and, once it is open, fetches the user's profile and sends a BodyLoginFb with
 * the Facebook user id and access token. Both bodies carry the push token saved under "pushToken",
 * or an empty string. mConnListener handles either reply: one with a non-empty encode value stores
 * the user, its hash and the serialized entity, then opens the main screen.
 */
package com.welmeria.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionLogin;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.BodyLoginFb;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.util.Common;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Collections;
import java.util.Locale;

/**
 * Logs in with e-mail and password, or with Facebook, and keeps the session as RegisterActivity
 * does.
 */
public class LoginActivity extends AbstractActivity {

    private EditText mEmailView;
    private EditText mPasswordView;
    /**
     * Shared by both login paths: each attempt replaces the body before calling request, so
     * onCreate must have run before any click.
     */
    private ConnectionLogin mConn;

    private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            ResponseLogin resp = (ResponseLogin) connection.getResponse();
            // A null reply or an empty encode value leaves the screen as it is, with nothing
            // stored and no message.
            if (resp != null && !TextUtils.isEmpty(resp.getEncode())) {
                // Other screens read these keys: storageUserHash goes with profile updates, and
                // storageUserEntity fills the profile forms.
                Common.getStorage().putString("storageUser", resp.getEncode());
                Common.getStorage().putString("storageUserHash", resp.getUser().getHash());
                Common.getStorage().putSerializable("storageUserEntity", resp.getUser());
                FlowController.startActivity(LoginActivity.this, FlowController.Activities.main, true, null, false);
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
            Toast.makeText(LoginActivity.this, getString(R.string.login_ko), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar);
        toolbar.setTitle(getString(R.string.login));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mConn = new ConnectionLogin(this, null, mConnListener);
    }

    public void onClick(View v) {
        // Routes clicks by view id; any other id does nothing.
        switch (v.getId()) {
            case R.id.email_login_button:
                attemptLogin();
                break;
            case R.id.email_login_button_fb:
                facebookLogin();
                break;
            case R.id.forgot:
                FlowController.startActivity(this, FlowController.Activities.forgot, false, null, false);
                break;
        }
    }

    private void attemptLogin() {
        // Errors from a previous attempt are cleared first, so only the current problem is shown.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        // The e-mail is checked first, so when both fields are bad only the e-mail error appears
        // and takes focus.
        if (!Common.isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            mEmailView.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
        } else {
            mConn.setBody(new BodyLogin(email.toLowerCase(), password, Locale.getDefault().getLanguage(),
                    Common.getStorage().getString("pushToken", "")));
            mConn.request();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result of Facebook's login screen to the active session, which then reports
        // its new state to mStatusCallback. With no active session, only the superclass sees the
        // result.
        if (Session.getActiveSession() != null)
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Once Facebook has signed the user in, logs in with its user id and access token.
     */
    private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Runs on every state change. Only an opened session leads to the profile request;
            // other states do nothing.
            if (session.isOpened()) {
                Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        // Without a user, no login request is made.
                        if (user != null) {
                            // The token is read from the same session that made the profile
                            // request.
                            String accessToken = response.getRequest().getSession().getAccessToken();
                            mConn.setBody(new BodyLoginFb("facebook", user.getId(), accessToken,
                                    Common.getStorage().getString("pushToken", "")));
                            mConn.request();
                        }
                    }
                }).executeAsync();
            }
        }
    };

    private void facebookLogin() {
        Session session = Session.getActiveSession();
        // On first use a new session is created, made active and opened for reading with only the
        // public_profile permission and the status callback. Otherwise the existing session is
        // reopened through openActiveSession with the same callback.
        if (session == null) {
            session = new Session(this);
            Session.setActiveSession(session);
            Session.OpenRequest request = new Session.OpenRequest(this);
            request.setCallback(mStatusCallback);
            request.setPermissions(Collections.singletonList("public_profile"));
            session.openForRead(request);
        } else
            Session.openActiveSession(this, true, mStatusCallback);
    }
}
