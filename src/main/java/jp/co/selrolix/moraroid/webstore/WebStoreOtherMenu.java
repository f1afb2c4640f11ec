/*
 * Shows the store's other-menu screen: a list of three fixed rows (cache deletion, open source
 * license, version info). Their titles and descriptions live in two parallel lists that
 * customOnCreate fills before setListView builds the adapter from them. Row clicks go through
 * contentClickListener, which switches on the row position, so the position constants, the list
 * order and the switch cases must stay aligned. Cache deletion asks for confirmation, clears
 * WebView and internal cache data through WebStoreAction, then shows a completion alert. Options
 * menu selections are passed on to WebStoreAction.menuItemSelected. Checkbox listeners built from
 * preference beans read and toggle booleans in the default shared preferences.
 */
package jp.co.selrolix.moraroid.webstore;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.activity.menu.About;
import jp.co.selrolix.moraroid.activity.menu.OpenSourceLicense;
import jp.co.selrolix.moraroid.activity.preferences.PreferenceAction;
import jp.co.selrolix.moraroid.bean.PreferenceBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.widget.DialogManager;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moratouch.R;

/**
 * <pre>
 * <p>タイトル: WebStore その他メニュー画面</p>
 * <p>説明: WebStoreのその他メニュー画面クラス.</p>
 * </pre>
 */
public class WebStoreOtherMenu extends MoraActivity {
    /** ***** 定数宣言 ***** */
    private static final int LIST_ID_CLEAR_CASHE = 0;
    /**
     * These values are list positions, not resource IDs. They must match the order in which
     * setTitleList and setDescriptionList append entries, because onViewClick switches on the
     * clicked position.
     */
    private static final int LIST_ID_OPEN_SOURCE_LICENSE = 1;
    private static final int LIST_ID_VERSION_INFO = 2;

    /** ***** 変数宣言 ***** */
    // その他のさまざまな設定用データ
    private PreferenceBean[] GCMUsePrefBean;
    /**
     * Built in customOnCreate from the preference beans. The view listener shows each stored
     * boolean in a checkbox, and the click listener inverts and stores it.
     */
    private OnListViewGetViewListener GCMUseViewListener;
    private OnListViewItemClickListener GCMUseClickListener;
    /**
     * Parallel lists read by the same index. The row count comes from mTitleList.size(), so a
     * description list shorter than the title list makes onGetView go out of range.
     */
    private ArrayList<String> mTitleList = new ArrayList<String>();
    private ArrayList<String> mDescriptionList = new ArrayList<String>();

    /**
     * <pre>
     * 各その他のさまざまな項目のタイトル設定
     * </pre>
     */
    private void setTitleList() {
        // Appends rather than replaces, so calling it a second time would duplicate every row.
        // customOnCreate calls it once.
        mTitleList.add(getString(R.string.TIT_DELETE_APP_CACHE));
        mTitleList.add(getString(R.string.TIT_OPEN_SOURCE_LICENSE));
        mTitleList.add(getString(R.string.TIT_VERSION_INFO));
    }

    /**
     * <pre>
     * 各その他のさまざまな項目の内容設定
     * </pre>
     */
    private void setDescriptionList() {
        // Must add the same number of entries, in the same order, as setTitleList so that each
        // row's description matches its title.
        mDescriptionList.add(getString(R.string.SUM_DELETE_APP_CACHE));
        mDescriptionList.add(getString(R.string.SUM_OPEN_SOURCE_LICENSE));
        mDescriptionList.add(getString(R.string.SUM_VERSION_INFO));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both menu callbacks defer to setOptionsMenu, which this class overrides to add nothing.
        // Returning true still lets the menu be shown.
        setOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Choosing the other-menu item while already on this screen is consumed without starting a
        // new activity. Every other item goes to the shared handler.
        if (id == R.id.menu_web_store_other_menu) {
            return true;
        }
        return WebStoreAction.menuItemSelected(this, item);
    }

    /**
     * Order matters here: both text lists must be filled before setListView, because the layout
     * manager takes its row count from mTitleList.size() when it is built.
     */
    @Override
    public void customOnCreate() throws Exception {
        // カラーパターンSetting
        colorId = 3;
        // コンテントビューを設定
        setContentView(R.layout.web_store_menu_other);
        // titlebarを表示する。
        showActionBar();

        /** ***** [ パターン 1 ]設定項目表示変数設定 ***** */
        // その他のさまざまな設定の各項目
        setTitleList();
        setDescriptionList();

        // チェックボックスを表示するビューのリストを作成
        PreferenceAction preference = new PreferenceAction();
        // The checkbox listeners keep their own reference to this bean array and index it by list
        // position.
        GCMUsePrefBean = preference.getGCMUsePreferenceBeans();
        GCMUseViewListener = new CheckBoxViewListener(GCMUsePrefBean);
        GCMUseClickListener = new CheckBoxClickListener(GCMUsePrefBean);

        mRetryType = 1;

        // リストビューを構築
        setListView();
    }

