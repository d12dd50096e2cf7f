/* Stand-in for Facebook sign-in (com.facebook, SDK 3 API): the state of a session. */
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED
}
