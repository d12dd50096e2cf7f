/*
 * Runs HttpConnection tasks on a bounded thread pool and delivers their callbacks to listeners on
 * the main thread. doRequest submits a connection to ConnectionExecutor and records its Future and
 * its context's class name; send turns a callback code plus connection into a main-looper message,
 * and MyHandler dispatches it to the connection's listeners, releasing the connection on
 * CONNECTION_FINISH. Pausing blocks tasks not yet started inside the executor, tells running
 * connections to pause, and makes the handler hold back messages from paused connections until
 * resumeAllConnections replays them. The cache methods reach HttpResponseCache by reflection and
 * swallow any failure.
 */
package com.welmelio.connection.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public enum ConnectionManager {

    instance;

    /**
     * Callback codes carried as Message.what; MyHandler repeats the same values privately, so both
     * sets must stay equal.
     */
    public static final int CONNECTION_COMPLETE = 0;
    public static final int CONNECTION_START = 1;
    public static final int CONNECTION_ERROR = 2;
    public static final int CONNECTION_RESPONSE = 3;
    public static final int CONNECTION_HEADER = 4;
    public static final int CONNECTION_FINISH = 5;

    private ConnectionExecutor mExecutor;

    private Map<Runnable, Future<?>> map;
    /**
     * Connections grouped by the class name of their context, so two live instances of one
     * activity class share a list.
     */
    private Map<String, List<HttpConnection>> connByContext;

    private MyHandler mHandler;

    private ConnectionManager() {
        this.mExecutor = new ConnectionExecutor(Constants.MANAGER_MIN_POOL_SIZE, Constants.MANAGER_MAX_POOL_SIZE, 1000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(
                Constants.MANAGER_QUEUE_TASK_SIZE));
        this.map = new HashMap<Runnable, Future<?>>();
        this.connByContext = new HashMap<String, List<HttpConnection>>();
        this.mHandler = new MyHandler(Looper.getMainLooper());
    }

    /**
     * Submits the task before recording it; the same connection submitted twice appears twice in
     * its context's list.
     */
    public void doRequest(final HttpConnection conn) {
        map.put(conn, mExecutor.submit(conn));
        String className = conn.getContext().getClass().getName();
        List<HttpConnection> list = connByContext.get(className);
        if (list == null) {
            list = new ArrayList<HttpConnection>();
        }
        list.add(conn);
        connByContext.put(className, list);
    }

    /**
     * Only connections whose context has the same class as the given one are affected; the list
     * itself stays in connByContext.
     */
    public void cancelAll(Context context) {
        String className = context.getClass().getName();
        final List<HttpConnection> list = connByContext.get(className);
        if (list != null) {
            for (HttpConnection item : list) {
                item.cancel();
            }
            // Cancels the same list again from a task at the front of the main-thread queue, so it
            // runs before callback messages already waiting there.
            mHandler.postAtFrontOfQueue(new Runnable() {

                @Override
                public void run() {
                    for (HttpConnection item : list) {
                        item.cancel();
                    }
                }
            });
        }
    }

    public void cancel(HttpConnection connection) {
        Future<?> future = map.get(connection);
        if (future != null) {
            // Passing true interrupts the worker thread if the task has already started.
            future.cancel(true);
        }
        mExecutor.remove(connection);
    }

    public void pauseAllConnections() {
        mExecutor.pause();
    }

    public void resumeAllConnections() {
        // The executor is resumed first so connections are running again before their held-back
        // callbacks are replayed.
        mExecutor.resume();
        mHandler.resume();
    }

    public boolean isRunning(Runnable r) {
        return mExecutor.isRunning(r);
    }

    /**
     * Drops a finished connection, so that neither it nor its context stays referenced.
     */
    void release(HttpConnection conn) {
        map.remove(conn);
        // Every list is searched because the connection's context may already be gone, so its
        // class name cannot be used to find the right list.
        for (List<HttpConnection> list : connByContext.values()) {
            list.remove(conn);
        }
    }

    public void enableCache(Context context) {
        try {
            File httpCacheDir = new File(context.getCacheDir(), "http");
            // 10 * 1024 * 1024 = 10485760 bytes, stored under the app cache directory in an "http"
            // folder.
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            Class.forName("android.net.http.HttpResponseCache").getMethod("install", File.class, long.class).invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception httpResponseCacheNotAvailable) {
            // ignored
        }
    }

    public void disableCache(Context context) {
        try {
            Class.forName("android.net.http.HttpResponseCache").getMethod("delete").invoke(null);
        } catch (Exception httpResponseCacheNotAvailable) {
            // ignored
        }
    }

    public void clearCache() {
        try {
            // Build.VERSION.SDK is a string, so it is parsed; on older releases nothing is done.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                HttpResponseCache cache = (HttpResponseCache) Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke(null);
                if (cache != null) {
                    // flush only writes buffered cache entries to disk; no entries are removed.
                    cache.flush();
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports both available and connected; with
        // no active network the first check returns false.
        return conMan.getActiveNetworkInfo() != null && conMan.getActiveNetworkInfo().isAvailable() && conMan.getActiveNetworkInfo().isConnected();
    }

    public void send(int callbackType, HttpConnection httpConnection) {
        // The connection travels as msg.obj and the callback code as msg.what, handled on the main
        // looper.
        Message msg = mHandler.obtainMessage(callbackType, httpConnection);
        msg.sendToTarget();
    }

    static class MyHandler extends Handler {

        private static final int CONNECTION_COMPLETE = 0;
        private static final int CONNECTION_START = 1;
        private static final int CONNECTION_ERROR = 2;
        private static final int CONNECTION_RESPONSE = 3;
        private static final int CONNECTION_HEADER = 4;
        private static final int CONNECTION_FINISH = 5;

        /**
         * Messages from paused connections, kept in arrival order as a LIFO stack.
         */
        private Stack<Message> pausedMessages;

        public MyHandler(Looper mainLooper) {
            super(mainLooper);
            this.pausedMessages = new Stack<Message>();
        }

        /**
         * Popping and sending each to the front restores arrival order: pushed A, B, C pop as C,
         * B, A, and each goes ahead of the last, giving A, B, C.
         */
        public void resume() {
            while (!pausedMessages.empty()) {
                sendMessageAtFrontOfQueue(pausedMessages.pop());
            }
        }

        @Override
        public void handleMessage(Message msg) {
            final HttpConnection connection = (HttpConnection) msg.obj;
            if (msg.what == CONNECTION_FINISH) {
                // Released before the cancel and pause checks, so a cancelled or paused connection
                // is still dropped from both maps.
                instance.release(connection);
            }
            if (connection.isCancelled() || connection.getContext() == null) {
                return;
            }
            if (connection.isPaused()) {
                // A copy is stored because the looper recycles the original message once
                // handleMessage returns.
                pausedMessages.push(Message.obtain(msg));
                return;
            }

            switch (msg.what) {
                case CONNECTION_START:
                    for (ConnectionListener connectionListener : connection.getListeners()) {
                        connectionListener.onConnectionStart(connection);
                    }
                    break;
                case CONNECTION_COMPLETE:
                    for (ConnectionListener connectionListener : connection.getListeners()) {
                        connectionListener.onConnectionComplete(connection, connection.getResponse());
                    }
                    break;
                case CONNECTION_ERROR:
                    for (ConnectionListener connectionListener : connection.getListeners()) {
                        connectionListener.onConnectionError(connection, connection.getException(), connection.getErrorCode());
                    }
                    break;
                case CONNECTION_RESPONSE:
                    for (ConnectionListener connectionListener : connection.getListeners()) {
                        connectionListener.onConnectionResponse(connection, connection.getResponseCode());
                    }
                    break;
                case CONNECTION_HEADER:
                    for (ConnectionListener connectionListener : connection.getListeners()) {
                        connectionListener.onConnectionHeader(connection, connection.getHeaders());
                    }
                    break;
                case CONNECTION_FINISH:
                    for (ConnectionListener connectionListener : connection.getListeners()) {
                        connectionListener.onConnectionFinish(connection);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Thread pool whose workers wait on a shared lock while paused; map and mRunningList are
     * guarded by that same lock.
     */
    class ConnectionExecutor extends ThreadPoolExecutor {

        private ReentrantLock pauseLock = new ReentrantLock();
        private Condition unpaused = pauseLock.newCondition();
        private boolean isPaused;

        /**
         * Keyed by the Future returned from submit, which is the same object passed to
         * beforeExecute and afterExecute as r.
         */
        Map<Future<?>, HttpConnection> map;
        private List<Runnable> mRunningList;

        public ConnectionExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
            this.map = new HashMap<Future<?>, HttpConnection>();
            this.mRunningList = new ArrayList<Runnable>();
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            pauseLock.lock();
            try {
                while (isPaused) {
                    unpaused.await();
                }
                mRunningList.add(r);
            } catch (InterruptedException ie) {
                t.interrupt();
            } finally {
                pauseLock.unlock();
            }
        }

        @Override
        public Future<?> submit(Runnable task) {
            // Holding the lock keeps the task in beforeExecute until it is in map.
            pauseLock.lock();
            try {
                Future<?> retVal = super.submit(task);
                // The task must be an HttpConnection; any other Runnable makes this cast throw
                // after the task is already queued.
                map.put(retVal, (HttpConnection) task);
                return retVal;
            } finally {
                pauseLock.unlock();
            }
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            pauseLock.lock();
            try {
                // r is the Future, so removing it from map by r matches the key stored in submit.
                mRunningList.remove(r);
                map.remove(r);
            } finally {
                pauseLock.unlock();
            }
        }

        public boolean isRunning(Runnable r) {
            return mRunningList.contains(r);
        }

        /**
         * Tasks not yet started wait in beforeExecute; those already running are found through map
         * and asked to pause themselves.
         */
        public void pause() {
            pauseLock.lock();
            try {
                isPaused = true;
                for (Runnable connection : mRunningList) {
                    map.get(connection).pause();
                }
            } finally {
                pauseLock.unlock();
            }
        }

        public void resume() {
            pauseLock.lock();
            try {
                isPaused = false;
                for (Runnable connection : mRunningList) {
                    map.get(connection).resume();
                }
                // Wakes every worker blocked in beforeExecute so queued tasks start.
                unpaused.signalAll();
            } finally {
                pauseLock.unlock();
            }
        }
    }

}
