/*
 * Lets the signed-in user choose a default payment method from a radio list. The list has one
 * radio per registered credit card, or a single placeholder radio when there is none, followed by
 * fixed wallet and prepaid options from the layout. threadOnCreateInit reads the intent extras and
 * sets up the layout. threadOnCreate loads the profile and its registered cards into fields that
 * threadFinishListener and the click handlers read later. threadFinishListener builds the card
 * radios, checks the profile's default and wires the listeners. On Next, setBean turns the checked
 * radio id into category/method codes and a paymentId, and the bean goes to AccountPaymentComfirm
 * together with the purchase data and the messenger.
 */
package jp.co.selrolix.moraroid.activity.account;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.meta.UserPaymentRegisterParamBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResultPaymentResBean;
import jp.co.selrolix.moraroid.core.Messenger;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.PurchaseStoreWebView;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.widget.RadioGroupForLinear;
import jp.co.selrolix.moratouch.R;

public class AccountInputPayment extends ThreadActivity {

    /**
     * Each card radio gets this base plus the card's index in registedCreditBean, so the third
     * card (i = 2) gets 102. The placeholder uses base - 1 (99). Any checked id below the base
     * disables Next, and setBean and getPaymentIdByRadioId subtract the base to get back to the
     * array index.
     */
    private int CREDIT_RADIO_BASE_ID = 100;
    /**
     * Holds the ids of the radios actually added, in display order: the cards, or only the
     * placeholder. Index 0 is the fallback selection and decides which credit link is shown, and
     * isCreditRadio tests membership here.
     */
    private ArrayList<Integer> creditRadioIdArray = new ArrayList<>();

    private UserReferenceResBean profileBean = null;
    /**
     * Filled from the profile in threadOnCreate. For a card radio, the index into this array is
     * the radio id minus CREDIT_RADIO_BASE_ID.
     */
    private UserReferenceResultPaymentResBean[] registedCreditBean;
    /**
     * A single instance that setBean overwrites on each Next click before it is put into the
     * intent.
     */
    private UserPaymentRegisterParamBean paymentRegisterParamBean = new UserPaymentRegisterParamBean();

    private PurchaseBean mPurchaseBean;
    private Messenger mMessenger = null;

