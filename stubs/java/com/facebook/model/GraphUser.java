/* Stand-in for Facebook sign-in (com.facebook.model, SDK 3 API): a user's public profile. */
package com.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GraphUser {
    private final JSONObject mJson;

    private GraphUser(JSONObject json) {
        mJson = json;
    }

    /**
     * The identity this device signs in with, from com/facebook/identity.json.
     */
    public static GraphUser signedIn() {
        // Reads a bundled JSON resource instead of the Graph API; unreadable or malformed JSON
        // throws IllegalStateException.
        try (InputStream in = GraphUser.class.getResourceAsStream("/com/facebook/identity.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new GraphUser(new JSONObject(bytes.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("No signed-in identity", e);
        }
    }

    public String getId() {
        return mJson.optString("id", null);
    }

    public String getBirthday() {
        return mJson.optString("birthday", null);
    }

    public Object getProperty(String name) {
        return mJson.opt(name);
    }
}
