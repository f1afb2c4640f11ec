/*
 * Returns a new fixed-value configure when Property reports mock mode, otherwise a new
 * server-reading one.
 */
package jp.co.selrolix.moraroid.core.smbpurchase;

import jp.co.selrolix.moraroid.core.Property;

public class SMBPurchaseConfigureFactory {

	public static SMBPurchaseConfigure getInstance(){

		return Property.isSBMPurchaseModeMock() ?
				new SMBPurchaseMockConfigure() :
				new SMBPurchaseConfigure();
	}

}
