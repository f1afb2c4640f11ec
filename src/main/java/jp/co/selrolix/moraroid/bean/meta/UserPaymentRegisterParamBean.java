package jp.co.selrolix.moraroid.bean.meta;

/**
 * - <br>支払情報登録パラメータクラス
 *
 *
 */
public class UserPaymentRegisterParamBean extends BaseRequestParams {

	//デフォルト種別 デフォルトに設定しない
	public final static String ONLY_DEFAULT_OFF = "0";
	//デフォルト種別 デフォルトに設定する
	public final static String ONLY_DEFAULT_ON = "1";

    //支払ID
    public int paymentId;

    //デフォルト種別 (0: デフォルトに設定しない、1: デフォルトに設定する)
    public String onlyDefault;

    //デフォルト設定区分
    public String defaultFlg;

    //支払種別
    public String payCategory;

    //支払方法
    public String payMethod;

    //カード会社
    public String cardCompany;

    //カード番号
    public String cardNumber;

    //セキュリティコード
    public String securityCode;

    //有効期限月
    public String expiryMonth;

    //有効期限年
    public String expiryYear;

    //カード所有者の氏名
    public String userName;

    //カード所有者の生年月日
    public String birthDate;
}
