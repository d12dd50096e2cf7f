/*
 * Shows and sends the chat of one group. Messages are cached in Common storage under "chat_" plus
 * the group hash, shown through AdapterRecyclerChat, and topped up by ConnectionChat requests that
 * ask for messages after the last shown registration date. onCreateView resolves the group and
 * builds the send connection. onResume paints the cache, requests newer messages and registers the
 * "new_message" receiver, and onPause unregisters it, so those two must stay paired. Text goes out
 * through connect(); images go through camera or gallery capture, optional downscaling, a crop and
 * an upload in connImageRequest, and then checkResponse posts them as a message.
 */
package com.welmeria.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.welmeria.app.R;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.adapter.AdapterRecyclerChat;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionChat;
import com.welmeria.app.connection.ConnectionCrearMessage;
import com.welmeria.app.connection.ConnectionImage;
import com.welmeria.app.connection.ConnectionReenviarConf;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.fragment.dialog.AlertDialog;
import com.welmeria.app.model.BodyCreateMessage;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Message;
import com.welmeria.app.model.ResponseChat;
import com.welmeria.app.model.ResponseCrearMessage;
import com.welmeria.app.model.ResponseImage;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.ConnectionConstants;
import com.welmeria.app.util.CustomCropertino;
import com.welmeria.app.util.CustomCropertino.Croperino;
import com.welmeria.app.util.ScalingUtilities;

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

/**
 * Also listens for its confirmation dialog: getClickListener hands back mConfirmListener when the
 * dialog's request code is RQ_CONFIRM.
 */
public class GroupFragment extends Fragment implements AlertDialog.OnClickListenerDialogFactory {

    View mRootView;
    /**
     * Group being shown. It stays null when neither the arguments nor Common.findGroup supply one;
     * onResume then skips loading and fetching the chat, and the send connection is never built.
     */
    GroupMenu mGroup;
    /**
     * Group hash from the "argHash" argument, used only to look the group up when no serialized
     * group was passed.
     */
    String mHash;
    ImageButton mUpload, mSend;
    RecyclerView mRList;
    private User mUser;
    /**
     * Path of the last camera target file with a "file:" prefix, so Uri.parse in onActivityResult
     * gives a URI whose getPath is the plain file path.
     */
    private String mCurrentPhotoPath;
    /**
     * Current image in the send pipeline. The camera, scaling, crop and EasyImage results each
     * overwrite it, and connImageRequest uploads whatever it holds at that moment.
     */
    private Uri mFileUri;
    private MainActivity activity;
    /**
     * Latest chat fetch. Each refresh replaces it with a new ConnectionChat whose arguments are
     * the group hash and a start date.
     */
    private ConnectionChat mConnChat;
    /**
     * Rebuilt from storage whenever the cached messages change, except after a locally appended
     * sent message, which is added in place.
     */
    private AdapterRecyclerChat mRAdapter;
    /**
     * Created once per view with the group hash; connect and checkResponse only swap its body
     * before each request.
     */
    private ConnectionCrearMessage mConnMessage;
    private EditText mEdit;
    /**
     * Assigned on a background thread by connImageRequest and read by checkResponse on the main
     * thread.
     */
    private ConnectionImage mConnImage;
    /**
     * Server file name of the last uploaded image, passed as the image of the created message.
     */
    String mImage;
    private AlertDialog mDialogConfirmed;
    /**
     * Request codes: RQ_CONFIRM ties the confirmation dialog to getClickListener, the two
     * permission codes go to ActivityCompat.requestPermissions, and RQ_PHOTO and RQ_IMAGE route
     * camera and gallery results in onActivityResult.
     */
    private static final int RQ_CONFIRM = 6;
    private static final int CAMERA_PERMISSION = 99;
    private static final int GALLERY_PERMISSION = 98;
    private static final int RQ_PHOTO = 10;
    private static final int RQ_IMAGE = 12;
    /**
     * Last message carried as an extra by a "new_message" broadcast.
     */
    Message mMessage;
    /**
     * URI of the camera file or of the saved gallery copy, set in onActivityResult.
     */
    Uri uri;

