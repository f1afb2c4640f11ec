/*
 * Handler that runs the pending action after member login. The only action defined opens the
 * CouponBox screen, passing the coupon ID and back-to-home flag that were set through the setters
 * beforehand. A message whose what is -1 instead passes its Exception obj to the base activity's
 * doException. handleMessage always ends by calling notifyAll on this object, so any thread
 * waiting on the handler's monitor is released after handling.
 */
package jp.co.selrolix.moraroid.core;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;

import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.activity.menu.CouponBox;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * 会員ログインのハンドラ
 * 
 * <pre>
 * 会員ログインが必要な処理の場合にログイン後の処理をこのハンドラクラスのhandleMessageで行う。
 * 
 * ハンドルする処理はactionIdごとに定義する。
 * </pre>
 *
 */
public class SignInHandlerCoupon extends Handler implements Serializable {

	public static final int NEXT_ACTION_ID_COUPON_ACTIVITY = 1;
	
	/** ログイン後の行う処理のIDを格納する */
	private int mActionId;
	
	/**
	 * Sent as the "is_back_to_home" extra. It stays false unless setIsBackToHome is called.
	 */
	private boolean mIsBackToHome;
	
	private String mCouponId;

	/**
	 * コンストラクタ
	 */
	public SignInHandlerCoupon() {
		mIsBackToHome= false;
		mActionId = NEXT_ACTION_ID_COUPON_ACTIVITY; //初期値
	}

	@Override
	public void handleMessage(Message msg) {
		MLog.iStart("SignInHandler.handleMessage, start");
		MoraActivity activity = StaticInfo.getBaseActivity();
		
		MoraHandlerListener purchaseListener = StaticInfo.getBaseActivity();
		
		try {
			// msg.obj must hold an Exception when what is -1, otherwise the cast throws and the
			// catch reports that instead.
			if (msg != null && msg.what == -1) {
				purchaseListener.doException(((Exception) msg.obj));
				return;
			}
			// 事前処理終了ならば
			if (InitAction.isLoginFinish()) {
				MLog.d("SignInHandler msg obj SigninResBean");

				switch (mActionId) {
				case NEXT_ACTION_ID_COUPON_ACTIVITY:
					Intent couponIntent=new Intent(activity, CouponBox.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					couponIntent.putExtra("is_back_to_home",mIsBackToHome);
					// The "coupon" extra is added only when a coupon ID was set.
					if(mCouponId!=null){
						couponIntent.putExtra("coupon",mCouponId);
					}
					activity.startActivity(couponIntent);
					break;
					
				default:
					MLog.e("SignInHandler.handleMessage un known action id:" + mActionId);
					break;
				}
			}
			
		} catch (Exception e) {
			MLog.e("SignInHandler.handleMessage", e);
			purchaseListener.doException(e);
		} finally {
			synchronized (this) {
				this.notifyAll();
			}
			MLog.iEnd("SignInHandler.handleMessage, end");
		}
	}

	/**
	 * @return mActionId
	 */
	public int getActionId() {
		return mActionId;
	}

	public void setIsBackToHome(boolean isBackToHome) {
		mIsBackToHome = isBackToHome;
	}

	public void setCouponId(String couponId) {
		mCouponId = couponId;
	}
	
}
