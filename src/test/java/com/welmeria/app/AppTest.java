package com.welmeria.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionCrearApi;
import com.welmeria.app.connection.ConnectionRegister;
import com.welmeria.app.model.BodyCrearApi;
import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.util.Common;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
    public void startBackend() throws IOException {
        if (backend == null) {
            backend = Backend.start(8080);
        }
        backend.reset();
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
     * Opens the link the server mailed to confirm this e-mail, as its owner would.
     */
    protected static String open(String relative) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + relative).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
