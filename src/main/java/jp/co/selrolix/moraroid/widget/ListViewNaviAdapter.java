/*
 * Keeps one bean per list row in a map keyed by adapter position; each bean holds the row's item
 * index, its own inflated view and its per-row listeners. The constructor builds the initial rows
 * from layout managers, and each manager contributes getCount() rows. The append, front and remove
 * methods let callers add rows after or before a reference position, or null out a block of 100
 * positions. getView runs a row's get-view listener on its first display or after refleshList, and
 * otherwise reloads cover-art jackets that were interrupted or scrolled out. Click, long-click,
 * flick and double-tap events from the list view reach the row's listener with the bean index, and
 * every caught exception is posted to an ExceptionHandler.
 */
package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.selrolix.moraroid.core.ExceptionHandler;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.view.OnListViewItemDoubleTapListener;
import jp.co.selrolix.moraroid.view.OnListViewItemFlickListener;
import jp.co.selrolix.moraroid.view.OnListViewItemLongClickListener;
import jp.co.selrolix.moratouch.R;

public class ListViewNaviAdapter extends BaseAdapter{

    /**
     * Keys are adapter positions. A removed row keeps its key with a null value, so it still
     * counts in size() and therefore in getCount().
     */
    public HashMap<Integer,ListViewAdapterBean> mBean;// アイテムを保持するBean
    private AbsListView mListView;                    // 対象リスト
    private Context mContext;                         // コンテキスト

    /**
     * Number of rows on each side of the visible range that isVisibleItem still reports as
     * visible.
     */
    private static final int LIST_VISIBLE_EXTRA_CNT = 5;
    /**
     * Stays null until setVisibleRange is first called; until then isVisibleItem reports every
     * position as visible.
     */
    public AtomicInteger firstVisibleItem = null;     //現在リストに表示されている先頭のIndex
    public AtomicInteger visibleItemCount = null;     //現在リストに表示されているアイテム数

    private boolean tapping = false;
    /**
     * Time in milliseconds when the last long-click listener finished. It starts at 0, so the
     * first click is never blocked.
     */
    private long longtapSeconds = 0;
    
    /**
     * 空コンストラクタ
     */
    public ListViewNaviAdapter() {
        // The no-argument constructor always throws, so an adapter always gets its list view and
        // context from the other constructor.
        throw new IllegalArgumentException();
    }

    /**
     * ListNaviアダプタ
     * 
     * @param mListView
     * @param mContext
     * @param lists
     */
    public ListViewNaviAdapter(AbsListView mListView, Context mContext,
            ArrayList<ListViewLayoutManager> lists) {
        this.mListView = mListView;
        this.mContext = mContext;
        this.mBean = new HashMap<Integer, ListViewAdapterBean>();
        
        //イベントハンドラの登録
        if (this.mListView != null) {
            this.mListView.setOnItemClickListener(onItemClickHandler);
            this.mListView.setOnItemLongClickListener(OnItemLongClickHandler);
            if(this.mListView instanceof FlickListView){
                ((FlickListView)this.mListView).setFlickListener(flickListenerHandler);
                ((FlickListView)this.mListView).setDoubleTapListener(doubleTapHandler);
            }
            if(this.mListView instanceof FlickListViewBookmark){
                ((FlickListViewBookmark)this.mListView).setFlickListener(flickListenerHandler);
                ((FlickListViewBookmark)this.mListView).setDoubleTapListener(doubleTapHandler);
            }
            if(this.mListView instanceof MoraGridView){
                ((MoraGridView)this.mListView).setDoubleTapListener(doubleTapHandler);
            }
            
        }

        // Running map key: rows from every manager get consecutive keys, while the bean index j
        // restarts at 0 for each manager. For example, managers with counts 2 and 3 give keys 0 to
        // 4 and indexes 0, 1, 0, 1, 2.
        int entity = 0;

        // 渡されたリストビューマネージャーからアイデムを追加する。
        @SuppressWarnings("unchecked")
        ArrayList<ListViewLayoutManager> _lists = (ArrayList<ListViewLayoutManager>) lists
                .clone();
        for (ListViewLayoutManager manager : _lists) {
            for (int j = 0; j < manager.getCount(); j++) {
                // Each row inflates its own view from the manager's layout id with no parent, and
                // getView hands that same view back every time.
                ListViewAdapterBean bean = new ListViewAdapterBean(
                        manager.getId(), j,
                        LayoutInflater.from(this.mContext).inflate(
                                manager.getId(), null),
                        manager.getViewListener(),
                        manager.getClickListener(),
                        manager.getLongClickListener(),
                        manager.getFlickListener(),
                        manager.getDoubleTapListener()
                        );
                
                this.mBean.put(entity, bean);
                entity++;
            }
        }
    }

    // ＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    /**
     * アダプターに新しいデータ群を重ね合わせする。
     * @param lists
     */
    public void appendLast(ArrayList<ListViewLayoutManager> lists){
        // New keys start at the current size, which includes null-valued entries. The index
        // continues from the bean at the last key.
        int entity = this.getCount();
        int i = -1;
        // getCount returns -1 only when the map is null.
        if(entity == -1){
            return;
        }
        if(mBean == null){
            return;
        }
        if(this.mContext == null){
            return;
        }
        
        // If the last key holds null or is missing, i stays -1, so new indexes start at 0. For
        // example, when key 9 has index 9, new rows take keys 10, 11 and onward with indexes 10,
        // 11 and onward.
        ListViewAdapterBean b = mBean.get(entity - 1);
        if(b != null){
            i = b.getIndex();
        }
        for (ListViewLayoutManager manager : lists) {
            // Because j restarts for each manager, every manager's rows get indexes i+1, i+2 and
            // onward again.
            for (int j = 0; j < manager.getCount(); j++) {
                ListViewAdapterBean bean = new ListViewAdapterBean(
                manager.getId(), i + j + 1,
                LayoutInflater.from(this.mContext).inflate(manager.getId(), null), manager.getViewListener(), manager.getClickListener(),
                manager.getLongClickListener(), manager.getFlickListener(), manager.getDoubleTapListener());
                mBean.put(entity, bean);
                entity++;
            }
        }
    }

    /**
     * 指定したエントリー位置からアダプターに新しいデータ群を追加する。
     * @param lists
     * @param entity 追加を開始するエントリーインデックス
     */
    public void appendLast2(ArrayList<ListViewLayoutManager> lists,int entity){
        int i = -1;
        if(mBean == null){
            return;
        }
        if(this.mContext == null){
            return;
        }
        
        // The caller picks the first key to write; the index continues from the bean at entity-1,
        // or from 0 if that key is empty.
        ListViewAdapterBean b = mBean.get(entity - 1);
        if(b != null){
            i = b.getIndex();
        }
        for (ListViewLayoutManager manager : lists) {
            for (int j = 0; j < manager.getCount(); j++) {
                ListViewAdapterBean bean = new ListViewAdapterBean(
                manager.getId(), i + j + 1,
                LayoutInflater.from(this.mContext).inflate(manager.getId(), null), manager.getViewListener(), manager.getClickListener(),
                manager.getLongClickListener(), manager.getFlickListener(), manager.getDoubleTapListener());
                // Existing keys are overwritten, so a bean already at that position is replaced.
                mBean.put(entity, bean);
                entity++;
            }
        }
    }
    
    /**
     * アダプターに新しいデータ群を挿入する。
     * @param lists
     * @param entity 基準となるエントリーインデックス
     * entityの次の位置から追加する。
     */
    public void appendLast3(ArrayList<ListViewLayoutManager> lists, int entity){
        int i = -1;
        if(mBean == null){
            return;
        }
        if(this.mContext == null){
            return;
        }
        
        // Writing starts one key after the given entity, and the bean at the given entity supplies
        // the base index. For example, entity 99 writes keys 100 and onward, continuing from key
        // 99's index.
        entity += 1;
        ListViewAdapterBean b = mBean.get(entity - 1);
        if(b != null){
            i = b.getIndex();
        }

        Util.L("######## add from " + entity + " ~~~");
        
        int addCnt = 0;
        for (ListViewLayoutManager manager : lists) {
            
            // Null managers are skipped here instead of being dereferenced.
            if(manager == null){
                continue;
            }
            
            for (int j = 0; j < manager.getCount(); j++) {
                ListViewAdapterBean bean = new ListViewAdapterBean(
                manager.getId(), i + j + 1,
                LayoutInflater.from(this.mContext).inflate(manager.getId(), null), manager.getViewListener(), manager.getClickListener(),
                manager.getLongClickListener(), manager.getFlickListener(), manager.getDoubleTapListener());
                
                mBean.put(entity,bean);
                addCnt++;
                entity++;
            }
        }
        // Moves back to the last key written; it is used only in the log line below.
        entity -= 1;

        Util.L("######## add to " + entity + " ~~~ appendLast3 complete" + ":" + addCnt + " Count");
    }

