/*
 * Sends the account requests (sign-in, profile lookup, register or update, mail check, payment
 * deletion, unsubscribe) to the MAPF server and keeps the account stored on the device in step
 * with them. Each request builds a param bean and posts it through MoraHttpController, then parses
 * the typed response. Several callers discard the returned bean, so a request counts as successful
 * when getBean returns without throwing. The static fields accountGate, profileBean, signinBean,
 * referenceBean and messenger are shared by every account screen. createIntent sets them all at
 * once and clearAccountScreenBeans resets them all, so they describe a single screen flow at a
 * time.
 */
package jp.co.selrolix.moraroid.activity.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.bean.meta.BaseResBean;
import jp.co.selrolix.moraroid.bean.meta.CheckMailAddressParamBean;
import jp.co.selrolix.moraroid.bean.meta.CheckMailAddressResBean;
import jp.co.selrolix.moraroid.bean.meta.PaymentInfoDeleterParamBean;
import jp.co.selrolix.moraroid.bean.meta.SigninParamBean;
import jp.co.selrolix.moraroid.bean.meta.SigninResBean;
import jp.co.selrolix.moraroid.bean.meta.UnsubscribeParamBean;
import jp.co.selrolix.moraroid.bean.meta.UnsubscribeResBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceParamBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResBean;
import jp.co.selrolix.moraroid.bean.meta.UserRegisterParamBean;
import jp.co.selrolix.moraroid.bean.meta.UserRegisterResBean;
import jp.co.selrolix.moraroid.core.Messenger;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.DBController;
import jp.co.selrolix.moraroid.db.DBUtil;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moraroid.db.TableProfile;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moratouch.R;

/**
 * アカウント処理
 * <br>サインイン・会員情報参照・会員登録/変更・退会等のAPI呼び出しと、端末に保存するアカウント(t_account,
 * t_profile)の更新、アカウント画面間の遷移と受け渡すBeanの保持を行う。
 * <br>セッション(MORASESSIONID)はサインインのレスポンスでサーバーが設定し、MoraHttpControllerの
 * クッキーマネージャーが保持する。
 */
public class AccountAction {

	/** 登録区分：新規登録 */
	private static final String REGISTER_NEW = "1";
	/** 登録区分：登録変更 */
	private static final String REGISTER_UPDATE = "2";

	/** アカウント画面の入口：アカウントメニュー(登録変更) */
	private static final int ACCOUNT_GATE_ACCOUNT_MENU = 2;

	/** パスワードの長さ */
	private static final int PASSWORD_MIN_LENGTH = 8;
	/**
	 * Inclusive upper bound. With the minimum of 8, isValidPasswordLength accepts 8 to 32
	 * characters, so a 33-character password fails.
	 */
	private static final int PASSWORD_MAX_LENGTH = 32;

	/** パスワードに使える文字(半角英数記号) */
	private static final String REGEX_PASSWORD = "^[\\x21-\\x7e]*$";

	/** アカウント画面の入口 */
	private static int accountGate = 0;

	/** アカウント画面間で受け渡す会員登録情報 */
	private static UserRegisterParamBean profileBean = null;

	/** アカウント画面間で受け渡すサインイン情報(登録変更時) */
	private static SigninParamBean signinBean = null;

	/** 直近に取得した会員情報 */
	private static UserReferenceResBean referenceBean = null;

	/** アカウント画面の終了を通知するMessenger */
	private static Messenger messenger = null;

	// *************************************************
	// サインイン
	// *************************************************

