package com.welmeria.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.connection.ConnectionCrearApi;
import com.welmeria.app.connection.ConnectionCrearGrupo;
import com.welmeria.app.connection.ConnectionCrearPoi;
import com.welmeria.app.connection.ConnectionMenuLat;
import com.welmeria.app.connection.ConnectionPositions;
import com.welmeria.app.connection.ConnectionUsersToGroupQR;
import com.welmeria.app.connection.ConnectionRegister;
import com.welmeria.app.model.BodyCrearApi;
import com.welmeria.app.model.BodyCreateGroup;
import com.welmeria.app.model.BodyInvite;
import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.BodyPoi;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Posicion;
import com.welmeria.app.model.ResponseCrearGrupo;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.model.ResponseMenu;
import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;
import com.welmeria.app.util.Common;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Runs the app against the backend stand-in, started once on the port of the first base URL and
 * emptied before each test. Helpers act as the app's own screens do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String BASE = "http://localhost:8080/";
    protected static Backend backend;

    @Before
    public void startBackend() throws Exception {
        if (backend == null) {
            backend = Backend.start(8080);
        }
        backend.reset();
        // LocalBroadcastManager keeps one instance per process, and with it the receivers of the
        // earlier tests' activities, which are never stopped: each broadcast would make all of
        // them request at once. Each test starts with a new one, as a new process does.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs what the main thread has queued.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the app's requests run (on their threads, then on the main thread) until cond holds.
     */
    protected static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Lets the app's requests run for a while, when a test waits for nothing to happen.
     */
    protected static void settle() {
        long end = System.currentTimeMillis() + 600;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    /**
     * A connection's outcome.
     */
    public static class Outcome implements AbstractConnection.ConnectionListener {
        public AbstractConnection conn;
        public boolean failed;

        @Override
        public void onConnectionComplete(AbstractConnection c) {
            conn = c;
        }

        @Override
        public void onConnectionFail(AbstractConnection c) {
            conn = c;
            failed = true;
        }

        public Object await() {
            waitFor("a response", () -> conn != null);
            return conn.getResponse();
        }
    }

    /**
     * An API key for this device, as the splash screen asks for one.
     */
    protected static void apiKey() {
        Outcome o = new Outcome();
        ConnectionCrearApi conn = new ConnectionCrearApi(app(), null, o);
        BodyCrearApi body = new BodyCrearApi();
        body.setUnique(Common.getUDID(app()));
        conn.setBody(body);
        conn.request();
        Common.getStorage().putString("storageApiKey", ((com.welmeria.app.model.ResponseCrearApi) o.await()).getApiKey());
    }

    /**
     * Registers an account and keeps its session, as RegisterActivity does.
     */
    protected static ResponseLogin signUp(String email) {
        if (Common.getStorage().getString("storageApiKey", null) == null) {
            apiKey();
        }
        Outcome o = new Outcome();
        ConnectionRegister conn = new ConnectionRegister(app(), null, o);
        conn.setBody(new BodyLogin(email, "secret1", "es", ""));
        conn.request();
        ResponseLogin resp = (ResponseLogin) o.await();
        Common.getStorage().putString("storageUser", resp.getEncode());
        Common.getStorage().putString("storageUserHash", resp.getUser().getHash());
        Common.getStorage().putSerializable("storageUserEntity", resp.getUser());
        return resp;
    }

    /**
     * Does what r does as the user of this session, then goes back to the stored session.
     */
    protected static void as(ResponseLogin session, Runnable r) {
        String token = Common.getStorage().getString("storageUser", null);
        String hash = Common.getStorage().getString("storageUserHash", null);
        java.io.Serializable user = Common.getStorage().getSerializable("storageUserEntity", null);
        Common.getStorage().putString("storageUser", session.getEncode());
        try {
            r.run();
        } finally {
            Common.getStorage().putString("storageUser", token);
            Common.getStorage().putString("storageUserHash", hash);
            Common.getStorage().putSerializable("storageUserEntity", user);
        }
    }

    /**
     * Opens a link, as its receiver would.
     */
    protected static String open(String link) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
    // ---------------------------------------------------------------- what users do

    /**
     * A group created by this user (null: the app's user).
     */
    protected static String createGroupFor(ResponseLogin who, String name) {
        String[] hash = new String[1];
        Runnable create = () -> {
            Outcome o = new Outcome();
            ConnectionCrearGrupo conn = new ConnectionCrearGrupo(app(), null, o);
            conn.setBody(new BodyCreateGroup(name));
            conn.request();
            hash[0] = ((ResponseCrearGrupo) o.await()).getHash();
        };
        if (who == null) {
            create.run();
        } else {
            as(who, create);
        }
        return hash[0];
    }

    /**
     * This user joins the group, as with an invitation.
     */
    protected static void join(ResponseLogin who, String group) {
        as(who, () -> {
            Outcome o = new Outcome();
            ConnectionUsersToGroupQR conn = new ConnectionUsersToGroupQR(app(), null, o, group);
            BodyInvite b = new BodyInvite();
            b.setInvite("true");
            b.setMail(who.getUser().getEmail());
            conn.setBodyInvite(b);
            conn.request();
            o.await();
        });
    }

    /**
     * A POI of the app's user at 40.4168, -3.7038, in the group if one is given.
     */
    protected static void addPoi(String name, String group) {
        Outcome o = new Outcome();
        ConnectionCrearPoi conn = new ConnectionCrearPoi(app(), null, o);
        conn.setBody(new BodyPoi("Fuente", group, new ArrayList<>(Arrays.asList("40.4168", "-3.7038")), name, "Sol", null));
        conn.request();
        o.await();
    }

    protected static void postPosition(ResponseLogin who, double lat, double lng) {
        as(who, () -> {
            Outcome o = new Outcome();
            ArrayList<Posicion> list = new ArrayList<>();
            list.add(new Posicion(lat, lng, null));
            ConnectionPositions conn = new ConnectionPositions(app(), null, o, who.getUser().getHash(), who.getEncode());
            conn.setBody(list);
            conn.request();
            o.await();
        });
    }

    /**
     * The owner opens the link the server mailed, and the server pushes that the e-mail is confirmed.
     */
    protected static void confirmEmail(String email) throws IOException {
        open(backend.confirmationLink(email));
        NotificationServiceExtension.deliver(app(), new PushMessage("", "", "{\"type\":\"email_confirmed\"}"));
    }

    /**
     * The app's user's groups, as the server lists them.
     */
    protected static ArrayList<GroupMenu> serverGroups() {
        Outcome o = new Outcome();
        new ConnectionMenuLat(app(), null, o).request();
        return ((ResponseMenu) o.await()).getGrupos();
    }

    /**
     * The main screen, as the app opens it.
     */
    protected static MainActivity main() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("source_activity", "test")).setup().get();
        idle();
        return a;
    }

    /**
     * The main screen on a device whose last GPS fix is here.
     */
    protected static MainActivity openMap(double lat, double lng) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("source_activity", "test")).create();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        c.start().postCreate(null).resume().visible();
        idle();
        return c.get();
    }

    /**
     * The fragment of this type that the screen shows, such as a dialog.
     */
    protected static <T> T shown(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * A tap at this point of the view, as a finger would do it.
     */
    protected static void tap(View v, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * The drawer's list of groups once it has these rows, laid out.
     */
    protected static RecyclerView drawer(MainActivity a, int rows) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.navdrawerrecycler);
        waitFor("the groups", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        list.measure(0, 0);
        list.layout(0, 0, 800, 1600);
        return list;
    }
}
