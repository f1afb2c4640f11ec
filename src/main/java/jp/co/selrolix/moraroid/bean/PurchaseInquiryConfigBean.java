package jp.co.selrolix.moraroid.bean;

/**
 * カート2 通信時に取得する設定情報ファイル moraroid_config.xml
 * このインスタンスをメンバとしてを上位 Bean で保持する
 */
public class PurchaseInquiryConfigBean implements BaseBean
{
	private static final long serialVersionUID = -1916566245535706667L;
	
	/**
	 * Public field with no default; it reads null when not set.
	 */
	public String purchaseInquiryFormUrl;
}
