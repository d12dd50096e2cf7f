/*
 * Fetches a directions response from a caller-supplied URL off the main thread and parses it with
 * Gson. It registers with the task listener in onPreExecute and runs getDirections in the
 * background. In onPostExecute it passes the result to the listener's onResult and reports the
 * end, so GeoUtils drops its id. Network and parse failures are logged and produce a null result,
 * which is delivered through onResult.
 */
package com.welmeria.app.geo;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.welmeria.app.model.ResponseDirections;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("unused")
class GetDirectionsTask extends AsyncTask<String, Exception, ResponseDirections> implements
		GeoUtils.IdentifiedTask {
	
	private Context mContext;
	private GeoUtils.OnDirectionsReverseListener mListener;
	private Object mPayload;
	private GeoUtils.TaskExecutionListener mTaskListener;
	private String mId;
    /**
     * Holds the value from getDirections, which doInBackground also returns.
     */
    private ResponseDirections mResp = null;
	
	public GetDirectionsTask(Context context, Object payload, GeoUtils.TaskExecutionListener taskListener,
			GeoUtils.OnDirectionsReverseListener listener) {
		mContext = context;
		mListener = listener;
		mPayload = payload;
		mTaskListener = taskListener;
		this.mId = String.valueOf(System.currentTimeMillis());
	}

	@Override
	protected void onPreExecute() {
		// Registers the id before the work starts, so isRunning is true from here until notifyEnd.
		if(mTaskListener != null) {
			mTaskListener.onTaskStart(this);
		}
	}

	@Override
	protected ResponseDirections doInBackground(String... params) {
        try {
            // getDirections catches its own exceptions and returns null, so a failure reaches the
            // listener as onResult with null.
            mResp = getDirections(params[0]);
        }catch (Exception e){
            Log.d("Background Task", e.toString());
        }

        return mResp;
	}
	
	@Override
	protected void onProgressUpdate(Exception... values) {
		Exception e = values[0];
		if(mListener != null) {
			mListener.onError(e, mPayload);
		}
		notifyEnd();
		cancel(true);
	}
	
	@Override
	protected void onPostExecute(ResponseDirections result) {
		if(mListener != null && !isCancelled()) {
			mListener.onResult(result, mPayload);
		}
		// The end is reported even when no listener is set, which keeps GeoUtils' running list
		// accurate.
		notifyEnd();
	}
	
	private void notifyEnd() {
		if(mTaskListener != null) {
    		mTaskListener.onTaskEnd(this);
    	}
	}

	@Override
	public String getId() {
		return mId;
	}

	/**
	 * Blocks on the network, so it must run off the main thread. The whole body is read and parsed
	 * into ResponseDirections; a status other than 200 or any exception gives null after a debug
	 * log.
	 */
	public static ResponseDirections getDirections(String url) {
        ResponseDirections retVal = null;
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                throw new Exception("Failed to upload code:" + conn.getResponseCode() + " " + conn.getResponseMessage());
            }
            InputStream inputStream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            try {

                String line;
                // Lines are joined without separators, which JSON parsing tolerates.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Gson gson = new Gson();
            retVal = gson.fromJson(sb.toString(), ResponseDirections.class);
            inputStream.close();
        } catch (Exception e) {
            Log.d("Exc Background Task", e.toString());
        }

		return retVal;
	}
}
