package com.framework.library.language.model;

import java.util.Map;

/**
 * A translation dictionary: its locale, its version and its words by key.
 */
public class Dictionary {
    private String locale;
    private int version;
    private Map<String, String> words;

    public String getLocale() {
        return locale;
    }

    public int getVersion() {
        return version;
    }

    public Map<String, String> getWords() {
        return words;
    }
}