    /**
     * アダプターに新しいデータ群を頭に挿入する。
     * @param lists
     * @param entity 基準となるエントリーインデックス
     * entity-300の1つ前の位置から先頭方向へ追加する。
     */
    public void appendFront(ArrayList<ListViewLayoutManager> lists, int entity){
        int i = -1;
        if(mBean == null){
            return;
        }
        if(this.mContext == null){
            return;
        }
        // The reference key is entity-300, and new rows go to the keys just below it in descending
        // order with decreasing indexes. For example, entity 500 takes the index i from key 200,
        // then writes key 199 with index i-1, key 198 with index i-2, and so on.
        entity -= 300;
        ListViewAdapterBean b = mBean.get(entity);
        if(b != null){
            i = b.getIndex();
        }
        entity -= 1;
        for (ListViewLayoutManager manager : lists) {
            for (int j = 0; j < manager.getCount(); j++) {
                ListViewAdapterBean bean = new ListViewAdapterBean(
                manager.getId(), i - j - 1,
                LayoutInflater.from(this.mContext).inflate(manager.getId(), null), manager.getViewListener(), manager.getClickListener(),
                manager.getLongClickListener(), manager.getFlickListener(), manager.getDoubleTapListener());

                mBean.put(entity,bean);
                entity--;
            }
        }
    }

    /**
     * アダプターに新しいデータ群を頭に挿入する。
     * @param lists
     * @param entity 基準となるエントリーインデックス
     * entity-200の位置から先頭方向へ追加する。
     */
    public void appendFront2(ArrayList<ListViewLayoutManager> lists, int entity){
        int i = -1;
        if(mBean == null){
            return;
        }
        if(this.mContext == null){
            return;
        }
        int addCnt = 0;
        // The first key written is entity-200, and the base index comes from the key just above
        // it. For example, entity 300 writes keys 100, 99 and down, with indexes counting down
        // from key 101's index.
        entity -= 200;
        int iniEntity = entity;
        ListViewAdapterBean b = mBean.get(iniEntity + 1);
        if(b != null){
            i = b.getIndex();
        }

        Util.L("######## add from " + entity + " ~~~");
        
        for (ListViewLayoutManager manager : lists) {
            
            if(manager == null){
                continue;
            }
            
            for (int j = 0; j < manager.getCount(); j++) {
                ListViewAdapterBean bean = new ListViewAdapterBean(
                manager.getId(), i - j - 1,
                LayoutInflater.from(this.mContext).inflate(manager.getId(), null),
                manager.getViewListener(), manager.getClickListener(),
                manager.getLongClickListener(), manager.getFlickListener(), manager.getDoubleTapListener());

                // Keys below 0 are not stored, but the bean is still inflated and counted and the
                // key still decrements.
                if(entity >= 0){
                    mBean.put(entity, bean);
                }
                addCnt++;
                entity--;
            }
        }
        // Moves back to the last key reached; it is used only in the log line.
        entity += 1;
        Util.L("########  add to " + entity + " ~~~ appendFront2 complete" + ":" + addCnt + " Count");
    }

    /**
     * ListViewで表示されなくなる項目のBeanを100件分削除する。
     */
    public void removeBean(int currentEntity,int execution){
        if(this.mBean == null){
            return;
        }

        // execution 0 clears keys currentEntity-100 through currentEntity-1; any other value
        // clears currentEntity-300 through currentEntity-201. For example, 400 with execution 1
        // clears keys 100 to 199.
        int currentNo = execution == 0 ? currentEntity - 100 : currentEntity - 300;
        
        for (int i = 0; i < 100; i++) {
            if(this.mBean.get(currentNo + i) != null){
                // The value is set to null rather than removed, so getCount and all later keys
                // stay where they are.
                this.mBean.put(currentNo + i ,null);
            }
        }
    }

