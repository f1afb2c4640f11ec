/*
 * Builds a flat map from adapter position to a bean holding a layout id, a per-layout index and
 * that row's listeners, and serves rows from it to a bound list or grid view. Each layout manager
 * contributes getCount() consecutive entries. getView and the touch handlers (click, long click,
 * flick, double tap) look up the bean for a position and pass the bean's index, not the raw
 * position, to the bean's own listener. The append, remove and clear methods grow the map at
 * either end or null out blocks of entries in place, so any key may map to null and every handler
 * checks for that.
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

public class ListViewAdapter extends BaseAdapter{
	/**
	 * ビューの表示・非表示を切り替えるための変数
	 * リストの参照が変動する度に変更する
	 */
	public AtomicInteger firstVisibleItem = null, visibleItemCount = null;
	/**
	 * Margin added on each side of the visible window in isVisibleItem, so rows just off screen
	 * still count as visible.
	 */
	private static final int LIST_VISIBLE_EXTRA_CNT = 5;

	private AbsListView mListView;
	private Context mContext;
	/**
	 * Holds System.currentTimeMillis() of the last long click that had a listener; 0 until then.
	 * onItemClickHandler compares against it.
	 */
	private long longtapSeconds = 0;

	/**
	 * Key is the adapter position. Removal methods store null rather than removing keys, so size()
	 * also counts nulled entries.
	 */
	public HashMap<Integer,ListViewAdapterBean> mBean;

	/**
	 * Always throws, so the adapter can only be built with a view, context and layout list.
	 */
	public ListViewAdapter(){
		throw new IllegalArgumentException();
	}

	public ListViewAdapter(AbsListView listView,Context context,ArrayList<ListViewLayoutManager> layoutList) {

		this.mListView = listView;
		this.mContext  = context;
		this.mBean     = new HashMap<Integer, ListViewAdapterBean>();

		// With a null view no handlers are registered, but the map is still built.
		if(this.mListView != null){
			this.mListView.setOnItemClickListener(onItemClickHandler);
			this.mListView.setOnItemLongClickListener(OnItemLongClickHandler);
			// FlickListView and FlickListViewBookmark get both flick and double tap handlers;
			// MoraGridView gets only double tap.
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

        int key = 0;
        // ArrayList.clone is a shallow copy, so later adds or removes on the caller's list don't
        // affect this loop, though the managers themselves are shared.
        ArrayList<ListViewLayoutManager> clonedLayoutList = (ArrayList<ListViewLayoutManager>)layoutList.clone();
        for(ListViewLayoutManager ml : clonedLayoutList){
            // Keys run on across managers while the index restarts at 0 for each one: managers
            // with counts 2 and 3 give keys 0..4 and indices 0,1,0,1,2.
            for(int i=0; i<ml.getCount(); i++){
            	ListViewAdapterBean bean = new ListViewAdapterBean(
    				ml.getId(),
    				i,
    				null,
    				ml.getViewListener(),
    				ml.getClickListener(),
    				ml.getLongClickListener(),
    				ml.getFlickListener(),
    				ml.getDoubleTapListener());
            	this.mBean.put(key, bean);
            	key++;
            }
        }
	}

	public void appendLast(ArrayList<ListViewLayoutManager> layoutList){
		// Takes size() as the next free key, which assumes keys 0..size-1 are all present. A null
		// map gives -1 and returns.
		int _curLastKey = getCount();
		if(_curLastKey == -1)
			return;

		if(mBean == null)
			return;

		if(mContext == null)
			return;

		ListViewAdapterBean lastBean=mBean.get(_curLastKey-1);
		// The new beans continue from the last bean's index. With 10 entries whose key 9 has index
		// 9, one manager of count 3 adds keys 10..12 with indices 10..12. If key 9 was nulled, the
		// indices start from 0.
		int _curLastIndex = lastBean!=null?lastBean.getIndex():-1;
        for(ListViewLayoutManager ml : layoutList){
            for(int i=0; i<ml.getCount(); i++){
            	ListViewAdapterBean bean = new ListViewAdapterBean(
            			ml.getId(),_curLastIndex + i + 1,
        				null,
        				ml.getViewListener(),
        				ml.getClickListener(),
        				ml.getLongClickListener(),
        				ml.getFlickListener(),
        				ml.getDoubleTapListener());
            	mBean.put(_curLastKey , bean);
            	_curLastKey++;
            }
        }
	}


	//remember from _curLastKey
	public void appendLast2(ArrayList<ListViewLayoutManager> layoutList, int _curLastKey){
		// Works like appendLast, except the caller gives the first key to write instead of
		// deriving it from size(). The base index comes from the bean one key lower.
		if(mBean == null)
			return;

		if(mContext == null)
			return;

		ListViewAdapterBean lastBean=mBean.get(_curLastKey-1);
		int _curLastIndex = lastBean!=null?lastBean.getIndex():-1;

        for(ListViewLayoutManager ml : layoutList){
            for(int i=0; i<ml.getCount(); i++){
            	ListViewAdapterBean bean = new ListViewAdapterBean(
            			ml.getId(),_curLastIndex + i + 1,
        				null,
        				ml.getViewListener(),
        				ml.getClickListener(),
        				ml.getLongClickListener(),
        				ml.getFlickListener(),
        				ml.getDoubleTapListener());
            	mBean.put(_curLastKey , bean);
            	_curLastKey++;
            }
        }
	}

	/**
	 * Rebuilds the whole map from scratch. It uses the same key and index numbering as the
	 * constructor, so every entry loses its shown flag.
	 */
	public void updateLayoutList(ArrayList<ListViewLayoutManager> layoutList){
		if(mBean == null)
			return;

		if(mContext == null)
			return;

		Util.L("######## updateLayoutList ");
        // Clearing first drops nulled and out-of-range keys left by earlier appends and removals.
        mBean.clear();
        int key = 0;
        ArrayList<ListViewLayoutManager> clonedLayoutList = (ArrayList<ListViewLayoutManager>)layoutList.clone();
        for(ListViewLayoutManager ml : clonedLayoutList){
            for(int i=0; i<ml.getCount(); i++){
            	ListViewAdapterBean bean = new ListViewAdapterBean(
    				ml.getId(),
    				i,
    				null,
    				ml.getViewListener(),
    				ml.getClickListener(),
    				ml.getLongClickListener(),
    				ml.getFlickListener(),
    				ml.getDoubleTapListener());
            	mBean.put(key, bean);
            	key++;
            }
        }
	}



	//remember from _lastKeyToRemember
	public void appendLast3(ArrayList<ListViewLayoutManager> layoutList, int _lastKeyToRemember){
		if(mBean == null)
			return;

		if(mContext == null)
			return;


		// Writing starts one key past _lastKeyToRemember, and the base index is read from that
		// key. For example, 99 with index 99 gives key 100 and index 100 onward.
		int _curLastKey = _lastKeyToRemember + 1;

		ListViewAdapterBean lastBean=mBean.get(_lastKeyToRemember);
		int _curLastIndex = lastBean!=null?lastBean.getIndex():-1;

		Util.L("######## add from "+_curLastKey+" ~~~");
		int count = 0;
        for(ListViewLayoutManager ml : layoutList){
        	// Null managers are skipped here, unlike appendLast and appendLast2.
        	if(ml == null)
        		continue;

            for(int i=0; i<ml.getCount(); i++){
            	ListViewAdapterBean bean = new ListViewAdapterBean(
            			ml.getId(),
            			_curLastIndex + i + 1,
        				null,
        				ml.getViewListener(),
        				ml.getClickListener(),
        				ml.getLongClickListener(),
        				ml.getFlickListener(),
        				ml.getDoubleTapListener());
            	mBean.put(_curLastKey , bean);
            	count++;
            	_curLastKey++;
            }
        }
		Util.L("######## add to "+(_curLastKey-1)+" ~~~ appendLast3 complete:"+count+" Count");
	}






	public void appendFront(ArrayList<ListViewLayoutManager> layoutList,int _curTopPosi){
		if(mBean == null)
			return;

		if(mContext == null)
			return;


		// The bean at _curTopPosi - 300 gives the base index. New beans go below it with
		// decreasing keys and indices: _curTopPosi 500 with index 200 at key 200 writes key 199
		// index 199, then 198 and 198.
		int _curLastKey = _curTopPosi - 300;


		ListViewAdapterBean lastBean=mBean.get(_curLastKey);
		int _curLastIndex = lastBean!=null?lastBean.getIndex():-1;

		_curLastKey -=1;
        for(ListViewLayoutManager ml : layoutList){
            for(int i=0; i<ml.getCount(); i++){
            	ListViewAdapterBean bean = new ListViewAdapterBean(
            			ml.getId(),_curLastIndex - i - 1,
        				null,
        				ml.getViewListener(),
        				ml.getClickListener(),
        				ml.getLongClickListener(),
        				ml.getFlickListener(),
        				ml.getDoubleTapListener());
            	mBean.put(_curLastKey , bean);
            	_curLastKey--;
            }
        }

	}



	public void appendFront2(ArrayList<ListViewLayoutManager> layoutList,int _firstKeyToRemember){

		if(mBean == null)
			return;

		if(mContext == null)
			return;

		// _firstKeyToRemember - 200 is the first key written, and the base index comes from the
		// key just above it. For example, 250 writes keys 50, 49 and down with indices one below
		// key 51's index, then two below, and so on.
		int _curLastKey = _firstKeyToRemember - 200;



		ListViewAdapterBean lastBean = mBean.get(_curLastKey+1);
		int _curLastIndex = lastBean!=null?lastBean.getIndex():-1;


		Util.L("######## add from "+_curLastKey+" ~~~");

		int count = 0;
        for(ListViewLayoutManager ml : layoutList){
        	if(ml == null)
        		continue;

            for(int i=0; i<ml.getCount(); i++){
            	ListViewAdapterBean bean = new ListViewAdapterBean(
            			ml.getId(),_curLastIndex - i - 1,
        				null,
        				ml.getViewListener(),
        				ml.getClickListener(),
        				ml.getLongClickListener(),
        				ml.getFlickListener(),
        				ml.getDoubleTapListener());
            	// Keys below zero are not stored, but they are still counted and stepped past, so
            	// the final key shown can be negative.
            	if(_curLastKey >= 0)
            		mBean.put(_curLastKey , bean);
            	count++;
            	_curLastKey--;
            }
        }


		Util.L("########  add to "+(_curLastKey+1)+" ~~~ appendFront2 complete:"+count+" Count");
	}



	/*
	 * 指定位置から100件分のbeanをnullにする
	 */
	public void removeBean(int _curTopPosi,int direction){
		// Nulls up to 100 consecutive keys starting 100 below _curTopPosi when direction is 0,
		// otherwise 300 below. Only keys holding a bean are touched, so absent keys are not added
		// and size() does not shrink.
		if(mBean == null ){
			return;
		}
		int _lastKey;
		if(direction == 0){
			_lastKey  = _curTopPosi -100;
		}else
			_lastKey  = _curTopPosi -300;

		for(int i=0; i<100; i++){
			if(mBean.get(_lastKey+i) != null ){
				mBean.put(_lastKey+i, null);
			}
		}
	}

	/*
	 * remember from _firstKeyToRemember
	 */
	public void removeBean2(int _firstKeyToRemember, int direction){
		// Covers keys _firstKeyToRemember-99 to _firstKeyToRemember when direction is 0, otherwise
		// _firstKeyToRemember-199 to _firstKeyToRemember-100. For example, 300 with direction 1
		// nulls keys 101..200.
		if(mBean == null ){
			return;
		}


		int index;
		if(direction == 0){
			index  = _firstKeyToRemember -100;
		}else
			index  = _firstKeyToRemember -200;

		Util.L("########  from "+(index+1)+" ~~~");

		int removeCount = 0;
		for(int i=1; i<101; i++){
			if(mBean.get(index+i) != null){
				mBean.put(index+i, null);
				removeCount++;
			}
		}
		Util.L("########  to "+(index+100)+" ~~~ removeBean2 complete");
		Util.L("remove Bean complete:"+removeCount+"/"+index+"/mBean size: "+mBean.size());
	}





	@Override
	public int getCount() {
		// -1 after clearBean. appendLast treats that as the signal to do nothing.
		if(mBean == null)
			return -1;
		return mBean.size();
	}

	@Override
	public Object getItem(int position) {
		// A position at or past size(), or a nulled entry, yields the Integer -1 instead of a
		// view. Otherwise a fresh view is inflated on each call, and null is returned if inflation
		// throws.
		if(mBean == null || mBean.size() <= position)
			return (Integer)(-1);
		if(mBean.get(position) == null)
			return (Integer)(-1);
		try {
			return LayoutInflater.from(mContext).inflate(mBean.get(position).getLayoutId(), null);
		} catch (Exception e) {
			doException(e);
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}





	/**
	 * 表示領域にある可視ビューの参照下限、上限を設定する
	 * @param first 表示領域の参照先頭
	 * @param visibleCount 可視ビューから数えた、表示領域の上限
	 */
	public void setVisibleRange(int first, int visibleCount){
		// The AtomicIntegers are created once and then updated in place. Anyone holding the public
		// fields keeps seeing current values.
		if(this.firstVisibleItem == null){
			this.firstVisibleItem	= new AtomicInteger(first);
			this.visibleItemCount	= new AtomicInteger(visibleCount);
		} else {
			this.firstVisibleItem.set(first);
			this.visibleItemCount.set(visibleCount);
		}
	}

	/**
	 * indexで指定したビュー（アイテム）が表示領域にあるか否か
	 * @param index
	 * @return true=viewは表示領域内にある
	 */
	public boolean isVisibleItem(int index){
		// Before the first setVisibleRange every index counts as visible. After it, first=10 and
		// count=8 give true for indices 5 through 22, since the upper bound 23 is exclusive.
		if(this.firstVisibleItem == null || this.visibleItemCount == null){
			return true;
		} else {
			int first = this.firstVisibleItem.get() - LIST_VISIBLE_EXTRA_CNT;
			int last = this.firstVisibleItem.get() + this.visibleItemCount.get() + LIST_VISIBLE_EXTRA_CNT;
			return (index >= first) && (index < last);
		}
	}





	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused for a present bean. A new view is inflated each time, and
		// convertView is only handed back when there is no bean.
		if(mBean == null)
			return convertView;

		try{
			if(mBean.get(position) == null)
				return convertView;
		}catch(Exception e){
			doException(e);
			return null;
		}

		View convView = LayoutInflater.from(mContext).inflate(mBean.get(position).getLayoutId(), null);

		//ProgressingJacketViewにAdapterを持たせる
		View coverArt = convView.findViewById(R.id.CoverArt);
		// Giving the jacket view this adapter and its position comes before the shown-once check,
		// so both paths below see it wired up.
		if(coverArt != null && coverArt instanceof ProgressingJacketView){
			ProgressingJacketView pjv = (ProgressingJacketView)coverArt;
			pjv.setListViewAdapter(this);
			pjv.setPosition(position);
		}

		// On the first display showOnce is false and control skips to the full listener call
		// below, which sets it. Later displays without a jacket view rerun the listener but return
		// early.
		if(mBean.get(position).getShowOnce()){
			if(coverArt == null || !(coverArt instanceof ProgressingJacketView)){
				OnListViewGetViewListener _getViewListener = mBean.get(position).getGetViewListener();
				View _result = null;
				try {
					if(_getViewListener != null)
						_result = _getViewListener.onGetView(mContext, mBean.get(position).getIndex(), convView, parent);
				} catch (Exception e) {
					doException(e);
				}
				return _result != null ? _result : convView;
			}
			else{
				// Viewがすでに格納済みであれば何もしない。
				ProgressingJacketView pjv = (ProgressingJacketView)coverArt;
				pjv.setListViewAdapter(this);
				pjv.setPosition(position);
				// BOOT falls through to the listener call. ORDERED, LOADING and LOADED return the
				// bare inflated view. INTERRUPTED and SCREENOUT call reLoadDraw first.
				switch(pjv.status){
				case BOOT:
					// BOOTの場合は以下で画像をセットする
					break;
				case ORDERED:
					return convView;
				case LOADING:
					return convView;
				case INTERRUPTED:
					pjv.reLoadDraw();
					return convView;
				case LOADED:
					return convView;
				case SCREENOUT:
					pjv.reLoadDraw();
					return convView;
				default:
					break;
				}
			}
		}

		View result = null;
		// The listener receives the bean's index within its layout manager, not the adapter
		// position. If it returns null or throws, the inflated view is used.
		OnListViewGetViewListener _getViewListener = mBean.get(position).getGetViewListener();
		if(_getViewListener != null){
			try {
				result = _getViewListener.onGetView(mContext, mBean.get(position).getIndex(), convView, parent);
			} catch (Exception e) {
				doException(e);
			}
		}
		mBean.get(position).setShowOnce(true);

		return result != null ? result:convView;
	}

	/**
	 * Clears every bean's shown flag, so the next getView of each row runs its view listener
	 * again.
	 */
	public void refleshList(){
		if(mBean == null)
			return;

		for(ListViewAdapterBean bean : mBean.values()){
			// removeBeanでnullにされたエントリは飛ばす
			if(bean != null)
				bean.setShowOnce(false);
		}
	}


	// アイテムをタップした際の処理
	private AdapterView.OnItemClickListener onItemClickHandler = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(mBean == null)
				return;

			long now = System.currentTimeMillis();
			Util.L("-------------------------- onItemClickHandler start:"+(now - longtapSeconds));

			// The long-click handler returns false, so the list can still deliver a click when the
			// long press is released. A click 500 ms after a long click gives 500 < 800 and is
			// dropped.
			if(now - longtapSeconds < 800){
				return;
			}
			OnListViewItemClickListener mViewClickListener = null;
			try{
				if(mBean.get(position) == null)
					return;

				mViewClickListener = mBean.get(position).getViewClickListener();
			}catch(Exception e){
				doException(e);
				return;
			}
			if(mViewClickListener != null){
				try {
					mViewClickListener.onViewClick(mContext, mBean.get(position).getIndex(), view, parent);
				} catch (Exception e) {
					doException(e);
				}finally{
					Util.L("-------------------------- onItemClickHandler end");
				}
			}
		}
	};


	// アイテムをロングタップした際の処理
	private AdapterView.OnItemLongClickListener OnItemLongClickHandler = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if(mBean == null)
				return false;

			Util.L("-------------------------- OnItemLongClickHandler start");

			OnListViewItemLongClickListener mViewLongClickListener = null;
			try{
				if(mBean.get(position) == null)
					return false;

				mViewLongClickListener = mBean.get(position).getViewLongClickListener();
			}catch(Exception e){
				doException(e);
				return false;
			}
			if(mViewLongClickListener != null){
				try {
					mViewLongClickListener.onViewLongClick(mContext, mBean.get(position).getIndex(), view, parent);
				} catch (Exception e) {
					doException(e);
				}finally{
					// Runs in finally, so the click block applies even when the listener throws.
					// It is never set when the row has no long-click listener.
					longtapSeconds = System.currentTimeMillis();
					Util.L("-------------------------- OnItemLongClickHandler end:"+longtapSeconds);
				}
			}
			return false;
		}
	};




	/**
	 * Each call wraps the exception as the obj of a new Message and sends it to a fresh
	 * ExceptionHandler built on StaticInfo.getBaseActivity(), rather than rethrowing.
	 */
	private void doException(Exception e){
		ExceptionHandler exh=new ExceptionHandler(StaticInfo.getBaseActivity());
		Message m=exh.obtainMessage();
		m.obj=e;
		exh.sendMessage(m);
	}


	/**
	 * Starts nextAnimation on the same view when the first animation ends, which chains the
	 * flick's out and in slides.
	 */
	static class ChainAnimationListener implements Animation.AnimationListener {
		View view;
		Animation nextAnimation;

		public ChainAnimationListener(View view, Animation nextAnimation) {
			this.view = view;
			this.nextAnimation = nextAnimation;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			this.view.startAnimation(nextAnimation);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	private FlickListener flickListenerHandler=new FlickListener() {

		@Override
		public boolean isFlickable(View v, int position, long rowId) {
			try{
				if(mBean == null)
					return false;
				if(mBean.get(position) == null)
					return false;
				// Only rows whose bean has a flick listener can be flicked. Missing or nulled
				// beans return false.
				return (mBean.get(position).getFlickListener() != null);
			}catch (Exception e) {
				doException(e);
			}
			return false;
		}

		@Override
		public void onFlick(final View v, final int position, final long rowId,
				int direction) {

			final OnListViewItemFlickListener listener;
			try{
				if(mBean == null)
					return;
				if(mBean.get(position) == null)
					return;
				listener=mBean.get(position).getFlickListener();
			} catch (Exception e) {
				doException(e);
				return;
			}
			if(listener!=null){
				// A positive direction slides right. With a width of 400, out moves 0 to 400, then
				// in moves from -400 back to 0, each over 500 ms.
				final boolean isToRight= direction>0;
				try {
					Animation.AnimationListener _listener=new Animation.AnimationListener(){

						@Override
						public void onAnimationEnd(Animation arg0) {
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {
						}

						@Override
						public void onAnimationStart(Animation arg0) {
							//350ms待ってからメインスレッドでリスナーを呼び出す
							final HashMap<Integer,ListViewAdapterBean> _beans = mBean;
							// The bean is captured when the in slide starts, so the listener still
							// gets its index even if the map is nulled during the 350 ms delay. A
							// missing bean skips the call.
							final ListViewAdapterBean _bean = _beans != null ? _beans.get(position) : null;
							new Handler(Looper.getMainLooper()).postDelayed( new Runnable(){
								public void run() {
									try{
										if(_bean!=null)
											listener.onFlick(v, _bean.getIndex(), rowId);
									}catch(Exception e){
										doException(e);
									}
								}
							}, 350);
						}
					};

					AccelerateInterpolator _outInterpolator=new AccelerateInterpolator(1.5f);
					DecelerateInterpolator _inInterpolator=new DecelerateInterpolator(2.0f);


					//レイアウトをずらす
					TranslateAnimation out=new TranslateAnimation(0f
							,isToRight? (float)v.getWidth() : -1 * ((float)v.getWidth())
							,0f
							,0f);
					out.setDuration(500);
					// Fill-after keeps the view off screen between the end of out and the start of
					// in, so it doesn't flash back in place.
					out.setFillAfter(true);
					out.setInterpolator(_outInterpolator);

					TranslateAnimation in = new TranslateAnimation(
							isToRight? -1 * ((float)v.getWidth()) : (float)v.getWidth(), 0, 0, 0);
					in.setDuration(500);
					in.setFillAfter(true);
					in.setInterpolator(_inInterpolator);

					//アニメーション終了時に呼び出すリスナー指定
					out.setAnimationListener(new ChainAnimationListener(v, in));
					in.setAnimationListener(_listener);

					v.startAnimation(out);
				} catch (Exception e) {
					doException(e);
				}
			}
		}
	};

    private DoubleTapListener doubleTapHandler = new DoubleTapListener(){
		@Override
		public void onDoubleTap(final View v, final int position,
				final long rowId) {
			final OnListViewItemDoubleTapListener listener;
			try{
				if(mBean == null)
					return;
				if(mBean.get(position) == null)
					return;
				listener = mBean.get(position).getDoubleTapListener();
			} catch (Exception e) {
				doException(e);
				return;
			}
			if(listener != null){
				try {
					// Passes the bean's index rather than the adapter position, as the other
					// handlers do.
					listener.onDoubleTap(v, mBean.get(position).getIndex());
				} catch (Exception e) {
					doException(e);
				}
			}
		}};

	/**
	 * 全エントリをnullにしてからmBeanを破棄する
	 */
    public void clearBean(){
    	if(this.mBean != null){
    		// Nulls keys 0..size-1, then drops the map. After that getCount returns -1 and every
    		// handler and append method returns early.
    		for(int i=0;i<this.mBean.size();i++){
    			this.mBean.put(i, null);
    		}
    		this.mBean = null;
    	}
    }

}
