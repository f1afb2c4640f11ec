/*
 * Request parameters for member registration, sent as public fields of a BaseRequestParams
 * subclass.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * - <br>会員登録パラメータクラス
 *
 *
 */
public class UserRegisterParamBean extends BaseRequestParams {

	private static final long serialVersionUID = 4989868217751305923L;

    //登録区分
    public String register;

    //e-mailアドレス
    public String mailAddress;

    //パスワード
    public String password;

    //都道府県コード
    public String prefectureCode;

    //性別
    public String gender;

    //生年月日
    public String birthDate;

    /**
     * Integer.MIN_VALUE until the caller assigns a year; the mail flags below likewise start
     * preset, at "0" and "1".
     */
    public int birthYear = Integer.MIN_VALUE;

    //ニックネーム
    public String nickName;

    //広告メール受信区分
    public String mailMagazine = "0";

    //購入メール区分
    public String purchaseMail = "1";

}
