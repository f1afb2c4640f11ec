/*
 * Turns a download error code into a user-facing message and a fatal flag, both looked up from
 * string resources when the exception is built. Every public constructor goes through the private
 * one. That constructor stores the external code, lets initialize map the code, then applies an
 * optional explicit message and the cause. Callers read the code, the message, the fatal flag and
 * the cause's message through the getters.
 */
package jp.co.selrolix.moraroid.kgw.exception;

import android.content.Context;
import android.content.res.Resources;

import jp.co.selrolix.moratouch.R;

public class KgwException extends Exception {
	private String mErrorCode;
	private String mExternalErrorCode;

	private String mErrorMessage;
	/**
	 * Set only by initialize. It is false for the seven codes mapped to the network or
	 * server-disconnect messages, and true for every other code, unknown ones included.
	 */
	private boolean mIsFatal;
	/**
	 * The cause may be null, in which case getRowMessage returns an empty string instead of a
	 * message.
	 */
	private Exception mException;

	public KgwException(Context context, String errorCode, Exception ex) {
		this(context, errorCode, null, null, ex);
	}

	public KgwException(Context context, String errorCode) {
		this(context, errorCode, null, null, null);
	}

	/**
	 * This fixed code is not among initialize's cases, so it takes the default branch and gives
	 * the system error message with fatal set to true.
	 */
	public KgwException(Context context, Exception ex) {
		this(context, "E_0001299", null, null, ex);
	}

	public KgwException(Context context, String errorCode, String externalErrorCode, String errorMessage) {
		this(context, errorCode, externalErrorCode, errorMessage, null);
	}

	private KgwException(Context context, String errorCode, String externalErrorCode, String errorMessage, Exception ex) {
		mExternalErrorCode = externalErrorCode;
		// initialize runs first so that a non-null errorMessage can overwrite the looked-up
		// message. The fatal flag still comes from the code alone.
		this.initialize(context, errorCode);
		if(errorMessage != null) {
			mErrorMessage = errorMessage;
		}
		mException = ex;
	}

	public String getErrorCode() {
		return mErrorCode;
	}

	public String getExternalErrorCode() {
		return mExternalErrorCode;
	}

	/**
	 * Joins the resource prefix and the code, and adds the external code in parentheses when there
	 * is one. For example, code "E_0001212" with external code "401" gives the prefix followed by
	 * "E_0001212 (401)".
	 */
	public String getErrorCodeString(Context context) {
		Resources res = context.getResources();
		String errorCodeString = res.getString(R.string.KGW_ERROR_CODE);
		errorCodeString += mErrorCode;
		if(mExternalErrorCode != null) {
			errorCodeString += " (" + mExternalErrorCode + ")";
		}
		return errorCodeString;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public boolean isFatal() {
		return mIsFatal;
	}

	public String getRowMessage() {
		if(mException != null) {
			return mException.getMessage();
		} else {
			return "";
		}
	}

	private void initialize(Context context, String errorCode) {
		mErrorCode = errorCode;
		Resources res = context.getResources();
		String errorMsg;
		boolean isFatal = false;
		// A switch on a null String throws NullPointerException, so errorCode must not be null.
		// Any code not listed falls to the default branch.
		switch(errorCode) {
		case "E_0001201":
		case "E_0001202":
		case "E_0001209":
		case "E_0001210":
		case "E_0001217":
		case "E_0001218":
			errorMsg = res.getString(R.string.KGW_ERR_MSG_NETWORK_ERROR);
			isFatal = false;
			break;
		case "E_0001203":
			errorMsg = res.getString(R.string.KGW_ERR_MSG_DOWNLOAD_ERROR);
			isFatal = true;
			break;
		case "E_0001204":
			errorMsg = res.getString(R.string.KGW_ERR_MSG_STORAGE_WRITE_ERROR);
			isFatal = true;
			break;
		case "E_0001205":
			errorMsg = res.getString(R.string.KGW_ERR_MSG_SERVER_DISCONNECT_ERROR);
			isFatal = false;
			break;
		case "E_0001206":
			errorMsg = res.getString(R.string.KGW_ERR_MSG_DOWNLOAD_ERROR);
			isFatal = true;
			break;
		case "E_0001207":
			errorMsg = res.getString(R.string.KGW_ERR_MSG_NOT_FOUND_ERROR);
			isFatal = true;
			break;
		case "E_0001208":
			errorMsg = res.getString(R.string.KGW_ERR_MSG_STORAGE_WRITE_ERROR);
			isFatal = true;
			break;
		case "E_0001211":
		case "E_0001219":
			errorMsg = res.getString(R.string.KGW_ERR_MSG_SERVER_RESULT_ERROR);
			isFatal = true;
			break;
		case "E_0001212":
			errorMsg = res.getString(R.string.KGW_ERR_MSG_INVALID_PIN_ERROR);
			isFatal = true;
			break;
		case "E_0001213":
			errorMsg = res.getString(R.string.KGW_ERR_MSG_INVALID_PIN_ERROR);
			isFatal = true;
			break;
		case "E_0001214":
			errorMsg = res.getString(R.string.KGW_ERR_MSG_SYSTEM_ERROR);
			isFatal = true;
			break;
		case "E_0001215":
			errorMsg = res.getString(R.string.KGW_ERR_MSG_SYSTEM_ERROR);
			isFatal = true;
			break;
		case "E_0001216":
		case "E_0001220":
			errorMsg = res.getString(R.string.KGW_ERR_MSG_INVALID_PIN_ERROR);
			isFatal = true;
			break;
		case "E_0001221":
		case "E_0001222":
		case "E_0001223":
		case "E_0001224":
		case "E_0001225":
		case "E_0001226":
		case "E_0001227":
			errorMsg = res.getString(R.string.KGW_ERR_MSG_STORAGE_WRITE_ACCESS_ERROR);
			isFatal = true;
			break;
		default:
			errorMsg = res.getString(R.string.KGW_ERR_MSG_SYSTEM_ERROR);
			isFatal = true;
		}
		mErrorMessage = errorMsg;
		mIsFatal = isFatal;
	}
}
