/*
 * Pairs a language id with the name it shows, so a language can be an entry in the settings pick
 * list.
 */
package com.welmeria.app.model;

/**
 * A language offered in the settings' language list.
 */
public class Language implements ObjetoFilter {
    private final String id;
    private final String name;

    public Language(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String nombre() {
        return name;
    }

    /**
     * A language has no extras, so both extra slots return null.
     */
    @Override
    public String extra1() {
        return null;
    }

    @Override
    public String extra2() {
        return null;
    }
}
