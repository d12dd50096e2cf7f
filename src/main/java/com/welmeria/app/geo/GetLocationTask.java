/*
 * Looks up to five addresses for a place name off the main thread. The platform Geocoder is tried
 * first, and on an IO failure the web geocoding JSON service is used. Illegal input is reported
 * through publishProgress, which calls onError and cancels the task; otherwise the list, possibly
 * null, goes to onResult. Start and end are reported to the task listener so GeoUtils can track
 * the task by its id.
 */
package com.welmeria.app.geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.welmeria.app.geo.model.Response;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
class GetLocationTask extends AsyncTask<String, Exception, List<Address>> implements
		GeoUtils.IdentifiedTask {
	
	private Context mContext;
	private GeoUtils.OnAddressReverseListener mListener;
	private Object mPayload;
	private GeoUtils.TaskExecutionListener mTaskListener;
	private String mId;
	
	public GetLocationTask(Context context, Object payload, GeoUtils.TaskExecutionListener taskListener,
			GeoUtils.OnAddressReverseListener listener) {
		mContext = context;
		mListener = listener;
		mPayload = payload;
		mTaskListener = taskListener;
		this.mId = String.valueOf(System.currentTimeMillis());
	}
	
	@Override
	protected void onPreExecute() {
		// There is no null check, so a task listener is required; GeoUtils always passes its own.
		mTaskListener.onTaskStart(this);
	}

	@Override
	protected List<Address> doInBackground(String... params) {
		Geocoder geocoder;
        List<Address> addresses = null;
        geocoder = new Geocoder(mContext, Locale.getDefault());
        // Get the location name from the input parameter list
        String loc = params[0];
        // Try to get addresses for the location name. Catch IO or network
        // problems.
        try {
        	// Call the synchronous getFromLocationName() method.
        	// Return up to 5 addresses.
            addresses = geocoder.getFromLocationName(loc, 5);
        } catch (IOException e1) {
        	Log.e("LocationActivity", "IO Exception in getFromLocation()");
            // Fall back to the web geocoding service
            try {
	            // A failed web lookup returns null instead of throwing, so the listener then
	            // receives onResult with null.
	            addresses = getFullLocationInfo(loc);
            } catch(Exception e) {
            	publishProgress(e1);
            }
        } catch (IllegalArgumentException e2) {        	
        	// Error message to post in the log
        	String errorString = "Illegal arguments " + loc + " passed to address service";
            Log.e("LocationActivity", errorString);
            // Delivers the error on the main thread through onProgressUpdate; addresses stays
            // null.
            publishProgress(e2);
        }
        return addresses;
	}
	
	@Override
	protected void onProgressUpdate(Exception... values) {
		Exception e = values[0];
		if(mListener != null) {
			mListener.onError(e, mPayload);
		}
		notifyEndTask();
		// Cancelling makes isCancelled true, so onResult is not also called for this task.
		cancel(true);
	}
	
	@Override
	protected void onPostExecute(List<Address> result) {
		if(mListener != null && !isCancelled()) {
			mListener.onResult(result, mPayload);
		}
		notifyEndTask();
	}

	private void notifyEndTask() {
		if(mTaskListener != null) {
    		mTaskListener.onTaskEnd(this);
    	}
	}

	@Override
	public String getId() {
		return mId;
	}

	/**
	 * Blocks on the network and must run off the main thread; any failure, including a status
	 * other than 200, is swallowed and gives null.
	 */
	public static List<Address> getFullLocationInfo(String addr) {
        List<Address> retVal = null;
        URL url;
        try {
            // The name is URL-encoded as UTF-8, for example "Calle Mayor 1" becomes
            // "Calle+Mayor+1"; the language parameter follows the device's default locale.
            url = new URL("http://maps.google.com/maps/api/geocode/json?address=" + URLEncoder.encode(addr, "UTF-8") + "&sensor=false&language=" + Locale.getDefault().getLanguage());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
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
            Response res = gson.fromJson(sb.toString(), Response.class);
            // The Address list comes from buildResult on the parsed response; an exception here,
            // as at any earlier step, leaves the return value null.
            retVal = res.buildResult();
            inputStream.close();
        } catch (Exception e) {
        }

		return retVal;
	}
	
}
