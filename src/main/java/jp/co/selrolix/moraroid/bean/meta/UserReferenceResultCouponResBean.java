package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

/**
 * - <br>クーポン情報
 *
 *
 */
public class UserReferenceResultCouponResBean implements BaseBean {

    //クーポンタイプ
    public String couponType;

    //クーポン有効開始日
    public String enableFrom;

    //クーポン有効終了日
    public String enableTo;

    //パッケージURL
    public String packageUrl;

    /**
     * True only when couponType is exactly "14"; a null couponType gives false.
     */
    public boolean isAuthKey() {
        return "14".equals(couponType);
    }

}
