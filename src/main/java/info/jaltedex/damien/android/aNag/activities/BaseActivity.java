package info.jaltedex.damien.android.aNag.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.aNag.services.UpdateService;

/**
 * Common base: theme, action bar, insets, and a Messenger link to UpdateService held only while
 * resumed.
 */
public class BaseActivity extends AppCompatActivity {
    protected String TAG = this.getClass().getName();

    ActionBar ab = null;
    protected Messenger mService;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Theme and window features must be set before super.onCreate, or they do not apply to the
        // window.
        setTheme(aNag.app.AppTheme);
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR|this.getAdditionnalWindowFeature());

        super.onCreate(savedInstanceState);
        transparentSatatusBar();

        try {
            ab = getSupportActionBar();
        } catch (Exception e) {
        }
    }

    protected void applyInsets(final int root) {
        // Insets are applied to R.id.root_layout; the root argument is not used.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat windowInsets) {

                androidx.core.graphics.Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                // The system bar sizes become padding so content stays clear of the status and
                // navigation bars.
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);


                // Return CONSUMED if you don't want the window insets to keep passing down the view hierarchy.
                return WindowInsetsCompat.CONSUMED;
            }
        });
    }

    /**
     * Subclasses may return extra Window.FEATURE_* bits; they are ORed with the action bar
     * feature.
     */
    protected int getAdditionnalWindowFeature() { return 0; }

    /** Set the status bar to transparent when the material theme is used.
     */
    public void transparentSatatusBar() {
        if (aNag.app.themeMaterial) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public void onUpdateServiceUpdated(Bundle data) {}
    public void onUpdateServiceUpdateStep(Bundle data) {}
    public void onUpdateServiceUpdatToast(Bundle data) {
        Toast.makeText(this, data.getString("message"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Opening any screen stops the alert sound, and silences further alerts when those
        // settings are on and a notification was raised since the UI was last opened.
        UpdateService.stopSound();
        if (UpdateService.autoSilence && UpdateService.autoSilenceOnOpen && UpdateService.hasNotifiedSinceLastUILaunch) {
            aNag.app.autoSilence();
        }

        // Binding happens on resume and unbinding on pause, so service messages only arrive while
        // the screen is in front.
        doBindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            doUnbindService();
        } catch (Throwable t) {
            // Unbind failures are logged rather than thrown, so pausing can still finish.
            Log.e("MainActivity", "Failed to unbind from the service", t);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle other action bar items...
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return (true);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Communication with the update service
     */
    private boolean mIsBound;
    /**
     * Reply channel handed to the service so it can push updates to this activity.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    static class IncomingHandler extends Handler {
        BaseActivity activity = null;
        public IncomingHandler(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // These three are the messages the service sends; anything else goes to the default
            // Handler.
            switch (msg.what) {
                case UpdateService.MSG_UPDATED:
                    this.activity.onUpdateServiceUpdated(msg.peekData());
                    break;
                case UpdateService.MSG_UPDATESTEP:
                    this.activity.onUpdateServiceUpdateStep(msg.peekData());
                    break;
                case UpdateService.MSG_TOAST:
                    this.activity.onUpdateServiceUpdatToast(msg.peekData());
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                // register this client
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };

    protected void doBindService() {
        bindService(new Intent(this, UpdateService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set right away without waiting for the connection, so unbind runs even if
        // onServiceConnected never fired.
        mIsBound = true;
    }

    protected void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    // unregister this client
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }

            unbindService(mConnection);
            mIsBound = false;
        }
    }
}
