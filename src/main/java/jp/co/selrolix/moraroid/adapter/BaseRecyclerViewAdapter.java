/*
 * Shared base for the app's RecyclerView adapters. It defines two common view-type codes, four
 * inner view holders that wrap a root view, a progress bar or a text line, and two navigation
 * helpers. Subclasses call init with the activity first. goMusicPackage and goPurchase then read
 * the activity back from the weak reference, so both depend on init having run.
 */
package jp.co.selrolix.moraroid.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.util.Purchase;
import jp.co.selrolix.moratouch.R;

public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	/**
	 * 空表示
	 * VIEW_TYPE
	 * */
	protected static final int ITEM_VIEW_TYPE_EMPTY = 1;
	/**
	 * リスト共通
	 * VIEW_TYPE
	 * */
	protected static final int ITEM_VIEW_TYPE_LIST = 2;
	
	/**
	 * Weak so the adapter does not keep the activity alive; only init sets it.
	 */
	protected WeakReference<MoraActivity> mWeakReferenceActivity;
	
	/**
	 * These holders are inner classes, so each one keeps a reference to the adapter instance that
	 * created it.
	 */
	public class ViewHolderEmpty extends RecyclerView.ViewHolder {
		
		public ViewHolderEmpty(View itemView) {
			super(itemView);
		}
		
	}
	
	public class ViewHolderRootLayout extends RecyclerView.ViewHolder {
		public View mRootLayout;
		
		public ViewHolderRootLayout(View itemView) {
			super(itemView);
			mRootLayout = itemView;
		}
	}
	
	public class ViewHolderProgress extends RecyclerView.ViewHolder {
		public ProgressBar mProgressBar;
		
		public ViewHolderProgress(View itemView) {
			super(itemView);
			// The progress bar is looked up once here, so binding does not search the layout
			// again.
			mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
		}
	}
	
	public class ViewHolderNotify extends RecyclerView.ViewHolder {
		public TextView mViewText;
		
		public ViewHolderNotify(View itemView) {
			super(itemView);
			mViewText = (TextView) itemView.findViewById(R.id.viewText);
		}
	}
	
	protected void init(MoraActivity MoraActivity) {
		mWeakReferenceActivity = new WeakReference<MoraActivity>(MoraActivity);
	}
	
	/**
	 * パッケージ画面へ遷移
	 *
	 * @param packageUrl
	 * @param materialNo
	 */
	protected void goMusicPackage(String packageUrl, int materialNo) {
		MoraActivity MoraActivity = mWeakReferenceActivity.get();
		Intent intent = new Intent(MoraActivity, MusicPackage.class);
		// The URL and material number travel to the package screen under the extra keys
		// "packageurl" and "materialno".
		intent.putExtra("packageurl", packageUrl);
		intent.putExtra("materialno", materialNo);
		MoraActivity.startActivity(intent);
	}
	
	/**
	 * 購入処理を実行
	 *
	 * @param packageUrl  パッケージURL
	 * @param materialNo マテリアルNo
	 */
	protected void goPurchase(String packageUrl, int materialNo) {
		MoraActivity MoraActivity = mWeakReferenceActivity.get();
		//購入・DL処理を行う
		PurchaseBean mPurchaseBean = new PurchaseBean(
				packageUrl,   //packageメタデータURL
				materialNo //マテリアルNo
		);
		// The bean carries only the URL and the material number; the purchase task gets null as
		// its third argument and is started with true.
		new Purchase(MoraActivity, mPurchaseBean, null).execute(true);
	}
}
