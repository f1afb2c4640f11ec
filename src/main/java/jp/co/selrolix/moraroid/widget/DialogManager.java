/*
 * Builds the app's dialogs and keeps one reference of each of three kinds in static fields, so any
 * screen can close them later: the progress wait dialog, the custom view dialog and the latest
 * alert or exception dialog. The wait and custom dialog builders close the earlier dialog of their
 * kind before storing the new one. Every alert variant goes through the widest
 * getCustomAlertDialog, which stores its result in memberDialog. All closing goes through dismiss,
 * which skips null and hidden dialogs and logs failures instead of throwing.
 */
package jp.co.selrolix.moraroid.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import jp.co.selrolix.moraroid.activity.account.AccountAction;
import jp.co.selrolix.moraroid.core.Messenger;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

/**
 * ダイアログの生成と保持
 * <br>待ち合わせダイアログ、Bean表示用のカスタムダイアログ、画面のアラート/例外ダイアログを
 * それぞれ1つずつ保持し、閉じる処理を各画面から呼べるようにする。
 */
public class DialogManager {

	/** 待ち合わせダイアログ */
	private static Dialog waittingDialog = null;

	/** Bean表示用のカスタムダイアログ */
	private static Dialog beanDialog = null;

	/** 画面のアラート/例外ダイアログ */
	private static Dialog memberDialog = null;

	/**
	 * 待ち合わせダイアログを表示する
	 * @param message メッセージ
	 * @param activity 表示する画面
	 * @param keyListener キー操作のリスナ
	 * @return 表示したダイアログ
	 */
	public static Dialog showWaittingDialog(String message, Activity activity, DialogInterface.OnKeyListener keyListener) {
		// Only this activity's earlier wait dialog is closed; one owned by another activity stays
		// up while its reference is replaced below.
		closeWaittingDialog(activity);
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		// The back key cannot close it, so keyListener is the only way key presses reach it.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(keyListener);
		// closeWaittingDialog compares against this owner.
		dialog.setOwnerActivity(activity);
		dialog.show();
		waittingDialog = dialog;
		return dialog;
	}

	/**
	 * 画面が表示した待ち合わせダイアログを閉じる
	 * @param activity 表示した画面
	 */
	public static void closeWaittingDialog(Activity activity) {
		// Identity check: a screen closes only a dialog it opened itself, and a call from any
		// other activity leaves both the dialog and the field alone.
		if (waittingDialog != null && waittingDialog.getOwnerActivity() == activity) {
			dismiss(waittingDialog);
			waittingDialog = null;
		}
	}

	/**
	 * ボタン1つのアラートダイアログを生成する(表示はしない)
	 * @param context 画面
	 * @param titleId タイトルの文字列ID(0:タイトルなし)
	 * @param messageId メッセージの文字列ID
	 * @param buttonType ボタン種別(DialogInterface.BUTTON_POSITIVE等)
	 * @param buttonTextId ボタンの文字列ID
	 * @param listener ボタンのリスナ(null:閉じるだけ)
	 */
	public static Dialog getCustomAlertDialog(Context context, int titleId, int messageId,
			int buttonType, int buttonTextId, DialogInterface.OnClickListener listener) {
		// Button type 0 makes setButton skip the second button, leaving one.
		return getCustomAlertDialog(context, titleId, messageId, buttonType, buttonTextId, listener, 0, 0, null);
	}

	/**
	 * ボタン2つのアラートダイアログを生成する(表示はしない)
	 */
	public static Dialog getCustomAlertDialog(Context context, int titleId, int messageId,
			int button1Type, int button1TextId, DialogInterface.OnClickListener listener1,
			int button2Type, int button2TextId, DialogInterface.OnClickListener listener2) {
		// A titleId of 0 gives a null title. No icon is set, the third button is skipped and the
		// back key may close the dialog.
		return getCustomAlertDialog(context, null, 0,
				titleId == 0 ? null : context.getString(titleId), context.getString(messageId),
				button1Type, button1TextId, listener1,
				button2Type, button2TextId, listener2,
				0, 0, null, true);
	}

