/*
 * Tests of the connection layer, using ConnectionCrearApi and ConnectionMenuLat with Outcome as
 * the listener. await returns the parsed response, and failed and conn report how the request
 * ended. The tests cover a successful answer, an HTTP error, no reachable server (error code -1),
 * and which check wins between a bad token and a bad key. They also cover reading a stream to
 * text, retries not delaying a success, saving the answer to a file, and how pause and resume hold
 * back and then deliver the start and finish callbacks in order.
 */
package com.welmeria.app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welmeria.app.AppTest;
import com.welmeria.app.model.BodyCrearApi;
import com.welmeria.app.model.ResponseCrearApi;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.UrlPreferences;
import com.welmelio.connection.manager.ConnectionManager;
import com.welmelio.connection.manager.HttpConnection;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ConnectionTest extends AppTest {

    @Test
    public void aRequestEndsInItsParsedAnswerAnHttpErrorOrNoServer() {
        Outcome ok = new Outcome();
        // Creating an API key needs no prior session.
        ConnectionCrearApi create = new ConnectionCrearApi(app(), null, ok);
        BodyCrearApi body = new BodyCrearApi();
        body.setUnique("device-1");
        create.setBody(body);
        create.request();
        assertNotNull(((ResponseCrearApi) ok.await()).getApiKey());
        assertFalse(ok.failed);

        Outcome refused = new Outcome();
        // Without a signed-up session the menu request is refused with 403.
        new ConnectionMenuLat(app(), null, refused).request();
        refused.await();
        assertTrue(refused.failed);
        assertEquals(403, refused.conn.getErrorCode());

        // With URL index 1 selected, the request reaches no server and ends with error code -1.
        UrlPreferences.setUrlIndex(app(), 1);
        Outcome nobody = new Outcome();
        // setBody returns the connection, so the call can be chained into request.
        new ConnectionCrearApi(app(), null, nobody).setBody(body).request();
        nobody.await();
        assertTrue(nobody.failed);
        assertEquals(-1, nobody.conn.getErrorCode());
    }

    @Test
    public void theServerRefusesAnUnknownKeyOrToken() {
        signUp("ana@example.com");
        // A replaced token with a valid key gives 401.
        Common.getStorage().putString("storageUser", "stolen");
        Outcome badToken = new Outcome();
        new ConnectionMenuLat(app(), null, badToken).request();
        badToken.await();
        assertEquals(401, badToken.conn.getErrorCode());

        // The key is replaced while the token is still bad, and the answer is 403, so the key is
        // checked before the token.
        Common.getStorage().putString("storageApiKey", "forged");
        Outcome badKey = new Outcome();
        new ConnectionMenuLat(app(), null, badKey).request();
        badKey.await();
        assertEquals(403, badKey.conn.getErrorCode());
    }

    /**
     * The subclass logs each callback and then calls super, so the Outcome still receives it and
     * the order can be compared.
     */
    private static ConnectionCrearApi recorded(List<String> steps) {
        BodyCrearApi body = new BodyCrearApi();
        body.setUnique("device-1");
        return new ConnectionCrearApi(app(), null, new Outcome()) {
            @Override
            public void onConnectionStart(HttpConnection c) {
                steps.add("start");
                super.onConnectionStart(c);
            }

            @Override
            public void onConnectionFinish(HttpConnection c) {
                steps.add("finish");
                super.onConnectionFinish(c);
            }
        }.setBody(body);
    }

    /**
     * Waits for the request's end without running the main thread, unlike waitFor, so that what
     * the connection sent stays queued there.
     */
    private static void awaitEnd(HttpConnection c) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds; the assertion fails if the request is still
        // running at the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (c.isRequested() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(c.isRequested());
    }

    @Test
    public void aRequestStoresItsAnswerAtOnceAndAPausedOneReportsInOrderOnResume() throws Exception {
        // A 300-character string read back through InputStream2String comes out unchanged.
        String text = "x".repeat(300);
        assertEquals(text, HttpConnection.InputStream2String(new ByteArrayInputStream(text.getBytes())));

        Outcome ok = new Outcome();
        ConnectionCrearApi create = new ConnectionCrearApi(app(), null, ok);
        BodyCrearApi body = new BodyCrearApi();
        body.setUnique("device-1");
        // One retry is set with a 5000 ms delay, so an answer in less time shows that a success
        // does not wait for a retry.
        create.setBody(body).setRetries(new long[] {5000});
        create.setAuthenticationParams("ana", "secret1");
        File file = new File(app().getCacheDir(), "api.json");
        long start = System.currentTimeMillis();
        // This form of request also writes the raw answer to the given file, which must then
        // contain the parsed key.
        create.request(ResponseCrearApi.class, file);
        awaitEnd(create);
        assertTrue("a success waits for no retry", System.currentTimeMillis() - start < 5000);
        ok.await();
        assertFalse(ok.failed);
        String key = ((ResponseCrearApi) ok.conn.getResponse()).getApiKey();
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(key));

        List<String> steps = new ArrayList<>();
        ConnectionCrearApi paused = recorded(steps);
        // When paused before the request, the work still completes in the background but no
        // callback reaches the main thread. resume then delivers start and finish in order.
        paused.pause();
        paused.request();
        awaitEnd(paused);
        idle();
        assertEquals("[]", steps.toString());
        paused.resume();
        idle();
        assertEquals("[start, finish]", steps.toString());

        steps.clear();
        ConnectionCrearApi late = recorded(steps);
        late.request();
        awaitEnd(late);
        // The pause comes after the request ended but before the main thread ran its queued
        // messages. Calling both resume and resumeAllConnections still yields exactly one start
        // and one finish.
        late.pause();
        idle();
        late.resume();
        ConnectionManager.instance.resumeAllConnections();
        idle();
        assertEquals("messages held while paused come after all", "[start, finish]", steps.toString());
    }
}
