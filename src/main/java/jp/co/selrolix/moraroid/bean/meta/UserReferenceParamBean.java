/*
 * Request parameters for the member information lookup; no fields beyond BaseRequestParams.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * - <br>会員情報参照パラメータクラス
 *
 *
 */
public class UserReferenceParamBean extends BaseRequestParams {

	private static final long serialVersionUID = 9006789500455311428L;

}
