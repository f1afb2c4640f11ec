/*
 * Holds the per-item settings for one list view adapter entry: a layout ID, an index, a view, up
 * to five listener callbacks and a show-once flag. Both constructors fill the fields by calling
 * the public setters in turn. Values are stored as given, with no null or range checks, and every
 * getter returns the stored value directly. The six-argument constructor leaves the flick and
 * double-tap listeners null, so code that reads them must handle null.
 */
package jp.co.selrolix.moraroid.widget;

import android.view.View;

import java.io.Serializable;

import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.view.OnListViewItemDoubleTapListener;
import jp.co.selrolix.moraroid.view.OnListViewItemFlickListener;
import jp.co.selrolix.moraroid.view.OnListViewItemLongClickListener;

/**
 * リストビューアダプター用Bean
 */
public class ListViewAdapterBean implements Serializable
{
	/**
	 * Fixed version ID, so Java serialization treats saved instances as compatible with this class
	 * until the value is changed.
	 */
	private static final long serialVersionUID = 6733868898775582310L;
	
	/**
	 * レイアウトID
	 */
	private int mLayoutId;

	/**
	 * インデックス
	 */
	private int mIndex;

	/**
	 * ビュー
	 */
	private View mView;

	/**
	 * ビュー生成リスナ
	 */
	private OnListViewGetViewListener mGetViewListener;

	/**
	 * ビュー単押リスナ
	 */
	private OnListViewItemClickListener mViewClickListener;

	/**
	 * ビュー長押リスナ
	 */
	private OnListViewItemLongClickListener mViewLongClickListener;

	/**
	 * 1度のみ表示か否か
	 */
	private boolean mShowOnce;

	/**
	 * フリックリスナ
	 */
	private OnListViewItemFlickListener mFlickListener;
	/**
	 * ダブルタップリスナ
	 */
	private OnListViewItemDoubleTapListener mDoubleTapListener;

	/**
	 * レイアウトID設定
	 * 
	 * @param layoutId
	 */
	public void setLayoutId(final int layoutId)
	{
		// No check is made here; any ID passed, including 0, is kept and returned by getLayoutId.
		this.mLayoutId = layoutId;
	}

	/**
	 * レイアウトID取得
	 * 
	 * @return
	 */
	public int getLayoutId()
	{
		return this.mLayoutId;
	}

	/**
	 * インデックス設定
	 * 
	 * @param index
	 */
	public void setIndex(final int index)
	{
		// The index is kept as given with no bounds check, so getIndex returns a negative or
		// out-of-range value unchanged.
		this.mIndex = index;
	}

	/**
	 * インデックス取得
	 * 
	 * @return
	 */
	public int getIndex()
	{
		return this.mIndex;
	}

	/**
	 * ビュー設定
	 * 
	 * @param view
	 */
	public void setView(final View view)
	{
		// Only the reference is stored; passing null clears the view, and getView then returns
		// null.
		this.mView = view;
	}

	/**
	 * ビュー取得
	 * 
	 * @return
	 */
	public View getView()
	{
		return this.mView;
	}

	/**
	 * ビュー生成リスナ設定
	 * 
	 * @param getViewListener
	 */
	public void setGetViewListener(final OnListViewGetViewListener getViewListener)
	{
		this.mGetViewListener = getViewListener;
	}

	/**
	 * ビュー生成リスナ取得
	 * 
	 * @return
	 */
	public OnListViewGetViewListener getGetViewListener()
	{
		return this.mGetViewListener;
	}

	/**
	 * ビュー単押リスナ設定
	 * 
	 * @param viewClickListener
	 */
	public void setViewClickListener(final OnListViewItemClickListener viewClickListener)
	{
		this.mViewClickListener = viewClickListener;
	}

	/**
	 * ビュー単押リスナ取得
	 * 
	 * @return
	 */
	public OnListViewItemClickListener getViewClickListener()
	{
		return this.mViewClickListener;
	}

