/*
 * Holds a member lookup result (profile fields plus payment entries and registered coupons) and
 * answers queries over them. updateSpPayMethod deletes every payment entry with category "03" and
 * method "01". If any were deleted, it registers one entry with category "03" and method "06" by a
 * POST request and carries over the default flag. getRegistedCreditBean picks the category "01",
 * method "01" entries. getRegistedCouponBean and haveCoupon start from deleteExpiredCoupon, while
 * getPaymentIdByCouponId searches couponList directly, so expired coupons still match there.
 */
package jp.co.selrolix.moraroid.bean.meta;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.activity.account.AccountAction;
import jp.co.selrolix.moraroid.core.MoraException;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;

/**
 * - <br>会員情報参照の結果クラス
 *
 *
 */
public class UserReferenceResBean extends BaseResBean {

	private static final long serialVersionUID = -1353108449192765802L;

    //参照したユーザのID
    public String moraUserId;

    //パスワード
    public String password;

    //e-mailアドレス
    public String mailAddress;

    //都道府県コード
    public String prefectureCode;

    //都道府県名
    public String prefecture;

    //性別
    public String gender;

    //生年月日
    public String birthDate;

    //ニックネーム
    public String nickName;

    //広告メール受信区分
    public String mailMagazine = "0";

    //デフォルト支払ID
    public int defaultPaymentId = Integer.MIN_VALUE;

    //デフォルト支払ステータス
    public int defaultPaymentStatus = Integer.MIN_VALUE;

    public String defaultPayCategory;
    public String defaultPayMethod;

    /**
     * Integer.MIN_VALUE until assigned, like defaultPaymentId and defaultPaymentStatus.
     */
    public int birthYear = Integer.MIN_VALUE;

    /**
     * May be null; the methods below treat null like an empty array.
     */
    public UserReferenceResultPaymentResBean[] paymentList;

    //登録済みクーポン
    public UserReferenceResultCouponResBean[] couponList;

