/*
 * Carries the response bean whose result code caused a failure, together with a message, so that
 * callers can read getResultCode() after catching it.
 */
package jp.co.selrolix.moraroid.net;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;
import jp.co.selrolix.moraroid.core.MoraException;

public final class MAPFException extends MoraException
{
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 8670530971327532325L;

    public MAPFException(BaseResBean bean, String errMsg)
    {
        super(errMsg);
        resBean = bean;
    }

    private BaseResBean resBean;

    public String getResultCode()
    {
        return resBean.resultCode;
    }

    public BaseResBean getBaseResBean()
    {
        return resBean;
    }
}