    /**
     * ListViewで表示されなくなる項目のBeanを一括削除する。
     */
    public void removeBean2(int currentEntity,int addDirection){
        if(this.mBean == null){
            return;
        }

        int fromIndex = 0;
        // The block cleared is fromIndex+1 to fromIndex+100. For example, currentEntity 300 clears
        // keys 201 to 300 when addDirection is 0, and 101 to 200 otherwise.
        if(addDirection == 0){
            fromIndex = currentEntity - 100;
        }else{
            fromIndex = currentEntity - 200;
        }
        
        Util.L("########  from " + (fromIndex + 1) + " ~~~");
        
        int removeCnt = 0;
        for (int i = 1; i < 101; i++) {
            if(this.mBean.get(fromIndex + i) != null){
                // Only keys that still hold a bean are counted, so removeCnt can be below 100.
                this.mBean.put(fromIndex + i ,null);
                removeCnt++;
            }
        }

        Util.L("########  to " + (fromIndex + 100) + " ~~~ removeBean2 complete");
        Util.L("remove Bean complete:" + removeCnt + "/" + fromIndex + "/mBean size: " + mBean.size() );
    }

    // ＊＊＊＊＊＊＊＊＊＊＊＊＊＊

    @Override
    public int getCount() {
        // Returns -1 when the map is null. Otherwise null-valued positions are counted too, so the
        // list keeps one slot per key.
        if(mBean == null){
            return -1;
        }
        return this.mBean.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns a boxed -1 when the position is at or past the size or the slot is empty, and
        // null only after a reported exception.
        if((this.mBean == null) || (this.mBean.size() <= position)){
            return -1;
        }
        if(this.mBean.get(position) == null){
            return -1;
        }
        
        try{
            return this.mBean.get(position).getView();
        }catch(Exception e){
            doException(e);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, not the bean's item index.
        return position;
    }

    /**
     * @param firstVisibleItem
     * @param visibleItemCount
     * 現在リストに表示されているアイテムの位置と数を設定する
     */
    public void setVisibleRange(int firstVisibleItem, int visibleItemCount) {

        // The counters are created on the first call and updated in place after that.
        if(this.firstVisibleItem == null){
            this.firstVisibleItem = new AtomicInteger(firstVisibleItem);
            this.visibleItemCount = new AtomicInteger(visibleItemCount);
        }else{
            this.firstVisibleItem.set(firstVisibleItem);
            this.visibleItemCount.set(visibleItemCount);
        }
    }

    /**
     * 表示中またはその近郊リストであるかを返す
     * @param position
     * @return
     */
    public boolean isVisibleItem(int position) {
        if(this.firstVisibleItem == null){
            return true;
        }
        
        // For example, with the first visible row at 10, 6 visible rows and a margin of 5,
        // positions 5 to 20 count as visible.
        if(position < this.firstVisibleItem.get() - LIST_VISIBLE_EXTRA_CNT
                || position >= this.firstVisibleItem.get() + this.visibleItemCount.get() + LIST_VISIBLE_EXTRA_CNT ){
            return false;
        }
        
        return true;
    }
    
    /**
     * 画面上表示Viewを取得する.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is never reused for real rows; each row always returns its own stored view.
        if(this.mBean == null){
            return convertView;
        } 
        
        View view = null;

        try{
            // An empty slot returns convertView unchanged, and a failed lookup is reported and
            // returns null.
            if(mBean.get(position) == null){
                return convertView;
            }
        }catch(Exception e){
            doException(e);
            return null;
        }
        
        view = this.mBean.get(position).getView();

        //表示済みのViewItemはジャケット画像の状態に応じて処理する.
        if (this.mBean.get(position).getShowOnce()) {
            View coverArt = view.findViewById(R.id.CoverArt);
            if(coverArt == null){
                return view;
            }
            ProgressingJacketView jacketView = (ProgressingJacketView)coverArt;
            ProgressingJacketView.LoadingStatus status = jacketView.status;
            // A BOOT status, or any status not listed below, falls through and reruns the get-view
            // listener.
            if(status != ProgressingJacketView.LoadingStatus.BOOT){
                if(status == ProgressingJacketView.LoadingStatus.ORDERED
                        || status == ProgressingJacketView.LoadingStatus.LOADING
                        || status == ProgressingJacketView.LoadingStatus.LOADED){
                    return view;//読み込み予約済み・読み込み中・読み込み済みのものはなにもしない
                }else if(status == ProgressingJacketView.LoadingStatus.INTERRUPTED){
                    // INTERRUPTED and SCREENOUT both restart the jacket draw and return without
                    // calling the listener.
                    jacketView.reLoadDraw();
                    return view;
                }else if(status == ProgressingJacketView.LoadingStatus.SCREENOUT){
                    jacketView.reLoadDraw();
                    return view;
                }
            }
        }

        // リスナーが設定されている場合は画面表示の初期処理を行う.
        OnListViewGetViewListener listener = this.mBean.get(position).getGetViewListener();
        if (listener != null) {
            try{
                view = listener.onGetView(this.mContext, this.mBean.get(position).getIndex(), this.mBean.get(position).getView(), parent);
                this.mBean.get(position).setView(view);
            }catch(Exception e){
                doException(e);
            }
        }
        // The shown flag is set even when the listener threw, so the next call goes down the
        // jacket path.
        this.mBean.get(position).setShowOnce(true);
        
        return this.mBean.get(position).getView();
    }
    
    /**
     * すべての要素の画面表示フラグを再描画用にクリア.
     */
    public void refleshList() {
        
        if(this.mBean == null){
            return;
        }
        
        // Slots cleared by removeBean hold null and are skipped.
        for (ListViewAdapterBean b : this.mBean.values()) {
            if(b == null){
                continue;
            }
            b.setShowOnce(false);
        }
    }

    /**
     * 例外発生時の汎用処理
     * 
     * @param e
     */
    private void doException(final Exception e){
        // A new ExceptionHandler is built on the base activity for each exception, and the
        // exception travels as the message's obj.
        final ExceptionHandler handler = new ExceptionHandler(
                StaticInfo.getBaseActivity());
        final Message msg = handler.obtainMessage();
        msg.obj = e;
        handler.sendMessage(msg);
    }
    

    /**
     * ListView項目のクリックイベント
     */
      private AdapterView.OnItemClickListener onItemClickHandler = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            
            if(mBean == null){
                return;
            }
            
            long currentSeconds = System.currentTimeMillis();
            Util.L("-------------------------- onItemClickHandler start:" + (currentSeconds - longtapSeconds));
            // Clicks within 800 ms of the last long click are dropped. For example, a long click
            // ending at time t blocks a click at t+500 but not one at t+800.
            if((currentSeconds - longtapSeconds) < 800){
                return;   //ロングタップ後0.8秒間はシングルタップを禁止する
            }
            
            OnListViewItemClickListener handler = null;

            try{
                // The lookup runs inside try so that a failure is reported and the click is
                // dropped.
                if(mBean.get(position) == null){
                    return;
                }
                handler = mBean.get(position).getViewClickListener();
            }catch(Exception e){
                doException(e);
                return;
            }
            if (handler != null) {
                try {
                    // The listener receives the bean's item index rather than the adapter
                    // position.
                    handler.onViewClick(mContext, mBean.get(position)
                            .getIndex(), view, parent);
                } catch (Exception e) {
                    doException(e);
                }finally{
                    Util.L("-------------------------- onItemClickHandler end");
                }
            }
        }
    };

    /**
     * ListView項目のロングクリックイベント.
     */
      private AdapterView.OnItemLongClickListener OnItemLongClickHandler = new AdapterView.OnItemLongClickListener() {
        // Always returns false, so the long press is left unconsumed for AdapterView; the
        // timestamp set below is what onItemClickHandler uses to drop a click that closely
        // follows.
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {

            if(mBean == null){
                return false;
            }

            Util.L("-------------------------- OnItemLongClickHandler start");
            
            OnListViewItemLongClickListener handler = null;
            
            try{
                if(mBean.get(position) == null){
                    return false;
                }
                handler = mBean.get(position).getViewLongClickListener();
            }catch(Exception e){
                doException(e);
                return false;
            }
            if (handler != null) {
                try {
                    handler.onViewLongClick(mContext, mBean.get(position).getIndex(), view, parent);
                } catch (Exception e) {
                    doException(e);
                }finally{
                    // The timestamp is set only when a listener exists, even if that listener
                    // threw.
                    longtapSeconds = System.currentTimeMillis();
                    Util.L("-------------------------- OnItemLongClickHandler end:" + longtapSeconds);
                }
            }
            return false;
        }
    };
    
    /**
     * リスナークラス
     */
      private FlickListener flickListenerHandler = new FlickListener() {
        @Override
        public boolean isFlickable(View v, int position, long id) {
            try{
                if(mBean == null){
                    return false;
                }
            
                if(mBean.get(position) == null){
                    return false;
                }
                return (mBean.get(position).getFlickListener() != null) ? true
                        : false;
            }catch(Exception e){
                doException(e);
                return false;
            }
        }
        @Override
        public void onFlick(final View fview,final int fposition,final long fid, int direction) {

            OnListViewItemFlickListener listener;

            try{
                //mBeanのポジションnullチェックを追加
                if(mBean == null){
                    return;
                }
                
                if(mBean.get(fposition) == null){
                    return;
                }
                listener = mBean.get(fposition).getFlickListener();
            }catch(Exception e){
                doException(e);
                return;
            }

            if (listener != null) {
                boolean isFlickRight = false;
                // A positive direction is treated as a right flick; zero or negative is treated as
                // a left flick.
                if (direction > 0) {
                    isFlickRight = true;
                }
                // Animation
                try {
                    Animation.AnimationListener animListener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            
                            // The item listener runs on the main thread, 350 ms after the
                            // slide-in starts. The entry is checked again because it may have been
                            // released meanwhile.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
                                public void run() {

                                    try{
                                        //350ミリ秒待ってからフリック処理を行う
                                        if(mBean.get(fposition) != null){
                                            // The bean is looked up again when the runnable runs,
                                            // so the listener gets the index stored at that
                                            // moment.
                                            listener.onFlick(fview, mBean.get(fposition).getIndex(), fid);
                                        }
                                    }catch(Exception e){
                                        doException(e);
                                        return;
                                    }  
                                }
                            }, 350);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    };
                    
                    AccelerateInterpolator acceleratingInterpolator = new AccelerateInterpolator(
                            1.5f);
                    DecelerateInterpolator deceleratingInterpolator = new DecelerateInterpolator(
                            2.0f);
                    // straight1 is the slide-out distance and straight2 the slide-in start. For
                    // example, with width 480, a right flick slides out from 0 to 480 and back in
                    // from -480 to 0; a left flick mirrors both.
                    int straight1 = fview.getWidth();
                    if (isFlickRight) {
                        straight1 = fview.getWidth();
                    } else {
                        straight1 = -fview.getWidth();
                    }
                    int straight2 = -straight1;
                    // Animation1
                    TranslateAnimation animationOut = new TranslateAnimation(0, straight1, 0, 0);
                    animationOut.setDuration(500);
                    // setFillAfter holds the view at its slid-out offset until the slide-in
                    // animation replaces it.
                    animationOut.setFillAfter(true);
                    animationOut
                            .setInterpolator(acceleratingInterpolator);
                    // Animation2
                    TranslateAnimation animationIn = new TranslateAnimation(straight2, 0, 0, 0);
                    animationIn.setDuration(500);
                    animationIn.setFillAfter(true);
                    animationIn
                            .setInterpolator(deceleratingInterpolator);
                    // Animation Chain
                    animationOut
                            .setAnimationListener(new ChainAnimationListener(
                                    fview, animationIn));
                    animationIn.setAnimationListener(animListener);
                    
                    fview.startAnimation(animationOut);
                    
                } catch (Exception e) {
                    doException(e);
                }

            }
        }
    };

    /**
     * リスナークラス
     */
    private DoubleTapListener doubleTapHandler = new DoubleTapListener() {
        @Override
        public void onDoubleTap(View v, int position, long id) {

            OnListViewItemDoubleTapListener listener = null;

            try{
                if(mBean == null){
                    return ;
                }
            
                if(mBean.get(position) == null){
                    return ;
                }
                
                // The lookup runs inside try so that a failure is reported and the double tap is
                // dropped.
                listener = mBean.get(position).getDoubleTapListener();
                
            }catch(Exception e){
                doException(e);
                return;
            }

            if (listener != null) {

                try {
                    // The listener gets the view and the bean's item index, not the adapter
                    // position.
                    listener.onDoubleTap(v,mBean.get(position).getIndex());
                    
                }catch (Exception e) {
                    doException(e);
                }
            }
        }
    };
    
    /**
     * フリック時のアニメーションリスナー
     */
    static class ChainAnimationListener implements Animation.AnimationListener {
        
        Animation animation;
        View view;
        
        public ChainAnimationListener(View view, Animation animation) {
            this.view = view;
            this.animation = animation;
        }

        /**
         * The finished animation passed in is ignored; the stored next animation is started on the
         * same view.
         */
        public void onAnimationEnd(Animation animation) {
            view.startAnimation(this.animation);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Afterwards the map is null: every method returns early or returns a default, and getCount
     * returns -1.
     */
    public void clearBean(){
        if(this.mBean == null){
            return;
        }
        // Nulls keys 0 to size-1 before dropping the whole map.
        for(int i = 0 ; i < this.mBean.size() ; i++){
            this.mBean.put(i,null);
        }
        this.mBean = null;
        
    }

}
