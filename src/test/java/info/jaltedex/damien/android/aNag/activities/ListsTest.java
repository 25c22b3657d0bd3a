/*
 * Tests the comment, downtime and pattern filter screens of the running app against a
 * MonitoringServer started from StandIn.SAMPLE_MODEL, with one instance named "mon". Each test
 * first calls launch(), which starts the server, configures the instance, launches Main and waits
 * for the first update; that is why stopServer can stop the server without a null check. List
 * screens are built with an "instancename" extra and an optional "host". Deletions go through a
 * long press and a confirmation dialog, and the tests then poll until both the server's model and
 * the list's adapter show the change.
 */
package info.jaltedex.damien.android.aNag.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import info.jaltedex.damien.android.aNag.AppHost;
import info.jaltedex.damien.android.aNag.Consts.InstanceType;
import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.StandIn;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.monitoring.Host;
import info.jaltedex.damien.helpers.monitoring.PatternFilter;
import standin.monitoring.Model;
import standin.monitoring.MonitoringServer;

/** The comments, downtimes and pattern filter screens. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	private MonitoringServer server;
	/**
	 * Kept so that AppHost.refresh can trigger later updates from Main.
	 */
	private Activity main;

	@After
	public void stopServer() {
		server.stop();
	}

	private void launch(InstanceType type, String path) throws Exception {
		server = StandIn.start(StandIn.SAMPLE_MODEL);
		StandIn.configure("mon", type, server.url() + path, "admin", "secret");
		main = AppHost.launch().get();
		AppHost.awaitUpdate();
	}

	/**
	 * Builds a list screen for instance "mon", limited to one host when host is given, and returns
	 * its list adapter. Callers that need loaded data wait for it themselves.
	 */
	private static ListAdapter open(Class<? extends Activity> screen, String host) throws Exception {
		Intent intent = new Intent(AppHost.app(), screen).putExtra("instancename", "mon");
		if (host != null)
			intent.putExtra("host", host);
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		return ((ListView) activity.findViewById(R.id.simplelistview)).getAdapter();
	}

	/**
	 * Skips rows whose adapter item is null and returns the first position with a non-null item.
	 * Throws AssertionError when the list is empty or every item is null.
	 */
	private static int firstEntry(ListAdapter adapter) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) != null)
				return i;
		throw new AssertionError("no entry");
	}

	/**
	 * Long-presses through the list's listener with no view, then runs the main looper so the
	 * confirmation dialog exists before its positive button is pressed.
	 */
	private static void longPressAndConfirm(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		AppHost.idleMain();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void commentsAreListedAndOneIsDeletedOnTheServer() throws Exception {
		launch(InstanceType.ICINGA_NAGIOS_HTML, "/nagios/cgi-bin/");
		ListAdapter onDb = open(ListComments.class, "db01");
		// The db01 list can only be judged once the instance's comments are fetched; until then
		// getComments() returns null.
		AppHost.waitUntil(() -> UpdateService.getInstanceByName("mon").getComments() != null);
		AppHost.idleMain();
		assertEquals(2, onDb.getCount()); // the two headers only

		Intent intent = new Intent(AppHost.app(), ListComments.class).putExtra("instancename", "mon");
		ListView list = Robolectric.buildActivity(ListComments.class, intent).setup().get().findViewById(R.id.simplelistview);
		// The unfiltered list reaches 3 rows: the two headers plus one comment. After that comment
		// is deleted, the server model has no comments left, so it held exactly one, and the list
		// falls back to the 2 headers.
		AppHost.waitUntil(() -> list.getAdapter().getCount() == 3);
		int position = firstEntry(list.getAdapter());

		longPressAndConfirm(list, position);
		AppHost.waitUntil(() -> list.getAdapter().getCount() == 2);
		assertTrue(server.model.comments.isEmpty());
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void downtimesAreListedAndOneIsDeletedOnTheServer() throws Exception {
		launch(InstanceType.ICINGA2API, "/");
		// and one on the host, starting in an hour: listed too, but the host is not in downtime yet
		server.model.addDowntime("backup01", null, "admin", "Next tape", Model.now() + 3600, Model.now() + 7200, true, 0, 0);
		AppHost.refresh(main);
		Host backup = UpdateService.getInstanceByName("mon").getHostByName("backup01");
		// After the refresh, backup01's Backup service is marked scheduled while the host itself
		// is not, since the host's own downtime has not begun.
		assertTrue(backup.getServiceByName("Backup").sched);
		assertFalse(backup.sched);
		Intent intent = new Intent(AppHost.app(), ListDowntimes.class).putExtra("instancename", "mon").putExtra("host", "backup01");
		ListView list = Robolectric.buildActivity(ListDowntimes.class, intent).setup().get().findViewById(R.id.simplelistview);
		// The backup01 list holds 4 rows. Deleting the first entry leaves the model with 1
		// downtime, so it held 2, and the list drops to 3 rows. For an ICINGA2API instance the
		// deletion is a POST to /v1/actions/remove-downtime.
		AppHost.waitUntil(() -> list.getAdapter().getCount() == 4);
		int position = firstEntry(list.getAdapter());

		longPressAndConfirm(list, position);
		AppHost.waitUntil(() -> server.model.downtimes.size() == 1);
		AppHost.waitUntil(() -> list.getAdapter().getCount() == 3);
		assertTrue(server.requests.contains("POST /v1/actions/remove-downtime"));
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void failedFetchShowsTheProblem() throws Exception {
		launch(InstanceType.THRUK, "/thruk/cgi-bin/");
		// The server is stopped before the screen opens, so the comment fetch fails and the screen
		// reports it in a toast.
		server.stop();
		open(ListComments.class, null);
		AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Unable to get comments: "));
	}

	/**
	 * Shorthand for an equals-type filter.
	 */
	private static void fillFilter(Activity screen, int row, String pattern, boolean delete) {
		fillFilter(screen, row, pattern, delete, PatternFilter.TYPE_EQUALS);
	}

	/** A regexp filter is case-insensitive. */
	private static void fillFilter(Activity screen, int row, String pattern, boolean delete, byte type) {
		// Clicking a row opens the filter dialog. With delete set, the neutral button removes that
		// row's filter and nothing is typed.
		ListView list = screen.findViewById(R.id.simplelistview);
		shadowOf(list).performItemClick(row);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (delete) {
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			AppHost.idleMain();
			return;
		}
		((Spinner) dialog.findViewById(R.id.pf_type)).setSelection(type);
		((CheckBox) dialog.findViewById(R.id.pf_cb_insensitive)).setChecked(type == PatternFilter.TYPE_REGEXP);
		((EditText) dialog.findViewById(R.id.pf_pattern)).setText(pattern);
		((CheckBox) dialog.findViewById(R.id.pf_cb_service)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idleMain();
	}

	private static Host web01() {
		return UpdateService.getInstanceByName("mon").getHostByName("web01");
	}

	@Test
	public void patternFiltersApplyAtTheNextUpdate() throws Exception {
		launch(InstanceType.ICINGA_NAGIOS_HTML, "/nagios/cgi-bin/");
		Activity screen = Robolectric.buildActivity(PatternFilterList.class).setup().get();

		// With no filters yet, row 0 creates one. The stored pattern_filters text ends with the
		// Base64 form of the pattern, and the filter only hides the service after a refresh.
		fillFilter(screen, 0, "Load", false);
		assertEquals("1:4:" + net.iharder.Base64.encodeBytes("Load".getBytes()), StandIn.prefs().getString("pattern_filters", ""));
		AppHost.refresh(main);
		assertNull(web01().getServiceByName("Load"));

		// Filling row 1 replaces the Load filter rather than adding one: after the refresh HTTP is
		// gone and Load is back. Deleting row 1 then empties the filter list and HTTP returns.
		fillFilter(screen, 1, "HTTP", false);
		AppHost.refresh(main);
		assertNull(web01().getServiceByName("HTTP"));
		assertTrue(web01().getServiceByName("Load") != null);

		fillFilter(screen, 1, null, true);
		AppHost.refresh(main);
		assertTrue(UpdateService.filters.filters.isEmpty());
		assertFalse(web01().getServiceByName("HTTP") == null);

		// a case-insensitive regexp keeps its upper-case escapes: \S is no white space
		fillFilter(screen, 0, "^L\\S+D$", false, PatternFilter.TYPE_REGEXP);
		AppHost.refresh(main);
		assertNull(web01().getServiceByName("Load"));
	}
}
