/*
 * Starts a purchase from an activity. It stops the player service, then on a MoraThread loads the
 * package URL configuration, builds the PurchaseBean once and checks its coupon state. Back on the
 * main thread, success hands a Messenger to activity.beforePurchase, with a SignInHandler for
 * coupon products and a PurchaseHandler otherwise. Failures go either to the coupon-only retry
 * prompt or to the activity's generic exception handling. The activity is held weakly, so it must
 * still be alive when the thread's callbacks run.
 */
package jp.co.selrolix.moraroid.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.meta.BaseResBean;
import jp.co.selrolix.moraroid.core.Messenger;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.core.PurchaseHandler;
import jp.co.selrolix.moraroid.core.SignInHandler;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.ResultCode;

/**
 * 購入可能チェック
 */
public class Purchase {

	private WeakReference<MoraActivity> mWeakReferenceActivity;
	private PurchaseBean mPurchaseBean;
	private View.OnClickListener mCancelListener;
	/**
	 * @param activity
	 * @param purchaseBean
	 * @param cancelListener
	 */
	public Purchase(final MoraActivity activity, final PurchaseBean purchaseBean, final View.OnClickListener cancelListener) {
		this.mWeakReferenceActivity = new WeakReference<MoraActivity>(activity);
		this.mPurchaseBean = purchaseBean;
		this.mCancelListener = cancelListener;
	}

	/**
	 * あとはこのexecuteを呼ぶだけ
	 * @param checkLogin
	 */
	public void execute(final boolean checkLogin) {
		// A failure while stopping the player service is only logged; the purchase still proceeds.
		MoraActivity activity = this.mWeakReferenceActivity.get();
		try {
			if (activity != null && activity.getMoraPlayerService() != null) {
				activity.getMoraPlayerService().finish();
			}
		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
		}

		this.doPurchase();
	}

	/**
	 * Wi-Fiを無効にして(モバイル回線で)購入する。購入後のダウンロードはWi-Fiを戻してから行う
	 */
	public void executeWithDisableWifi() {
		// Disables Wi-Fi through WifiManager and marks the bean with setConnectWiFiTo3G(true)
		// before purchasing, so the purchase itself uses the mobile connection.
		MoraActivity activity = this.mWeakReferenceActivity.get();
		if (activity != null) {
			((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		}
		mPurchaseBean.setConnectWiFiTo3G(true);
		execute(true);
	}

	/**
	 * 購入情報を構築し、クーポン商品ならサインイン、それ以外は決済処理へ進む
	 */
	private void doPurchase() {
		MoraActivity activity = this.mWeakReferenceActivity.get();
		new MoraThread(activity).start(new MoraThreadListener() {

			@Override
			public Object run() throws Exception {
				// run returns null on success or the exception to report; finishSyncMainThread
				// treats a null errorObject as success.
				try {
					InitAction.getPackageURLConfig(activity.getApplicationContext(), true, false);

					// The isBuild guard keeps a bean that was already built from being built again
					// when the same bean is passed in once more.
					if (!mPurchaseBean.isBuild()) {
						mPurchaseBean.build();
					}

					// クーポン以外に対象が存在せず、かつ基本事象＝クーポンとする
					if (!(mPurchaseBean.isShowOnlyCoupon() || !mPurchaseBean.isCouponProduct())) {
						BaseResBean retBean = new BaseResBean();
						retBean.resultCode = "E_0000111";
						MAPFException e = new MAPFException(retBean, "show coution only coupon");
						return e;
					}
				} catch (Exception e) {
					return e;
				}
				return null;
			}

			@Override
			public void finishSyncMainThread(Object errorObject) throws Exception {
				if (errorObject == null) {

					if (mPurchaseBean.isCouponProduct()) {
						Messenger messenger = new Messenger(new SignInHandler(1), 0);
						activity.beforePurchase(messenger, mCancelListener);
					} else {
						Messenger messenger = new Messenger(new PurchaseHandler(mPurchaseBean), 0);
						activity.beforePurchase(messenger, mCancelListener);
					}
				} else {
					Exception e = (Exception) errorObject;
					MLog.e(e.getMessage());
					// An MAPFException whose ResultCode kind is 1111 leads to the coupon-only
					// caution with a retry on the same bean; all other errors go to doException.
					if (e instanceof MAPFException && ResultCode.getKind((MAPFException) e) == 1111) {
						activity.showOnlyCouponCautionRetry(mPurchaseBean);
					} else {
						activity.doException(e);
					}
				}
			}
		});
	}
}