    /**
     * Routes the upload and send buttons; both go through the same chat permission checks before
     * acting.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.upload:
                    uploadFile();
                    break;
                case R.id.send:
                    sendMessage();
                    break;
            }
        }
    };

    /**
     * Handles the reply to a created message. A null response leaves the screen, including the
     * text field, as it is.
     */
    private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            ResponseCrearMessage resp = (ResponseCrearMessage) connection.getResponse();
            if (resp != null) {
                // When checkConnection reports false, the created message is built from the
                // response and appended to both the cached list and the adapter; otherwise the
                // list is fetched again from the server.
                if (!Common.checkConnection(activity)) {
                    ArrayList<Message> msg = new ArrayList<>();
                    Message m = new Message();
                    m.setRegDate(resp.getRegDate());
                    m.setText(resp.getText());
                    m.setMedia(resp.getImage());
                    m.setHash(resp.getHash());
                    m.setUser(resp.getUser());
                    // Expects the response user to carry an image with a medium thumbnail, whose
                    // URL becomes the message's image URL.
                    m.setImageUrl(resp.getUser().getImg().getThumbnails().getMedium());
                    // Starts from the cached list when one exists, so the new message is added
                    // after it instead of replacing the cache.
                    if (Common.getStorage().getSerializable("chat_" + mGroup.getHash(), null) != null) {
                        msg = (ArrayList<Message>) Common.getStorage().getSerializable("chat_" + mGroup.getHash(), null);
                    }
                    msg.add(m);
                    Common.getStorage().putSerializable("chat_" + mGroup.getHash(), msg);
                    mRAdapter.add(m);
                    // Posted so the scroll runs after the RecyclerView has laid out the added row.
                    mRList.post(new Runnable() {
                        @Override
                        public void run() {
                            // Select the last row so it will scroll into view...
                            if (mRAdapter != null) {
                                mRList.scrollToPosition(mRAdapter.getItemCount() - 1);
                            }
                        }
                    });
                } else {
                    // Fetch arguments are the group hash, then a start date. The start date is the
                    // attender registration date for an empty list and the last row's date
                    // otherwise; if reading the row throws, the sent message's own date is used.
                    ArrayList<Object> args = new ArrayList<>();
                    args.add(mGroup.getHash());
                    if (mRAdapter != null) {
                        try {
                            if (mRAdapter.getItemCount() == 0) {
                                args.add(mGroup.getAttenderRegDate());
                            } else {
                                Message m = mRAdapter.getItemAt(mRAdapter.getItemCount() - 1);
                                args.add(m.getRegDate());
                            }
                        } catch (Exception e) {
                            args.add(resp.getRegDate());
                        }
                    } else {
                        args.add(mGroup.getAttenderRegDate());
                    }
                    mConnChat = new ConnectionChat(activity, null, mConnChatListener, args);
                    mConnChat.request();
                }
                // Clears the field again once the server has replied, on top of the clear done in
                // connect.
                mEdit.setText("");
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {

        }
    };

