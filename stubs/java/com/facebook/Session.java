/*
 * Stand-in for Facebook sign-in (com.facebook, SDK 3 API): the sign-in service itself is not
 * rebuilt. Opening a session signs in the identity written in com/facebook/identity.json (in
 * stubs/java) with a new access token, and reports OPENED to the callback on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback mCallback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }
    }

    private static Session sActive;

    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return sActive;
    }

    public static void setActiveSession(Session session) {
        sActive = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.open(callback);
        return session;
    }

    public void openForRead(OpenRequest request) {
        open(request.mCallback);
    }

    private void open(final StatusCallback callback) {
        mAccessToken = UUID.randomUUID().toString();
        mState = SessionState.OPENED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.call(Session.this, mState, null);
                }
            }
        });
    }

    /**
     * Sign-in here shows no screen of its own, so no activity result belongs to it.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
