package jp.co.selrolix.moraroid.activity.music.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moraroid.bean.NewReleaseBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraFragment;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.view.OnListViewItemDoubleTapListener;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moraroid.widget.MoraSwipeRefreshLayout;
import jp.co.selrolix.moraroid.widget.ProgressingJacketView;
import jp.co.selrolix.moratouch.R;

public class NewReleaseFragment extends MoraFragment implements SwipeRefreshLayout.OnRefreshListener {

	// 表示開始日
	public static final String ARG_DISP_START_DATE = "DISP_START_DATE";

	// 取得データ
	public static final String ARG_DATA_LIST = "ARG_DATA_LIST";

	private ListView mListView;
	/**
	 * Holds the adapter's sections; setListView rebuilds it from scratch on each call.
	 */
	private ArrayList<ListViewLayoutManager> mListViewLayouts = new ArrayList<ListViewLayoutManager>();
	private ListViewAdapter mListViewAdapter;
	/**
	 * Replaced in onActivityCreated by the argument list, which is null when the argument key is
	 * absent; every listener guards against null or empty.
	 */
	private ArrayList<NewReleaseBean> mNewReleaseList = new ArrayList<NewReleaseBean>();

	@Override
	public void onRefresh() {
		MoraActivity act = (MoraActivity)getActivity();
		// Refresh is delegated entirely to the activity's forceRecreate, so fresh data has to come
		// from the rebuilt screen.
		act.forceRecreate();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.new_release_tab_fragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This has to run before setListView, because the section sizes and all three listeners
		// read mNewReleaseList.
		mNewReleaseList = (ArrayList<NewReleaseBean>) getArguments().getSerializable(ARG_DATA_LIST);
		View rootView = getView();
		mListView = (ListView)rootView.findViewById(R.id.NewRelease_ListView);
		setListView();

		// 引っ張って更新のレイアウト
		MoraSwipeRefreshLayout swipe = (MoraSwipeRefreshLayout)rootView.findViewById(R.id.swipe_layout);
		swipe.setProgressBackgroundColor(R.color.swipe_refresh_bg);
		swipe.setColorSchemeResources(R.color.swipe_refresh_color1, R.color.swipe_refresh_color2,
										R.color.swipe_refresh_color3, R.color.swipe_refresh_color4);
		// A pull gesture on this layout calls onRefresh above.
		swipe.setOnRefreshListener(this);
	}

