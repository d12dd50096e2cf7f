/*
 * Settings screen that routes taps to the about, terms, phone number and main screens. It also
 * acts as the ListDialog factory for a language picker. Picking a language updates the locale and
 * rebuilds the activity so the new strings load. The tutorial entry resets three stored flags,
 * then opens main.
 */
package com.welmeria.app.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterListDialog;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.fragment.dialog.ListDialog;
import com.welmeria.app.model.Language;
import com.welmeria.app.model.ObjetoFilter;
import com.welmeria.app.util.Common;

import java.util.ArrayList;

public class SettingsActivity extends AbstractActivity implements View.OnClickListener, ListDialog.ListDialogFactory{
	
	Toolbar mToolbar;
	
	/**
	 * The request code tells the factory callbacks that a dialog is the language dialog.
	 */
	private static final int RQ_LANG = 1;
	
	private ListDialog mDialogLang;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initViews();
	}
	
	private void initViews()
	{
		mToolbar = (Toolbar)findViewById(R.id.appbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.title_settings));
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigation goes to the main screen instead of simply finishing.
				FlowController.startActivity(SettingsActivity.this, FlowController.Activities.main, true, null, true);
			}
		});
		
		// The dialog is created once here and shown on demand from onClick.
		mDialogLang = ListDialog.get(getString(R.string.select_group), RQ_LANG);
	}

	@Override
	public void onClick(View v) {
		Bundle b = new Bundle();
		switch(v.getId()){
		case R.id.language:
			// Skips show() while the dialog is already visible, so it is never added twice.
			if (!mDialogLang.isVisible())
				mDialogLang.show(getSupportFragmentManager(), "");
			break;
		case R.id.about:
			FlowController
			.startActivity(SettingsActivity.this, FlowController.Activities.about,false, null,false);
			break;
		case R.id.terms1:
			b.putString("url", "http://www.legal-site.example/legal/condicionesuso.html");
			b.putString("extraTitle", getString(R.string.s_terms1));
			FlowController.startActivity(SettingsActivity.this, FlowController.Activities.web, false, b,false);
			break;
		case R.id.terms2:
			b.putString("url", "http://www.legal-site.example/legal/politicaprivacidad.html");
			b.putString("extraTitle", getString(R.string.s_terms2));
			FlowController.startActivity(SettingsActivity.this, FlowController.Activities.web, false, b,false);
			break;
		case R.id.phone_number:
			FlowController.startActivity(SettingsActivity.this, FlowController.Activities.phone_number, false,null,false);	
			break;
		case R.id.tutorial:
			// All three tutorial flags are reset before opening main.
			Common.getStorage().putBoolean("TUTO_1_SHOWN", false);
			Common.getStorage().putBoolean("TUTO_2_SHOWN", false);
			Common.getStorage().putBoolean("TUTO_3_SHOWN", false);
			FlowController.startActivity(SettingsActivity.this, FlowController.Activities.main, false, null,false);
			break;
		}
	}

	@Override
	public BaseAdapter getAdapter(ListDialog pListDialog) {
		// Returns null for any request code other than RQ_LANG.
		BaseAdapter retVal = null;
		if (pListDialog.getRequestCode() == RQ_LANG) {
			ArrayList<ObjetoFilter> languages = new ArrayList<ObjetoFilter>();
			// Spanish is at position 0 and English at position 1; the listener passes that
			// position, not the "1"/"2" ids, to updateLocale.
			languages.add(new Language("1",getString(R.string.l_spanish)));
			languages.add(new Language("2",getString(R.string.l_english)));
			retVal = new AdapterListDialog(this, languages, RQ_LANG);
		}
		return retVal;
	}

	@Override
	public AdapterView.OnItemClickListener getItemClickListener(ListDialog pListDialog) {
		AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> pA, View pV, int pPosition,
					long pId) {
				
				Common.updateLocale(SettingsActivity.this, pPosition);
				// recreate() needs API 11; older versions restart with the same intent instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					recreate();
				}else{
				    Intent intent = getIntent();
				    finish();
				    startActivity(intent);
				}
			}
			
		};
		
		return onClick;
	}
}
