/*
 * Stops playback when audio becomes noisy and, below Android 9, checks connectivity on every
 * broadcast it receives. With no network it shows the retry dialog for retry types 1 and 2;
 * otherwise it sets the offline flag once and shows the offline error. When a network is back
 * while the offline flag is set and the kill flag is not, it clears the flag and finishes the base
 * activity. The state is shared through StaticInfo's offline and kill flags.
 */
package jp.co.selrolix.moraroid.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.Serializable;

import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

/**
 * - ネットワーク変更通知クラス
 */
public class ConnectivityReceiver extends BroadcastReceiver implements Serializable {

	/**
	 * ConnectivityReceiver
	 */
	private static final long serialVersionUID = -5486984540196653012L;

	/**
	 * Transient, so it is dropped when the receiver is serialized; onReceive never reads it.
	 */
	public transient MoraActivity bindActivity;

	@Override
	public final void onReceive(Context context, Intent intent) {

		if (intent != null && intent.getAction() != null) {
			//イヤホンが抜かれた時の処理
			switch(intent.getAction()) {
				case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
					MLog.d("ConnectivityReceiver ACTION_AUDIO_BECOMING_NOISY");
					try{
						if(StaticInfo.getBaseActivity() != null && StaticInfo.getBaseActivity().getMoraPlayerService() !=  null){
							StaticInfo.getBaseActivity().getMoraPlayerService().stop();
						}
					} catch(Exception e){
						MLog.e(e.getMessage(), e);
					}
					break;
			}
		}

		//Android9以上ではここでネットワーク状態を確認しない
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// From Android 9 on, only the noisy-audio branch runs; below it, the network check
			// runs for every action.
			return;
		}
		boolean isNotActive = true;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Network[] networks = cm.getAllNetworks();
			for(Network network : networks) {
				// Any non-null network counts as available, without checking its connection state.
				if (network != null) {
					isNotActive = false;
				}
			}
		} else {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			for (NetworkInfo ni : info) {
				if (ni.getState() == NetworkInfo.State.CONNECTED) {
					isNotActive = false;
				}
			}
		}

		if (isNotActive) {
			// Unlike the noisy-audio branch, this assumes StaticInfo.getBaseActivity() is
			// non-null.
			int errType = StaticInfo.getBaseActivity().getRetryType();

			if (errType == 1
					|| errType == 2) {
				StaticInfo.getBaseActivity().showNetworkRetryFragmentDialog();
			}
			else {
				//すでにオフライン時の処理中またはキルスイッチ処理中は早々に処理を抜ける。
				if (StaticInfo.getOfflineFlag() || StaticInfo.getKillAppFlag()) {
					return;
				}

				//オフライン時のエラー表示を行う
				StaticInfo.setOfflineFlag(isNotActive);
				StaticInfo.getBaseActivity().showErrActivityDead(
						StaticInfo.getBaseActivity().getString(R.string.ERR_MSG_OFFLINE_NETWORK), false, null);
			}
		}
		else {
			//ネットワークが接続中の状態でオフラインフラグがonの場合にはオフラインフラグを戻しActivityをfinishさせる。
			if (StaticInfo.getOfflineFlag() && !StaticInfo.getKillAppFlag()) {
				StaticInfo.setOfflineFlag(false);
				StaticInfo.getBaseActivity().finish();
			}
		}
	}

}