    @Override
    protected void setOptionsMenu(Menu menu) {
    }

    /**
     * Clearing mListViewLayouts first keeps a repeated call from stacking a second layout manager.
     * The single manager supplies the row count, row layout and the view and click listeners to
     * ListViewAdapter.
     */
    protected void setListView() {
        mListViewLayouts.clear();
        mListViewLayouts.add(new ListViewLayoutManager(mTitleList.size(),
                R.layout.web_store_menu_other_content_list, contentViewListener, contentClickListener, null));
        mListView = (ListView) findViewById(R.id.Other_ListView);
        ((ListView) mListView).setAdapter(new ListViewAdapter(mListView, this, mListViewLayouts));

        setBGColor(mListView);
        // スクロール/フリック時の残像を防ぐ。
        mListView.setCacheColorHint(0x00000000);
    }

    // 各その他のさまざまな項目のリストビュー各項目セットアップ
    private OnListViewGetViewListener contentViewListener = new OnListViewGetViewListener() {
        private static final long serialVersionUID = 1L;

        // Fills a row by its position from the two parallel lists, then applies the theme text
        // colours, and returns the same view it was given.
        @Override
        public View onGetView(Context context, int position, View view, ViewGroup parent) {
            ((TextView) view.findViewById(R.id.Other_Title)).setText(mTitleList.get(position));
            ((TextView) view.findViewById(R.id.Other_Description)).setText(mDescriptionList.get(position));
            setText1Color(view.findViewById(R.id.Other_Title));
            setText2Color(view.findViewById(R.id.Other_Description));
            return view;
        }
    };

    /**
     *  ［１−５］ 画面クリック時の処理を設定 .
     */
    private OnListViewItemClickListener contentClickListener = new OnListViewItemClickListener() {
        private static final long serialVersionUID = 1L;

        @Override
        public void onViewClick(Context context, int position, View view, ViewGroup parent) {
            Intent intent;
            // Positions follow LIST_ID_*. A position outside 0 to 2 matches no case and does
            // nothing.
            switch(position) {
            	// アプリキャッシュ削除
            	case LIST_ID_CLEAR_CASHE:
                    DialogManager.closeMemberDialog();
            		// When DownloadUtils reports a download list and no download error, only a
            		// close-only alert is shown, and the return keeps the cache confirmation from
            		// being offered.
            		if (DownloadUtils.checkDownloadList(WebStoreOtherMenu.this)
                            && !DownloadUtils.checkDownloadErr(WebStoreOtherMenu.this)) {
                        DialogManager
                                .getCustomAlertDialog(WebStoreOtherMenu.this, 0,
                                        R.string.COMMON_STR_PREF_REMOVABLE_STORAGE_UNUSABLE, -1,
                                        R.string.COMMON_STR_CLOSE, null).show();
            			return;
            		}
            		// Only the OK button has a listener. The No button passes null, so pressing it
            		// just closes the alert and nothing is deleted.
            		DialogManager.getCustomAlertDialog(WebStoreOtherMenu.this, 0,
            				R.string.COMMON_STR_PREF_DELETE_APP_CACHE, -1,
            				R.string.COMMON_STR_OK_JP, dialogDelAppCacheOKClick,
            				-2, R.string.COMMON_STR_NO_JP, null).show();
            		break;

            	// オープンソースライセンス
            	case LIST_ID_OPEN_SOURCE_LICENSE:
            		intent = new Intent(WebStoreOtherMenu.this, OpenSourceLicense.class);
                	// FLAG_ACTIVITY_NO_HISTORY keeps the license screen off the back stack, so it
                	// is finished once the user leaves it.
                	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                	startActivity(intent);
            		break;

            	// バージョン情報
            	case LIST_ID_VERSION_INFO:
            		intent = new Intent(WebStoreOtherMenu.this, About.class);
                	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                	startActivity(intent);
            		break;
            }
        }
    };

    /**
     * Dismisses the confirmation and then deletes the caches synchronously on the UI thread. A
     * MoraThread follows, whose background step does no work, so its only effect here is to show
     * the deleting title and then the completion alert.
     */
    private DialogInterface.OnClickListener dialogDelAppCacheOKClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            // Runs inside the dialog click handler on the UI thread, which webViewCacheClear needs
            // in order to construct its WebView.
            WebStoreAction.webViewCacheClear(WebStoreOtherMenu.this);

