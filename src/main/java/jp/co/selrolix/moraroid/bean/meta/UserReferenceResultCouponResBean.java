/*
 * One registered coupon from the member lookup, held as public fields set directly.
 */
package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

/**
 * - <br>クーポン情報
 *
 *
 */
public class UserReferenceResultCouponResBean implements BaseBean {

    //クーポンID
    public String couponId;

    //クーポン名
    public String description;

    //有効区分("0":有効)
    public String enabled;

    //対象商品の素材No(空:商品指定なし)
    public String materialNo;

    //使用可能回数
    public int useCount;

    //クーポンと共に使う支払情報ID
    public int paymentId = Integer.MIN_VALUE;

    //クーポンタイプ
    public String couponType;

    //クーポン有効開始日
    public String enableFrom;

    //クーポン有効終了日
    public String enableTo;

    //パッケージURL
    public String packageUrl;

    /**
     * True only when couponType is exactly "14"; a null type gives false because the literal is
     * the receiver.
     */
    public boolean isAuthKey() {
        return "14".equals(couponType);
    }

}
