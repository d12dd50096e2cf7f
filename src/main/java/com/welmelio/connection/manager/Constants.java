package com.welmelio.connection.manager;

/**
 * Sizes of ConnectionManager's worker pool.
 */
public class Constants {

    /**
     * Threads kept alive while idle.
     */
    public static final int MANAGER_MIN_POOL_SIZE = 4;

    /**
     * Threads at most, reached only once the queue is full.
     */
    public static final int MANAGER_MAX_POOL_SIZE = 8;

    /**
     * Requests waiting for a thread; past this (with every thread busy) submit is rejected.
     */
    public static final int MANAGER_QUEUE_TASK_SIZE = 64;
}
