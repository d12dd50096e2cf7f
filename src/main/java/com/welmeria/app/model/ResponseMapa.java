package com.welmeria.app.model;

import java.util.List;

/**
 * The users the caller can see on the map, each with its last position.
 */
public class ResponseMapa {
    private List<User> usuarios;

    public List<User> getUsuarios() {
        return usuarios;
    }
}
