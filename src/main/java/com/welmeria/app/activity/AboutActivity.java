/*
 * Shows the about screen: a toolbar whose up arrow closes the screen, a fixed version label, and a
 * click handler that opens a mail composer or a web page depending on which view was tapped.
 */
package com.welmeria.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.welmeria.app.R;
import com.framework.library.util.Functions;

public class AboutActivity extends AbstractActivity {
	Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about);

		// Must run after setContentView, because findViewById returns null before the layout is
		// inflated and the toolbar setup would then fail.
		initViews();

		TextView version = (TextView) findViewById(R.id.ab_version);
		version.setText("v.1.4.2");
	}
	
	private void initViews(){
		mToolbar = (Toolbar) findViewById(R.id.appbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.title_about));
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Public with a View parameter so the layout can bind it by name through android:onClick; ids
	 * other than the two cases fall through with no effect.
	 */
	public void onClick(View v){
		switch (v.getId()){
			case R.id.mail:
				// Sends one recipient, the contact address, with the email MIME type so mail apps
				// are offered to handle it.
				Functions.intentShare(this, "message/rfc822", new String[] { getString(R.string.a_contact)}, null, getString(R.string.email_subject), "", "", getString(R.string.email_error));
				break;
			case R.id.web:
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample-app.example"));
                startActivity(browserIntent);
				break;
		}
	}
}
