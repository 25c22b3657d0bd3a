package info.jaltedex.damien.android.aNag;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Android signs every installed package; Robolectric's package manager gives no signatures.
 * This one gives a (release) signature, as a device does. Set in robolectric.properties.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class SignedPackageManager extends ShadowApplicationPackageManager {
	@Override
	@Implementation
	protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
		// Only when the caller asked for GET_SIGNATURES and the package has none does it get the
		// fixed signature. A signature a test has set is kept, and other flags get the info
		// unchanged.
		PackageInfo info = super.getPackageInfo(packageName, flags);
		if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null)
			info.signatures = new Signature[] { new Signature("0a0b0c") };
		return info;
	}
}
