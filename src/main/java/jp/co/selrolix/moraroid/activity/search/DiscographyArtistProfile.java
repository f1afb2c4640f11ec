/*
 * Builds a one-row list layout for an artist profile, plus a dialog that shows the full profile.
 * The row shows either the artist's photo or a placeholder with the artist's name, and under it
 * the artist comment cut to two lines. createInstance stores the activity and the artist bean in
 * static fields, and Renderer, ClickHandler, LongClickHandler and showArtistIntroduceDialog all
 * read those fields, so it must run before the row is drawn or tapped. A tap opens a context menu
 * that offers the profile dialog or a bookmark, which is saved on a MoraThread. A long tap opens
 * the dialog directly when Property.isLongTabable() allows it.
 */
package jp.co.selrolix.moraroid.activity.search;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.selrolix.moraroid.activity.music.MusicAction;
import jp.co.selrolix.moraroid.adapter.ContentsMenuAdapter;
import jp.co.selrolix.moraroid.bean.ContentsMenuBean;
import jp.co.selrolix.moraroid.bean.meta.KeyWordArtistResBean;
import jp.co.selrolix.moraroid.bean.meta.StoreSearchArtistInfoBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.view.OnListViewItemLongClickListener;
import jp.co.selrolix.moraroid.widget.DialogManager;
import jp.co.selrolix.moraroid.widget.EditMaxLineText;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moraroid.widget.ProgressingJacketView;
import jp.co.selrolix.moratouch.R;

/**
 * アーティストプロフィール情報を表示します．
 * 
 */
public class DiscographyArtistProfile extends ListViewLayoutManager {

	/**
	 * Passed to EditMaxLineText as the marker for trimmed text. Because it contains HTML tags, the
	 * cached result is later rendered through Html.fromHtml rather than set as plain text.
	 */
	private static final String REPLACER = "<br><b>" + "…続きを読む" + "</b>";
	private static final int MAX_LINE = 2;
	// アーティストプロフィールダイアログ季節の横幅に対して高さの比
	private static final double WEB_LIST_SIZE_IMAGE_H_RATIO = 0.36d;

	/**
	 * Static, so the most recent createInstance call decides which activity every handler and the
	 * renderer use. Handlers read it with get() at the time they run.
	 */
	private static WeakReference<MoraActivity> mWeakReferenceActivity;
	private static StoreSearchArtistInfoBean mArtistInfo;
	/**
	 * Caches the two-line trimmed comment across renders. createInstance clears it when a non-null
	 * comment differs from mBeforeArtistComment.
	 */
	private static EditMaxLineText editMaxLineText = null;
	/**
	 * The comment text the cached trim was built from. It is compared in createInstance to decide
	 * whether the cache is stale.
	 */
	private static String mBeforeArtistComment;
	/**
	 * True when artistPagePhoto is non-empty. It selects both the row's rendering path and the
	 * dialog's image path.
	 */
	private static boolean isWebListSizeImage = false;
	/**
	 * Holds the dialog most recently built by showArtistIntroduceDialog. Each call replaces it.
	 */
	private static Dialog superdig = null;

	/**
	 * コンストラクタ
	 * 
	 * @param itemCount
	 * @param itemRowLayout
	 * @param renderer
	 * @param clickHandler
	 * @param longClickHandler
	 */
	private DiscographyArtistProfile(int itemCount, int itemRowLayout, OnListViewGetViewListener renderer,
			OnListViewItemClickListener clickHandler, OnListViewItemLongClickListener longClickHandler) {

		super(itemCount, itemRowLayout, renderer, clickHandler, longClickHandler);

	}

	/**
	 * ダイアログを取り出します.
	 * 
	 * @return
	 */
	public Dialog getDialog() {
		// Returns null until the profile dialog has been opened at least once.
		return superdig;
	}

