package com.welmeria.app.model;

/**
 * The group created or renamed.
 */
public class ResponseCrearGrupo {
    private String hash;
    private String name;

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }
}
