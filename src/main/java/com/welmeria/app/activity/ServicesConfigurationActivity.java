/*
 * Lets the user pick a service URL by spinner position: the spinner starts at the index stored in
 * UrlPreferences, and Accept saves the chosen index, returns RESULT_OK and closes.
 */
package com.welmeria.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.welmeria.app.R;
import com.welmeria.app.util.UrlPreferences;

public class ServicesConfigurationActivity extends FragmentActivity {

    private Spinner mSpinner;

    Button mAcceptView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services_configuration);
        mSpinner = (Spinner) findViewById(R.id.url_spinner);
        mAcceptView = (Button) findViewById(R.id.possitive);
        // The spinner starts at the stored index, so its entries must line up with the indexes
        // UrlPreferences uses.
        mSpinner.setSelection(UrlPreferences.getUrlIdx(this));
        mAcceptView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UrlPreferences.setUrlIndex(ServicesConfigurationActivity.this, mSpinner.getSelectedItemPosition());
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
    }
}
