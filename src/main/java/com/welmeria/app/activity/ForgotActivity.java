/*
 * Checks the typed e-mail address and, only when Common.isEmailValid accepts it, sends it to the
 * server through ConnectionForgot. A completed request shows a confirmation and closes the screen.
 * A failed one shows an error and leaves the form open for another try. The address goes out
 * lower-cased, with the device's language, in a BodyLogin whose password and push token are null.
 */
package com.welmeria.app.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionForgot;
import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.util.Common;

import java.util.Locale;

/**
 * Asks the server to send the e-mail that recovers a forgotten password.
 */
public class ForgotActivity extends AbstractActivity {

    private EditText mEmailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar);
        toolbar.setTitle(getString(R.string.forgot));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow only finishes this screen, going back to whichever screen opened
        // it.
        toolbar.setNavigationOnClickListener(v -> finish());
        mEmailView = (EditText) findViewById(R.id.email);
    }

    public void onClick(View v) {
        String email = mEmailView.getText().toString();
        // An invalid address stops here with an error on the field, and no request is made.
        if (!Common.isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            return;
        }
        ConnectionForgot conn = new ConnectionForgot(this, null, new AbstractConnection.ConnectionListener() {
            @Override
            public void onConnectionComplete(AbstractConnection connection) {
                Toast.makeText(ForgotActivity.this, getString(R.string.forgot_ok), Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onConnectionFail(AbstractConnection connection) {
                Toast.makeText(ForgotActivity.this, getString(R.string.forgot_ko), Toast.LENGTH_SHORT).show();
            }
        });
        conn.setBody(new BodyLogin(email.toLowerCase(), null, Locale.getDefault().getLanguage(), null));
        conn.request();
    }
}
