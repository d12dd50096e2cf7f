/*
 * Builds the profile form and fills it from the Facebook user passed as the extra "facebookUser",
 * or else from the user entity saved at login. Tapping the picture opens EasyImage's chooser. The
 * picked file is compressed and uploaded in the background, and the returned file id is kept in
 * mImage until the next save. Saving sends alias, birthday, gender and that id through
 * ConnectionUpdateUser with the stored user hash. A user in the reply replaces the stored entity,
 * then onSaved runs. Subclasses change the layout through getLayout and what follows a save
 * through onSaved.
 */
package com.welmeria.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionImage;
import com.welmeria.app.connection.ConnectionUpdateUser;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.model.BodyActualizar;
import com.welmeria.app.model.ResponseImage;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.ConnectionConstants;

import java.io.File;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Completes the profile after registering: alias, birthday, gender and a picture, prefilled from
 * the Facebook profile ("facebookUser") when there is one. Then the main screen opens.
 */
public class Register2Activity extends AbstractActivity {

    protected EditText mAlias;
    protected EditText mBirthday;
    protected EditText mGender;
    protected ImageView mImg;
    private View mImgProgress;
    /**
     * Id of the uploaded picture, sent with the next save.
     */
    private String mImage;

    private AbstractConnection.ConnectionListener mUpdateListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            // A null response means nothing is stored, onSaved is not called and no message is
            // shown.
            User user = (User) connection.getResponse();
            if (user != null) {
                Common.getStorage().putSerializable("storageUserEntity", user);
                onSaved();
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
            Toast.makeText(Register2Activity.this, getString(R.string.save_ko), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Subclasses override this to reuse this screen's logic with another layout. That layout must
     * still contain every id bound in onCreate.
     */
    protected int getLayout() {
        return R.layout.activity_register2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayout is called here, before a subclass's own onCreate code runs, so an override
        // must not rely on fields that code sets.
        setContentView(getLayout());
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar);
        toolbar.setTitle(getString(R.string.title_activity_user));
        setSupportActionBar(toolbar);
        mAlias = (EditText) findViewById(R.id.alias);
        mBirthday = (EditText) findViewById(R.id.birthday);
        mGender = (EditText) findViewById(R.id.gender);
        mImg = (ImageView) findViewById(R.id.user_img);
        mImgProgress = findViewById(R.id.img_progress);
        // A screen opened without extras falls back to the stored entity. When both are null, fill
        // returns at once and the form stays empty.
        User user = getIntent().getExtras() == null ? null : (User) getIntent().getExtras().getSerializable("facebookUser");
        fill(user != null ? user : (User) Common.getStorage().getSerializable("storageUserEntity", null));
    }

    protected void fill(User user) {
        if (user == null) {
            return;
        }
        mAlias.setText(user.getUserName());
        mBirthday.setText(user.getBirthday());
        mGender.setText(user.getGender());
        // The picture is loaded only when the user has an image with thumbnails, and it is cropped
        // to a circle.
        if (user.getImg() != null && user.getImg().getThumbnails() != null) {
            Glide.with(this).load(user.getImg().getThumbnails().getMedium()).apply(RequestOptions.circleCropTransform()).into(mImg);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_img:
                // 0 is passed as the type, and it comes back as the type argument of
                // onImagesPicked.
                EasyImage.openChooserWithGallery(this, getString(R.string.selecciona_opcion), 0);
                break;
            case R.id.save_button:
                BodyActualizar body = new BodyActualizar();
                body.setUserName(mAlias.getText().toString());
                body.setBirthday(mBirthday.getText().toString());
                body.setGender(mGender.getText().toString());
                // mImage is null until an upload succeeds, so a save without a new picture sends
                // no image id.
                body.setImage(mImage);
                update(body);
                break;
        }
    }

    /**
     * Used by the save button and by ProfileActivity's password change. Each call makes a new
     * connection with the hash saved at login, or an empty hash if none was saved.
     */
    protected void update(BodyActualizar body) {
        ConnectionUpdateUser conn = new ConnectionUpdateUser(this, null, mUpdateListener,
                Common.getStorage().getString("storageUserHash", ""));
        conn.setBody(body);
        conn.request();
    }

    /**
     * After a save: the main screen.
     */
    protected void onSaved() {
        FlowController.startActivity(this, FlowController.Activities.main, true, null, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to EasyImage, which decides whether it carries picked images.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                // Only the first picked file is used. It is compressed, and the path string that
                // comes back is parsed into a Uri again.
                upload(Uri.parse(Common.compressImage(Register2Activity.this, Uri.fromFile(imageFiles.get(0)).toString())));
            }
        });
    }

    /**
     * Uploads the picture off the main thread and shows it once the server has it.
     */
    private void upload(final Uri picture) {
        // The spinner stays until onPostExecute hides it, whatever the outcome.
        mImgProgress.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, ResponseImage>() {
            @Override
            protected ResponseImage doInBackground(Void... params) {
                // The connection is built and read here, on the background thread, using the file
                // path of the compressed image.
                return new ConnectionImage(Register2Activity.this, ConnectionConstants.IMAGE, picture.getPath()).getResponse();
            }

            @Override
            protected void onPostExecute(ResponseImage resp) {
                mImgProgress.setVisibility(View.GONE);
                // A null reply keeps the previous mImage and picture and only shows an error.
                if (resp == null) {
                    Toast.makeText(Register2Activity.this, R.string.error_image, Toast.LENGTH_SHORT).show();
                } else {
                    // The file id waits for the next save. The picture shown is the medium
                    // thumbnail of the upload.
                    mImage = resp.getFile();
                    Glide.with(Register2Activity.this).load(resp.getThumbnails().getMedium())
                            .apply(RequestOptions.circleCropTransform()).into(mImg);
                }
            }
        }.execute();
    }
}
