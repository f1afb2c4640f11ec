/*
 * Result of a membership withdrawal request; adds no fields to BaseResBean.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * - 退会結果クラス
 *
 *
 */
public class UnsubscribeResBean extends BaseResBean {

    private static final long serialVersionUID = 1786666826933562415L;

}
