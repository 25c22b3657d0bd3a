/*
 * Lists the comments of one instance, narrowed to one host when the "host" extra is set, and lets
 * a long press delete one. onCreate finds the instance by the "instancename" extra through
 * UpdateService, wires the list to ListAdapterComment and starts a background fetch. A delete is
 * confirmed in a dialog and sent on a background thread. Only a successful answer removes the
 * comment from the instance's local data and refreshes the list, and the result is shown in a
 * toast either way.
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
import info.jaltedex.damien.android.aNag.adapters.ListAdapterComment;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.monitoring.CmdSubmitionResult;
import info.jaltedex.damien.helpers.monitoring.Comment;
import info.jaltedex.damien.helpers.monitoring.Instance;

/**
 * Comments of an instance, or of one of its hosts ("host" extra); a long press deletes one.
 */
public class ListComments extends BaseActivity {
	private ListAdapterComment adapter = null;
	private Instance instance = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_simplelistview);
		applyInsets(R.id.root_layout);

		String instancename = getIntent().getStringExtra("instancename");
		String host = getIntent().getStringExtra("host");
		setTitle("Comments");
		instance = UpdateService.getInstanceByName(instancename);
		// Both tasks work on this instance, so the screen ends before any view is wired; the
		// return keeps the rest of onCreate from running after finish().
		if (instance == null) {
			finish();
			return;
		}

		ListView lv = (ListView) findViewById(R.id.simplelistview);
		adapter = new ListAdapterComment(getLayoutInflater(), instancename, host);
		lv.setAdapter(adapter);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// When the adapter gives no comment for the row, returning false leaves the long
				// press unconsumed.
				final Comment comment = (Comment) adapter.getItem(position);
				if (comment == null)
					return false;
				aNag.getAlertBuilder(ListComments.this)
						.setTitle("Delete comment")
						.setMessage(String.format("Delete the comment of %s: %s?", comment.author, comment.comment))
						.setNegativeButton("Cancel", null)
						.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The comment is captured as final so the button hands this same
								// object to the task, which needs its id once the server answers.
								new AsyncRemoveComment().execute(comment);
							}
						}).show();
				return true;
			}
		});
		new AsyncFetchComments().execute();
	}

	private class AsyncFetchComments extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Downloads the comments when they are older than the last update
			instance.getComments();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The list is refreshed even after a failed fetch, so whatever the instance still
			// holds is shown next to the error toast.
			adapter.refresh();
			if (instance.lastCommentProblem != null)
				Toast.makeText(ListComments.this, "Unable to get comments: " + instance.lastCommentProblem.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private class AsyncRemoveComment extends AsyncTask<Comment, Void, CmdSubmitionResult> {
		private Comment comment;

		@Override
		protected CmdSubmitionResult doInBackground(Comment... params) {
			// Kept in a field because onPostExecute receives only the result and still needs the
			// comment's id.
			comment = params[0];
			try {
				// Any Throwable, runtime errors included, becomes a failed result, so
				// onPostExecute always gets a result to read.
				return instance.interpretCmdSubmitionResponse(instance.removeComment(comment));
			} catch (Throwable e) {
				return new CmdSubmitionResult(false, "Error", "Error while deleting the comment\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(CmdSubmitionResult result) {
			// The local list changes only when the server accepted the command, so a refused
			// delete leaves the row in place.
			if (result.status) {
				instance.removeCommentById(comment.id);
				adapter.refresh();
			}
			Toast.makeText(ListComments.this, result.title + "\n" + result.message, Toast.LENGTH_LONG).show();
		}
	}
}
