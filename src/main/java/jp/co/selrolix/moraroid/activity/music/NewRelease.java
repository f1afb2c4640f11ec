/*
 * Shows a genre's new releases as pages in a ViewPager, one page per display start date, with a
 * toolbar spinner to switch genre. threadOnCreate fetches only the genre's first JSON file through
 * setListData(true). threadFinishListener then sets up the pager and, when at least one date was
 * loaded, starts addData, which keeps fetching the remaining split files in batches on a worker
 * thread and posts each result back to the main thread. mNewReleaseMap groups releases by
 * converted display date, and mDispStartDateList keeps those dates in first-seen order, so pager
 * position n shows the list stored under the nth date. mFileCount and mSplitFileCnt are shared by
 * both loading paths and decide when loading stops.
 */
package jp.co.selrolix.moraroid.activity.music;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.selrolix.moraroid.activity.music.fragment.NewReleaseFragment;
import jp.co.selrolix.moraroid.adapter.ToolBarSpinnerAdapter;
import jp.co.selrolix.moraroid.bean.NewReleaseBean;
import jp.co.selrolix.moraroid.bean.NewReleaseListBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.ColorSetting;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moratouch.R;

public class NewRelease extends ThreadActivity {
    /**
     * Genre ids double as spinner positions: threadOnCreateInit selects position mGenre, and the
     * spinner listener passes the chosen position on as the genre.
     */
    public static final int GENRE_ID_JAPAN = 0;
    public static final int GENRE_ID_INTERNATIONAL = 1;
    public static final int GENRE_ID_VARIETY = 2;
    public static final int GENRE_ID_VIDEO = 3;
    public static final int GENRE_ID_HIGHRESO = 4;

    /**
     * Each genre file name is appended to this base path; later its {xxxx} is replaced by the
     * 4-digit file number, and "/contents/data/" by Property.getOrganizationURL().
     */
    private static final String JSON_BASE = "/contents/data/newrelease/web/newrelease";
    private static final String JSON_JAPAN = "/newRelease_jpn_{xxxx}.json";
    private static final String JSON_INTERNATIONAL = "/newRelease_int_{xxxx}.json";
    private static final String JSON_VARIETY = "/newRelease_var_{xxxx}.json";
    private static final String JSON_VIDEO = "/newRelease_vid_{xxxx}.json";
    private static final String JSON_HIGHRESO = "/newRelease_hrs_{xxxx}.json";

    private static final String JSON_REPLACE_STR = "{xxxx}";

    // 1回の追加処理で読み込む最大ファイル数
    private static final int MAX_FILE_CNT_ADD_ONCE = 3;

    /**
     * These are the values getGenreParamFromBoostParm accepts; each maps to the genre id of the
     * same name.
     */
    private static final String BOOST_PARAM_GENRE_JAPAN = "j";
    private static final String BOOST_PARAM_GENRE_INTERNATIONAL = "i";
    private static final String BOOST_PARAM_GENRE_VARIETY = "v";
    private static final String BOOST_PARAM_GENRE_VIDEO = "video";
    private static final String BOOST_PARAM_GENRE_HIGHRESO = "hires";

    public static final String INTENT_PARAM_GENRE = "INTENT_PARAM_GENRE";


