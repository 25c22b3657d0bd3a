/*
 * Application subclass that holds process-wide state: the static app instance, the shared
 * preferences, version, debug flag, display metrics and theme settings. attachBaseContext runs
 * first. It reads the version, decides the debug flag from the signing certificates and configures
 * ACRA crash reports. onCreate then publishes app, declares notification channels and migrates
 * main_prefs to format 3. It also sets acra.enable, installs a crash-dump handler in debug builds
 * and applies the theme through a preference listener, which also follows later theme and
 * crash_report_type changes. The remaining methods are helpers reached through app: toasts, themed
 * dialogs, a bitmap cache, resource reading, silencing triggered hosts and services, and starting
 * UpdateService.
 */
package info.jaltedex.damien.android.aNag;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RawRes;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import info.jaltedex.damien.android.aNag.activities.Main;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.monitoring.Host;
import info.jaltedex.damien.helpers.monitoring.Instance;
import info.jaltedex.damien.helpers.monitoring.Service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.NotificationConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.security.TLS;
import org.acra.sender.HttpSender;

/**
 * General app properties and globals: theme, version, preferences.
 */
public class aNag extends Application {

    /**
     * Current layout version of main_prefs; updatePrefFormat migrates stored data until its
     * pref_format key equals this.
     */
    public static final int pref_format = 3;

    /**
     * Set to the running instance at the start of onCreate; static helpers such as getAlertBuilder
     * read app.DialogTheme through it, so they need onCreate to have run.
     */
    @SuppressLint("StaticFieldLeak")
    public static aNag app = null;

    /**
     * Null until updatePrefFormat opens main_prefs in onCreate; the preference listener and
     * updateCrashReportStatus read it.
     */
    public static SharedPreferences sharedPrefs = null;

    /**
     * These theme resources and colors are defaults, replaced when the theme listener runs at the
     * end of onCreate.
     */
    public int AppTheme = R.style.AppTheme;
    public int DialogTheme = R.style.AlertDialogCustom;
    public int colorPrimary = Color.BLACK;
    public int colorPrimaryDark = Color.BLACK;
    public int colorAccent = Color.BLACK;
    public boolean themeMaterial = false;

    /**
     * Replaced by the package versionName in attachBaseContext; keeps this placeholder if the
     * package lookup fails.
     */
    public static String version = "?.?.?";
    public static int versioncode;

    /**
     * Filled with the default display's metrics in onCreate; the one object is shared and
     * overwritten in place.
     */
    public static final DisplayMetrics displayMetrics = new DisplayMetrics();

    public static final String TAG = aNag.class.getName();

    /**
     * Handler that was installed before the debug crash dumper; the dumper hands every crash on to
     * it.
     */
    private Thread.UncaughtExceptionHandler mDfltExceptionHandler;

    // Notification channels
    public static String NOTIFICATION_UPDATE_CHANNEL_ID = "UPDATE";
    public static String NOTIFICATION_STICKY_CHANNEL_ID = "STICKY_CHANNEL";
    public static String NOTIFICATION_CRITICAL_CHANNEL_ID = "CRITICAL_NOTIFICATION_CHANNEL";
    public static String NOTIFICATION_WARNING_CHANNEL_ID = "WARNING_NOTIFICATION_CHANNEL";
    public static String NOTIFICATION_UNKNOWN_CHANNEL_ID = "UNKNOWN_NOTIFICATION_CHANNEL";
    public static String NOTIFICATION_UPDATE_CHANNEL_LED_ID = "UPDATE_LED";
    public static String NOTIFICATION_UPDATE_CHANNEL_OK_ID = "UPDATE_OK";

    /**
     * User-visible names given to the matching channels in declareNotificationChannels.
     */
    public static String NOTIFICATION_STICKY_CHANNEL_TEXT="General status & counters";
    public static String NOTIFICATION_CRITICAL_CHANNEL_TEXT="Critical service / down host level notif";
    public static String NOTIFICATION_WARNING_CHANNEL_TEXT="Warning service / unreachable hosts level notif";
    public static String NOTIFICATION_UNKNOWN_CHANNEL_TEXT="Unknown service level notif";


