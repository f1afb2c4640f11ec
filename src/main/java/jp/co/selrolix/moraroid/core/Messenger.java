package jp.co.selrolix.moraroid.core;

import android.os.Handler;

import java.io.Serializable;

import jp.co.selrolix.moraroid.bean.meta.SigninResBean;

/**
 * - Messengerクラス
 *
 *
 */
public class Messenger implements Serializable {

	public static final int MESSAGE_WHAT_NORMAL = 0;
	/**
	 * Reserved "what" for exceptions; messageId should differ from -1 so results and errors stay
	 * distinguishable.
	 */
	public static final int MESSAGE_WHAT_EXCEPTION_THROWED = -1;

	private final Handler handler;
	private final int messageId;;

	public Messenger(Handler handler, int messageId) {
		this.handler = handler;
		this.messageId = messageId;
	}

	public void sendMessage(SigninResBean signinResBean) {
		// messageId becomes the message "what" and the bean is sent as obj.
		handler.sendMessage(handler.obtainMessage(this.messageId, signinResBean));
	}

	public void doException(Exception e) {
		handler.sendMessage(handler.obtainMessage(MESSAGE_WHAT_EXCEPTION_THROWED, e));
	}

	@SuppressWarnings("unused")
	public void waitForHandlerEnd() throws InterruptedException {
		// Blocks until other code calls notify on the same handler object. Any exception from
		// wait other than interruption is swallowed; interruption is passed to the caller.
		synchronized (handler) {
			try {
				handler.wait();
			}
			catch(InterruptedException e) {
				throw e;
			}
			catch(Exception e) {
				//例外は無視する
			}
		}
	}

	public Handler getHandler() {
		return this.handler;
	}

	public int getID() {
		return this.messageId;
	}
}
