/*
 * Runs the au carrier-billing purchase inside an embedded WebView and, once payment is confirmed,
 * hands the purchase to the download flow and finishes. startActivity passes the purchase and
 * sign-in beans through the intent. customOnCreate then either starts an OpenID login, when
 * defaultPaymentStatus is non-zero, by auto-posting a generated form, or goes straight to
 * thePurchaseMode. customOnResume reads two result strings from Property: an OpenID result drives
 * OpenIDPostSystem, which calls thePurchaseMode on success, and a user-authorization result drives
 * runAuthNSoldSystem. Each server call runs on a MoraThread that the caller joins, with the
 * response and any exception passed back through the thredParam_ fields, and runDownloadSystem is
 * the common end point.
 */
package jp.co.selrolix.moraroid.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import jp.co.selrolix.moraroid.activity.account.AccountAction;
import jp.co.selrolix.moraroid.activity.account.AuAuthLauncher;
import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.appmeasurement.BeanPurchaseFinish;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.meta.AuthorySoldReqBean;
import jp.co.selrolix.moraroid.bean.meta.OpenIDAuthRequestParamBean;
import jp.co.selrolix.moraroid.bean.meta.OpenIDPostProcessingReqBean;
import jp.co.selrolix.moraroid.bean.meta.OpenIDPostProcessingResBean;
import jp.co.selrolix.moraroid.bean.meta.OpenIDPreProcessingReqBean;
import jp.co.selrolix.moraroid.bean.meta.OpenIDPreProcessingResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseRequestResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseResultResBean;
import jp.co.selrolix.moraroid.bean.meta.SigninResBean;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.webstore.WebStoreAction;
import jp.co.selrolix.moraroid.widget.DialogManager;
import jp.co.selrolix.moratouch.R;

public class AuPurchaseWebView extends MoraActivity {

    /**
     * Matched by substring against the URL of a failed load in the OpenID stage; a hit hands that
     * URL to AuAuthLauncher instead of showing an error.
     */
    private static String AU_PAYMENT_MEMBER_OPENID_AUTH_URL = "http://client.musicstore.example/auth_Redirect?cpid=KDDI";
    /**
     * Matched by substring in the purchase stage, both on load errors and when a page starts
     * loading; a hit means the user-authorization step has reached this return address.
     */
    private static String AU_PAYMENT_MEMBER_USER_AUTH_URL ="http://client.musicstore.example/career_Purchase?cpid=KDDI";

    /**
     * Set by runDownloadSystem before the download starts; onPageStarted checks it so that a late
     * redirect does not launch AuAuthLauncher after the purchase has already been handed to the
     * download.
     */
    private boolean callRunDownloadSystem = false;

    private WebView webview;
    private SigninResBean mSigninResBean;
    private PurchaseBean mPurchaseBean;
    private PurchaseRequestResBean mPurchaseRequestResBean;

    /**
     * Written by the pre-processing worker in customOnCreate and read later in customOnResume,
     * where its sessionId is sent with the OpenID post-processing request.
     */
    private OpenIDPreProcessingResBean opPreRes;

    /**
     * Hand-off fields between the main flow and MoraThread workers. Anonymous listeners cannot
     * assign outer locals, so each worker stores its result or caught exception here and the
     * caller reads them after join. Each call site resets the fields it uses before starting a
     * worker, so a stale exception from an earlier step is not rethrown.
     */
    private Exception thredParam_exception;
    private PurchaseRequestResBean thredParam_asResBean;
    private OpenIDPostProcessingReqBean thredParam_opPostBean;
    private OpenIDPostProcessingResBean thredParam_opPostRes;

    private final static String INTENTEXTRA_SIGNIN_RES_BEAN = "intent_signin_res_bean";
    private final static String INTENTEXTRA_PURCHASE_BEAN = "intent_purchase_bean";

