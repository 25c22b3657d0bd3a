/*
 * Lists the downtimes of one instance, or of one host when the "host" extra is set, and deletes
 * one on a long press. The instance is looked up by name in UpdateService, and the screen closes
 * when it is not found. Otherwise ListAdapterDowntime fills the list and a background task fetches
 * the downtimes. A confirmed delete runs off the main thread, and the downtime is dropped locally
 * only if the server's answer is a success. The outcome always ends in a toast.
 */
package info.jaltedex.damien.android.aNag.activities;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.aNag.adapters.ListAdapterDowntime;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.monitoring.CmdSubmitionResult;
import info.jaltedex.damien.helpers.monitoring.Downtime;
import info.jaltedex.damien.helpers.monitoring.Instance;

/**
 * Downtimes of an instance, or of one of its hosts ("host" extra); a long press deletes one.
 */
public class ListDowntimes extends BaseActivity {
	private ListAdapterDowntime adapter = null;
	private Instance instance = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_simplelistview);
		applyInsets(R.id.root_layout);

		String instancename = getIntent().getStringExtra("instancename");
		String host = getIntent().getStringExtra("host");
		setTitle("Downtimes");
		instance = UpdateService.getInstanceByName(instancename);
		// Without the instance the fetch and delete tasks cannot run, so the screen closes before
		// any view is wired, and the return stops onCreate at once.
		if (instance == null) {
			finish();
			return;
		}

		ListView lv = (ListView) findViewById(R.id.simplelistview);
		adapter = new ListAdapterDowntime(getLayoutInflater(), instancename, host);
		lv.setAdapter(adapter);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A row the adapter returns no downtime for is not handled, so false lets the long
				// press go on.
				final Downtime downtime = (Downtime) adapter.getItem(position);
				if (downtime == null)
					return false;
				aNag.getAlertBuilder(ListDowntimes.this)
						.setTitle("Delete downtime")
						.setMessage(String.format("Delete the downtime of %s from %s to %s?", downtime.author, downtime.start_time, downtime.end_time))
						.setNegativeButton("Cancel", null)
						.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The final downtime is the object the task reads its id from
								// after the server replies.
								new AsyncRemoveDowntime().execute(downtime);
							}
						}).show();
				return true;
			}
		});
		new AsyncFetchDowntimes().execute();
	}

	private class AsyncFetchDowntimes extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Downloads the downtimes when they are older than the last update
			instance.getDowntimes();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Refreshed whether or not the fetch worked, so the data already held stays visible
			// beside the error toast.
			adapter.refresh();
			if (instance.lastDowntimeProblem != null)
				Toast.makeText(ListDowntimes.this, "Unable to get downtimes: " + instance.lastDowntimeProblem.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private class AsyncRemoveDowntime extends AsyncTask<Downtime, Void, CmdSubmitionResult> {
		private Downtime downtime;

		@Override
		protected CmdSubmitionResult doInBackground(Downtime... params) {
			// Stored because onPostExecute gets only the result but must remove the downtime by
			// id.
			downtime = params[0];
			try {
				// Every Throwable turns into a failed CmdSubmitionResult, so the UI step never
				// lacks a result to show.
				return instance.interpretCmdSubmitionResponse(instance.removeDowntime(downtime));
			} catch (Throwable e) {
				return new CmdSubmitionResult(false, "Error", "Error while deleting the downtime\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(CmdSubmitionResult result) {
			// A failed command keeps the row, as the local copy changes only on the server's
			// success.
			if (result.status) {
				instance.removeDowntimeById(downtime.id);
				adapter.refresh();
			}
			Toast.makeText(ListDowntimes.this, result.title + "\n" + result.message, Toast.LENGTH_LONG).show();
		}
	}
}
