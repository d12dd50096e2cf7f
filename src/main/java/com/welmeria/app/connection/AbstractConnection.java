/*
 * Base for JSON requests to the app's server: each subclass picks a relative path, an HTTP method
 * and a response class, and this class adds the base URL, common headers and timeouts, and handles
 * HttpConnection's callbacks. It registers itself as the connection's listener, can show a loading
 * dialog when a request starts, hides it on completion or finish, and passes success or failure to
 * the caller's ConnectionListener. On error it either reports failure at once or, when
 * useErrorDialog is set, shows a ConnectionDialog whose Retry button calls request() again and
 * whose Cancel button reports the failure.
 */
package com.welmeria.app.connection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import com.welmeria.app.BuildConfig;
import com.welmeria.app.R;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.UrlPreferences;
import com.framework.library.language.LanguageLoader;
import com.welmelio.connection.manager.HeadersProperties;
import com.welmelio.connection.manager.HttpConnection;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public abstract class AbstractConnection extends HttpConnection
        implements com.welmelio.connection.manager.ConnectionListener {

    protected ConnectionListener    mListener;
    ConnectionDialog                mFailDialog;
    private ProgressDialog          mLoadingDialog;
    /**
     * Off by default; when true, an error shows a retry dialog and onConnectionFail waits until
     * the user cancels.
     */
    public boolean                  useErrorDialog;
    /**
     * When true, no loading dialog is shown; the boolean-token constructor sets it and the
     * explicit-token constructor leaves it false.
     */
    public boolean                  disableLoading;
    public String                   mAccessToken;


    /**
     * The full URL is the stored base URL followed by the relative path. The access-token header
     * is added only when token is true, read from stored "storageUser". Defaults are POST, 30000
     * ms connect and read timeouts and loading disabled; subclasses change the method or flags
     * after calling super.
     */
    public AbstractConnection(Context context, String raw, String url, ConnectionListener listener, boolean token) {
        super(context, raw, UrlPreferences.getBaseUrl(context) + url, null);
        super.addRequestHeader("x-api-key", Common.getStorage().getString("storageApiKey", ""));
        if (token) {
            super.addRequestHeader("x-access-token", Common.getStorage().getString("storageUser", ""));
        }
        super.addRequestHeader(HeadersProperties.ContentType, "application/json");
        super.addRequestHeader(HeadersProperties.Accept, "application/json");
        super.addRequestHeader("x-client", "mobile");
        disableConnectionReuseIfNecessary();
        super.addConnectionListener(this);
        super.setMethod(Method.POST);
        super.setConnectionTimeOut(30000);
        super.setReadTimeOut(30000);
        super.setRetries(null);
        this.mListener  = listener;
        this.mFailDialog = new ConnectionDialog();
        this.mFailDialog.setConnection(this);
        this.useErrorDialog = false;
        this.disableLoading = true;
    }

    /**
     * Same setup, except the access token comes from the caller and disableLoading keeps its
     * default false, so a loading dialog appears when the request starts.
     */
    public AbstractConnection(Context context, String raw, String url, ConnectionListener listener, String accessToken) {
        super(context, raw, UrlPreferences.getBaseUrl(context) + url, null);
        mAccessToken = accessToken;
        super.addRequestHeader("x-api-key", Common.getStorage().getString("storageApiKey", ""));
        super.addRequestHeader("x-access-token", mAccessToken);
        super.addRequestHeader(HeadersProperties.ContentType, "application/json");
        super.addRequestHeader(HeadersProperties.Accept, "application/json");
        super.addRequestHeader("x-client", "mobile");
        disableConnectionReuseIfNecessary();
        super.addConnectionListener(this);
        super.setMethod(Method.POST);
        super.setConnectionTimeOut(30000);
        super.setReadTimeOut(30000);
        super.setRetries(null);
        this.mListener  = listener;
        this.mFailDialog = new ConnectionDialog();
        this.mFailDialog.setConnection(this);
        this.useErrorDialog = false;
    }

    public void setUseError(boolean useError) {
        useErrorDialog = useError;
    }

    @Override
    public void onConnectionComplete(HttpConnection conn, Object data) {
        try {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        } catch (Exception e) {
            Common.logDebug("Error conexion complete", e.getMessage());
        }
        // The listener gets this connection, not the data argument.
        mListener.onConnectionComplete(this);
    }

    @Override
    public void onConnectionStart(HttpConnection conn) {
        // A dialog is created only when loading is enabled and none exists yet; a failure to show
        // it is only logged.
        if (!disableLoading && mLoadingDialog == null) {
            try {
                mLoadingDialog = new ProgressDialog(getContext());
                mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mLoadingDialog.setMessage(LanguageLoader.getInstance().get(getContext().getString(R.string.dialog_connection_loading)));
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.show();
            } catch (Exception e) {
                Common.logDebug("Error conexion start", e.getMessage());
            }
        }
        // Debug builds log the URL, method and raw body of each request.
        if (BuildConfig.DEBUG) {
            // Headers are not logged: they carry the api key and access token
            Log.d(getClass().getSimpleName(), "url: " + mUrl);
            Log.d(getClass().getSimpleName(), "method: " + super.getMethod().name());
            Log.d(getClass().getSimpleName(), "Raw params: " + getRawParams());
        }
    }

    @Override
    public void onConnectionError(HttpConnection conn, Exception e, int errorType) {
        if (useErrorDialog) {
            try {
                // The context must be a FragmentActivity; if the cast or the show call throws, the
                // caller gets onConnectionFail at once, as in the no-dialog path.
                FragmentActivity fragment = (FragmentActivity) getContext();
                ConnectionDialog.get(this, errorType).show(fragment.getSupportFragmentManager(), "");
            } catch (Exception ex) {
                Common.logDebug("Error conexion error", e.getMessage());
                if (mListener != null) {
                    mListener.onConnectionFail(this);
                }
            }
        } else {
            if (mListener != null) {
                mListener.onConnectionFail(this);
            }
        }
    }

    @Override
    public void onConnectionResponse(HttpConnection conn, int responseCode) {
    }

    @Override
    public void onConnectionHeader(HttpConnection conn, Map<String, List<String>> headers) {}

    @Override
    public void onConnectionFinish(HttpConnection conn) {
        // Clearing the field lets onConnectionStart build a new dialog for a later request on this
        // object, such as a retry.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        mLoadingDialog = null;
    }

    public abstract void request();

    public interface ConnectionListener {
        void onConnectionComplete(AbstractConnection conn);

        void onConnectionFail(AbstractConnection conn);
    }

    /**
     * Retry-or-cancel prompt after a failed request, holding the connection only weakly so a
     * pending dialog does not keep it alive.
     */
    public static class ConnectionDialog extends DialogFragment {

        private int mMessageRes;
        private WeakReference<AbstractConnection> mRef;

        private DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        // Retry reissues the request through the subclass's request(); if the
                        // connection is gone, nothing happens.
                        if (mRef != null && mRef.get() != null) {
                            mRef.get().request();
                        }
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        if (mRef != null && mRef.get() != null) {
                            AbstractConnection conn = mRef.get();
                            if (conn.mListener != null) {
                                conn.mListener.onConnectionFail(conn);
                            }
                        }
                        break;
                }
            }
        };

        public static ConnectionDialog get(AbstractConnection conn, int errorType) {
            ConnectionDialog dialog = new ConnectionDialog();
            return dialog.setError(errorType).setConnection(conn);
        }

        @Override
        public void onStart() {
            super.onStart();
            // A dialog re-created by the fragment manager comes back with no connection, and one
            // whose connection was collected has nothing to retry, so either closes at once.
            if (mRef == null || mRef.get() == null) {
                this.dismiss();
            }
        }

        public ConnectionDialog setError(int errorType) {
            // Any error type other than the two listed gets the generic network error message.
            switch (errorType) {
                // no network available
                case STATUS_NO_CONNECTION:
                    mMessageRes = R.string.network_error_no_network;
                    break;

                case STATUS_CODE_ERROR_INTERNO_SERVIDOR:
                    mMessageRes = R.string.network_error_server;
                    break;

                default:
                    mMessageRes = R.string.network_error_abstract;
                    break;
            }
            return this;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Texts pass through LanguageLoader; if building fails, null is returned instead of a
            // dialog.
            try {
                return new AlertDialog.Builder(getActivity())
                        .setMessage(LanguageLoader.getInstance().get(getString(mMessageRes)))
                        .setPositiveButton(LanguageLoader.getInstance().get(getString(R.string.conn_try)), mClickListener)
                        .setNegativeButton(LanguageLoader.getInstance().get(getString(R.string.conn_cancel)), mClickListener)
                        .create();
            } catch (Exception e) {
                return null;
            }
        }

        public ConnectionDialog setConnection(AbstractConnection conn) {
            this.mRef = new WeakReference<AbstractConnection>(conn);
            return this;
        }
    }
}
