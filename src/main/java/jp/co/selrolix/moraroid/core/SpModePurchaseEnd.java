/*
 * Completes a carrier-billed purchase after the payment page reports success. threadOnCreateInit
 * reads the purchase bean and request id from the launch intent and builds the title bar and an
 * empty web view. threadOnCreate then posts that request id to the server's completion endpoint
 * and reports the finished purchase to the measurement component. It then hands the returned
 * download id and wait time to either the Wi-Fi switching flow or the normal download start, and
 * closes itself. threadOnCreate depends on the fields threadOnCreateInit sets, so that order must
 * hold.
 */
package jp.co.selrolix.moraroid.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.appmeasurement.AppMeasurementControl;
import jp.co.selrolix.moraroid.appmeasurement.BeanPurchaseFinish;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseRequestResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseResultResBean;
import jp.co.selrolix.moraroid.bean.meta.SpPurchaseCompleteReqBean;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.PurchaseWiFiConnect;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.webstore.WebStoreAction;
import jp.co.selrolix.moraroid.widget.DialogManager;
import jp.co.selrolix.moratouch.R;

public class SpModePurchaseEnd extends ThreadActivity {

	private static final String INTENTEXTRA_PURCHASE_BEAN			= "intent_purchase_bean";
	private static final String INTENTEXTRA_PURCHASE_REQUEST_ID		= "intent_purchase_request_id";

	private WebView mWebview;
	private TextView mSptv;
	private PurchaseBean mPurchaseBean;
	private int mPurchaseRequestId;

	/**
	 * Packs the bean and request id under the same keys threadOnCreateInit reads back;
	 * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of this screen in
	 * the task instead of stacking another copy.
	 */
	public static void startActivity(Context mContext, PurchaseBean pBean, int purchaseRequestId) {
		MLog.d("#4642 SpModePurchaseEnd startActivity()");
		Intent startIntent = new Intent(mContext, SpModePurchaseEnd.class);
		startIntent.putExtra(INTENTEXTRA_PURCHASE_BEAN, pBean);
		startIntent.putExtra(INTENTEXTRA_PURCHASE_REQUEST_ID, purchaseRequestId);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(startIntent);
	}

