/*
 * Drives the instance form, the instance list and the file chooser under Robolectric, and checks
 * what ends up in the shared preferences. Most tests build PreferenceInstance through form(),
 * which first applies AppHost's device defaults and creates the update service. They then fill its
 * EditText fields through type() and press its buttons. Instance settings are read back under keys
 * of the form Server__<name>__<field>. Only the first test starts a MonitoringServer, so the field
 * stays null in the others and stopServer checks for that.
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
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import info.jaltedex.damien.android.aNag.AppHost;
import info.jaltedex.damien.android.aNag.Consts.InstanceType;
import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.StandIn;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.monitoring.SilenceDefinition;
import standin.monitoring.MonitoringServer;

/** The instance screens. */
@RunWith(RobolectricTestRunner.class)
public class InstancesTest {
	private MonitoringServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/**
	 * Builds and fully sets up the instance form. A null name leaves out the "instance" extra,
	 * which these tests use for a new instance; a name opens that configured instance for editing.
	 */
	private static Activity form(String instance) {
		AppHost.deviceDefaults();
		AppHost.createService();
		Intent intent = new Intent(AppHost.app(), PreferenceInstance.class);
		if (instance != null)
			intent.putExtra("instance", instance);
		return Robolectric.buildActivity(PreferenceInstance.class, intent).setup().get();
	}

	private static void type(Activity form, int field, String text) {
		((EditText) form.findViewById(field)).setText(text);
	}

	/**
	 * Presses Test and returns the title of the result dialog as AppHost reads it, which is "Ok"
	 * or "Error" in these tests.
	 */
	private static String test(Activity form) throws InterruptedException {
		form.findViewById(R.id.ia_btn_test).performClick();
		return AppHost.resultTitle();
	}

	@Test
	public void addAnInstanceAfterTestingIt() throws Exception {
		server = StandIn.start(StandIn.SAMPLE_MODEL);
		Activity form = form(null);
		type(form, R.id.ia_et_name, "thruk");
		((Spinner) form.findViewById(R.id.dropdown_type)).setSelection(InstanceType.THRUK.getValue());
		// An ftp URL is refused with a toast starting with "Check the URL", so the toast is read
		// here instead of a result dialog.
		type(form, R.id.ia_et_url, "ftp://localhost/thruk/cgi-bin");
		form.findViewById(R.id.ia_btn_test).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Check the URL"));

		type(form, R.id.ia_et_url, server.url() + "/thruk/cgi-bin"); // no trailing "/"
		type(form, R.id.ia_et_username, "admin");
		type(form, R.id.ia_et_password, "wrong");
		// The wrong password gives Error and the right one gives Ok, so the outcome depends on the
		// credentials the form sends to the server.
		assertEquals("Error", test(form));
		type(form, R.id.ia_et_password, "secret");
		assertEquals("Ok", test(form));

		form.findViewById(R.id.ia_btn_validate).performClick();
		assertTrue(form.isFinishing());
		// The URL was typed without a trailing slash and is stored with one:
		// <server>/thruk/cgi-bin becomes <server>/thruk/cgi-bin/.
		assertEquals(server.url() + "/thruk/cgi-bin/", StandIn.prefs().getString("Server__thruk__url", null));
		assertEquals(InstanceType.THRUK.getValue(), StandIn.prefs().getInt("Server__thruk__type", -1));
		assertTrue(StandIn.prefs().getBoolean("Server__thruk__enabled", false));
	}

