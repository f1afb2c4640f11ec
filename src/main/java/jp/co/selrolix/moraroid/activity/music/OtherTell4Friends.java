/*
 * Lets the user recommend a material to someone by mail. The screen prefills the nickname from the
 * account table and keeps the MaterialBean passed through start. On Send, both fields must
 * validate; a link carrying the encoded nickname, message, material number and package metadata
 * URL is then placed in a mail body, offered through an app chooser, and the screen closes.
 */
package jp.co.selrolix.moraroid.activity.music;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import java.net.URLEncoder;

import jp.co.selrolix.moraroid.bean.MaterialBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.widget.ValidEditText;
import jp.co.selrolix.moratouch.R;

public class OtherTell4Friends extends MoraActivity implements View.OnClickListener {
    private MaterialBean materialBean = null;

    /**
     * Passes the bean as an extra keyed by MaterialBean's class name, the same key customOnCreate
     * reads back with getIntentBean.
     */
    public static void start(Context context, MaterialBean materialBean) {
        Intent intent = new Intent(context, OtherTell4Friends.class);
        intent.putExtra(MaterialBean.class.getName(), materialBean);
        context.startActivity(intent);
    }

    public static final int _SBM_CORP = 3;

    /** docomo：1 */
    public static final int _DOCOMO_CORP = 1;
    /** KDDI：2 */
    public static final int _KDDI_CORP = 2;

    private ValidEditText mEditNickName;
    private ValidEditText mMessage;
    @Override
    public void customOnResume() throws Exception {
        // Background and message text colours are reapplied on every resume, not only at creation.
        super.customOnResume();
        setBGColor(R.id.BG);
        setText2Color(R.id.Message1);
        setText2Color(R.id.Message2);
    }
    @Override
    public void customOnCreate() throws Exception {
        setContentView(R.layout.other_tell4friends);

        //タイトル部分のカスタマイズ
        Toolbar mora_toolbar = (Toolbar) findViewById(R.id.mora_toolbar);
        setSupportActionBar(mora_toolbar);
        showActionBar();
        setToolBarTitle(getTitle().toString());
        setNavigationView();
        mEditNickName = (ValidEditText) findViewById(R.id.NickName);
        mMessage = (ValidEditText) findViewById(R.id.Message);

        View btnSend= findViewById(R.id.Send_Mail_Button);
        btnSend.setOnClickListener(this);

        mEditNickName.setText(TableAccount.getNickName(StaticInfo.getAmsUserId()));
        materialBean = (MaterialBean)getIntentBean(MaterialBean.class.getName());
    }
    @Override
    public void onClick(View view) {
        // If either field fails validation, the method returns without sending and the screen
        // stays open.
        if(!mEditNickName.validate()) return;
        if(!mMessage.validate()) return;

        try {
            String sFrom = mEditNickName.getText().toString();
            String sToMe = mMessage.getText().toString();
            String materialNo = String.valueOf(materialBean.materialNo);
            String packageURL = materialBean.packageUrl + Property.getPackageMetaJson();
            packageURL = URLEncoder.encode(packageURL,Property.getURLEncodingCharacter());
            String url = Property.getTell4FriendsUrl()
                + "?F=" + URLEncoder.encode(sFrom,Property.getURLEncodingCharacter())
                + "&M=" + URLEncoder.encode(sToMe,Property.getURLEncodingCharacter())
                + "&N="      + materialNo
                + "&I=" + packageURL;
            // Body layout: the nickname followed by the notice string, then the message, a blank
            // line, and the link.
            String body = sFrom + getString(R.string.COMMON_STR_WHO_FROM_NOTICE) + "\n" + sToMe + "\n\n" + url;
            Intent mail = new Intent(Intent.ACTION_SEND);
            mail.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.COMMON_STR_RECOMMEND_SONG));
            mail.putExtra(Intent.EXTRA_TEXT,body);
            // Intent に MIME タイプの設定
            mail.setType("message/rfc822");
            // Returns without opening the chooser when AndroidUtil.checkStartIntent reports false
            // for this intent with _KDDI_CORP.
            if(!AndroidUtil.checkStartIntent(getApplicationContext(), mail, _KDDI_CORP)) return;
            startActivity(Intent.createChooser(mail,getString(R.string.ACTIVITY_TITLE_OTHER_TELL_FRIENDS)));
            // finish runs only after the chooser has been started, so a false check above keeps
            // this screen open.
            finish();
        } catch (Exception e) {
            // Any exception while building or starting the mail intent is handed to doException.
            doException(e);
        }
    }
}