	/**
	 * ビュー長押リスナ設定
	 * 
	 * @param viewLongClickListener
	 */
	public void setViewLongClickListener(final OnListViewItemLongClickListener viewLongClickListener)
	{
		this.mViewLongClickListener = viewLongClickListener;
	}

	/**
	 * ビュー長押リスナ取得
	 * 
	 * @return
	 */
	public OnListViewItemLongClickListener getViewLongClickListener()
	{
		return this.mViewLongClickListener;
	}

	/**
	 * 1度のみ表示設定
	 * 
	 * @param showOnce
	 */
	public void setShowOnce(final boolean showOnce)
	{
		// This setter is the only way to turn the flag on, since both constructors set it to
		// false.
		this.mShowOnce = showOnce;
	}

	/**
	 * 1度のみ表示取得
	 * 
	 * @return
	 */
	public boolean getShowOnce()
	{
		return this.mShowOnce;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param layoutId
	 * @param index
	 * @param view
	 * @param getViewListener
	 * @param viewClickListener
	 * @param viewLongClickListener
	 */
	public ListViewAdapterBean(final int layoutId, final int index, final View view, final OnListViewGetViewListener getViewListener, final OnListViewItemClickListener viewClickListener, final OnListViewItemLongClickListener viewLongClickListener)
	{
		// Each field is filled through its setter rather than directly, so a subclass override of
		// a setter also runs here.
		this.setLayoutId(layoutId);
		this.setIndex(index);
		this.setView(view);
		this.setGetViewListener(getViewListener);
		this.setViewClickListener(viewClickListener);
		this.setViewLongClickListener(viewLongClickListener);
		// Show-once always starts false; callers that want it must call setShowOnce(true) after
		// construction.
		this.setShowOnce(false);
	}

	/**
	 * コンストラクタ(フリック・ダブルタップ有)
	 * 
	 * @param layoutId
	 * @param index
	 * @param view
	 * @param getViewListener
	 * @param viewClickListener
	 * @param viewLongClickListener
	 * @param flickListener
	 * @param doubleTapListener
	 */
	public ListViewAdapterBean(final int layoutId, final int index, final View view, final OnListViewGetViewListener getViewListener, final OnListViewItemClickListener viewClickListener, final OnListViewItemLongClickListener viewLongClickListener, OnListViewItemFlickListener flickListener, OnListViewItemDoubleTapListener doubleTapListener)
	{
		// Same steps as the six-argument constructor, plus the flick and double-tap listeners,
		// either of which may be null.
		this.setLayoutId(layoutId);
		this.setIndex(index);
		this.setView(view);
		this.setGetViewListener(getViewListener);
		this.setViewClickListener(viewClickListener);
		this.setViewLongClickListener(viewLongClickListener);
		this.setFlickListener(flickListener);
		this.setDoubleTapListener(doubleTapListener);
		// The flag is reset here too, so beans from either constructor start with it off.
		this.setShowOnce(false);
	}

	/**
	 * フリックリスナ設定
	 * 
	 * @param flickListener
	 */
	public void setFlickListener(OnListViewItemFlickListener flickListener)
	{
		// Can be called after either constructor to add or replace the flick listener; null
		// removes it.
		this.mFlickListener = flickListener;
	}

	/**
	 * フリックリスナ取得
	 * 
	 * @return
	 */
	public OnListViewItemFlickListener getFlickListener()
	{
		return this.mFlickListener;
	}

	/**
	 * ダブルタップリスナ設定
	 * 
	 * @param doubleTapListener
	 */
	public void setDoubleTapListener(OnListViewItemDoubleTapListener doubleTapListener)
	{
		this.mDoubleTapListener = doubleTapListener;
	}

	/**
	 * ダブルタップリスナ取得
	 * 
	 * @return
	 */
	public OnListViewItemDoubleTapListener getDoubleTapListener()
	{
		// Returns null when the bean came from the six-argument constructor and
		// setDoubleTapListener was never called.
		return this.mDoubleTapListener;
	}
}