    /**
     * Returns true when at least one entry was deleted; a null or empty paymentList makes no
     * requests and returns false. paymentList itself is not changed, so it still lists the deleted
     * entries afterwards.
     */
    public boolean updateSpPayMethod() throws Exception{
        boolean isUpdate = false;
        String defaultFlgNew = "0";
        MLog.d("#4642 updateSpPayMethod() start");
        if (paymentList != null && paymentList.length > 0) {
            for (UserReferenceResultPaymentResBean paymentResBean : paymentList) {
                MLog.d("#4642 updateSpPayMethod() dump paymentList--- paymentId:" + paymentResBean.paymentId + " payCategory:" + paymentResBean.payCategory + " payMethod:" + paymentResBean.payMethod + " defaultFlg:" + paymentResBean.defaultFlg );
                // Each match is deleted at once inside the loop; if a delete throws, later entries
                // are not examined and no replacement is registered.
                if ("03".equalsIgnoreCase(paymentResBean.payCategory) && "01".equalsIgnoreCase(paymentResBean.payMethod)) {
                    MLog.d("#4642 updateSpPayMethod() delete old sp");
                    if ("1".equals(paymentResBean.defaultFlg)) {
                        // The replacement becomes default if any deleted entry was default;
                        // defaultFlg must be exactly "1".
                        defaultFlgNew = "1";
                    }
                    AccountAction.paymentinfoDeleter(paymentResBean.paymentId);
                    isUpdate = true;
                }
            }
            // Only one replacement is registered, however many entries were deleted.
            if (isUpdate) {
                MLog.d("#4642 updateSpPayMethod() isUpdate:true regist new sp");
                UserPaymentRegisterParamBean registerParamBean = new UserPaymentRegisterParamBean();
                registerParamBean.paymentId = Integer.MIN_VALUE;
                registerParamBean.payCategory = "03";
                registerParamBean.payMethod = "06";
                registerParamBean.defaultFlg = defaultFlgNew;

                MoraHttpController mhc = new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getPaymentRegisterDo(), registerParamBean);
                // The returned bean is not used.
                mhc.getBean(UserPaymentRegisterResBean.class);
            }
        }
        MLog.d("#4642 updateSpPayMethod() end");
        return isUpdate;
    }

    /**
     * Returns an array as long as paymentList, with matching entries packed at the front and null
     * after them, so callers must stop at the first null. Example: three entries where only the
     * second matches give [second, null, null]. A null list gives a zero-length array.
     */
    public UserReferenceResultPaymentResBean[] getRegistedCreditBean() {
        MLog.d("ver_1.0.0:getRegistedCreditBean()");
        int count = 0;
        int paymentSize = 0;
        if (paymentList != null && paymentList.length > 0 ) {
        	paymentSize = paymentList.length;
        }
        UserReferenceResultPaymentResBean[] paymentResBean = new UserReferenceResultPaymentResBean[paymentSize];
        for (int i=0; i < paymentResBean.length; i++ ) {
        	paymentResBean[i] = null;
        }
        for (int i = 0; i < paymentSize; i++) {
        	MLog.d("ver_1.0.0:paymentNo:"+i + " paymentId:" + paymentList[i].paymentId + " payCategory:" + paymentList[i].payCategory + " payMethod:" + paymentList[i].payMethod);
        	if ("01".equalsIgnoreCase(paymentList[i].payCategory)) {
        		if ("01".equalsIgnoreCase(paymentList[i].payMethod)) {
            		paymentResBean[count] = paymentList[i];
            		count++;
        		}
        	}
        }
        return paymentResBean;
    }

    /**
     * 有効期限が過ぎたクーポンを除いた登録済みクーポンの一覧
     */
    public ArrayList<UserReferenceResultCouponResBean> deleteExpiredCoupon() throws Exception {
        // Builds a new list and leaves couponList untouched; order is kept, and a null couponList
        // yields an empty list.
        ArrayList<UserReferenceResultCouponResBean> coupons = new ArrayList<UserReferenceResultCouponResBean>();
        if (couponList != null) {
            for (UserReferenceResultCouponResBean coupon : couponList) {
                if (!Util.isDatePast(coupon.enableTo)) {
                    coupons.add(coupon);
                }
            }
        }
        return coupons;
    }

    /**
     * 指定タイプの登録済みクーポンの一覧
     * @param isUsableOnly true:今使えるもの(有効区分が有効で、有効期間内)だけ
     * @param couponType クーポンタイプ
     */
    public ArrayList<UserReferenceResultCouponResBean> getRegistedCouponBean(boolean isUsableOnly, String couponType) throws Exception {
        ArrayList<UserReferenceResultCouponResBean> coupons = new ArrayList<UserReferenceResultCouponResBean>();
        for (UserReferenceResultCouponResBean coupon : deleteExpiredCoupon()) {
            // couponType must not be null, or this throws NullPointerException; coupons whose type
            // is null never match.
            if (!couponType.equals(coupon.couponType)) {
                continue;
            }
            // With isUsableOnly, a coupon also needs enabled exactly "0" and an enableFrom not in
            // the future; for example, enabled "1" is dropped here but kept when isUsableOnly is
            // false.
            if (isUsableOnly && (!"0".equals(coupon.enabled) || Util.isDateFuture(coupon.enableFrom))) {
                continue;
            }
            coupons.add(coupon);
        }
        return coupons;
    }

    /**
     * 指定タイプの登録済みクーポンがあるか
     */
    public boolean haveCoupon(boolean isUsableOnly, String couponType) throws Exception {
        return !getRegistedCouponBean(isUsableOnly, couponType).isEmpty();
    }

    /**
     * クーポンと共に使う支払情報ID
     * @throws MoraException 登録されていないクーポンの場合
     */
    public int getPaymentIdByCouponId(String couponId) throws Exception {
        if (couponList != null) {
            for (UserReferenceResultCouponResBean coupon : couponList) {
                // Returns the first coupon with this ID, expired or not, and its paymentId may
                // still be Integer.MIN_VALUE. A null couponId throws NullPointerException unless
                // couponList is null or empty.
                if (couponId.equals(coupon.couponId)) {
                    return coupon.paymentId;
                }
            }
        }
        throw new MoraException("coupon not registered couponId:" + couponId);
    }
}
