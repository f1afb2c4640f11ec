/*
 * A main-looper Handler that continues a purchase from a message. A message whose what is -1
 * carries an exception passed to the base activity's doException, while a SigninResBean response
 * starts a MoraThread. Its run step optionally fetches coupon reference data by POST into a field,
 * and finishSyncMainThread then opens PurchaseStoreWebView or shows the auth-key coupon caution,
 * depending on whether that data covers the package URL. Every call ends with notifyAll on this
 * handler, so threads waiting on it wake whatever the outcome.
 */
package jp.co.selrolix.moraroid.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.Serializable;

import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.meta.CouponReferenceParamBean;
import jp.co.selrolix.moraroid.bean.meta.CouponReferenceResBean;
import jp.co.selrolix.moraroid.bean.meta.SigninResBean;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;

public class PurchaseHandler extends Handler implements Serializable{

	private PurchaseBean mPurchaseBean;
	private CouponReferenceResBean mCouponReferenceResBean;
	
	public PurchaseHandler(PurchaseBean aPurchaseBean) {
		super(Looper.getMainLooper());
		mPurchaseBean = aPurchaseBean;
	}
	
	@Override
	public void handleMessage(Message msg) {
		MLog.iStart("PurchaseHanlder.handleMessage, start");
		// Fetched once and used by all three error paths.
		MoraHandlerListener listener = StaticInfo.getBaseActivity();
		try{
			switch(msg.what){
			case -1:
				//exception
				listener.doException((Exception)msg.obj);
				break;
			default:
				//response
				if(msg.obj instanceof SigninResBean){
					SigninResBean res		= (SigninResBean)msg.obj;
					// Both values are only logged in finishSyncMainThread.
					final String payCat		= res.defaultPayCategory;
					final String payMethod	= res.defaultPayMethod;

					// run stores the response in mCouponReferenceResBean and returns either null
					// or the caught exception; finishSyncMainThread branches on that return value
					// and then reads the field.
					MoraThread thread = new MoraThread(StaticInfo.getBaseActivity());
					thread.start(new MoraThreadListener(){
						@Override
						public Object run() throws Exception {
							//call coupon
							MLog.d("PurchaseHandler.handleMessage run()");
							
							try{
								// When no coupon call is needed, run returns null and the purchase
								// page opens directly.
								if(mPurchaseBean.isCallCoupon()){
									CouponReferenceParamBean beanReq	= new CouponReferenceParamBean();
									MoraHttpController ctrl	= new MoraHttpController(Http.Method.POST,Property.getMapfServer(),Property.getCouponReferenceDo(),beanReq);
									mCouponReferenceResBean = ctrl.getBean(CouponReferenceResBean.class);
								}
							} catch (Exception e){
								MLog.e("PurchaseHandler.handleMessage run() error:" + e.getMessage());
								return e;
							}
							return null;
						}

						@Override
						public void finishSyncMainThread(Object obj) throws Exception {
							MLog.d("PurchaseHandler.handleMessage finishSyncMainThread()");
							if(obj == null){
								//ok
								MLog.d("PurchaseHandler.handleMessage defaultPayCategory:" + payCat);
								MLog.d("PurchaseHandler.handleMessage defaultPayMethod:" + payMethod);
								if(mPurchaseBean.isCallCoupon()){
									if(mCouponReferenceResBean.haveAuthCoupon(mPurchaseBean.getPackageUrl())){
										//購入
										PurchaseStoreWebView.startActivity(StaticInfo.getBaseActivity(), mPurchaseBean);
									}else{
										//クーポンチェック
										StaticInfo.getBaseActivity().showAuthKeyCouponCaution();
									}
								}else{
									//購入
									PurchaseStoreWebView.startActivity(StaticInfo.getBaseActivity(), mPurchaseBean);
								}
							}else if(obj instanceof Exception){
								//error
								MLog.e("handleMessage",(Exception)obj);
								listener.doException((Exception)obj);
							}
						}
					});
				}
			}
		}catch (Exception e){
			MLog.e("PurchaseHanlder.handleMessage",e);
			listener.doException(e);
		}finally{
			// notifyAll must hold this object's monitor, or it throws
			// IllegalMonitorStateException; being in finally, it also runs after an exception.
			synchronized (this) {
				notifyAll();
			}
			MLog.iEnd("PurchaseHanlder.handleMessage, end");
		}
	}
}
