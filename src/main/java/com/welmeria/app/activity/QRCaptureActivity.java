/*
 * Reads QR codes from the camera and uses an invitation code found in one to open or join a chat
 * group, returning the outcome to the caller. A surface callback starts the camera source once the
 * preview surface exists, asking for camera permission first if it is missing. The detector's
 * processor moves each scan onto the UI thread, where a matching code stops the camera and goes
 * through a handler to addUserToGroup. That method either finds the group in the stored group list
 * or asks the server to add the current user. finishQR then ends the screen, putting the scanned
 * hash under "QR_DATA".
 */
package com.welmeria.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionUsersToGroupQR;
import com.welmeria.app.model.BodyInvite;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ResponseQR;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.LocalHelper;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class QRCaptureActivity extends AppCompatActivity{

    /**
     * Message code the handler checks, so only messages built by the detection code trigger the
     * group lookup.
     */
    private final int MSG_QR_READ = 252;

    private Toolbar mToolbar;
    private TextView tqrText;
    private SurfaceView surfaceView;
    private Handler qrHandler;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;

    @Override
    protected void attachBaseContext(Context newBase) {
        String langUsr = LocalHelper.getLanguage(newBase);
        // Any stored language containing "en" maps to English and every other value falls back to
        // Spanish; for example "en_US" gives en and "fr" gives es.
        Locale locale = langUsr.contains("en") ? new Locale("en") : new Locale("es");
        super.attachBaseContext(LocalHelper.onAttach(newBase, locale.getLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr);

        mToolbar = findViewById(R.id.appbar);
        mToolbar.setTitle(getString(R.string.qr_title));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(v -> onBackPressed());

        tqrText = findViewById(R.id.qr_test);
        surfaceView = findViewById(R.id.camera_view);
        barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        // The camera source feeds its preview frames to the detector, which is limited to QR
        // codes, so every detection comes from this camera.
        cameraSource = new CameraSource.Builder(this,barcodeDetector).build();
        surfaceView.getHolder().addCallback(mySurfaceCallback);

        // The handler is created in onCreate and so runs on the main thread; returning false hands
        // the message on to Handler's own handleMessage.
        qrHandler = new Handler(msg -> {
            if (msg.what == MSG_QR_READ){
                addUserToGroup((String) msg.obj);
            }
            return false;
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // receiveDetections is called off the UI thread, so the work is posted onto
                // tqrText; only the first detected barcode is examined.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if(barcodes.size() != 0)
                    tqrText.post(()->{
                        // A code counts as an invitation only if its text contains the invitation
                        // address; any other code shows a toast and scanning continues.
                        if (barcodes.valueAt(0).displayValue.contains("app.chatbox.example/invitation")){
                            cameraSource.stop();
                            Uri scannedUri = Uri.parse(barcodes.valueAt(0).displayValue);
                            tqrText.setText(barcodes.valueAt(0).displayValue);
                            Message message = new Message();
                            // The last path segment is taken as the group hash, so
                            // ".../invitation/abc123" yields "abc123".
                            message.obj = scannedUri.getLastPathSegment();
                            message.what = MSG_QR_READ;
                            qrHandler.sendMessage(message);
                        }else{
                            Toast.makeText(QRCaptureActivity.this, "Este QR no pertenece a ningún grupo Chatbox", Toast.LENGTH_SHORT).show();
                        }
                    });
            }
        });
    }

    /**
     * Resolves a scanned group hash: a group already in the stored list is opened directly, and an
     * unknown one triggers a join request sent with the stored user's email.
     */
    private void addUserToGroup(final String mGroupHash){
        String mGroupName = "";
        boolean member = false;
        ArrayList<GroupMenu> groups = (ArrayList<GroupMenu>)Common.getStorage().getSerializable("groups",null);
        if (groups != null){
            // The loop does not break, so if several stored groups share the hash, the name of the
            // last one is kept.
            for (GroupMenu gr : groups){
                if (gr.getHash().equals(mGroupHash)){
                    member = true;
                    mGroupName = gr.getName();
                }
            }
        }
        if (member){
            Common.getStorage().putString("hashChat",mGroupHash);
            Common.getStorage().putString("nameChat",mGroupName);
            finishQR(Activity.RESULT_OK, mGroupHash);
        }else{
            // Success needs a response carrying a group; the chat hash and name then come from
            // that response, while the result extra still carries the scanned hash.
            ConnectionUsersToGroupQR conn = new ConnectionUsersToGroupQR(this, null, new AbstractConnection.ConnectionListener() {
                @Override
                public void onConnectionComplete(AbstractConnection connection) {
                    ResponseQR resp = (ResponseQR)connection.getResponse();
                    if (resp != null && resp.getGroup() != null)
                    {
                        Common.getStorage().putString("hashChat",resp.getGroup().getHash());
                        Common.getStorage().putString("nameChat",resp.getGroup().getName());
                        finishQR(Activity.RESULT_OK, mGroupHash);
                    }else{
                        finishQR(Activity.RESULT_CANCELED, mGroupHash);
                    }
                }

                @Override
                public void onConnectionFail(AbstractConnection connection) {
                    finishQR(Activity.RESULT_CANCELED, mGroupHash);
                }
            }, mGroupHash);
            // Without a stored user there is no email to send, so the screen is cancelled and no
            // request is made.
            User us = (User)Common.getStorage().getSerializable("storageUserEntity",null);
            if (us != null){
                BodyInvite b = new BodyInvite();
                b.setInvite("true");
                b.setMail(us.getEmail());
                conn.setBodyInvite(b);
                conn.request();
            } else {
                finishQR(Activity.RESULT_CANCELED, mGroupHash);
            }
        }
    }

    /**
     * Ends the screen with the given result code and the hash under "QR_DATA"; callers store
     * "hashChat" and "nameChat" first when the result is RESULT_OK.
     */
    private void finishQR(int resultCode, String data){
        Intent resultData = new Intent();
        resultData.putExtra("QR_DATA",data);
        setResult(resultCode,resultData);
        finish();
    }

    private void setUpSourceCamera(){
        try {
            // Request code 101 is the one onRequestPermissionsResult matches, and on a grant it
            // calls this method again to start the camera.
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            {
                cameraSource.start(surfaceView.getHolder());
            }else{
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},101);
            }
        }catch (IOException ioe){
            // A failed start is only logged, leaving the preview blank with no further attempt.
            Log.d("CAMERA SOURCE", ioe.getMessage());
        }
    }

    private SurfaceHolder.Callback mySurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The camera starts only once the surface exists, because the camera source draws into
            // this holder.
            setUpSourceCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // surfaceCreated starts the camera again when the screen comes back.
            cameraSource.stop();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera source is released before the detector it feeds frames to.
        cameraSource.release();
        barcodeDetector.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case 101:
                // The results array can be empty when the permission request is interrupted, so
                // its length is checked before index 0 is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setUpSourceCamera();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Posting puts the stop and finish on the UI thread queue, after any scan handling that is
        // already waiting there.
        tqrText.post(()->{
            cameraSource.stop();
            setResult(Activity.RESULT_CANCELED,null);
            finish();
        });
    }
}