	/**
	 * Tablets lock whichever orientation they are in when this runs, for example landscape stays
	 * landscape; phones are always locked to portrait.
	 */
	protected void setScreenOrientation() {
		if (WebStoreAction.isTablet(getApplicationContext())) {
			if (Util.isLandScape(this)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public void threadOnCreateInit() throws Exception {
		MLog.d("#4642 SpModePurchaseEnd threadOnCreateInit()");
		//レイアウトの決定
		setContentView(R.layout.spmode_webview);
		mPurchaseBean = (PurchaseBean) getIntent().getSerializableExtra(INTENTEXTRA_PURCHASE_BEAN);
		// Integer.MIN_VALUE is the fallback when the extra is absent, and that value would then be
		// posted as the purchase request id in threadOnCreate.
		mPurchaseRequestId = this.getIntent().getIntExtra(INTENTEXTRA_PURCHASE_REQUEST_ID, Integer.MIN_VALUE);
		//DOCOMO決済ブラウザWebview
		mWebview = new WebView(this);
		LinearLayout sply = (LinearLayout)findViewById(R.id.spmode_layout);
		// -1 is MATCH_PARENT for both width and height, so the web view fills the layout.
		sply.addView(mWebview, -1, -1);
		//タイトルバー
		mSptv = (TextView)findViewById(R.id.Title_Name);
		mSptv.setText("spモード決済");

		FrameLayout closeBtn = (FrameLayout) findViewById(R.id.inbrowser_closebtn);
		closeBtn.setOnClickListener(closeClickListener);
	}

	public void threadOnCreate() throws Exception {
		MLog.d("#4642 SpModePurchaseEnd threadOnCreate()");

		MLog.d("#4642 SpModePurchaseEnd OpenIDPostProcessingDo call");
		//spモード決済完了通知API
		SpPurchaseCompleteReqBean spCompleteReqBean = new SpPurchaseCompleteReqBean();
		spCompleteReqBean.purchaseRequestId = mPurchaseRequestId;
		MoraHttpController moraHttpController = new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getSPmodePurchaseCompleteDo(), spCompleteReqBean);
		// This single response supplies both the purchase id for measurement and the downloadUrlId
		// and waitTime used to start the download below.
		PurchaseRequestResBean spModeCompleteResBean = moraHttpController.getBean(PurchaseRequestResBean.class);

		BeanPurchaseFinish mBeanPurchaseFinish = new BeanPurchaseFinish();
		mBeanPurchaseFinish.setParmFromPurchaseBean(mPurchaseBean);
	    // Only the first entry of resultList is read, cast to PurchaseResultResBean; an empty list
	    // throws here, so no measurement or download starts.
	    mBeanPurchaseFinish.setPurchaseId(((PurchaseResultResBean) spModeCompleteResBean.resultList[0]).purchaseId);

	    //▼▼▼▼▼▼ 購入完了時計測　▼▼▼▼▼▼
	    AppMeasurementControl mAppMeasurementControl = new AppMeasurementControl(this);
	    //初期値セット
	    mAppMeasurementControl.setDefult();
	    //画面名を指定
	    mAppMeasurementControl.setScreenName("/appdownload");
	    mAppMeasurementControl.setSiteSection("/appdownload");
	    mAppMeasurementControl.setSiteSubSection("/appdownload");
	    //AppMeasurementControlに各パラメータを渡す
	    mAppMeasurementControl.setArtistName(mBeanPurchaseFinish.getArtistName());
	    mAppMeasurementControl.setMaterialNo(String.valueOf(mBeanPurchaseFinish.getMaterialNo()));
	    mAppMeasurementControl.setPrice(String.valueOf(mBeanPurchaseFinish.getPrice()));
	    mAppMeasurementControl.setPurchaseId(String.valueOf(mBeanPurchaseFinish.getPurchaseId()));
	    //購入完了時計測情報を送信する
	    mAppMeasurementControl.sendPurchaseFinish();
	    //▲▲▲▲▲▲ 購入完了時計測　▲▲▲▲▲▲

	    //タブレットの場合はCartIDCookieを消す
		if(WebStoreAction.isTablet(getApplicationContext())) {
			WebStoreAction.removeCartIDCookie(this);
		}

		// The purchase bean's Wi-Fi-to-3G flag picks the download route; both routes receive the
		// same download id and wait time from the completion response.
		if(mPurchaseBean.getIsConnectWiFiTo3G()) {
			MLog.d("#4642 SpModePurchaseEnd PurchaseWiFiConnect call");
			//ソフトWi-Fi起動に伴うURLDownloadのコール
			PurchaseWiFiConnect.startActivity(StaticInfo.getBaseActivity(), spModeCompleteResBean.downloadUrlId, spModeCompleteResBean.waitTime, true);
		} else {
			MLog.d("#4642 SpModePurchaseEnd DownloadUtils.startDownload() call");
			//URLDownloadのコール
			DownloadUtils.startDownload(StaticInfo.getBaseActivity(), spModeCompleteResBean.downloadUrlId, spModeCompleteResBean.waitTime, null);
		}
		// Reached only when every step above succeeded; an exception thrown earlier skips it.
		finish();
	}

	public void threadFinishListener() throws Exception {
		MLog.d("#4642 SpModePurchaseEnd threadFinishListener()");
	}

	public void customOnResume() throws Exception {
		MLog.d("#4642 SpModePurchaseEnd customOnResume()");
		unsetConnectRecv();
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * Closes any waiting dialog first so it does not stay over the error notice, which uses the
	 * completion-failure message.
	 */
	public void doException(Exception e) {
		MLog.d("#4642 SpModePurchaseEnd doException()");
		MLog.e("ErrMsg1:" + e.getMessage() + "\n", e);
		DialogManager.closeWaittingDialog(this);
		showErrDialogNoticeFinish(getString(R.string.ERR_MSG_SP_MODE_PURCHASE_COMPLETE_DO_ERROR),e);
	}

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
    	@Override
		public void onClick(View v) {
			SpModePurchaseEnd.this.finish();
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}


}