	private void setListView() {
		MoraActivity act = (MoraActivity)getActivity();
		// Clearing first stops a repeated call from appending duplicate sections.
		mListViewLayouts.clear();
		if(mNewReleaseList != null && mNewReleaseList.size() > 0) {
			mListViewLayouts.add(new ListViewLayoutManager(mNewReleaseList.size(), R.layout.new_release_content_list, contentView, contentClick, null, null, doubleTapListener));
			mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.common_copyright, act.copyrightContentView, null, null));
		} else {
			mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.common_notify, itemViewListenerNoData, null, null));
		}
		mListViewAdapter = new ListViewAdapter(mListView, act, mListViewLayouts);
		mListView.setAdapter(mListViewAdapter);
		act.setBGColor(mListView);

		// A cache color hint of 0 is transparent, so the list doesn't paint a solid color over the
		// background set by setBGColor while scrolling.
		mListView.setCacheColorHint(0);
	}

	// リスト項目（対象なし）のビュー
	private OnListViewGetViewListener itemViewListenerNoData = new OnListViewGetViewListener(){
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			MoraActivity act = (MoraActivity)getActivity();

			TextView viewText = (TextView)convertView.findViewById(R.id.viewText);
			// メッセージセット
			viewText.setText(R.string.ERR_MSG_NOT_HAVE_NEW_RELEASE);
			act.setText2Color(viewText);

			// Making the notice row itself clickable lets it consume touches instead of behaving
			// like a selectable list item.
			convertView.setClickable(true);
			convertView.setLongClickable(true);
			convertView.setFocusable(true);

			return convertView;
		}
	};

	// リスト項目のビュー
	private OnListViewGetViewListener contentView = new OnListViewGetViewListener(){
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {

			MoraActivity act = (MoraActivity)getActivity();

			// 新着･おすすめ、情報無しの場合は処理しない
			if(mNewReleaseList == null || mNewReleaseList.size() == 0) {
				// Returns the view unchanged when there is no data, so a content row never indexes
				// an empty list.
				return convertView;
			}

			NewReleaseBean bean = mNewReleaseList.get(position);

			// 画像ダウンロード
			if(bean.listimage != null) {
				// The density-dependent resolution is appended to packageUrl to form the image
				// URI, and caching is turned off for these jackets.
				String resolution = AndroidUtil.getResolutionListImage(bean, AndroidUtil.getDisplayDensity(context));
				ProgressingJacketView imgView = (ProgressingJacketView)convertView.findViewById(R.id.CoverArt);
				imgView.setIsCache(false);
				imgView.setImageFrom(Uri.parse(bean.packageUrl + resolution));
			}

			// ファイルタイプ
			act.setTypeBarIcon((ImageView)convertView.findViewById(R.id.TypeIcon), bean.mediaFormatNo);

			// メディア情報
			String mediaFormatText = "";
			// Only media types 6 to 10 get a format label; for example, 8 shows the FLAC string,
			// while any other value leaves the text empty.
			switch(bean.mediaType) {
			case 6:
				mediaFormatText = getString(R.string.NEW_RELEASE_MEDIA_FORMAT_TEXT_TYPE_AAC);
				break;
			case 7:
				mediaFormatText = getString(R.string.NEW_RELEASE_MEDIA_FORMAT_TEXT_TYPE_AVC);
				break;
			case 8:
				mediaFormatText = getString(R.string.NEW_RELEASE_MEDIA_FORMAT_TEXT_TYPE_FLAC);
				break;
			case 9:
				mediaFormatText = getString(R.string.NEW_RELEASE_MEDIA_FORMAT_TEXT_TYPE_DSD_DSF);
				break;
			case 10:
				mediaFormatText = getString(R.string.NEW_RELEASE_MEDIA_FORMAT_TEXT_TYPE_DSD_DFF);
				break;
			default:
				break;
			}
			((TextView)convertView.findViewById(R.id.MediaFormatText)).setText(mediaFormatText);

			// タイトル、アーティスト名
			((TextView)convertView.findViewById(R.id.Title)).setText(bean.title);
			((TextView)convertView.findViewById(R.id.Artist)).setText(bean.artistName);

			// 発売日
			((TextView)convertView.findViewById(R.id.ReleaseDate)).setText(getString(R.string.COMMON_STR_START_DATE) + " " + bean.dispStartDate);

			// NEW
			if(Util.isDateNew(bean.dispStartDate, 14)) {
				((ImageView)convertView.findViewById(R.id.NewIcon)).setVisibility(View.VISIBLE);
			}

			// 詳細
			((ImageView)convertView.findViewById(R.id.NextPage)).setVisibility(View.VISIBLE);

			// コメント
			if(bean.materialType.equals("0") && bean.packageComment != null) {
				((TextView)convertView.findViewById(R.id.ReviewCount)).setText(bean.packageComment);
			} else {
				((TextView)convertView.findViewById(R.id.ReviewCount)).setVisibility(View.GONE);
			}

			// Theme text colors are applied after the texts are set: primary for the title and
			// artist, secondary for the rest.
			act.setText1Color(convertView.findViewById(R.id.Title));
			act.setText1Color(convertView.findViewById(R.id.Artist));
			act.setText2Color(convertView.findViewById(R.id.ReleaseDate));
			act.setText2Color(convertView.findViewById(R.id.MediaFormatText));
			act.setText2Color(convertView.findViewById(R.id.ReviewCount));

			return convertView;
		}
	};

	// 詳細画面へ
	private OnListViewItemClickListener contentClick =  new OnListViewItemClickListener(){
		// A single tap opens the package screen for the item at this position.
		public void onViewClick(Context context, int position, View convertView,
				ViewGroup parent) throws Exception {
			MoraActivity act = (MoraActivity)getActivity();
			// 新着･おすすめ、情報無しの場合は処理しない
			if(mNewReleaseList == null || mNewReleaseList.size() == 0) {
				return;
			}
			// どのアイテムが選択されたかを取得
			NewReleaseBean bean = mNewReleaseList.get(position);
			// MusicPackage receives the item through the "packageurl" and "materialno" extras.
			Intent intent = new Intent(act, MusicPackage.class);
			intent.putExtra("packageurl",bean.packageUrl);
			intent.putExtra("materialno",bean.materialNo);
			startActivity(intent);
		}
	};

//ダブルタップの動作
	private OnListViewItemDoubleTapListener doubleTapListener =  new OnListViewItemDoubleTapListener(){
		// A double tap repeats the single-tap navigation, with the same guard and the same extras.
		public void onDoubleTap(View convertView, int position) throws Exception {
			MoraActivity act = (MoraActivity)getActivity();

			// 新着･おすすめ、情報無しの場合は処理しない
			if(mNewReleaseList == null || mNewReleaseList.size() == 0) {
				return;
			}
			// どのアイテムが選択されたかを取得
			NewReleaseBean bean = mNewReleaseList.get(position);

			Intent intent = new Intent(act, MusicPackage.class);
			intent.putExtra("packageurl",bean.packageUrl);
			intent.putExtra("materialno",bean.materialNo);
			startActivity(intent);

		}
	};
}
