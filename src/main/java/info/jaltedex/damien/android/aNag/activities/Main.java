/*
 * Shows the instances with the problem hosts and services and starts the update service. onCreate
 * wires the list: a tap opens a detail screen, and a horizontal fling runs the left or right swipe
 * action set in UpdateService. A local receiver refreshes the list whenever silences are
 * committed. The notification permission is requested, and then the service is forced to start.
 * The list refreshes on resume, on each update step and when an update ends, and the menu is
 * rebuilt so refresh and abort swap with the updating state. Menu commands reach the service
 * through the inherited messenger mService.
 */
package info.jaltedex.damien.android.aNag.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.adapters.ListAdapterMain;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.monitoring.ActionHost;
import info.jaltedex.damien.helpers.monitoring.ActionService;
import info.jaltedex.damien.helpers.monitoring.Host;
import info.jaltedex.damien.helpers.monitoring.Instance;
import info.jaltedex.damien.helpers.monitoring.Service;
import info.jaltedex.damien.helpers.monitoring.SilenceManager;

/**
 * Entry screen: the instances, then the problem hosts and services of every instance.
 */
public class Main extends BaseActivity {
	private ListView lv = null;
	private ListAdapterMain adapter = null;
	private SharedPreferences sharedPrefs = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy, it refreshes the list on each
	 * SILENCE_COMMIT local broadcast, including the one that follows an autosilence swipe.
	 */
	private final BroadcastReceiver silenceCommitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			adapter.refresh();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_simplelistview);
		applyInsets(R.id.root_layout);

		// The same preference file is given to the adapter and edited by startUpdateService.
		sharedPrefs = getSharedPreferences("main_prefs", Context.MODE_MULTI_PROCESS);
		lv = (ListView) findViewById(R.id.simplelistview);
		adapter = new ListAdapterMain(getLayoutInflater(), sharedPrefs);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openDetail(adapter.getItem(position));
			}
		});

		final GestureDetector swipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only horizontal flings count, and e1 may be null when the gesture's first event
				// was not seen. A fling whose vertical speed is equal or larger is left to the
				// list for scrolling.
				if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY))
					return false;
				// The row is the one where the fling started, not where it ended.
				int position = lv.pointToPosition((int) e1.getX(), (int) e1.getY());
				// A fling off any row, or on a row the adapter gives no action, is not consumed.
				if (position == ListView.INVALID_POSITION || !adapter.hasAction(position))
					return false;
				// A swipe towards the right runs the "right" action
				swipeAction(adapter.getItem(position), velocityX > 0 ? UpdateService.swipe_right_action : UpdateService.swipe_left_action);
				return true;
			}
		});
		lv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector reports true only for the flings onFling accepted, so taps and
				// scrolls still reach the list.
				return swipeDetector.onTouchEvent(event);
			}
		});

		LocalBroadcastManager.getInstance(this).registerReceiver(silenceCommitReceiver, new IntentFilter(SilenceManager.SILENCE_COMMIT));

		// From Android 13 the service's notifications show only once the user allowed them
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);

		startUpdateService();
	}

	@Override
	protected void onDestroy() {
		// Unregistering before super stops the receiver from refreshing the adapter of a destroyed
		// screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(silenceCommitReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.refresh();
	}

	/**
	 * Forced start, so an update runs now even after a quit.
	 */
	private void startUpdateService() {
		// commit() writes the removal synchronously, so the flag is already cleared before the
		// service is started.
		sharedPrefs.edit().remove("wasKilled").commit();
		Intent intent = new Intent(this, UpdateService.class);
		intent.putExtra("forced", true);
		// From Android 8 (O) the start goes through startForegroundService, which obliges the
		// service to enter the foreground shortly after.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			startForegroundService(intent);
		else
			startService(intent);
	}

	/**
	 * The extras come from the item's parent chain: a service gives its host and instance names,
	 * and a host gives its instance name. Any other item opens nothing.
	 */
	private void openDetail(Object item) {
		Intent intent = null;
		if (item instanceof Instance) {
			intent = new Intent(this, DetailInstance.class);
			intent.putExtra("instancename", ((Instance) item).instancename);
		} else if (item instanceof Host) {
			Host host = (Host) item;
			intent = new Intent(this, DetailHost.class);
			intent.putExtra("instancename", host.parent.instancename);
			intent.putExtra("hostname", host.hostname);
		} else if (item instanceof Service) {
			Service service = (Service) item;
			intent = new Intent(this, DetailService.class);
			intent.putExtra("instancename", service.parent.parent.instancename);
			intent.putExtra("hostname", service.parent.hostname);
			intent.putExtra("servicename", service.servicename);
		}
		if (intent != null)
			startActivity(intent);
	}

	/**
	 * Each branch takes the host path when item is a Host and otherwise uses service, so the
	 * adapter's hasAction check in onFling has to let through only host or service rows.
	 */
	private void swipeAction(Object item, int action) {
		Host host = item instanceof Host ? (Host) item : null;
		Service service = item instanceof Service ? (Service) item : null;
		switch (action) {
			case Preferences.SWIPE_ACTION.RECHECK:
				if (host != null) new ActionHost(this, host).recheck();
				else new ActionService(this, service).recheck();
				break;
			case Preferences.SWIPE_ACTION.ACK:
				if (host != null) new ActionHost(this, host).optionAck();
				else new ActionService(this, service).optionAck();
				break;
			case Preferences.SWIPE_ACTION.AUTOSILENCE:
				// The silence is set in the manager and on the object itself, so the list shows it
				// at once; commit() then follows for either kind.
				if (host != null) {
					UpdateService.getSilenceManager().autoSilence(host);
					host.silenced = true;
				} else {
					UpdateService.getSilenceManager().autoSilence(service);
					service.silenced = true;
				}
				UpdateService.getSilenceManager().commit();
				break;
			case Preferences.SWIPE_ACTION.SET_DT:
				// Downtime resolves to the activity in this package, since the monitoring Downtime
				// type is not imported here. For a service the host is its parent, and the
				// instance name comes from the host's parent.
				Intent intent = new Intent(this, Downtime.class);
				Host parent = host != null ? host : service.parent;
				intent.putExtra("instance", parent.parent.instancename);
				intent.putExtra("host", parent.hostname);
				if (service != null)
					intent.putExtra("service", service.servicename);
				startActivity(intent);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Refresh shows while idle and abort only during an update; the invalidateOptionsMenu
		// calls in the update callbacks rerun this.
		boolean updating = UpdateService.isUpdating();
		MenuItem refresh = menu.findItem(R.id.refresh);
		refresh.setVisible(!updating);
		refresh.setShowAsAction(UpdateService.show_refresh_icon ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
		menu.findItem(R.id.abort).setVisible(updating);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				sendToService(UpdateService.MSG_ASK4UPDATE);
				return true;
			case R.id.abort:
				sendToService(UpdateService.MSG_FORCEABORT);
				return true;
			case R.id.settings:
				startActivity(new Intent(this, Preferences.class));
				return true;
			case R.id.quit:
				// setPackage limits the shutdown broadcast to this app, and the screen then
				// closes.
				sendBroadcast(new Intent(UpdateService.INTENT_SHUTDOWN).setPackage(getPackageName()));
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void sendToService(int what) {
		// While no messenger is bound the command is dropped.
		if (mService == null)
			return;
		try {
			mService.send(Message.obtain(null, what));
		} catch (RemoteException ignored) {
			// The service died; it is restarted with the next screen that binds it
		}
	}

	@Override
	public void onUpdateServiceUpdated(Bundle data) {
		adapter.refresh();
		invalidateOptionsMenu();
	}

	@Override
	public void onUpdateServiceUpdateStep(Bundle data) {
		// The step's message becomes the action bar subtitle, and the bundle and the bar are each
		// checked for null first.
		if (data != null && ab != null)
			ab.setSubtitle(data.getString("message"));
		adapter.refresh();
		invalidateOptionsMenu();
	}
}