            // アプリキャッシュ削除中表示
            MoraThread thread = new MoraThread(WebStoreOtherMenu.this);
            thread.setWaittingTitle(getString(R.string.COMMON_STR_DELETING));
            thread.start(new MoraThreadListener() {
                // UIスレッド
                public void finishSyncMainThread(Object result) throws Exception {
                    DialogManager.getCustomAlertDialog(WebStoreOtherMenu.this, 0,
                            R.string.COMMON_STR_PREF_DELETE_APP_CACHE_COMPLETE, -1,
                            R.string.COMMON_STR_CLOSE, null).show();
                }
                // 非UIスレッド
                public Object run() throws Exception {
                    // Nothing is produced; finishSyncMainThread ignores its result argument.
                    return null;
                }
            });
        }
    };

    /**
     * チェックボックス項目の表示設定 .
     */
    private class CheckBoxViewListener extends OnListViewGetViewListener {

        /**
         * Shares the array passed in the constructor; every position handed to onGetView must be a
         * valid index into it.
         */
        private final PreferenceBean[] prefBean;

        private CheckBoxViewListener(PreferenceBean[] prefBean) {
            this.prefBean = prefBean;
        }

        @Override
        public View onGetView(Context context, int position, View view, ViewGroup parent) throws Exception {
            PreferenceBean bean = prefBean[position];
            ((TextView) view.findViewById(R.id.Title)).setText(bean.mTitle);

            ((TextView) view.findViewById(R.id.Description)).setText(bean.mDescription);
            Resources resources = WebStoreOtherMenu.this.getResources();

            // mKey and mDefault are string resource IDs. The default is parsed with
            // Boolean.parseBoolean, so "true" in any letter case gives true and any other text,
            // including an empty string, gives false.
            String key = resources.getString(bean.mKey);
            boolean defaultValue = Boolean.parseBoolean(resources.getString(bean.mDefault));
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WebStoreOtherMenu.this);
            // The stored value wins; the parsed default is used only when the key has never been
            // written.
            boolean isChecked = sp.getBoolean(key, defaultValue);
            // 各その他のさまざまな項目用checkboxのデフォルト値を設定
            ((CheckBox)(view.findViewById(R.id.CheckBox))).setChecked(isChecked);
            // 文字色をテーマに合わせて修正
            View text1 = view.findViewById(R.id.Title);
            setText1Color(text1);
            View text2 = view.findViewById(R.id.Description);
            setText2Color(text2);
            return view;
        }
    }

    /**
     * チェックボックス項目クリック時処理の設定 .
     */
    private class CheckBoxClickListener extends OnListViewItemClickListener {

        private final PreferenceBean[] prefBean;

        private CheckBoxClickListener(PreferenceBean[] prefBean) {
            this.prefBean = prefBean;
        }

        /**
         * Checkbox設定成功時の処理
         * @param checkbox
         * @param key
         * @param isChecked
         */
        private void settingSuccess (CheckBox checkbox, String key, boolean isChecked) {
            // commit writes synchronously and its result is not checked. The checkbox is updated
            // after the write so the view shows the state that was just stored.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WebStoreOtherMenu.this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(key, isChecked).commit();
            // 各その他のさまざまな項目用checkboxの値を設定
            checkbox.setChecked(isChecked);
        }

        /* 設定失敗時の処理
         */
        private void settingFailed (CheckBox checkbox, String key, boolean isChecked) {
            // チェック状態を戻す。
            checkbox.setChecked(!isChecked);
            // Reverts the checkbox to the opposite of the attempted state, then shows a long toast
            // with the update-failed message.
            Toast.makeText(WebStoreOtherMenu.this, R.string.ERR_MSG_UPDATE_FAILD, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onViewClick(Context context, int position, View view, ViewGroup parent) throws Exception {
            PreferenceBean bean = prefBean[position];
            Resources resources = WebStoreOtherMenu.this.getResources();
            String key = resources.getString(bean.mKey);
            // 各項目値を取得
            boolean defaultValue = Boolean.parseBoolean(resources.getString(bean.mDefault));
            // The new state is the inverse of the stored or default value. For example, with no
            // stored value and a default of "false", the click turns the box on.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WebStoreOtherMenu.this);
            // 前状態を反転
            boolean isChecked = ! sp.getBoolean(key, defaultValue);
            // EDIT CheckBox.
            CheckBox cb = ((CheckBox)(view.findViewById(R.id.CheckBox)));
            // チェックBOX - 各項目がGPSの場合
            if (key.equals(context.getResources().getString(R.string.KEY_GPS_USE))) {
                // GPS停止させる.
                if(!isChecked) {
                    // Turning GPS off also clears the GPS bean in StaticInfo before the new value
                    // is stored. Only the GPS key is written; for any other key the click leaves
                    // both the preference and the checkbox unchanged.
                    Util.L("VariousPreferences - GPS stopped");
                    StaticInfo.setGPSBean(null);
                }
                // 設定処理を行う
                settingSuccess(cb, key, isChecked);
            }
            // 各項目がGCMの場合は何もしない
            else if(key == context.getResources().getString(R.string.KEY_GCM_USE)) {
            }
        }
    }

    /**
     * customOnResume, onRestoreInstanceState and onConfigurationChanged only call their
     * superclass.
     */
    @Override
    public void customOnResume() throws Exception {
        super.customOnResume();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