    /**
     * True when launched with IS_PAYMENT_MODE; only then is mPurchaseBean read and forwarded.
     */
    private boolean _payment_mode = false;
    /**
     * True when the launching intent carried a Messenger extra. It decides whether Back and Prev
     * leave through the messenger or MusicTop.
     */
    private boolean _is_from_account_input_confirm = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //メニューを表示させない
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /** ポップアップメニューを非表示にする */
        return false;
    }

    @Override
    protected void menuSelectHome() {
        // The toolbar home button takes the same exit path as the hardware back key.
        goBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: //戻るボタンが押された場合の処理
                // Only the ACTION_DOWN of back is handled here. Other keys, and any back event
                // that is not a down action, fall through to super.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    goBack();
                    return false;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    //戻るボタン押下時
    private void goBack() {
        // Outside the confirm flow, Back only finishes. Inside it, Back notifies through the
        // messenger, or restarts MusicTop with CLEAR_TOP if no messenger is held.
        if (this._is_from_account_input_confirm) {
            if (mMessenger != null) {
                mMessenger.sendMessage(null);
            } else {
                Intent intent = new Intent(this, MusicTop.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        finish();
    }

    @Override
    public void threadOnCreateInit() throws Exception {
        colorId = 3;

        setContentView(R.layout.account_input_payment);
        setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));
        showActionBar();
        setBackToolBar();
        setToolBarTitle(getTitle().toString());

        // mPurchaseBean stays null unless payment mode is on.
        _payment_mode = getIntent().getBooleanExtra("IS_PAYMENT_MODE", false);
        if (_payment_mode) {
            mPurchaseBean = (PurchaseBean) getIntent().getSerializableExtra("intent_purchase_bean");
        }

        // The confirm flow is the one that hands in a messenger; otherwise it stays null and is
        // passed on as null.
        _is_from_account_input_confirm = getIntent().getSerializableExtra(Messenger.class.getName()) != null;
        if (_is_from_account_input_confirm) {
            // Reads the same extra that set the flag, so mMessenger is set exactly when the flag
            // is true.
            mMessenger = (Messenger) getIntent().getSerializableExtra(Messenger.class.getName());
        }

    }

    @Override
    public void threadOnCreate() throws Exception {
        // The profile returned here supplies defaultPayCategory, defaultPayMethod,
        // defaultPaymentId and paymentList, which are used for preselection and paymentId lookup.
        profileBean = AccountAction.getUserProfile(AccountAction.signInAuto());
        registedCreditBean = profileBean.getRegistedCreditBean();
    }

    @Override
    public void threadFinishListener() throws Exception {

        RadioGroupForLinear mRadioGroup = (RadioGroupForLinear) findViewById(R.id.radiogroup);
        String[] CREDIT_COMPANY_NAME_LIST = getResources().getStringArray(R.array.spinner_CreditComapny);

        // A registered card array of length zero skips the loop, and the placeholder is added
        // below.
        if (registedCreditBean.length > 0) {
            for (int i = 0; i < registedCreditBean.length; i++) {
                // The first null entry ends the list, and any entries after it are not shown.
                if (registedCreditBean[i] == null) {
                    break;
                }
                RadioButton radio = new AppCompatRadioButton(this);
                radio.setId(CREDIT_RADIO_BASE_ID + i);
                creditRadioIdArray.add(CREDIT_RADIO_BASE_ID + i);

                String creditCompanyName = getResources().getString(R.string.ACCOUNT_PAYMENTMETHOD_CREDIT);
                // Used when the stored card number is empty, so the label still reads as a masked
                // number.
                String creditCardNumber = "xxxx";

                if (!Util.isEmpty(registedCreditBean[i].credit.cardNumber)) {
                    creditCardNumber = registedCreditBean[i].credit.cardNumber;
                }
                // cardCompany is parsed as an index into the company-name array, so "2" selects
                // CREDIT_COMPANY_NAME_LIST[2]. A non-numeric or out-of-range value is logged, and
                // the generic credit label is kept.
                try {
                    creditCompanyName = CREDIT_COMPANY_NAME_LIST[Integer.parseInt(registedCreditBean[i].credit.cardCompany)];
                } catch (Exception e) {
                    MLog.e(e.getMessage(), e);
                }
                radio.setText("クレジットカード" + "\n" + creditCompanyName + ":" + "xxxx-xxxx-xxxx-" + creditCardNumber);

                // Inserting at position i places the cards in order ahead of the fixed options
                // defined in the layout.
                mRadioGroup.addView(radio, 0 + i);
            }
        }

        // With no card shown, the only credit entry is the registration prompt with id 99. That id
        // is below the base, so Next starts disabled.
        if (creditRadioIdArray.size() < 1) {
            RadioButton radio = new AppCompatRadioButton(this);
            radio.setId(CREDIT_RADIO_BASE_ID - 1);
            creditRadioIdArray.add(CREDIT_RADIO_BASE_ID - 1);

            radio.setText(getResources().getString(R.string.ACCOUNT_INPUT_PAYMENT_CREDIT_REGIST));

            mRadioGroup.addView(radio, 0);
        }

        findViewById(R.id.payment_method_yahoo_wallet).setVisibility(View.VISIBLE);
        findViewById(R.id.payment_method_rakuten_id).setVisibility(View.VISIBLE);
        findViewById(R.id.payment_method_net_cash).setVisibility(View.VISIBLE);
        findViewById(R.id.payment_method_web_money).setVisibility(View.VISIBLE);
        findViewById(R.id.payment_method_bit_cash).setVisibility(View.VISIBLE);

        // The code pairs used below are the reverse of setBean's mapping: category 01/method 01 is
        // card; category 02 is net cash (01), bit cash (02) or web money (03); category 05 is
        // Rakuten (01) or Yahoo wallet (02).
        boolean hasCheckd = false;

        /*
         * ユーザーが選択した支払い方法を選択状態にする
         */
        if ("01".equalsIgnoreCase(profileBean.defaultPayCategory) && "01".equalsIgnoreCase(profileBean.defaultPayMethod)) {
            // Returns base - 1 (the placeholder) when no registered card has this paymentId.
            // Like the loop above, that lookup stops at the first null entry.
            mRadioGroup.check(getCreditRadioIdByPaymentId(profileBean.defaultPaymentId));
            // Counts as checked even when the lookup falls back to the placeholder id.
            hasCheckd = true;

        } else if ("02".equalsIgnoreCase(profileBean.defaultPayCategory)) {

            if ("01".equalsIgnoreCase(profileBean.defaultPayMethod)) {
                mRadioGroup.check(R.id.payment_method_net_cash);
                hasCheckd = true;

            } else if ("03".equalsIgnoreCase(profileBean.defaultPayMethod)) {
                mRadioGroup.check(R.id.payment_method_web_money);
                hasCheckd = true;

            } else if ("02".equalsIgnoreCase(profileBean.defaultPayMethod)) {
                mRadioGroup.check(R.id.payment_method_bit_cash);
                hasCheckd = true;
            }

        } else if ("05".equalsIgnoreCase(profileBean.defaultPayCategory)) {

            if ("01".equalsIgnoreCase(profileBean.defaultPayMethod)) {
                mRadioGroup.check(R.id.payment_method_rakuten_id);
                hasCheckd = true;

            } else if ("02".equalsIgnoreCase(profileBean.defaultPayMethod)) {
                mRadioGroup.check(R.id.payment_method_yahoo_wallet);
                hasCheckd = true;
            }
        }


        // No default matched, so the first credit entry is checked; creditRadioIdArray always
        // holds at least the placeholder by this point.
        if (!hasCheckd) {
            mRadioGroup.check(creditRadioIdArray.get(0));
        }

        // The fixed options' resource ids are compared against the same threshold. Only ids of 100
        // and above enable Next, which leaves the placeholder (99) disabled.
        if (mRadioGroup.getCheckedRadioButtonId() < CREDIT_RADIO_BASE_ID) {
            //クレジット未登録の項目が選択されている場合
            findViewById(R.id.ButtonNext).setEnabled(false);
        } else {
            //登録済みの支払い方法が選択されている場合
            findViewById(R.id.ButtonNext).setEnabled(true);
        }

        //クレジット登録
        final Button creditLinkBtn = (Button) findViewById(R.id.credit_link_btn);
        String creditLinkBtnTxt;
        final String creditLinkUrl;
        // If the first entry is a real card id, at least one card exists and the button links to
        // the card list for editing. Otherwise it links to card registration.
        if (creditRadioIdArray.get(0) >= CREDIT_RADIO_BASE_ID) {
            creditLinkBtnTxt = getString(R.string.ACCOUNT_PAYMENT_CARD_EDIT);//リンクボタンは＜登録済みのクレジットを編集＞を表示
            creditLinkUrl = Property.getAppCreditCardList();
        } else {
            creditLinkBtnTxt = getString(R.string.ACCOUNT_PAYMENT_CARD_REGIST);//リンクボタンは＜カード情報を入力＞を表示
            creditLinkUrl = Property.getAppCreditCard();
        }

        // The link button shows only while a credit radio, including the placeholder, is checked.
        if (isCreditRadio(mRadioGroup.getCheckedRadioButtonId())) {
            creditLinkBtn.setVisibility(View.VISIBLE);
        } else {
            creditLinkBtn.setVisibility(View.GONE);
        }
        creditLinkBtn.setText(creditLinkBtnTxt);
        creditLinkBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the card page in the store web view and closes this screen, so the list is
                // rebuilt if the user comes back to it.
                PurchaseStoreWebView.startActivity(AccountInputPayment.this, creditLinkUrl);
                finish();
            }
        });

        // Applies the same two rules as the initial setup, so the link button and the Next state
        // follow each change of selection.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroupForLinear.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroupForLinear group, int checkedId) {
                if (isCreditRadio(checkedId)) {
                    creditLinkBtn.setVisibility(View.VISIBLE);
                } else {
                    creditLinkBtn.setVisibility(View.GONE);
                }

                if (checkedId < CREDIT_RADIO_BASE_ID) {
                    //クレジット未登録の項目が選択されている場合
                    findViewById(R.id.ButtonNext).setEnabled(false);
                } else {
                    //登録済みの支払い方法が選択されている場合
                    findViewById(R.id.ButtonNext).setEnabled(true);
                }
            }
        });

        /**
         * 戻る
         */
        findViewById(R.id.ButtonPrev).setOnClickListener(buttonPrevOnClick);
        /**
         * 次へ
         */
        findViewById(R.id.ButtonNext).setOnClickListener(buttonNextOnClick);

        //カラーを合わせる
        setBGColor(R.id.BG);
        setText2Color(R.id.Signin_title);
        setText2Color(R.id.Message2);
        setText2Color(R.id.Message3);
        setText2Color(R.id.Message4);
        setText2Color(R.id.Message5);
        setText2Color(R.id.Message6);
        setText2Color(R.id.Message7);
        setText2Color(R.id.Message8);

        // The card radios are created in code, so they are colored here alongside the layout's
        // fixed options.
        for (Integer radioId : creditRadioIdArray) {
            setText2Color(radioId);
        }
        setText2Color(R.id.payment_method_yahoo_wallet);
        setText2Color(R.id.payment_method_rakuten_id);
        setText2Color(R.id.payment_method_net_cash);
        setText2Color(R.id.payment_method_web_money);
        setText2Color(R.id.payment_method_bit_cash);
    }

    @Override
    public void customOnResume() throws Exception {
        super.customOnResume();

        // Writes the purchase bean and messenger back into this activity's own intent, so later
        // reads of getIntent() still find them.
        _payment_mode = getIntent().getBooleanExtra("IS_PAYMENT_MODE", false);
        if (_payment_mode) {
            getIntent().putExtra("IS_PAYMENT_MODE", this._payment_mode);
            getIntent().putExtra("intent_purchase_bean", mPurchaseBean);
        }
        getIntent().putExtra(Messenger.class.getName(), mMessenger);
    }


    /**
     * 「次へ」ボタン押下時のリスナー
     */
    private View.OnClickListener buttonNextOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            RadioGroupForLinear mRadioGroup = (RadioGroupForLinear) findViewById(R.id.radiogroup);

            try {
                //支払い方法をbeanに設定
                setBean();

                /*
                 * 支払い確認画面へ遷移する
                 */
                Intent intent = new Intent(AccountInputPayment.this, AccountPaymentComfirm.class);
                intent.putExtra(UserPaymentRegisterParamBean.class.getName(), paymentRegisterParamBean);
                // The registration bean built by setBean travels under its class name.
                intent.putExtra("ACTION", 0);

                if (_payment_mode) {
                    //購入情報を引き継ぐ
                    intent.putExtra("IS_PAYMENT_MODE", AccountInputPayment.this._payment_mode);
                    intent.putExtra("intent_purchase_bean", mPurchaseBean);
                }

                // Forwarded on every Next, as null when this screen was not opened from the
                // confirm flow.
                intent.putExtra(Messenger.class.getName(), mMessenger);
                startActivity(intent);

            } catch (Exception e) {
                // Any failure in setBean, such as a card index out of range, is passed to
                // doException, and no navigation happens.
                doException(e);
            }
        }
    };

    /**
     * 「戻る」ボタン押下時のリスナー
     */
    private View.OnClickListener buttonPrevOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Unlike goBack, Prev sends no messenger message. In the confirm flow it always
            // returns to MusicTop with CLEAR_TOP.
            if (_is_from_account_input_confirm) {
                Intent intent = new Intent(AccountInputPayment.this, MusicTop.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
        }
    };

    /**
     * Returns Integer.MIN_VALUE when the profile has no paymentList or nothing matches. For
     * non-card categories it returns the first paymentList entry whose category and method match,
     * ignoring case. For cards it maps the radio id straight to registedCreditBean.
     */
    private int getPaymentIdByRadioId(String payCategory, String payMethod, int radioId) {
        if (profileBean.paymentList == null) {
            return Integer.MIN_VALUE;
        }

        if (!"01".equalsIgnoreCase(payCategory)) {
            for (int i = 0; i < profileBean.paymentList.length; i++) {
                if (payCategory.equalsIgnoreCase(profileBean.paymentList[i].payCategory) && payMethod.equalsIgnoreCase(profileBean.paymentList[i].payMethod)) {
                    return profileBean.paymentList[i].paymentId;
                }
            }

        } else {
            // Radio 101 becomes index 1, and the placeholder 99 becomes -1, which the next check
            // rejects.
            radioId = radioId - CREDIT_RADIO_BASE_ID;
            if (radioId >= 0 && registedCreditBean[radioId] != null) {
                return registedCreditBean[radioId].paymentId;

            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Linear search by paymentId, returning 100 + index on a match. It returns 99, the placeholder
     * id, when nothing matches or a null entry is reached first.
     */
    private int getCreditRadioIdByPaymentId(int paymentId) {
        int CrediId = CREDIT_RADIO_BASE_ID - 1;

        for (int i = 0; i < registedCreditBean.length; i++) {
            // Stops at the first null entry, as threadFinishListener does.
            if (registedCreditBean[i] == null) {
                break;
            }
            if (registedCreditBean[i].paymentId == paymentId) {
                CrediId = CREDIT_RADIO_BASE_ID + i;
                break;
            }
        }
        return CrediId;
    }

    /**
     * Compares the radio id with each stored id after unboxing. This is true for the placeholder
     * as well as for cards.
     */
    private boolean isCreditRadio(int radioId) {
        for (Integer creditId : creditRadioIdArray) {
            if (creditId == radioId) {
                return true;
            }
        }
        return false;
    }

    private void setBean() throws Exception {

        RadioGroupForLinear mRadioGroup = (RadioGroupForLinear) findViewById(R.id.radiogroup);
        int checkedId = mRadioGroup.getCheckedRadioButtonId();

        // The defaults, category 05 and method 01, are the Rakuten codes, so the Rakuten case only
        // breaks.
        String payCategory = "05";
        String payMethod = "01";

        boolean isCreditCard = false;
        switch (checkedId) {
            case R.id.payment_method_yahoo_wallet:
                payMethod = "02";
                break;

            case R.id.payment_method_rakuten_id:
                break;

            case R.id.payment_method_net_cash:
                payCategory = "02";
                break;

            case R.id.payment_method_web_money:
                payCategory = "02";
                payMethod = "03";
                break;

            case R.id.payment_method_bit_cash:
                payCategory = "02";
                payMethod = "02";
                break;

            // Any id that is not a fixed option is treated as a card, including the placeholder,
            // which can only be checked while Next is disabled.
            default:
                //クレジットカードの場合
                isCreditCard = true;
                payCategory = "01";
                break;
        }

        // paymentIdを取得
        int paymentId = getPaymentIdByRadioId(payCategory, payMethod, checkedId);
        // MIN_VALUE is sent unchanged when no paymentId was found.
        paymentRegisterParamBean.paymentId = paymentId; //paymentId
        paymentRegisterParamBean.payCategory = payCategory;
        paymentRegisterParamBean.payMethod = payMethod;
        paymentRegisterParamBean.defaultFlg = "1"; //0:未選択 , 1:選択
        paymentRegisterParamBean.onlyDefault = "1";

        if (isCreditCard) {
            // Turns the radio id back into the card's array index: 101 becomes 1.
            checkedId -= CREDIT_RADIO_BASE_ID;
            paymentRegisterParamBean.cardCompany = registedCreditBean[checkedId].credit.cardCompany;
            // Twelve zeros are put in front of the stored digits. A four-character stored number
            // yields the sixteen digits noted.
            paymentRegisterParamBean.cardNumber = "000000000000" + registedCreditBean[checkedId].credit.cardNumber; //16桁
            paymentRegisterParamBean.expiryYear = registedCreditBean[checkedId].credit.expiryYear; //(例：2015)
            paymentRegisterParamBean.expiryMonth = registedCreditBean[checkedId].credit.expiryMonth; //（例：1）
            paymentRegisterParamBean.userName = registedCreditBean[checkedId].credit.userName; //カード名義
        }
    }

}
