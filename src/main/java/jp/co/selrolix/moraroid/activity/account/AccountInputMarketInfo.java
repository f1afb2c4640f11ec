/*
 * Collects the optional registration details (prefecture, birth date and gender) through three
 * spinners and passes them on to a confirmation screen. Each field is prefilled from the profile
 * bean held by AccountAction; if none is held but a sign-in bean exists, the user profile is
 * fetched on a background thread after automatic sign-in. The birth-date spinner never opens its
 * own list: a touch opens the nested calendar dialog, which writes the chosen date back as the
 * spinner's only item. When the confirmation screen returns OK with a bean, that bean replaces
 * profileBean, so later screens start from the edited values.
 */
package jp.co.selrolix.moraroid.activity.account;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import jp.co.selrolix.moraroid.bean.meta.SigninParamBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResBean;
import jp.co.selrolix.moraroid.bean.meta.UserRegisterParamBean;
import jp.co.selrolix.moraroid.core.Messenger;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.fragment.dialog.BaseDialogFragment;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.widget.ValidSpinner;
import jp.co.selrolix.moraroid.widget.ValidSpinnerBirthDate;
import jp.co.selrolix.moratouch.R;

/**
 * 会員登録の任意情報入力画面
 */
public class AccountInputMarketInfo extends ThreadActivity {

	/**
	 * Request code for the confirmation screen; onActivityResult ignores results that carry any
	 * other code.
	 */
	private static final int ACCOUNT_INPUT_REQUEST_CODE = 10001;

	private Messenger messenger = null;
	// 新規登録データ
	private UserRegisterParamBean profileBean = null;
	/**
	 * Sign-in parameters read from the launching intent and forwarded unchanged to the
	 * confirmation screen.
	 */
	private SigninParamBean spb = null;


	@Override
	protected void menuSelectHome() {
		finish();
	}

