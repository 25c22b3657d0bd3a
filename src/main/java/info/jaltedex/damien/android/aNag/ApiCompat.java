/*
 * Static helpers that construct notification channels, vibration attribute builders and SNI host
 * names, or forward startForeground with a service type. The @TargetApi levels give the Android
 * version each one needs, so callers are expected to check Build.VERSION before calling them.
 */
package info.jaltedex.damien.android.aNag;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.os.Build;
import android.os.VibrationAttributes;

import androidx.annotation.NonNull;

import info.jaltedex.damien.android.aNag.services.UpdateService;

import javax.net.ssl.SNIHostName;

public final class ApiCompat {
    public static SNIHostName createSniHostName(String dnsName) {
        return new SNIHostName(dnsName);
    }
    @TargetApi(Build.VERSION_CODES.O)
    static public NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
    @NonNull
    @TargetApi(Build.VERSION_CODES.S)
    static public VibrationAttributes.Builder createVibrationAttributesBuilder() {
        return new VibrationAttributes.Builder();
    }
    static public void noOp() {

    }
    public static void noOpSecond() {

    }
    /**
     * The three-argument startForeground, which takes a service type, exists only from Android Q
     * on.
     */
    public static void startForeground(UpdateService us, int id, Notification notification, int foregroundServiceType) {
            us.startForeground(id, notification, foregroundServiceType);
    }
}
