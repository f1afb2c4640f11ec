/*
 * Builds and posts the download notifications. The progress notification is returned to the caller
 * to post, while completion and error notifications are posted here under one id. Every builder
 * path first sets up the channel on Android 8.0+: setDlNotificationManager does it, or the static
 * getDLProgress repeats it inline. That step deletes the channel whose id is the bare package name
 * and creates the channel from getChannelId, so the builder's channel id exists before build. The
 * NotificationManager is captured once in the constructor, but later calls read the context back
 * from a weak reference, so the caller's context must still be alive when they run.
 */
package jp.co.selrolix.moraroid.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;

import jp.co.selrolix.moraroid.activity.init.IntentLauncher;
import jp.co.selrolix.moratouch.R;

/**
 * Notification を生成する Manager
 *
 */
public class MoraNotificationManager {

	/**
	 * Weak so that holding this manager does not keep the activity or service context alive; each
	 * method fetches it again with get().
	 */
	private WeakReference<Context> mWeakReferenceContext;
	private NotificationManager mNotificationManager;
	/**
	 * Suffix appended to the package name by getChannelId, e.g. package "a.b" gives channel id
	 * "a.b_2".
	 */
	private static final String CHANNEL_ID_SEQUENCE = "_2";
	/**
	 * Shared by dLComplete and dLError, so each replaces the other's notification and
	 * dLNotificationCancel removes either one.
	 */
	public static final int NOTIFICATION_ID_DOWNLOAD_END = 1;
	public static final int NOTIFICATION_ID_DOWNLOAD_PROGRESS = 2;
	public static final int PROGRESS_MAX = 100;

	public MoraNotificationManager(Context context) {
		mWeakReferenceContext = new WeakReference<Context>(context);
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String getChannelId(Context context) {
		return context.getPackageName() + CHANNEL_ID_SEQUENCE;
	}
	private void cancelNotification(int notifyId){
		mNotificationManager.cancel(notifyId);
	}

	/**
	 * Cancels only the completion/error id; a notification posted under
	 * NOTIFICATION_ID_DOWNLOAD_PROGRESS is left in place.
	 */
	public void dLNotificationCancel(){
    	cancelNotification(NOTIFICATION_ID_DOWNLOAD_END);
    }

	/**
	 * From API 26 a notification must name an existing channel, so this runs before each builder.
	 * Creating a channel whose id already exists only updates its name and description, so
	 * repeated calls keep the user's channel settings.
	 */
	private void setDlNotificationManager(){
    	Context context = this.mWeakReferenceContext.get();
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager.deleteNotificationChannel(context.getPackageName());
			NotificationChannel channel = new NotificationChannel(getChannelId(context), context.getText(R.string.DOWNLOAD_NOTIFY_CHANNEL_NAME), NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(context.getString(R.string.DOWNLOAD_NOTIFY_CHANNEL_DESCRIPTION));
			mNotificationManager.createNotificationChannel(channel);
		}
    }
	public Notification getDLProgress(String content, int total, int now) {
    	Context context = this.mWeakReferenceContext.get();
    	Intent intent = new Intent(context, IntentLauncher.class);
	    intent.setData(Uri.parse("mora:///download_list"));
	    // FLAG_IMMUTABLE is required when targeting API 31 and later; with request code 0 and an
	    // equal intent, an existing PendingIntent is reused.
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

	    this.setDlNotificationManager();
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(context));
   		builder.setSmallIcon(R.drawable.download_notification);
		builder.setTicker(context.getText(R.string.download_progress_title));
		builder.setWhen(System.currentTimeMillis());
		builder.setContentText(content);
		builder.setContentIntent(pendingIntent);
		builder.setProgress(total, now, false);
		builder.setPriority(Notification.PRIORITY_LOW);
		Notification notification = builder.build();
		// Auto-cancel makes a tap on the notification dismiss it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		return notification;
    }
	/**
	 * Static twin of the instance method for callers holding only a Context. It repeats the
	 * channel setup inline with its own NotificationManager lookup instead of calling
	 * setDlNotificationManager.
	 */
	public static Notification getDLProgress(Context context, String content, int total, int now) {
		Intent intent = new Intent(context, IntentLauncher.class);
		intent.setData(Uri.parse("mora:///download_list"));
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.deleteNotificationChannel(context.getPackageName());
			NotificationChannel channel = new NotificationChannel(getChannelId(context), context.getText(R.string.DOWNLOAD_NOTIFY_CHANNEL_NAME), NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(context.getString(R.string.DOWNLOAD_NOTIFY_CHANNEL_DESCRIPTION));
			notificationManager.createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(context));
   		builder.setSmallIcon(R.drawable.download_notification);
		builder.setTicker(context.getText(R.string.download_progress_title));
		builder.setWhen(System.currentTimeMillis());
		builder.setContentText(content);
		builder.setContentIntent(pendingIntent);
		builder.setProgress(total, now, false);
		builder.setPriority(Notification.PRIORITY_LOW);
		Notification notification = builder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		return notification;
   }

	/**
	 * Clears the previous completion/error notification, then posts the completion notification
	 * under NOTIFICATION_ID_DOWNLOAD_END. Its PendingIntent wraps an empty Intent with no target
	 * component.
	 */
	public void dLComplete(){
		Context context = this.mWeakReferenceContext.get();
		this.dLNotificationCancel();
		Intent activityIntent = new Intent();
   		PendingIntent pendingIntent;
		// ウォークマン端末のためにフラグ切り替え
		if(Util.isWalkman(context)){
        	pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);
		}else{
        	// On other devices FLAG_CANCEL_CURRENT cancels any existing PendingIntent matching
        	// request code 0 and this intent and creates a new one, instead of reusing it as on
        	// Walkman devices.
        	pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		}
    	this.setDlNotificationManager();
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(context));
   		builder.setSmallIcon(R.drawable.download_notification);
		builder.setTicker(context.getText(R.string.DOWNLOAD_NOTIFY_COMPLETE_TICKER));
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(context.getText(R.string.DOWNLOAD_NOTIFY_COMPLETE_CONTENT_TITLE));
		builder.setContentText(context.getText(R.string.DOWNLOAD_NOTIFY_COMPLETE_CONTENT_TEXT));
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		this.mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD_END, notification);
    }
	/**
	 * Same flow as dLComplete but with the error texts, and its tap opens the download list
	 * through IntentLauncher, like the progress notification.
	 */
	public void dLError(){
		Context context = this.mWeakReferenceContext.get();
    	this.dLNotificationCancel();
    	Intent intent = new Intent(context, IntentLauncher.class);
	    intent.setData(Uri.parse("mora:///download_list"));
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

    	this.setDlNotificationManager();
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(context));
   		builder.setSmallIcon(R.drawable.download_notification);
		builder.setTicker(context.getText(R.string.DOWNLOAD_NOTIFY_ERROR_TICKER));
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(context.getText(R.string.DOWNLOAD_NOTIFY_ERROR_CONTENT_TITLE));
		builder.setContentText(context.getText(R.string.DOWNLOAD_NOTIFY_ERROR_CONTENT_TEXT));
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		this.mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD_END, notification);
    }
}
