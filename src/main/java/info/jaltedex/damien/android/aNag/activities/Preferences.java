/*
 * Builds the app's settings UI in code as an android.preference activity that shows one preference
 * screen, chosen by the "screen" string extra of the launching intent, or the main screen when the
 * intent has no extras. Every screen persists to the "main_prefs" SharedPreferences file.
 * Sub-screens are reached by starting this same activity again with another "screen" value, or by
 * starting other activities, rather than by nesting. Most list and text settings keep their
 * summaries current in two steps: an initial read from sharedPrefs, then a change listener that
 * formats the new value. Several listeners are also invoked once by hand after building, so that
 * enabled states match the stored values. Edge-to-edge drawing is switched on in onCreate, and
 * system-bar insets are applied as padding in onResume and after tree clicks.
 */
package info.jaltedex.damien.android.aNag.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.ListView;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.robobunny.SeekBarPreference;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.misc.ArrayTools;
import info.jaltedex.damien.android.misc.DaysOfTheWeek;
import info.jaltedex.damien.android.misc.DurationPreference;
import info.jaltedex.damien.android.misc.LongSummaryCheckboxPreference;
import info.jaltedex.damien.android.misc.TimePickerPreference;
import info.jaltedex.damien.helpers.monitoring.Constants;

import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;

/**
 * Runs as a classic PreferenceActivity. Each instance builds one PreferenceScreen in onCreate and
 * calls setPreferenceScreen nowhere else, so moving to another screen means starting a new
 * activity on the back stack.
 */
public class Preferences extends PreferenceActivity {

	private static final String TAG="aNagPreference";
	/**
	 * Assigned in onCreate before any screen is built. Every create...Hierarchy method reads
	 * current values from it to fill summaries, so those methods must not run before that
	 * assignment.
	 */
	private SharedPreferences sharedPrefs=null;
	/**
	 * Name of the screen to build. It is set from the intent in onCreate and then compared against
	 * the PREF_SCREEN_* names to pick a builder.
	 */
	private String preferenceScreenToDisplay="";

	/**
	 * Values of the "screen" extra. The create methods put them into new intents that target this
	 * class, and onCreate matches them to decide which screen to build.
	 */
	public final String PREF_SCREEN_MAIN = "main";
	public final String PREF_SCREEN_NOTIFICATION = "notification";
	public final String PREF_SCREEN_NOTIFICATION_FILTERS = "notification_filters";
	public final String PREF_SCREEN_NOTIFICATION_SOUNDS = "notification_sounds";
	public final String PREF_SCREEN_DISPLAY_FILTERS = "display_filters";
	public final String PREF_SCREEN_TIER2_MODE = "tier2_mode";
	public final String PREF_SCREEN_DEFAULT_MESSAGES = "default_messages";
	public final String PREF_SCREEN_LOW_LEVEL = "low_level";

	/**
	 * Labels for the auto update list. Index i pairs with AUTOUPDATE_VALUES[i], because
	 * ListPreference matches entries to entry values by position.
	 */
	private static final String[] AUTOUPDATE_ENTRIES = new String[] {
			"Never", "Every minute", "Every 2 min. 30 sec.", "Every 5 minutes",
			"Every 15 minutes", "Every 30 minutes", "Every 45 minutes",
			"Every hour", "Every 2 hours" };
	/**
	 * Auto update periods in seconds, as strings, stored under "autoUpdateInSec" and also passed
	 * to convertAutoUpdateValue for the summary. For example "150" is the "Every 2 min. 30 sec."
	 * choice.
	 */
	private static final String[] AUTOUPDATE_VALUES = new String[] { "0", "60",
			"150", "300", "900", "1800", "2700", "3600", "7200" };

	/**
	 * Summary templates take one %s, filled with the label returned for the stored value.
	 */
	private static final String NOTIFICATION_SUMMARY_TEMPLATE="Service state notification severity: %s";
	/**
	 * These labels and NOTIFICATION_VALUES are index-aligned, so choosing "on warning and over"
	 * stores "warning" and choosing "never" stores "never".
	 */
	private static final String[] NOTIFICATION_ENTRIES=new String[]{"never","on critical","on warning and over","on unknown and over"};
	private static final String[] NOTIFICATION_VALUES=new String[]{"never","critical","warning","unknown"};
	private static final String NOTIFICATION_HOST_SUMMARY_TEMPLATE="Host state notification severity: %s";
	/**
	 * Three host labels paired by position with the three values below; "down and unreachable"
	 * stores "unreachable".
	 */
	private static final String[] NOTIFICATION_HOST_ENTRIES=new String[]{"never","down","down and unreachable"};
	private static final String[] NOTIFICATION_HOST_VALUES=new String[]{"never","down","unreachable"};
	/**
	 * Display level labels; "warning and critical only" stores "warning". Index 0, "all", is the
	 * registered default of display_criteria.
	 */
	private static final String[] DISPLAY_STATE_ENTRIES=new String[]{"all","warning and critical only","critical only"};
	private static final String[] DISPLAY_STATE_VALUES=new String[]{"all","warning","critical"};
	private static final String DISPLAY_STATE_TEMPLATE="Level to display: %s (overridden by notif. cirteria if lower)";
	/**
	 * The theme list uses these names both as labels and as stored values. What gets saved under
	 * "theme" is therefore the display string itself, which onCreate compares against the Themes
	 * constants.
	 */
	public static final String[] THEME_ENTRIES=new String[]{Themes.MATERIAL, Themes.DARK, Themes.LIGHT, Themes.FORCE_BLACK};
	/**
	 * Equals THEME_ENTRIES[0], the same default the theme list registers and onCreate falls back
	 * to.
	 */
	public static final String THEME_DEFAULT = Themes.MATERIAL;
	private static final String[] ICON_THEME_ENTRIES =new String[]{IconTheme.COLORED, IconTheme.BLACK_AND_WHITE, IconTheme.COLORBLIND};
	/**
	 * Stored icon theme values, aligned by index with ICON_THEME_ENTRIES, so the Colorblind label
	 * at index 2 stores "_colorblind".
	 */
	private static final String[] ICON_THEME_VALUES =new String[]{"", "_bnw", "_colorblind"};
	/**
	 * Index 1 in ICON_THEME_VALUES, so an unset icon theme is summarised with the Black & White
	 * label.
	 */
	public static final String ICON_THEME_DEFAULT = "_bnw";
	private static final String ICON_THEME_TEMPLATE="Current icon theme: %s";
	/**
	 * Public, so other classes can read the stored crash report choice by the same key.
	 */
	public static final String KEY_CRASHREPORT="crash_report_type";
	private static final String[] CRASHREPORTTYPE_ENTRIES=new String[]{CrashReportType.DEFAULT, CrashReportType.DISABLED, CrashReportType.NOTIFICATION};
	private static final String[] CRASHREPORTTYPE_VALUES=new String[]{"default", "disabled", "notification"};
	/**
	 * Pass-through template: the crash report summary is just the label.
	 */
	private static final String CRASHREPORTTYPE_TEMPLATE="%s";
	public static final String CRASHREPORTTYPE_DEFAULT = "default";
	/**
	 * Priority names used both as labels and as stored values.
	 */
	public static final String[] NOTIFPRIO_ENTRIES = new String[]{"min", "low", "default", "high", "max"};
	public static final String[] NOTIFPRIO_VALUES = new String[]{"min", "low", "default", "high", "max"};
	/**
	 * Numbers run parallel to NOTIFPRIO_VALUES, from -2 for "min" to 2 for "max".
	 */
	public static final Integer[] NOTIFPRIO_PRIO = new Integer[]{-2, -1, 0, 1, 2};
	/**
	 * Index 2 selects "default" in the names and 0 in NOTIFPRIO_PRIO. Both priority lists register
	 * this entry as their default and their summary fallback.
	 */
	public static final int NOTIFPRIO_DEFAULTIDX = 2;
	private static final String AUTO_UPDATE_SUMMARY_TEMPLATE="Background update refresh rate (%s)";
	/**
	 * Takes a verb and a time, for example "Quiet hours starts at 22:30".
	 */
	private static final String QUIET_HOURS_SUMMARY_TEMPLATE="Quiet hours %s at %s";
	/**
	 * Adds a leading day, for example "Friday quiet hours starts at 23:30".
	 */
	private static final String QUIET_HOURS_WITH_DAY_SUMMARY_TEMPLATE="%s quiet hours %s at %s";

	/**
	 * Five methods aligned with NOTIFMETHOD_VALUES: "sound (vibrate in silent mode)" stores
	 * "sound" and "sound and vibration" stores "both".
	 */
	private static final String[] NOTIFMETHOD_ENTRIES=new String[]{"none","vibration", "sound (vibrate in silent mode)", "sound and vibration", "sound only"};
	private static final String NOTIFMETHOD_SUMMARY_TEMPLATE="Notification method: %s";
	private static final String[] NOTIFMETHOD_VALUES=new String[]{"none","vibration", "sound", "both", "sound_only"};

	/**
	 * Fixed text for the hide-icon checkbox; no listener ever reformats it.
	 */
	private static final String NOTIFICON_SUMMARY_TEMPLATE="Hide icon if notification criteria is not met\nThe notification icon can't be hidden if Service lifetime enforcement is on";

	/**
	 * Day names whose positions index the two default arrays below: Monday is 0 and Sunday is 6.
	 */
	public static final String[] defaultQHKeys={"Monday","Tuesday","Wednesday","Thursday","Friday","Saturday","Sunday"};
	/**
	 * Per-day default start times. Monday (index 0) starts at 22:30, while Friday and Saturday
	 * (indexes 4 and 5) start at 23:30.
	 */
	public static final String[] defaultQHstarts={"22:30","22:30","22:30","22:30","23:30","23:30","22:30"};
	/**
	 * Per-day default end times. Saturday and Sunday (indexes 5 and 6) end at 10:00, the other
	 * days at 07:00.
	 */
	public static final String[] defaultQHends={"07:00","07:00","07:00","07:00","07:00","10:00","10:00"};

	// HAVE TO BE CONSISTENT
	public static final String[] SWIPEACTION_ENTRIES=new String[]{"Recheck","Ack/Rem ack.", "Auto silence", "Set downtime"};
	/**
	 * Stored swipe values. "autosilence" at index 2 lines up with the "Auto silence" label and
	 * with SWIPE_ACTION.AUTOSILENCE, whose code is 2.
	 */
	public static final String[] SWIPEACTION_VALUES=new String[]{"recheck","ack", "autosilence", "setdowntime"};
	/**
	 * Byte codes in the same order as the swipe names; each code equals its index, 0 to 3.
	 */
	public static final Byte[] SWIPEACTION_ACTIONS=new Byte[] {SWIPE_ACTION.RECHECK,SWIPE_ACTION.ACK,SWIPE_ACTION.AUTOSILENCE,SWIPE_ACTION.SET_DT};
	/**
	 * Left-to-right swipe falls back to index 0, "recheck".
	 */
	public static final int SWIPEACTION_DEFAULT_RIGHT = 0;
	/**
	 * Right-to-left swipe falls back to index 1, "ack".
	 */
	public static final int SWIPEACTION_DEFAULT_LEFT = 1;

	/**
	 * Style resource picked in onCreate from the stored theme name.
	 */
	private int themeId;
	/**
	 * List view of the current screen, captured in onResume for inset handling.
	 */
	private ListView mListView;
	
