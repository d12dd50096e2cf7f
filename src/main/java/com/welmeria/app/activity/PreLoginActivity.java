package com.welmeria.app.activity;

import android.os.Bundle;
import android.view.View;

import com.welmeria.app.R;
import com.welmeria.app.controller.FlowController;

/**
 * First screen without a session: log in, or register.
 */
public class PreLoginActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prelogin);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                FlowController.startActivity(this, FlowController.Activities.login, false, null, false);
                break;
            case R.id.register_button:
                // RegisterActivity comes back here by opening this screen again.
                FlowController.startActivity(this, FlowController.Activities.register, true, null, false);
                break;
        }
    }
}
