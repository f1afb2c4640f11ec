package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;

import java.io.Serializable;

import jp.co.selrolix.moraroid.core.MoraException;

/**
 * データーベース例外処理.
 */
public class DBException extends MoraException implements Serializable {

	private static final long serialVersionUID = 3757512808886978977L;

	/** コンテントバリュー. */
	public transient ContentValues value = null;

	/**
	 * コンストラクタ.
	 */
	public DBException() {
		super();
	}

	/**
	 * コンストラクタ.
	 * @param e 例外
	 */
	public DBException(Exception e) {
		super(e);
	}

	/**
	 * コンストラクタ.
	 * @param msg メッセージ
	 */
	public DBException(String msg) {
		super(msg);
	}

	/**
	 * コンストラクタ.
	 * @param e 例外
	 * @param value コンテントバリュー
	 */
	public DBException(Exception e, ContentValues value) {
		super(e, getSqlMsg(null, value));
		this.value = value;
	}

	/**
	 * コンストラクタ.
	 * @param msg メッセージ
	 * @param value コンテントバリュー
	 */
	public DBException(String msg, ContentValues value) {
		super(getSqlMsg(msg, value));
		this.value = value;
	}

	/**
	 * コンストラクタ.
	 * @param e 例外
	 * @param msg メッセージ
	 * @param value コンテントバリュー
	 */
	public DBException(Exception e, String msg, ContentValues value) {
		super(e, getSqlMsg(msg, value));
		this.value = value;
	}

	/** メッセージ. */
	static public String getSqlMsg(String msg, ContentValues value) {
		// Message "x" with values gives " msg[x] sql[...]". Both null give an empty string.
		String m = msg != null ? " msg[" + msg + "]" : "";
		return value != null ? m += " sql[" + value + "]" : m;
	}
}