    /**
     * Applies the stored theme, turns on edge-to-edge drawing, picks the screen from the intent
     * and builds it. The theme and the window flag are set before super.onCreate so they take
     * effect before the activity's views are created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	// Theme name comes from aNag's shared preferences and falls back to "Material".
    	String currentTheme = aNag.sharedPrefs.getString("theme", THEME_DEFAULT);
		// Fallback style, used for "Dark" and for any stored name that matches none of the
		// branches below.
		themeId = R.style.AppThemeWTitle;
		if (currentTheme.equals(Themes.LIGHT)) {
			themeId = R.style.AppTheme_Light_DarkActionBarWTitle;
		} else if (currentTheme.equals(Themes.FORCE_BLACK)) {
			themeId = R.style.AppTheme_ForceBlackWTitle;
		} else if (currentTheme.equals(Themes.MATERIAL)) {
			themeId = R.style.AppTheme_MaterialWTitle;
		}
		// setTheme has to run before views are inflated; calling it after super.onCreate would
		// leave the window with the previous style.
		setTheme(themeId);
		// Lets content draw behind the status and navigation bars. The inset listeners in onResume
		// and onPreferenceTreeClick then add padding so items are not hidden under the bars.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.onCreate(savedInstanceState);

        // Points the PreferenceManager at the "main_prefs" file, so every preference built below
        // persists there rather than in the default preferences file.
        getPreferenceManager().setSharedPreferencesName("main_prefs");

        Bundle extras = getIntent().getExtras();
        // No extras at all means the main screen; when there are extras, the "screen" string
        // decides.
        if (extras == null) {
            preferenceScreenToDisplay = PREF_SCREEN_MAIN;
        } else {
            preferenceScreenToDisplay = extras.getString("screen");
        }
        
        getPreferenceManager().setSharedPreferencesName("main_prefs");
        // Same "main_prefs" file, read directly to fill summaries. MODE_MULTI_PROCESS asks the
        // platform to reload the file when another process has changed it.
        sharedPrefs = getSharedPreferences("main_prefs", Context.MODE_MULTI_PROCESS);

        // Theme-wrapped context from aNag. It is handed to the custom DurationPreference and
        // TimePickerPreference, while the stock preferences are built with this.
        Context ctx=aNag.getThemeWrappedCtx(this);
        // A name that matches none of these branches, including PREF_SCREEN_MAIN, ends in the main
        // screen.
        if (preferenceScreenToDisplay.equals(PREF_SCREEN_NOTIFICATION)) {
        	setPreferenceScreen(createNotificationPreferenceHierarchy(ctx));
        }else if (preferenceScreenToDisplay.equals(PREF_SCREEN_NOTIFICATION_FILTERS)){
        	setPreferenceScreen(createNotificationFiltersPreferenceHierarchy(ctx));
        }else if (preferenceScreenToDisplay.equals(PREF_SCREEN_NOTIFICATION_SOUNDS)){
        	setPreferenceScreen(createNotificationSoundsPreferenceHierarchy(ctx));
        }else if (preferenceScreenToDisplay.equals(PREF_SCREEN_DISPLAY_FILTERS)){
        	setPreferenceScreen(createDisplayFiltersPreferenceHierarchy(ctx));
        }else if (preferenceScreenToDisplay.equals(PREF_SCREEN_TIER2_MODE)){
        	setPreferenceScreen(createTier2ModePreferenceHierarchy(ctx));
        }else if (preferenceScreenToDisplay.equals(PREF_SCREEN_DEFAULT_MESSAGES)){
        	setPreferenceScreen(createDefaultMessagesPreferenceHierarchy(ctx));
        }else if (preferenceScreenToDisplay.equals(PREF_SCREEN_LOW_LEVEL)){
        	setPreferenceScreen(createLowLevelPreferenceHierarchy(ctx));
        }else{
        	setPreferenceScreen(createMainPreferenceHierarchy(ctx));
        }
    }
    
    /**
     * Runs on every return to the foreground, so the notification cancel and the inset listener
     * are renewed each time.
     */
    @Override
    public void onResume(){
    	super.onResume();
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the app's notification posted under id 2 whenever a settings screen comes to the
		// foreground.
		notificationManager.cancel(2);

		mListView = getListView();
		if(mListView != null){
			// Lets list content draw into the padding area instead of being clipped at it.
			mListView.setClipToPadding(false);
			// The listener is set on the root view, so the whole window, not just the list, is
			// padded by the system bar insets.
			ViewCompat.setOnApplyWindowInsetsListener(mListView.getRootView(), new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
					Insets statusBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
					// Padding equals the bar size on each edge. For example, a 24 px status bar
					// gives a top padding of 24, which keeps the first preference below it.
					v.setPadding(statusBar.left, statusBar.top, statusBar.right, statusBar.bottom);
					// Returning CONSUMED stops child views from receiving the same insets and
					// padding themselves a second time.
					return WindowInsetsCompat.CONSUMED;
				}
			});
			// Asks for an inset pass right away, so the listener runs even if the insets have not
			// changed since the view was attached.
			ViewCompat.requestApplyInsets(mListView);
		}
    }

	/**
	 * Lets the framework handle the click first. It then restyles a PreferenceScreen that opened
	 * as a dialog and schedules inset padding for screens that have no intent. It returns false
	 * whatever the superclass returned.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen root, Preference preference) {
		super.onPreferenceTreeClick(root, preference);

		if (preference != null) {
			if(preference instanceof PreferenceScreen) {
				// A screen with a dialog gets a fresh copy of the activity's window background, so
				// it matches the current theme. newDrawable gives the dialog its own Drawable
				// instance instead of sharing the activity's.
				if(((PreferenceScreen) preference).getDialog() != null) {
					((PreferenceScreen) preference).getDialog().getWindow().getDecorView()
							.setBackgroundDrawable(getWindow().getDecorView().getBackground().getConstantState().newDrawable());
				}
			}
			// Only screens without an intent need this; a screen with an intent starts another
			// activity, which pads itself in its own onResume.
			if(     preference instanceof PreferenceScreen
				&&  ((PreferenceScreen) preference).getIntent() == null
				&&  getListView() != null) {
				final ListView listView = getListView();
				// Posted to the view's queue so it runs after the click has been processed and the
				// screen is shown.
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.setClipToPadding(false);
						listView.getRootView();
						// Same padding rule as in onResume, but set on the list view itself and
						// then requested at once.
						ViewCompat.setOnApplyWindowInsetsListener(listView, new OnApplyWindowInsetsListener() {
							@Override
							public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
								Insets statusBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
								v.setPadding(statusBar.left, statusBar.top, statusBar.right, statusBar.bottom);
								return WindowInsetsCompat.CONSUMED;
							}
						});
						ViewCompat.requestApplyInsets(listView);
					}
				});
			}
		}

		return false;
	}

	/**
	 * Builds the notification filter screen: eight checkboxes, with a service and a host variant
	 * each for acknowledged, downtime, notifications disabled and flapping. The first six default
	 * to true and the two flapping boxes default to false.
	 */
	private PreferenceScreen createNotificationFiltersPreferenceHierarchy(Context ctx) {

		// Root
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
		root.setTitle("Notification filters");

		CheckBoxPreference filterackPref=new CheckBoxPreference(this);
		// Custom widget layout replaces the stock checkbox; every plain checkbox in this class
		// uses the same layout.
		filterackPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		// The key ties this box to its stored boolean in main_prefs; anything that reads the
		// setting must use the same string.
		filterackPref.setKey("filter_ack");
		filterackPref.setTitle("Skip acknowledged problems");
		filterackPref.setSummary("Do not notify for acknowledged problems");
		// A default value only applies while nothing is stored yet under the key; an existing
		// stored value wins.
		filterackPref.setDefaultValue(true);
		root.addPreference(filterackPref);

		CheckBoxPreference filterhostackPref=new CheckBoxPreference(this);
		filterhostackPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filterhostackPref.setKey("filter_hostack");
		filterhostackPref.setTitle("Skip ack'd hosts and services");
		filterhostackPref.setSummary("Do not notify for hosts and services for acknowledged hosts");
		filterhostackPref.setDefaultValue(true);
		root.addPreference(filterhostackPref);


		CheckBoxPreference filterschedPref=new CheckBoxPreference(this);
		filterschedPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filterschedPref.setKey("filter_sched");
		filterschedPref.setTitle("Skip scheduled for downtime services");
		filterschedPref.setSummary("Do not notify for services scheduled for downtime");
		filterschedPref.setDefaultValue(true);
		root.addPreference(filterschedPref);

		CheckBoxPreference filterhostschedPref=new CheckBoxPreference(this);
		filterhostschedPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filterhostschedPref.setKey("filter_hostsched");
		filterhostschedPref.setTitle("Skip shed. hosts and services");
		filterhostschedPref.setSummary("Do not notify hosts and services for scheduled for downtime hosts");
		filterhostschedPref.setDefaultValue(true);
		root.addPreference(filterhostschedPref);


		CheckBoxPreference filternotificationdisabledPref=new CheckBoxPreference(this);
		filternotificationdisabledPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filternotificationdisabledPref.setKey("filter_notificationdisabled");
		filternotificationdisabledPref.setTitle("Skip disabled notification services");
		filternotificationdisabledPref.setSummary("Do not notify for services that have notification disabled");
		filternotificationdisabledPref.setDefaultValue(true);
		root.addPreference(filternotificationdisabledPref);

		CheckBoxPreference filterhostnotificationdisabledPref=new CheckBoxPreference(this);
		filterhostnotificationdisabledPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filterhostnotificationdisabledPref.setKey("filter_hostnotificationdisabled");
		filterhostnotificationdisabledPref.setTitle("Skip dis. notif. hosts and services");
		filterhostnotificationdisabledPref.setSummary("Do not notify hosts and services for host having notification disabled");
		filterhostnotificationdisabledPref.setDefaultValue(true);
		root.addPreference(filterhostnotificationdisabledPref);

		CheckBoxPreference filterflappingPref=new CheckBoxPreference(this);
		filterflappingPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filterflappingPref.setKey("filter_flapping");
		filterflappingPref.setTitle("Skip flapping services");
		filterflappingPref.setSummary("Do not notify for flapping services");
		filterflappingPref.setDefaultValue(false);
		root.addPreference(filterflappingPref);

		CheckBoxPreference filterhostflappingPref=new CheckBoxPreference(this);
		filterhostflappingPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filterhostflappingPref.setKey("filter_hostflapping");
		filterhostflappingPref.setTitle("Skip flapping hosts and services");
		filterhostflappingPref.setSummary("Do not notify hosts and services for flapping hosts");
		filterhostflappingPref.setDefaultValue(false);
		root.addPreference(filterhostflappingPref);

		return root;
	}

	/**
	 * Builds the notification sound screen: five ringtone pickers limited to notification sounds,
	 * then a volume group. In that group, an override checkbox enables or disables the volume
	 * slider and the two force-sound options.
	 */
	private PreferenceScreen createNotificationSoundsPreferenceHierarchy(Context ctx) {
		// Root
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
		root.setTitle("Notification Sounds");

		// Each ringtone entry sits in its own try block, so a NullPointerException while building
		// one drops only that entry and the others are still added.
		try {
			RingtonePreference prefToggleDftRingtone=new RingtonePreference(this);
			// TYPE_NOTIFICATION limits the picker to notification sounds; the chosen sound is
			// saved as a URI string under the key.
			prefToggleDftRingtone.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
			prefToggleDftRingtone.setTitle("Update failure notification sound");
			prefToggleDftRingtone.setSummary("Sound to play on update failure, see Notify update failure");
			prefToggleDftRingtone.setKey("sound_updatefailure");
			root.addPreference(prefToggleDftRingtone);
		}catch(NullPointerException e) { }

		try {
			RingtonePreference prefToggleDftRingtone=new RingtonePreference(this);
			prefToggleDftRingtone.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
			prefToggleDftRingtone.setTitle("Update success after failure notification sound");
			prefToggleDftRingtone.setSummary("Sound to play when update succeeded after failure, see Notify update success after failure");
			prefToggleDftRingtone.setKey("sound_updatesucceedafterfailure");
			root.addPreference(prefToggleDftRingtone);
		}catch(NullPointerException e) { }

		try {
			RingtonePreference prefToggleDftRingtone=new RingtonePreference(this);
			prefToggleDftRingtone.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
			prefToggleDftRingtone.setTitle("Critical notification sound");
			prefToggleDftRingtone.setSummary("Critical notification sound to play");
			prefToggleDftRingtone.setKey("sound_critical");
			root.addPreference(prefToggleDftRingtone);
		} catch(NullPointerException e){}

		try {
			RingtonePreference prefToggleDftRingtone=new RingtonePreference(this);
			prefToggleDftRingtone.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
			prefToggleDftRingtone.setTitle("Warning notification sound");
			prefToggleDftRingtone.setSummary("Warning notification sound to play");
			prefToggleDftRingtone.setKey("sound_warning");
			root.addPreference(prefToggleDftRingtone);
		}catch(NullPointerException e) { }

		try {
			RingtonePreference prefToggleDftRingtone=new RingtonePreference(this);
			prefToggleDftRingtone.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
			prefToggleDftRingtone.setTitle("Unknown notification sound");
			prefToggleDftRingtone.setSummary("Unknown notification sound to play");
			prefToggleDftRingtone.setKey("sound_unknown");
			root.addPreference(prefToggleDftRingtone);
		}catch(NullPointerException e) { }

		// Header for the volume settings; the override box, both force-sound boxes and the slider
		// are added to it, not to root.
		PreferenceCategory volumePrefCat=new PreferenceCategory(this, null);
		volumePrefCat.setTitle("Volume management");
		root.addPreference(volumePrefCat);

		// The slider and both force-sound checkboxes are created before the override listener so
		// the listener can capture them.
		SeekBarPreference volumePref = new SeekBarPreference(this, null);

		LongSummaryCheckboxPreference forceSoundInSilent = new LongSummaryCheckboxPreference(this);
		LongSummaryCheckboxPreference forceSoundInVibrate = new LongSummaryCheckboxPreference(this);
		CheckBoxPreference enableVolumePref=new CheckBoxPreference(this);
		enableVolumePref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		enableVolumePref.setKey("notif_volume_override");
		enableVolumePref.setTitle("Override volume");
		enableVolumePref.setSummary("Override default alarm volume.\nStarting Android 11+ you'll end up with the custom level AND the system's notification's one\nTo silence the later, go to system's notification settings and set sound to none or disable sound.");
		enableVolumePref.setDefaultValue(false);
		// Enables the three dependent settings exactly when the override is checked. Returning
		// true lets the new value be saved.
		enableVolumePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				volumePref.setEnabled((Boolean)newValue);
				forceSoundInSilent.setEnabled((Boolean)newValue);
				forceSoundInVibrate.setEnabled((Boolean)newValue);
				return true;
			}
		});
		volumePrefCat.addPreference(enableVolumePref);

		forceSoundInVibrate.setTitle("Sound in vibrate mode");
		forceSoundInVibrate.setSummary("Emit sound even in vibrate mode\nRequire notification mode on 'sound' or 'sound and vibration'");
		forceSoundInVibrate.setKey("force_sound_vibrate");
		volumePrefCat.addPreference(forceSoundInVibrate);

		forceSoundInSilent.setTitle("Sound in silent mode");
		forceSoundInSilent.setSummary("Emit sound even in silent mode\nRequire notification mode on 'sound' or 'sound and vibration'");
		forceSoundInSilent.setKey("force_sound_silent");
		volumePrefCat.addPreference(forceSoundInSilent);

		AudioManager audioManager= (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		// Maximum of the alarm stream on this device. It is used as both the slider's maximum and
		// its default, so an unset override starts at full alarm volume.
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		volumePref.setMaxValue(maxVolume);
		volumePref.setTitle("Overridden volume");
		volumePref.setKey("notif_volume");
		volumePref.setDefaultValue(maxVolume);
		// Listeners only fire on user changes, so this one is called once by hand with the current
		// checked state. It runs after enableVolumePref was added to the screen, when isChecked
		// reflects the stored value, and it leaves the slider and force options disabled while the
		// override is off.
		enableVolumePref.getOnPreferenceChangeListener().onPreferenceChange(enableVolumePref, enableVolumePref.isChecked());
		volumePrefCat.addPreference(volumePref);

		return root;
	}

    /**
     * Builds the notification screen in this order: a link to the system notification settings;
     * severity, method and priority lists; wearable and LED options; links to the filter and sound
     * screens; then auto silence, quiet hours and quiet days groups. Enabled states in the quiet
     * hours group are tied together by listeners that are also called once after building.
     */
    private PreferenceScreen createNotificationPreferenceHierarchy(Context ctx) {

        // Root
        PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
        root.setTitle("Notification");

		Intent intentSystemNotificationSettings = new Intent();
		// Android 8.0 and later take the package name in EXTRA_APP_PACKAGE; older releases get it
		// as "app_package", together with the app uid as "app_uid".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intentSystemNotificationSettings.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intentSystemNotificationSettings.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
		} else {
			intentSystemNotificationSettings.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intentSystemNotificationSettings.putExtra("app_package", getPackageName());
			intentSystemNotificationSettings.putExtra("app_uid", getApplicationInfo().uid);
		}

		PreferenceScreen systemNotificationSettings = this.getPreferenceManager().createPreferenceScreen(this);
		systemNotificationSettings.setTitle("System's Notification settings");
		systemNotificationSettings.setSummary("For Android 11+, majority of notification settings should be done in the system's dialog");
		// A screen that has an intent starts that intent when tapped, instead of opening a nested
		// list.
		systemNotificationSettings.setIntent(intentSystemNotificationSettings);
		root.addPreference(systemNotificationSettings);

        ListPreference notificationPref = new ListPreference(this);
        notificationPref.setTitle("Service notif.");
        notificationPref.setKey("notification_criteria");
        notificationPref.setEntries(NOTIFICATION_ENTRIES);
        notificationPref.setEntryValues(NOTIFICATION_VALUES);
        // Initial summary comes from the stored value, falling back to "critical". For example, a
        // stored "warning" is summarised as "Service state notification severity: on warning and
        // over".
        String s = sharedPrefs.getString("notification_criteria", "critical");
        notificationPref.setSummary(String.format(NOTIFICATION_SUMMARY_TEMPLATE, ArrayTools.findStringInFirstArrayAndReturnOutValue(s, NOTIFICATION_VALUES, NOTIFICATION_ENTRIES)));
        // The custom summary is not refreshed by the list itself, so the listener formats the
        // newly chosen value. Returning true lets that value be saved.
        notificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(String.format(NOTIFICATION_SUMMARY_TEMPLATE, ArrayTools.findStringInFirstArrayAndReturnOutValue(((String) newValue), NOTIFICATION_VALUES, NOTIFICATION_ENTRIES)));
                return true;
            }
        });
        root.addPreference(notificationPref);

        ListPreference notificationHostPref = new ListPreference(this);
        notificationHostPref.setTitle("Host notif.");
        notificationHostPref.setKey("notification_host_criteria");
        notificationHostPref.setEntries(NOTIFICATION_HOST_ENTRIES);
        notificationHostPref.setEntryValues(NOTIFICATION_HOST_VALUES);
        // Falls back to "down", which gives "Host state notification severity: down".
        String n = sharedPrefs.getString("notification_host_criteria", "down");
        notificationHostPref.setSummary(String.format(NOTIFICATION_HOST_SUMMARY_TEMPLATE, ArrayTools.findStringInFirstArrayAndReturnOutValue(n, NOTIFICATION_HOST_VALUES, NOTIFICATION_HOST_ENTRIES)));
        notificationHostPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(String.format(NOTIFICATION_HOST_SUMMARY_TEMPLATE, ArrayTools.findStringInFirstArrayAndReturnOutValue(((String) newValue), NOTIFICATION_HOST_VALUES, NOTIFICATION_HOST_ENTRIES)));
                return true;
            }
        });
        root.addPreference(notificationHostPref);

        ListPreference notificationMethodPref = new ListPreference(this);
        notificationMethodPref.setTitle("Notification method");
        notificationMethodPref.setKey("notification_method");
        notificationMethodPref.setEntries(NOTIFMETHOD_ENTRIES);
        notificationMethodPref.setEntryValues(NOTIFMETHOD_VALUES);
        // Falls back to "vibration", summarised as "Notification method: vibration".
        String m = sharedPrefs.getString("notification_method", "vibration");
        notificationMethodPref.setSummary(String.format(NOTIFMETHOD_SUMMARY_TEMPLATE, ArrayTools.findStringInFirstArrayAndReturnOutValue(m, NOTIFMETHOD_VALUES, NOTIFMETHOD_ENTRIES)));
        notificationMethodPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(String.format(NOTIFMETHOD_SUMMARY_TEMPLATE, ArrayTools.findStringInFirstArrayAndReturnOutValue(((String) newValue), NOTIFMETHOD_VALUES, NOTIFMETHOD_ENTRIES)));
                return true;
            }
        });
        root.addPreference(notificationMethodPref);


        ListPreference notificationPriorityPref = new ListPreference(this);
        notificationPriorityPref.setTitle("Notification priority");
        notificationPriorityPref.setKey("notification_priority");
        notificationPriorityPref.setEntries(NOTIFPRIO_ENTRIES);
        notificationPriorityPref.setEntryValues(NOTIFPRIO_VALUES);
		// The registered default and the summary fallback both come from NOTIFPRIO_VALUES[2],
		// "default", so the summary agrees with what is stored.
		notificationPriorityPref.setDefaultValue(NOTIFPRIO_VALUES[NOTIFPRIO_DEFAULTIDX]);
        String np = sharedPrefs.getString("notification_priority", NOTIFPRIO_VALUES[NOTIFPRIO_DEFAULTIDX]);
        // No template here: the summary is the bare priority name.
        notificationPriorityPref.setSummary(ArrayTools.findStringInFirstArrayAndReturnOutValue(np, NOTIFPRIO_VALUES, NOTIFPRIO_ENTRIES));
        notificationPriorityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(ArrayTools.findStringInFirstArrayAndReturnOutValue(((String) newValue), NOTIFPRIO_VALUES, NOTIFPRIO_ENTRIES));
                return true;
            }
        });
        root.addPreference(notificationPriorityPref);

        CheckBoxPreference ledPref=new CheckBoxPreference(this);
        ledPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
        ledPref.setKey("led_notification");
        ledPref.setTitle("Notify on wearables & by LED");
        ledPref.setSummary("Generate a dismissable notification for wearables and LED");
        ledPref.setDefaultValue(true);
        root.addPreference(ledPref);

		ListPreference ledNotifPriorityPref = new ListPreference(this);
		ledNotifPriorityPref.setTitle("Wearables & LED notification priority");
		ledNotifPriorityPref.setKey("led_notification_priority");
		ledNotifPriorityPref.setEntries(NOTIFPRIO_ENTRIES);
		ledNotifPriorityPref.setEntryValues(NOTIFPRIO_VALUES);
		ledNotifPriorityPref.setDefaultValue(NOTIFPRIO_VALUES[NOTIFPRIO_DEFAULTIDX]);
		// Separate key for the wearable and LED notification, with the same five priorities and
		// the same default.
		String ledNP = sharedPrefs.getString("led_notification_priority", NOTIFPRIO_VALUES[NOTIFPRIO_DEFAULTIDX]);
		ledNotifPriorityPref.setSummary(ArrayTools.findStringInFirstArrayAndReturnOutValue(ledNP, NOTIFPRIO_VALUES, NOTIFPRIO_ENTRIES));
		ledNotifPriorityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(ArrayTools.findStringInFirstArrayAndReturnOutValue(((String) newValue), NOTIFPRIO_VALUES, NOTIFPRIO_ENTRIES));
				return true;
			}
		});
		root.addPreference(ledNotifPriorityPref);

		CheckBoxPreference ledNotifDismissSilence=new CheckBoxPreference(this);
		ledNotifDismissSilence.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		ledNotifDismissSilence.setKey("led_notification_dismiss_silence");
		ledNotifDismissSilence.setTitle("Silence on W. & LED notif. dismissal");
		ledNotifDismissSilence.setSummary("Auto silence on dismissal of wearables and LED notification");
		ledNotifDismissSilence.setDefaultValue(true);
		root.addPreference(ledNotifDismissSilence);

        PreferenceScreen notificationFiltersPref = this.getPreferenceManager().createPreferenceScreen(this);
		notificationFiltersPref.setTitle("Notification filters");
		notificationFiltersPref.setSummary("Fine grained notification filters");
		root.addPreference(notificationFiltersPref);
		// Opens another instance of this activity with "screen" set to the filter screen's name,
		// so that instance's onCreate builds the filter screen.
		Intent notifictionFiltersPrefIntent=new Intent(this, Preferences.class).putExtra("screen", PREF_SCREEN_NOTIFICATION_FILTERS);
		notificationFiltersPref.setIntent(notifictionFiltersPrefIntent);

        PreferenceScreen notificationSoundsPref = this.getPreferenceManager().createPreferenceScreen(this);
        notificationSoundsPref.setTitle("Notification sounds");
        notificationSoundsPref.setSummary("Choose notification sound");
        root.addPreference(notificationSoundsPref);
        Intent notifictionSoundsPrefIntent=new Intent(this, Preferences.class).putExtra("screen", PREF_SCREEN_NOTIFICATION_SOUNDS);
        notificationSoundsPref.setIntent(notifictionSoundsPrefIntent);

        CheckBoxPreference updateFailureNotifPref=new CheckBoxPreference(this);
        updateFailureNotifPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
        updateFailureNotifPref.setTitle("Notify update failure");
        updateFailureNotifPref.setKey("notification_updateFailure");
        updateFailureNotifPref.setSummary("Notify if instance update fails, triggers when notif. crit. is 'never'");
        updateFailureNotifPref.setDefaultValue(true);
        root.addPreference(updateFailureNotifPref);

        CheckBoxPreference updateSuccessAfterFailureNotifPref=new CheckBoxPreference(this);
        updateSuccessAfterFailureNotifPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
        updateSuccessAfterFailureNotifPref.setTitle("Notify update success after failure");
        updateSuccessAfterFailureNotifPref.setKey("notification_updateSuccessAfterFailure");
        updateSuccessAfterFailureNotifPref.setSummary("Notify when update success after failure");
        updateSuccessAfterFailureNotifPref.setDefaultValue(false);
        root.addPreference(updateSuccessAfterFailureNotifPref);

        LongSummaryCheckboxPreference notifIconPref=new LongSummaryCheckboxPreference(this);
        notifIconPref.setTitle("Hide icon");
        notifIconPref.setKey("notification_hideIcon");
        notifIconPref.setSummary(NOTIFICON_SUMMARY_TEMPLATE);
        notifIconPref.setDefaultValue(false);
        root.addPreference(notifIconPref);

        // Auto silence group. Its sticky mode and duration settings fill their first summaries by
        // calling their own listeners once.
        PreferenceCategory autoSilenceCat=new PreferenceCategory(this);
        autoSilenceCat.setTitle("Auto silence");
        root.addPreference(autoSilenceCat);

        LongSummaryCheckboxPreference autoSilencePref=new LongSummaryCheckboxPreference(this);
        autoSilencePref.setTitle("Enable auto silence");
        autoSilencePref.setSummary("This automatically set a silence with the following parameters on any triggering problem.\nSticky mode to Ok with duration of zero is \"warn only once\" mode\nSticky mode to Ok with a duration is a kind of warn every X until fix (like snooze on an alarm clock)");
        autoSilencePref.setKey("autoSilence");
        autoSilencePref.setDefaultValue(false);
        autoSilenceCat.addPreference(autoSilencePref);

        LongSummaryCheckboxPreference autoSilenceOnOpenPref=new LongSummaryCheckboxPreference(this);
        autoSilenceOnOpenPref.setTitle("Auto silence on UI opening");
        autoSilenceOnOpenPref.setSummary("Makes auto silence take place while opening the UI rather than after the first trigger");
        autoSilenceOnOpenPref.setKey("autoSilenceOnOpen");
        autoSilenceOnOpenPref.setDefaultValue(false);
        autoSilenceCat.addPreference(autoSilenceOnOpenPref);

        ListPreference autoSilenceStickyPref = new ListPreference(this);
        autoSilenceStickyPref.setTitle("Sticky mode");
        autoSilenceStickyPref.setKey("autoSilenceSticky");
        autoSilenceStickyPref.setDefaultValue("0");
        // Labels and entry values come from Constants.StickyTypes. The registered default "0" is
        // matched among the idxAsText values like any stored value.
        autoSilenceStickyPref.setEntries(Constants.StickyTypes.asText);
        autoSilenceStickyPref.setEntryValues(Constants.StickyTypes.idxAsText);
        autoSilenceStickyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(ArrayTools.findStringInFirstArrayAndReturnOutValue((String) newValue, Constants.StickyTypes.idxAsText, Constants.StickyTypes.asText));
                return true;
            }
        });
        autoSilenceCat.addPreference(autoSilenceStickyPref);
        // Fills the initial summary by running the listener with the stored value, defaulting to
        // "0". The listener reads only its arguments.
        autoSilenceStickyPref.getOnPreferenceChangeListener().onPreferenceChange(autoSilenceStickyPref, sharedPrefs.getString("autoSilenceSticky", "0"));

        // Duration picker built with the theme-wrapped context.
        DurationPreference autoSilenceDurationPref = new DurationPreference(ctx, null);
        autoSilenceDurationPref.setKey("autoSilenceDuration");
        autoSilenceDurationPref.setTitle("Silence duration");
		autoSilenceDurationPref.setDefaultValue(0);
        autoSilenceDurationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // This listener reads the stored int instead of newValue. It runs after the new
                // value is saved, so the summary shows the new duration.
                preference.setSummary(String.format("Auto silence duration: %s", DurationPreference.durationToString(sharedPrefs.getInt("autoSilenceDuration", 0))));
                return true;
            }
        });
        autoSilenceCat.addPreference(autoSilenceDurationPref);
        // Sets the first summary. The passed value does not matter, because the listener reads
        // "autoSilenceDuration" itself, with a default of 0.
        autoSilenceDurationPref.getOnPreferenceChangeListener().onPreferenceChange(autoSilenceDurationPref, sharedPrefs.getInt("autoSilenceDuration", 0));

        PreferenceCategory quietHoursCat=new PreferenceCategory(this);
        quietHoursCat.setTitle("Quiet hours");
        root.addPreference(quietHoursCat);

        // Declared final so the listeners further down can enable and query it.
        final LongSummaryCheckboxPreference quietHoursEnabledPref=new LongSummaryCheckboxPreference(this);
        quietHoursEnabledPref.setTitle("Quiet hours enabled");
        quietHoursEnabledPref.setSummary("Quiet hours is a time range when no update and no notification occurs\n\nSetting start AFTER end (ex start: 21:00, end: 08:00) means quiet hours will be 00:00-08:00 AND 21:00-00:00\n\nTo disable quiet hours for a day, set start and end time the same value.\neg: start 13:59, end 13:59");
        quietHoursEnabledPref.setKey("quiethours_enabled");
        quietHoursEnabledPref.setDefaultValue(false);
        quietHoursCat.addPreference(quietHoursEnabledPref);

        final LongSummaryCheckboxPreference quiteHoursIsCritPref=new LongSummaryCheckboxPreference(this);
        quiteHoursIsCritPref.setTitle("Critical only mode");
        quiteHoursIsCritPref.setSummary("Quiet hours behavior is changed from no update at all to update and notify on critical only");
        quiteHoursIsCritPref.setKey("QHisCritical");
        quiteHoursIsCritPref.setDefaultValue(false);
        quietHoursCat.addPreference(quiteHoursIsCritPref);


        final LongSummaryCheckboxPreference quiteHoursNotifyUpdateFailurePref=new LongSummaryCheckboxPreference(this);
        quiteHoursNotifyUpdateFailurePref.setTitle("Update failure in Crit. only mode");
        quiteHoursNotifyUpdateFailurePref.setSummary("Notify update failures in critical only mode.");
        quiteHoursNotifyUpdateFailurePref.setKey("QHnotifUpdateFailure");
        quiteHoursNotifyUpdateFailurePref.setDefaultValue(false);
        quietHoursCat.addPreference(quiteHoursNotifyUpdateFailurePref);

        // Keeps the update-failure option enabled exactly when critical-only mode is checked.
        quiteHoursIsCritPref.setOnPreferenceChangeListener((preference, newValue) -> {
            quiteHoursNotifyUpdateFailurePref.setEnabled((Boolean)newValue);
            return true;
        });
		// Initial sync from the stored state. The quiet hours listener called further down
		// replaces this with its combined rule, so that call must stay after this one.
		quiteHoursIsCritPref.getOnPreferenceChangeListener().onPreferenceChange(quiteHoursIsCritPref,quiteHoursIsCritPref.isChecked());

        final CheckBoxPreference QHperDayMode=new CheckBoxPreference(this);
        QHperDayMode.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
        QHperDayMode.setTitle("Per day quiet hours");
        QHperDayMode.setSummary("Specify and use quiet hours per day");
        QHperDayMode.setKey("quiethours_perdaymode");
        QHperDayMode.setDefaultValue(false);
        quietHoursCat.addPreference(QHperDayMode);

        // Both quiet hour groups are created before their pickers. The listeners below enable one
        // group at a time.
        final PreferenceCategory simpleqhcat = new PreferenceCategory(this, null);
        simpleqhcat.setTitle("Simple quiet hours");
        root.addPreference(simpleqhcat);

        final PreferenceCategory perdayqhcat = new PreferenceCategory(this);
        perdayqhcat.setTitle("Per day quiet hours");
        root.addPreference(perdayqhcat);


        // The simple keys "quiethours_start" and "quiethours_end" are 16 and 14 characters long;
        // startPCL and endsPCL tell them apart from per-day keys by exactly those lengths.
        TimePickerPreference simpleqhStarts=new TimePickerPreference(ctx,null);
        simpleqhStarts.setKey("quiethours_start");
        simpleqhStarts.setTitle("Start");
        // Summary uses the stored time string or the default "00:00"; the end picker below falls
        // back to "08:00".
        simpleqhStarts.setSummary(String.format(QUIET_HOURS_SUMMARY_TEMPLATE,"starts", sharedPrefs.getString("quiethours_start","00:00")));
        simpleqhStarts.setDefaultValue("00:00");
        simpleqhStarts.setOnPreferenceChangeListener(startPCL);
        simpleqhcat.addPreference(simpleqhStarts);

        TimePickerPreference simpleqhEnd=new TimePickerPreference(ctx,null);
        simpleqhEnd.setKey("quiethours_end");
        simpleqhEnd.setTitle("End");
        simpleqhEnd.setSummary(String.format(QUIET_HOURS_SUMMARY_TEMPLATE,"ends", sharedPrefs.getString("quiethours_end","08:00")));
        simpleqhEnd.setDefaultValue("08:00");
        simpleqhEnd.setOnPreferenceChangeListener(endsPCL);
        simpleqhcat.addPreference(simpleqhEnd);

		// Adds a start and an end picker for each day to the per-day group. Every name from
		// DaysOfTheWeek.daysOfTheWeek must appear in defaultQHKeys with the same spelling;
		// otherwise indexOf returns -1 and the default lookups throw
		// ArrayIndexOutOfBoundsException.
		for(String day: DaysOfTheWeek.daysOfTheWeek){
			int daynum=ArrayUtils.indexOf(defaultQHKeys, day);

			TimePickerPreference qhstarts=new TimePickerPreference(ctx,null);
			// Example: day "Friday" gives "quiethours_Friday_start", defaulting to "23:30" from
			// index 4. The matching end key, "quiethours_Friday_end", defaults to "07:00".
			qhstarts.setKey("quiethours_"+day+"_start");
			qhstarts.setTitle(day +" start");
			qhstarts.setSummary(String.format(QUIET_HOURS_WITH_DAY_SUMMARY_TEMPLATE,day,"starts", sharedPrefs.getString("quiethours_"+day+"_start", defaultQHstarts[daynum])));
			qhstarts.setDefaultValue(defaultQHstarts[daynum]);

			// Shared static listener; it recovers the day from the key, so one instance serves
			// every day.
			qhstarts.setOnPreferenceChangeListener(startPCL);
			perdayqhcat.addPreference(qhstarts);

			TimePickerPreference qhend=new TimePickerPreference(ctx,null);
			qhend.setKey("quiethours_"+day+"_end");
			qhend.setTitle(day +" end");
			qhend.setSummary(String.format(QUIET_HOURS_WITH_DAY_SUMMARY_TEMPLATE,day,"ends", sharedPrefs.getString("quiethours_"+day+"_end", defaultQHends[daynum])));
			qhend.setDefaultValue(defaultQHends[daynum]);

			qhend.setOnPreferenceChangeListener(endsPCL);
			perdayqhcat.addPreference(qhend);
		}
        // Enables exactly one of the simple and per-day groups, chosen by the new per-day value.
        // This box is itself disabled while quiet hours are off, so this rule cannot switch a
        // group on in that state.
        QHperDayMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final Boolean perDayMode=(Boolean)newValue;
                if(perDayMode){
                    simpleqhcat.setEnabled(false);
                    perdayqhcat.setEnabled(true);
                }else{
                    simpleqhcat.setEnabled(true);
                    perdayqhcat.setEnabled(false);
                }
                return true;
            }
        });

        // Master switch. When off, every quiet hours option and both groups are disabled. When on,
        // the sub-options are enabled, the update-failure option only if critical-only mode is
        // checked, and the per-day box picks which group is active.
        quietHoursEnabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                final Boolean checked=(Boolean)newValue;
                QHperDayMode.setEnabled(checked);
                quiteHoursIsCritPref.setEnabled(checked);
                // Reads the current checked state of critical-only rather than an argument, so the
                // rule also holds for the initial call.
                quiteHoursNotifyUpdateFailurePref.setEnabled(quiteHoursIsCritPref.isChecked() && checked);

				if(checked==true){
					if(QHperDayMode.isChecked()){
						simpleqhcat.setEnabled(false);
						perdayqhcat.setEnabled(true);
					}else{
						simpleqhcat.setEnabled(true);
						perdayqhcat.setEnabled(false);
					}
				}else{
					simpleqhcat.setEnabled(false);
					perdayqhcat.setEnabled(false);
				}

                return true;
            }
        });

		// Apply the initial enabled states from the current checkbox value
		quietHoursEnabledPref.getOnPreferenceChangeListener().onPreferenceChange(quietHoursEnabledPref, quietHoursEnabledPref.isChecked());

        // One checkbox per day, under keys such as "quietday_Monday", all off by default.
        PreferenceCategory quietDaysCat=new PreferenceCategory(this);
        quietDaysCat.setTitle("Quiet days");
        root.addPreference(quietDaysCat);

		for(String day : DaysOfTheWeek.daysOfTheWeek){
			CheckBoxPreference quietDayPref=new CheckBoxPreference(this);
			quietDayPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
			quietDayPref.setTitle("Quiet "+day);
			quietDayPref.setSummary("No update nor notification occurs on "+day);
			quietDayPref.setKey("quietday_"+day);
			quietDayPref.setDefaultValue(false);
			quietDaysCat.addPreference(quietDayPref);
		}



        return root;
    }

	/**
	 * Builds the display screen: fetch options (faulty only, soft states, extended fetch, short
	 * codes, single line), then a display filter group with a level list and nine hide checkboxes.
	 * Hiding unreachable hosts is on by default; the other eight hide boxes are off.
	 */
	private PreferenceScreen createDisplayFiltersPreferenceHierarchy(Context ctx){

		// Root
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
		root.setTitle("Display filters and options");

        CheckBoxPreference fetchOnlyFaultyServicesPref=new CheckBoxPreference(this);
        fetchOnlyFaultyServicesPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
        fetchOnlyFaultyServicesPref.setKey("fetchOnlyFaultyServices");
        fetchOnlyFaultyServicesPref.setTitle("Fetch only faulty services");
        fetchOnlyFaultyServicesPref.setDefaultValue(true);
        fetchOnlyFaultyServicesPref.setSummary("This will not impact service counts, but drasticly decrease memory consumption");
        root.addPreference(fetchOnlyFaultyServicesPref);

		CheckBoxPreference filterSoftStatePref=new CheckBoxPreference(this);
		filterSoftStatePref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filterSoftStatePref.setKey("filter_softstate");
		filterSoftStatePref.setTitle("Don't fetch soft state services");
		filterSoftStatePref.setDefaultValue(true);
		filterSoftStatePref.setSummary("Do not fetch services in SOFT state");
		root.addPreference(filterSoftStatePref);

		CheckBoxPreference extendedFetchPref=new CheckBoxPreference(this);
		extendedFetchPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		extendedFetchPref.setKey("extendedFetch");
		extendedFetchPref.setTitle("Extended fetch");
		extendedFetchPref.setDefaultValue(true);
		extendedFetchPref.setSummary("Perform 2 http requests, one for service, one for host (slow down update process)");
		root.addPreference(extendedFetchPref);

		CheckBoxPreference useShortcodePref=new CheckBoxPreference(this);
		useShortcodePref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		useShortcodePref.setKey("use_shortcode");
		useShortcodePref.setTitle("Use short code for attributes");
		// Html.fromHtml renders the <b> tags, so the short-code letters appear bold in the
		// summary. No default value is registered, so the box reads unchecked until the user sets
		// it.
		useShortcodePref.setSummary(Html.fromHtml("Use short code for service attributes: [H]<b>A</b>ck., [H]<b>S</b>hed, [H]<b>D</b>isabled notif., [H]<b>F</b>lapping (<b>H</b> means 'on host')"));
		root.addPreference(useShortcodePref);

		CheckBoxPreference singleLineHostServicePref=new CheckBoxPreference(this);
		singleLineHostServicePref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		singleLineHostServicePref.setKey("singleLineHostService");
		singleLineHostServicePref.setTitle("Host and service on a single line");
		singleLineHostServicePref.setDefaultValue(false);
		singleLineHostServicePref.setSummary(Html.fromHtml("Show host and service on a single line on main screen"));
		root.addPreference(singleLineHostServicePref);

		PreferenceCategory displayFilterPref=new PreferenceCategory(this);
		displayFilterPref.setTitle("Display filters");
		root.addPreference(displayFilterPref);

		ListPreference displayPref = new ListPreference(this);
		displayPref.setTitle("Level based service filter");
		displayPref.setKey("display_criteria");
		displayPref.setEntries(DISPLAY_STATE_ENTRIES);
		displayPref.setEntryValues(DISPLAY_STATE_VALUES);
		displayPref.setDefaultValue(DISPLAY_STATE_VALUES[0]);
		// Falls back to "all" (index 0), which the template turns into "Level to display: all"
		// followed by the fixed note.
		String dc = sharedPrefs.getString("display_criteria", DISPLAY_STATE_VALUES[0]);
		displayPref.setSummary(String.format(DISPLAY_STATE_TEMPLATE, ArrayTools.findStringInFirstArrayAndReturnOutValue(dc, DISPLAY_STATE_VALUES, DISPLAY_STATE_ENTRIES)));
		displayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(String.format(DISPLAY_STATE_TEMPLATE, ArrayTools.findStringInFirstArrayAndReturnOutValue(((String) newValue), DISPLAY_STATE_VALUES, DISPLAY_STATE_ENTRIES)));
				return true;
			}
		});
		displayFilterPref.addPreference(displayPref);


		CheckBoxPreference filterDisplayUnreachPref=new CheckBoxPreference(this);
		filterDisplayUnreachPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filterDisplayUnreachPref.setKey("filter_detail_unreach");
		filterDisplayUnreachPref.setTitle("Hide unreach. hosts");
		filterDisplayUnreachPref.setSummary("Do not display unreachable hosts (only down)");
		filterDisplayUnreachPref.setDefaultValue(true);
		displayFilterPref.addPreference(filterDisplayUnreachPref);

		CheckBoxPreference filterDisplayAckServicesPref=new CheckBoxPreference(this);
		filterDisplayAckServicesPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filterDisplayAckServicesPref.setKey("filter_detail_ack");
		filterDisplayAckServicesPref.setTitle("Hide acknowledged services");
		filterDisplayAckServicesPref.setSummary("Do not display acknowledged services");
		filterDisplayAckServicesPref.setDefaultValue(false);
		displayFilterPref.addPreference(filterDisplayAckServicesPref);

		CheckBoxPreference filterDisplayAckServicesHostPref=new CheckBoxPreference(this);
		filterDisplayAckServicesHostPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filterDisplayAckServicesHostPref.setKey("filter_detail_hostack");
		filterDisplayAckServicesHostPref.setTitle("Hide ack'd hosts and services");
		filterDisplayAckServicesHostPref.setSummary("Do not display hosts and services for acknowledged hosts");
		filterDisplayAckServicesHostPref.setDefaultValue(false);
		displayFilterPref.addPreference(filterDisplayAckServicesHostPref);


		CheckBoxPreference filterDisplaySchedServicesPref=new CheckBoxPreference(this);
		filterDisplaySchedServicesPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filterDisplaySchedServicesPref.setKey("filter_detail_sched");
		filterDisplaySchedServicesPref.setTitle("Hide scheduled for downtime services");
		filterDisplaySchedServicesPref.setSummary("Do not display services scheduled for downtime");
		filterDisplaySchedServicesPref.setDefaultValue(false);
		displayFilterPref.addPreference(filterDisplaySchedServicesPref);


		CheckBoxPreference filterDisplaySchedServicesHostPref=new CheckBoxPreference(this);
		filterDisplaySchedServicesHostPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filterDisplaySchedServicesHostPref.setKey("filter_detail_hostsched");
		filterDisplaySchedServicesHostPref.setTitle("Hide sched. hosts and services");
		filterDisplaySchedServicesHostPref.setSummary("Do not display hosts and services for scheduled for downtime hosts");
		filterDisplaySchedServicesHostPref.setDefaultValue(false);
		displayFilterPref.addPreference(filterDisplaySchedServicesHostPref);

		CheckBoxPreference filterDisplayDisabledNotification=new CheckBoxPreference(this);
		filterDisplayDisabledNotification.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filterDisplayDisabledNotification.setKey("filter_detail_notificationdisabled");
		filterDisplayDisabledNotification.setTitle("Hide disabled notification services");
		filterDisplayDisabledNotification.setSummary("Do not display services that have notification disabled");
		filterDisplayDisabledNotification.setDefaultValue(false);
		displayFilterPref.addPreference(filterDisplayDisabledNotification);


		CheckBoxPreference filterDisplayDisabledNotificationHost=new CheckBoxPreference(this);
		filterDisplayDisabledNotificationHost.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filterDisplayDisabledNotificationHost.setKey("filter_detail_hostnotificationdisabled");
		filterDisplayDisabledNotificationHost.setTitle("Hide notif. dis. hosts and services");
		filterDisplayDisabledNotificationHost.setSummary("Do not display hosts and services for host that have notification disabled");
		filterDisplayDisabledNotificationHost.setDefaultValue(false);
		displayFilterPref.addPreference(filterDisplayDisabledNotificationHost);


		CheckBoxPreference filterDisplayFlappingPref=new CheckBoxPreference(this);
		filterDisplayFlappingPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filterDisplayFlappingPref.setKey("filter_detail_flapping");
		filterDisplayFlappingPref.setTitle("Hide flapping services");
		filterDisplayFlappingPref.setSummary("Do not display flapping services");
		filterDisplayFlappingPref.setDefaultValue(false);
		displayFilterPref.addPreference(filterDisplayFlappingPref);

		CheckBoxPreference filterDisplayFlappingHostPref=new CheckBoxPreference(this);
		filterDisplayFlappingHostPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		filterDisplayFlappingHostPref.setKey("filter_detail_hostflapping");
		filterDisplayFlappingHostPref.setTitle("Hide flapping hosts and services");
		filterDisplayFlappingHostPref.setSummary("Do not display hosts and services for flapping hosts");
		filterDisplayFlappingHostPref.setDefaultValue(false);
		displayFilterPref.addPreference(filterDisplayFlappingHostPref);

		return root;
	}

	/**
	 * Builds the Tier 2+ screen: an enable checkbox and a delay picker stored under "tier2_delay",
	 * defaulting to 900.
	 */
	private PreferenceScreen createTier2ModePreferenceHierarchy(Context ctx){
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
		root.setTitle("Tier 2+ mode");

		LongSummaryCheckboxPreference Tier2ModePref=new LongSummaryCheckboxPreference(this);
		Tier2ModePref.setTitle("Enable Tier 2+ mode");
		Tier2ModePref.setKey("tier2_mode");
		Tier2ModePref.setSummary("Enable Tier 2+ mode\nThis will not trigger notification until duration exceed the following value");
		Tier2ModePref.setDefaultValue(false);
		root.addPreference(Tier2ModePref);

        DurationPreference autoSilenceDurationPref = new DurationPreference(ctx, null);
        autoSilenceDurationPref.setKey("tier2_delay");
        autoSilenceDurationPref.setTitle("Delay");
		autoSilenceDurationPref.setDefaultValue(900);
        autoSilenceDurationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // As with the auto silence duration, the summary reads the saved "tier2_delay"
                // rather than newValue.
                preference.setSummary(String.format("Notification will be triggered only when duration exceeds %s", DurationPreference.durationToString(sharedPrefs.getInt("tier2_delay", 900))));
                return true;
            }
        });
        // Runs before the picker is added to the screen. The order does not matter here, because
        // the listener reads sharedPrefs, not the preference.
        autoSilenceDurationPref.getOnPreferenceChangeListener().onPreferenceChange(autoSilenceDurationPref, sharedPrefs.getInt("tier2_delay", 900));
        root.addPreference(autoSilenceDurationPref);
		return root;
	}


	/**
	 * Builds the screen for themes, icons, crash reports, default texts, swipe actions and
	 * submission behaviour. Each text setting shows its current text as its summary. The sticky
	 * mode and silence duration use the same initial-call pattern as the notification screen.
	 */
	private PreferenceScreen createDefaultMessagesPreferenceHierarchy(Context ctx){

		// Root
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
		root.setTitle("Themes, icons, def. msg., user & param.");


		ListPreference themePref = new ListPreference(this);
		themePref.setTitle("Theme");
		themePref.setKey("theme");
		themePref.setEntries(THEME_ENTRIES);
		// Entries double as values. Renaming a Themes constant therefore changes what gets stored,
		// and a stored name that no longer matches falls back to the default style in onCreate.
		themePref.setEntryValues(THEME_ENTRIES);
		themePref.setDefaultValue(THEME_ENTRIES[0]);
		themePref.setSummary(sharedPrefs.getString("theme", THEME_ENTRIES[0]));
		themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary((String) newValue);
                // The theme is read only in onCreate, so a change cannot restyle screens that are
                // already running; a dialog asks the user to restart. Preferences.this is the
                // activity, because this inside the listener is the anonymous class.
                aNag.getAlertBuilder(Preferences.this)
                        .setPositiveButton("Ok", null)
                        .setTitle("Theme change")
                        .setMessage("For the theme to be applied, you must close all views (ex: use back button until exit) and then launch aNag.")
                        .create()
                        .show();
                return true;
			}
		});
		root.addPreference(themePref);

		ListPreference iconThemePref=new ListPreference(this);
		iconThemePref.setTitle("Icon theme");
		iconThemePref.setKey("icon_theme");
		iconThemePref.setEntries(ICON_THEME_ENTRIES);
		iconThemePref.setEntryValues(ICON_THEME_VALUES);
		iconThemePref.setDefaultValue(ICON_THEME_DEFAULT);
		String selectedTheme=sharedPrefs.getString("icon_theme", ICON_THEME_DEFAULT);
		// A stored "_bnw" is found at index 1 and summarised as "Current icon theme: Black &
		// White".
		iconThemePref.setSummary(String.format(ICON_THEME_TEMPLATE, ArrayTools.findStringInFirstArrayAndReturnOutValue(selectedTheme, ICON_THEME_VALUES, ICON_THEME_ENTRIES)));
		iconThemePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(String.format(ICON_THEME_TEMPLATE, ArrayTools.findStringInFirstArrayAndReturnOutValue(((String) newValue), ICON_THEME_VALUES, ICON_THEME_ENTRIES)));
				return true;
			}
		});
		root.addPreference(iconThemePref);
		root.addPreference(iconThemePref);

		ListPreference autoCrashreportTypePref=new ListPreference(this);
		autoCrashreportTypePref.setTitle("Crash reports");
		autoCrashreportTypePref.setKey(KEY_CRASHREPORT);
		autoCrashreportTypePref.setEntries(CRASHREPORTTYPE_ENTRIES);
		autoCrashreportTypePref.setEntryValues(CRASHREPORTTYPE_VALUES);
		autoCrashreportTypePref.setDefaultValue(CRASHREPORTTYPE_DEFAULT);
		String selectedValue=sharedPrefs.getString(KEY_CRASHREPORT, CRASHREPORTTYPE_DEFAULT);
		// Falls back to "default", whose label is the DEFAULT text of CrashReportType.
		autoCrashreportTypePref.setSummary(String.format(CRASHREPORTTYPE_TEMPLATE, ArrayTools.findStringInFirstArrayAndReturnOutValue(selectedValue, CRASHREPORTTYPE_VALUES, CRASHREPORTTYPE_ENTRIES)));
		autoCrashreportTypePref.setOnPreferenceChangeListener((preference, newValue) -> {
			preference.setSummary(String.format(CRASHREPORTTYPE_TEMPLATE, ArrayTools.findStringInFirstArrayAndReturnOutValue(((String) newValue), CRASHREPORTTYPE_VALUES, CRASHREPORTTYPE_ENTRIES)));
			return true;
		});
		root.addPreference(autoCrashreportTypePref);


		EditTextPreference defaultAckMessage=new EditTextPreference(this);
		defaultAckMessage.setKey("dftmsg_ack");
		defaultAckMessage.setTitle("Default ack message");
		// Summary mirrors the stored text. The listener uses newValue.toString(), so the summary
		// shows the text just entered.
		defaultAckMessage.setSummary(sharedPrefs.getString("dftmsg_ack", ""));
		defaultAckMessage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});
		root.addPreference(defaultAckMessage);

		EditTextPreference defaultCustomNotificationMessage=new EditTextPreference(this);
		defaultCustomNotificationMessage.setKey("dftmsg_custnotif");
		defaultCustomNotificationMessage.setTitle("Default custom notification message");
		defaultCustomNotificationMessage.setSummary(sharedPrefs.getString("dftmsg_custnotif", ""));
		defaultCustomNotificationMessage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});
		root.addPreference(defaultCustomNotificationMessage);

		EditTextPreference defaultCommentMessage=new EditTextPreference(this);
		defaultCommentMessage.setKey("dftmsg_comment");
		defaultCommentMessage.setTitle("Default comment message");
		defaultCommentMessage.setSummary(sharedPrefs.getString("dftmsg_comment", ""));
		defaultCommentMessage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});
		root.addPreference(defaultCommentMessage);

		EditTextPreference defaultPassiveCheckMessage=new EditTextPreference(this);
		defaultPassiveCheckMessage.setKey("dftmsg_passivecheck");
		defaultPassiveCheckMessage.setTitle("Default passive check message");
		defaultPassiveCheckMessage.setSummary(sharedPrefs.getString("dftmsg_passivecheck", ""));
		defaultPassiveCheckMessage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});
		root.addPreference(defaultPassiveCheckMessage);

		EditTextPreference defaultDowntimeMessage=new EditTextPreference(this);
		defaultDowntimeMessage.setKey("dftmsg_downtime");
		defaultDowntimeMessage.setTitle("Default downtime message");
		defaultDowntimeMessage.setSummary(sharedPrefs.getString("dftmsg_downtime", ""));
		defaultDowntimeMessage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});
		root.addPreference(defaultDowntimeMessage);

		EditTextPreference defaultUserPref=new EditTextPreference(this);
		defaultUserPref.setKey("dft_user");
		defaultUserPref.setTitle("Default user for SSH");
		// Summary falls back to "root" when nothing is stored.
		defaultUserPref.setSummary(sharedPrefs.getString("dft_user", "root"));
		defaultUserPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});
		root.addPreference(defaultUserPref);

		ListPreference autoSilenceStickyPref = new ListPreference(this);
		autoSilenceStickyPref.setTitle("Default silence sticky mode");
		autoSilenceStickyPref.setKey("dft_SilenceSticky");
		autoSilenceStickyPref.setDefaultValue("0");
		autoSilenceStickyPref.setEntries(Constants.StickyTypes.asText);
		autoSilenceStickyPref.setEntryValues(Constants.StickyTypes.idxAsText);
		autoSilenceStickyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(ArrayTools.findStringInFirstArrayAndReturnOutValue((String) newValue, Constants.StickyTypes.idxAsText, Constants.StickyTypes.asText));
				return true;
			}
		});
		root.addPreference(autoSilenceStickyPref);
		// Initial summary set through the listener, as for auto silence, but under
		// "dft_SilenceSticky".
		autoSilenceStickyPref.getOnPreferenceChangeListener().onPreferenceChange(autoSilenceStickyPref, sharedPrefs.getString("dft_SilenceSticky", "0"));

		DurationPreference defaultSilenceDurationPref = new DurationPreference(ctx, null);
		defaultSilenceDurationPref.setKey("dft_SilenceDuration");
		defaultSilenceDurationPref.setTitle("Default silence duration");
		// 1800 is both the registered default and the fallback the listener reads for the summary.
		defaultSilenceDurationPref.setDefaultValue(1800);
		defaultSilenceDurationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(String.format("Auto silence duration: %s", DurationPreference.durationToString(sharedPrefs.getInt("dft_SilenceDuration", 1800))));
				return true;
			}
		});
		root.addPreference(defaultSilenceDurationPref);
		defaultSilenceDurationPref.getOnPreferenceChangeListener().onPreferenceChange(defaultSilenceDurationPref, sharedPrefs.getInt("dft_SilenceDuration", 1800));


		ListPreference swipeActionLTR = new ListPreference(this);
		swipeActionLTR.setTitle("Left to right swipe action");
		swipeActionLTR.setKey("swipe_action_right");
		swipeActionLTR.setEntries(SWIPEACTION_ENTRIES);
		swipeActionLTR.setEntryValues(SWIPEACTION_VALUES);
		swipeActionLTR.setDefaultValue(SWIPEACTION_VALUES[SWIPEACTION_DEFAULT_RIGHT]);
		// With nothing stored this is "recheck", summarised as "Recheck". loadedSA is reused for
		// the left swipe below.
		String loadedSA = sharedPrefs.getString("swipe_action_right", SWIPEACTION_VALUES[SWIPEACTION_DEFAULT_RIGHT]);
		swipeActionLTR.setSummary(ArrayTools.findStringInFirstArrayAndReturnOutValue(loadedSA, SWIPEACTION_VALUES, SWIPEACTION_ENTRIES));
		swipeActionLTR.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(ArrayTools.findStringInFirstArrayAndReturnOutValue(((String) newValue), SWIPEACTION_VALUES, SWIPEACTION_ENTRIES));
				return true;
			}
		});
		root.addPreference(swipeActionLTR);

		ListPreference swipeActionRTL = new ListPreference(this);
		swipeActionRTL.setTitle("Right to left swipe action");
		swipeActionRTL.setKey("swipe_action_left");
		swipeActionRTL.setEntries(SWIPEACTION_ENTRIES);
		swipeActionRTL.setEntryValues(SWIPEACTION_VALUES);
		swipeActionRTL.setDefaultValue(SWIPEACTION_VALUES[SWIPEACTION_DEFAULT_LEFT]);
		// Falls back to index 1, "ack", shown as "Ack/Rem ack.".
		loadedSA = sharedPrefs.getString("swipe_action_left", SWIPEACTION_VALUES[SWIPEACTION_DEFAULT_LEFT]);
		swipeActionRTL.setSummary(ArrayTools.findStringInFirstArrayAndReturnOutValue(loadedSA, SWIPEACTION_VALUES, SWIPEACTION_ENTRIES));
		swipeActionRTL.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(ArrayTools.findStringInFirstArrayAndReturnOutValue(((String) newValue), SWIPEACTION_VALUES, SWIPEACTION_ENTRIES));
				return true;
			}
		});
		root.addPreference(swipeActionRTL);

		// The four skip-progression boxes and the three close-view boxes below are separate
		// boolean keys, all defaulting to false.
		CheckBoxPreference skipAckSubmitProgressionPref=new CheckBoxPreference(this);
		skipAckSubmitProgressionPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		skipAckSubmitProgressionPref.setKey("skipAckSubmitProgression");
		skipAckSubmitProgressionPref.setTitle("Skip Ack submit progression");
		skipAckSubmitProgressionPref.setDefaultValue(false);
		skipAckSubmitProgressionPref.setSummary("Do not show Ack submitting dialog but switch to Toast instead.");
		root.addPreference(skipAckSubmitProgressionPref);

		CheckBoxPreference skipRecheckSubmitProgressionPref=new CheckBoxPreference(this);
		skipRecheckSubmitProgressionPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		skipRecheckSubmitProgressionPref.setKey("skipRecheckSubmitProgression");
		skipRecheckSubmitProgressionPref.setTitle("Skip Recheck submit progression");
		skipRecheckSubmitProgressionPref.setDefaultValue(false);
		skipRecheckSubmitProgressionPref.setSummary("Do not show Recheck submitting dialog but switch to Toast instead.");
		root.addPreference(skipRecheckSubmitProgressionPref);

		CheckBoxPreference skipDowntimeSubmitProgressionPref=new CheckBoxPreference(this);
		skipDowntimeSubmitProgressionPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		skipDowntimeSubmitProgressionPref.setKey("skipDowntimeSubmitProgression");
		skipDowntimeSubmitProgressionPref.setTitle("Skip Downtime submit progression");
		skipDowntimeSubmitProgressionPref.setDefaultValue(false);
		skipDowntimeSubmitProgressionPref.setSummary("Do not show Downtime submitting dialog but switch to Toast instead.");
		root.addPreference(skipDowntimeSubmitProgressionPref);

		CheckBoxPreference skipCommentSubmitProgressionPref=new CheckBoxPreference(this);
		skipCommentSubmitProgressionPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		skipCommentSubmitProgressionPref.setKey("skipCommentSubmitProgression");
		skipCommentSubmitProgressionPref.setTitle("Skip comment submit progression");
		skipCommentSubmitProgressionPref.setDefaultValue(false);
		skipCommentSubmitProgressionPref.setSummary("Do not show comment submitting dialog but switch to Toast instead.");
		root.addPreference(skipCommentSubmitProgressionPref);

		CheckBoxPreference returnAfterAckSubmissionPref=new CheckBoxPreference(this);
		returnAfterAckSubmissionPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		returnAfterAckSubmissionPref.setKey("returnAfterAckSubmission");
		returnAfterAckSubmissionPref.setTitle("Close view after Ack submission");
		returnAfterAckSubmissionPref.setDefaultValue(false);
		returnAfterAckSubmissionPref.setSummary("Close view after Ack submission.");
		root.addPreference(returnAfterAckSubmissionPref);

		CheckBoxPreference returnAfterRecheckSubmissionPref=new CheckBoxPreference(this);
		returnAfterRecheckSubmissionPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		returnAfterRecheckSubmissionPref.setKey("returnAfterRecheckSubmission");
		returnAfterRecheckSubmissionPref.setTitle("Close view after Recheck submission");
		returnAfterRecheckSubmissionPref.setDefaultValue(false);
		returnAfterRecheckSubmissionPref.setSummary("Close view after Recheck submission.");
		root.addPreference(returnAfterRecheckSubmissionPref);

		CheckBoxPreference returnAfterDowntimeSubmissionPref=new CheckBoxPreference(this);
		returnAfterDowntimeSubmissionPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		returnAfterDowntimeSubmissionPref.setKey("returnAfterDowntimeSubmission");
		returnAfterDowntimeSubmissionPref.setTitle("Close view after Downtime submission");
		returnAfterDowntimeSubmissionPref.setDefaultValue(false);
		returnAfterDowntimeSubmissionPref.setSummary("Close view after Downtime submission.");
		root.addPreference(returnAfterDowntimeSubmissionPref);


		return root;
	}

	/**
	 * Builds the low level screen: update, service-lifetime, network and gzip switches, then
	 * numeric text fields and a refresh icon switch.
	 */
	private PreferenceScreen createLowLevelPreferenceHierarchy(Context ctx) {

		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
		root.setTitle("Low level settings");

		CheckBoxPreference enableMultiThreadedUpdateCB=new CheckBoxPreference(this);
		enableMultiThreadedUpdateCB.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		enableMultiThreadedUpdateCB.setKey("useMutliThreadedUpdate");
		enableMultiThreadedUpdateCB.setTitle("Enable Multithreaded update");
		enableMultiThreadedUpdateCB.setDefaultValue(true);
		enableMultiThreadedUpdateCB.setSummary("Decrease fetch time but might consume more memory and fail");
		root.addPreference(enableMultiThreadedUpdateCB);

		final CheckBoxPreference enforceServiceLifetimePref=new CheckBoxPreference(this);
		enforceServiceLifetimePref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		enforceServiceLifetimePref.setKey("enforceServiceLifetime");
		enforceServiceLifetimePref.setTitle("Enforce service lifetime");
		enforceServiceLifetimePref.setDefaultValue(false);
		enforceServiceLifetimePref.setSummary("Protect update service from being killed by Android. This implies a constant notification in status bar");
		root.addPreference(enforceServiceLifetimePref);


		CheckBoxPreference skipUpdateNotifPref=new CheckBoxPreference(this);
		skipUpdateNotifPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		skipUpdateNotifPref.setKey("skipUpdateNotif");
		skipUpdateNotifPref.setTitle("Don't update notif.");
		skipUpdateNotifPref.setDefaultValue(false);
		skipUpdateNotifPref.setSummary("Don't update notif. if all green, notif date will not be relevant (NoLED workaround)");
		root.addPreference(skipUpdateNotifPref);

		CheckBoxPreference onlyWifiAutoUpdatePref=new CheckBoxPreference(this);
		onlyWifiAutoUpdatePref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		onlyWifiAutoUpdatePref.setKey("onlyWifiAutoUpdate");
		onlyWifiAutoUpdatePref.setTitle("Wifi only auto update");
		onlyWifiAutoUpdatePref.setDefaultValue(false);
		onlyWifiAutoUpdatePref.setSummary("Auto update only using Wifi");
		root.addPreference(onlyWifiAutoUpdatePref);

		CheckBoxPreference skipUpdateWithoutNetworkPref=new CheckBoxPreference(this);
		skipUpdateWithoutNetworkPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		skipUpdateWithoutNetworkPref.setKey("skipUpdateWithoutNetwork");
		skipUpdateWithoutNetworkPref.setTitle("Skip update without network");
		skipUpdateWithoutNetworkPref.setDefaultValue(false);
		skipUpdateWithoutNetworkPref.setSummary("Do not try to update if no network seems available");
		root.addPreference(skipUpdateWithoutNetworkPref);

		CheckBoxPreference doNotAdvertiseGzipPref=new CheckBoxPreference(this);
		doNotAdvertiseGzipPref.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		doNotAdvertiseGzipPref.setKey("dont_accept_gzip");
		doNotAdvertiseGzipPref.setTitle("Don't advertise gzip");
		doNotAdvertiseGzipPref.setSummary("Don't add \"Accept-Encoding: gzip\" in requests, might solve some memory issues but consume more bandwidth");
		doNotAdvertiseGzipPref.setDefaultValue(false);
		root.addPreference(doNotAdvertiseGzipPref);


		// EditTextPreference stores text, so "20" is saved as a string and readers must parse it.
		// The number input type only limits the keyboard; it does not bound the value.
		EditTextPreference httpTimeoutPref = new EditTextPreference(this);
		httpTimeoutPref.setKey("http_timeout");
		httpTimeoutPref.setTitle("Http timeout in second");
		httpTimeoutPref.setSummary(">20s not considered, 0=undefined behavior");
		httpTimeoutPref.setDefaultValue("20");
		// getEditText returns the dialog's field, which is configured here before the dialog is
		// ever shown.
		httpTimeoutPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		root.addPreference(httpTimeoutPref);

		EditTextPreference httpRetryCount = new EditTextPreference(this);
		httpRetryCount.setKey("http_retryCount");
		httpRetryCount.setTitle("Http retry");
        httpRetryCount.setDefaultValue("1");
		httpRetryCount.setSummary("Instance update retry before definitely fail (dft: 1)");
		httpRetryCount.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		root.addPreference(httpRetryCount);

		EditTextPreference httpRetrySleep = new EditTextPreference(this);
		httpRetrySleep.setKey("http_retrySleep");
		httpRetrySleep.setTitle("Http retry sleep");
        httpRetrySleep.setDefaultValue("5");
		httpRetrySleep.setSummary("Sleep between retries (dft: 5s)");
		httpRetrySleep.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		root.addPreference(httpRetrySleep);

		EditTextPreference widgetFontPref = new EditTextPreference(this);
		widgetFontPref.setKey("widget_fontAdj");
		widgetFontPref.setTitle("Widget font adjust.");
		widgetFontPref.setDefaultValue("0");
		widgetFontPref.setSummary("Reduce widget font (12/14dp) of given value (dft: 0)");
		// The signed flag allows a minus sign, so negative adjustments can be typed; the other
		// numeric fields accept digits only.
		widgetFontPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		root.addPreference(widgetFontPref);

		CheckBoxPreference showRefreshIconprefs=new CheckBoxPreference(this);
		showRefreshIconprefs.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
		showRefreshIconprefs.setKey("show_refresh_icon");
		showRefreshIconprefs.setTitle("Show refresh icon on main screen");
		showRefreshIconprefs.setDefaultValue(true);
		showRefreshIconprefs.setSummary("Show refresh icon on main screen's action bar. To take effect, exit is required (pressing back until home should be enough)");
		root.addPreference(showRefreshIconprefs);

		return root;
	}


	/**
	 * Builds the top screen. Every entry except auto update is a link: instance management,
	 * pattern filters and backup open other activities, and the rest reopen this activity with a
	 * "screen" value.
	 */
	private PreferenceScreen createMainPreferenceHierarchy(Context ctx) {
		// Root
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
		root.setTitle("Settings");

		PreferenceScreen monitoringIntancesPref = this.getPreferenceManager().createPreferenceScreen(this);
		monitoringIntancesPref.setTitle("Monitoring instances");
		monitoringIntancesPref.setSummary("Manage monitoring instances");
		root.addPreference(monitoringIntancesPref);
		// PreferenceInstanceList is started without extras.
		Intent monitoringIntancesIntent=new Intent(this, PreferenceInstanceList.class);
		monitoringIntancesPref.setIntent(monitoringIntancesIntent);

		PreferenceScreen notificationPref = this.getPreferenceManager().createPreferenceScreen(this);
		notificationPref.setTitle("Notification");
		notificationPref.setSummary("Manage notifications and quiet hours");
		root.addPreference(notificationPref);
		Intent notifictionPrefIntent=new Intent(this, Preferences.class).putExtra("screen", PREF_SCREEN_NOTIFICATION);
		notificationPref.setIntent(notifictionPrefIntent);

		PreferenceScreen patternFiltersPref = this.getPreferenceManager().createPreferenceScreen(this);
		patternFiltersPref.setTitle("Pattern based filters");
		patternFiltersPref.setSummary("Manage pattern to filter out fetched elements");
		patternFiltersPref.setIntent(new Intent(this, PatternFilterList.class));
		root.addPreference(patternFiltersPref);

		PreferenceScreen displayFiltersPref = this.getPreferenceManager().createPreferenceScreen(this);
		displayFiltersPref.setTitle("Display filters and options");
		displayFiltersPref.setSummary("Manage service display and fetch filters");
		root.addPreference(displayFiltersPref);
		Intent displayFiltersPrefIntent=new Intent(this, Preferences.class).putExtra("screen", PREF_SCREEN_DISPLAY_FILTERS);
		displayFiltersPref.setIntent(displayFiltersPrefIntent);

		ListPreference autoUpdatePref = new ListPreference(this);
		autoUpdatePref.setKey("autoUpdateInSec");
		autoUpdatePref.setTitle("Auto update");
		// No default is registered for auto update, so the summary fallback "0" gives "Background
		// update refresh rate (disabled)".
		autoUpdatePref.setSummary(String.format(AUTO_UPDATE_SUMMARY_TEMPLATE, convertAutoUpdateValue(sharedPrefs.getString("autoUpdateInSec", "0"))));
		autoUpdatePref.setEntries(Preferences.AUTOUPDATE_ENTRIES);
		autoUpdatePref.setEntryValues(Preferences.AUTOUPDATE_VALUES);
		autoUpdatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(String.format(AUTO_UPDATE_SUMMARY_TEMPLATE, convertAutoUpdateValue((String) newValue)));
				return true;
			}
		});
		root.addPreference(autoUpdatePref);

		PreferenceScreen tier2ModePref = this.getPreferenceManager().createPreferenceScreen(this);
		tier2ModePref.setTitle("Tier 2+ mode");
		tier2ModePref.setSummary("Delay notification based on duration");
		root.addPreference(tier2ModePref);
		Intent tier2modePrefIntent=new Intent(this, Preferences.class).putExtra("screen", PREF_SCREEN_TIER2_MODE);
		tier2ModePref.setIntent(tier2modePrefIntent);

		PreferenceScreen themeAndDefaultMessagePref = this.getPreferenceManager().createPreferenceScreen(this);
		themeAndDefaultMessagePref.setTitle("Themes, icons, def. msg., user & param.");
		themeAndDefaultMessagePref.setSummary("Themes, icons, crash report, default messages, user and parameters");
		root.addPreference(themeAndDefaultMessagePref);
		Intent themeAndDefaultMessagePrefIntent=new Intent(this, Preferences.class).putExtra("screen", PREF_SCREEN_DEFAULT_MESSAGES);
		themeAndDefaultMessagePref.setIntent(themeAndDefaultMessagePrefIntent);

		PreferenceScreen backupRestorePref = this.getPreferenceManager().createPreferenceScreen(this);
		backupRestorePref.setTitle("Backup / restore prefs.");
		backupRestorePref.setSummary("Backup and restore preferences");
		root.addPreference(backupRestorePref);
		// Android 10 and later get the separate BackupRestoreQPlus activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			backupRestorePref.setIntent(new Intent(this, BackupRestoreQPlus.class));
		} else {
			backupRestorePref.setIntent(new Intent(this, BackupRestore.class));
		}

		PreferenceScreen advancedSettings = this.getPreferenceManager().createPreferenceScreen(this);
		advancedSettings.setTitle("Low level settings");
		advancedSettings.setSummary("Tweak with caution: Multi threading, timeouts, retry count & sleep, SLE ...");
		root.addPreference(advancedSettings);
		Intent advcancedSettingsIntent=new Intent(this, Preferences.class).putExtra("screen", PREF_SCREEN_LOW_LEVEL);
		advancedSettings.setIntent(advcancedSettingsIntent);

		return root;
	}
	
	// Displays auto update values (in seconds) in a human readable-ish way
	private String convertAutoUpdateValue(String entryValuesToConvert) {
		// Both "0" and null give "disabled". The equals call is made on the literal, so a null
		// argument does not throw before the null check is reached.
		if("0".equals(entryValuesToConvert) || entryValuesToConvert==null)
			return "disabled";
		else {
			// Splits whole seconds into minutes and a remainder. For example, "150" gives 150 / 60
			// = 2 and 150 % 60 = 30, so "2 min. 30 sec.", while "3600" gives "60 min.". A string
			// that is not a decimal integer makes parseInt throw NumberFormatException.
			int tmp = Integer.parseInt(entryValuesToConvert);
			int seconds=tmp%60;
			// Locale.ENGLISH keeps ASCII digits whatever the device locale is.
			if(seconds!=0) return String.format(Locale.ENGLISH, "%d min. %d sec.",tmp/60,seconds);
			else return String.format(Locale.ENGLISH, "%d min.",tmp/60);
		}
	}

	/**
	 * Theme names. They are also the stored values of the "theme" list and the strings onCreate
	 * compares to pick a style.
	 */
	public static class Themes {
		public static final String MATERIAL = "Material";
        public static final String DARK = "Dark";
        public static final String LIGHT = "Light";
        public static final String FORCE_BLACK = "Force Black";
    }

    /**
     * Labels only; the stored icon theme values are the parallel ICON_THEME_VALUES.
     */
    public static class IconTheme{
        public static final String COLORED = "Colored (might not work dep. of android version)";
        public static final String BLACK_AND_WHITE = "Black & White";
        public static final String COLORBLIND = "Colorblind (might not work dep. of android version)";
    }

	/**
	 * Labels for the crash report list; the stored values are CRASHREPORTTYPE_VALUES.
	 */
	private static class CrashReportType {
		public static final String DEFAULT = "Default (notification on dev, disabled on prod)";
		public static final String DISABLED = "No crash report";
		public static final String NOTIFICATION = "Crash Report using notification";
	}

	/**
	 * Summary updater for every start-time picker, simple or per-day. A 16-character key can only
	 * be "quiethours_start". Any other key has its day cut out between the "quiethours_" prefix
	 * and the "_start" suffix; for example, "quiethours_Monday_start" (23 characters) gives
	 * substring(11, 23 - 6) = "Monday".
	 */
	private static final Preference.OnPreferenceChangeListener startPCL=new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Static, so it holds no activity reference and can be shared by all pickers; it
			// relies only on the key and the static templates.
			String p=preference.getKey();
			if(p.length()==16){
				preference.setSummary(String.format(QUIET_HOURS_SUMMARY_TEMPLATE, "starts", newValue));
			}else{
				preference.setSummary(String.format(QUIET_HOURS_WITH_DAY_SUMMARY_TEMPLATE,p.substring("quiethours_".length(),p.length()-"_start".length()), "starts", newValue));
			}
			return true;
		}
	};
	/**
	 * End counterpart of startPCL. The simple key "quiethours_end" has 14 characters, while
	 * "quiethours_Sunday_end" (21 characters) gives substring(11, 21 - 4) = "Sunday".
	 */
	private static final Preference.OnPreferenceChangeListener endsPCL=	new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String p=preference.getKey();
			// newValue is formatted as it is, so the summary shows the time value the picker hands
			// over.
			if(p.length()==14){
				preference.setSummary(String.format(QUIET_HOURS_SUMMARY_TEMPLATE, "ends", newValue));
			}else{
				preference.setSummary(String.format(QUIET_HOURS_WITH_DAY_SUMMARY_TEMPLATE,p.substring("quiethours_".length(),p.length()-"_end".length()), "ends", newValue));
			}
			return true;
		}
	};

    /**
     * Swipe action codes, listed in SWIPEACTION_ACTIONS in the same order as the swipe names and
     * stored values.
     */
    public static final class SWIPE_ACTION
    {
        /**
         * Code 0, paired with "recheck", the left-to-right default.
         */
        public static final byte RECHECK = 0;

        /**
         * Code 1, paired with "ack", the right-to-left default.
         */
        public static final byte ACK = 1;

        /**
         * Code 2, paired with "autosilence".
         */
        public static final byte AUTOSILENCE = 2;

        /**
         * Code 3, paired with "setdowntime".
         */
        public static final byte SET_DT = 3;
    }
}