	@Override
	public void threadOnCreateInit() throws Exception {
		colorId = 3;
		setContentView(R.layout.account_input_marketinfo);
		setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));
		showActionBar();
		setBackToolBar();
		setToolBarTitle(AccountAction.getAccountTitleAddOrUpdate(getApplicationContext()));
		findViewById(R.id.ButtonPrev)
				.setOnClickListener(buttonPrevOnClick);
		findViewById(R.id.ButtonNext)
				.setOnClickListener(buttonNextOnClick);
	}

	@Override
	public void threadOnCreate() throws Exception {
		StaticInfo.updateLastHttpAccessTime();
	}

	@Override
	public void threadFinishListener() throws Exception {
		// The label text is the spinner's only item until setLayout or the calendar dialog
		// replaces it with a real date.
		String[] items = {getString(R.string.ACCOUNT_COMMON_BIRTHYEAR)};
		((ValidSpinnerBirthDate) findViewById(R.id.BirthYear)).setItems(items);
		((ValidSpinnerBirthDate) findViewById(R.id.BirthYear)).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning true for every event consumes the touch, so the spinner's own
						// dropdown never opens; only the pressed state and the dialog below react.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							v.setPressed(true);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_OUTSIDE:
							v.setPressed(false);
							closeFragmentDialog();
							CalendarDialogFragment newFragment = CalendarDialogFragment.newInstance();
							MoraActivity.mDialogFragment = newFragment;
							FragmentManager fragmentManager = getSupportFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
							fragmentTransaction.add(newFragment, null);
							// commitAllowingStateLoss lets the dialog be added even after the
							// activity state has been saved, at the cost of losing the transaction
							// if that state is later restored.
							fragmentTransaction.commitAllowingStateLoss();
							break;
						}
						return true;
					}
				});

		profileBean = (UserRegisterParamBean) getIntent().getSerializableExtra(UserRegisterParamBean.class.getName());

		// The bean held by AccountAction is what decides the prefill path below.
		profileBean = AccountAction.getProfileBean();
		spb = (SigninParamBean) getIntent().getSerializableExtra(SigninParamBean.class.getName());
		// With neither a held profile nor a sign-in bean, no fetch runs and the fields keep their
		// defaults.
		if (profileBean == null) {
			if (AccountAction.getSigninBean() != null) {
				MoraThread thread = new MoraThread(this);
				thread.start(new MoraThreadListener() {

					@Override
					public Object run() throws Exception {
						return AccountAction.getUserProfile(AccountAction.signInAuto());
					}

					@Override
					public void finishSyncMainThread(Object obj)
							throws Exception {
						// A null result reaches setLayout, which returns at once and leaves the
						// fields untouched.
						if ((obj == null) || !(obj instanceof UserReferenceResBean)) {
							setLayout((UserRegisterParamBean) obj);
						} else {
							// The converted bean is kept in profileBean, so setRegisterBean later
							// updates this object instead of creating a new one.
							profileBean = AccountAction.getUserRegisterBean((UserReferenceResBean) obj);
							setLayout(profileBean); // 画面再構築
						}
					}

				});
			}
		} else {
			setLayout(profileBean); // 画面再構築
		}
	}

	@Override
	public void customOnResume() throws Exception {
		super.customOnResume();
		setBGColor(R.id.BG);
		// ////////////////////////////////////////////////////////////
		// テキスト色設定
		// ////////////////////////////////////////////////////////////
		setText2Color(R.id.Signin_title);
		setText2Color(R.id.Message1);
		setText2Color(R.id.Message2);
		setText2Color(R.id.Message3);
		setText2Color(R.id.Message4);
		setText2Color(R.id.Message5);
		setText2Color(R.id.Message6);
		setText2Color(R.id.Message7);
		// ////////////////////////////////////////////////////////////
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Fills the spinners from a bean, skipping empty fields. The prefecture code is parsed and
	 * mapped through Util.getPref, and gender is used directly as a spinner position, so "2"
	 * selects the third entry. A non-numeric value throws NumberFormatException out of this
	 * method.
	 */
	private void setLayout(UserRegisterParamBean registerBean) throws Exception {
		if (registerBean == null) { return; }
		if (!Util.isEmpty(registerBean.prefectureCode)) { // 都道府県コード
			((ValidSpinner) findViewById(R.id.Area)).setSelectedItem(Util.getPref(Integer
					.parseInt(registerBean.prefectureCode)));
		}
		if (!Util.isEmpty(registerBean.birthDate)) { // ※必須
			String[] items = {registerBean.birthDate};
			((ValidSpinnerBirthDate) findViewById(R.id.BirthYear)).setItems(items);
		}
		if (!Util.isEmpty(registerBean.gender)) {
			((ValidSpinner) findViewById(R.id.Sex)).setSelection(Integer.parseInt(registerBean.gender));
		}
	}

	// 前の画面への遷移ボタン
	private View.OnClickListener buttonPrevOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	// 次の画面への遷移ボタン
	private View.OnClickListener buttonNextOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Validation runs in the order Area, BirthYear, Sex and stops at the first failure, so
			// later spinners are not validated.
			boolean isGenuin = ((ValidSpinner) findViewById(R.id.Area)).validate();
			if (!isGenuin) { return; }
			isGenuin = ((ValidSpinnerBirthDate) findViewById(R.id.BirthYear)).validate();
			if (!isGenuin) { return; }
			isGenuin = ((ValidSpinner) findViewById(R.id.Sex)).validate();
			if (!isGenuin) { return; }
			// 入力値を変数へ保持
			boolean isSuccess = setRegisterBean();

			// setRegisterBean returns true in every case, so passing validation always leads to
			// the confirmation screen.
			if (isSuccess) {
				// 次の画面(各種確認画面)へ遷移
				AccountAction.startActivity(
						AccountInputComfirm.class,
						ACCOUNT_INPUT_REQUEST_CODE,
						profileBean,
						spb,
						null,
						messenger
				);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MLog.e("#### onActivityResult ");
		if (!(requestCode == ACCOUNT_INPUT_REQUEST_CODE && resultCode == RESULT_OK && data != null)) { return; }
		MLog.e("#### onActivityResult ");
		final String key = UserRegisterParamBean.class.getName();
		UserRegisterParamBean registerParam = (UserRegisterParamBean) data.getSerializableExtra(key);
		if (registerParam == null) { return; }

		// Storing the bean in this activity's own intent keeps it as an extra there alongside the
		// field update.
		getIntent().putExtra(key, registerParam); // 会員登録パラメータ情報保存

		profileBean = registerParam;
	}

	private boolean setRegisterBean() {
		if (profileBean == null) {
			profileBean = new UserRegisterParamBean();
		}

		// Stores the spinner position zero-padded, so position 7 becomes "07"; setLayout parses
		// this back into a number. Gender is stored unpadded, so position 1 becomes "1".
		profileBean.prefectureCode = String.format(Locale.JAPAN, "%02d", ((Spinner) findViewById(R.id.Area)).getSelectedItemPosition()); // 都道府県コード
		String sex = String.valueOf(((Spinner) findViewById(R.id.Sex)).getSelectedItemPosition()); // 性別
		profileBean.gender = sex;

		// 誕生日 ※必須
		profileBean.birthDate = (String) ((ValidSpinnerBirthDate) findViewById(R.id.BirthYear)).getSelectedItem();

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps this screen from showing an options menu.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	public static class CalendarDialogFragment extends BaseDialogFragment {

		/**
		 * The dialog is cancelable and is created with an empty arguments bundle.
		 */
		public static CalendarDialogFragment newInstance() {
			CalendarDialogFragment fragment = new CalendarDialogFragment();
			Bundle args = new Bundle();
			fragment.setCancelable(true);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onAttach(Context activity) {
			super.onAttach(activity);
		}

		/**
		 * レイアウト作成。
		 * <p>
		 * 生年月日
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.ACCOUNT_COMMON_BIRTHYEAR));

			// カレンダーインスタンス取得
			Calendar calendar = Calendar.getInstance();

			// システム時間のカレンダー情報を取得。
			int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, which matches what GregorianCalendar.set expects
			// below.
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			// 現在日付
			GregorianCalendar gegCal = new GregorianCalendar();
			gegCal.set(year, month, day);
			// 最小値(1900/01/01)
			GregorianCalendar minCal = new GregorianCalendar();
			// Month 0 is January. Both bounds keep the current time of day, because set only
			// changes the date fields.
			minCal.set(1900, 0, 1);

			// DatePicker インスタンス
			final DatePicker datePicker = new DatePicker(getActivity());
			// If applying the bounds fails, the error is logged and the dialog is still built
			// without limits.
			try {
				datePicker.setCalendarViewShown(false);
				datePicker.setMaxDate(gegCal.getTimeInMillis()); // 今日以前
				datePicker.setMinDate(minCal.getTimeInMillis()); // 1900/01/01以降
			} catch (Exception e) {
				MLog.e("datePicker error:" + e.getMessage(), e);
			}
			MLog.d("AccountInputMarketInfo.onCreateDialog() - DatePicker setting is successful.");

			// DatePickerにプロファイルの初期値を設定
			try {
				Spinner spinner = ((ValidSpinnerBirthDate) getActivity()
						.findViewById(R.id.BirthYear));
				// Zero month or day parts are replaced before parsing, so "1985/00/00" becomes
				// "1985/01/01". Strict parsing rejects dates like "1985/02/30" and the placeholder
				// label. Any failure, including fewer than three parts, falls back to January 1,
				// 1980.
				String text = (String) spinner.getSelectedItem();
				// 月日の00を01に置き換える
				String[] array = text.split("/");
				if (array.length == 3) {
					if ("00".equals(array[1])) {
						array[1] = "01";
					}
					if ("00".equals(array[2])) {
						array[2] = "01";
					}
					text = array[0] + "/" + array[1] + "/" + array[2];
				}

				// 正確なフォーマットが取得できなければエラーとする。
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
				df.setLenient(false);
				// 日付の初期化
				df.parse(text);
				// DatePicker months are zero-based, so "1985/03/10" sets month index 2.
				datePicker.updateDate(Integer.parseInt(array[0]),
						Integer.parseInt(array[1]) - 1,
						Integer.parseInt(array[2]));
			} catch (Exception e) {
				MLog.e(e.getMessage(), e);
				datePicker.updateDate(1980, 0, 1);
			}

			builder.setView(datePicker);

			// 決定
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// %02d is a minimum width, so the year keeps all four digits. For
							// example, 1985, month index 0 and day 5 give "1985/01/05", which is
							// the same yyyy/MM/dd shape the parse above accepts.
							String[] birth = new String[]{String.format(Locale.JAPAN, "%02d/%02d/%02d",
									datePicker.getYear(),
									datePicker.getMonth() + 1, // 月は[0]を基点にして計算しているので＋１
									datePicker.getDayOfMonth())
							};
							((ValidSpinnerBirthDate) getActivity()
									.findViewById(R.id.BirthYear)).setItems(birth);
						}
					}
			);
			// キャンセル
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						// Cancel does nothing, so the spinner keeps its previous item.
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}
			);

			// ダイアログ生成
			AlertDialog dlg = builder.create();
			// タッチ アウトside廃止
			dlg.setCanceledOnTouchOutside(false);

			// Outside taps do not dismiss the dialog, but since the fragment is cancelable, the
			// back key still can.
			return dlg;
		}
	}
}
