/*
 * Shows a sign-in form with mail, password, a save-ID checkbox, OK, cancel and a forgot-password
 * link. The mail field is filled from the argument, or else from the saved account ID when saving
 * is on. Toggling the checkbox writes the setting at once, while the saved ID itself is written or
 * cleared on OK. A text watcher enables OK only while the password is non-empty. Each of the three
 * actions hides the keyboard, dismisses the dialog and then calls the host's SignInDialogListener.
 */
package jp.co.selrolix.moraroid.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.widget.ValidEditText;
import jp.co.selrolix.moratouch.R;

/**
 * サインイン画面を表示します.
 */
public class SignInDialogFragment extends BaseDialogFragment {
    private static final String BK_MAIL = "mail";

    /**
     * The watcher below changes its enabled state only after a text change, so its initial state
     * comes from the layout.
     */
    private Button mOKButton;
    private CheckBox mSavedIdCheckbox;
    private SignInDialogListener mListener;
    private ValidEditText mMailAddress;
    private ValidEditText mPassword;


    /**
     * フラグメントの生成を行います.
     *
     * @param mail メールアドレス
     * @return フラグメント
     */
    public static SignInDialogFragment newInstance(String mail) {
        SignInDialogFragment frag = new SignInDialogFragment();
        frag.setCancelable(true);
        Bundle args = new Bundle();
        args.putString(BK_MAIL, mail);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener stays null if the host does not implement SignInDialogListener.
        if (context instanceof SignInDialogListener) {
            mListener = (SignInDialogListener) context;
        } else {
            mListener = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity is cast, so it must be that activity type.
        final MoraActivity actv = (MoraActivity) getActivity();

        String mail = null;

        // 引数の取得
        Bundle args = getArguments();
        mail = args.getString(BK_MAIL);

        AlertDialog.Builder builderDialog = new AlertDialog.Builder(getActivity());
        View rootView = View.inflate(getActivity(), R.layout.common_dialog_login, null);

        mMailAddress = (ValidEditText) rootView.findViewById(R.id.Login_MailAddress);

        // A mail given as an argument takes priority over the saved account ID.
        if (mail != null)
            mMailAddress.setText(mail);

        boolean savedId = Property.getIsSavedAccountID();
        mSavedIdCheckbox = (CheckBox) rootView.findViewById(R.id.save_id_checkbox);
        mSavedIdCheckbox.setChecked(savedId);
        mSavedIdCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The save-ID setting is stored as soon as the box is toggled, even if the user
                // later cancels.
                Property.setIsSavedAccountID(isChecked);
            }
        });

        // The saved ID is filled in only when Util.isEmpty reports no mail argument and saving is
        // on.
        if (Util.isEmpty(mail) && mSavedIdCheckbox.isChecked()) {
            mMailAddress.setText(Property.getSavedAccountID());
        }

        mPassword = (ValidEditText) rootView.findViewById(R.id.Login_Password);
        mOKButton = (Button) rootView.findViewById(R.id.Login_OK);
        Button cancelButton = (Button) rootView.findViewById(R.id.Login_Cancel);

        mPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty password disables OK and any text enables it; typing one character
                // enables it, and deleting it disables it again.
                if (s.toString().equals("")) {
                    mOKButton.setEnabled(false);
                } else {
                    mOKButton.setEnabled(true);
                }
            }
        });

        mOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before dismiss, while the fields are still attached to a
                // window.
                hideSoftInput(mMailAddress, mPassword);

                // With the box checked the current mail text is saved; unchecked, the stored ID is
                // cleared to an empty string.
                if (mSavedIdCheckbox.isChecked()) {
                    Property.setSavedAccountID(mMailAddress.getText().toString());
                } else {
                    Property.setSavedAccountID("");
                }

                // The dialog is dismissed first, and the field text is read afterwards from the
                // still-existing views.
                dismiss();

                // This call has no null check, so the host must implement SignInDialogListener.
                mListener.onSignInDialog(mMailAddress.getText().toString(), mPassword.getText().toString());
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(mMailAddress, mPassword);
                dismiss();

                // The clicked cancel button view is passed to the host.
                mListener.onSignInDialogCancel(v);
            }
        });

        TextView forgotPasswordLink = (TextView) rootView.findViewById(R.id.forgot_password_link);
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(mMailAddress, mPassword);
                dismiss();
                // Forgot-password follows the same hide, dismiss and notify order as the buttons.
                mListener.onSignInDialogForgotPassword();
            }
        });

        builderDialog.setView(rootView);
        Dialog dialog = builderDialog.create();
        // Touching outside does not close the form, but the back key still cancels it because the
        // fragment is cancelable.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * ソフトキーボードを隠します.
     *
     * @param mailAddress エディットテキスト
     * @param pw その他エディットテキスト
     */
    private void hideSoftInput(ValidEditText mailAddress, ValidEditText pw) {
        // Any failure is logged and swallowed, so the dismiss and callback that follow still run.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {

                // The mail field's token is checked for null, while the password field's token is
                // passed as is.
                if (mailAddress.getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(mailAddress.getWindowToken(), 0);
                }

                imm.hideSoftInputFromWindow(pw.getWindowToken(), 0);
            }
        } catch (Exception e) {
            MLog.e(e.getMessage(), e);
        }
    }

    /**
     * サインインダイアログからActivityへ通信するためのインターフェースです.
     */
    public interface SignInDialogListener {

        /**
         * サインインダイアログでOKをタップ時に呼び出されます.
         *
         * @param mail メール
         * @param password パスワード
         */
        void onSignInDialog(String mail, String password);

        /**
         * サインインダイアログでキャンセルをタップ時に呼び出されます.
         * @param v ビュー
         */
        void onSignInDialogCancel(View v);

        /**
         * サインインダイアログでパスワード再通知リンクをタップ時に呼び出されます.
         */
        void onSignInDialogForgotPassword();
    }
}
