/*
 * Robolectric tests of a group chat opened from the main activity's drawer, built on the AppTest
 * helpers. openChat sets up one scenario and opens it: Bea creates "Montaña" and writes "Hola",
 * Ana signs up, joins, confirms her e-mail and clicks the first drawer row. chat waits until the
 * message list holds a given number of items and lays the list out so its rows can be read. say
 * and messages send and fetch messages straight through the connection classes, so each test can
 * compare the screen with what the server holds. The tests cover caching and unread counts,
 * sending text and pictures, downloading a full-size image, copying a message and the settings
 * menu.
 */
package com.welmeria.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.welmeria.app.AppTest;
import com.welmeria.app.R;
import com.welmeria.app.activity.GroupDetailNewActivity;
import com.welmeria.app.activity.ImageDetailActivity;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.activity.MainTest;
import com.welmeria.app.connection.ConnectionChat;
import com.welmeria.app.connection.ConnectionCrearMessage;
import com.welmeria.app.model.BodyCreateMessage;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Message;
import com.welmeria.app.model.ResponseChat;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatTest extends AppTest {

    /**
     * Set by openChat, so every test can sign requests as Bea and name her group in its
     * assertions.
     */
    ResponseLogin bea;
    String group;

    /**
     * Runs a message request inside as(who, ...) and blocks on the Outcome passed as its callback,
     * so the message exists on the server before say returns.
     */
    public static void say(ResponseLogin who, String group, String text) {
        as(who, () -> {
            Outcome o = new Outcome();
            ConnectionCrearMessage conn = new ConnectionCrearMessage(app(), null, o, group);
            conn.setBody(new BodyCreateMessage(text, ""));
            conn.request();
            o.await();
        });
    }

    /**
     * Fetches the chat for a one-element group list and returns the messages of the ResponseChat
     * the Outcome yields; the cast throws if await returns anything else.
     */
    public static List<Message> messages(String group) {
        Outcome o = new Outcome();
        new ConnectionChat(app(), null, o, new ArrayList<>(Collections.singletonList(group))).request();
        return ((ResponseChat) o.await()).getMessages();
    }

    /**
     * Ana, with a confirmed e-mail, in Bea's group where Bea has written; the chat open.
     */
    MainActivity openChat() throws Exception {
        bea = signUp("bea@example.com");
        group = createGroupFor(bea, "Montaña");
        say(bea, group, "Hola");
        ResponseLogin ana = signUp("ana@example.com");
        join(ana, group);
        confirmEmail("ana@example.com");
        MainActivity a = main();
        RecyclerView drawer = drawer(a, 1);
        // The group's notification count is updated before the chat opens; the first test then
        // expects opening the chat to leave it at 0.
        Common.updateNumNotif(group, true);
        drawer.getChildAt(0).performClick();
        // Idling lets the click's fragment change and the first chat fetch run before the activity
        // is returned.
        idle();
        return a;
    }

    /**
     * Waits until the adapter reports exactly messages items, then measures and lays the list out
     * at 800 by 1600; a RecyclerView creates no child rows until it is laid out, so getChildAt
     * would return null without this.
     */
    static RecyclerView chat(MainActivity a, int messages) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler_list);
        waitFor(messages + " messages", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == messages);
        list.measure(0, 0);
        list.layout(0, 0, 800, 1600);
        return list;
    }

    @Test
    public void openingAChatShowsAndCachesItsMessagesAndClearsItsUnreadCount() throws Exception {
        MainActivity a = openChat();
        RecyclerView list = chat(a, 1);
        // Bea's message is bound to the message_o view, while Ana's own text in the sending test
        // is read from message.
        assertEquals("Hola", ((TextView) list.getChildAt(0).findViewById(R.id.message_o)).getText().toString());
        // The fetched chat is cached in storage under "chat_" plus the group hash, here a list of
        // one message.
        assertEquals(1, ((ArrayList<?>) Common.getStorage().getSerializable("chat_" + group, null)).size());
        assertEquals(0, Common.findGroup(group).getNumNotif());
        assertTrue(Common.getStorage().getBoolean("imInChat", false));

        // The message pushed below is the one already on the server, taken before the cache is
        // removed.
        Message pushed = messages(group).get(0);
        Common.getStorage().remove("chat_" + group);
        // A null active network makes the device look offline for the rest of the test.
        shadowOf((android.net.ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // setPackage keeps the "new_message" broadcast inside the app; with no cache and no
        // network the assertion expects the list to end empty rather than show the pushed message.
        a.sendBroadcast(new Intent("new_message").setPackage(a.getPackageName()).putExtra("extraMessagePush", pushed));
        idle();
        assertEquals("offline and with no history, the chat is empty", 0, list.getAdapter().getItemCount());
    }

    @Test
    public void aTextIsSentAndTheChatFetchedAgain() throws Exception {
        MainActivity a = openChat();
        chat(a, 1);
        ((EditText) a.findViewById(R.id.text)).setText("¿Quedamos?");
        // Sending triggers a fresh fetch, so chat(a, 2) waits for the second row, and the server's
        // second message must hold the same text.
        a.findViewById(R.id.send).performClick();
        RecyclerView list = chat(a, 2);
        assertEquals("¿Quedamos?", messages(group).get(1).getText());
        assertEquals("¿Quedamos?", ((TextView) list.getChildAt(1).findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void aPictureIsSentAndOpensFullSizeToDownload() throws Exception {
        MainActivity a = openChat();
        chat(a, 1);
        // Granting camera and storage access up front lets the upload button go straight to the
        // picker without a permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.upload).performClick();
        // The upload button starts an activity for result; its intent is kept so the picture can
        // be returned to it.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        File picture = new File(app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a 64 by 48 PNG to the cache directory to play the picked picture.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answering the picker with the file's URI starts the upload; the test then waits for a
        // second row and a stored message with media.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        RecyclerView list = chat(a, 2);
        Message sent = messages(group).get(1);
        assertNotNull(sent.getMedia());

        // Tapping the image must open ImageDetailActivity with the original-size URL in urlImage.
        list.getChildAt(1).findViewById(R.id.img_added).performClick();
        Intent image = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(sent.getMedia().getOriginal(), image.getStringExtra("urlImage"));

        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, image).setup().get();
        // The options item and then the download button in the dialog must enqueue a
        // DownloadManager request for that URL.
        shadowOf(detail).clickMenuItem(R.id.action_options);
        shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOn(R.id.btnDownload);
        DownloadManager dm = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(Uri.parse(sent.getMedia().getOriginal()), shadowOf(request).getUri());
        // The destination must be in Pictures and named welmeria_ with eight digits, an
        // underscore, six digits and .png.
        assertTrue(shadowOf(request).getDestination().getPath().matches(".*/Pictures/welmeria_\\d{8}_\\d{6}\\.png"));
        // After the completion broadcast the detail screen is expected to start an ACTION_PICK
        // activity.
        detail.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals(Intent.ACTION_PICK, shadowOf(detail).getNextStartedActivity().getAction());

        // A new ImageDetailActivity from the same intent gets a grant for request code 101 and
        // must still enqueue a second download.
        ImageDetailActivity recreated = Robolectric.buildActivity(ImageDetailActivity.class, image).setup().get();
        recreated.onRequestPermissionsResult(101, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertNotNull("a grant after a recreation downloads", shadowOf(dm).getRequest(1));
    }

    @Test
    public void aLongPressCopiesAMessageAndTheMenuOpensTheGroupsSettings() throws Exception {
        MainActivity a = openChat();
        RecyclerView list = chat(a, 1);
        // A long press on Bea's row must put its text on the clipboard.
        list.getChildAt(0).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hola", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The content fragment's menu handler is called directly with a fake action_settings item;
        // the started intent must carry the group hash both as extraHash and inside the serialized
        // GroupMenu.
        a.getSupportFragmentManager().findFragmentById(R.id.content_frame).onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupDetailNewActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(group, settings.getStringExtra("extraHash"));
        assertEquals(group, ((GroupMenu) settings.getSerializableExtra("group")).getHash());
    }
}
