package com.welmeria.app.model;

/**
 * The API key issued for this device.
 */
public class ResponseCrearApi {
    private String apiKey;

    public String getApiKey() {
        return apiKey;
    }
}
