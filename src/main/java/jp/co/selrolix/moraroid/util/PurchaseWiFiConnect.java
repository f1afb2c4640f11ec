/*
 * Asks the user whether to switch to Wi-Fi before a download, and when they agree, turns Wi-Fi on
 * and waits for a connection before handing the download id and wait time to
 * DownloadUtils.startDownload. On the first run (isFirstCall true), threadOnCreate does nothing,
 * so mWifiState stays UNKNOWN and threadFinishListener shows the question. Its OK button
 * relaunches the activity with isFirstCall false, and that instance enables Wi-Fi and polls the
 * state in threadOnCreate. threadFinishListener then either starts the download on CONNECTED or
 * asks again with the retry text. isWiFiConnectDialog lets customOnResume reopen the question
 * after onPause dismisses it.
 */
package jp.co.selrolix.moraroid.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.webstore.WebStoreAction;
import jp.co.selrolix.moraroid.widget.DialogManager;
import jp.co.selrolix.moratouch.R;

public class PurchaseWiFiConnect extends ThreadActivity {

	private boolean mIsFirstCall;
	// Current Wi-Fi state
	private NetworkInfo.State mWifiState = NetworkInfo.State.UNKNOWN;

	/**
	 * This equals Integer.MIN_VALUE widened to long and matches the getLongExtra default, just as
	 * mWaitTime matches the getIntExtra default.
	 */
	private long mDownloadUrlId = -2147483648L;
	private int mWaitTime = Integer.MIN_VALUE;
	private static final String PUTEXTRA_IS_FIRST_CALL = "intent_isFirstCall";
	private static final String PUTEXTRA_DOWNLOAD_URL_ID = "intent_downloadUrlId";
	private static final String PUTEXTRA_WAIT_TIME = "intent_watiTime";

	private static final long NETWORK_CHANGE_WAIT = 20000;


	/**
	 * Starts this activity.
	 * 
	 * @param ctx
	 */
	public static void startActivity(Context ctx, long downloadUrlId, int waitTime, boolean isFirstCall ) {
		Intent intent = new Intent(ctx, PurchaseWiFiConnect.class);
		intent.putExtra(PUTEXTRA_IS_FIRST_CALL, isFirstCall );
		intent.putExtra(PUTEXTRA_DOWNLOAD_URL_ID, downloadUrlId);
		intent.putExtra(PUTEXTRA_WAIT_TIME, waitTime);
		// NEW_TASK is needed because the OK handler passes the application context. CLEAR_TOP
		// makes the relaunch replace a running instance instead of stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
	}

	@Override
	public void threadOnCreateInit() throws Exception {
		setContentView(R.layout.purchase_wifi_connect);
		TextView txTemp = (TextView) findViewById(R.id.Title_Name);
		txTemp.setText(R.string.ACTIVITY_TITLE_PURCHASE_WIFI_CONNECT);
		// Defaults to true, so an intent without the extra skips the Wi-Fi wait and goes straight
		// to the question.
		mIsFirstCall = getIntent().getBooleanExtra(PUTEXTRA_IS_FIRST_CALL, true);
		mDownloadUrlId = getIntent().getLongExtra(PUTEXTRA_DOWNLOAD_URL_ID, -2147483648L);
		mWaitTime = getIntent().getIntExtra(PUTEXTRA_WAIT_TIME, Integer.MIN_VALUE);
		if (!mIsFirstCall) {
			setWaittingTitle(getString(R.string.PURCHASEWIFICONNECT_CONNECTING));
		}
	}

