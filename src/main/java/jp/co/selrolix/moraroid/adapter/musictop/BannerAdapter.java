/*
 * Shows banner images in a RecyclerView that can loop. When mIsMultiple is set, the item count is
 * the banner count times MULTIPLIER, and both binding and clicks fold the adapter position back
 * with modulo mListCnt. The constructor fixes mListCnt from the list and an optional cap, and
 * onBindViewHolder loads the banner with Picasso at the given size. The click listener set in
 * ViewHolder passes the folded entry to bannerClick. bannerClick then opens a discography screen,
 * an external intent, an in-app web view or the package screen, depending on intentType, intentUrl
 * and apTargetBlank.
 */
package jp.co.selrolix.moraroid.adapter.musictop;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import jp.co.selrolix.moraroid.activity.search.Discography;
import jp.co.selrolix.moraroid.adapter.BaseRecyclerViewAdapter;
import jp.co.selrolix.moraroid.bean.PackageMoaiBean;
import jp.co.selrolix.moraroid.bean.PackageMoaiListBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moratouch.R;

/**
 * ミュージックトップバナーアダプタクラス.
 */
public class BannerAdapter extends BaseRecyclerViewAdapter {

	/**
	 * リストのセット
	 */
	private PackageMoaiListBean	mAdapterList = null;

	/**
	 * 疑似無限配列に使用する乗数
	 */
	private final static int MULTIPLIER = 1000000;

	/**
	 * リスト最大サイズ
	 */
	private int mListCnt = 0;

	/**
	 * バナー横サイズ
	 */
	private int mBannerWidth;

	/**
	 * バナー縦サイズ
	 */
	private int mBannerHeight;

	/**
	 * リストアイテムのレイアウトID
	 */
	private int mLayoutResId;

	/**
	 * リスト超えに対応するかのフラグ
	 */
	private boolean mIsMultiple;

	/**
	 * コンストラクタ
	 * @param a MoraActivityクラス
	 * @param adapterList バナーリスト
	 * @param listCnt リストサイズ
	 * @param layoutResId リストアイテムのレイアウトID
	 * @param isMultiple リスト超え実装するかのフラグ
	 * @param bannerWidth バナー横サイズ
	 * @param bannerHeight バナー縦サイズ
	 */
	public BannerAdapter(
			MoraActivity a, PackageMoaiListBean adapterList,
			int listCnt, int layoutResId, boolean isMultiple, int bannerWidth, int bannerHeight) {

		init(a);

		mBannerWidth 	= bannerWidth;
		mBannerHeight 	= bannerHeight;
		mAdapterList	= adapterList;
		// mListCnt stays 0 when the list or its array is null.
		if (mAdapterList != null && mAdapterList.packageList != null) {
			// A positive listCnt caps the count only when the array is longer: listCnt 3 with 8
			// banners gives 3, while listCnt 0 or 10 with 8 banners gives 8.
			if (listCnt > 0 && mAdapterList.packageList.length > listCnt) {
				mListCnt = listCnt;
			} else {
				mListCnt = mAdapterList.packageList.length;
			}
		}
		mLayoutResId = layoutResId;
		mIsMultiple = isMultiple;
	}

	/**
	 * ビューホルダー
	 */
	private class ViewHolder extends RecyclerView.ViewHolder {

		/**
		 * バナーイメージ
		 */
		ImageView mBannerImage;

		RelativeLayout mRootLayout;