    /**
     * Reacts to a "new_message" broadcast while the screen is resumed. It first rewrites the
     * cached list without duplicate hashes. It then either fetches from the last shown date or,
     * when isConnected is false, redraws from the cache.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Common.getStorage().getSerializable("chat_" + mGroup.getHash(), null) != null) {
                ArrayList<Message> msg = (ArrayList<Message>) Common.getStorage().getSerializable("chat_" + mGroup.getHash(), null);
                msg = findRepeated(msg);
                Common.getStorage().putSerializable("chat_" + mGroup.getHash(), msg);
            }

            // Expects the intent to carry extras. The pushed message is only remembered here; the
            // list itself is refreshed below.
            Message m = (Message) intent.getExtras().getSerializable("extraMessagePush");
            if (m != null) {
                mMessage = m;
            }
            if (Common.isConnected(activity)) {
                ArrayList<Object> args = new ArrayList<>();
                args.add(mGroup.getHash());
                if (mRAdapter != null) {
                    try {
                        // If reading the last row throws, the attender registration date is used
                        // as the start date instead.
                        Message me = mRAdapter.getItemAt(mRAdapter.getItemCount() - 1);
                        args.add(me.getRegDate());
                    } catch (Exception e) {
                        args.add(mGroup.getAttenderRegDate());
                    }
                } else {
                    args.add(mGroup.getAttenderRegDate());
                }
                mConnChat = new ConnectionChat(activity, null, mConnChatListener, args);
                mConnChat.request();
            } else {
                // Builds a fresh adapter over the deduplicated cache, so the redraw shows the
                // cleanup done at the top of this method.
                mRAdapter = new AdapterRecyclerChat(
                        activity,
                        findRepeated((ArrayList<Message>) Common.getStorage().getSerializable("chat_" + mGroup.getHash(), null)),
                        new AdapterRecyclerChat.BtnClickListener() {
                            @Override
                            public void onBtnClick(int position) {
                                // Opens the full image of the tapped row. It looks the message up
                                // in the stored list by adapter position and passes its original
                                // media URL to the image screen.
                                ArrayList<Message> msgs = (ArrayList<Message>) Common.getStorage().getSerializable("chat_" + mGroup.getHash(), null);
                                String url = msgs.get(position).getMedia().getOriginal();
                                Bundle b = new Bundle();
                                b.putString("urlImage", url);
                                FlowController.startActivity(activity, FlowController.Activities.image, false, b, false);
                            }

                            @Override
                            public void onItemLongClick(Message m) {
                                // A long press copies the message text to the clipboard and
                                // confirms with a toast.
                                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("code text", m.getText());
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(activity, R.string.copy_text, Toast.LENGTH_SHORT).show();
                            }
                        });
                mRList.setAdapter(mRAdapter);

                mRAdapter.notifyDataSetChanged();
                mRList.post(new Runnable() {
                    @Override
                    public void run() {
                        // Select the last row so it will scroll into view...
                        if (mRAdapter != null) {
                            mRList.scrollToPosition(mRAdapter.getItemCount() - 1);
                        }
                    }
                });
            }
        }
    };
    /**
     * Merges a chat fetch into the cache. Server messages whose hash already appears in the cached
     * list are skipped and the rest are appended in server order. The list is then deduplicated,
     * stored and shown through a new adapter. Example: a cache of a, b plus a server reply of b, c
     * stores a, b, c.
     */
    private AbstractConnection.ConnectionListener mConnChatListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            ResponseChat resp = (ResponseChat) connection.getResponse();
            if (resp != null) {
                // Gives later fetches an adapter to read the last row from, even when this reply
                // adds nothing; this placeholder is not attached to the list.
                if (mRAdapter == null) {
                    mRAdapter = new AdapterRecyclerChat(activity, new ArrayList<Message>(), null);
                }
                if (resp.getMessages() != null) {
                    // An empty reply leaves both the cache and the shown list untouched.
                    if (resp.getMessages().size() != 0) {
                        ArrayList<Message> msgs = (ArrayList<Message>) Common.getStorage().getSerializable("chat_" + mGroup.getHash(), new ArrayList<Message>());

                        for (Message mes : resp.getMessages()) {
                            boolean add = true;
                            for (Message message : msgs) {
                                // Expects every server message to have a hash, since equals is
                                // called on it.
                                if (mes.getHash().equals(message.getHash())) {
                                    add = false;
                                    break;
                                }
                            }
                            if (add) {
                                msgs.add(mes);
                            }
                        }
                        // Also drops duplicates that were already in the cache before the merge.
                        msgs = findRepeated(msgs);
                        Common.getStorage().putSerializable("chat_" + mGroup.getHash(), msgs);
                        mRAdapter = new AdapterRecyclerChat(
                                activity,
                                findRepeated((ArrayList<Message>) Common.getStorage().getSerializable("chat_" + mGroup.getHash(), null)),
                                new AdapterRecyclerChat.BtnClickListener() {
                                    @Override
                                    public void onBtnClick(int position) {
                                        ArrayList<Message> msgs = (ArrayList<Message>) Common.getStorage().getSerializable("chat_" + mGroup.getHash(), null);
                                        String url = msgs.get(position).getMedia().getOriginal();
                                        Bundle b = new Bundle();
                                        b.putString("urlImage", url);
                                        FlowController.startActivity(activity, FlowController.Activities.image, false, b, false);
                                    }

                                    @Override
                                    public void onItemLongClick(Message m) {
                                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("code text", m.getText());
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(activity, R.string.copy_text, Toast.LENGTH_SHORT).show();
                                    }
                                });
                        mRList.setAdapter(mRAdapter);

                        mRAdapter.notifyDataSetChanged();
                        mRList.post(new Runnable() {
                            @Override
                            public void run() {
                                // Select the last row so it will scroll into view...
                                if (mRAdapter != null) {
                                    mRList.scrollToPosition(mRAdapter.getItemCount() - 1);
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
            // Any fetch failure only shows the generic network error toast; the cache and list
            // stay as they were.
            Toast.makeText(activity, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Buttons of the not-confirmed dialog. The positive button only closes it. The negative button
     * asks the server to resend the confirmation for the stored user, then closes the dialog.
     * Exceptions are logged instead of thrown.
     */
    private View.OnClickListener mConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.possitive: {
                    try {
                        mDialogConfirmed.dismiss();
                    } catch (Exception e) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    break;
                }
                case R.id.negative: {
                    try {
                        // Uses the stored user's hash. If mUser is null the call throws, the catch
                        // logs it, and the dialog stays open. The success toast appears only when
                        // the resend completes.
                        ConnectionReenviarConf conn = new ConnectionReenviarConf(activity, null, new AbstractConnection.ConnectionListener() {
                            @Override
                            public void onConnectionComplete(AbstractConnection connection) {
                                Toast.makeText(activity, getString(R.string.reenvio), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onConnectionFail(AbstractConnection connection) {

                            }
                        }, mUser.getHash());
                        conn.request();
                        mDialogConfirmed.dismiss();
                    } catch (Exception e) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    break;
                }
            }
        }
    };

    /**
     * Keeps the host only when it is a MainActivity; the rest of the fragment relies on this
     * reference for the drawer, the menu refresh, system services and receivers.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu add the group settings entry.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_group, container, false);

        // A serialized group under "argGroup" takes priority; "argHash" is only a fallback key.
        Bundle extras = getArguments();
        if (extras != null) {
            mGroup = (GroupMenu) extras.getSerializable("argGroup");
            mHash = extras.getString("argHash");
        }
        // Without a serialized group, the hash is resolved through Common.findGroup. The display
        // name prefers a "nameChat" value left in storage, else Common.findGroupName. The stored
        // "hashChat" and "nameChat" entries are then removed, so they serve a single opening.
        if (mGroup == null) {
            if (mHash != null && Common.findGroup(mHash) != null) {
                mGroup = Common.findGroup(mHash);
                mGroup.setHash(mHash);
                mGroup.setChatData(Common.findGroup(mHash).getChatData());
                String name = Common.getStorage().getString("nameChat", "");
                if (name == null || name.isEmpty()) {
                    mGroup.setName(Common.findGroupName(mHash));
                } else {
                    mGroup.setName(name);
                }
                if (Common.findGroup(mHash) != null) {
                    mGroup.setCanChat(Common.findGroup(mHash).getCanChat());
                }

                Common.getStorage().remove("hashChat");
                Common.getStorage().remove("nameChat");
            }
        }
        // The stored user entity drives the confirmed-email check and the resend request; it is
        // read once per view.
        mUser = (User) Common.getStorage().getSerializable("storageUserEntity", null);
        // Built once, with request code RQ_CONFIRM and this fragment as target, so its buttons
        // come back through getClickListener. It is not cancelable, so it closes only from a
        // button.
        mDialogConfirmed = AlertDialog.get(getString(R.string.not_confirmed),
                RQ_CONFIRM,
                1)
                .setPositiveText(getString(R.string.possitive)).setNegativeText(getString(R.string.confirm));
        mDialogConfirmed.setCancelable(false);
        mDialogConfirmed.setTargetFragment(this, RQ_CONFIRM);

        // Creating the layout.
        mRList = mRootView.findViewById(R.id.recycler_list);
        // Vertical, not reversed: the newest message is the last row, which is why every refresh
        // scrolls to the last position.
        RecyclerView.LayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        mRList.setLayoutManager(manager);

        mUpload = mRootView.findViewById(R.id.upload);
        mUpload.setOnClickListener(mOnClickListener);
        mSend = mRootView.findViewById(R.id.send);
        mSend.setOnClickListener(mOnClickListener);

        mEdit = mRootView.findViewById(R.id.text);

        // The send connection exists only when a group was found; connect and checkResponse rely
        // on it.
        if (mGroup != null) {
            mConnMessage = new ConnectionCrearMessage(activity, null, mConnListener, mGroup.getHash());
        }

        return mRootView;
    }

    /**
     * The cached chat is shown before the fetch below, so the fetch can start from the last cached
     * date instead of the attender registration date.
     */
    @Override
    public void onResume() {
        super.onResume();

        // show chat
        if (mGroup != null) {
            // Only an existing cache entry replaces the adapter; without one, any previous adapter
            // stays in place.
            if (Common.getStorage().getSerializable("chat_" + mGroup.getHash(), null) != null) {
                mRAdapter = new AdapterRecyclerChat(
                        activity,
                        findRepeated((ArrayList<Message>) Common.getStorage().getSerializable("chat_" + mGroup.getHash(), null)),
                        new AdapterRecyclerChat.BtnClickListener() {
                            @Override
                            public void onBtnClick(int position) {
                                ArrayList<Message> msgs = (ArrayList<Message>) Common.getStorage().getSerializable("chat_" + mGroup.getHash(), null);
                                String url = msgs.get(position).getMedia().getOriginal();
                                Bundle b = new Bundle();
                                b.putString("urlImage", url);
                                FlowController.startActivity(activity, FlowController.Activities.image, false, b, false);
                            }

                            @Override
                            public void onItemLongClick(Message m) {
                                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("code text", m.getText());
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(activity, R.string.copy_text, Toast.LENGTH_SHORT).show();
                            }
                        });
                mRList.setAdapter(mRAdapter);

                mRAdapter.notifyDataSetChanged();
            }
        }

        // Posted so the scroll to the last row runs after layout; with no adapter nothing scrolls.
        mRList.post(() -> {
            if (mRAdapter != null) {
                mRList.scrollToPosition(mRAdapter.getItemCount() - 1);
            }
        });

        // With the drawer open, the activity title is set directly. Otherwise the toolbar icon and
        // group name are filled in after 500 ms, and any exception there, such as a null group, is
        // printed and ignored.
        if (activity.mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            activity.setTitle("Lista Grupos");
        } else {
            Handler h = new Handler();
            h.postDelayed(() -> {
                try {
                    activity.setTitle("");

                    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.appbar);
                    ImageView imgToolIcon = toolbar.findViewById(R.id.group_img_tool);
                    // The group image is shown only when a non-empty medium thumbnail URL exists;
                    // otherwise the toolbar icon is hidden.
                    if (mGroup != null && mGroup.getImg() != null && !mGroup.getImg().getThumbnails().getMedium().isEmpty()) {
                        imgToolIcon.setVisibility(View.VISIBLE);
                        Glide.with(activity).load(mGroup.getImg().getThumbnails().getMedium()).into(imgToolIcon);
                    } else {
                        imgToolIcon.setVisibility(View.GONE);
                    }
                    TextView title = toolbar.findViewById(R.id.title_text);
                    title.setText(mGroup.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }, 500);

        }

        // Marks the chat as open and records its hash; onPause and onStop remove both entries.
        Common.getStorage().putBoolean("imInChat", true);
        if (mGroup != null) {
            Common.getStorage().putString("lastGroupChat", mGroup.getHash());
            // Passes false for this group to Common.updateNumNotif, refreshes the activity menu
            // and cancels the notification with the fixed id used here.
            Common.updateNumNotif(mGroup.getHash(), false);
            activity.refreshMenu();
            NotificationManager notificationManager =
                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(-12345);
            // connection to chat
            if (Common.checkConnection(activity)) {
                ArrayList<Object> args = new ArrayList<>();
                args.add(mGroup.getHash());
                if (mRAdapter != null) {
                    try {
                        Message m = mRAdapter.getItemAt(mRAdapter.getItemCount() - 1);
                        args.add(m.getRegDate());
                    } catch (Exception e) {
                        args.add(mGroup.getAttenderRegDate());
                    }
                } else {
                    args.add(mGroup.getAttenderRegDate());
                }
                mConnChat = new ConnectionChat(activity, null, mConnChatListener, args);
                mConnChat.request();
            }
        }
        // Register mMessageReceiver to receive messages.
        activity.registerReceiver(mMessageReceiver, new IntentFilter("new_message"));

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu
        inflater.inflate(R.menu.menu_group, menu);
    }

    /**
     * Opens group details only when checkConnection passes. The group hash, name, optional
     * original image and the group itself travel as extras. Otherwise the item falls through to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_settings) {
            if (Common.checkConnection(activity)) {
                Bundle extra = new Bundle();
                extra.putString("extraHash", mGroup.getHash());
                extra.putString("extraGroupName", mGroup.getName());
                // The image extra is left out when the group has no image.
                if (mGroup.getImg() != null)
                    extra.putString("extraGroupImg", mGroup.getImg().getOriginal());
                extra.putSerializable("group", mGroup);

                FlowController.startActivity(activity, FlowController.Activities.group_detail_new, false, extra, false);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether the user may attach an image. A chat mode of "system" needs the group to be
     * a system group, "nobody" always refuses, and any other value allows; with no mode,
     * getCanChat decides. Allowed users still need a connection and a non-empty confirmed-email
     * field, or the confirmation dialog appears.
     */
    private void uploadFile() {
        if (mGroup.getChatData() != null) {
            switch (mGroup.getChatData()) {
                case "system":
                    if (mGroup.isSystem()) {
                        if (Common.checkConnection(activity)) {
                            if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                                selectImage();
                            } else {
                                mDialogConfirmed.show(getFragmentManager(), "");
                            }
                        } else {
                            Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, R.string.permission_chat, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "nobody":
                    Toast.makeText(activity, R.string.permission_chat, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    if (Common.checkConnection(activity)) {
                        if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                            selectImage();
                        } else {
                            mDialogConfirmed.show(getFragmentManager(), "");
                        }
                    } else {
                        Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } else {
            if (mGroup.getCanChat()) {
                if (Common.checkConnection(activity)) {
                    if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                        selectImage();
                    } else {
                        mDialogConfirmed.show(getFragmentManager(), "");
                    }
                } else {
                    Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, R.string.permission_chat, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Applies the same rules as uploadFile, ending in connect instead of the image chooser.
     */
    private void sendMessage() {
        if (mGroup.getChatData() != null) {
            switch (mGroup.getChatData()) {
                case "system":
                    if (mGroup.isSystem()) {
                        if (Common.checkConnection(activity)) {
                            if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                                connect();
                            } else {
                                mDialogConfirmed.show(getFragmentManager(), "");
                            }
                        } else {
                            Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, R.string.permission_chat, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "nobody":
                    Toast.makeText(activity, R.string.permission_chat, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    if (Common.checkConnection(activity)) {
                        if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                            connect();
                        } else {
                            mDialogConfirmed.show(getFragmentManager(), "");
                        }
                    } else {
                        Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } else {
            if (mGroup.getCanChat()) {
                if (Common.checkConnection(activity)) {
                    if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                        connect();
                    } else {
                        mDialogConfirmed.show(getFragmentManager(), "");
                    }
                } else {
                    Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, R.string.permission_chat, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends only non-empty text, with an empty image string in the body, then clears the field
     * right after queueing the request.
     */
    private void connect() {
        if (!mEdit.getText().toString().isEmpty()) {
            mConnMessage.setBody(new BodyCreateMessage(mEdit.getText().toString(), ""));
            mConnMessage.request();
            mEdit.setText("");
        }
    }

    /**
     * Offers the image source through EasyImage's chooser, gallery included, whose results come
     * back through the EasyImage branch of onActivityResult.
     */
    private void selectImage() {
        final CharSequence[] items = {getString(R.string.take_photo), getString(R.string.choose_gallery),
                getString(R.string.negative)};

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.selecciona_opcion));
        // Item handler: taking a photo needs camera and read-storage permission, and picking from
        // the gallery needs read-storage permission; missing ones are requested under the matching
        // code.
        builder.setItems(items, (dialog, item) -> {
            if (items[item].equals(getString(R.string.take_photo))) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    startCameraIntent();
                } else {
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.CAMERA,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            CAMERA_PERMISSION);
                }
            } else if (items[item].equals(getString(R.string.choose_gallery))) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            GALLERY_PERMISSION);
                } else {
                    startGalleryIntent();
                }
            } else if (items[item].equals(getString(R.string.negative))) {
                dialog.dismiss();
            }
        });

        // The chooser opens only when camera, read-storage and write-storage permissions are all
        // granted; otherwise all three are requested under CAMERA_PERMISSION and nothing opens in
        // this call.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            EasyImage.openChooserWithGallery(this, getString(R.string.selecciona_opcion), 0);
        } else {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    CAMERA_PERMISSION);
        }
    }

    /**
     * Does nothing when no app handles image capture or the target file cannot be created. The
     * camera writes into a FileProvider URI for the file from createImageFile, whose path the
     * RQ_PHOTO branch later reads back.
     */
    private void startCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {

            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                mFileUri = FileProvider.getUriForFile(activity, "com.welmeria.android.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
                startActivityForResult(takePictureIntent, RQ_PHOTO);
            }
        }
    }

    /**
     * The result comes back with RQ_IMAGE and the picked content URI in the intent data.
     */
    private void startGalleryIntent() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(Intent.createChooser((photoPickerIntent),
                getString(R.string.select_file)), RQ_IMAGE);
    }

    /**
     * Creates an image file to take the picture with the camera
     *
     * @return A proper file where save the photo
     * @throws IOException In case of error creating the file
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique part between prefix and suffix, so two captures in the same
        // second still get distinct files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Runs only for RESULT_OK, so cancelled picks are ignored. Each image path ends in
     * connImageRequest, either directly or after a crop whose result returns here with
     * CustomCropertino.REQUEST_CROP.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == RQ_PHOTO) {
                uri = Uri.parse(mCurrentPhotoPath);
                mFileUri = uri;

                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                final Bitmap bm = BitmapFactory.decodeFile(mFileUri.getPath(), bitmapOptions);
                // Photos wider or taller than 2500 px are halved by scaleImage, e.g. 4000x3000
                // becomes 2000x1500 in TMMFOLDER/tmp.png, and mFileUri moves to that file. Smaller
                // ones are re-encoded as JPEG at quality 100 over the captured file.
                if (bm.getWidth() > 2500 || bm.getHeight() > 2500) {
                    scaleImage(bm);
                } else {
                    try {

                        File file = new File(mFileUri.getPath());
                        FileOutputStream fOut = new FileOutputStream(file);


                        bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut.flush();
                        fOut.close();
                    } catch (IOException e) {
                        Log.d("EXCEPTION", e.getMessage());
                    }
                }
                // Crops whichever file mFileUri points to after the size step.
                Croperino.runCropImage(new File(mFileUri.getPath()), this, true, 1, 1, 0, 0);
            } else if (requestCode == RQ_IMAGE) {

                // Resolves the picked content URI to a file path through the MediaStore DATA
                // column; expects the cursor to have a first row.
                Uri pickedUri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = activity.getContentResolver().query(pickedUri, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String imagePath = cursor.getString(columnIndex);
                cursor.close();

                Bitmap photo = BitmapFactory.decodeFile(imagePath);
                if (photo == null) {
                    // A provider without a file path in DATA still gives the image as a stream.
                    try {
                        InputStream in = activity.getContentResolver().openInputStream(pickedUri);
                        photo = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException e) {
                    }
                }
                // The decoded image is rewritten to photo.jpg by saveImage, so the crop always
                // works on a local JPEG copy.
                uri = saveImage(photo, "photo.jpg");
                Croperino.runCropImage(new File(uri.getPath()), this, true, 1, 1, 0, 0);
            } else if (requestCode == CustomCropertino.REQUEST_CROP) {
                // Result of the crop: the action carries the cropped file path
                mFileUri = Uri.parse(data.getAction());
                connImageRequest();
            } else {
                EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {

                    @Override
                    public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                        // Only the first picked file is used. It is passed through
                        // Common.compressImage, and the returned string becomes the upload URI.
                        mFileUri = Uri.fromFile(imageFiles.get(0));
                        ActivityCompat.checkSelfPermission(activity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        mFileUri = Uri.parse(Common.compressImage(activity, mFileUri.toString()));
                        connImageRequest();
                    }
                });
            }
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into the Welmeria folder. An older file of the same
     * name is deleted first, so each call replaces it. The file URI is returned even when the
     * write failed.
     */
    private Uri saveImage(Bitmap imageToSave, String photoFileName) {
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
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return Uri.fromFile(file);
    }

    /**
     * Halves both sides with FIT scaling and writes the result as a JPEG at quality 75 to tmp.png
     * in TMMFOLDER. If the folder cannot be made, it returns before touching mFileUri, so the
     * original photo is cropped instead.
     */
    private void scaleImage(Bitmap bm) {
        Bitmap scaledBm = ScalingUtilities.createScaledBitmap(bm, bm.getWidth() / 2, bm.getHeight() / 2, ScalingUtilities.ScalingLogic.FIT);

        String storagePath = Environment.getExternalStorageDirectory().toString();
        File folder = new File(storagePath + "/TMMFOLDER");
        if (!folder.exists()) {
            if (!folder.mkdir()) {
                return;
            }
        }
        String s = "tmp.png";
        File f = new File(folder.getAbsolutePath(), s);
        // Stored as a bare path; Uri.parse keeps it as the path, so later getPath calls return it
        // unchanged.
        mFileUri = Uri.parse(f.getAbsolutePath());

        try {
            FileOutputStream fos = new FileOutputStream(f);
            scaledBm.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the ConnectionImage for mFileUri on a background thread; checkResponse then runs on
     * the main thread in onPostExecute. A failure in the background posts a toast to the UI thread
     * and prints the path and whether its file exists.
     */
    private void connImageRequest() {
        new AsyncTask<Integer, Integer, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Integer... params) {
                try {
                    mConnImage = new ConnectionImage(activity, ConnectionConstants.IMAGE, mFileUri.getPath());
                } catch (Exception e) {
                    activity.runOnUiThread(() -> Toast.makeText(activity, R.string.error_image, Toast.LENGTH_SHORT).show());
                    System.out.println("filePath : " + mFileUri.getPath() + "\n" + new File(mFileUri.getPath()).exists());
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                checkResponse();
            }

        }.execute();
    }

    /**
     * Posts the uploaded image as a message, taking the file name from the upload response and the
     * current text, or null text when the field is empty. A missing connection or any exception,
     * such as a null response, shows the photo error toast.
     */
    public void checkResponse() {
        try {
            if (mConnImage != null) {
                ResponseImage resp = mConnImage.getResponse();
                mImage = resp.getFile();
                String text = null;
                if (!TextUtils.isEmpty(mEdit.getText().toString())) {
                    text = mEdit.getText().toString();
                }
                mConnMessage.setBody(new BodyCreateMessage(text, mImage));
                mConnMessage.request();
            } else {
                Toast.makeText(activity, getString(R.string.error_photo), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(activity, getString(R.string.error_photo), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the in-chat markers again, covering a stop that follows a pause.
        Common.getStorage().remove("imInChat");
        Common.getStorage().remove("lastGroupChat");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister mMessageReceiver.
        activity.unregisterReceiver(mMessageReceiver);
        Common.getStorage().remove("imInChat");
        Common.getStorage().remove("lastGroupChat");
    }

    /**
     * Returns a new list that keeps the first message per hash, in the original order. A null
     * input gives an empty list, and messages with a null hash are always kept. Example: hashes a,
     * b, a, null, null give a, b, null, null. The nested scan grows with the square of the list
     * size.
     */
    private ArrayList<Message> findRepeated(ArrayList<Message> msgs) {
        ArrayList<Message> unique = new ArrayList<>();
        if (msgs == null) {
            return unique;
        }
        for (Message m : msgs) {
            boolean add = true;
            for (Message message : unique) {
                if (m.getHash() != null) {
                    if (m.getHash().equals(message.getHash())) {
                        add = false;
                        break;
                    }
                }
            }
            if (add)
                unique.add(m);
        }
        return unique;
    }

    /**
     * Returns null for any request code other than RQ_CONFIRM.
     */
    @Override
    public View.OnClickListener getClickListener(AlertDialog dialog) {
        View.OnClickListener retVal = null;


        if (dialog.getRequestCode() == RQ_CONFIRM)
            retVal = mConfirmListener;

        return retVal;
    }

}
