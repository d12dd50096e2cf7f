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

import org.junit.Test;

public class ConnectionTest extends AppTest {

    @Test
    public void aRequestEndsInItsParsedAnswerAnHttpErrorOrNoServer() {
        Outcome ok = new Outcome();
        ConnectionCrearApi create = new ConnectionCrearApi(app(), null, ok);
        BodyCrearApi body = new BodyCrearApi();
        body.setUnique("device-1");
        create.setBody(body);
        create.request();
        assertNotNull(((ResponseCrearApi) ok.await()).getApiKey());
        assertFalse(ok.failed);

        Outcome refused = new Outcome();
        new ConnectionMenuLat(app(), null, refused).request();
        refused.await();
        assertTrue(refused.failed);
        assertEquals(403, refused.conn.getErrorCode());

        UrlPreferences.setUrlIndex(app(), 1);
        Outcome nobody = new Outcome();
        new ConnectionCrearApi(app(), null, nobody).setBody(body).request();
        nobody.await();
        assertTrue(nobody.failed);
        assertEquals(-1, nobody.conn.getErrorCode());
    }

    @Test
    public void theServerRefusesAnUnknownKeyOrToken() {
        signUp("ana@example.com");
        Common.getStorage().putString("storageUser", "stolen");
        Outcome badToken = new Outcome();
        new ConnectionMenuLat(app(), null, badToken).request();
        badToken.await();
        assertEquals(401, badToken.conn.getErrorCode());

        Common.getStorage().putString("storageApiKey", "forged");
        Outcome badKey = new Outcome();
        new ConnectionMenuLat(app(), null, badKey).request();
        badKey.await();
        assertEquals(403, badKey.conn.getErrorCode());
    }
}
