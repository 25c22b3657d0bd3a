/*
 * Drives the backup and restore screens as a user would. Buttons and list rows open dialogs, and
 * the dialogs either start a document request or act on a file; the test answers those requests
 * itself through Robolectric's shadows. Each test sets preferences, runs deviceDefaults and
 * createService, and only then builds the screen, so the screen starts on that data.
 */
package info.jaltedex.damien.android.aNag.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import info.jaltedex.damien.android.aNag.AppHost;
import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.StandIn;

/** Backup and restore of the settings through the Storage Access Framework (Android Q on). */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	/**
	 * Set by each test before backup, restore or pick run.
	 */
	private Activity screen;

	/** Plays the document picker: the app's request is answered with this file. */
	private void pick(File file) {
		// getNextStartedActivityForResult takes the pending request off the queue, so pick must
		// follow exactly one click that started a picker; idling the main looper lets the app
		// handle the result.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		AppHost.idleMain();
	}

	private File backup(boolean withPasswords) throws Exception {
		File file = File.createTempFile("aNag", ".bak");
		screen.findViewById(R.id.button_backup).performClick();
		((CheckBox) AppHost.dialog().findViewById(R.id.dlg_backup_incpass)).setChecked(withPasswords);
		// No field to fill here; only the OK button is pressed.
		AppHost.fillAndPress(0, null, R.id.dlg_cn_btn_ok);
		// peek leaves the request queued for pick to answer.
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(screen).peekNextStartedActivityForResult().intent.getAction());
		pick(file);
		return file;
	}

	private String restore(File file, int button) throws Exception {
		screen.findViewById(R.id.button_restore).performClick();
		pick(file);
		// The restore dialog opens once a file is chosen; its buttons check, restore, or flush and
		// then restore.
		AppHost.dialog().findViewById(button).performClick();
		AppHost.idleMain();
		return AppHost.resultTitle();
	}

	@Test
	public void backupThenRestoreAndFlush() throws Exception {
		StandIn.configure("mon", info.jaltedex.damien.android.aNag.Consts.InstanceType.THRUK, "http://localhost/thruk/cgi-bin/", "admin", "secret");
		AppHost.deviceDefaults();
		AppHost.createService();
		screen = Robolectric.buildActivity(BackupRestoreQPlus.class).setup().get();

		// a long, a type that a backup does not hold, is left out
		StandIn.prefs().edit().putLong("aLong", 1L).commit();
		String withoutPasswords = new String(Files.readAllBytes(backup(false).toPath()), StandardCharsets.UTF_8);
		// Each setting takes one line, and the long and the password are the two left out, so a
		// store of n entries gives n - 2 lines.
		assertEquals(StandIn.prefs().getAll().size() - 2, withoutPasswords.split("\n").length);
		// Keys are stored Base64-encoded, so the password's presence is checked through its
		// encoded key.
		assertFalse(withoutPasswords.contains(net.iharder.Base64.encodeBytes("Server__mon__password".getBytes())));
		File file = backup(true);
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
				.contains(net.iharder.Base64.encodeBytes("Server__mon__password".getBytes())));

		// After the backup the password goes and a new key appears; a plain restore brings the
		// password back and keeps the new key, while flush-and-restore clears it.
		StandIn.prefs().edit().remove("Server__mon__password").putString("added", "later").commit();
		assertEquals("Valid", restore(file, R.id.dlg_restore_check));
		assertEquals("Success", restore(file, R.id.dlg_restore_restore));
		assertEquals("secret", StandIn.prefs().getString("Server__mon__password", null));
		assertEquals("later", StandIn.prefs().getString("added", null));

		assertEquals("Success", restore(file, R.id.dlg_restore_flushnrestore));
		assertFalse(StandIn.prefs().contains("added"));
		assertEquals("secret", StandIn.prefs().getString("Server__mon__password", null));
	}

	@Test
	public void damagedBackupIsRefused() throws Exception {
		StandIn.prefs().edit().putString("kept", "yes").commit();
		AppHost.deviceDefaults();
		AppHost.createService();
		screen = Robolectric.buildActivity(BackupRestoreQPlus.class).setup().get();
		File damaged = File.createTempFile("aNag", ".bak");
		Files.write(damaged.toPath(), "not a backup\n".getBytes(StandardCharsets.UTF_8));

		assertEquals("Error", restore(damaged, R.id.dlg_restore_check));
		// Neither a check nor a flush of a bad file touches the stored settings, so "kept"
		// remains.
		assertEquals("Error", restore(damaged, R.id.dlg_restore_flushnrestore));
		assertEquals("yes", StandIn.prefs().getString("kept", null));
	}

	/** Before Android Q: backups are files in the app's folder on the shared storage, listed on the screen. */
	@Test
	public void backupFilesBeforeQ() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated"); // the device's shared storage
		StandIn.prefs().edit().putString("kept", "yes").commit();
		AppHost.deviceDefaults();
		AppHost.createService();
		Activity files = Robolectric.buildActivity(BackupRestore.class).setup().get();
		android.widget.ListView list = files.findViewById(R.id.simplelistview);

		// Position 0 opens the name dialog for a new backup; the saved file then adds a second
		// row, which is position 1 below.
		list.getOnItemClickListener().onItemClick(list, null, 0, 0);
		AppHost.fillAndPress(R.id.dlg_backup_filename, "mine.bak", R.id.dlg_cn_btn_ok);
		assertEquals(2, list.getAdapter().getCount());

		StandIn.prefs().edit().putString("kept", "changed").commit();
		list.getOnItemClickListener().onItemClick(list, null, 1, 1);
		AppHost.dialog().findViewById(R.id.dlg_restore_restore).performClick();
		AppHost.idleMain();
		assertEquals("Success", AppHost.resultTitle());
		assertEquals("yes", StandIn.prefs().getString("kept", null));

		list.getOnItemClickListener().onItemClick(list, null, 1, 1);
		AppHost.dialog().findViewById(R.id.dlg_restore_delete).performClick();
		AppHost.idleMain();
		// Deleting the file leaves only the first row.
		assertEquals(1, list.getAdapter().getCount());
	}
}
