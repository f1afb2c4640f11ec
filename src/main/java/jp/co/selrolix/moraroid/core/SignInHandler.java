/*
 * Handles a sign-in result message on the main looper and opens the screen picked by the action id
 * given to the constructor. A what of -1 carries an Exception, which goes to the base activity's
 * doException; any other message is acted on only while InitAction.isLoginFinish() is true.
 * Afterwards it always calls notifyAll on itself, which wakes any thread waiting on this handler.
 */
package jp.co.selrolix.moraroid.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.Serializable;

import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.bean.meta.SigninResBean;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * サインイン完了後に次の画面へ遷移するハンドラ
 */
public class SignInHandler extends Handler implements Serializable
{
	/**
	 * Coupon and point history open PurchaseStoreWebView at their URLs; purchase history opens
	 * PurchaseHistory2.
	 */
	public static final int NEXT_ACTION_ID_COUPON_ACTIVITY = 1;
	public static final int NEXT_ACTION_ID_PURCHASE_HISTORY_ACTIVITY = 2;
	public static final int NEXT_ACTION_ID_POINT_HISTORY_ACTIVITY = 3;

	private int mActionId;

	/**
	 * コンストラクタ
	 * @param actionId 次アクションID
	 */
	public SignInHandler(int actionId)
	{
		// Binding to the main looper makes handleMessage run on the UI thread, whichever thread
		// builds the handler.
		super(Looper.getMainLooper());

		mActionId = actionId;
	}

	/**
	 * handleMessage
	 * signIn actionから終了した場合に呼ばれる
	 */
	public void handleMessage(Message msg){

		MLog.iStart("SignInHandler.handleMessage, start");

		MoraActivity activity = StaticInfo.getBaseActivity();
		MoraHandlerListener listener = StaticInfo.getBaseActivity();

		try{

			if(msg == null){
				MLog.e("SignInHandler handleMessage msg is null");
				return;
			}

			//異常終了
			if(msg.what == -1){

				listener.doException((Exception)msg.obj);

			//成功
			}else{

				if (InitAction.isLoginFinish()) {

					MLog.d("SignInHandler msg obj SigninResBean");
					SigninResBean signinResBean = (SigninResBean)msg.obj;

					switch(mActionId){
					case NEXT_ACTION_ID_COUPON_ACTIVITY:
						PurchaseStoreWebView.startActivity(activity, Property.getAppCouponUrl());

						break;
					case NEXT_ACTION_ID_POINT_HISTORY_ACTIVITY:
						PurchaseStoreWebView.startActivity(activity, Property.getAppPointHistoryUrl());

						break;
					case NEXT_ACTION_ID_PURCHASE_HISTORY_ACTIVITY:
						PurchaseHistory2.start(activity);

						break;
					default:
						MLog.e("SignInHandler.handleMessage un known action id:" + mActionId);

						break;
					}
				}
			}

		}catch(Exception e){

			MLog.e("SignInHandler.handleMessage", e);

			listener.doException(e);

		}finally{

			// notifyAll sits in finally, so a waiting thread is released on every path, including
			// a null message and a caught exception.
			synchronized(this) {
				this.notifyAll();
			}

			MLog.iEnd("SignInHandler.handleMessage, end");
		}
	}

}