	@Override
	public void threadOnCreate() throws Exception {
		if (!mIsFirstCall) {
			try {
				unsetConnectRecv();
				// Reset before polling so only a CONNECTED seen in this loop counts in
				// threadFinishListener.
				mWifiState = NetworkInfo.State.UNKNOWN;
				( (WifiManager) getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// With 100 ms sleeps, 20000 ms allows about 200 state checks before giving up.
				long msecForTimeout = NETWORK_CHANGE_WAIT;
				long expireTime = System.currentTimeMillis() + msecForTimeout;
				// Poll until Wi-Fi connects; give up when the timeout expires
				while (true) {
					if (System.currentTimeMillis() >= expireTime) {
						// Timing out skips the 3 s settle and leaves mWifiState at its last
						// non-CONNECTED value, so the retry question follows.
						return;
					}
					// This logs the state from the previous pass, since the new state is read on
					// the next line.
					MLog.d("wifi connect state:" + mWifiState);
					mWifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
					if (mWifiState == NetworkInfo.State.CONNECTED) {
						break;
					}
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				MLog.e("wifi connect error:" + e.getMessage());
				// On any error mWifiState keeps whatever was last read, normally not CONNECTED, so
				// the user is asked again.
				return;
			}
			// Give the new connection a moment to settle
			try {
				Thread.sleep(3000);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void threadFinishListener() throws Exception {
		// The state read here is what threadOnCreate left behind: UNKNOWN on a first call, or the
		// last polled state on a retry.
		if (mWifiState == NetworkInfo.State.CONNECTED) {
			MLog.d("wifi connect success:" + mWifiState);
			setConnectRecv(this);
		    DownloadUtils.startDownload(StaticInfo.getBaseActivity(), mDownloadUrlId, mWaitTime, null);
			finish();
		} else {
			wiFiConnectDialog();
		}
	}


	@Override
	public void customOnResume() throws Exception {
		if (WebStoreAction.isTablet(getApplicationContext())) {
			if (Util.isLandScape(this)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		if (isWiFiConnectDialog) {
			wiFiConnectDialog();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is dismissed but isWiFiConnectDialog stays true, so customOnResume shows it
		// again.
		if (superDig != null) {
			superDig.dismiss();
		}
	}

	private boolean isWiFiConnectDialog = false;

	/**
	 * Asks whether to connect to Wi-Fi before downloading.
	 */
	private void wiFiConnectDialog(){
		// Set before showing so that a pause and resume during the question reopens it.
		isWiFiConnectDialog = true;
		if (superDig != null) {
			superDig.dismiss();
		}
		String message = null;
		// The first run asks with the first-time text; a run that failed to connect asks with the
		// retry text.
		if( mIsFirstCall ){
			message = getString(R.string.PURCHASEWIFICONNECT_CONFIRM_FIRST);
		} else {
			message = getString(R.string.PURCHASEWIFICONNECT_CONFIRM_RETRY);
}
		DialogManager.closeWaittingDialog(this);
		superDig=DialogManager.getCustomAlertDialog(
				this, 
				null, 
				0, 
				getString(R.string.ACTIVITY_TITLE_PURCHASE_WIFI_CONNECT), 
				message, 
				DialogInterface.BUTTON_POSITIVE, 
				R.string.COMMON_STR_OK_JP, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
				    	isWiFiConnectDialog = false;
				    	// Relaunches with isFirstCall false so the next instance enables Wi-Fi and
				    	// waits; this instance then finishes.
				    	startActivity(getApplicationContext(), mDownloadUrlId, mWaitTime, false );
				    	if (superDig != null) {
				    		superDig.dismiss();
				    	}
				    	finish();
				    }
				}, 
				DialogInterface.BUTTON_NEGATIVE, 
				R.string.COMMON_STR_NO_JP, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setConnectRecv(PurchaseWiFiConnect.this);
				    	isWiFiConnectDialog = false;
						// Download over the current connection
					    DownloadUtils.startDownload(StaticInfo.getBaseActivity(), mDownloadUrlId, mWaitTime, null);
						if (superDig != null) {
				    		superDig.dismiss();
				    	}
						finish();
					}
				}, 
				0, 0, null, true);
		// Cancelling, for example with back, finishes without downloading and without relaunching.
		superDig.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (superDig != null) {
					superDig.dismiss();
				}
				finish();
			}
		});
		superDig.show();
		
	}



}