	/**
	 * インスタンスを生成します
	 * 
	 * @param mgr
	 *            Activity
	 * @return DiscographyArtistProfile
	 */
	public static DiscographyArtistProfile createInstance(MoraActivity mgr, StoreSearchArtistInfoBean artistInfo) {

		mWeakReferenceActivity = new WeakReference<MoraActivity>(mgr);
		mArtistInfo = artistInfo;

		OnListViewGetViewListener renderer = new Renderer();
		OnListViewItemClickListener clickHandler = new ClickHandler();
		OnListViewItemLongClickListener longClickHandler = new LongClickHandler();

		// A null comment leaves the cache untouched. The renderer hides the comment in that case,
		// so the stale cache is not shown.
		if (artistInfo.artistComment != null && !artistInfo.artistComment.equals(mBeforeArtistComment)) {
			editMaxLineText = null;
		}
		// An empty photo string counts as no photo, the same as null.
		if (artistInfo.artistPagePhoto != null && artistInfo.artistPagePhoto.length() > 0) {
			isWebListSizeImage = true;
		} else {
			isWebListSizeImage = false;
		}
		// Both cases share one row layout; only Renderer's branch differs. The item count of 1
		// gives a single row.
		int resourceId = R.layout.discography_artist_content_title_weblist_image;
		DiscographyArtistProfile layout = new DiscographyArtistProfile(1, resourceId, renderer, clickHandler,
				longClickHandler);

		return layout;

	}

	/**
	 * 新規アーティスト写真用JacketViewをセットします
	 * 
	 * @param activity
	 * @param jacketView
	 * @param jacketText
	 * @param marginHeight
	 */
	private static void setJacketLayoutParams(MoraActivity activity, ProgressingJacketView jacketView,
			TextView jacketText, Float marginHeight) {

		// ディスプレイサイズ取得
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int displayW = display.getWidth();
		int displayH = display.getHeight();
		// Using the shorter side keeps the size the same in portrait and landscape.
		int displayShort = Math.min(displayW, displayH);

		// 画面の解像度取得
		float density = activity.getResources().getDisplayMetrics().density;

		// アーティストプロフィールダイアログサイズ（縦横比率不変)
		int jacketViewH = (int) ((double) displayShort * WEB_LIST_SIZE_IMAGE_H_RATIO);
		// Example: with a short side of 1080 and no margin, the height is (int)(1080 × 0.36) = 388
		// and the width is 1080. With a 20 dp margin at density 3, the compound -= truncates 388 −
		// 60.5 to 327, and the width becomes (int)(327 / 0.36) = 908, which keeps the same ratio.
		int jacketViewW = displayShort;
		if (marginHeight > 0f) {
			// マージン底辺値
			jacketViewH -= marginHeight * density + 0.5f;
			// 高さに合わせる
			jacketViewW = (int) (jacketViewH / WEB_LIST_SIZE_IMAGE_H_RATIO);
		}

		// jacketView サイズ設定
		ViewGroup.LayoutParams compCover = jacketView.getLayoutParams();

		// The text view gets exactly the same size as the image, so the name placeholder covers
		// the same area as the photo.
		compCover.width = jacketViewW;
		compCover.height = jacketViewH;
		jacketView.setLayoutParams(compCover);

		// jacketView text サイズ設定
		// TODO jacket_view_text のマージンを調整する
		ViewGroup.LayoutParams compCoverText = jacketText.getLayoutParams();
		compCoverText.width = jacketViewW;
		compCoverText.height = jacketViewH;
		jacketText.setLayoutParams(compCoverText);
	}

	private static void showArtistIntroduceDialog() {

		// Builds a new view and dialog on every call, so repeated taps create separate dialogs.
		MoraActivity activity = mWeakReferenceActivity.get();
		final View view = DialogManager.getNewCustomView(activity, R.layout.discography_dialog_weblist_image);
		superdig = DialogManager.getNewCustomDialog(activity, view);

		TextView titleview = (TextView) view.findViewById(R.id.Title);
		titleview.setText(mArtistInfo.artistName);

		TextView text = (TextView) view.findViewById(R.id.IntroduceMessage);
		ProgressingJacketView jacket = (ProgressingJacketView) view.findViewById(R.id.JackeView_Image);
		TextView jacketText = (TextView) view.findViewById(R.id.JackeView_text);

		text.setText(mArtistInfo.artistComment);
		// A null or whitespace-only comment hides the whole comment section, not just the text
		// view.
		if (mArtistInfo.artistComment == null || mArtistInfo.artistComment.trim().equals("")) {
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.discography_content_port);
			layout.setVisibility(View.GONE);
		}

