/*
 * Checks and requests the storage and audio-media permissions as one set. Every device below
 * Android 6.0 is treated as already granted, since runtime permissions do not exist there.
 */
package jp.co.selrolix.moraroid.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.core.content.PermissionChecker;

/**
 * クラス：PermissionUtil
 */
public class PermissionUtil {

	/**
	 * Request codes are taken from ordinal(), so REQUEST_PERMISSION is 0 and REQUEST_SAF_PICKER is
	 * 1; reordering the constants changes the codes seen in result callbacks.
	 */
	public enum EnumRequestCode {
		REQUEST_PERMISSION,
		REQUEST_SAF_PICKER,
	}

	private final static String[] REQUIRED_PERMISSIONS = new String[] {
		android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
		android.Manifest.permission.READ_MEDIA_AUDIO,
	};

	private PermissionUtil() {
	}

	public static boolean hasAllPermissionGranted(final Context context) {
		if (!isMarshmallowOrLater()) {
			return true;
		}
		boolean isPermissionGranted = true;
		for (final String permission : REQUIRED_PERMISSIONS) {
			isPermissionGranted = (PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED);
			if (isPermissionGranted) {
				break;
			}
		}
		return isPermissionGranted;
	}

	/**
	 * Asks for both permissions in one dialog; the outcome arrives in the activity's
	 * onRequestPermissionsResult with request code 0.
	 */
	public static void request(final Activity activity) {
		if (!isMarshmallowOrLater()) {
			return;
		}
		activity.requestPermissions(REQUIRED_PERMISSIONS, EnumRequestCode.REQUEST_PERMISSION.ordinal());
	}

	/**
	 * True only when every required permission reports true; the first false answer ends the loop.
	 */
	public static boolean shouldShowRequestPermissionRationale(final Activity activity) {
		for (final String permission : REQUIRED_PERMISSIONS) {
			if (!shouldShowRequestPermissionRationale(activity, permission)) {
				return false;
			}
		}
		return true;
	}

	public static boolean shouldShowRequestPermissionRationale(final Activity activity, final String permission) {
		if (isMarshmallowOrLater()) {
			return activity.shouldShowRequestPermissionRationale(permission);
		} else {
			return true;
		}
	}

	private static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
}
