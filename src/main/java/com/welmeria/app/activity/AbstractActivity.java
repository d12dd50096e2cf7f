/*
 * Base activity for the app's screens. It wraps the context with a locale from LocalHelper, locks
 * portrait orientation, and records each instance in VirtualStackManager from onCreate until
 * finish. While resumed it listens for a "logout" broadcast; receiving one shows a non-cancelable
 * dialog, sends a logout request, and on success wipes stored session data, stops location updates
 * and goes to the splash screen. Pending network calls are cancelled on pause, analytics sessions
 * follow start and stop, and group visibility alarms are scheduled through the AlarmManager
 * fetched at attach time.
 */
package com.welmeria.app.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionLogout;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.fragment.dialog.AlertDialog;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.service.AlarmTriggerService;
import com.welmeria.app.service.LocationUpdatesService;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.LocalHelper;
import com.welmeria.app.util.VirtualStackManager;
import com.flurry.android.FlurryAgent;
import com.welmelio.connection.manager.ConnectionManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Activity base
 */
public class AbstractActivity extends AppCompatActivity implements AlertDialog.OnClickListenerDialogFactory {
	/**
	 * Handle returned by register in onCreate and handed back to unRegister in finish.
	 */
	private WeakReference<Activity> mRef;
	/**
	 * True between onPause and the next onResume.
	 */
	private boolean mIsPaused;
	protected FragmentActivity mContext;
	private AlarmManager alarmManager;

	@Override
	protected void attachBaseContext(Context newBase) {
		Context context = LocalHelper.onAttach(newBase);
		super.attachBaseContext(context);
		// Fetched once from the application context so setGroupMenuVisibilityTime can schedule
		// alarms without looking the service up again.
		this.alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		mRef = VirtualStackManager.get().register(this);
		mContext = this;
	}

	@Override
	public void finish() {
		VirtualStackManager.get().unRegister(mRef);
		super.finish();
	}

	@Override
	protected void onPause() {
		mIsPaused = true;
		// Drops requests started with this activity as context once it leaves the foreground.
		ConnectionManager.instance.cancelAll(mContext);
		// Pairs with the register in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException, so the two calls must stay balanced.
		unregisterReceiver(mLogoutReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsPaused = false;
		// The logout receiver is active only while this screen is in the foreground.
		registerReceiver(mLogoutReceiver, new IntentFilter("logout"));
	}

	/**
	 * Returns active menu item
	 * @return Active menu group, 0 by default
	 */
	public int getGroup() {
		return 0;
	}


	private BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			AlertDialog d = AlertDialog.get(getString(R.string.logout_receiver),0,0);
			// Non-cancelable so the user cannot dismiss the notice while the logout request runs.
			d.setCancelable(false);
			d.show(getSupportFragmentManager(),"");

			ConnectionLogout conn = new ConnectionLogout(context, null, new AbstractConnection.ConnectionListener() {
				@Override
				public void onConnectionFail(AbstractConnection connection) {
				}

				@Override
				public void onConnectionComplete(AbstractConnection connection) {
					// Session data is cleared before navigating so the splash screen starts
					// without a stored session.
					clearSession();
					FlowController.startActivity(AbstractActivity.this, FlowController.Activities.splash, true, null, false);
				}
			});
			conn.request();
		}
	};


	/**
	 * Ends the session here: the session and chat keys and the rest of the storage go, and
	 * location updates stop.
	 */
	protected void clearSession() {
		Common.getStorage().remove("storageUserHash");
		Common.getStorage().remove("storageUserEntity");
		Common.getStorage().remove("deletePoi");
		Common.getStorage().remove("extraHash");
		Common.getStorage().remove("hashChat");
		Common.getStorage().remove("nameChat");
		Common.getStorage().remove("storageApiKey");
		Common.getStorage().remove("pushToken");
		Common.getStorage().remove("storageUser");
		Common.getStorage().remove("soundNotif");
		Common.getStorage().remove("imInChat");
		Common.getStorage().remove("lastGroupChat");
		Common.getStorage().remove("poiPosition");
		// Reads the saved groups before they are removed, since each group's hash names its
		// "chat_" key; with no saved list the empty default makes the loop do nothing.
		ArrayList<GroupMenu> g = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", new ArrayList<GroupMenu>());
		for (GroupMenu gr : g) {
			Common.getStorage().remove("chat_"+gr.getHash());
		}
		Common.getStorage().remove("groups");
		// Empties whatever storage remains after the named keys.
		Common.getStorage().clear();

		Intent locationServiceUp = new Intent(AbstractActivity.this, LocationUpdatesService.class);
		// Stops location updates so they do not continue after the session ends.
		stopService(locationServiceUp);
	}

	/**
	 * Method to override on views with onClick
	 * @param v View
	 */
	public void back(View v) {
		// Closes the screen through finish, so the stack manager also drops this activity.
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public View.OnClickListener getClickListener(final AlertDialog dialog) {
		// Returns a listener with an empty body, so dialog clicks do nothing unless a subclass
		// overrides this.
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}

		};
	}

	public void setGroupMenuVisibilityTime(GroupMenu groupMenu) {
		Log.d("ALARM_MANAGER", "Setting up alarm");
		Intent intent;
		PendingIntent pendingIntent;
		intent = new Intent(getApplicationContext(), AlarmTriggerService.class);
		// The group hash travels as an extra so the service can tell which group the alarm is for.
		intent.putExtra("GROUP_HASH" , groupMenu.getHash());

		Calendar cur_cal = Calendar.getInstance();
		cur_cal.setTimeInMillis(System.currentTimeMillis());
		// The delta is in minutes: a delta of 30 at 10:00 sets the alarm for 10:30, while a
		// negative delta yields a time in the past, which AlarmManager fires at once.
		cur_cal.add(Calendar.MINUTE, groupMenu.getVisibilityDeltaTime());

		// The current time cast to int serves as the request code, so alarms set in different
		// milliseconds get distinct PendingIntents instead of replacing each other; FLAG_ONE_SHOT
		// lets each be sent only once.
		pendingIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
		// RTC uses wall-clock time and does not wake the device, so an alarm that falls due while
		// it sleeps is delivered at the next wake.
		this.alarmManager.set(AlarmManager.RTC, cur_cal.getTimeInMillis(), pendingIntent);
	}
}
