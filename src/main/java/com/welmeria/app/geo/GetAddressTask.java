/*
 * Turns one Location into a list of at most one Address off the main thread. The platform Geocoder
 * is asked first, and on an IO failure a web geocoding JSON service parsed with Gson can be used
 * instead. Illegal coordinates are reported through publishProgress, which calls the listener's
 * onError and cancels the task. Otherwise onPostExecute passes the result, possibly null, to
 * onResult. Both paths report the end to the task listener so GeoUtils drops the id.
 */
package com.welmeria.app.geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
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
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
class GetAddressTask extends AsyncTask<Location, Exception, List<Address>> implements
		GeoUtils.IdentifiedTask {
	
	private Context mContext;
	private GeoUtils.OnLocationReverseListener mListener;
	private Object mPayload;
	private GeoUtils.TaskExecutionListener mTaskListener;
	/**
	 * The creation time in milliseconds, set in both constructors.
	 */
	private String mId;
	private boolean mHttp;
	
	public GetAddressTask(Context context, Object payload, GeoUtils.TaskExecutionListener taskListener,
			GeoUtils.OnLocationReverseListener listener) {
		mContext = context;
		mListener = listener;
		mPayload = payload;
		mTaskListener = taskListener;
		this.mId = String.valueOf(System.currentTimeMillis());
		// The short constructor always enables the web fallback.
		mHttp = true;
	}
	
	public GetAddressTask(Context context, Object payload, GeoUtils.TaskExecutionListener taskListener,
			GeoUtils.OnLocationReverseListener listener, boolean http) {
		mContext = context;
		mListener = listener;
		mPayload = payload;
		mTaskListener = taskListener;
		this.mId = String.valueOf(System.currentTimeMillis());
		mHttp = http;
	}

	@Override
	protected void onPreExecute() {
		// Registers the id before the work starts, so isRunning is true from here until notifyEnd.
		if(mTaskListener != null) {
			mTaskListener.onTaskStart(this);
		}
	}

	@Override
	protected List<Address> doInBackground(Location... params) {
		Geocoder geocoder;
        List<Address> addresses = null;
        geocoder = new Geocoder(mContext, Locale.getDefault());
        // Get the current location from the input parameter list
        Location loc = params[0];
        // Try to get an address for the current location. Catch IO or network
        // problems.
        try {
        	// Call the synchronous getFromLocation() method with the latitude and longitude of the current location. 
        	// Return 1 address.
            addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        } catch (IOException e1) {
        	Log.e("LocationActivity", "IO Exception in getFromLocation()");
            // Fall back to the web geocoding service
            if (mHttp) {
		        // This runs on the background thread, so the blocking request is allowed; a failed
		        // web lookup returns null, and the listener then gets onResult with null rather
		        // than onError.
		        addresses = getFullLocationInfo(String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()));
            }
        } catch (IllegalArgumentException e2) {        	
        	// Error message to post in the log
        	String errorString = "Illegal arguments " + Double.toString(loc.getLatitude()) + " , " + Double.toString(loc.getLongitude()) + " passed to address service";
            Log.e("LocationActivity", errorString);
            // Delivers the error on the main thread through onProgressUpdate; addresses stays null
            // and is still returned.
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
		notifyEnd();
		// Cancelling makes isCancelled true, so the listener does not also receive onResult for
		// this task.
		cancel(true);
	}
	
	@Override
	protected void onPostExecute(List<Address> result) {
		// The result may be null, for instance after an IO failure with http false.
		if(mListener != null && !isCancelled()) {
			mListener.onResult(result, mPayload);
		}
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
	 * Public and static, so it can be used without a task, but it blocks on the network and must
	 * stay off the main thread. Any failure, including a status other than 200 or unparsable JSON,
	 * is swallowed and gives null.
	 */
	public static List<Address> getFullLocationInfo(String lat, String longi) {
        List<Address> retVal = null;
        try {
            // A decimal comma becomes a dot, for example "40,41" becomes "40.41", so the query
            // keeps its lat,lng form with a single comma between the two values.
            String latitude = lat.replace(',', '.');
            String longitude = longi.replace(',', '.');
            URL url = new URL("http://maps.google.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=false&language=" + Locale.getDefault().getLanguage());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // Any status other than 200 throws, and the outer catch turns that into a null return.
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                throw new Exception("Failed to upload code:" + conn.getResponseCode() + " " + conn.getResponseMessage());
            }
            InputStream inputStream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            try {

                String line;
                // readLine drops the line breaks, which leaves the JSON content unchanged.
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
            Response response = gson.fromJson(sb.toString(), Response.class);
            retVal = response.buildResult();
            inputStream.close();
        } catch (Exception e) {
        }

		return retVal;
	}

}
