/*
 * Shows a confirmation screen for registering, updating or deleting a payment method, then sends
 * the request from a second instance of itself. The first instance fills its views from the
 * UserPaymentRegisterParamBean in the intent. Pressing OK starts a new copy with the class-name
 * extra set to true, and the first instance finishes. That copy sends the request in
 * threadOnCreate. Then threadFinishListener records completion in fields and intent extras and
 * shows a completion dialog. After the dialog, the flow either starts a Purchase or returns
 * through the Messenger or AccountAction.exitAccount.
 */
package jp.co.selrolix.moraroid.activity.account;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.meta.UserPaymentRegisterParamBean;
import jp.co.selrolix.moraroid.bean.meta.UserPaymentRegisterResBean;
import jp.co.selrolix.moraroid.core.Messenger;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.fragment.dialog.AlertDialogFragment;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Purchase;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moratouch.R;

public class AccountPaymentComfirm extends ThreadActivity {

	/**
	 * Values of the ACTION extra. Anything other than ACTION_DELETE is treated as register/update,
	 * and a missing extra defaults to ACTION_REGIST_UPDATE.
	 */
	public static final int			ACTION_REGIST_UPDATE	= 0;
	public static final int			ACTION_DELETE			= 1;
	public static final String		ACTION					= "ACTION";

	/**
	 * String resource for the completion dialog. threadOnCreate sets it according to mAction, and
	 * threadFinishListener reads it.
	 */
	private int						completeAlertMsgId;

	/**
	 * True only in the instance launched by the OK button, which sets the class-name extra. It
	 * gates the server call and the completion handling, and threadFinishListener resets it.
	 */
	private boolean					isRegistThread			= false;
	/**
	 * Set from IS_PAYMENT_MODE. Only in this mode is a PurchaseBean read and passed on, and only
	 * then may completeDialogNext start a purchase.
	 */
	private boolean					_payment_mode			= false;
	/**
	 * registCompleted and purchaseReady are mirrored into the REGIST_COMPLETE and
	 * PURCHASE_IS_READY intent extras, which threadOnCreateInit reads back. With them set,
	 * threadOnCreate skips the request and takes the completed branch.
	 */
	private boolean					registCompleted			= false;
	private boolean					purchaseReady			= false;
	private Purchase				mPurchase				= null;
	/**
	 * Deserialized from the intent. When present, completion notifies it and finishes; when
	 * absent, completion leaves the account screens through exitAccount.
	 */
	private Messenger				mMessenger				= null;
	private int						mAction					= 0;
	private PurchaseBean			mPurchaseBean;

