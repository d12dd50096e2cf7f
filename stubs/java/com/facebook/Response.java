/* Stand-in for Facebook sign-in (com.facebook, SDK 3 API): the answer to a request. */
package com.facebook;

public class Response {
    private final Request mRequest;

    Response(Request request) {
        mRequest = request;
    }

    public Request getRequest() {
        return mRequest;
    }
}
