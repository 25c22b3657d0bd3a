/*
 * Checks two start-up paths of the app. The first is a launch with no instances, which must open
 * Main with a single empty-state header, set up error reporting, ask for notification permission
 * and pick the Material theme. The second is the upgrade of settings saved in an old format.
 */
package info.jaltedex.damien.android.aNag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import info.jaltedex.damien.android.aNag.activities.Main;

@RunWith(RobolectricTestRunner.class)
public class aNagTest {

	@Test
	public void launcherStartsMainWithEmptyStateAndInitialisedApp() throws Exception {
		Activity main = AppHost.launch().get();
		AppHost.awaitUpdate();

		assertTrue(main instanceof Main);
		ListView list = main.findViewById(R.id.simplelistview);
		// With nothing configured the list holds just the header row.
		assertEquals(1, list.getCount());
		TextView header = list.getAdapter().getView(0, null, list).findViewById(R.id.list_header_title);
		assertTrue(header.getText().toString().contains("No Instance enabled or configured"));

		assertTrue(ACRA.INSTANCE.isInitialised());
		// notifications need the user's leave from Android 13
		assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
				org.robolectric.Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		// default theme is "Material"
		assertEquals(R.style.AppTheme_Material, aNag.app.AppTheme);
		assertTrue(aNag.app.themeMaterial);
	}

	@Test
	public void olderSettingsAreUpgradedToTheCurrentFormat() {
		SharedPreferences prefs = aNag.sharedPrefs;
		// Format 0 makes updatePrefFormat treat these keys as the oldest format and upgrade them.
		prefs.edit().putInt("pref_format", 0)
				.putString("autoUpdate", "5")
				.putBoolean("useColorBlindIconScheme", true)
				.putString("Server__old__name", "old")
				.putBoolean("Server__old__usejson", true)
				.putString("Server__ops__name", "ops")
				.putInt("Server__ops__customAuth", 1)
				.commit();

		aNag.app.updatePrefFormat();

		// The old value counted minutes and the new one seconds: 5 × 60 = 300.
		assertEquals("300", prefs.getString("autoUpdateInSec", null));
		assertFalse(prefs.contains("autoUpdate"));
		assertEquals("_colorblind", prefs.getString("icon_theme", null));
		// usejson true maps to the JSON type; the Opsview instance gets its type from customAuth,
		// which is then dropped.
		assertEquals(Consts.InstanceType.ICINGA_1_6_JSON.getValue(), prefs.getInt("Server__old__type", -1));
		assertEquals(Consts.InstanceType.OPSVIEW.getValue(), prefs.getInt("Server__ops__type", -1));
		assertFalse(prefs.contains("Server__ops__customAuth"));
		// The stored format is raised to the current value.
		assertEquals(aNag.pref_format, prefs.getInt("pref_format", 0));
	}
}
