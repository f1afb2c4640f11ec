/*
 * Static wrappers around framework calls that exist only from certain API levels:
 * checkSelfPermission, NotificationChannel, flagged registerReceiver, ShortcutInfo.Builder,
 * class-based getSystemService and requestPermissions. Each is an overload named m, picked by
 * parameter types, so a new wrapper needs a distinct signature. None checks Build.VERSION, so
 * calling one below its framework level fails at run time.
 */
package jp.co.selrolix.moraroid.core;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;

import jp.co.selrolix.moraroid.activity.download.DownloadList;
import jp.co.selrolix.moraroid.activity.download.DownloadSelect;
import jp.co.selrolix.moraroid.activity.init.InitSplash;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistoryArtistDetails;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistorySearch;

/**
 * APIレベルに依存するメソッドのラップ
 *
 */
public final class MoraActivity$$ExternalSyntheticApiModelOutline0 {

	/**
	 * checkSelfPermissionのラップ
	 * @param activity
	 * @param permission
	 * @return
	 */
	public static int m(MoraActivity activity, String permission) {
	    // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
	    return activity.checkSelfPermission(permission);
	}

	/**
	 * NotificationChannel生成のラップ
	 * @param id
	 * @param name
	 * @param importance
	 */
	public static NotificationChannel m(String id, CharSequence name, int importance) {
		// Only creates the channel; registering it with NotificationManager is left to the caller.
		return new NotificationChannel(id, name, importance);
	}

	/**
	 * フラグ指定付きregisterReceiverのラップ
     * @param activity
     * @param receiver
     * @param filter
     * @param flags
     * @return
     */
	public static Intent m(MoraActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
		// flags carries export options such as RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED; returns
		// the current matching sticky intent or null.
		return activity.registerReceiver(receiver, filter, flags);
	}

	/**
	 * ShortcutInfo.Builder生成のラップ
	 * @param applicationContext
	 * @param idHome
	 */
	public static ShortcutInfo.Builder m(Context applicationContext, String idHome) {
		// idHome becomes the shortcut's ID.
		return new ShortcutInfo.Builder(applicationContext, idHome);
	}

	/**
	 * クラス指定のgetSystemServiceのラップ
	 * @param initSplash
	 * @param serviceClass
	 */
	public static Object m(InitSplash initSplash, Class<?> serviceClass) {
		// Returns null when the class is not a supported system service.
		return initSplash.getSystemService(serviceClass);
	}

	/**
	 * 何もしない
	 */
	public static void m() {
	}

	/**
	 * requestPermissionsのラップ
	 * @param activity
	 * @param permissions
	 * @param requestCode
	 */
	public static void m(DownloadList activity, String[] permissions, int requestCode) {
		// The result arrives in the activity's onRequestPermissionsResult with the same
		// requestCode.
		activity.requestPermissions(permissions, requestCode);
	}

	/**
	 * Same as the DownloadList overload, for DownloadSelect.
	 */
	public static void m(DownloadSelect activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}

	/**
	 * Same as the DownloadList overload, for PurchaseHistory2.
	 */
	public static void m(PurchaseHistory2 activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}

	/**
	 * Same, for PurchaseHistoryArtistDetails.
	 */
	public static void m(PurchaseHistoryArtistDetails activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}

	/**
	 * Same, for PurchaseHistorySearch.
	 */
	public static void m(PurchaseHistorySearch activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}

	/**
	 * 何もしない
	 */
	public static void m$1() {
	}
}