	/**
	 * サインインする
	 * @param paramBean メールアドレスとパスワード
	 * @param isAuto 保存済みのアカウントでの自動サインインか
	 * @return サインイン応答
	 * @throws Exception 自動サインインでパスワードが一致しない場合はE_0000114のMAPFException
	 */
	public static SigninResBean signIn(SigninParamBean paramBean, boolean isAuto) throws Exception {
		// Assigned only inside the try. Every catch path rethrows, so resBean is always set once
		// the try ends.
		SigninResBean resBean;
		try {
			resBean = new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getSigninDo(), paramBean).getBean(SigninResBean.class);
		} catch (MAPFException e) {
			// Only an automatic sign-in converts a wrong-password result into the app code, so the
			// caller can tell a stale stored password from a mistyped one. A manual sign-in gets
			// the server exception unchanged.
			if (isAuto && ResultCode.getKind(e) == ResultCode.KIND_HTK_DIFFERENT_PASSWORD) {
				// 保存済みのパスワードが変更されている
				SigninResBean unmatchBean = new SigninResBean();
				// A fresh bean carries the app-level code, and the server's message is kept as the
				// exception message.
				unmatchBean.resultCode = ResultCode.APP_ERRCODE_AUTO_SIGNIN_UNMATCH_PASS;
				throw new MAPFException(unmatchBean, e.getMessage());
			}
			throw e;
		}
		// ユーザIDの無い応答はサインイン失敗とする(画面はerrMsgを表示する)
		if (Util.isEmpty(resBean.moraUserId)) {
			// Integer.MIN_VALUE becomes the string "-2147483648", giving the exception a result
			// code set here rather than one read from the response.
			resBean.resultCode = String.valueOf(Integer.MIN_VALUE);
			throw new MAPFException(resBean, StaticInfo.getBaseContext().getString(R.string.ERR_MSG_SYSTEM_INTERNAL));
		}
		// Stored only after the user ID check passes, so a failed sign-in never overwrites the
		// saved htk user ID.
		Property.setHtkUserId(resBean.htkUserId);
		// A zero or negative interval leaves the log settings as they were.
		if (resBean.terminalLogInterval > 0) {
			MLog.update(resBean.terminalLogInterval);
		}
		return resBean;
	}

	/**
	 * 端末に保存したアカウントでサインインする(自動サインイン)
	 */
	public static SigninResBean signInAuto() throws Exception {
		// Looks up the row for StaticInfo's current user ID, so that ID must already be set.
		SigninParamBean paramBean = getSigninParamBean();
		return signInAutoGetToken(paramBean.mailAddress, paramBean.password);
	}

	/**
	 * 保存済みのメールアドレスとパスワードでサインインし、セッションを取得する
	 */
	public static SigninResBean signInAutoGetToken(String mailAddress, String password) throws Exception {
		SigninParamBean paramBean = new SigninParamBean();
		paramBean.mailAddress = mailAddress;
		paramBean.password = password;
		// isAuto true turns on the stale-password conversion in signIn.
		return signIn(paramBean, true);
	}

	/**
	 * 端末に保存した、サインイン中ユーザのメールアドレスとパスワード
	 */
	public static SigninParamBean getSigninParamBean() throws Exception {
		SigninParamBean paramBean = new SigninParamBean();
		paramBean.mailAddress = TableAccount.getMailAddress(StaticInfo.getAmsUserId());
		paramBean.password = TableAccount.getPassword(StaticInfo.getAmsUserId());
		return paramBean;
	}

	/**
	 * パスワード入力の有効期限を設定する
	 * @param isInvalid true:期限切れにする(次の購入前にパスワードを入力させる) false:今から有効期間を始める
	 */
	public static void setPassWordInvalidEndTime(boolean isInvalid) {
		// An end time of 0 lies before any current clock value, so isFinishPasswordInvalidTime
		// returns true at once.
		long endTime = 0;
		if (!isInvalid) {
			// The property is in minutes. For example, 15 gives now + 15 × 60 × 1000 = now +
			// 900000 ms. The L literals make the product long.
			endTime = System.currentTimeMillis() + Property.getLoginPasswordInvalidTime() * 60L * 1000L;
		}
		Property.setLoginPasswordInvalidEndTime(endTime);
	}

	/**
	 * パスワード入力の有効期限が切れているか
	 */
	public static boolean isFinishPasswordInvalidTime() {
		// Uses >=, so the exact end millisecond already counts as expired.
		return System.currentTimeMillis() >= Property.getLoginPasswordInvalidEndTime();
	}

	// *************************************************
	// 会員情報
	// *************************************************

	/**
	 * 会員情報を取得する(サインイン後のセッションで参照する)
	 * @param signinResBean サインイン応答
	 */
	public static UserReferenceResBean getUserProfile(SigninResBean signinResBean) throws Exception {
		// The param bean is sent with no fields set here, so the server has to identify the user
		// from the session of an earlier signIn.
		UserReferenceResBean resBean = new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getUserreferenceDo(), new UserReferenceParamBean()).getBean(UserReferenceResBean.class);
		// When the profile response has no moraUserId, the ID from the sign-in response is used
		// instead, so later updateAccount calls still have a key.
		if (Util.isEmpty(resBean.moraUserId)) {
			resBean.moraUserId = signinResBean.moraUserId;
		}
		// Cached for getReferenceBean. createIntent and clearAccountScreenBeans overwrite this
		// value later.
		referenceBean = resBean;
		return resBean;
	}

	/**
	 * 会員情報から登録変更用の会員登録情報を作る
	 */
	public static UserRegisterParamBean getUserRegisterBean(UserReferenceResBean resBean) {
		// A null profile returns null rather than throwing.
		if (resBean == null) {
			return null;
		}
		UserRegisterParamBean registerBean = new UserRegisterParamBean();
		// Always marked as an update, so register() keeps the current user ID and does not sign in
		// again.
		registerBean.register = REGISTER_UPDATE;
		registerBean.mailAddress = resBean.mailAddress;
		// Copied from the profile response. If it is empty, updateAccount refills it from the
		// stored row.
		registerBean.password = resBean.password;
		registerBean.prefectureCode = resBean.prefectureCode;
		registerBean.gender = resBean.gender;
		registerBean.birthDate = resBean.birthDate;
		registerBean.birthYear = resBean.birthYear;
		registerBean.nickName = resBean.nickName;
		registerBean.mailMagazine = resBean.mailMagazine;
		return registerBean;
	}

	/**
	 * 会員登録(新規/変更)する
	 * <br>新規登録後は登録したアカウントでサインインし、端末に保存する。変更後は端末のアカウントを更新する。
	 */
	public static void register(UserRegisterParamBean registerBean) throws Exception {
		// Nothing is saved locally unless this call returns. The response body itself is not read.
		new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getUserRegisterDo(), registerBean).getBean(UserRegisterResBean.class);
		// For a new account the ID is not known yet, so a manual sign-in (isAuto false) obtains
		// moraUserId. Any other register value, including null, takes the update branch with the
		// current user ID.
		if (REGISTER_NEW.equals(registerBean.register)) {
			SigninParamBean paramBean = new SigninParamBean();
			paramBean.mailAddress = registerBean.mailAddress;
			paramBean.password = registerBean.password;
			updateAccount(registerBean, signIn(paramBean, false).moraUserId);
		} else {
			updateAccount(registerBean, StaticInfo.getAmsUserId());
		}
	}

	/**
	 * アカウントを端末に保存し、サインイン中のユーザにする
	 * <br>パスワードの無い会員登録情報の場合は保存済みのパスワードを残す。
	 */
	public static void updateAccount(UserRegisterParamBean registerBean, String moraUserId) throws Exception {
		// Runs before merge so that the password is read from the row as it was before this
		// update.
		if (Util.isEmpty(registerBean.password)) {
			registerBean.password = TableAccount.getPassword(moraUserId);
		}
		TableAccount.merge(moraUserId, registerBean);
		TableProfile.updateLastLogin(moraUserId);
		// Set last, so the current user changes only after the account and profile rows are
		// written. If either write throws, the previous user stays current.
		StaticInfo.setAmsUserId(moraUserId);
	}

	/**
	 * メールアドレスが登録に使えるか確認する(使えない場合はMAPFException)
	 */
	public static void checkEffectivenessForAccount(String mailAddress) throws Exception {
		CheckMailAddressParamBean paramBean = new CheckMailAddressParamBean();
		paramBean.mailAddress = mailAddress;
		new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getCheckMailAddressDo(), paramBean).getBean(CheckMailAddressResBean.class);
	}

	/**
	 * 支払い方法を削除する
	 */
	public static void paymentinfoDeleter(int paymentId) throws Exception {
		PaymentInfoDeleterParamBean paramBean = new PaymentInfoDeleterParamBean();
		paramBean.paymentId = paymentId;
		// Parsed only as BaseResBean because no field of the response is used.
		new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getpaymentInfoDeleteActionRequestDo(), paramBean).getBean(BaseResBean.class);
	}

	/**
	 * 退会し、端末のアカウントを削除する
	 */
	public static void deleteAccount() throws Exception {
		UnsubscribeParamBean paramBean = new UnsubscribeParamBean();
		// The request uses the stored password, so unsubscribing needs a saved account for the
		// current user.
		paramBean.password = TableAccount.getPassword(StaticInfo.getAmsUserId());
		new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getUnsubscribeDo(), paramBean).getBean(UnsubscribeResBean.class);
		// Local data is deleted only after the server call returns. commit is inside the try, so a
		// throw from deleteAccount reaches endTransaction without a commit.
		DBController.transaction();
		try {
			DBUtil.deleteAccount();
			DBController.commit();
		} finally {
			DBController.endTransaction();
		}
		// Screen state is cleared only after the local delete has succeeded.
		clearAccountScreenBeans();
	}

	/**
	 * サインイン中ユーザのメールアドレス
	 */
	public static String getMailAdress() throws Exception {
		return TableAccount.getMailAddress(StaticInfo.getAmsUserId());
	}

	/**
	 * 直近に取得した会員情報
	 */
	public static UserReferenceResBean getReferenceBean() {
		return referenceBean;
	}

	// *************************************************
	// パスワード
	// *************************************************

	public static boolean checkSamePassword(String password, String confirmPassword) {
		// A null password returns false. A null confirmPassword with a non-null password also
		// returns false through equals.
		return password != null && password.equals(confirmPassword);
	}

	/**
	 * パスワードが半角英数記号だけか
	 */
	public static boolean isValidPasswordValue(String password) {
		// The range 0x21 to 0x7e is printable ASCII without the space, so "abc def" fails. The *
		// lets an empty string pass, which leaves length to isValidPasswordLength.
		return password != null && password.matches(REGEX_PASSWORD);
	}

	public static boolean isValidPasswordLength(String password) {
		// Counts Java chars. "abcdefgh" (8) passes and "abcdefg" (7) fails.
		return password != null && password.length() >= PASSWORD_MIN_LENGTH && password.length() <= PASSWORD_MAX_LENGTH;
	}

	/**
	 * パスワードにユーザID(メールアドレス)が含まれていないか
	 */
	public static boolean isPasswordNotIncludeMailAddress(String mailAddress, String password) {
		// Empty input passes this check, which leaves emptiness to the other checks.
		if (Util.isEmpty(mailAddress) || Util.isEmpty(password)) {
			return true;
		}
		return !password.toLowerCase().contains(mailAddress.toLowerCase());
	}

	/**
	 * パスワード再設定ページをブラウザで開く(サインイン中/保存済みのメールアドレスを渡す)
	 */
	public static void pwRemind(MoraActivity activity) {
		try {
			String url = Property.getPwRemindUrl();
			String mailAddress = TableAccount.getMailAddress(StaticInfo.getAmsUserId());
			if (Util.isEmpty(mailAddress)) {
				// Falls back to the saved account ID when the current user has no stored address.
				mailAddress = Property.getSavedAccountID();
			}
			// The mail parameter and the URL-encoded address are appended only when an address was
			// found. Otherwise the bare URL opens.
			if (!Util.isEmpty(mailAddress)) {
				url = url + Property.getPwRemindMailParm() + Uri.encode(mailAddress);
			}
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			// Any failure, including having no app that handles the VIEW intent, goes to the
			// activity's error handling instead of propagating.
			activity.doException(e);
		}
	}

	// *************************************************
	// アカウント画面
	// *************************************************

	/**
	 * アカウント画面の入口を設定する
	 */
	public static void setAccountGate(int gate) {
		accountGate = gate;
	}

	/**
	 * 新規登録か(アカウントメニューから入った、サインイン中のユーザの場合は登録変更)
	 */
	public static boolean isNewRegister() {
		// Only gate 2 together with a current user means an update. Gate 2 without a user ID, or
		// any other gate including the reset value 0, means new registration.
		return accountGate != ACCOUNT_GATE_ACCOUNT_MENU || StaticInfo.getAmsUserId() == null;
	}

	/**
	 * 会員登録画面のタイトル
	 */
	public static String getAccountTitleAddOrUpdate(Context context) {
		// The result follows isNewRegister, so it depends on setAccountGate having been called
		// earlier in this flow.
		return context.getString(isNewRegister() ? R.string.ACTIVITY_TITLE_MENU_ACCOUNT_ADD : R.string.MENU_TITLE_ACCOUNT_USER_INFO);
	}

	/**
	 * Null before any createIntent and after clearAccountScreenBeans.
	 */
	public static UserRegisterParamBean getProfileBean() {
		return profileBean;
	}

	public static SigninParamBean getSigninBean() {
		return signinBean;
	}

	/**
	 * The Messenger is not put in the Intent, so the screens can reach it only through this
	 * getter.
	 */
	public static Messenger getMessenger() {
		return messenger;
	}

	/**
	 * アカウント画面を開始する
	 * <br>受け渡すBeanを保持し、Intentにも設定する(Messengerは保持のみ)。
	 */
	public static void startActivity(Class<?> nextActivity, UserRegisterParamBean profile, SigninParamBean signin, Messenger nextMessenger) {
		MoraActivity activity = StaticInfo.getBaseActivity();
		// Passes a null reference, which also clears the referenceBean cached by getUserProfile.
		activity.startActivity(createIntent(activity, nextActivity, profile, signin, null, nextMessenger));
	}

	/**
	 * アカウント画面を結果待ちで開始する
	 * <br>受け渡すBeanを保持し、Intentにも設定する(Messengerは保持のみ)。
	 */
	public static void startActivity(Class<?> nextActivity, int requestCode, UserRegisterParamBean profile, SigninParamBean signin, UserReferenceResBean reference, Messenger nextMessenger) {
		MoraActivity activity = StaticInfo.getBaseActivity();
		activity.startActivityForResult(createIntent(activity, nextActivity, profile, signin, reference, nextMessenger), requestCode);
	}

	private static Intent createIntent(Context context, Class<?> nextActivity, UserRegisterParamBean profile, SigninParamBean signin, UserReferenceResBean reference, Messenger nextMessenger) {
		// Every start overwrites the shared fields, so starting a new flow replaces the beans of
		// the previous one.
		profileBean = profile;
		signinBean = signin;
		referenceBean = reference;
		messenger = nextMessenger;
		Intent intent = new Intent(context, nextActivity);
		// Keys are the bean class names, and the receiving screen must read the extras with the
		// same keys. Null beans are put as well.
		intent.putExtra(UserRegisterParamBean.class.getName(), profile);
		intent.putExtra(SigninParamBean.class.getName(), signin);
		intent.putExtra(UserReferenceResBean.class.getName(), reference);
		// CLEAR_TOP: if the target screen is already in the task, the screens above it are closed
		// rather than stacking another copy on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * アカウント画面を終了して指定の画面に移る
	 */
	public static void exitAccount(Class<?> nextActivity) {
		// Shared state is cleared before navigating, so the next screen sees no leftover beans.
		clearAccountScreenBeans();
		MoraActivity activity = StaticInfo.getBaseActivity();
		activity.startActivity(new Intent(activity, nextActivity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * サインイン完了：アカウントを端末に保存し、アカウント画面を終了して購入履歴に移る
	 * @param userBean 会員情報(入力したパスワードを設定済み)
	 */
	public static void exitAccountToPurchaseHistory(UserReferenceResBean userBean) throws Exception {
		// userBean must be non-null because its moraUserId is read directly. getUserRegisterBean
		// marks the bean as an update.
		updateAccount(getUserRegisterBean(userBean), userBean.moraUserId);
		clearAccountScreenBeans();
		// Put back after the clear, so the purchase history screen can still read the profile
		// through getReferenceBean.
		referenceBean = userBean;
		PurchaseHistory2.start(StaticInfo.getBaseActivity());
	}

	private static void clearAccountScreenBeans() {
		// 0 matches no gate, so isNewRegister returns true afterwards.
		accountGate = 0;
		profileBean = null;
		signinBean = null;
		referenceBean = null;
		messenger = null;
	}
}
