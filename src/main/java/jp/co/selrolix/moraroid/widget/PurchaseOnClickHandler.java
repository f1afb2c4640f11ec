/*
 * Replays a purchase button click when a message arrives, for the case where the user was not
 * logged in. The constructor sets the base activity's needRetryPurchase flag. handleMessage then
 * calls the stored listener with the stored view, and skips the call when the listener is null.
 */
package jp.co.selrolix.moraroid.widget;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.Util;

/**
 * 未ログイン時の購入ボタンタップ後の処理
 */
public class PurchaseOnClickHandler extends Handler {


	private View.OnClickListener clickListener;
	private View view;
	public PurchaseOnClickHandler(View v,View.OnClickListener click) {
		this.view=v;
		this.clickListener=click;
		StaticInfo.getBaseActivity().needRetryPurchase=true;
	}

	@Override
	public void handleMessage(Message msg) {
		Util.L(" ================ Go No Login Purchase handleMessage Start");
		super.handleMessage(msg);
		// 再度購入ボタン押下
		if (clickListener != null) {
			clickListener.onClick(view);
		}
	}
}
