/*
 * Exercises the Preferences activity, the app's own preference dialogs, the theme choice and the
 * crash report setting, reading results from StandIn.prefs(). open() builds Preferences on the
 * sub-screen named by the "screen" extra, or on the top screen for null. dialog() clicks a
 * DialogPreference, hands its AlertDialog to the test to fill, presses the positive button and
 * runs the main looper so the value is stored before the asserts. No server is started here.
 */
package info.jaltedex.damien.android.aNag.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import info.jaltedex.damien.android.aNag.AppHost;
import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.StandIn;
import info.jaltedex.damien.android.aNag.aNag;

/** Settings screens and their own preferences, theme choice, crash reports. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private static Preferences open(String screen) {
		Intent intent = new Intent(AppHost.app(), Preferences.class);
		if (screen != null)
			intent.putExtra("screen", screen);
		return Robolectric.buildActivity(Preferences.class, intent).setup().get();
	}

	/** Opens a preference's dialog, lets the test fill it, and presses Ok. */
	private static void dialog(Preferences screen, String key, java.util.function.Consumer<AlertDialog> fill) {
		// The key must name a DialogPreference on this screen, or the cast fails.
		DialogPreference preference = (DialogPreference) screen.findPreference(key);
		preference.performClick(screen.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		fill.accept(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idleMain();
	}

	@Test
	public void everyScreenOpens() {
		for (String screen : new String[] { null, "notification", "notification_filters", "notification_sounds",
				"display_filters", "tier2_mode", "default_messages", "low_level" }) {
			Preferences preferences = open(screen);
			// The screen name serves as the assert message; null is the top screen.
			assertTrue(screen, preferences.getPreferenceScreen().getPreferenceCount() > 0);
		}
	}

	@Test
	public void ownPreferencesStoreWhatTheServiceReads() {
		StandIn.prefs().edit().putBoolean("quiethours_enabled", true).putBoolean("autoSilence", true).commit();
		Preferences notification = open("notification");
		dialog(notification, "quiethours_start", d -> {
			// The TimePicker has no id to look up, so it is found by walking the dialog's view
			// tree.
			TimePicker picker = findPicker(d.getWindow().getDecorView());
			picker.setHour(7);
			picker.setMinute(5);
		});
		// The time is stored as zero-padded text, 7 and 5 giving "07:05", and appears in the
		// summary.
		assertEquals("07:05", StandIn.prefs().getString("quiethours_start", null));
		assertTrue(notification.findPreference("quiethours_start").getSummary().toString().contains("07:05"));

		dialog(notification, "autoSilenceDuration", d -> {
			((EditText) d.findViewById(R.id.et_hours)).setText("1");
			((EditText) d.findViewById(R.id.et_minutes)).setText("30");
		});
		// 1 hour and 30 minutes are stored as 3600 + 1800 = 5400 seconds, and the summary splits
		// them back into days, hours, minutes and seconds.
		assertEquals(5400, StandIn.prefs().getInt("autoSilenceDuration", 0));
		assertEquals("Auto silence duration: 0d 1h 30m 0s", notification.findPreference("autoSilenceDuration").getSummary().toString());

		Preferences sounds = open("notification_sounds");
		Preference volume = sounds.findPreference("notif_volume");
		// The volume preference's view is built directly to reach its SeekBar. The preference
		// itself is the change listener, so it is called by hand after the progress is set to 3.
		View view = volume.getView(null, sounds.getListView());
		SeekBar bar = view.findViewById(android.R.id.progress);
		bar.setProgress(3);
		((SeekBar.OnSeekBarChangeListener) volume).onProgressChanged(bar, 3, true);
		assertEquals(3, StandIn.prefs().getInt("notif_volume", -1));
	}

	/**
	 * Depth-first search that returns the first TimePicker in child order, or null when the tree
	 * has none.
	 */
	private static TimePicker findPicker(View view) {
		if (view instanceof TimePicker)
			return (TimePicker) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				TimePicker found = findPicker(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void themeChoiceAppliesToTheNextScreens() {
		AppHost.deviceDefaults();
		AppHost.createService();
		StandIn.prefs().edit().putString("theme", "Light").commit();
		Main main = Robolectric.buildActivity(Main.class).create().get();
		// With Light, Main and the top Preferences screen get different Light styles, Preferences
		// taking the WTitle variant.
		assertEquals(R.style.AppTheme_Light_DarkActionBar, (int) shadowOf(main).callGetThemeResId());
		assertEquals(R.style.AppTheme_Light_DarkActionBarWTitle, (int) shadowOf(open(null)).callGetThemeResId());

		StandIn.prefs().edit().putString("theme", "Material").commit();
		// The Material choice applies to the next Main created, and colorPrimary is then not
		// black.
		main = Robolectric.buildActivity(Main.class).create().get();
		assertEquals(R.style.AppTheme_Material, (int) shadowOf(main).callGetThemeResId());
		assertTrue(aNag.app.colorPrimary != android.graphics.Color.BLACK);
	}

	@Test
	public void crashReportSetting() {
		// The acra.* keys are read from the default shared preferences. Each check passes a
		// default opposite to the expected value, so a missing key fails.
		android.content.SharedPreferences acra = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
		StandIn.prefs().edit().putString("crash_report_type", "notification").commit();
		assertTrue(acra.getBoolean("acra.enable", false));
		StandIn.prefs().edit().putString("crash_report_type", "default").commit(); // a release build
		assertFalse(acra.getBoolean("acra.enable", true));
		// Switching back to notification enables reports first, so the next assert shows that none
		// turns them off rather than leaving them off.
		StandIn.prefs().edit().putString("crash_report_type", "notification").commit();
		StandIn.prefs().edit().putString("crash_report_type", "none").commit();
		assertFalse(acra.getBoolean("acra.enable", true));
	}
}
