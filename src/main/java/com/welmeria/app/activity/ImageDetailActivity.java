/*
 * Shows an image from the URL passed under "urlImage" and lets the user save it to the public
 * Pictures folder through DownloadManager. The options menu item and dialog(View) both open a
 * full-screen dialog. Its Download button either downloads at once or first asks for
 * WRITE_EXTERNAL_STORAGE, and onRequestPermissionsResult downloads when that is granted. A
 * receiver registered in onCreate and removed in onDestroy opens an image picker when a
 * download-complete broadcast arrives.
 */
package com.welmeria.app.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welmeria.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageDetailActivity extends AbstractActivity {

    Toolbar mToolbar;
    ImageView mImage;
    String mUrl;
    private DownloadManager mDownloadManager;
    /**
     * Holds the id returned by the most recent enqueue, or -1 before any download.
     */
    private long lastDownload = -1L;
    /**
     * Built again on each showDialogFragment call, and null until the dialog is first shown.
     */
    private Dialog mDialog;
    /**
     * Request code matched in onRequestPermissionsResult to resume the download.
     */
    private int PERMISSION_WES=101;

    private View.OnClickListener mDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btnCancel: {
                    mDialog.dismiss();
                    break;
                }
                case R.id.btnDownload: {
                    // With the permission granted the download starts and closes the dialog.
                    // Otherwise the dialog stays open while the system asks.
                    if (ContextCompat.checkSelfPermission(ImageDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        download();
                    } else {
                        ActivityCompat.requestPermissions(ImageDetailActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WES);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Opens the system picker over external images for every download-complete broadcast it
     * receives.
     */
    BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            Intent i = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivity(i);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);

        mToolbar = (Toolbar) findViewById(R.id.appbar);
        mToolbar.setTitle(R.string.title_image);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mImage = (ImageView) findViewById(R.id.image);

        // Falls back to an empty string when no URL was passed. The intent is assumed to carry
        // extras.
        mUrl = getIntent().getExtras().getString("urlImage", "");

        Glide.with(this).load(mUrl).into(mImage);

        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Must stay paired with the unregisterReceiver call in onDestroy. Unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        registerReceiver(onDownloadComplete, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onDownloadComplete);
    }

    public void showDialogFragment() {
        mDialog = new Dialog(mContext);
        // requestFeature must run before setContentView, which is why it comes first.
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mDialog.setContentView(R.layout.image_dialog_layout);
        // The transparent background leaves only the layout's own views visible over the image.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button down = (Button) mDialog.findViewById(R.id.btnDownload);
        down.setOnClickListener(mDialogClickListener);
        Button cancel = (Button) mDialog.findViewById(R.id.btnCancel);
        cancel.setOnClickListener(mDialogClickListener);
        mDialog.show();
    }

    void download() {
        // The download uses the same URL that Glide loaded. DownloadManager.Request accepts only
        // http and https URIs, so an empty or other URL throws here.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mUrl));
        // The system notification stays visible after the download finishes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // The file name resolves to the second, as "welmeria_" + yyyyMMdd_HHmmss + ".png", so two
        // downloads in the same second get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "welmeria_" + timeStamp + ".png";
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, imageFileName);

        // enqueue returns at once while the system service downloads. Completion arrives later
        // through onDownloadComplete.
        lastDownload = mDownloadManager.enqueue(request);
        // Also reached from the permission result. After a recreation there is no dialog to close.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Ignores its view argument and only opens the dialog.
     */
    public void dialog(View view) {
        showDialogFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu.
        getMenuInflater().inflate(R.menu.menu_image, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_options: {
                showDialogFragment();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the options item as handled. Other items go to the superclass.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_WES) {
            // The result arrays are empty when the request is cancelled. On denial nothing happens
            // and no download starts.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                download();
            }
        }
    }
}
