/*
 * Shows the details of a Poi passed in the intent extras under "poi" and lets permitted users open
 * AddPoiActivity to edit it. fillFields renders each field through Html.fromHtml and decides
 * canUpdate: true when the poi has no group, or when the stored user hash equals the creator's or
 * the group admin's. The edit result returns through onActivityResult. RESULT_OK stores the edited
 * poi under "UPDATE_POI", sets "deletePoi" false and redraws the fields. Result code 20 sets
 * "deletePoi" true and closes the screen.
 */
package com.welmeria.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.welmeria.app.R;
import com.welmeria.app.model.Poi;
import com.welmeria.app.util.Common;

public class DetailPoiActivity extends AbstractActivity implements View.OnClickListener {

    Toolbar mToolbar;
    TextView mLocation, mStreet, mGroupPoi, mNamePoi, mDesc;
    ImageView mImg;
    /**
     * Stays false unless fillFields grants editing, which also covers the case where no poi was
     * passed.
     */
    boolean canUpdate=false;
    Poi mPoi;
    private TextView mPoiCreator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_poi);
        initViews();
    }

    private void initViews(){
        mToolbar = (Toolbar) findViewById(R.id.appbar);
        mToolbar.setTitle(R.string.title_activity_detail_poi);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        mLocation = (TextView) findViewById(R.id.location);
        mStreet = (TextView) findViewById(R.id.street);
        mNamePoi = (TextView) findViewById(R.id.poi_name);

        mDesc = (TextView) findViewById(R.id.description);
        mDesc.setMovementMethod(LinkMovementMethod.getInstance());

        mGroupPoi = (TextView) findViewById(R.id.poi_group);
        mPoiCreator = (TextView) findViewById(R.id.creator);

        mImg = (ImageView) findViewById(R.id.poi_img);

        // Assumes the intent has extras. Without a "poi" entry the fields stay empty and editing
        // is refused.
        if (getIntent().getExtras().getSerializable("poi")!= null) {
            mPoi = (Poi) getIntent().getExtras().getSerializable("poi");
            fillFields();
        }

    }

    private void fillFields(){
        // The toolbar's custom image is hidden and its custom title shows the poi name. The
        // default title is emptied so the name does not appear twice.
        ImageView img = (ImageView) mToolbar.findViewById(R.id.group_img_tool);
        img.setVisibility(View.GONE);
        TextView title = (TextView) mToolbar.findViewById(R.id.title_text);
        title.setText(mPoi.getName());
        mToolbar.setTitle("");

        // Reads loc as a list with at least two entries and joins them as "a, b". For example,
        // [40.4, -3.7] gives "40.4, -3.7".
        mLocation.setText(Html.fromHtml(getResources().getString(R.string.location_bold, mPoi.getLoc().get(0)+", "+mPoi.getLoc().get(1))));
        mStreet.setText(Html.fromHtml(getResources().getString(R.string.street_bold, mPoi.getStreet())));
        mNamePoi.setText(Html.fromHtml(getResources().getString(R.string.name_bold) + " \n"+mPoi.getName()));

        // Html.fromHtml turns raw line breaks into spaces, so line separators become <br> to keep
        // the description's lines. The " \n" after a label also shows as a space.
        mDesc.setText(Html.fromHtml(getResources().getString(R.string.desc_bold) + " \n"+ mPoi.getDescription().replace(System.getProperty("line.separator"), "<br>")));
        // The creator row is made visible only when the poi has a user.
        if (mPoi.getUser() != null) {
            mPoiCreator.setText(Html.fromHtml(getResources().getString(R.string.creator_bold) + " " + mPoi.getUser().getUserName()));
            mPoiCreator.setVisibility(View.VISIBLE);
        }

        if (mPoi.getAvatar() != null) {
            Glide.with(this).load(mPoi.getAvatar().getOriginal()).into(mImg);
        }

        // A poi without a group can be edited by anyone.
        if (mPoi.getGroup()==null){
            canUpdate=true;
        }
        else {
            mGroupPoi.setText(Html.fromHtml(getResources().getString(R.string.group_name_bold) + " \n"+ mPoi.getGroup().getName()));
            // The creator is checked first. A missing user or hash, or for anyone else a missing
            // admin, throws here. The exception is logged and canUpdate stays false, so the edit
            // is refused.
            try {
                String myHash = Common.getStorage().getString("storageUserHash", "");
                if (mPoi.getUser().getHash().equals(myHash)||mPoi.getGroup().getAdmin().getHash().equals(myHash)){
                    canUpdate=true;
                }
            } catch (Exception e) {

                Common.logError("error", "error with poi");
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        switch (id){
            case R.id.update_button:{
                if (canUpdate){
                    Bundle extras = new Bundle();
                    extras.putSerializable("poi", mPoi);
                    Intent i = new Intent(this, AddPoiActivity.class);
                    i.putExtras(extras);
                    // Request code 0 is matched in onActivityResult.
                    startActivityForResult(i, 0);
                }
                else{
                    Toast.makeText(this, R.string.only_admin, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // The edited poi replaces the shown one and the fields are filled again from it.
                mPoi = (Poi) data.getExtras().getSerializable("poi");
                Common.getStorage().putBoolean("deletePoi", false);
                Common.getStorage().putSerializable("UPDATE_POI", mPoi);
                fillFields();
            } else if (resultCode == 20) {
                Common.getStorage().putBoolean("deletePoi", true);
                finish();
            }

        }
    }
}
