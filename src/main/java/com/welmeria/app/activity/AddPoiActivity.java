/*
 * Runs a form that creates a point of interest at a coordinate, or edits one passed in the
 * launching intent. It reverse-geocodes the coordinate into a street text. Images from the camera,
 * gallery or EasyImage chooser are rotated or resized, cropped and uploaded. The uploaded file id
 * is kept in mImage, and the chosen group id in mGroupId, which is filled through the ListDialog
 * callbacks getAdapter and getItemClickListener. Saving checks the name and sends a BodyPoi built
 * from mLatLng, mGroupId, mAddress and mImage through mConn. Its listener returns the server's
 * copy of the POI and closes the screen.
 */
package com.welmeria.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterListDialog;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionCrearPoi;
import com.welmeria.app.connection.ConnectionDeletePoi;
import com.welmeria.app.connection.ConnectionImage;
import com.welmeria.app.connection.ConnectionUsersGroup;
import com.welmeria.app.fragment.dialog.ListDialog;
import com.welmeria.app.geo.GeoUtils;
import com.welmeria.app.model.BodyPoi;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ObjetoFilter;
import com.welmeria.app.model.Poi;
import com.welmeria.app.model.ResponseCrearPoi;
import com.welmeria.app.model.ResponseImage;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.ConnectionConstants;
import com.welmeria.app.util.CustomCropertino;
import com.welmeria.app.util.CustomCropertino.Croperino;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class AddPoiActivity extends AbstractActivity implements View.OnClickListener, GeoUtils
        .OnLocationReverseListener, ListDialog.ListDialogFactory {


    /**
     * Gallery pick, camera capture and group dialog request codes; the two permission codes below
     * are matched in onRequestPermissionsResult.
     */
    private static final int RQ_IMAGE = 12;
    private static final int RQ_PHOTO = 10;
    private static final int RQ_GROUP = 1;
    /**
     * Used both by selectImage's three-permission request and by the camera branch of its option
     * dialog, so its result handler cannot tell them apart and always opens the EasyImage chooser.
     */
    private static final int CAMERA_PERMISSION = 99;
    private static final int GALLERY_PERMISSION = 98;

    /**
     * Made visible while an image upload runs; onBackPressed ignores the back key until it is
     * hidden again.
     */
    private ProgressBar imgProgress;

    /**
     * Group id put in the request body; stays null until a group with a hash is picked or an
     * edited POI already has one.
     */
    private String mGroupId;

    /**
     * Coordinate of the POI, taken from the "extraLatLng" extra or, when that is absent, from the
     * edited POI's location.
     */
    private LatLng mLatLng;

    Toolbar mToolbar;
    /**
     * Server id of the POI image: the avatar hash of an edited POI, replaced by the file id of
     * each new upload, and sent unchanged when no new image is chosen.
     */
    String mImage;

    TextView mLocation;
    private TextView mStreet;
    ImageView mImg;

    GeoUtils mGeoUtils;
    /**
     * Street text from the first reverse-geocoding result; still null if the user saves before the
     * geocoder answers.
     */
    private String mAddress;
    private EditText mDesc;
    private EditText mNamePoi;
    Button mRemove;
    private Button mGroup;

    private ListDialog mDialogGroups;

    /**
     * Non-null only in edit mode; it selects the edit connection, the remove button and the
     * returned result.
     */
    Poi mPoi;

    //  Para fotos
    private String mCurrentPhotoPath;
    private Bitmap mBitmap;
    private ConnectionImage mConnImage;
    /**
     * Pixel length the shorter side of a gallery image is scaled to before cropping.
     */
    public final static int IMAGE_RES = 1024;
    /**
     * Local file handed to the upload; kept across recreation through onSaveInstanceState.
     */
    private Uri mFileUri;
    /**
     * Working copy of the current image as it moves through rotation, resizing and cropping.
     */
    private Uri uri;

    private ConnectionCrearPoi mConn;
    private ConnectionUsersGroup mConnUsers;

    private User mUser;

    /**
     * Shared by the create and the edit connection, so the same completion handling applies to
     * both.
     */
    private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection
            .ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            ResponseCrearPoi resp = (ResponseCrearPoi) connection.getResponse();
            // A null response keeps the form open so the user can retry.
            if (resp != null) {
                // Only edit mode sets a result: a new Poi is copied field by field from the
                // response and returned as the "poi" extra with RESULT_OK.
                if (mPoi != null) {
                    Intent i = getIntent();
                    Poi p = new Poi();
                    p.setHash(resp.getHash());
                    p.setLoc(resp.getLoc());
                    p.setRegDate(resp.getRegDate());
                    p.setDescription(resp.getDescription());
                    p.setGroup(resp.getGroup());
                    p.setName(resp.getName());
                    p.setStreet(resp.getStreet());
                    p.setUser(resp.getUser());
                    p.setAvatar(resp.getAvatar());

                    i.putExtra("poi", p);
                    setResult(RESULT_OK, i);
                }
                Common.getStorage().putBoolean("deletePoi", true);

                finish();
            }
            // Re-enabled on every completion, undoing the disable done when save was pressed.
            findViewById(R.id.save_button).setEnabled(true);
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
            Toast.makeText(AddPoiActivity.this, getString(R.string.network_error_abstract), Toast
                    .LENGTH_SHORT).show();
            findViewById(R.id.save_button).setEnabled(true);
        }
    };

    /**
     * Decides whether a tapped group may own the POI. Groups whose poiData is "system" are taken
     * only when isSystem() is true, and "nobody" shows a permission toast. Any other poiData value
     * is taken. Without poiData the group is taken only when isCanPoi() is true. An item with a
     * null hash, such as the placeholder getAdapter puts first, leaves the current choice
     * unchanged.
     */
    private AdapterView
            .OnItemClickListener mGroupItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListView list = (ListView) parent;

            GroupMenu g = (GroupMenu) list.getItemAtPosition(position);
            if (g.getHash() != null && g.getPoiData() != null)
                switch (g.getPoiData()) {
                    case "system":
                        if (g.isSystem()) {
                            mGroupId = g.id();
                            mGroup.setText(g.getName());
                        }
                        break;
                    case "nobody":
                        Toast.makeText(getApplicationContext(), "No tiene permiso para crear un " +
                                "POI en este grupo", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        mGroupId = g.id();
                        mGroup.setText(g.getName());
                        break;
                }
            else
                if (g.getHash() != null) {
                    if (g.isCanPoi()) {
                        mGroupId = g.id();
                        mGroup.setText(g.getName());
                    } else
                        Toast.makeText(getApplicationContext(), "No tiene permiso para crear un " +
                                "POI en este grupo", Toast.LENGTH_SHORT).show();
                }

        }
    };

    /**
     * mConn starts as the create connection; initViews replaces it with the hash-bound one in edit
     * mode, so the order of these calls matters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_poi);

        mConn = new ConnectionCrearPoi(this, null, mConnListener);

        mUser = (User) Common.getStorage().getSerializable("storageUserEntity", null);

        initViews();
    }


    /**
     * Wires the toolbar and form, fills it from the edited POI if any, resolves the coordinate and
     * starts reverse geocoding. It requires the intent to carry extras, since getExtras() is
     * dereferenced directly.
     */
    private void initViews() {
        mToolbar = findViewById(R.id.appbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgProgress = findViewById(R.id.img_progress);

        mLocation = findViewById(R.id.location);
        mStreet = findViewById(R.id.street);
        mNamePoi = findViewById(R.id.poi_name);
        mDesc = findViewById(R.id.description);
        mGroup = findViewById(R.id.select_group_button);
        mRemove = findViewById(R.id.remove_button);


        TextView title = mToolbar.findViewById(R.id.title_text);
        ImageView groupImg = mToolbar.findViewById(R.id.group_img_tool);
        groupImg.setVisibility(View.GONE);

        mImg = findViewById(R.id.poi_img);

        // Edit mode: the ConnectionCrearPoi overload is given the POI hash, and the form is filled
        // from the POI.
        if (getIntent().getExtras().getSerializable("poi") != null) {
            mPoi = (Poi) getIntent().getExtras().getSerializable("poi");
            mConn = new ConnectionCrearPoi(this, null, mConnListener, mPoi.getHash());
            title.setText(getString(R.string.edit_poi, mPoi.getName()));

            // Location list index 0 is latitude and index 1 longitude, the same order
            // attemptCreate sends back.
            mLocation.setText(getString(R.string.location, mPoi.getLoc().get(0) + ", " + mPoi
                    .getLoc().get(1)));

            mStreet.setText(getString(R.string.street, mPoi.getStreet()));

            mNamePoi.setText(mPoi.getName());
            mDesc.setText(mPoi.getDescription());
            mRemove.setVisibility(View.VISIBLE);

            if (mPoi.getGroup() != null) {
                mGroup.setText(mPoi.getGroup().getName());
                mGroupId = mPoi.getGroup().id();
            }

            // The image is shown only when a non-empty large thumbnail exists, and storing the
            // avatar hash keeps the current image when saving without a new one.
            if (mPoi.getAvatar() != null && !mPoi.getAvatar().getThumbnails().getLarge().isEmpty()) {
                Glide.with(this).load(mPoi.getAvatar().getOriginal()).into(mImg);
                mImage = mPoi.getAvatar().getHash();
            }
        } else {
            title.setText(getString(R.string.title_activity_add_poi));

            mRemove.setVisibility(View.GONE);

        }


        // The "extraLatLng" extra takes priority; the POI location is the fallback, so the intent
        // must carry at least one of them.
        mLatLng = getIntent().getExtras().getParcelable("extraLatLng");

        if (mLatLng == null) {
            mLatLng = new LatLng(Double.valueOf(mPoi.getLoc().get(0)), Double.valueOf(mPoi.getLoc()
                    .get(1)));
        }
        // Replaces the location text set in edit mode with the resolved mLatLng values.
        mLocation.setText(getString(R.string.location, String.valueOf(mLatLng.latitude)) + ", " +
                String.valueOf(mLatLng.longitude));

        // Only latitude and longitude of this Location are read for reverse geocoding; the
        // provider name is just a label.
        Location l = new Location("Test");
        l.setLatitude(mLatLng.latitude);
        l.setLongitude(mLatLng.longitude);

        mGeoUtils = new GeoUtils(this);
        // No payload is passed; the answer arrives in onResult or onError.
        mGeoUtils.reverseLocation(l, null, this);

        // The dialog asks this activity for its adapter and click listener by the RQ_GROUP request
        // code.
        mDialogGroups = ListDialog.get(getString(R.string.select_group), RQ_GROUP);

        // Only the image view is registered here as a click source for onClick.
        mImg.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.poi_img:
                selectImage();
                break;
            case R.id.select_group_button:
                if (!mDialogGroups.isVisible()) {
                    mDialogGroups.show(getSupportFragmentManager(), "");
                }
                break;
            case R.id.save_button:
                // Disabled before the request to block duplicate saves; a form error or the
                // connection listener enables it again.
                findViewById(R.id.save_button).setEnabled(false);
                attemptCreate();
                break;
            // Deletes the edited POI by hash; success returns result code 20 and closes, failure
            // leaves the screen unchanged with no message.
            case R.id.remove_button:
                ConnectionDeletePoi conn = new ConnectionDeletePoi(this, null, new AbstractConnection
                        .ConnectionListener() {
                    @Override
                    public void onConnectionComplete(AbstractConnection connection) {
                        setResult(20);
                        finish();
                    }

                    @Override
                    public void onConnectionFail(AbstractConnection connection) {

                    }
                }, mPoi.getHash());
                conn.request();
                break;
        }
    }

    /**
     * Builds mAddress from the first address only, e.g. address line "Main St 5", locality
     * "Springfield" and country "Freedonia" give "Main St 5 Springfield, Freedonia". Null or empty
     * results leave the street text as it was.
     */
    @Override
    public void onResult(List<Address> result, Object payload) {
        if (result != null) {
            if (result.size() > 0) {
                Address poiAddress = result.get(0);

                mAddress = poiAddress.getAddressLine(0) + " " + poiAddress.getLocality() + ", " +
                        poiAddress.getCountryName();
                mStreet.setText(getString(R.string.street, mAddress));
            }
        }

    }

    @Override
    public void onError(Exception e, Object payload) {

    }

    /**
     * Builds the group list from the stored "groups" list, or an empty list if none is stored. By
     * operator precedence, a group is kept when it is a "system" group with isSystem() true or has
     * no poiData at all. A placeholder with a null hash is inserted at index 0, so the list is
     * never empty. Any other request code yields a null adapter.
     */
    @Override
    public BaseAdapter getAdapter(ListDialog dialog) {
        BaseAdapter retVal = null;
        switch (dialog.getRequestCode()) {
            case RQ_GROUP:
                ArrayList<GroupMenu> g = (ArrayList<GroupMenu>) Common.getStorage()
                        .getSerializable("groups", new ArrayList<GroupMenu>
                                ());

                ArrayList<ObjetoFilter> groups = new ArrayList<>();

                for (GroupMenu gr : g) {
                    if (gr.getPoiData() != null && gr.getPoiData().equals("system") &&
                            gr.isSystem() || gr.getPoiData() == null)
                        groups.add(gr);
                }
                GroupMenu group = new GroupMenu();
                group.setName("No seleccionar grupo");
                group.setHash(null);

                groups.add(0, group);

                retVal = new AdapterListDialog(this, groups, RQ_GROUP);
                break;
        }
        return retVal;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Pairs with getAdapter: RQ_GROUP gets mGroupItemListener, other codes get null.
     */
    @Override
    public AdapterView.OnItemClickListener getItemClickListener(ListDialog dialog) {
        AdapterView.OnItemClickListener retVal = null;
        switch (dialog.getRequestCode()) {
            case RQ_GROUP:
                retVal = mGroupItemListener;
                break;
        }
        return retVal;
    }

    /**
     * Only the name is required; description, group, street and image may be empty or null. On
     * failure the name field gets focus and the save button is re-enabled. On success the
     * coordinate goes out as two strings, latitude then longitude.
     */
    public void attemptCreate() {
        // Reset errors.
        mNamePoi.setError(null);

        // Store values at the time of the create attempt.
        String name = mNamePoi.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(name)) {
            mNamePoi.setError(getString(R.string.error_invalid_name));
            focusView = mNamePoi;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt create and focus the first
            // form field with an error.
            focusView.requestFocus();
            findViewById(R.id.save_button).setEnabled(true);
        } else {

            ArrayList<String> latlng = new ArrayList<>();
            latlng.add(String.valueOf(mLatLng.latitude));
            latlng.add(String.valueOf(mLatLng.longitude));
            BodyPoi b = new BodyPoi(mDesc.getText().toString(), mGroupId, latlng, name, mAddress,
                    mImage);

            // mConn is the create or the hash-bound edit connection chosen during setup;
            // mConnListener handles the answer.
            mConn.setBody(b);
            mConn.request();
        }
    }

    private void selectImage() {
        final CharSequence[] items = {getString(R.string.take_photo), getString(R.string
                .choose_gallery), getString(R.string.negative)};


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.selecciona_opcion));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.take_photo))) {
                    //Permisos Android 6.0 para tomar foto con camara
                    int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.CAMERA);
                    int permissionCheckRW = ContextCompat.checkSelfPermission
                            (getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED && permissionCheckRW ==
                            PackageManager.PERMISSION_GRANTED) {
                        startCameraIntent();
                    } else {
                        ActivityCompat.requestPermissions(AddPoiActivity.this,
                                new String[]{Manifest.permission.CAMERA, Manifest.permission
                                        .READ_EXTERNAL_STORAGE}, CAMERA_PERMISSION);
                    }

                } else if (items[item].equals(getString(R.string.choose_gallery))) {
                    //Permisos Android 6.0 para seleccionar imagen desde gallery
                    int permissionCheck = ContextCompat.checkSelfPermission
                            (getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(AddPoiActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                GALLERY_PERMISSION);
                    } else {
                        startGalleryIntent();
                    }

                } else if (items[item].equals(getString(R.string.negative))) {
                    dialog.dismiss();
                }

            }
        });
        // Only when camera, read and write storage are all granted does the EasyImage chooser
        // open. Otherwise all three are requested under CAMERA_PERMISSION, and the chooser opens
        // from onRequestPermissionsResult.
        int camera = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
        int galeria = ContextCompat.checkSelfPermission(mContext, Manifest.permission
                .READ_EXTERNAL_STORAGE);
        int galeria2 = ContextCompat.checkSelfPermission(mContext, Manifest.permission
                .WRITE_EXTERNAL_STORAGE);
        if (camera == PackageManager.PERMISSION_GRANTED && galeria == PackageManager
                .PERMISSION_GRANTED && galeria2 == PackageManager.PERMISSION_GRANTED) {


            // The chooser's result arrives in the final, EasyImage branch of onActivityResult.
            EasyImage.openChooserWithGallery(this, getString(R.string.selecciona_opcion), 0);
        } else {
            ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE,}, CAMERA_PERMISSION);
        }
    }

    /**
     * Starts only if some app can take pictures; if the temp file cannot be created the
     * IOException is dropped and nothing starts. The FileProvider URI is the camera's output
     * target, while onActivityResult finds the photo through mCurrentPhotoPath.
     */
    private void startCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {

            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoUri = FileProvider.getUriForFile(this, "com.welmeria.android" +
                        ".fileprovider", photoFile);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, RQ_PHOTO);
            }
        }
    }

    /**
     * Picks from external image media inside a chooser; the result comes back under RQ_IMAGE.
     */
    private void startGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media
                .EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)),
                RQ_IMAGE);
    }


    /**
     * Create a file Uri for saving an image
     */
    public Uri getOutputMediaFileUri(int type) {
        // Only type 1 yields a file from getOutputMediaFile; any other type gives a null file.
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Here we store the file url
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save file url in bundle
        outState.putParcelable("file_uri", mFileUri);
    }

    /*
     * Here we restore the fileUri again
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this only with a saved bundle, so the bundle is non-null here.
        super.onRestoreInstanceState(savedInstanceState);

        // get the file url
        mFileUri = savedInstanceState.getParcelable("file_uri");
    }

    /**
     * Returning image
     */
    private static File getOutputMediaFile(int type) {
        // External sdcard location
        File mediaStorageDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "welmeria");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // Returns null when the folder under the public Pictures directory cannot be created.
            if (!mediaStorageDir.mkdirs()) {

                Log.d("welmeria", "Oops! Failed create " + "welmeria" + " directory");

                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new
                Date());
        File mediaFile;

        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" +
                    timeStamp + ".jpg");
        } else {
            return null;
        }

        return mediaFile;
    }

    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts generated characters between prefix and suffix, so each capture
        // gets its own file in the app's external Pictures folder.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        // mCurrentPhotoPath carries a "file:" scheme, so Uri.parse in onActivityResult yields a
        // URI whose getPath() is this file's absolute path.
        return image;
    }

    /**
     * Decodes the whole file, rotates it with a filtered matrix and saves the result as photo.jpg,
     * pointing uri at that copy. For example, a 4000x3000 photo rotated 90 degrees becomes
     * 3000x4000.
     */
    private void rotateImage(Uri uri, float angle) {
        Bitmap bmOriginal = BitmapFactory.decodeFile(uri.getPath());
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap bm = Bitmap.createBitmap(bmOriginal, 0, 0, bmOriginal.getWidth(), bmOriginal
                .getHeight(), matrix, true);
        this.uri = saveImage(bm, "photo.jpg");
    }

    /**
     * Every call writes the same file name, so each save replaces the previous image. The URI is
     * returned even if writing failed, since errors are only printed.
     */
    private Uri saveImage(Bitmap bmImage, String photoFileName) {
        File direct = new File(Environment.getExternalStorageDirectory() + "/Welmeria");

        if (!direct.exists()) {
            File wallpaperDirectory = new File("/sdcard/Welmeria/");
            wallpaperDirectory.mkdirs();
        } else if (!direct.isDirectory()) {
            direct.delete();
            try {
                direct.createNewFile();
            } catch (IOException e) {
            }
        }

        File file = new File(new File("/sdcard/Welmeria/"), photoFileName);
        // An existing file is removed first so the stream writes a fresh image.
        if (file.exists()) {
            file.delete();

        }
        try {

            FileOutputStream out = new FileOutputStream(file);

            // Quality 100 keeps the JPEG at maximum quality; the size reduction happens earlier by
            // scaling.
            bmImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return Uri.fromFile(file);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled; cancelled picks, captures or crops change nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RQ_PHOTO) {
                // Camera capture: the photo is in the file created by createImageFile.
                uri = Uri.parse(mCurrentPhotoPath);

                // Rotate the photo according to its EXIF orientation
                try {
                    ExifInterface ei = new ExifInterface(uri.getPath());
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);

                    // Only the 90, 180 and 270 degree tags rotate; normal, undefined and mirrored
                    // orientations keep the file as is, as does a failed EXIF read.
                    switch (orientation) {

                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotateImage(uri, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotateImage(uri, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotateImage(uri, 270);
                            break;
                    }
                } catch (IOException e) {
                }

                // After rotation uri points to the saved copy, so the crop works on the upright
                // image; its result returns under CustomCropertino.REQUEST_CROP.
                Croperino.runCropImage(new File(uri.getPath()), this, true, 1, 1, 0, 0);

            } else if (requestCode == RQ_IMAGE) {
                // Gallery pick: the file path is read from the media DATA column of the picked
                // item.
                Uri pickedUri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(pickedUri, filePathColumn, null, null, null);

                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String imagePath = cursor.getString(columnIndex);
                cursor.close();

                Bitmap photo = BitmapFactory.decodeFile(imagePath);
                if (photo == null) {
                    // A provider without a file path in DATA still gives the image as a stream.
                    try {
                        InputStream in = getContentResolver().openInputStream(pickedUri);
                        photo = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException e) {
                    }
                }
                Bitmap resizedBitmap;
                // The shorter side is scaled to IMAGE_RES and the aspect ratio kept. For a
                // 4000x3000 image the ratio is 0.75, giving 1365x1024; a 3000x4000 image becomes
                // 1024x1365.
                float ratio = (float) photo.getHeight() / photo.getWidth();
                if (photo.getWidth() > photo.getHeight())
                    resizedBitmap = Bitmap.createScaledBitmap(photo, (int) (IMAGE_RES / ratio),
                            IMAGE_RES, true);
                else resizedBitmap = Bitmap.createScaledBitmap(photo, IMAGE_RES, (int) (IMAGE_RES *
                        ratio), true);

                // The resized copy overwrites photo.jpg and is then cropped like a camera photo.
                uri = saveImage(resizedBitmap, "photo.jpg");

                Croperino.runCropImage(new File(uri.getPath()), this, true, 1, 1, 0, 0);


            } else if (requestCode == CustomCropertino.REQUEST_CROP) {
                if (resultCode == Activity.RESULT_OK) {


                    // For a crop result the image URI arrives in the result intent's action
                    // string.
                    uri = Uri.parse(data.getAction());
                    mFileUri = Uri.parse(data.getAction());

                    try {


                        // Failures while starting the upload show an image error toast instead of
                        // closing the screen.
                        connImageRequest();

                    } catch (Exception ex) {
                        Toast.makeText(this, R.string.error_image, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Any other request code is offered to EasyImage, which handles results of its own
                // chooser.
                EasyImage.handleActivityResult(requestCode, resultCode, data, this, new
                        DefaultCallback() {
                            @Override
                            public void onImagesPicked(List<File> imageFiles, EasyImage
                                    .ImageSource source, int type) {
                                // Only the first picked file is used; it is compressed and the
                                // returned path string becomes the upload source.
                                mFileUri = Uri.fromFile(imageFiles.get(0));
                                mFileUri = Uri.parse(Common.compressImage(AddPoiActivity.this,
                                        mFileUri.toString()));
                                connImageRequest();
                            }


                        });
            }

        }
    }

    /**
     * Shows the progress bar, which also blocks back navigation, then uploads mFileUri's path.
     * Only the ConnectionImage constructor runs off the main thread. checkResponse reads the
     * response on the main thread in onPostExecute.
     */
    private void connImageRequest() {
        imgProgress.setVisibility(View.VISIBLE);

        AsyncTask<Integer, Integer, String> as = new AsyncTask<Integer, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Integer... params) {
                mConnImage = new ConnectionImage(AddPoiActivity.this, ConnectionConstants.IMAGE,
                        mFileUri.getPath());
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                checkResponse();
            }
        };
        as.execute();
    }

    /**
     * Stores the uploaded file id in mImage so the next save sends it, and shows the server's
     * large thumbnail. It hides the progress bar in every case, even when no connection object
     * exists.
     */
    public void checkResponse() {

        if (mConnImage != null) {
            ResponseImage resp = mConnImage.getResponse();
            mImage = resp.getFile();
            if (mBitmap != null) {
                mImg.setImageBitmap(mBitmap);
                Glide.with(mContext).load(resp.getThumbnails().getMedium()).apply
                        (RequestOptions.centerCropTransform()).into(mImg);

            } else {
                ImageLoader.getInstance().displayImage(resp.getThumbnails().getLarge(), mImg);
            }
            // Sets the same stored "deletePoi" flag that a successful save sets.
            Common.getStorage().putBoolean("deletePoi", true);

        }

        imgProgress.setVisibility(View.GONE);
    }

    /**
     * Back is ignored during an upload; the toolbar's up arrow still closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (imgProgress.getVisibility() == View.GONE)
            super.onBackPressed();
    }

    /**
     * Reacts only to grants. The gallery code needs its single permission. The camera code needs
     * its first two results, camera and read storage, and then opens the EasyImage chooser.
     * Denials do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GALLERY_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGalleryIntent();
                }
                break;

            case CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    EasyImage.openChooserWithGallery(this, getString(R.string.selecciona_opcion), 0);

                }
                break;
        }
    }

}
