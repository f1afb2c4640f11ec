package jp.co.selrolix.moraroid.bean.meta;

/**
 * SP MODE決済エラー通知リクエストパラメータ
 *
 */
public class SpModeErrorNotifyParamBean extends BaseRequestParams {

    /**
     * CPから提示したトークン
     */
    public int cpToken = 0;
    
    /**
     * SP MODEアプリケーションＩＤ
     */
    public String docomoParam;

    /**
     * 公式サイトＩＤ
     */
    public String siteId;

    /**
     * 公式サイトのオーダIDをそのまま出力
     */
    public String cpOrderNum;

    /**
     * SP MODE CP内部トークン
     */
    public String cpArbParam;

    /**
     * ＣＰより提示するパラメータを出力する（ＣＰ＿パラメータ）
     */
    public String cpParam;

    /**
     * 端末種別
     */
    public String terminalDiv;

    /*
     * プロパティ
     */
	private static final long serialVersionUID = -1116905207894505347L;

}