		// 背景色設定
		jacket.setImgBgColor(Color.TRANSPARENT);
		// Both branches use a 20 dp margin. The photo branch loads the URL behind a now-printing
		// placeholder; the other branch shows a background image with the artist name over it.
		if (isWebListSizeImage) {
			// JacketViewのサイズ調整
			setJacketLayoutParams(activity, jacket, jacketText, 20f);
			jacket.setNowLoadingImgId(R.drawable.jacket_artist_nowprinting);
			jacket.setImageFrom(Uri.parse(mArtistInfo.artistPagePhoto));
		} else {
			// JacketViewのサイズ調整
			setJacketLayoutParams(activity, jacket, jacketText, 20f);
			jacket.setBackgroundResource(R.drawable.jacket_artist_back);
			jacketText.setText(mArtistInfo.artistName);
		}

		// 閉じるボタン
		Button CloseButton = (Button) view.findViewById(R.id.JacketView_Close);
		CloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the dialog stored in superdig, which is the one this button belongs to,
				// because the field is set just before show().
				superdig.cancel();
			}
		});
		superdig.show();
		Util.L("---- content layout artist superdig : " + superdig);

	}

	private static class LongClickHandler extends OnListViewItemLongClickListener {
		@Override
		public void onViewLongClick(Context context, int position, View convertView, ViewGroup parent)
				throws Exception {
			// The long tap does nothing unless long taps are enabled in Property.
			if (Property.isLongTabable()) {
				showArtistIntroduceDialog();
			}
		}

	}

	private static class ClickHandler extends OnListViewItemClickListener {

		@Override
		public void onViewClick(Context context, int position, View convertView, ViewGroup parent) throws Exception {

			// コンテキストメニュー
			try {
				// Captured as final so the menu listeners and the bookmark thread callbacks below
				// can reach the activity.
				final MoraActivity activity = mWeakReferenceActivity.get();

				final ArrayList<ContentsMenuBean> contentsMenuList = new ArrayList<ContentsMenuBean>();
				// ダイアログメニューリスト
				contentsMenuList.add(new ContentsMenuBean(R.string.DIALOG_BTN_STR_SHOW_PROFILE,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showArtistIntroduceDialog();

							}
						}));
				// ブックマーク登録
				contentsMenuList.add(new ContentsMenuBean(R.string.DIALOG_BTN_STR_BOOKMARK_ADD,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								DialogManager.closeBeanDialog();
								try {
									DialogManager.closeBeanDialog();
									// Copies the number, comment, name and kana name from the
									// artist bean into the bean used by the bookmark call.
									final KeyWordArtistResBean keyWordArtistResBean = new KeyWordArtistResBean();
									keyWordArtistResBean.artistNo = mArtistInfo.artistNo;
									keyWordArtistResBean.artistComment = mArtistInfo.artistComment;
									keyWordArtistResBean.artistName = mArtistInfo.artistName;
									keyWordArtistResBean.artistNameKana = mArtistInfo.artistNameKana;

									MoraThread insertBokmarkThread = new MoraThread(activity);
									insertBokmarkThread.setWaittingTitle(activity
											.getString(R.string.COMMON_STR_PROGRESSING_PROCESS));
									insertBokmarkThread.start(new MoraThreadListener() {

										@Override
										public Object run() throws Exception {
											// Runs on the MoraThread's worker and returns null
											// when the insert finishes without throwing.
											new MusicAction().insertBookmarkForArtist(keyWordArtistResBean, 5);
											return null;
										}

										@Override
										public void finishSyncMainThread(Object userData) throws Exception {
											// A null userData is treated as success and shows a
											// toast. A MAPFException is passed to the activity's
											// error handling unless the activity is finishing. Any
											// other value is ignored.
											if (userData == null) {
												Toast.makeText(StaticInfo.getBaseContext(),
														R.string.COMMON_STR_DONE_ADD_BOOKMARK, Toast.LENGTH_LONG)
														.show();
											} else if (userData instanceof MAPFException) {
												if (activity.isFinishing()) {
													return;
												} else {
													activity.doException((MAPFException) userData);
												}
											}
										}

									});
								} catch (Exception e) {
									MLog.e("add bookmark error:" + e.getMessage(), e, new Object[0]);
								}
							}
						}));

				ContentsMenuAdapter contentsMenuAdapter = new ContentsMenuAdapter(contentsMenuList, activity);
				// Anchors the menu to the tapped row view.
				activity.showmContentsMenu(contentsMenuAdapter, convertView);

			} catch (Exception e) {
				MLog.e("contentsMenu.OnClick error", e, new Object[0]);
			}
		}
	}

	private static class Renderer extends OnListViewGetViewListener {

		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			// アーティスト写真の有無で表示処理を切り替え
			if (isWebListSizeImage) {
				onGetViewArtistPagePhoto(context, position, convertView, parent);
			} else {
				onGetViewNoArtistPagePhoto(context, position, convertView, parent);
			}

			// 紹介文
			final TextView introduceText = (TextView) convertView.findViewById(R.id.ArtistComment);

			// 最大行数に収めて続きマークを付ける
			if (mArtistInfo.artistComment != null && mArtistInfo.artistComment.length() >= 1) {
				try {
					// The first render for a given comment sets the raw text on the TextView and
					// trims it to MAX_LINE lines there. Later renders skip that step and reuse the
					// cached HTML result.
					if (editMaxLineText == null) {
						mBeforeArtistComment = mArtistInfo.artistComment;

						introduceText.setText(mArtistInfo.artistComment);
						editMaxLineText = new EditMaxLineText(introduceText, MAX_LINE, REPLACER);
						editMaxLineText.editMaxLine();
					} else {
						introduceText.setText(Html.fromHtml(editMaxLineText.getmEditResultText()));
					}
				} catch (Exception e) {
					// 例外発生
					MLog.e("EditMaxLineText error:" + e.getMessage());
				}

			} else {
				// The comment view is hidden when there is no comment, but it still gets the
				// highlight color below.
				introduceText.setVisibility(View.GONE);
			}

			// ハイライト文字色設定
			MoraActivity activity = mWeakReferenceActivity.get();
			activity.setText2Color(introduceText);

			return convertView;
		}

		private View onGetViewNoArtistPagePhoto(Context context, int position, View convertView, ViewGroup parent)
				throws Exception {
			// Only the no-photo path sets the parent's background color.
			MoraActivity activity = mWeakReferenceActivity.get();
			// 背景色設定
			activity.setBGColor(parent);

			final ProgressingJacketView jacket = (ProgressingJacketView) convertView.findViewById(R.id.CoverArt);
			final TextView jacketText = (TextView) convertView.findViewById(R.id.CoverArt_text);

			// A zero margin gives the full short-side width with the fixed height ratio.
			setJacketLayoutParams(activity, jacket, jacketText, 0f);

			jacket.setImgBgColor(Color.TRANSPARENT);
			jacket.setBackgroundResource(R.drawable.jacket_artist_back);
			jacketText.setText(mArtistInfo.artistName);
			return convertView;
		}

		private View onGetViewArtistPagePhoto(Context context, int position, View convertView, ViewGroup parent)
				throws Exception {

			final MoraActivity activity = mWeakReferenceActivity.get();

			final ProgressingJacketView jacket = (ProgressingJacketView) convertView.findViewById(R.id.CoverArt);
			final TextView jacketText = (TextView) convertView.findViewById(R.id.CoverArt_text);

			// 新規アーティスト写真用JacketViewをセットします
			setJacketLayoutParams(activity, jacket, jacketText, 0f);

			jacket.setImgBgColor(Color.TRANSPARENT);
			jacket.setNowLoadingImgId(R.drawable.jacket_artist_nowprinting);
			// The photo is loaded from the URL with a now-printing image shown first, matching the
			// dialog's photo branch.
			jacket.setImageFrom(Uri.parse(mArtistInfo.artistPagePhoto));

			return convertView;
		}
	}
}
