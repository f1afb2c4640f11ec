/*
 * Holds the element count, layout ID and list-item listeners chosen when a list view layout is set
 * up. All values come in through one of two constructors and are read back through getters; the
 * class has no setters. The five-argument constructor leaves the flick and double-tap listeners
 * null, so callers of those getters must allow for null. The listener fields have package access,
 * so other classes in this package can read or replace them directly.
 */
package jp.co.selrolix.moraroid.widget;

import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.view.OnListViewItemDoubleTapListener;
import jp.co.selrolix.moraroid.view.OnListViewItemFlickListener;
import jp.co.selrolix.moraroid.view.OnListViewItemLongClickListener;

/**
 * ListViewLayout管理クラス
 */
public class ListViewLayoutManager
{
	/**
	 * 要素数
	 */
	private int mCount; 


	/**
	 * レイアウトID
	 */
	private int mId;

	/**
	 * ViewListener
	 */
	OnListViewGetViewListener mGetViewListener;
	/**
	 * ClickListener
	 */
	OnListViewItemClickListener mClickListener;
	/**
	 * LongClickListener
	 */
	OnListViewItemLongClickListener mLongClickListener;


	/**
	 * フリックリスナ
	 */
	OnListViewItemFlickListener mFlickListener;

	/**
	 * ダブルタップリスナ
	 */
	OnListViewItemDoubleTapListener mDoubleTapListener;

	/**
	 * 要素数取得
	 * @return 要素数
	 */
	public int getCount()
	{
		// Returns the count exactly as passed to the constructor; zero or negative values are not
		// rejected.
		return mCount;
	}

	/**
	 * レイアウトID取得
	 * @return レイアウトID
	 */
	public int getId()
	{
		return mId;
	}

	/**
	 * ViewListener取得
	 * @return mGetViewListener
	 */
	public OnListViewGetViewListener getViewListener()
	{
		return mGetViewListener;
	}

	/**
	 * ClickListener取得
	 * @return mClickListener
	 */
	public OnListViewItemClickListener getClickListener()
	{
		return mClickListener;
	}

	/**
	 * LongClickListener取得
	 * @return mLongClickListener
	 */
	public OnListViewItemLongClickListener getLongClickListener()
	{
		return mLongClickListener;
	}

	/**
	 * フリックリスナ取得
	 * 
	 * @return
	 */
	public OnListViewItemFlickListener getFlickListener()
	{
		// Null whenever the five-argument constructor was used, since it never assigns this field.
		return this.mFlickListener;
	}

	/**
	 * ダブルタップリスナ取得
	 * 
	 * @return
	 */
	public OnListViewItemDoubleTapListener getDoubleTapListener()
	{
		return this.mDoubleTapListener;
	}

	/**
	 * フリック、ダブルタップなし用コンストラクタ
	 * @param  count 要素数
	 * @param id レイアウトID
	 */
	public ListViewLayoutManager(final int count, final int id, final OnListViewGetViewListener getViewListener, final OnListViewItemClickListener viewClickListener, final OnListViewItemLongClickListener viewLongClickListener)
	{
		// Values are copied in without checks; the flick and double-tap fields keep their default
		// null.
		mCount = count;
		mId = id;
		mGetViewListener = getViewListener;
		mClickListener = viewClickListener;
		mLongClickListener = viewLongClickListener;
	}

	/**
	 * フリック、ダブルタップあり用コンストラクタ 
	 * @param  count 要素数
	 * @param id レイアウトID
	 */
	public ListViewLayoutManager(final int count, final int id, final OnListViewGetViewListener getViewListener, final OnListViewItemClickListener viewClickListener, final OnListViewItemLongClickListener viewLongClickListener, final OnListViewItemFlickListener flickListener, final OnListViewItemDoubleTapListener doubleTapListener)
	{
		// Same assignments as the five-argument constructor, plus the two gesture listeners, which
		// may still be passed as null.
		mCount = count;
		mId = id;
		mGetViewListener = getViewListener;
		mClickListener = viewClickListener;
		mLongClickListener = viewLongClickListener;
		mFlickListener = flickListener;
		mDoubleTapListener = doubleTapListener;
	}
}
