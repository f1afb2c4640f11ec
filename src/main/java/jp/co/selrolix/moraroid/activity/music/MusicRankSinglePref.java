package jp.co.selrolix.moraroid.activity.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.selrolix.moraroid.activity.search.FlickSearchListener;
import jp.co.selrolix.moraroid.activity.search.ForwardingDiscography;
import jp.co.selrolix.moraroid.appmeasurement.AppMeasurementControl;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.RankPrefBean;
import jp.co.selrolix.moraroid.bean.RankingBean;
import jp.co.selrolix.moraroid.bean.TrackListBean;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.player.service.MoraPlayerListenViewBean;
import jp.co.selrolix.moraroid.player.service.MoraPlayerMepListBean;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Purchase;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.view.OnListViewItemDoubleTapListener;
import jp.co.selrolix.moraroid.view.OnListViewItemFlickListener;
import jp.co.selrolix.moraroid.widget.DialogManager;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moraroid.widget.MoraSwipeRefreshLayout;
import jp.co.selrolix.moraroid.widget.ProgressCircle;
import jp.co.selrolix.moraroid.widget.ProgressingJacketView;
import jp.co.selrolix.moraroid.widget.PurchaseConfirm;
import jp.co.selrolix.moratouch.R;

/**
 * ランキング都道府県
 */
