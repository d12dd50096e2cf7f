package com.welmeria.app.model;

import java.util.List;

/**
 * Groups found by position or by text.
 */
public class ResponseGroups {
    private List<Group> grupos;

    public List<Group> getGrupos() {
        return grupos;
    }
}
