/*
 * Builds a location record from a device Location by reverse-geocoding its coordinates with the
 * Japanese locale to fill the prefecture name, city name and prefecture code. The no-argument
 * constructor leaves every field at its default, including prefCode 99 and null names.
 */
package jp.co.selrolix.moraroid.bean;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;
import jp.co.selrolix.moraroid.util.Util;

/**
 * 位置情報Beanクラス<br>
 * 座標からGeocoderで住所を算出する。
 */
public class GPSBean extends BaseResBean {

	/** 緯度 */
	public double latitude;

	/** 経度 */
	public double longitude;

	/** 都道府県コード */
	public int prefCode = 99;

	/** 都道府県名(GeoCoder取得用) */
	public String prefName = null;

	/** 地域名(GeoCoder取得用) */
	public String cityName = null;

	/**
	 * コンストラクタ
	 */
	public GPSBean() {
	}

	/**
	 * コンストラクタ<br>
	 * 各パラメータをGPSから取得する。<br>
	 * 緯度、経度の他、住所情報からエリア名、県コードも取得する。
	 *
	 * @param	context	アプリケーションコンテキスト
	 * @param	location	現在地情報取得時に用いる Location クラスのインスタンス
	 */
	public GPSBean(Context context, Location location) {

		// With no location, all fields keep their defaults: zero coordinates and prefCode 99.
		if (location == null) {
			return;
		}

		latitude = location.getLatitude();
		longitude = location.getLongitude();

		List<Address> addresses;
		try {
			// Asks for up to 100 candidate addresses for the coordinates.
			Geocoder geocoder = new Geocoder(context, Locale.JAPAN);

			// 住所情報の取得
			addresses = geocoder.getFromLocation(latitude, longitude, 100);

		} catch (IOException exception) {
			// On a geocoder I/O failure the coordinates are kept, but the address fields stay
			// unset.
			return;
		}

		if (addresses == null || addresses.isEmpty()) {
			return;
		}

		for (Address address : addresses) {

			String prefTmp = address.getAdminArea();
			String cityTmp = address.getLocality();
			String cityTmp2 = address.getSubAdminArea();

			if (prefTmp != null) {
				this.prefName = prefTmp;
			}
			// Locality is preferred, and the sub-admin area is used only when no locality is
			// given.
			if (cityTmp != null) {
				this.cityName = cityTmp;
			}
			else if (cityTmp2 != null) {
				this.cityName = cityTmp2;
			}

			// 県名が取得できた場合は都道府県コードを設定して終了
			if (this.prefName != null) {
				// The loop stops at the first address that yields a prefecture; cityName may still
				// come from an earlier address that had a city but no prefecture.
				this.prefCode = Util.getPrefCode(this.prefName);
				break;
			}
		}
	}

}
