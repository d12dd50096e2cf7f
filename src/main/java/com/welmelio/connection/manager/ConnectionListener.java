package com.welmelio.connection.manager;

import java.util.List;
import java.util.Map;

/**
 * The stages of an HttpConnection, each reported on the main thread by ConnectionManager.
 */
public interface ConnectionListener {

    void onConnectionStart(HttpConnection conn);

    /**
     * data is the parsed response (after the connection's filter, if any).
     */
    void onConnectionComplete(HttpConnection conn, Object data);

    void onConnectionError(HttpConnection conn, Exception e, int errorCode);

    void onConnectionResponse(HttpConnection conn, int responseCode);

    void onConnectionHeader(HttpConnection conn, Map<String, List<String>> headers);

    void onConnectionFinish(HttpConnection conn);
}
