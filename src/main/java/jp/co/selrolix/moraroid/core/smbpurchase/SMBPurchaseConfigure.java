/*
 * Fetches the purchase configuration as JSON with an HTTP GET from the download server path that
 * Property supplies, and maps it onto an SBMPurchaseConfigBean for the caller.
 */
package jp.co.selrolix.moraroid.core.smbpurchase;

import jp.co.selrolix.moraroid.bean.SBMPurchaseConfigBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;

//SMBPurchaseConfigureはサーバーから取り出されたコンフィグのBeanクラスを返す
public class SMBPurchaseConfigure {

	public SBMPurchaseConfigBean readCofig() throws Exception{

		MoraHttpController http = new MoraHttpController(Http.Method.GET,
				Property.getDownloadServer(),
				Property.getSBMPurchaseConfigJson(), null);
		return http.getBean(SBMPurchaseConfigBean.class);

	}



}
