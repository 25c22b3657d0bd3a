/*
 * Shows the hosts of one monitoring instance, named by the "instancename" extra, and finishes at
 * once if the extra or the instance is missing. Tapping a host opens DetailHost. A long press runs
 * the inherited lookup-and-connect flow. The action bar's list navigation switches among all
 * instances known to UpdateService by replacing instance and instancename, which the menu actions
 * then use. The options menu opens CGI pages in a browser or the in-app comment and downtime
 * lists. Update-service callbacks and onResume redraw the list.
 */
package info.jaltedex.damien.android.aNag.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.adapters.ListAdapterHost;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.monitoring.Host;
import info.jaltedex.damien.helpers.monitoring.Instance;

import java.util.ArrayList;

public class DetailInstance extends BaseConnectableActivity {
	private static String TAG = DetailInstance.class.getName();

	private ListAdapterHost ila = null;
	private ListView lv = null;
	private Instance instance = null;
	private String instancename = null;

	private ArrayList<Instance> instances = null;
	/**
	 * Switching instances updates both fields and the adapter, so later menu actions and list
	 * contents follow the selection; relies on instancenames being filled by updateNav.
	 */
	private ActionBar.OnNavigationListener navigationcallback = new ActionBar.OnNavigationListener() {
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			instancename = instancenames.get(itemPosition);
			instance = UpdateService.getInstanceByName(instancename);
			ila.updateList(instancename);

			return true;
		}
	};
	private ArrayList<String> instancenames = null;
	private ArrayAdapter<String> abadapter = null;

	/**
	 * Both final and per-step service updates redraw the list from current data.
	 */
	@Override
	public void onUpdateServiceUpdated(Bundle extras) {
		ila.refresh();
	}

	@Override
	public void onUpdateServiceUpdateStep(Bundle extras) {
		ila.refresh();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle extras = this.getIntent().getExtras();

		// The early return is needed because the rest of onCreate reads the extra and the
		// instance.
		if (extras == null) {
			Log.d(TAG, "Extra is null, finishing Activity");
			finish();
			return;
		}

		this.instancename = extras.getString("instancename");
		this.instance = UpdateService.getInstanceByName(this.instancename);

		if (this.instance == null) {
			Log.d(TAG, "Error while fetching instance, finishing Activity");
			finish();
			return;
		}
		this.setTitle(this.instancename);
		setContentView(R.layout.view_instancedetail);
		applyInsets(R.id.root_layout);

		this.lv = (ListView) this.findViewById(R.id.instancedetail_listview_list);

		final DetailInstance activity = this;

		this.ila = new ListAdapterHost(this.getLayoutInflater(), this.getSharedPreferences("main_prefs", MODE_MULTI_PROCESS), this.instancename);
		this.lv.setAdapter(this.ila);
		// Reassigns the same "main_prefs" file the base onCreate already loaded.
		this.sharedPrefs = this.getSharedPreferences("main_prefs", MODE_MULTI_PROCESS);
		this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Host host = (Host) arg0.getItemAtPosition(arg2);

				if (host == null) {
					return;
				}

				Intent intent = new Intent(activity, DetailHost.class);
				// Uses the host's own parent instance name rather than this activity's field.
				intent.putExtra("instancename", host.parent.instancename);
				intent.putExtra("hostname", host.hostname);
				startActivity(intent);
			}
		});

		this.lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Host host = (Host) arg0.getItemAtPosition(arg2);

				// Stored in the inherited field so the task's onPostExecute can dismiss it.
				pdialog = ProgressDialog.show(DetailInstance.this, "", "Getting connection Host/IP...");
				pdialog.setCancelable(true);
				new AsyncGetHostOrIP().execute(host);
				return true;
			}
		});

		this.ab.setDisplayHomeAsUpEnabled(true);
		updateNav();
	}

	/**
	 * Builds names parallel to instances and picks the current one's index; e.g. instances A, B, C
	 * with current B gives selected 1, and no match leaves 0.
	 */
	private void updateNav() {
		this.instances = UpdateService.getInstances();

		// Without instance data, the action bar keeps its plain title and no navigation list is
		// set up.
		if (this.instances == null) {
			return;
		}

		this.instancenames = new ArrayList<>();
		int i = 0;
		int selected = 0;

		for (; i < this.instances.size(); i++) {
			String instanceSName = this.instances.get(i).instancename;
			this.instancenames.add(this.instances.get(i).instancename);

			if (this.instancename.equals(instanceSName)) {
				selected = i;
			}
		}

		this.abadapter = new ArrayAdapter<>(this.ab.getThemedContext(), R.layout.simple_dropdown_item_1line_whitetext, this.instancenames);
		this.ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		this.ab.setDisplayShowTitleEnabled(false);
		this.ab.setListNavigationCallbacks(abadapter, navigationcallback);
		this.ab.setSelectedNavigationItem(selected);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.instance_contextmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each URL is cgiurl with a CGI page appended directly, so cgiurl must end with a slash; a
		// cgiurl ending in cgi-bin/ gives cgi-bin/statusmap.cgi.
		String url = null;
		Intent intent = null;

		switch (item.getItemId()) {
			case R.id.online_hosts:
				url = String.format("%sstatus.cgi?hostgroup=all&style=hostdetail",this.instance.cgiurl);
				break;
			case R.id.online_services:
				url = String.format("%sstatus.cgi?host=all", this.instance.cgiurl);
				break;
			case R.id.online_statusmap:
				url = String.format("%sstatusmap.cgi", this.instance.cgiurl);
				break;
			case R.id.online_downtimes:
				url = String.format("%sextinfo.cgi?type=6", this.instance.cgiurl);
				break;
			// In-app screens return right away and never reach the browser code.
			case R.id.inapp_comments:
				intent = new Intent(this, ListComments.class);
				intent.putExtra("instancename", this.instance.instancename);
				startActivity(intent);
				return true;
			case R.id.inapp_downtimes:
				intent = new Intent(this, ListDowntimes.class);
				intent.putExtra("instancename", this.instance.instancename);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

		if (url != null) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));

			// Credentials are added only when both are set and the resolved handler is in this
			// app's own package; other apps get just the URL.
			if (this.instance.username != null && this.instance.password != null) {
				ComponentName handler = intent.resolveActivity(getPackageManager());

				if (handler != null && getPackageName().equals(handler.getPackageName())) {
					intent.putExtra("username", this.instance.username);
					intent.putExtra("password", this.instance.password);
				}
			}

			// A missing or unusable handler is reported by toast, and false is returned.
			try {
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, "Unable to start browser. please check Instance URL", Toast.LENGTH_LONG).show();
				return false;
			}
		}

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.ila.refresh();
	}
}
