/*
 * A View subclass marked Serializable that adds no behaviour: its constructor hands the context to
 * View and also keeps it in a private field.
 */
package jp.co.selrolix.moraroid.view;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

/**
 * リストビューを使う為にViewを継承して作成したクラス
 */
public class ListViewAdapterBaseView extends View implements Serializable {

	private static final long serialVersionUID = -7068174846899344266L;
	private Context mCtx;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 *            コンテキスト
	 */
	public ListViewAdapterBaseView(final Context context) {
		super(context);
		mCtx = context;
	}

}
