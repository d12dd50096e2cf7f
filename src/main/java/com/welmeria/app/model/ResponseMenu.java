package com.welmeria.app.model;

import java.util.ArrayList;

/**
 * The caller's groups with its flags in each.
 */
public class ResponseMenu {
    private ArrayList<GroupMenu> grupos;

    public ArrayList<GroupMenu> getGrupos() {
        return grupos;
    }
}