    /**
     * Starts this screen for a genre id; FLAG_ACTIVITY_CLEAR_TOP clears activities above an
     * existing instance of this screen in the task rather than stacking a new one on top.
     */
    static void start(Context context, int genre){
        Intent intent = new Intent(context, NewRelease.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(INTENT_PARAM_GENRE, genre);
        context.startActivity(intent);
    }
    static void start(Context context){
        start(context, GENRE_ID_JAPAN);
    }

    private int mGenre = GENRE_ID_JAPAN;

    // リスト表示日リスト(String)
    private ArrayList<String> mDispStartDateList = new ArrayList<String>();

    // JSONから取得した新着情報本体。
    // キーにはNewReleaseBeanのdispStartDateが設定されている
    public LinkedHashMap<String, ArrayList<NewReleaseBean>> mNewReleaseMap = new LinkedHashMap<String, ArrayList<NewReleaseBean>>();

    private ToolBarSpinnerAdapter mSpinnerAdapter;

    /**
     * Created in threadFinishListener; addData's main-thread callback dereferences it, so addData
     * must not run before the pager exists.
     */
    private ViewPager mViewPager;

    // サーバ側で分割されたJSONファイル数
    private int mSplitFileCnt = 1;

    // 次に読み込むファイル番号
    private int mFileCount = 1;

    // ページ数
    private int mPagerCnt = 1;


    /**
     * Reads the genre (Japan when the extra is missing), sets colorId per genre, builds the layout
     * and toolbar, and fills the genre spinner.
     */
    @Override
    public void threadOnCreateInit() throws Exception{

        // ジャンルを取得する
        mGenre = getIntent().getIntExtra(INTENT_PARAM_GENRE, NewRelease.GENRE_ID_JAPAN);

        // ぼわっとの色
        switch (mGenre) {
        // default shares the Japan branch, so an unknown genre id gets the same colorId as Japan.
        default:
        case GENRE_ID_JAPAN:
            colorId = 1;
            break;
        case GENRE_ID_INTERNATIONAL:
            colorId = 1;
            break;
        case GENRE_ID_VARIETY:
            colorId = 1;
            break;
        case GENRE_ID_VIDEO:
            colorId = 4;
            break;
        case GENRE_ID_HIGHRESO:
            colorId = 2;
            break;
        }

        // 画面表示
        setContentView(R.layout.new_release_tab);
        setBGColor(R.id.BG);
        // ページタブが常時表示になる為、遷移時は非表示にしておく
        findViewById(R.id.pager_header).setVisibility(View.INVISIBLE);

        //タイトル部分のカスタマイズ
        Toolbar mora_toolbar = (Toolbar) findViewById(R.id.mora_toolbar);
        setSupportActionBar(mora_toolbar);
        showActionBar();

        //ナビゲーションバーを表示する
        mDrawerHighRightId = 4;
        setNavigationView();

        setToolBarTitle(getString(R.string.ACTIVTTY_TITLE_NEW_RELEASE));

        // 再試行時の処理種別
        mRetryType = 2;

        // Spinner に ArrayAdapter をセットする
        final String[] spinner_titles = getResources().getStringArray(R.array.spinner_new_release_title);
        mSpinnerAdapter = new ToolBarSpinnerAdapter(this, spinner_titles);
        Spinner mora_toolbar_spinner = (Spinner) findViewById(R.id.mora_toolbar_spinner);
        mora_toolbar_spinner.setVisibility(View.VISIBLE);
        mora_toolbar_spinner.setAdapter(mSpinnerAdapter);
        mora_toolbar_spinner.setOnItemSelectedListener(new ToolbarSpinnerSelectedListener());

        // Selecting the current genre here does not restart the screen, because the listener only
        // starts a new one when the position differs from mGenre.
        mora_toolbar_spinner.setSelection(mGenre);
    }

    /**
     * Reads only file 0001 because isFirst is true; an exception from that request propagates out
     * of this method.
     */
    @Override
    public void threadOnCreate() throws Exception{

        // アクセス時間更新
        StaticInfo.updateLastHttpAccessTime();

        // 最低限の1ファイル分を取得する
        setListData(true);
    }

    // 最初のデータ取得後の表示処理
    @Override
    public void threadFinishListener() throws Exception{

        mViewPager= (ViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(new NewReleaseFragmentPagerAdapter());
        // Keeps up to 3 pages on each side of the current one alive instead of recreating their
        // fragments.
        mViewPager.setOffscreenPageLimit(3);

        PagerTabStrip tabStrip= (PagerTabStrip)findViewById(R.id.pager_header);
        tabStrip.setBackgroundColor(ColorSetting.getTitleBgColor(1));
        tabStrip.setTextColor(ColorSetting.getTitleTextColor(1));
        tabStrip.setTabIndicatorColor(getResources().getColor(R.color.mora_blue));
        // With no dates loaded, the tab strip stays hidden and no further files are requested.
        if(mDispStartDateList != null && mDispStartDateList.size() > 0) {
            // 残りのファイルを追加する
            addData();

            tabStrip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs setListData(false) on a new thread, which reads up to MAX_FILE_CNT_ADD_ONCE more files,
     * then on the main thread refreshes the page count and calls itself again while files remain.
     * Example with splitFileCnt 7: the first load read file 1, the batches read 2–4 and then 5–7,
     * after which mFileCount is 8 and the chain stops.
     */
    private void addData(){
        try {
            // The handler is bound to the main looper, so the pager update below runs on the UI
            // thread rather than on the worker.
            final Handler handler = new Handler(Looper.getMainLooper());
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean added = false;
                    try {
                        setListData(false);
                        added = true;
                    } catch (Exception e) {
                        // データ追加に失敗しても表示しているものは見せるので何もしない
                        MLog.e("addData setListData error:" + e.getMessage(), e);
                    }
                    final boolean loaded = added;

                    // スレッド終了（データ追加完了）
                    // 必要に応じて残りのデータを追加する
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // mPagerCnt is set only here, so until the first batch returns the
                            // pager reports one page even if the first file yielded several dates.
                            mPagerCnt = mDispStartDateList.size();
                            mViewPager.getAdapter().notifyDataSetChanged();

                            // 未読み込みのファイルが残っていれば次のデータを処理する
                            // (after a failed load no more files are fetched)
                            if(loaded && mFileCount <= mSplitFileCnt) {
                                addData();
                            }
                        }
                    });


                }
            });
            thread.start();
        } catch (Exception e){
            MLog.e("addData error:" + e.getMessage(), e);
        }
    }


    // 新着情報JSONから取得データをMapに格納する。
    private void setListData(boolean isFirst)
            throws Exception {

        String newreleaseJsonPart;

        // Holds dates seen for the first time in this call. They are appended to
        // mDispStartDateList after the batch, or before a failed file's error is passed on, as
        // the releases of the files read are already in the map.
        ArrayList<String> tempDateList = new ArrayList<String>();

        // Picks the file-name pattern for mGenre; for any other id the part is empty, so the path
        // has no {xxxx} and each iteration requests the same URL.
        switch (mGenre) {
            case GENRE_ID_JAPAN:
                newreleaseJsonPart = JSON_JAPAN;
                break;
            case GENRE_ID_INTERNATIONAL:
                newreleaseJsonPart = JSON_INTERNATIONAL;
                break;
            case GENRE_ID_VARIETY:
                newreleaseJsonPart = JSON_VARIETY;
                break;
            case GENRE_ID_VIDEO:
                newreleaseJsonPart = JSON_VIDEO;
                break;
            case GENRE_ID_HIGHRESO:
                newreleaseJsonPart = JSON_HIGHRESO;
                break;
            default:
                newreleaseJsonPart = "";
                break;
        }

        // URL の唯一の{xxxx}を4桁の数字で置き換えたURLを生成して取得
        String newreleaseJsonPath = JSON_BASE.concat(newreleaseJsonPart);

        // ファイル読み込み
        int endCount;
        // cnt caps this call at MAX_FILE_CNT_ADD_ONCE files, while endCount stops at file 1 on the
        // first call and at the last known split file otherwise.
        int cnt = 1;
        if(isFirst) {
            endCount = 1;
        } else{
            endCount = mSplitFileCnt;
        }

        while(mFileCount <= endCount && cnt <= MAX_FILE_CNT_ADD_ONCE) {
            // Example: Japan with mFileCount 12 gives ".../newrelease/newRelease_jpn_0012.json",
            // because "%1$04d" zero-pads the number to four digits.
            String newreleaseJsonUrl = newreleaseJsonPath.replace(JSON_REPLACE_STR, String.format("%1$04d", mFileCount));

            // The "/contents/data/" prefix is swapped for Property.getOrganizationURL(), and the
            // result is requested from Property.getDownloadServer().
            newreleaseJsonUrl = newreleaseJsonUrl.replace("/contents/data/", Property.getOrganizationURL());

            MLog.d("NewRelease getNewReleaseInfo() jsonUrl:" + newreleaseJsonUrl);

            // JSONからデータを取得する
            NewReleaseListBean contents = new NewReleaseListBean();

            // A failure leaves mFileCount unchanged, and addData then fetches no more files.
            try {
                contents = new MoraHttpController(Http.Method.GET, Property
                        .getDownloadServer(), newreleaseJsonUrl, null)
                        .getBean(NewReleaseListBean.class);
            } catch(Exception e){
                // HTTPエラー処理
                mDispStartDateList.addAll(tempDateList);
                throw e;
            }

            // データをリストしてしまう。
            if (contents != null && contents.newReleaseList != null) {

                // Dates are converted before being used as keys, so beans from different files
                // with the same converted date join one list, and only a date's first appearance
                // goes into tempDateList.
                for (NewReleaseBean newReleaseBean : contents.newReleaseList) {
                    try {
                        newReleaseBean.dispStartDate = Util.convertDateStringMep2App(newReleaseBean.dispStartDate);
                        newReleaseBean.startDate = Util.convertDateStringMep2App(newReleaseBean.startDate);

                        ArrayList<NewReleaseBean> newReleaseList = mNewReleaseMap
                                .get(newReleaseBean.dispStartDate);
                        if (newReleaseList != null) {
                            // 既存の日付の場合。
                            newReleaseList.add(newReleaseBean);
                        } else {
                            // 新規の場合
                            MLog.d("setNewReleaseMap() new key:"
                                    + newReleaseBean.dispStartDate);
                            // 新しくリストを生成してデータを突っ込む。
                            newReleaseList = new ArrayList<NewReleaseBean>();
                            newReleaseList.add(newReleaseBean);
                            mNewReleaseMap.put(newReleaseBean.dispStartDate,
                                    newReleaseList);
                            tempDateList.add(newReleaseBean.dispStartDate);
                        }
                    } catch(Exception e) {
                        // A bean whose dates fail to convert is logged and skipped; the rest of
                        // the file still loads.
                        MLog.e("set newReleaseMap error:" + e.getMessage());
                    }
                }
                // Each file read overwrites the split count, so the latest file's value decides
                // how far addData goes; a null response leaves the count unchanged, but mFileCount
                // still advances.
                mSplitFileCnt = contents.splitFileCnt;
            }
            cnt++;
            mFileCount++;
        }
        // 新しく見つかった表示日を追加する。
        mDispStartDateList.addAll(tempDateList);
    }

    // 遷移前のジャンルと渡すパラメータの整合を確認するための変換メソッド
    static public int getGenreParamFromBoostParm(String param){
        MLog.d("NewRelease2 getGenreParamFromBoostParm() boostParam:"+param);

        // Null and any unrecognised value fall back to Japan; for example "hires" gives 4 and "x"
        // gives 0.
        if(param == null){
            return NewRelease.GENRE_ID_JAPAN;
        }

        if(param.equals(BOOST_PARAM_GENRE_JAPAN)) {
            return NewRelease.GENRE_ID_JAPAN;
        }
        else if(param.equals(BOOST_PARAM_GENRE_INTERNATIONAL)) {
            return NewRelease.GENRE_ID_INTERNATIONAL;
        }
        else if(param.equals(BOOST_PARAM_GENRE_VARIETY)) {
            return NewRelease.GENRE_ID_VARIETY;
        }
        else if(param.equals(BOOST_PARAM_GENRE_VIDEO)) {
            return NewRelease.GENRE_ID_VIDEO;
        }
        else if(param.equals(BOOST_PARAM_GENRE_HIGHRESO)) {
            return NewRelease.GENRE_ID_HIGHRESO;
        }

        return NewRelease.GENRE_ID_JAPAN;
    }

    /**
     * Listener for the genre spinner; positions above the last genre id are ignored.
     */
    private class ToolbarSpinnerSelectedListener implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position > GENRE_ID_HIGHRESO) {
                return;
            }

            // 画面遷移
            if(mGenre != position){
                // Starts a new screen for the chosen genre rather than reloading this one, so this
                // instance's mFileCount, map and date list are never reused for another genre.
                start(NewRelease.this, position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }


    /**
     * Pages are indexed by mDispStartDateList, but getCount returns mPagerCnt, which can lag
     * behind that list until addData's callback updates it.
     */
    public class NewReleaseFragmentPagerAdapter extends FragmentPagerAdapter {
        public NewReleaseFragmentPagerAdapter(){
            super(NewRelease.this.getSupportFragmentManager());
        }

        @Override
        public int getCount(){
            return mPagerCnt;
        }

        @Override
        public Fragment getItem(int position){

            Bundle args = new Bundle();
            // Before any date is loaded, the single page gets a fragment with empty arguments.
            if(mDispStartDateList != null && mDispStartDateList.size() > 0) {

                // The whole list for that date is passed as a Serializable argument under
                // "ARG_DATA_LIST".
                args.putSerializable(
                            "ARG_DATA_LIST",
                            mNewReleaseMap.get(
                                    mDispStartDateList.get(position)
                            ));
            }


            Fragment fragment = new NewReleaseFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position){
            if(mDispStartDateList != null && mDispStartDateList.size() > 0) {
                return mDispStartDateList.get(position);
            }else{
                return "";
            }
        }
    }

}
