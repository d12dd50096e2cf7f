package com.welmelio.connection.manager;

/**
 * Turns the parsed response of a connection into what its listeners receive.
 */
public interface ConnectionDataFilter {

    Object filter(Object receivedData);
}
