package jp.co.selrolix.moraroid.core;

import java.io.Serializable;

/**
 * - MoraExceptionクラス
 *
 *
 */
public class MoraException extends Exception implements Serializable {

	/**
	 * MoraException
	 */
	private static final long serialVersionUID = -1346691034750759492L;

	public String errMsg;

	public int errCode;

	/**
	 * Not serialized, so errObj is null after deserialization.
	 */
	public transient Object errObj;

	/**
	 * Construct
	 *
	 */
	public MoraException() {
	}

	/**
	 * Construct
	 * @param e Exception
	 */
	public MoraException(Exception e) {
		// errMsg stays null here; getMessage comes from the cause.
		super(e);
	}

	/**
	 * Construct
	 * @param e Exception
	 * @param errMsg エラーメッセージ
	 */
	public MoraException(Exception e, String errMsg) {
		// The same text becomes both getMessage and errMsg.
		super(errMsg, e);
		this.errMsg = errMsg;
	}

	/**
	 * Construct
	 * @param e Exception
	 * @param errObj Object
	 */
	public MoraException(Exception e, Object errObj) {
		super(e);
		this.errObj = errObj;
	}


	/**
	 * Construct
	 * @param errMsg エラーメッセージ
	 */
	public MoraException(String errMsg) {
		super(errMsg);
		this.errMsg = errMsg;
	}

	/**
	 * Construct
	 * @param e Exception
	 * @param errMsg エラーメッセージ
	 * @param errCode エラーコード
	 * @param errObj Object
	 */
	public MoraException(Exception e, String errMsg, int errCode, Object errObj) {
		// getMessage reflects the cause, not errMsg. errCode is 0 whenever a constructor without
		// it is used.
		super(e);
		this.errMsg = errMsg;
		this.errCode = errCode;
		this.errObj = errObj;
	}
}
