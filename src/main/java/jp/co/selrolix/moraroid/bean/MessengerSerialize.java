/*
 * Wraps a Messenger in a Serializable bean so it can be written into a Parcel; serialization
 * succeeds only if the Messenger object graph is itself serializable.
 */
package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.core.Messenger;

/**
 * Messengerのシリアライズ用のBeanクラス
 *
 */
public class MessengerSerialize implements BaseBean {

	/** serialVersionUID */
	private static final long serialVersionUID = 887067748810588441L;

	/**
	 * Messengerインスタンス
	 */
	private Messenger messenger;

	/**
	 * コンストラクタ
	 *
	 * @param messenger messengerインスタンス
	 */
	public MessengerSerialize(Messenger messenger) {

		this.messenger = messenger;
	}

	/**
	 * Messengerオブジェクトの取得
	 *
	 * @return Messengerオブジェクト
	 */
	public Messenger getMessenger(){

		return messenger;
	}
}