	/**
	 * ボタン3つまでのアラートダイアログを生成する(表示はしない)
	 * <br>ボタン種別が0のボタンは付けない。
	 * @param icon アイコン(null:iconIdを使う)
	 * @param iconId アイコンの画像ID(0:アイコンなし)
	 * @param title タイトル(null:タイトルなし)
	 * @param message メッセージ
	 * @param cancelable 戻るキーで閉じられるか
	 */
	public static Dialog getCustomAlertDialog(Context context, Drawable icon, int iconId, String title, String message,
			int button1Type, int button1TextId, DialogInterface.OnClickListener listener1,
			int button2Type, int button2TextId, DialogInterface.OnClickListener listener2,
			int button3Type, int button3TextId, DialogInterface.OnClickListener listener3,
			boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A Drawable wins over iconId; with neither set, no icon is shown.
		if (icon != null) {
			builder.setIcon(icon);
		} else if (iconId != 0) {
			builder.setIcon(iconId);
		}
		builder.setTitle(title);
		builder.setMessage(message);
		// Each button lands in the slot named by its type. Two buttons of the same type leave only
		// the later one, and unknown types add nothing.
		setButton(builder, button1Type, button1TextId, listener1);
		setButton(builder, button2Type, button2TextId, listener2);
		setButton(builder, button3Type, button3TextId, listener3);
		builder.setCancelable(cancelable);
		// The earlier alert is not dismissed here, so closeMemberDialog reaches only the one
		// created last.
		memberDialog = builder.create();
		return memberDialog;
	}

	private static void setButton(AlertDialog.Builder builder, int buttonType, int textId, DialogInterface.OnClickListener listener) {
		switch (buttonType) {
		case DialogInterface.BUTTON_POSITIVE:
			builder.setPositiveButton(textId, listener);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			builder.setNegativeButton(textId, listener);
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			builder.setNeutralButton(textId, listener);
			break;
		default:
			break;
		}
	}

	/**
	 * 例外ダイアログ(OKボタンのみ)を表示する
	 * @param title タイトル(null:タイトルなし)
	 */
	public static void showExceptionDialog(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
		// Not cancelable, so only OK closes it. The listener may be null, and then OK just closes
		// it.
		getCustomAlertDialog(activity, null, 0, title, message,
				DialogInterface.BUTTON_POSITIVE, R.string.COMMON_STR_OK, listener,
				0, 0, null, 0, 0, null, false).show();
	}

	/**
	 * 表示中の画面にアラートダイアログ(OKボタンのみ)を表示する
	 */
	public static void alert(int messageId, DialogInterface.OnClickListener listener) {
		// Shown on the activity that StaticInfo.getBaseActivity returns, with no title.
		getCustomAlertDialog(StaticInfo.getBaseActivity(), 0, messageId,
				DialogInterface.BUTTON_POSITIVE, R.string.COMMON_STR_OK, listener).show();
	}

	/**
	 * アラート/例外ダイアログを閉じる
	 */
	public static void closeMemberDialog() {
		// Clearing the field makes a second call do nothing.
		dismiss(memberDialog);
		memberDialog = null;
	}

	/**
	 * Bean表示用のカスタムダイアログのビューを生成する
	 */
	public static View getNewCustomView(MoraActivity activity, int layoutId) {
		// With no parent, layout_ attributes on the layout's root are not applied.
		return LayoutInflater.from(activity).inflate(layoutId, null);
	}

	/**
	 * Bean表示用のカスタムダイアログを生成する(表示はしない)
	 */
	public static Dialog getNewCustomDialog(MoraActivity activity, View view) {
		// The earlier custom dialog is closed before its reference is lost.
		closeBeanDialog();
		Dialog dialog = new Dialog(activity);
		// Has to come before setContentView, because Android throws when window features are
		// requested after content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		beanDialog = dialog;
		return dialog;
	}

	/**
	 * Bean表示用のカスタムダイアログを閉じる
	 */
	public static void closeBeanDialog() {
		dismiss(beanDialog);
		beanDialog = null;
	}

	/**
	 * サインインしてから処理を続ける
	 * <br>保存済みのアカウントで自動サインインし、できなければサインインダイアログを表示する。
	 * サインイン結果はmessengerに送られる。
	 * @param messenger サインイン結果の送り先
	 * @param cancelListener サインインダイアログのキャンセル時のリスナ
	 * @param autoSignIn false:保存済みのパスワードを使わずに入力させる
	 */
	public static void showLoginDialog(Activity activity, Messenger messenger, View.OnClickListener cancelListener, boolean autoSignIn) {
		// The AccountAction call has to come before beforePurchase, which runs the sign-in and
		// reports to messenger.
		if (!autoSignIn) {
			AccountAction.setPassWordInvalidEndTime(true);
		}
		((MoraActivity) activity).beforePurchase(messenger, cancelListener);
	}

	/**
	 * Exceptions are caught here, so callers always go on to clear their field.
	 */
	private static void dismiss(Dialog dialog) {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			// 画面が既に終了している場合は無視する
			MLog.e(e.getMessage(), e);
		}
	}
}