	private UserPaymentRegisterParamBean paymentRegisterParamBean;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void menuSelectHome() {
		goBack();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back handling matches the completed branch of threadOnCreate. Before completion it just
	 * finishes. After completion it starts the purchase when one is ready, or otherwise notifies
	 * mMessenger or exits to MusicTop. If purchaseReady is set but the bean check fails, the key
	 * press has no effect.
	 */
	private void goBack() {
		if (registCompleted) {
			if (purchaseReady) {
				// 購入
				if(mPurchaseBean != null && (mPurchaseBean.isValid() || !mPurchaseBean.getIsPurchaseConfirm())){
					mPurchase = new Purchase(this, mPurchaseBean, onPurchaseCancelListener);
					mPurchase.execute(true);
					return;
				}
			} else {
				try {
					if(mMessenger != null) {
						mMessenger.sendMessage(null);
						this.finish();
					}else {
						AccountAction.exitAccount(MusicTop.class);
					}
				} catch (Exception e) {
					doException(e);
				}
			}
		}else{
			finish();
		}
	}

	@Override
	public void threadOnCreateInit() throws Exception {
		// ソフトキーボードを隠す
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Both extras are false on a first launch; threadFinishListener sets them after the
		// request completes.
		registCompleted = getIntent().getBooleanExtra("REGIST_COMPLETE", false);
		purchaseReady = getIntent().getBooleanExtra("PURCHASE_IS_READY", false);
		mAction = getIntent().getIntExtra(ACTION, ACTION_REGIST_UPDATE);

		colorId = 3;
		setContentView(R.layout.account_payment_comfirm);
		setSupportActionBar((Toolbar)findViewById(R.id.mora_toolbar));
		showActionBar();
		setBackToolBar();

		// The class name used as an extra key marks the instance started by OK. That instance
		// shows a connecting title and sleep mode while the request runs.
		isRegistThread = getIntent().getBooleanExtra(AccountPaymentComfirm.class.getName(), false);

		TextView target = (TextView) findViewById(R.id.DomainName);
		target.setVisibility(View.GONE);
		target = (TextView) findViewById(R.id.Message0);
		target.setVisibility(View.GONE);
		_payment_mode = getIntent().getBooleanExtra("IS_PAYMENT_MODE", false);
		if (_payment_mode) {
			mPurchaseBean = (PurchaseBean) getIntent().getSerializableExtra("intent_purchase_bean");
			getIntent().putExtra("IS_PAYMENT_MODE", _payment_mode);
			getIntent().putExtra("intent_purchase_bean", mPurchaseBean);
		}
		mMessenger = (Messenger) getIntent().getSerializableExtra(Messenger.class.getName());
		if (isRegistThread) {
			setWaittingTitle(getString(R.string.COMMON_STR_DLG_CONNECTING));
			setSleepMode(true);
		} else {
			// This read is used only for logging; the bean is read again below for both kinds of
			// instance.
			paymentRegisterParamBean = (UserPaymentRegisterParamBean) this.getIntentBean(UserPaymentRegisterParamBean.class.getName());
			if(paymentRegisterParamBean == null) {
				MLog.d("ver_1.0.0paymentUpdateParamBean is null");
			} else {
				MLog.d("ver_1.0.0paymentUpdateParamBean" + "-> " + "paymentId:" + paymentRegisterParamBean.paymentId + "payCategory:" + paymentRegisterParamBean.payCategory
						+ "payMethod:" + paymentRegisterParamBean.payMethod + "defaultFlg:" + paymentRegisterParamBean.defaultFlg);
			}
		}

		// Delete changes only the toolbar title and the heading; the rest of the screen is shared
		// by both actions.
		if(mAction != ACTION_DELETE) {
			setToolBarTitle(getString(R.string.IS_PAYMENT_MODE_TITLE));
		} else {
			setToolBarTitle(getString(R.string.IS_PAYMENT_DELETE_MODE_TITLE));
			((TextView)findViewById(R.id.Signin_title)).setText(R.string.ACCOUNT_INPUT_PAYMENT_DELETE_CONFIRM_TITLE);
		}

		// ディフォルト決済の確認画面では非表示
		target = (TextView) findViewById(R.id.Pref);
		target.setVisibility(View.GONE);
		target = (TextView) findViewById(R.id.BirthYear);
		target.setVisibility(View.GONE);
		target = (TextView) findViewById(R.id.Sex);
		target.setVisibility(View.GONE);
		target = (TextView) findViewById(R.id.Message3);
		target.setVisibility(View.GONE);
		target = (TextView) findViewById(R.id.Message4);
		target.setVisibility(View.GONE);
		target = (TextView) findViewById(R.id.Message5);
		target.setVisibility(View.GONE);
		target = (TextView) findViewById(R.id.MailAddress);
		target.setVisibility(View.GONE);
		target = (TextView) findViewById(R.id.Message1);
		target.setVisibility(View.GONE);
		target = (TextView) findViewById(R.id.NickName);
		target.setVisibility(View.GONE);
		target = (TextView) findViewById(R.id.Message2);
		target.setVisibility(View.GONE);

		String paymentMethoString = "";
		// The bean is required at this point: without a UserPaymentRegisterParamBean extra, the
		// payCategory check below throws a NullPointerException.
		paymentRegisterParamBean = (UserPaymentRegisterParamBean) this.getIntentBean(UserPaymentRegisterParamBean.class.getName());

		// payCategory picks the branch and payMethod picks the label resource; an unmatched
		// payMethod leaves the label empty. Non-card categories hide the card rows. Any other
		// category, including null, is shown as a credit card.
		if ("03".equalsIgnoreCase(paymentRegisterParamBean.payCategory)) {

			if ("06".equalsIgnoreCase(paymentRegisterParamBean.payMethod)) {
				paymentMethoString = getString(R.string.ACCOUNT_PAYMENTMETHOD_SP_MODE);
			} else if ("03".equalsIgnoreCase(paymentRegisterParamBean.payMethod)) {
				paymentMethoString = getString(R.string.ACCOUNT_PAYMENTMETHOD_AU);
			} else if ("04".equalsIgnoreCase(paymentRegisterParamBean.payMethod)) {
				paymentMethoString = getString(R.string.ACCOUNT_PAYMENTMETHOD_SBM);
			}

			clearCardViews();

		} else if ("02".equalsIgnoreCase(paymentRegisterParamBean.payCategory)) {
			if ("01".equalsIgnoreCase(paymentRegisterParamBean.payMethod)) {
				paymentMethoString = getString(R.string.ACCOUNT_PAYMENTMETHOD_NETCASH);
			}
			if ("03".equalsIgnoreCase(paymentRegisterParamBean.payMethod)) {
				paymentMethoString = getString(R.string.ACCOUNT_PAYMENTMETHOD_WEB_MONEY);
			}
			if ("02".equalsIgnoreCase(paymentRegisterParamBean.payMethod)) {
				paymentMethoString = getString(R.string.ACCOUNT_PAYMENTMETHOD_BIT_CASH);
			}

			clearCardViews();

		} else if ("05".equalsIgnoreCase(paymentRegisterParamBean.payCategory)) {
			if ("01".equalsIgnoreCase(paymentRegisterParamBean.payMethod)) {
				paymentMethoString = getString(R.string.ACCOUNT_PAYMENTMETHOD_RAKUTEN_ID);
			}
			if ("02".equalsIgnoreCase(paymentRegisterParamBean.payMethod)) {
				paymentMethoString = getString(R.string.ACCOUNT_PAYMENTMETHOD_YAHOO_WALLET);
			}

			clearCardViews();

		} else {
			// Label for the method row: the credit resource with every occurrence of 決済 removed.
			// It is assigned last because paymentMethoString is first borrowed for the expiry
			// text.
			String creditString = getString(R.string.ACCOUNT_PAYMENTMETHOD_CREDIT).replace("決済", "");
			// The card rows show company, masked number, expiry and name. The number keeps only
			// the characters from index 12 on, so 1234567812345678 displays as
			// XXXX-XXXX-XXXX-5678; a value shorter than 12 characters throws.
			String cardCompany = getResources().getString(R.string.ACCOUNT_PAYMENTMETHOD_CREDIT);
			// cardCompany is parsed as an int for Util.getCardCompany. A null or non-numeric value
			// is logged, and the plain credit label stays.
			try {
				cardCompany = Util.getCardCompany(Integer.parseInt(paymentRegisterParamBean.cardCompany));
			}catch(Exception e) {
				MLog.e("getCardCompany error:" + e.getMessage());
			}
			((TextView)findViewById(R.id.CardCompany)).setText(cardCompany);
			((TextView)findViewById(R.id.CardNumber)).setText("XXXX-XXXX-XXXX-" + paymentRegisterParamBean.cardNumber.substring(12));
			// Expiry is shown as zero-padded month/year: expiryMonth "3" and expiryYear "25" give
			// "03/25". If either value fails to parse, Expire gets the empty initial string.
			try {
				paymentMethoString = String.format("%02d/%02d", Integer.parseInt(paymentRegisterParamBean.expiryMonth), Integer.parseInt(paymentRegisterParamBean.expiryYear));
			}catch(Exception e) {
				MLog.e("getExpiryYear error:" + e.getMessage());
			}
			((TextView)findViewById(R.id.Expire)).setText(paymentMethoString);
			((TextView)findViewById(R.id.CardName)).setText(paymentRegisterParamBean.userName);
			paymentMethoString = creditString;
		}

		((TextView) findViewById(R.id.paymentMethod)).setText(paymentMethoString);

		// OK relaunches this screen to perform the request; Next only closes it.
		findViewById(R.id.ButtonOk).setOnClickListener(buttonOkOnClick);
		findViewById(R.id.ButtonNext).setOnClickListener(buttonNextOnClick);
	}

	/**
	 * Hides the card detail rows, which only the credit-card branch fills.
	 */
	private void clearCardViews() {
		((TextView)findViewById(R.id.Message6)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.CardCompany)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.CardNumber)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.Expire)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.CardName)).setVisibility(View.GONE);
	}

	@Override
	public void threadOnCreate() throws Exception {
		// After completion, the server call is not reached again: the code resumes the purchase or
		// exits exactly as goBack does.
		if (registCompleted) {
			if (purchaseReady) {
				// 購入処理
				if(mPurchaseBean != null && (mPurchaseBean.isValid() || !mPurchaseBean.getIsPurchaseConfirm())){
					mPurchase = new Purchase(this, mPurchaseBean, onPurchaseCancelListener);
					mPurchase.execute(true);
					return;
				}
			} else {
				try {
					if(mMessenger != null) {
						mMessenger.sendMessage(null);
						this.finish();
					}else {
						AccountAction.exitAccount(MusicTop.class);
					}
				} catch (Exception e) {
					doException(e);
				}
			}
			return;
		}

		// Only the OK-launched instance sends the request; the first instance stops here with the
		// confirmation shown.
		if (isRegistThread == false) {
			return;
		}

		MLog.d("ver_1.0.0:paymentId:" + paymentRegisterParamBean.paymentId);

		mAction = getIntent().getIntExtra(ACTION, ACTION_REGIST_UPDATE);

		if(mAction != ACTION_DELETE) {
			MLog.d("ver_1.0.0:regist");
			// Register/update POSTs the bean to the payment-register endpoint; the returned
			// UserPaymentRegisterResBean is not kept.
			new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getPaymentRegisterDo(), paymentRegisterParamBean).getBean(UserPaymentRegisterResBean.class);
			completeAlertMsgId = R.string.COMMON_STR_PAYMENT_REGIST_COMPLETE;
		} else {
			MLog.d("ver_1.0.0:delete");
			// Delete goes through AccountAction and passes only the paymentId.
			AccountAction.paymentinfoDeleter(paymentRegisterParamBean.paymentId);
			completeAlertMsgId = R.string.COMMON_STR_PAYMENT_DELETE_COMPLETE;
		}
	}

	@Override
	public void threadFinishListener() throws Exception {
		// Does nothing for the first instance, where threadOnCreate sent no request.
		if (isRegistThread == false) {
			return;
		}
		setSleepMode(false);
		// Clearing this flag and setting REGIST_COMPLETE, in both the fields and the intent, stops
		// a later threadOnCreate from sending the request twice.
		isRegistThread = false;
		getIntent().putExtra(AccountPaymentComfirm.class.getName(), false);
		registCompleted = true;
		getIntent().putExtra("REGIST_COMPLETE", true);
		// purchaseReady becomes true only with a purchase bean that passes the same check used
		// before each Purchase.
		if (mPurchaseBean != null && (mPurchaseBean.isValid() || !mPurchaseBean.getIsPurchaseConfirm())) {
			getIntent().putExtra("PURCHASE_IS_READY", true);
			purchaseReady = true;
		}

		AccountAction.setPassWordInvalidEndTime(false);


		// The dialog is shown on the base activity from StaticInfo. OK, the negative button and
		// cancel all lead to completeDialogNext.
		StaticInfo.getBaseActivity().showAlertDialog(0, null, getString(completeAlertMsgId), getString(R.string.COMMON_STR_OK), null, true,
				new AlertDialogFragment.AlertDialogListener() {

					@Override
					public void onAlertDialogPositiveClick() {
						completeDialogNext();
					}

					@Override
					public void onAlertDialogNegativeClick() {
						completeDialogNext();
					}

					@Override
					public void onAlertDialogCancel() {
						completeDialogNext();
					}
				});
	}

	/**
	 * In payment mode with a usable bean, continues to the purchase and sets Property's
	 * from-payment flag, which the cancel listener clears. Otherwise returns through mMessenger or
	 * exitAccount, as goBack does.
	 */
	private void completeDialogNext() {
		if (_payment_mode) {
			if (mPurchaseBean != null && (mPurchaseBean.isValid() || !mPurchaseBean.getIsPurchaseConfirm())) {
				mPurchase = new Purchase(AccountPaymentComfirm.this, mPurchaseBean, onPurchaseCancelListener);
				mPurchase.execute(true);
				Property.setFromPaymentClass(true);
				return;
			}
		}
		try {
			if(mMessenger != null) {
				mMessenger.sendMessage(null);
				this.finish();
			}else {
				AccountAction.exitAccount(MusicTop.class);
			}
		} catch (Exception e) {
			doException(e);
		}
	}

	@Override
	public void customOnResume() throws Exception {
		super.customOnResume();
		// Reapplies theme colors on every resume, including to views hidden in threadOnCreateInit.
		setBGColor(R.id.BG);
		setText2Color(R.id.Signin_title);
		setText1Color(R.id.OKMsg);
		setText1Color(R.id.Message0);
		setText1Color(R.id.Message1);
		setText1Color(R.id.Message2);
		setText1Color(R.id.Message3);
		setText1Color(R.id.Message4);
		setText1Color(R.id.Message5);
		setText1Color(R.id.Message6);
		setText1Color(R.id.Message8);
		setText2Color(R.id.DomainName);
		setText2Color(R.id.MailAddress);
		setText2Color(R.id.NickName);
		setText2Color(R.id.Pref);
		setText2Color(R.id.BirthYear);
		setText2Color(R.id.Sex);
		setText2Color(R.id.CardCompany);
		setText2Color(R.id.CardNumber);
		setText2Color(R.id.Expire);
		setText2Color(R.id.CardName);
		setText2Color(R.id.paymentMethod);
	}

	@Override
	public void showErrDialogNoticeOKClick(Exception e) {
		// Acknowledging any error dialog closes the screen.
		finish();
	}

	private View.OnClickListener	buttonOkOnClick		= new View.OnClickListener() {
		public void onClick(View v) {
			// Starts a fresh copy that carries the flag, the bean, the purchase data, the
			// messenger and the action. NO_HISTORY keeps the working instance off the back stack,
			// and finish() drops this confirmation instance.
			Intent intent = new Intent(AccountPaymentComfirm.this, AccountPaymentComfirm.class);
			intent.putExtra(AccountPaymentComfirm.class.getName(), true);
			intent.putExtra(UserPaymentRegisterParamBean.class.getName(), paymentRegisterParamBean);
			if (_payment_mode) {
				intent.putExtra("IS_PAYMENT_MODE", _payment_mode);
				intent.putExtra("intent_purchase_bean", mPurchaseBean);
			}
			intent.putExtra(Messenger.class.getName(), mMessenger);
			intent.putExtra(ACTION, mAction);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	};

	private View.OnClickListener	buttonNextOnClick	= new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Passed to every Purchase created here; cancelling the purchase closes this screen and resets
	 * the from-payment flag.
	 */
	private View.OnClickListener	onPurchaseCancelListener	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AccountPaymentComfirm.this.finish();
			Property.setFromPaymentClass(false);
		}
	};

}