    /**
     * Attached to every waiting dialog in this class. It returns true for every key, so the back
     * key cannot dismiss the dialog while a request or page load is in progress; a back press is
     * only logged.
     */
    private DialogInterface.OnKeyListener auPurchaseDialogKeyListener =
    		new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                MLog.i("-----!!!----> Waitting Dialog OnKeyEvent !!!");
            }
            return true;
        }
    };



    /**
     * Passes both beans as serializable extras. CLEAR_TOP clears activities above an existing
     * instance; the restart paths in OpenIDPostSystem and thePurchaseMode call this with
     * defaultPaymentStatus set to 1, which reruns the flow through the OpenID branch.
     */
    public static void startActivity(Context context, PurchaseBean _pBean, SigninResBean _sBean) {

        Intent intent = new Intent(context, AuPurchaseWebView.class);
        intent.putExtra(INTENTEXTRA_SIGNIN_RES_BEAN, _sBean);
        intent.putExtra(INTENTEXTRA_PURCHASE_BEAN, _pBean);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void setScreenOrientation() {
        if (WebStoreAction.isTablet(getApplicationContext())) {
            if (Util.isLandScape(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void customOnCreate() throws Exception {

		// The WebView is created in code and added to the layout's webviewFrame container rather
		// than declared in the layout.
		webview = new WebView(this);
        setContentView(R.layout.aupurchase_webview);

        RelativeLayout frameLayout = (RelativeLayout)findViewById(R.id.webviewFrame);

        frameLayout.addView(webview, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout btnClose = (FrameLayout)findViewById(R.id.inbrowser_closebtn);
        btnClose.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			finish();
    		}
    	});

    	// Closed by a chrome client once a page reports full progress, by onPause, or on the
    	// pre-processing error path.
    	DialogManager.showWaittingDialog("auかんたん決済開始中...", this, auPurchaseDialogKeyListener);

		//******************************
		// Reset WebView Param
		Property.setOpenIDAuthResultParam("");
		Property.setUserAuthResultParam("");

		//******************************
		// Act Param Read
        mSigninResBean = (SigninResBean) getIntent().getSerializableExtra(INTENTEXTRA_SIGNIN_RES_BEAN);
        mPurchaseBean = (PurchaseBean) getIntent().getSerializableExtra(INTENTEXTRA_PURCHASE_BEAN);

        //******************************
        // setWebViewSetting
        String ua = webview.getSettings().getUserAgentString();
        // Appends the app's own marker to the WebView's default user agent, so the payment pages
        // receive both.
        webview.getSettings().setUserAgentString(ua + AndroidUtil.getMoraUAStr());
        MLog.d("setWebViewSetting() UA:"+webview.getSettings().getUserAgentString());

        // JavaScript must be enabled because the generated OpenID page submits its form from its
        // onLoad handler.
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setJavaScriptEnabled(true);

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);
                Util.L("**********************PROGRESS CHANGED: "+newProgress);
                // Closes the waiting dialog once a page finishes loading; thePurchaseMode later
                // installs its own chrome client with the same rule.
                if (newProgress >= 100) {
                	DialogManager.closeWaittingDialog(AuPurchaseWebView.this);
                }
            }
         });

        // Not yet registered for au easy payment: authenticate via OpenID first
        if (mSigninResBean.defaultPaymentStatus != 0) {

            // payCategory and payMethod are both "03", the same pair that OpenIDPostSystem sends
            // with the post-processing request.
            final OpenIDPreProcessingReqBean opPreBean = new OpenIDPreProcessingReqBean();
            opPreBean.payCategory = "03";
            opPreBean.payMethod = "03";

            //******************************
            // システムAuth
            if (!WebStoreAction.isTablet(getApplicationContext())) {
                // On phones only, signs in again with the mail address and password stored in
                // TableAccount for this mora user before the OpenID request. A failure here is
                // rethrown out of customOnCreate rather than handled on this screen.
                thredParam_exception = null;
                MoraThread threadSignIn = new MoraThread(this);
                threadSignIn.start(new MoraThreadListener() {
                    public Object run() throws Exception {
                        try {

                            MLog.d("MoraThread:AccountAction.signInAutoGetToken()");
                            String _mailAdd = TableAccount.getMailAddress(mSigninResBean.moraUserId);
                            String _password = TableAccount.getPassword(mSigninResBean.moraUserId);
                            AccountAction.signInAutoGetToken(_mailAdd, _password);

                        } catch (Exception e) {
                        	thredParam_exception = e;
                        }
                        return null;
                    }

                    public void finishSyncMainThread(Object userData) throws Exception {
                    }
                });
                try {
                    // The stored exception is only checked after join, so this relies on join
                    // returning once run has finished; an exception thrown by join itself is
                    // swallowed.
                    threadSignIn.join();
                } catch (Exception e) {
                }
                if (thredParam_exception != null) {
                    throw thredParam_exception;
                }
            }

            Util.L("au__9");


            // Asks the server to prepare the OpenID request. Any failure, whether thrown by the
            // worker or rethrown below, closes the waiting dialog and goes to doException, and
            // customOnCreate stops there.
            try {
                thredParam_exception = null;
                MoraThread thread = new MoraThread(this);
                thread.start(new MoraThreadListener() {
                    public Object run() throws Exception {
                        try {
                            MLog.d("MoraThread:openIDPreProcessingDo()");
                            MoraHttpController moraHttpController = new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getOpenIDPreProcessingDo(), opPreBean);
                            opPreRes = moraHttpController.getBean(OpenIDPreProcessingResBean.class);
                        } catch (Exception e) {
                            thredParam_exception = e;
                        }
                        return null;
                    }

                    public void finishSyncMainThread(Object userData) throws Exception {
                    }
                });
                try {
                    thread.join();
                } catch (Exception e) {
                }
                if (thredParam_exception != null) {
                    throw thredParam_exception;
                }
            } catch (Exception e) {
            	DialogManager.closeWaittingDialog(this);
            	MAPFException openPreErr = (e instanceof MAPFException) ? (MAPFException) e : null;
                int openPreErrKind = (openPreErr != null) ? ResultCode.getKind(openPreErr.getResultCode()) : 0;
                doException(e);
                return;
            }

   			Util.L("au__10"+opPreRes.resultCode);

            // SM0315000 is the only code treated as success; any other code is reported through
            // doException as an MAPFException that carries the response.
            if (opPreRes.resultCode.equalsIgnoreCase("SM0315000") == false) {
            	doException(new MAPFException(opPreRes, opPreRes.resultCode));
                return;
            }

            String openIDauthParams = "";
            // Each parameter becomes a hidden form input. Only the value is URL-encoded, so a
            // value "a b" is written as "a+b", while the name and requestUri go into the HTML
            // unchanged. An empty params array yields a form with no inputs.
            for (int ii = 0; ii < opPreRes.params.length; ii++) {
            	openIDauthParams += "<input type=\"hidden\" name=\"" +
            		opPreRes.params[ii].name + "\" value=\"" +
            		URLEncoder.encode(opPreRes.params[ii].value) + "\" size=\"80\" style=\"display:none\"> ";
            }

   			Util.L("au__11");

            // The page posts itself to requestUri as soon as it loads, turning the server-provided
            // parameters into a browser POST inside the WebView.
            String openIDauthContents = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">" +
            	"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><title>OpenID Authentication Request...</title></head>" +
            	"<body onLoad=\"document.forms[0].submit();\"><form enctype=\"application/x-www-form-urlencoded\" id=\"openid_message\" method=\"post\" action=\"" +
            	opPreRes.requestUri + "\" accept-charset=\"utf-8\"> " + openIDauthParams + "</form></body> </html>";

   			Util.L("au__12"+openIDauthContents);


   			// This client stays in place for the whole OpenID stage; thePurchaseMode replaces it
   			// once purchasing begins.
   			webview.setWebViewClient(new WebViewClient(){
                @Override
                public void onReceivedError(WebView view,int errorCode, String description, String failingUrl){
                    // エラーページを表示させない
                	view.loadUrl("about:blank");
                	view.stopLoading();
                    Util.L("openIDauthContents Error:"+errorCode+" /description: "+description+" / failingUrl:"+failingUrl);

                    // A failure on the OpenID return address is not reported. Instead, its full
                    // URL, query string included, is passed to AuAuthLauncher as
                    // "_AU_URI_ALLPATH".
                    if (failingUrl.indexOf(AU_PAYMENT_MEMBER_OPENID_AUTH_URL) > -1) {

						Intent intent = new Intent(AuPurchaseWebView.this, AuAuthLauncher.class);
						intent.putExtra("_AU_URI_ALLPATH", failingUrl);
						startActivity(intent);

                    }else if( (failingUrl.indexOf("Control-auoneidSetting") > -1) ){

                        // Steps back off the failed page, then hands the URL to another app
                        // through ACTION_VIEW; that app is started only when
                        // AndroidUtil.checkStartIntent returns true for the intent.
                        view.goBack();
                        Util.L("auoneidSetting start---");

                        String auoneUri = failingUrl;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(auoneUri));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (AndroidUtil.checkStartIntent(getApplicationContext(), intent, 1) == true) {
                            startActivity(intent);

                            Util.L("auoneidSetting end---");
                        }
                    }else{
                        // Any other load error shows its code and description, and dismissing the
                        // dialog finishes the activity.
                        DialogManager.showExceptionDialog(AuPurchaseWebView.this, "ERROR CODE:"+errorCode,
                        		description, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	finish();
                            }
                        });
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url){
                    MLog.d("AuPurchaseWebView shouldOverrideUrlLoading-1 url:" + url );
                    boolean ret = false;
                    // The three custom schemes are never loaded in the WebView. The URL is opened
                    // by whichever app resolves it, ignored when none does, and true is returned
                    // to consume it.
                    if (url.startsWith("control-auoneidsetting://") || url.startsWith("ast-servicestart://") || url.startsWith("auonemkt://")) {
                    	/*
                    	** For auoneid utilize
                        ** (check if any custom URI scheme is installed on the device)
                        */
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if(intent.resolveActivity(getPackageManager()) != null) {
                        	view.getContext().startActivity(intent);
                        }
                        ret = true;
                    }else{
                    	// For ordinary URLs the result of super is discarded and false is
                    	// returned, so the WebView loads the page itself.
                    	super.shouldOverrideUrlLoading(view, url);
                    }
                    return ret;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Util.L("*** AU URL FINISHED:"+url);
                }

            });
   			webview.clearHistory();
			webview.loadData(openIDauthContents, "text/html", "UTF-8" );
			webview.getSettings().setBuiltInZoomControls(false);

        }else {	//auカンタン決済登録済み

   			Util.L("au__16");

            // Users already registered for the payment skip OpenID and go straight to the purchase
            // request.
            thePurchaseMode();

        }

        Util.L("au__17");
    }


    @Override
    public void customOnResume() throws Exception {

        // Re-read on every resume. mPurchaseRequestResBean and opPreRes do not come from the
        // intent, so they hold whatever earlier steps in this instance stored.
        mSigninResBean = (SigninResBean) getIntent().getSerializableExtra(INTENTEXTRA_SIGNIN_RES_BEAN);
        mPurchaseBean = (PurchaseBean) getIntent().getSerializableExtra(INTENTEXTRA_PURCHASE_BEAN);


		// An OpenID result stored in Property drives OpenIDPostSystem, using the pre-processing
		// response from customOnCreate. The result is cleared afterwards so that another resume
		// does not post it again; if parsing inside OpenIDPostSystem throws, the clear is skipped.
		String AUTH_param = Property.getOpenIDAuthResultParam();
		if(AUTH_param != null && AUTH_param != ""){
        	//**********************************
			//
			// system FOR OpenIDAuthorization
			//
			Util.L("authParam -----1");
			Util.L("authParam -----2");

	    	 //*******************************************
			Util.L("authParam -----4");
			OpenIDPostSystem(opPreRes,AUTH_param);

			Util.L("authParam -----5:"+opPreRes.sessionId);
			Property.setOpenIDAuthResultParam("");
			Util.L("authParam -----6");

		}


        String userAuth_param ="";
        userAuth_param = Property.getUserAuthResultParam();
        Util.L("userAuth system　**1"+userAuth_param);
		// A user-authorization result finishes the purchase. It needs mPurchaseRequestResBean from
		// thePurchaseMode in this instance, whose purchaseRequestId is sent along with the
		// returned transaction ID and result code.
		if(userAuth_param != null && userAuth_param != ""){
       //**********************************
			//
			// system FOR UserAuthorization
			//
    	    //*******************************************
			DialogManager.showWaittingDialog("ダウンロード準備中...", this, auPurchaseDialogKeyListener);

			Util.L("userAuth system　**2");

			// Parses "name=value" pairs split on "&" and at the first "=". For example,
			// "transactionId=T1&X-ResultCd=OK" sets transactionId to "T1" and xResultCd to "OK".
			// Names are matched ignoring case, other names are ignored, a repeated name keeps its
			// last value, values are not decoded, and a piece with no "=" makes substring throw.
			String[] _filter = userAuth_param.split("&");

			AuthorySoldReqBean asrb = new AuthorySoldReqBean();
			asrb.purchaseRequestId = mPurchaseRequestResBean.purchaseRequestId;

			Util.L("userAuth system　**3:"+asrb.purchaseRequestId);

			for (int f=0; f<_filter.length; f++) {
				int cntF = _filter[f].indexOf("=");
				String[] setF = new String[2];
				setF[0] = _filter[f].substring(0, cntF);
				setF[1] = _filter[f].substring(cntF +1);
				if(	setF[0].equalsIgnoreCase("transactionId")){
					asrb.transactionId = setF[1];
				}else if (setF[0].equalsIgnoreCase("X-ResultCd")) {
					asrb.xResultCd = setF[1];
				}
			}
			Util.L("userAuth system　**4:"+asrb.transactionId+"/"+asrb.xResultCd);
			Util.L("userAuth system　**5"+mPurchaseRequestResBean.transactionId);
			Util.L("userAuth system　**6"+mPurchaseBean.getSourceMaterialNo());


			runAuthNSoldSystem(asrb);
			// Cleared only after runAuthNSoldSystem returns, so an exception escaping it leaves
			// the result in place.
			Property.setUserAuthResultParam("");
			Util.L("userAuth system　**7");
		}
    }

    @Override
    protected void onPause() {
    	// Keeps the waiting dialog from outliving the visible screen, for example when
    	// AuAuthLauncher or another app is started on top.
    	DialogManager.closeWaittingDialog(this);
		super.onPause();
    }


    /**
     * Returning false from both menu callbacks leaves this screen without an options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retStatus = false;
        // 該当キーが押されたか判断
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        	if (webview.canGoBack()){
        		webview.goBack();
        	}
        }else{
        	retStatus = super.onKeyDown(keyCode, event);
        }
        return retStatus;
    }



    /**
     * Completes the OpenID login from the returned parameter string and, on success, starts the
     * purchase. opPreResB supplies the sessionId that ties this request to the pre-processing
     * step.
     */
    public void OpenIDPostSystem(OpenIDPreProcessingResBean opPreResB, String authParam) throws Exception{

		//*** OpenIDPostProcessingDo
    	Util.L("OpenIDPostSystem start ---- 1");

		OpenIDPostProcessingReqBean opPostBean = new OpenIDPostProcessingReqBean();
		opPostBean.payCategory = "03";
		opPostBean.payMethod = "03";
		opPostBean.sessionId = opPreResB.sessionId;


		// Every "name=value" piece is kept in order as a request parameter, duplicates included,
		// and values are forwarded exactly as received. A piece with no "=" makes substring throw
		// before any request is sent.
		String[] _filter = authParam.split("&");
		opPostBean.params = new OpenIDAuthRequestParamBean[_filter.length];

		for (int f=0; f<_filter.length; f++) {
			int cntF = _filter[f].indexOf("=");

			String[] setF = new String[2];
			setF[0] = _filter[f].substring(0, cntF);
			setF[1] = _filter[f].substring(cntF +1);

			opPostBean.params[f] = new OpenIDAuthRequestParamBean();
			opPostBean.params[f].name  = setF[0];
			opPostBean.params[f].value = setF[1];
		}
		for (int j=0; j<opPostBean.params.length; j++) {
			Util.L("OpenIDPostSystem params : ["+j+"]"+opPostBean.params[j].name + "/" + opPostBean.params[j].value);
		}
		//*****************************************************
		//
		// OpenIDPostProcessingDo
		//
		try {
			thredParam_opPostRes = null;
			// The request bean is passed to the worker through a field, and the response comes
			// back the same way.
			thredParam_opPostBean = opPostBean;

			thredParam_exception = null;
			MoraThread thread = new MoraThread(this);
			thread.start(new MoraThreadListener() {
			public Object run() throws Exception {
			    try {
			        MLog.d("MoraThread:openIDPostProcessingDo()");
			        MoraHttpController moraHttpController = new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getOpenIDPostProcessingDo(), thredParam_opPostBean);
			        thredParam_opPostRes = moraHttpController.getBean(OpenIDPostProcessingResBean.class);
			    } catch (Exception e) {
					thredParam_exception = e;
			    }
			    return null;
			}
			public void finishSyncMainThread(Object userData) throws Exception {
			}
			});
			try {
			    thread.join();
			} catch (Exception e) {
			}
			if (thredParam_exception != null) {
			    throw thredParam_exception;
			}
			OpenIDPostProcessingResBean opPostRes = thredParam_opPostRes;
			Util.L("OpenIDPostSystem start ---- 3");
			// Success needs both the SM0316000 result code and an openid.mode parameter equal to
			// id_res, compared ignoring case. For example, openid.mode=cancel with SM0316000 is
			// still reported as an error.
			if (opPostRes.resultCode.equalsIgnoreCase("SM0316000")) {

				boolean allowPurchase = false;
				for (int oi=0; oi<opPostBean.params.length; oi++) {
					if( opPostBean.params[oi].name.equalsIgnoreCase("openid.mode") ){
						if( opPostBean.params[oi].value.equalsIgnoreCase("id_res") ){
							allowPurchase = true;
						}
					}
				}
				Util.L("OpenIDPostSystem start ---- 4:"+allowPurchase);
				if (allowPurchase) {

					//「決済ＯＫの場合」の人は商品ダウンロードへ
					thePurchaseMode();

				} else {
				    doException(new MAPFException(opPostRes, opPostRes.resultCode));
				}
				Util.L("OpenIDPostSystem start ---- 5");
			} else {
				Util.L("OpenIDPostSystem start ---- 6:"+opPostRes.resultCode);
			    doException(new MAPFException(opPostRes, opPostRes.resultCode));
			}

		} catch (Exception e) {
			Util.L("OpenID Post System Error:"+e.getMessage());
			MAPFException openPostErr = (e instanceof MAPFException) ? (MAPFException) e : null;
            int openPostErrKind = (openPostErr != null) ? ResultCode.getKind(openPostErr.getResultCode()) : 0;

        	// These three error kinds get a generic system-error message instead of doException.
        	// Dismissing it restarts this screen with defaultPaymentStatus 1, so the OpenID flow
        	// runs again from the pre-processing step.
        	if(openPostErrKind == 3104 ||
        	   openPostErrKind == 1061210 ||
        	   openPostErrKind == 1071210){
        		String errMsg = getErrString(getString(R.string.ERR_MSG_SYSTEM_INTERNAL), e);
        		DialogManager.showExceptionDialog(this, null, errMsg,
        			new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int whichButton) {
        					dialog.cancel();

        					mSigninResBean.defaultPaymentStatus = 1;
        					AuPurchaseWebView.startActivity(AuPurchaseWebView.this, mPurchaseBean, mSigninResBean);

        				}
        			});
		   	}else{
			    doException(e);
		   	}
		}
    	Util.L("OpenIDPostSystem start ---- 7");
    }

	/**
	 * Sends the purchase request and branches on its result code: SM0306001 sends the user to a
	 * browser authorization step, and SM0306000 goes straight to download. Result codes other than
	 * these two take neither branch.
	 */
	private void thePurchaseMode() throws Exception{
        try {

	        MLog.d("AuPurchaseWebView.thePurchaseMode, purchase-1");
	        thredParam_exception = null;
	        MoraThread thread = new MoraThread(this);
	        thread.start(new MoraThreadListener() {
	        public Object run() throws Exception {
	            try {
	                MLog.d("MoraThread:DownloadUtils.sendPurchaseRequest()");
	                mPurchaseRequestResBean = DownloadUtils.sendPurchaseRequest(mPurchaseBean);
	            } catch (Exception e) {
	                thredParam_exception = e;
	            }
	            return null;
	        }
	        public void finishSyncMainThread(Object userData) throws Exception {
	        }
	        });
	        try {
	            thread.join();
	        } catch (Exception e) {
	        }
	        if (thredParam_exception != null) {
	            throw thredParam_exception;
	        }

            MLog.d("PurchaseHanlder.handleMessage, response, resultCode = " + mPurchaseRequestResBean.resultCode);
            MLog.d("PurchaseHanlder.handleMessage, response, cpArbParam = " + mPurchaseRequestResBean.cpArbParam);

        	MLog.d("AuPurchaseWebView.thePurchaseMode, purchase-2");

            // The authorization page is opened at requestUri with the URL-encoded transactionId
            // appended after "&", which assumes requestUri already carries a query string.
            if (mPurchaseRequestResBean.resultCode.equalsIgnoreCase("SM0306001")) {

        		//**************************
                // userAuth system

                String testUserAuthStr = mPurchaseRequestResBean.requestUri +
                	"&transactionId="+URLEncoder.encode(mPurchaseRequestResBean.transactionId);


            	// Replaces the OpenID-stage client, so from here on the user-authorization return
            	// address is also detected in onPageStarted.
            	webview.setWebViewClient(new WebViewClient(){
                    @Override
                    public void onReceivedError(WebView view,int errorCode, String description, String failingUrl){
                        // エラーページを表示させない

                    	MLog.d("AuPurchaseWebView.thePurchaseMode.onReceivedError, errorCode = " + errorCode
                        		+ ", description = " + description + ", failingUrl = " + failingUrl);


                		view.loadUrl("about:blank");
                		view.stopLoading();

                        // Failures on the user-authorization return address produce no dialog here
                        // and are left to onPageStarted.
                        if (failingUrl.indexOf(AU_PAYMENT_MEMBER_USER_AUTH_URL) == -1) {
	                        if( (failingUrl.indexOf("Control-auoneidSetting") > -1) ){

		                    	MLog.d("AuPurchaseWebView.thePurchaseMode, auoneid setting");

	                            // Steps back off the failed page and opens the URL in another app,
	                            // but only when AndroidUtil.checkStartIntent returns true for the
	                            // intent.
	                            view.goBack();

	                            String auoneUri = failingUrl;
	                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(auoneUri));
	                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                            if (AndroidUtil.checkStartIntent(getApplicationContext(), intent, 1) == true) {
	                                startActivity(intent);
	                            }

	                    	}else{

	                            DialogManager.showExceptionDialog(AuPurchaseWebView.this, "ERROR CODE:"+errorCode,
	                            		description, new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int whichButton) {
	                                    finish();
	                                }
	                            });
	                    	}
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url){
                        MLog.d("AuPurchaseWebView shouldOverrideUrlLoading-2 url:" + url );
                        // Unlike the OpenID stage, this client loads every ordinary URL itself,
                        // clears the history and returns true in all cases. Custom-scheme URLs go
                        // to another app when one resolves them.
                        if (url.startsWith("control-auoneidsetting://") || url.startsWith("ast-servicestart://") || url.startsWith("auonemkt://")) {
                        	/*
                            ** (check if any custom URI scheme is installed on the device)
                            */
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if(intent.resolveActivity(getPackageManager()) != null) {
                            	view.getContext().startActivity(intent);
                            }
                        }else{

                            view.loadUrl(url);
                            webview.clearHistory();
                        }

                        boolean ret = true;
                        return ret;
                    }
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                    }

                    @Override
                	public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                		super.onPageStarted(view, url, favicon);

                		// A URL that fails to parse leaves auUri null, and then only the substring
                		// check applies.
                		URI auUri = null;
                	    try {
                	    	auUri = new URI(url);
    					} catch (URISyntaxException e) {
    					}

                        // Reaching a mora-scheme URL or the user-authorization return address ends
                        // the browser step. The page is blanked and the full URL goes to
                        // AuAuthLauncher in a new task, unless runDownloadSystem has already run.
                        if ( (auUri != null && "mora".equalsIgnoreCase(auUri.getScheme())) ||
                        	url.indexOf(AuPurchaseWebView.AU_PAYMENT_MEMBER_USER_AUTH_URL) > -1) {

                    		view.loadUrl("about:blank");
                    		view.stopLoading();

                            if (callRunDownloadSystem == false){

    							Intent auIntent = new Intent(AuPurchaseWebView.this, AuAuthLauncher.class);
    							auIntent.putExtra("_AU_URI_ALLPATH", url);
    							auIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    							startActivity(auIntent);
                            }

                        }
                	}
                });

            	// Replaces the chrome client with one that closes the waiting dialog at full
            	// progress, like the one set in customOnCreate.
            	webview.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        super.onProgressChanged(view, progress);

                        MLog.d("AuPurchaseWebView.thePurchaseMode.onProgressChanged, progress = " + progress);

                        if (progress >= 100) {
                        	DialogManager.closeWaittingDialog(AuPurchaseWebView.this);
                        }
                    }
                 });

            	webview.clearHistory();
    			webview.loadUrl(testUserAuthStr);
    			webview.getSettings().setBuiltInZoomControls(false);

            } else if (mPurchaseRequestResBean.resultCode.equalsIgnoreCase("SM0306000")) {
                // A result already marked complete skips authorization. The purchase ID is taken
                // from the first resultList entry, which must be a PurchaseResultResBean for the
                // cast to succeed.
                runDownloadSystem(((PurchaseResultResBean)mPurchaseRequestResBean.resultList[0]).purchaseId, mPurchaseRequestResBean.downloadUrlId, mPurchaseRequestResBean.waitTime);
            }
         } catch (Exception e) {
        	MLog.e("AuPurchaseWebView.thePurchaseMode, error", e);

        	if (e instanceof MAPFException) {

        		MAPFException au_mapferr = (MAPFException)e;
        		// Error kind 1081202 restarts this screen with defaultPaymentStatus 1, sending the
        		// user through the OpenID branch of customOnCreate; every other error goes to
        		// doException.
        		if (ResultCode.getKind(au_mapferr.getResultCode()) == 1081202) {
        			// Restart this screen in the not-registered payment flow
        			mSigninResBean.defaultPaymentStatus = 1;
        			AuPurchaseWebView.startActivity(AuPurchaseWebView.this, mPurchaseBean, mSigninResBean);

        			return;
        		}
        	}

        	doException(e);

        } finally {

        	// Runs on every exit, including the return after the restart, and wakes any thread
        	// waiting on this activity's monitor.
        	synchronized (AuPurchaseWebView.this) {
        		AuPurchaseWebView.this.notifyAll();
			}

        }
    }

	/**
	 * Sends the result of the user-authorization step to the server and starts the download when
	 * the server accepts it.
	 */
	private void runAuthNSoldSystem(final AuthorySoldReqBean asrb) throws Exception {

    	Util.L("runAuthNSoldSystem system　**1");

       PurchaseRequestResBean asResBean;
        try {
 	        thredParam_asResBean = null;
 	        thredParam_exception = null;
 	        MoraThread thread = new MoraThread(AuPurchaseWebView.this);
 	        thread.start(new MoraThreadListener() {
 	        public Object run() throws Exception {
 	            try {
 	                MLog.d("MoraThread:authorySoldDo()");
 	                MoraHttpController moraHttpController = new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getAuthorySoldDo(), asrb);
 	                thredParam_asResBean = moraHttpController.getBean(PurchaseRequestResBean.class);
 	            } catch (Exception e) {
 	            	Util.L("*** getSpModeStartDoResponse error:"+e.getMessage());
 	                thredParam_exception = e;
 	            }
 	            return null;
 	        }

 	        public void finishSyncMainThread(Object userData) throws Exception {
 	        }
 	        });
 	        try {
 	            thread.join();
 	        } catch (Exception e) {
 	        }
 	        if (thredParam_exception != null) {
 	            throw thredParam_exception;
 	        }
 	    	asResBean = thredParam_asResBean;
        	Util.L("runAuthNSoldSystem system　**2");

        } catch (Exception e) {
            Util.L("AuthSold System Error:"+e.getMessage());
            doException(e);
            return;
        }

        Util.L("AuthSold System again");
        boolean allowDown = false;
    	// The download starts only when the result code is SM0317000 and the earlier purchase
    	// response carried a memberAuthOkUrl. Anything else is reported as an MAPFException
    	// carrying this response.
    	if (asResBean.resultCode.equalsIgnoreCase("SM0317000")) {
			if(mPurchaseRequestResBean.memberAuthOkUrl != null){
				allowDown = true;
			}
		}

    	Util.L("runAuthNSoldSystem system　**3:"+allowDown);

        if (allowDown) {
    		Util.L("runAuthNSoldSystem system　**4:"+allowDown);

        	MLog.d("PurchaseHanlder.handleMessage, response, runAuthNSoldSystem()");
            MLog.d("PurchaseHanlder.handleMessage, response, purchaseRequestId = " + asResBean.purchaseRequestId);
            MLog.d("PurchaseHanlder.handleMessage, response, downloadUrlId = " + asResBean.downloadUrlId);
            MLog.d("PurchaseHanlder.handleMessage, response, waitTime = " + asResBean.waitTime);

        	// The download data comes from this response, not from mPurchaseRequestResBean;
        	// purchaseId is read from its first resultList entry.
        	runDownloadSystem(((PurchaseResultResBean)asResBean.resultList[0]).purchaseId, asResBean.downloadUrlId, asResBean.waitTime);

        } else {
    		Util.L("runAuthNSoldSystem system　**5:"+allowDown);
        	doException(new MAPFException(asResBean, asResBean.resultCode));
        }

    }

    /**
     * Common end point of both purchase paths. It hands the download to the base activity from
     * StaticInfo, because this activity finishes immediately afterwards.
     */
    private void runDownloadSystem(int purchaseId, long downloadUrlId, int waitTime) throws Exception {

        callRunDownloadSystem = true;

    	// Carries the purchase bean's details and the purchaseId along with the download request.
    	BeanPurchaseFinish beanPurchaseFinish = new BeanPurchaseFinish();
        beanPurchaseFinish.setParmFromPurchaseBean(mPurchaseBean);
        beanPurchaseFinish.setPurchaseId(purchaseId);
        DownloadUtils.startDownload(StaticInfo.getBaseActivity(), downloadUrlId, waitTime, beanPurchaseFinish);
        // On tablets the cart ID cookie is removed once the purchase has been handed off.
        if (WebStoreAction.isTablet(getApplicationContext())) {
            WebStoreAction.removeCartIDCookie(this);
        }
        finish();
    }

}
