/*
 * Pairs a menu label with the click handler to run for that entry; both are set through the
 * two-argument constructor.
 */
package jp.co.selrolix.moraroid.bean;

import android.view.View;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

public class MoraDialogBean extends BaseResBean {

	private static final long serialVersionUID = 4943273624373150007L;

	private String mMenuText;
	public String getmMenuText() {
		return mMenuText;
	}
	public void setmMenuText(String mMenuText) {
		this.mMenuText = mMenuText;
	}

	/**
	 * Transient, so Java serialization skips it, and a deserialized copy holds null here.
	 */
	private transient View.OnClickListener mListener;
	public View.OnClickListener getmListener() {
		return mListener;
	}
	public void setmListener(View.OnClickListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * Always throws, so every instance must be built with a label and a listener.
	 */
	public MoraDialogBean ()
	{
		throw new IllegalArgumentException();
	}
	
	public MoraDialogBean (String menuText, View.OnClickListener listener)
	{
		mMenuText = menuText;
		mListener = listener;
	}
}