public class MusicRankSinglePref extends ThreadActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Intent extra key for the prefecture number. threadOnCreateInit reads it with getIntExtra, so
     * a missing extra gives prefecture 0.
     */
    public static final String INTENT_PREF_NO = "prefno";
    /**
     * Looked up in threadOnCreateInit, which must run before onRefresh can stop the spinner.
     */
    private MoraSwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * 表示する都道府県の番号
     *
     */
    protected int prefNo;

    /**
     * リクエストのJsonデータ
     *
     */
    protected RankPrefBean rankPrefBean = null;

    /**
     * リストでクリックされたポジション
     *
     */
    protected int mClickItemPosition = -1;
    /** bookmarkを加える種類 **/
    protected int mBookmarkKind = 1;

    /**
     * 楽曲アクション
     *
     */
    private MusicAction musicAction = new MusicAction();

    /**
     * 期間（インテントパラメータ）
     *
     */
    protected int _period = 0;

    /**
     * ランキング画面のフリック
     */
    private OnListViewItemFlickListener rankingFlickListener = new FlickSearchListener(this, new ForwardingDiscography() {
        // Puts the material number of totalRank[position] under the key materialNo in the intent
        // handed in by the flick listener.
        @Override
        public void setForwardingHint(Intent intent, int position) {
            intent.putExtra("materialNo", rankPrefBean.totalRank[position].materialNo);
        }
    });

    /**
     * ランキング画面のダブルタップ
     */
    private OnListViewItemDoubleTapListener rankingDoubleTapListener = new OnListViewItemDoubleTapListener() {
        private static final long serialVersionUID = 1L;

        @Override
        public void onDoubleTap(View v, int position) throws Exception {
            // packageHandler takes no position argument and reads mClickItemPosition, so the index
            // must be stored before the call.
            mClickItemPosition = position;
            packageHandler.onClick(v);
        }
    };

    /**
     * コンテンツ最上部ヘッダービュー表示
     *
     */
    private OnListViewGetViewListener contentHeaderView = new OnListViewGetViewListener() {
        private static final long serialVersionUID = 1L;
        @Override
        public View onGetView(Context context, int position, View v, ViewGroup parent) throws Exception {
            // 期間の表示
            String periodIndicator = RankingPref.getPeriodIndicatorString(_period);
            // The header layout's sub-title shows the period text, for example the label that
            // RankingPref gives for _period 2. Background and text colours are then applied to
            // match the current theme.
            TextView textViewTitleSub1 = (TextView) v.findViewById(R.id.Common_HeaderTitleSub1);
            textViewTitleSub1.setVisibility(View.VISIBLE);
            textViewTitleSub1.setText(periodIndicator);
            setTitleBgColor(v);
            setTitleTxtColor(textViewTitleSub1);
            return v;
        };
    };

    /**
     * コンテンツビュー表示
     *
     */
    private OnListViewGetViewListener contentView = new OnListViewGetViewListener() {
        private static final long serialVersionUID = 1L;
        @Override
        public View onGetView(Context _context, int _position, View _v, ViewGroup parent) throws Exception {
            // Delegates to the protected settingContentView so that a subclass can change how rows
            // are drawn. The same view that was passed in is returned after it has been filled.
            settingContentView(_context, _position, _v, parent);
            return _v;
        }
    };

    /**
     * コンテンツリストアイテムタップ
     */
    private OnListViewItemClickListener contentViewClick = new OnListViewItemClickListener() {
        private static final long serialVersionUID = 1L;
        @Override
        public void onViewClick(Context context, int position, View v, ViewGroup parent) {
            try {
                // settingContentClick already catches and logs its own errors, so this catch only
                // reports what escapes it.
                settingContentClick(context, position, v, parent);
            } catch (Exception e) {
                doException(e);
            }
        }
    };

    /**
     * 試聴ボタンのハンドラ
     */
    private View.OnClickListener listenAudioHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                DialogManager.closeBeanDialog();
                // Callers must set mClickItemPosition first. With the initial -1 the array access
                // throws, and the catch below only logs it.
                TrackListBean track = rankPrefBean.totalRank[mClickItemPosition];

                // For video, the chosen track's mediaFlg is set to "2", the PurchaseConfirm flow
                // is started with its package URL and material number, and sendListen logs the
                // preview. For music, the player service gets a new play list.
                if (isVideoRank()) {
                    // ビデオは再生フラグを2に変更
                    track.mediaFlg = "2";
                    PurchaseConfirm.start(MusicRankSinglePref.this, track.packageUrl, track.materialNo, true);
                    // テスト再生時のログ
                    sendListen(track);
                } else {
                    // The order is finish, then setList, then play, so any list that is playing
                    // stops before the new one is loaded. The row click in updateListenView uses
                    // the same order.
                    mMoraPlayerService.finish();
                    MoraPlayerMepListBean playList = new MoraPlayerMepListBean();
                    playList.setIdList(rankPrefBean.getListenMaterialNoList(mClickItemPosition));
                    mMoraPlayerService.setList(playList);
                    mMoraPlayerService.play();
                }
            } catch (Exception e) { MLog.e("listenAudioHandler error", e); }
        }
    };

    /**
     * ブックマークの追加ボタンのハンドラ
     */
    protected View.OnClickListener addBookMarkHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                DialogManager.closeBeanDialog();
                // run does the insert and returns null on success. finishSyncMainThread receives
                // that return value, or, as the comment below says, the exception as an Object.
                MoraThread insertBokmarkThread = new MoraThread(MusicRankSinglePref.this);
                insertBokmarkThread.setWaittingTitle(getString(R.string.COMMON_STR_PROGRESSING_PROCESS));
                insertBokmarkThread.start(new MoraThreadListener() {
                    @Override
                    public Object run() throws Exception {
                        // The row is read when run executes, not when the button is pressed, so a
                        // later change to mClickItemPosition or rankPrefBean in between would be
                        // picked up.
                        TrackListBean track = rankPrefBean.totalRank[mClickItemPosition];
                        musicAction.insertBookmark(track, mBookmarkKind);
                        return null;
                    }
                    @Override
                    public void finishSyncMainThread(Object returnValue) throws Exception {
                        // 戻り値 Exception時はObjectでreturnする。
                        if (returnValue == null) {
                            // A null result means the insert went through, and a long toast
                            // confirms it.
                            Toast.makeText(StaticInfo.getBaseContext(), R.string.COMMON_STR_DONE_ADD_BOOKMARK, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Only an MAPFException is shown, and only while the activity is not
                        // finishing. Other non-null results are ignored.
                        if (returnValue != null && (returnValue instanceof MAPFException) && ! isFinishing()) {
                            doException((MAPFException)returnValue);
                        }
                    }
                });
            } catch(Exception e) { doException(e); }
       }
    };

    /**
     * 収録アルバムのボタンのハンドラ
     */
    protected View.OnClickListener packageHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The value is set beforehand by the double-tap listener or by settingContentClick.
            TrackListBean track = rankPrefBean.totalRank[mClickItemPosition];
            Intent i = new Intent(MusicRankSinglePref.this, MusicPackage.class) ;
            i.putExtra("packageurl", track.packageUrl);
            i.putExtra("materialno", track.materialNo);
            // With FLAG_ACTIVITY_CLEAR_TOP, if a MusicPackage activity is already in the task, the
            // activities above it are closed and it receives this intent instead of a new copy
            // being stacked.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            DialogManager.closeBeanDialog();
            startActivity(i);
        }
    };

    /**
     * 購入ボタンのハンドラ
     */
    protected View.OnClickListener purchaseHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogManager.closeBeanDialog();
            // The package URL and material number of the chosen row are both taken from
            // totalRank[mClickItemPosition], which must already be set.
            PurchaseBean bean = new PurchaseBean(rankPrefBean.totalRank[mClickItemPosition].packageUrl, rankPrefBean.totalRank[mClickItemPosition].materialNo);
            new Purchase(MusicRankSinglePref.this, bean, null).execute(true);
        }
    };

    /* (非 Javadoc)
     * @see jp.co.selrolix.moraroid.core.ThreadActivity#threadOnCreateInit()
     */
    @SuppressLint({ "ResourceAsColor", "ResourceAsColor" })
    @Override
    public void threadOnCreateInit() throws Exception {
        // ビデオランキング時にListText、ContextMenuのカラーを変える
        if (isVideoRank()) {
            // setListView checks this value to switch to the dark divider. Per the comment above,
            // it also recolours list text and the context menu.
            colorId = 4;
        }
        // Keeps the soft keyboard hidden whenever this screen is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.music_rank_pref);
        Toolbar toolbar = (Toolbar) findViewById(R.id.mora_toolbar);
        setSupportActionBar(toolbar);
        showActionBar();
        mDrawerHighRightId = 3;
        setNavigationView();
        setBGColor(R.id.background_color);
        //リクエストパラメータの取得
        Intent intent = getIntent();
        // ランキング都道府県番号
        prefNo = intent.getIntExtra(INTENT_PREF_NO, 0);
        // The period defaults to 0. requestListData maps 0 and any unknown value to the current
        // ranking, but sendListen sends nothing for values outside 0 to 3.
        _period = getIntent().getIntExtra("INTENT_PARAM_PERIOD", 0);
        // The toolbar title is the prefecture name that Util.getPref gives for prefNo.
        setToolBarTitle(Util.getPref(prefNo));
        mRetryType = 1;

        // The cast requires the swipe_layout view in music_rank_pref to be a
        // MoraSwipeRefreshLayout.
        mSwipeRefreshLayout = (MoraSwipeRefreshLayout) findViewById(R.id.swipe_layout);
        // プログレス部分の背景色を設定
        mSwipeRefreshLayout.setProgressBackgroundColor(R.color.swipe_refresh_bg);
        // プログレス部分の色を設定
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color1, R.color.swipe_refresh_color2, R.color.swipe_refresh_color3, R.color.swipe_refresh_color4);
        // Swipe時のリスナーを設定
        mSwipeRefreshLayout.setOnRefreshListener(this);
    }

    /* Swipeしてリロードされるタイミングで呼び出されるイベント */
    @Override
    public void onRefresh() {
        try {
            // プレイリストを解除する
            try {
                // The service is null until bindMoraPlayerService connects. It is bound in
                // customOnResume and unbound in onPause. The current play list is stopped because
                // its positions refer to the bean that is about to be replaced.
                if (mMoraPlayerService != null) {
                    mMoraPlayerService.finish();
                }
            } catch (RemoteException e) { MLog.e("mMoraPlayerService.finish() error:" + e.getMessage(), e); }

            // UIスレッドへのアクセスが出来ないので、UIスレッドへ
            final Handler handler = new Handler();

            // The download runs off the UI thread. If it throws, the error is logged and posted
            // back to stop the spinner.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Declared final so the Runnable posted below can capture it. It is assigned
                    // only on the success path.
                    final RankPrefBean newBean;
                    try {
                        // The new bean is kept locally; rankPrefBean is replaced on the UI
                        // thread right before the list is rebuilt.
                        newBean = requestListData();
                    } catch (final Exception e) {
                        // On failure the spinner is stopped and the error is shown. rankPrefBean
                        // is left as it was, so the old list stays on screen.
                        MLog.e("setListData() error:" + e.getMessage(), e);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                                doException(e);
                            }
                        });
                        // Returning here means only one of the two posts ever runs.
                        return;
                    }
                    // The handler was created in onRefresh. It posts to the looper of the thread
                    // that called onRefresh, which is the UI thread for SwipeRefreshLayout
                    // callbacks.
                    handler.post(new Runnable() { // UIスレッドへ
                        @Override
                        public void run() {
                            try {
                                //　リスト再取得
                                rankPrefBean = newBean;
                                mSwipeRefreshLayout.setRefreshing(false);
                                setListView();
                            } catch (Exception e) {
                                doException(e);
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            doException(e);
        }
    }

    /* (非 Javadoc)
     * @see jp.co.selrolix.moraroid.core.ThreadActivity#threadOnCreate()
     */
    @Override
    public void threadOnCreate() throws Exception {
        // Only the fetch happens here; the list is built afterwards in threadFinishListener.
        setListData();
    }

    /**
     * The first load writes the field directly. A refresh instead goes through a local variable
     * and a UI-thread post.
     */
    private void setListData() throws Exception {
        rankPrefBean = requestListData();
    }

    private RankPrefBean requestListData() throws Exception {
        // getJsonURI is the hook that VideoRankPref overrides. The switch wraps its result by
        // period: 1 is daily, 2 weekly, 3 monthly, and 0 or any other value the current ranking.
        String uriPath = getJsonURI();

        // 期間に応じたURLを取得
        switch (_period) {
        case 1:
            uriPath = Property.getDailyRankJson(uriPath);
            break;
        case 2:
            uriPath = Property.getWeeklyRankJson(uriPath);
            break;
        case 3:
            uriPath = Property.getMonthlyRankJson(uriPath);
            break;
        default:
            uriPath = Property.getNowRankJson(uriPath);
            break;
        }
        // パラメータを置換
        uriPath = Util.getReplaceURIPath(uriPath, Util.getOneNo2TowNo(prefNo), "?");

        // JSONデータの取得
        MoraHttpController requester = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), uriPath, null);

        // The caller replaces the whole bean. Row positions held by listeners refer to the new totalRank
        // only after setListView runs again.
        return requester.getBean(RankPrefBean.class);
    }

    /**
     * リストビューをセットする
     *
     */
    protected void setListView() {
        // Cleared first, so a rebuild after a refresh replaces the three sections instead of
        // adding a second set.
        mListViewLayouts.clear();

        // コンテンツのタイトルを設定
        ListViewLayoutManager listHeaderView = new ListViewLayoutManager(1, getTitleLayoutResId(), contentHeaderView, null, null);
        // リストビューを設定
        ListViewLayoutManager listView = new ListViewLayoutManager(rankPrefBean.totalRank.length, getContentListLayout(), contentView, contentViewClick, null,
                    rankingFlickListener, rankingDoubleTapListener);

        // 著作権ヘッダレイアウトを設定
        ListViewLayoutManager listCopyRightView = new ListViewLayoutManager(1, R.layout.common_copyright, copyrightContentView, null, null);

        mListViewLayouts.add(listHeaderView);
        mListViewLayouts.add(listView);
        mListViewLayouts.add(listCopyRightView);

        // Every call creates a new adapter and sets it on the ListView, replacing the one from the
        // previous build.
        mListView = (ListView)findViewById(R.id.Rank_Pref_ListView);
        mListViewAdapter = new ListViewAdapter(mListView, this, mListViewLayouts);

        ((ListView)mListView).setAdapter(mListViewAdapter);
        // colorId is 4 only when threadOnCreateInit found isVideoRank true.
        if (colorId == 4) {
            // リストのライン(Divider)を変更する。
            ((ListView)mListView).setDivider(getResources().getDrawable(R.drawable.abc_list_divider_holo_dark));
        }
        setBGColor(mListView);
        // A cache colour hint of 0 is transparent, so the custom background shows through while
        // the list scrolls.
        mListView.setCacheColorHint(0);
    }

    /*
     * (非 Javadoc)
     * @see jp.co.selrolix.moraroid.core.ThreadActivity#threadFinishListener()
     */
    @Override
    public void threadFinishListener() throws Exception {
        // Runs after the fetch done in threadOnCreate and relies on rankPrefBean having been set
        // there.
        setListView();
    }

    /* (非 Javadoc)
     * @see jp.co.selrolix.moraroid.core.ThreadActivity#customOnResume()
     */
    @Override
    public void customOnResume() throws Exception {
        // The background is set again only when the list already exists, that is on resumes after
        // the first build.
        if(mListView != null) {
            setBGColor(R.id.background_color);
        }

        // Binds on every resume, paired with the unbind in onPause.
        bindMoraPlayerService();
    }

    /**
     * リストアイテムのレイアウトIDを返す
     *
     * @return リストアイテムのレイアウトID
     */
    protected int getContentListLayout() {
        // A hook for subclasses to use a different row layout.
        return R.layout.common_content_list_rank_single;
    }

    /**
     * Jsonデータのリクエスト用URIを返す。
     *
     * @return Jsonデータのリクエスト用URI
     * @throws Exception
     */
    protected String getJsonURI() throws Exception {
        // VideoRankPref overrides this to return the video prefecture path.
        return Property.getSinglePrefectureJson();
    }

    @Override
    public void updateListenView(int status, String updateCode) {
    	// Goes through every row registered in mListenViewBeanMap, which settingContentView keys
    	// by material number as a string. A row is marked as playing only when status is 2 and its
    	// key equals updateCode. For example, status 2 with code "123" shows the progress circle
    	// on the row keyed "123" and the idle view on all other rows.
    	try {
	        // 再生しているViewを変更
	        for (Object mapKey : mListenViewBeanMap.keySet()) {
	            boolean tmpIsListenView = false;
	            if (status == 2 && ((String)mapKey).equals(updateCode)) {
	                tmpIsListenView = true;
	            }
	            // Final copies are needed so the click listener created below can capture them.
	            final boolean isListenTrack = tmpIsListenView;
	            final MoraPlayerListenViewBean listenViewBean = mListenViewBeanMap.get(mapKey);
	            FrameLayout listenLayou = (FrameLayout)listenViewBean.mListenView.findViewById(R.id.common_listen_progress_layout);
	            FrameLayout progressLayout = (FrameLayout)listenLayou.findViewById(R.id.Progress_Layout);
	            LinearLayout noListenProgressLayout = (LinearLayout)listenViewBean.mListenView.findViewById(R.id.no_listen_progress_layout);

	            if (isListenTrack) {
	                // 再生中
	                progressLayout.setVisibility(View.VISIBLE);
	                noListenProgressLayout.setVisibility(View.GONE);
	                ProgressCircle progressCircle = (ProgressCircle)progressLayout.findViewById(R.id.Progress_Circle);
	                // Points the shared progress circle at the playing row. When no row matches,
	                // it keeps its previous value.
	                mProgressCircle = progressCircle;
	            } else {
	                // 停止中
	                progressLayout.setVisibility(View.GONE);
	                noListenProgressLayout.setVisibility(View.VISIBLE);
	            }

	            // The listener is replaced on each call, so a tap follows the current state.
	            // Tapping the playing row stops playback; tapping another row starts a list built
	            // for that row.
	            listenViewBean.mListenView.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    try {
		                    if (isListenTrack) {
		                        // 再生中に直接呼ぶは可。MoarThreadを使用しないでOk
		                        mMoraPlayerService.finish();
		                    } else {
		                        MoraPlayerMepListBean playList = new MoraPlayerMepListBean();
		                        // Uses the position saved in the bean when the row was registered,
		                        // not mClickItemPosition.
		                        playList.setIdList(rankPrefBean.getListenMaterialNoList(listenViewBean.mPosition));
		                        mMoraPlayerService.setList(playList);
		                        mMoraPlayerService.play();
		                    }
	                    } catch (RemoteException e) { MLog.e("Listen_Layout onClick error" + e);}

	                }
	            });
	        }
    	} catch (Exception e) { MLog.e("updateListenView error:" + e.getMessage(), e);}
    }

    /**
     * コンテンツビュー画面を表示
     *
     */
    protected void settingContentView(Context context, final int position, View v, ViewGroup parent) throws Exception {
        // 試聴
        FrameLayout listenLayou = (FrameLayout)v.findViewById(R.id.Listen_Layout);
        // There are three cases. A previewable video row taps through to listenAudioHandler. A
        // previewable music row is registered for updateListenView. A row that cannot be previewed
        // only shows a toast.
        if (Util.isListen(rankPrefBean.totalRank[position].listenFlg)) {
           if (isVideoRank()) {
                listenLayou.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is final per row, so each tap stores the index of its own row
                        // before the shared handler reads it.
                        mClickItemPosition = position;
                        listenAudioHandler.onClick(v);
                    }});
            } else {
                MoraPlayerListenViewBean listenViewBean = new MoraPlayerListenViewBean(listenLayou, position);
                // Registering under the material number lets updateListenView match the row
                // against the player's current track id.
                mListenViewBeanMap.put(String.valueOf(rankPrefBean.totalRank[position].materialNo), listenViewBean);
            }
        } else {
            // 試聴不可の場合
            listenLayou.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(MusicRankSinglePref.this, R.string.COMMON_STR_NO_LISTEN, Toast.LENGTH_SHORT).show();
                }
            });
        }
        // 再生中のviewを更新する
        updateListenView(mMoraPlayerListBean.getStatus(), String.valueOf(mMoraPlayerListBean.getCurrentTrackId()));

        TextView no = (TextView)v.findViewById(R.id.No);
        // Shows the rank value from the bean, not the list position.
        no.setText(String.valueOf(rankPrefBean.totalRank[position].rank));

        ImageView up_down;
        up_down = (ImageView) v.findViewById(R.id.RankIcon);
        // Util.getMovementAllow chooses the up, down or steady arrow drawable from the movement
        // field.
        up_down.setImageResource(Util.getMovementAllow(rankPrefBean.totalRank[position].movement));

        ImageView playIcon = (ImageView) v.findViewById(R.id.PlayIcon);
        if(! Util.isListen(rankPrefBean.totalRank[position].listenFlg)) {
            playIcon.setVisibility(View.INVISIBLE);
        }

        // タイプ(ビデオならビデオアイコン)
        int mediaType;
        if (isVideoRank()) {
            // The media type passed to setTypeImageView is 2 for video rankings and 1 for music.
            mediaType = 2;
        } else {
            mediaType = 1;
        }
        ImageView typeIcon = (ImageView) v.findViewById(R.id.TypeIcon);
        setTypeImageView(typeIcon, "1", mediaType, rankPrefBean.totalRank[position].mediaFormatNo);

        // HiresIcon
        ImageView hiresIcon = (ImageView) v.findViewById(R.id.HiresIcon);
        // setHiresIcon decides from mediaFormatNo whether the hi-res badge applies.
        setHiresIcon(hiresIcon, rankPrefBean.totalRank[position].mediaFormatNo);

        ((TextView)v.findViewById(R.id.Title)).setText(rankPrefBean.totalRank[position].title);
        ((TextView)v.findViewById(R.id.Artist)).setText(rankPrefBean.totalRank[position].artistName);

        // Only the date part of startDate is kept. The same string is used below for the 14-day
        // new-release check.
        String releaseDate = Util.getOnlyDateStr(rankPrefBean.totalRank[position].startDate);
        ((TextView)v.findViewById(R.id.ReleaseDate)).setText(getString(R.string.COMMON_STR_START_DATE) + " " + releaseDate);

        // NewIcon
        if (Util.isDateNew(releaseDate, 14)) {
            ((ImageView) v.findViewById(R.id.NewIcon)).setVisibility(View.VISIBLE);
        }

        // アートワーク
        ProgressingJacketView coverImage = (ProgressingJacketView)v.findViewById(R.id.CoverArt);
        // The cover image view loads the artwork using the data in the row's bean.
        coverImage.setImageFrom(rankPrefBean.totalRank[position]);

        boolean isPurchase = false;
        // distFlg decides whether a purchase menu is offered for this row.
        if(Util.isDist(rankPrefBean.totalRank[position].distFlg)) {
            isPurchase = true;
        }

        // ContentsMenu
        LinearLayout contentsMenuLayout = (LinearLayout)v.findViewById(R.id.common_contents_menu_include);
        if(isPurchase) {
              // The menu shows coupon, PR and price data for the row. A tap stores the row index
              // and runs purchaseHandler.
              setContentsMenuLayout(contentsMenuLayout, false, isPurchase, false,
                      rankPrefBean.totalRank[position].couponProduct, rankPrefBean.totalRank[position].prFlg, rankPrefBean.totalRank[position].price);
              contentsMenuLayout.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      mClickItemPosition = position;
                      purchaseHandler.onClick(v);
                  }
              });
          } else {
              // With nothing to buy, the menu is hidden but keeps its space in the row.
              contentsMenuLayout.setVisibility(View.INVISIBLE);
          }

        // カラーセット
        setText1Color(v.findViewById(R.id.No));
        // Rank, title and artist use the primary text colour; release date and play time use the
        // secondary colour.
        setText1Color(v.findViewById(R.id.Title));
        setText1Color(v.findViewById(R.id.Artist));
        setText2Color(v.findViewById(R.id.ReleaseDate));
        setText2Color(v.findViewById(R.id.PlayTime));
    }

    /**
     * コンテンツビュー画面のクリック処理。ハンドラに任せる。
     *
     */
    protected void settingContentClick(Context context, final int position, View v, ViewGroup parent) throws Exception {
        try {
            // A plain row tap opens the album screen the same way a double tap does. Errors are
            // only logged.
            mClickItemPosition = position;
            packageHandler.onClick(v);
        } catch (Exception e) { MLog.e("contentsMenu.OnClick error", e); }
    }

    /**
     * VideoRankの時はtrueを返す。
     * @return VideoRankの時はtrue
     */
    protected boolean isVideoRank() {
        // Returns false here; VideoRankPref returns true. This choice drives the divider colour,
        // the preview path, the type icon and the analytics screen names.
        return false;
    }

    @Override
    protected void sendListenFromService() {
        try {
            // Finds the ranking entry whose material number matches the player's current track id.
            RankingBean bean = rankPrefBean.getRankingBeanByMaterialNo(mMoraPlayerListBean.getCurrentTrackId());
            // マテリアルIDがnullの時は、送信しない
            if (bean.materialNo != Integer.MIN_VALUE) {
                sendListen(bean);
            }
        } catch (Exception e) { MLog.e("sendListenFromService error:" + e.getMessage(), e);}
    }

    protected void sendListen(TrackListBean bean) {
        // Nothing is sent for tracks whose listenFlg marks them as not previewable.
        if(Util.isListen(bean.listenFlg)) {
            AppMeasurementControl measurement = new AppMeasurementControl(getApplicationContext());
            measurement.setDefult();
            String screenName = null;
            String siteSection = "/ranking/";
            // For example, a music ranking with _period 2 sends screen name
            // "/ranking/pref/music_weekly" with section "/ranking/" and subsection
            // "/ranking/pref/".
            String siteSubSection = siteSection + "pref/";
            if (isVideoRank()) {
                switch (_period) {
                case 0:
                    screenName = siteSubSection + "video_now";
                    break;
                case 1:
                    screenName = siteSubSection + "video_daily";
                    break;
                case 2:
                    screenName = siteSubSection + "video_weekly";
                    break;
                case 3:
                    screenName = siteSubSection + "video_monthly";
                    break;
                default:
                    // An unknown period returns without sending anything.
                    return;
                }
            } else {
                switch (_period) {
                case 0:
                    screenName = siteSubSection + "music_now";
                    break;
                case 1:
                    screenName = siteSubSection + "music_daily";
                    break;
                case 2:
                    screenName = siteSubSection + "music_weekly";
                    break;
                case 3:
                    screenName = siteSubSection + "music_monthly";
                    break;
                default:
                    return;
                }
            }
            measurement.setScreenName(screenName);
            measurement.setSiteSection(siteSection);
            measurement.setSiteSubSection(siteSubSection);
            measurement.setMaterialNo(String.valueOf(bean.materialNo));
            measurement.setArtistName(bean.artistName);
            measurement.sendListenButton();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinds to match the bind in customOnResume and closes superDig if one is open.
        unBindMoraPlayerService();

        if (superDig != null) {
            superDig.dismiss();
        }

    }

    /*
     * (非 Javadoc)
     * @see jp.co.selrolix.moraroid.core.ThreadActivity#showErrDialogRetryNoClick(java.lang.Exception)
     */
    @Override
    public void showErrDialogRetryNoClick(Exception e) {
        // 何もしない
    }

    /*
     * (非 Javadoc)
     * @see jp.co.selrolix.moraroid.core.ThreadActivity#showErrDialogNoticeOKClick(java.lang.Exception)
     */
    @Override
    public void showErrDialogNoticeOKClick(Exception e) {
        // 何もしない。
    }
}
