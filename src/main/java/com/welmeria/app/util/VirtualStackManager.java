/*
 * Keeps one shared list of weak references to activities, which register appends to under the
 * instance lock. Holding the activities weakly lets a destroyed activity be collected while it is
 * still listed.
 */
package com.welmeria.app.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's open screens, in the order they were created, held weakly.
 */
public class VirtualStackManager {

    private static final VirtualStackManager INSTANCE = new VirtualStackManager();

    private final List<WeakReference<Activity>> mStack = new ArrayList<>();

    public static VirtualStackManager get() {
        return INSTANCE;
    }

    public synchronized WeakReference<Activity> register(Activity activity) {
        WeakReference<Activity> ref = new WeakReference<>(activity);
        mStack.add(ref);
        return ref;
    }

    /**
     * Removal compares references by identity, so callers must pass the reference that register
     * returned.
     */
    public synchronized void unRegister(WeakReference<Activity> ref) {
        mStack.remove(ref);
    }
}