	@Test
	public void renameMovesTheSilencesAndDeleteRemovesTheInstance() throws Exception {
		StandIn.configure("old", InstanceType.ICINGA2API, "http://localhost:5665/", "admin", "secret");
		Activity form = form("old");
		// A silence for instance "old" on host web01 is committed before the rename, so the rename
		// has a silence to carry over.
		UpdateService.getSilenceManager().silence(new SilenceDefinition("old", "web01", "", 0, 1, 0));
		UpdateService.getSilenceManager().commit();

		type(form, R.id.ia_et_name, "new");
		form.findViewById(R.id.ia_btn_validate).performClick();
		// After the rename the old url key is gone, the URL sits under the new name, and the
		// silence manager's text names only "new".
		assertNull(StandIn.prefs().getString("Server__old__url", null));
		assertEquals("http://localhost:5665/", StandIn.prefs().getString("Server__new__url", null));
		assertTrue(UpdateService.getSilenceManager().toString().contains("new"));
		assertFalse(UpdateService.getSilenceManager().toString().contains("old"));

		// Reopens the form under the new name to delete it. The main looper runs once so the
		// confirmation dialog exists, and again so the positive button's action completes before
		// the name key is checked.
		form = form("new");
		form.findViewById(R.id.ia_btn_delete).performClick();
		AppHost.idleMain();
		((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idleMain();
		assertNull(StandIn.prefs().getString("Server__new__name", null));
	}

	@Test
	public void longPressTogglesEnabled() {
		StandIn.configure("mon", InstanceType.ICINGA_NAGIOS_HTML, "http://localhost/nagios/cgi-bin/", "admin", "secret");
		AppHost.deviceDefaults();
		AppHost.createService();
		ListView list = Robolectric.buildActivity(PreferenceInstanceList.class).setup().get().findViewById(R.id.simplelistview);
		// Row 1 is long-pressed by calling the list's listener directly with no view. The first
		// press turns the instance's enabled flag off and the second turns it back on. The asserts
		// use defaults opposite to the expected values, so a missing key fails.
		int row = 1;
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		assertFalse(StandIn.prefs().getBoolean("Server__mon__enabled", true));
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		assertTrue(StandIn.prefs().getBoolean("Server__mon__enabled", false));
	}

	@Test
	public void clientCertificateIsPickedAndChecked() throws Exception {
		Activity form = form(null);
		form.findViewById(R.id.browsebtn).performClick();
		// The browse button asks for a document through ACTION_OPEN_DOCUMENT, for a result. The
		// test answers with a file URI of client.p12 taken from StandIn.keys().
		Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
		File p12 = new File(StandIn.keys(), "client.p12");
		shadowOf(form).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(p12)));
		// The location shown lies under the app's files folder, not where the picked file was.
		String copy = ((TextView) form.findViewById(R.id.certloc)).getText().toString();
		assertTrue(copy, copy.startsWith(form.getFilesDir().getPath()));

		// A wrong password makes the check show a toast naming an IOException. The right one lists
		// the single entry, the key "client".
		type(form, R.id.certpassword, "wrong");
		form.findViewById(R.id.checkcertbtn).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("IOException"));
		type(form, R.id.certpassword, "secret");
		form.findViewById(R.id.checkcertbtn).performClick();
		assertEquals("Loaded 1 elements:\n - client (key)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fileChooserReturnsTheCertificateFile() throws Exception {
		AppHost.deviceDefaults();
		AppHost.createService();
		// it opens the app's folder on the shared storage, where the user put the certificate
		File folder = new File(android.os.Environment.getExternalStorageDirectory(), "aNag");
		folder.mkdirs();
		File p12 = new File(folder, "client.p12");
		// Files.copy throws if the target already exists, so each test needs fresh external
		// storage.
		java.nio.file.Files.copy(new File(StandIn.keys(), "client.p12").toPath(), p12.toPath());
		Intent intent = new Intent(AppHost.app(), FileChooser.class);
		Activity chooser = Robolectric.buildActivity(FileChooser.class, intent).setup().visible().get();
		ListView files = chooser.findViewById(R.id.listView1);
		// row stays -1 when no adapter item equals "client.p12".
		int row = -1;
		for (int i = 0; i < files.getAdapter().getCount(); i++)
			if ("client.p12".equals(files.getAdapter().getItem(i)))
				row = i;
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // laid out
		shadowOf(files).performItemClick(row);
		// Clicking the file finishes the chooser with RESULT_OK and the file's path as the result
		// data.
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(p12.getPath(), shadowOf(chooser).getResultIntent().getData().getPath());
	}
}
