/*
 * Lets a Messenger travel between Activities through a Parcel by wrapping it in a Serializable
 * holder. writeToParcel writes that holder with writeSerializable, and CREATOR rebuilds it through
 * the private constructor with readSerializable, so both sides must handle exactly one
 * Serializable in the same order.
 */
package jp.co.selrolix.moraroid.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Messengerの受け渡し用Class
 */
public class MessengerParcel implements Parcelable {

	/** Messengerインスタンス */
	private MessengerSerialize messenger;

	/**
	 * コンストラクタ<br>
	 * Activity間での輸送用にParcelableを実装する。<br>
	 *
	 * @param messenger Messengerインスタンス
	 */
	public MessengerParcel(MessengerSerialize messenger) {
		this.messenger = messenger;
	}

	/**
	 * Parcelから復元するコンストラクタ
	 * Parcelable.Creatorの実装部分で使用するコンストラクタになる。
	 *
	 * @param	in	Parcel
	 *
	 */
	private MessengerParcel(Parcel in) {

		// The cast relies on writeToParcel having written a MessengerSerialize; the Messenger
		// inside must itself be serializable for this round trip to succeed.
		messenger = (MessengerSerialize)in.readSerializable();
	}

	/**
	 * 格納しているMessengerを取得する。
	 *
	 * @return MessengerSerializeインスタンス
	 */
	public MessengerSerialize getMessenger(){

		return messenger;
	}

	/**
	 * ParcelableインターフェースのdescribeContentsの実装。常に0を返す。
	 */
	@Override
	public int describeContents() {

		// Returning 0 signals that the parcel holds no special contents such as file descriptors.
		return 0;
	}

	/**
	 *  ParcelableインターフェースのwriteToParcelメソッドの実装<br>
	 * ここでMessengerを引数のParcelに設定する。
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Serializableとしてそのまま書き込む
		dest.writeSerializable(messenger);
	}

	/** Parcelからインスタンスを生成するためのCreator  */
	public static final Parcelable.Creator<MessengerParcel> CREATOR
	= new Parcelable.Creator<MessengerParcel>() {
		/** Parcelからインスタンスを生成する */
		@Override
		public MessengerParcel createFromParcel(Parcel in) {

			return new MessengerParcel(in);
		}

		/** 指定サイズの配列を生成する */
		@Override
		public MessengerParcel[] newArray(int size) {

			return new MessengerParcel[size];
		}

	};
}
