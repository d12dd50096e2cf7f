/* Stand-in for Facebook sign-in (com.facebook, SDK 3 API): the "me" request answers the signed-in identity. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public Session getSession() {
        return mSession;
    }

    /**
     * Returns void, not the SDK's RequestAsyncTask; an unopened session gives a null user, with no
     * error in the response.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(mSession.isOpened() ? GraphUser.signedIn() : null, new Response(Request.this));
            }
        });
    }
}