    /**
     * Set in attachBaseContext, which runs before onCreate, so onCreate and the broadcast receiver
     * read an already decided value.
     */
    public static Boolean DEBUG;
    /**
     * Hash code of the signature of debug builds.
     */
    private static final int DEBUG_SIGNATURE_HASH = 227771790;

    /**
     * Used for crash dump file names; the US locale keeps the digits and separators predictable.
     */
    public static SimpleDateFormat ISODateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);


    /**
     * Last toast shown by toast(), kept across calls so the next call can cancel it.
     */
    private static Toast lastToast;
    /**
     * Cache for getInitialUri; computed on the first call and reused afterwards.
     */
    private Uri baseUri = null;

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public Uri getInitialUri() {
        if (this.baseUri == null) {
            StorageManager sManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
            StorageVolume sVol = sManager.getPrimaryStorageVolume();
            String requestedPath = "aNag";
            Intent sIntent = sVol.createOpenDocumentTreeIntent();

            // The initial URI carried by the primary volume's open-document-tree intent is
            // rewritten into a document URI for an aNag folder. "/root/" becomes "/document/", and
            // "%3A" (an encoded colon) plus "aNag" is appended, so a URI ending in "/root/primary"
            // becomes one ending in "/document/primary%3AaNag".
            Uri uri = sIntent.getParcelableExtra("android.provider.extra.INITIAL_URI");
            String scheme = uri.toString();
            scheme = scheme.replace("/root/", "/document/");
            scheme += "%3A" + requestedPath;

            this.baseUri = Uri.parse(scheme);
        }
        return this.baseUri;
    }

    /**
     * The toast is built on the application context; length takes the Toast.LENGTH_SHORT or
     * LENGTH_LONG values passed by the two wrappers below.
     */
    public void toast(String text, int length) {
        Toast toast = Toast.makeText(app, text, length);
        // Hack to remove two consecutive toast from being stacked one on another
        if (lastToast != null) {
            lastToast.cancel();
        }

        lastToast = toast;

        toast.show();
    }

    public void toastshort(String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    public void toastlong(String text) {
        toast(text, Toast.LENGTH_LONG);
    }

    /**
     * Wraps the context in the current dialog theme and also passes the platform Material
     * no-action-bar dialog style as the builder's own theme.
     */
    public static AlertDialog.Builder getAlertBuilder(Context context) {
        return new AlertDialog.Builder(new ContextThemeWrapper(context, app.DialogTheme), android.R.style.Theme_Material_Dialog_NoActionBar);
    }

    public static Context getThemeWrappedCtx(Context context) {
        return new ContextThemeWrapper(context, app.DialogTheme);
    }

    /**
     * One 1x1 bitmap per color, keyed by the ARGB color int; entries are never removed.
     */
    private static SparseArray<Bitmap> SinglePxBmpCache = new SparseArray<>();

    /**
     * Callers get the same cached Bitmap for equal colors, so changing its pixels changes it for
     * every user. A miss draws the color over the single pixel of a new ARGB_8888 bitmap; for
     * example, 0xFFFF0000 gives one opaque red pixel.
     */
    public static Bitmap get1pxSolidBmp(int color) {
        Bitmap bmp = SinglePxBmpCache.get(color);
        if (bmp == null) {
            Rect rectangle = new Rect(0, 0, 1, 1);
            bmp = Bitmap.createBitmap(rectangle.width(),
                    rectangle.height(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint();
            paint.setColor(color);
            canvas.drawRect(rectangle, paint);
            SinglePxBmpCache.put(color, bmp);
            return bmp;
        }
        return bmp;
    }

    /**
     * Silences every host and service that triggered a notification.
     */
    public void autoSilence() {
        boolean changed = false;
        try {
            // A null list, or any failure during the walk, is caught below. Hosts and services
            // handled before the failure keep their silenced flag and are still committed, since
            // changed is already true.
            ArrayList<Instance> instances = UpdateService.getInstances();
            // instances may be null
            for (Instance instance : instances) {
                for (Host h : instance.getHosts()) {
                    // host
                    if (h.triggeredNotif) {
                        // The silence manager records the host and its in-memory silenced flag is
                        // set directly; each service below is checked and silenced on its own,
                        // whether or not its host was.
                        UpdateService.getSilenceManager().autoSilence(h);
                        h.silenced = true;
                        changed = true;
                    }
                    // Services
                    for (Service s : h.getServices()) {
                        if (s.triggeredNotif) {
                            UpdateService.getSilenceManager().autoSilence(s);
                            s.silenced = true;
                            changed = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The silence manager is committed once, and only when at least one host or service was
        // silenced.
        if (changed) {
            try {
                UpdateService.getSilenceManager().commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reset even when nothing was silenced or the walk failed.
        UpdateService.hasNotifiedSinceLastUILaunch = false;
    }

    /**
     * Cached color; stays null for as long as reading it fails.
     */
    private static Integer defaultNotificationTextColor = null;

    /**
     * Reads the default title color from an inflated empty notification layout.
     */
    @SuppressLint("InflateParams")
    public Integer getDefaultNotificationTextColor() {
        // Builds an empty notification, inflates its content layout and reads the default color of
        // the android.R.id.title view. Any exception leaves the cache null, so this returns null
        // and the next call tries again. On Android O and later the builder is given the sticky
        // channel ID.
        if (defaultNotificationTextColor == null) {
            try {
                androidx.core.app.NotificationCompat.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new androidx.core.app.NotificationCompat.Builder(this, NOTIFICATION_STICKY_CHANNEL_ID);

                } else {
                    builder = new androidx.core.app.NotificationCompat.Builder(this);
                }
                Notification notif = builder.build();
                LayoutInflater inflater = LayoutInflater.from(this);

                @SuppressWarnings("ConstantConditions")
                View dummy = inflater.inflate(notif.contentView.getLayoutId(), null);
                TextView title = (TextView) dummy.findViewById(android.R.id.title);
                defaultNotificationTextColor = title.getTextColors().getDefaultColor();

            } catch (Exception ignored) {
            }
        }

        return defaultNotificationTextColor;
    }

    /**
     * Decides whether ACRA may report and stores the answer as acra.enable in the default shared
     * preferences, not in main_prefs, writing it synchronously with commit.
     */
    public boolean updateCrashReportStatus() {
        String crashReportType = sharedPrefs.getString("crash_report_type", "default");
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            String s = PreferenceManager.getDefaultSharedPreferencesName(app.getApplicationContext());
            Log.d(TAG, s);
        }
        // && binds tighter than ||, so reports are on for type "notification" in any build, and
        // for "default" only in debug builds. For example, "default" with DEBUG false gives false;
        // any other value also gives false.
        boolean enabled = DEBUG && crashReportType.equals("default") || crashReportType.equals("notification");

        // We must write into default shared prefs here
        PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext())
                .edit()
                .putBoolean("acra.enable", enabled)
                .commit();
        return enabled;
    }

    /**
     * Channels exist only from Android O on; on older versions nothing is declared.
     */
    private void declareNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Status channels get low importance, while the critical, warning and unknown alert
            // channels get high importance.
            NotificationChannel notificationChannelSticky = ApiCompat.createNotificationChannel(NOTIFICATION_STICKY_CHANNEL_ID,
                    NOTIFICATION_STICKY_CHANNEL_TEXT,
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannelSticky);

            NotificationChannel notificationChannelUpdate = ApiCompat.createNotificationChannel(NOTIFICATION_STICKY_CHANNEL_ID, NOTIFICATION_STICKY_CHANNEL_TEXT, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannelUpdate);

            NotificationChannel criticalNotificationChannel = ApiCompat.createNotificationChannel(NOTIFICATION_CRITICAL_CHANNEL_ID,
                    NOTIFICATION_CRITICAL_CHANNEL_TEXT,
                    NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(criticalNotificationChannel);
            NotificationChannel WNotificationChanel = ApiCompat.createNotificationChannel(NOTIFICATION_WARNING_CHANNEL_ID,
                    NOTIFICATION_WARNING_CHANNEL_TEXT,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(WNotificationChanel);
            NotificationChannel UNotificationChanel = ApiCompat.createNotificationChannel(NOTIFICATION_UNKNOWN_CHANNEL_ID,
                    NOTIFICATION_UNKNOWN_CHANNEL_TEXT,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(UNotificationChanel);
        }


    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because updateCrashReportStatus and the theme listener called below go
        // through app.
        app = this;

        getDefaultNotificationTextColor();
        declareNotificationChannels();

        try {
            // Reflection sets ViewConfiguration's private sHasPermanentMenuKey to false, so the
            // configuration reports no hardware menu key. If the field is absent, the exception is
            // swallowed and nothing changes.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {}

        // Must come before updateCrashReportStatus and the listener registration, because it
        // assigns sharedPrefs.
        updatePrefFormat();
        updateCrashReportStatus();

        // Debug builds write each uncaught exception's stack trace to a file on external storage
        // before the previous handler runs.
        if (DEBUG) {
            mDfltExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(final Thread t, Throwable throwable) {
                    // The name is "crashdump-", the thread name, the time as yyyyMMdd-HHmmss and a
                    // random int, e.g. crashdump-main-yyyyMMdd-HHmmss-12345; a negative random
                    // value adds a second dash.
                    final String fileName = "crashdump-" + t.getName() + "-" +
                            ISODateFormat.format(new Date()).replace(":", "").replace("-", "")
                                    .replace(" ", "-") + "-" + Integer.toString(new Random().nextInt());

                    try {
                        File dumpDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                                File.separator + "aNag");
                        // When the folder cannot be made, creating the PrintWriter throws, and
                        // only the log line below records it.
                        if (!dumpDir.isDirectory()) {
                            dumpDir.mkdir();
                        }

                        File dumpFile = new File(dumpDir, fileName);
                        //noinspection IOResourceOpenedButNotSafelyClosed
                        PrintWriter pw = new PrintWriter(dumpFile);
                        throwable.printStackTrace(pw);
                        pw.flush();
                        pw.close();

                        Log.d(TAG, "Dump saved at: " + dumpFile);

                    } catch (Exception exe) {
                        Log.e(TAG, "Error while dumping crashdump at: " + fileName, exe);
                    }

                    // Always forwards to the earlier handler, even when writing the dump failed,
                    // so the usual crash handling still takes place.
                    mDfltExceptionHandler.uncaughtException(t, throwable);
                }
            });
        }

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Fills the shared displayMetrics in place.
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly.
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener);
        // Calling it directly with "theme" applies the saved theme at startup, the same way a
        // change would.
        listener.onSharedPreferenceChanged(sharedPrefs, "theme");
    }

    /**
     * Runs before onCreate, so version, DEBUG and the ACRA setup are in place before the app's own
     * startup code.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versioncode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);

            // DEBUG becomes true only when one of the signing certificates has the hash code held
            // in DEBUG_SIGNATURE_HASH; the loop stops at the first match.
            DEBUG = false;
            for (int i = 0; i < info.signatures.length; i++) {
                Log.d(TAG, String.format("HashCode: %s", info.signatures[i].hashCode()));
                if (info.signatures[i].hashCode() == DEBUG_SIGNATURE_HASH) {
                    Log.d(TAG, "This is a debug build!");
                    DEBUG = true;
                    break;
                }
            }

            // Stack-trace printing in the update service follows the same debug flag.
            UpdateService.printStackTraces = DEBUG;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // The crash notification, with its send and discard buttons, is enabled only for debug
        // builds. Reports go as uncompressed JSON by POST with basic auth, with a 5 s connect and
        // 20 s socket timeout and TLS 1.3 or 1.2. Reports are kept rather than dropped when
        // sending times out.
        CoreConfigurationBuilder builderACRA = new CoreConfigurationBuilder()
                .withBuildConfigClass(BuildConfig.class)
                .withReportFormat(StringFormat.JSON)
                .withPluginConfigurations(

                        new NotificationConfigurationBuilder()
                                .withEnabled(DEBUG)
                                .withTitle(getString(R.string.acra_notification_title))
                                .withText(getString(R.string.acra_notification_text))
                                .withChannelName(getString(R.string.acra_notification_channel))
                                .withChannelDescription(getString(R.string.acra_notification_channel_desc))
                                .withSendButtonText(getString(R.string.acra_notification_send))
                                .withDiscardButtonText(getString(R.string.acra_notification_discard))
                                .withSendOnClick(true)
                                .build(),

                        new HttpSenderConfigurationBuilder()
                                .withUri(getString(R.string.acra_http_uri))
                                .withBasicAuthLogin(getString(R.string.acra_http_auth_login))
                                .withBasicAuthPassword(getString(R.string.acra_http_auth_password))
                                .withHttpMethod(HttpSender.Method.POST)
                                .withConnectionTimeout(5 * 1000)
                                .withSocketTimeout(20 * 1000)
                                .withDropReportsOnTimeout(false)
                                .withCompress(false)
                                .withTlsProtocols(TLS.V1_3, TLS.V1_2)
                                .build());
        ACRA.init(this, builderACRA);
    }

    /**
     * Opens main_prefs in multi-process mode and runs every migration step from the stored
     * pref_format up to 3; a missing key counts as format 0.
     */
    public void updatePrefFormat() {
        sharedPrefs = getSharedPreferences("main_prefs", MODE_MULTI_PROCESS);
        int from = sharedPrefs.getInt("pref_format", 0);

        switch (from) {
            case pref_format: break;

            case 2: updatePrefFrom2To3(); break;

            // Steps cascade in order; for example, a stored 1 runs 1 to 2 and then 2 to 3. Each
            // step commits its own pref_format, so a run stopped midway resumes from the last
            // finished step. Values above 3 or below 0 match no case and are left alone.
            case 1: updatePrefFrom1To2(); updatePrefFrom2To3(); break;
            case 0: updatePrefFrom0To1(); updatePrefFrom1To2(); updatePrefFrom2To3(); break;
        }
    }

    private void updatePrefFrom0To1() {
        // Get the list of all shared preferences
        // which start with:
        // "Server__" and end with "__name"
        // and extract the display name
        ArrayList<String> serversList = new ArrayList<>();
        // The server prefix is built from the stored display name, not from the key text: a key
        // "Server__a__name" holding "Prod" gives the prefix "Server__Prod__".
        Map<String, ?> alreadyExistingPrefs = sharedPrefs.getAll();
        for (String s : alreadyExistingPrefs.keySet()) {
            if (s.startsWith("Server__") && s.endsWith("__name")) {
                serversList.add("Server__" + sharedPrefs.getString(s, "") + "__");
            }
        }

        // Then for each server prefix "Server__servername__" set the type
        Editor editor = sharedPrefs.edit();
        for (String server : serversList) {
            // usejson true writes the JSON instance type; otherwise customAuth 1 and 2 map to two
            // other InstanceType values, and any other value writes no type.
            if (sharedPrefs.getBoolean(server + "usejson", false))
                editor.putInt(server + "type", Consts.InstanceType.ICINGA_1_6_JSON.getValue());
            else {
                switch (sharedPrefs.getInt(server + "customAuth", 0)) {
                    case 1:
                        editor.putInt(server + "type", Consts.InstanceType.OPSVIEW.getValue());
                        break;
                    case 2:
                        editor.putInt(server + "type", Consts.InstanceType.EYESOFNETWORK.getValue());
                        break;
                }
            }
            // Both old keys are removed for every server, whether or not a type was written; reads
            // above still see them because edits apply only at commit.
            editor.remove(server + "usejson");
            editor.remove(server + "customAuth");
        }

        editor.putInt("pref_format", 1);
        editor.commit();
    }

    private void updatePrefFrom1To2() {
        Editor editor = sharedPrefs.edit();

        if (sharedPrefs.contains("autoUpdate")) {
            // Converts the minutes string into a seconds string, e.g. "5" becomes "300". A
            // non-numeric value makes parseInt throw NumberFormatException out of the migration
            // before anything is committed.
            editor.putString("autoUpdateInSec", Integer.toString(Integer.parseInt(sharedPrefs.getString("autoUpdate", "0")) * 60));
            editor.remove("autoUpdate");
        }

        editor.putInt("pref_format", 2);
        editor.commit();
    }

    private void updatePrefFrom2To3() {
        Editor editor = sharedPrefs.edit();

        if (sharedPrefs.contains("useColorBlindIconScheme")) {
            // Only a true flag becomes icon_theme "_colorblind"; the old key is removed either
            // way.
            if (sharedPrefs.getBoolean("useColorBlindIconScheme", false)) {
                editor.putString("icon_theme", "_colorblind");
            }
            editor.remove("useColorBlindIconScheme");
        }

        editor.putInt("pref_format", 3);
        editor.commit();
    }

    /**
     * Reacts to the theme and crash_report_type keys; onCreate also calls it once with "theme".
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("theme".equals(key)) {
                // A missing theme counts as "Material". "Light" picks the light app and dialog
                // styles. "Force Black" and "Material" pick their own app styles with the dark
                // dialog, and anything else gets the base AppTheme. Only Material sets
                // themeMaterial.
                String theme = sharedPrefs.getString("theme", "Material");
                colorPrimary = Color.BLACK;
                colorPrimaryDark = Color.BLACK;
                colorAccent = Color.BLACK;
                themeMaterial = false;

                int AppTheme, DialogTheme;

                if (theme.equals("Light")) {
                    AppTheme = R.style.AppTheme_Light_DarkActionBar;
                    DialogTheme = R.style.AlertDialogCustom_Light;

                } else {
                    DialogTheme = R.style.AlertDialogCustom;
                    if (theme.equals("Force Black")) {
                        AppTheme = R.style.AppTheme_ForceBlack;

                    } else if (theme.equals("Material")) {
                        AppTheme = R.style.AppTheme_Material;
                        themeMaterial = true;

                    } else {
                        AppTheme = R.style.AppTheme;
                    }
                }

                app.AppTheme = AppTheme;
                app.DialogTheme = DialogTheme;

                // The three colors are read from the AppTheme_Material style's attributes, black
                // where one is missing; recycle releases the TypedArray.
                TypedArray styledAttributes = obtainStyledAttributes(R.style.AppTheme_Material,
                        new int[]{R.attr.colorPrimary, R.attr.colorPrimaryDark, R.attr.colorAccent});
                colorPrimary = styledAttributes.getColor(0, Color.BLACK);
                colorPrimaryDark = styledAttributes.getColor(1, Color.BLACK);
                colorAccent = styledAttributes.getColor(2, Color.BLACK);
                styledAttributes.recycle();
            }

            // A change to crash_report_type rewrites acra.enable at once.
            if ("crash_report_type".equals(key)) {
                updateCrashReportStatus();
            }
        }
    };

    /**
     * Looks up a raw resource by name at run time; 0 means there is no such resource.
     */
    public int resolvRawIdentifier(String resource) {
        return getResources().getIdentifier(resource, "raw", getPackageName());
    }


    /**
     * Reads the text of an asset. Will return null if the reading of the file failed for any
     * reason.
     *
     * @param assetName The name of the asset to read.
     * @return The text of the asset.
     */
    public String readAssetText(String assetName) {
        // A '\n' is appended after every line, so the result ends in a newline unless the asset is
        // empty. The reader is closed in finally on both paths.
        BufferedReader in = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = this.getAssets().open(assetName);
            in = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
                buf.append('\n');
            }
            return buf.toString();

        } catch (Exception e) {
            return null;

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }
    }


    /**
     * The stream is closed here, and null is returned on a read error.
     */
    public String readRawTextFile(@RawRes int resId) {
        // Unlike readAssetText, this reader uses the platform default charset. A failure while
        // opening the resource throws before the try, so it is not turned into null.
        InputStream inputStream = getResources().openRawResource(resId);

        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(in);

        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }

        } catch (IOException e) {
            return null;
        } finally {
            try {
                buffreader.close();
            } catch (IOException ignored) {
            }
        }
        return text.toString();
    }

    /**
     * Starts the update service, as a foreground service from Android O on.
     *
     * @param context to use
     */
    public static void startUpdateService(Context context) {
        // Below Android O a plain startService is used. From O on, startForegroundService is used,
        // which the platform allows only if the service then calls startForeground soon after
        // starting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(context, UpdateService.class));
        } else {
            androidx.core.app.NotificationCompat.Builder mBuilder = new androidx.core.app.NotificationCompat.Builder(context, NOTIFICATION_UPDATE_CHANNEL_ID);
            mBuilder.setSmallIcon(R.drawable.icon_grey_special)
                    .setTicker("initialisation")
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false);
            Intent main = new Intent(context, Main.class);
            PendingIntent pendMainIntent = PendingIntent.getActivity(context, 0, main, PendingIntent.FLAG_IMMUTABLE);

            mBuilder.setOngoing(true);
            mBuilder.setContentTitle("aNag service started")
                    .setContentText("Update will come soon")
                    .setContentIntent(pendMainIntent);
            context.startForegroundService(new Intent(context, UpdateService.class));
        }
    }
}