		/**
		 * コンストラクタ
		 */
		private ViewHolder(View v) {
			
			super(v);

			mRootLayout	= (RelativeLayout)v.findViewById(R.id.RootLayout);

			mBannerImage = (ImageView)v.findViewById(R.id.BannerImage);

			// The listener is attached once per holder rather than on each bind, so it reads the
			// current position at click time instead of holding a bean.
			mRootLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v2) {

					// 位置が無限リストになっているのでリストサイズで畳み込む
					int adapterPos = getAdapterPosition();
					// NO_POSITION means the holder no longer maps to an item, for example during
					// removal or before layout, so the click is ignored.
					if (adapterPos == RecyclerView.NO_POSITION) {
						return;
					}
					// For example, with 5 banners, adapter position 12 gives entry 12 % 5 = 2.
					int po = adapterPos % mListCnt;
					PackageMoaiBean bean = mAdapterList.packageList[po];

					bannerClick(bean);
				}
			});

		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {

		// 配置するレイアウトを作成
		View v = LayoutInflater.from(parent.getContext())
								.inflate(mLayoutResId, parent, false);
		ViewHolder vh = new ViewHolder(v);
		
		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		
		final MoraActivity a = mWeakReferenceActivity.get();

		ViewHolder viewHolder = (ViewHolder)holder;

		String	url;

		// 位置が無限リストになっているのでリストサイズで畳み込む
		pos = pos % mListCnt;
		// pos was folded above; when mIsMultiple is false, pos is already below mListCnt and the
		// modulo leaves it unchanged.
		PackageMoaiBean bean = mAdapterList.packageList[pos];
		url = bean.imageUrl;

		// 画像が無い場合は表示中の画像を消す
		if (Util.isEmpty(url)) {
			// Cancelling first stops an earlier load for this recycled holder from placing its
			// image after the view has been cleared.
			Picasso.with(a.getApplicationContext()).cancelRequest(viewHolder.mBannerImage);
			viewHolder.mBannerImage.setImageDrawable(null);
			return;
		}

        // The image is resized to the banner width and height given to the constructor, with the
        // loading banner shown until it arrives.
        Picasso
        	.with(a.getApplicationContext())
        	.load(url)
        	.placeholder(R.drawable.nowloading_banner)
			.resize(mBannerWidth, mBannerHeight)
        	.into(viewHolder.mBannerImage);
        ;
        
        // Lets the ImageView fit its bounds to the drawable's aspect ratio.
        viewHolder.mBannerImage.setAdjustViewBounds(true);
	}
	
	@Override
	public int getItemCount() {
		
		// In looping mode, 5 banners give 5,000,000 items; the product fits in an int only while
		// mListCnt is at most 2147.
		if (mIsMultiple) {
			return (mListCnt * MULTIPLIER);
		} else {
			return mListCnt;
		}
    }

	private void bannerClick(PackageMoaiBean bean) {
		// The activity is read at click time; if it is gone, its first use throws and the catch
		// below logs it.
		final MoraActivity a = mWeakReferenceActivity.get();

		try {

			// A null intentType, or any value other than "1" or "0", does nothing.
			if (bean.intentType != null) {

				if ("1".equals(bean.intentType)) {				// URLによる遷移


					// 遷移先URLをチェック
					String url = bean.intentUrl;
					if (Util.isEmpty(url)) {
						return;
					}

					if (url.startsWith("mora://") || url.startsWith("market://")) {		// アプリ内スキーマ、マーケット

						// For the discography link, a cpid parameter is recorded as a conversion
						// first. Then artistid is passed as artistNo if present, otherwise
						// materialNo; a non-numeric value makes Integer.parseInt throw, the catch
						// logs it, and no screen opens.
						if (url.startsWith("mora:///discography")) {
							// cpidがあればコンバージョンを設定
							String cpid = Uri.parse(url).getQueryParameter("cpid");
							if (!Util.isEmpty(cpid)) {
								StaticInfo.setConversion(cpid);
							}

							Intent i = new Intent(a, Discography.class);
							String artistNo = Uri.parse(url).getQueryParameter("artistid");
							if (!Util.isEmpty(artistNo)) {
								i.putExtra("artistNo", Integer.parseInt(artistNo));
							} else {
								String materialNo = Uri.parse(url).getQueryParameter("materialNo");
								if (!Util.isEmpty(materialNo)) {
									i.putExtra("materialNo", Integer.parseInt(materialNo));
								}
							}
							a.startActivity(i);

						} else {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							if (!AndroidUtil.checkStartIntent(a.getApplicationContext(), i, 4)) {
								return;
							}
							a.startActivity(i);
						}


					} else if ("1".equals(bean.apTargetBlank)) {		// 外部ブラウザで開く
						// Any other scheme with apTargetBlank "1" goes to an ACTION_VIEW intent
						// after the same check; "0" opens MoraWebView instead, and any other value
						// does nothing.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						if (!AndroidUtil.checkStartIntent(a.getApplicationContext(), i, 1)) {
							return;
						}

						a.startActivity(i);
					} else if ("0".equals(bean.apTargetBlank)) {
						MoraWebView.start(a.getApplicationContext(), url);
					}
				} else if ("0".equals(bean.intentType)) {
					// intentType "0" ignores intentUrl and opens the package screen from
					// packageUrl and materialNo.
					goMusicPackage(bean.packageUrl, bean.materialNo);
				}
			}

		} catch (Exception e) {

			MLog.e(e.getMessage(), e);
		}
	}

}
