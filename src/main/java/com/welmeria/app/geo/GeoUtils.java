/*
 * Starts background geocoding and directions tasks and keeps track of which ones are still
 * running. Each request method builds a new task from this object's context, the caller's payload
 * and listener, and the shared taskExecutionListener, then executes it at once. Tasks call
 * onTaskStart before working and onTaskEnd when done, so mRunningTask holds the ids of unfinished
 * tasks, and isRunning and inEmpty read that list. The payload comes back unchanged to the
 * listener with each result or error.
 */
package com.welmeria.app.geo;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.welmeria.app.model.ResponseDirections;

import java.util.ArrayList;
import java.util.List;

public class GeoUtils {
	
	public interface IdentifiedTask {
		String getId();
	}
	
	public interface TaskExecutionListener {
		void onTaskStart(IdentifiedTask task);
		void onTaskEnd(IdentifiedTask task);
	}
	
	/**
	 * payload is whatever object the caller passed to the request method, handed back so one
	 * listener can tell its requests apart.
	 */
	public interface OnLocationReverseListener {
		void onResult(List<Address> results, Object payload);
		
		void onError(Exception ex, Object payload);
	}
	
	public interface OnAddressReverseListener {
		void onResult(List<Address> results, Object payload);
		
		void onError(Exception ex, Object payload);
	}

	public interface OnDirectionsReverseListener {
        void onResult(ResponseDirections results, Object payload);

		void onError(Exception ex, Object payload);
	}
	
	private Context mContext;
	/**
	 * Task callbacks change this list only from onPreExecute, onPostExecute and onProgressUpdate,
	 * which AsyncTask runs on the main thread. Ids are creation times in milliseconds, so two
	 * tasks made in the same millisecond share one; each start adds an entry and each end removes
	 * one, so the id stays listed until both have ended.
	 */
	private List<String> mRunningTask;
	
	public GeoUtils(Context context) {
		mContext = context;
		mRunningTask = new ArrayList<String>();
	}
	
	private TaskExecutionListener taskExecutionListener = new TaskExecutionListener() {
		
		@Override
		public void onTaskStart(IdentifiedTask task) {
			mRunningTask.add(task.getId());
		}
		
		@Override
		public void onTaskEnd(IdentifiedTask task) {
			mRunningTask.remove(task.getId());
		}
	};
	
	/**
	 * Uses the web fallback, the same as passing http as true to the overload below.
	 */
	public void reverseLocation(Location location, Object payload, OnLocationReverseListener listener) {
		new GetAddressTask(mContext, payload, taskExecutionListener, listener).execute(location);
	}
	
	/**
	 * With http false, a Geocoder IO failure gives a null result instead of a web lookup.
	 */
	public void reverseLocation(Location location, Object payload, OnLocationReverseListener listener, boolean http) {
		new GetAddressTask(mContext, payload, taskExecutionListener, listener, http).execute(location);
	}
	
	public void reverseAddress(String locationName, Object payload, OnAddressReverseListener listener) {
		new GetLocationTask(mContext, payload, taskExecutionListener, listener).execute(locationName);
	}

	public boolean isRunning(IdentifiedTask task) {
		return mRunningTask.contains(task.getId());
	}

	/**
	 * True when no task is between its start and end callbacks.
	 */
	public boolean inEmpty() {
		return mRunningTask.isEmpty();
	}

	/**
	 * The url is requested exactly as given; building the directions query is up to the caller.
	 */
	public void reverseDirections(String url, Object payload, OnDirectionsReverseListener listener) {
		new GetDirectionsTask(mContext, payload, taskExecutionListener, listener).execute(url);
	}
}
