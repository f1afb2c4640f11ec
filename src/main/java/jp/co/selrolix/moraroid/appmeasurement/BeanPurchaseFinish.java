/*
 * Holds the item number, artist, price and purchase id of a finished purchase as a serializable
 * bean, filled from a PurchaseBean or through the setters.
 */
package jp.co.selrolix.moraroid.appmeasurement;

import java.io.Serializable;

import jp.co.selrolix.moraroid.bean.MaterialBean;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.TrackListBean;

/**
 * Bean(購入完了)
 */
public class BeanPurchaseFinish implements Serializable {

	private static final long serialVersionUID = 1L;

	/** マテリアル番号 */
	private int materialNo;		
	/** アーティスト名 */
	private String artistName;	
	
	/** 価格 */
	private int price;	
	/** 購入ID */
	private int purchaseId;	
	
	/**
	 * Kind 1 copies from the bean returned by getMusicPackageBean and kind 2 from
	 * getTrackListBean's; any other kind leaves the fields as they were. purchaseId is never set
	 * here, so it stays 0 unless setPurchaseId is called.
	 */
	public void setParmFromPurchaseBean(PurchaseBean pb){
		int kind = pb.getPurchaseKind();
		switch (kind) {
		case 1:
			MaterialBean mb = pb.getMusicPackageBean();
			setMaterialNo(mb.materialNo);
			setPrice(mb.price);
			setArtistName(mb.artistName);
			break;

		case 2:
			TrackListBean tb = pb.getTrackListBean();
			setMaterialNo(tb.materialNo);
			setPrice(tb.price);
			setArtistName(tb.artistName);
			break;

		default:
			break;
		}
	}

	public int getMaterialNo() {
		return materialNo;
	}

	public void setMaterialNo(int materialNo) {
		this.materialNo = materialNo;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getPurchaseId() {
		return purchaseId;
	}

	public void setPurchaseId(int purchaseId) {
		this.purchaseId = purchaseId;
	}

	
}
