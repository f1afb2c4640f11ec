/*
 * Shows notices one per page in a ViewPager with a title tab header, opening at the index passed
 * in the intent, and marks each shown notice as read. threadOnCreate creates the MusicAction and
 * loads the list from TableNotice; threadFinishListener reads the intent extras, wires one adapter
 * to both the pager and MoraViewPagerHeader, and marks the start page read. The inner adapter
 * inflates a page per notice and a tab per title, and its page-selected callback routes to
 * InfoAlreadyRead. InfoAlreadyRead sets the flag in memory, updates it through MusicAction, and
 * passes the notice id to InfoAlreadyReadWorker through WorkManager on Android 11 and later, or to
 * InfoAlreadyReadIntentService on older versions.
 */
package jp.co.selrolix.moraroid.activity.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import jp.co.selrolix.moraroid.activity.music.MusicAction;
import jp.co.selrolix.moraroid.bean.NoticeBean;
import jp.co.selrolix.moraroid.bean.NoticeListBean;
import jp.co.selrolix.moraroid.core.MoraViewPagerAdapterBase;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.db.TableNotice;
import jp.co.selrolix.moraroid.intentservice.InfoAlreadyReadIntentService;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.ColorSetting;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.widget.MoraViewPagerHeader;
import jp.co.selrolix.moraroid.worker.InfoAlreadyReadWorker;
import jp.co.selrolix.moratouch.R;

public class NoticeViewText extends ThreadActivity{

	// タイトル一覧画面から、内容画面へ飛ぶ場合に用いる
	public static final String NOTICE_POSITION = "NOTICEPOSITION";
	// どの画面から遷移してきたか
	public static final String FROM_ACTIVITY_TAG = "FROM_ACTIVITY_TAG";
	// どの画面から遷移してきたかの定数
	public static final int FROM_ACTIVITY_MusicTop = 1;

	/**
	 * Set from the FROM_ACTIVITY_TAG extra, 0 when the extra is absent.
	 */
	private int fromActivity = 0;

	private MusicAction action = null;

	/**
	 * Shared by the page count, the pages, the tabs and InfoAlreadyRead. It must be loaded before
	 * the adapter is attached, because getCount reads it right away.
	 */
	private NoticeListBean noticeListBean = null;

	private ViewPager viewPager = null;
	private NoticeViewPagerAdapter adapter = null;
	private MoraViewPagerHeader viewPagerHeader;


	/**
	 * Created once and reused on older Android versions; each call only replaces its NOTICE_SEQ
	 * extra.
	 */
	private Intent infoAlreadyReadIntentService = null;

	@Override
	protected void menuSelectHome() {
		goBack();
	}

	private void goBack() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back events other than ACTION_DOWN leave the switch and go to the parent handler.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				goBack();
				// 本来のバックキー処理を無視するため、falseを返す
				return false;
			}
		}
		// 上記以外のキーは、親クラスでの処理に従う。
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void threadOnCreateInit() throws Exception {
		// 背景色設定
		colorId = 3;
		setContentView(R.layout.menu_notice_view_text);
		// ActionBar
		setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));
		showActionBar();
		setToolBarTitle(getTitle().toString());
		setBackToolBar();


	}

	@Override
	public void threadOnCreate() throws Exception {
		StaticInfo.updateLastHttpAccessTime();

		action = new MusicAction();
		noticeListBean =  TableNotice.select();
		Property.setNeedNoticeFlag(false);
	}

	@Override
	public void threadFinishListener() throws Exception {

		// Both extras default to 0, so a missing position opens the first notice.
		int noticePosition = this.getIntent().getIntExtra(NoticeViewText.NOTICE_POSITION, 0);
		fromActivity = this.getIntent().getIntExtra(FROM_ACTIVITY_TAG, 0);

		adapter = new NoticeViewPagerAdapter(this);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPagerHeader = (MoraViewPagerHeader) findViewById(R.id.viewpager_header);
		// Keeps up to five pages on each side of the current one alive, so nearby pages are not
		// inflated again on every swipe.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setPageMargin(5);
		viewPager.setAdapter(adapter);
		viewPagerHeader.setAdapter(adapter);
		viewPager.setOnPageChangeListener(viewPagerHeader);
		viewPager.setCurrentItem(noticePosition);
        // Called directly because ViewPager does not report a selection when the item is already
        // current, for example index 0 on a new pager.
        viewPagerHeader.onPageSelected(noticePosition);
        viewPagerHeader.setmBottomBarColor(ContextCompat.getColor(getApplicationContext(), R.color.mora_blue));
        viewPagerHeader.setmTextColor(ColorSetting.getTitleTextColor(colorId));

        viewPagerHeader.setmBottomLineColor(ColorSetting.getBgColor(colorId));
        // The start page is marked read here. Repeat calls for the same page do nothing, because
        // InfoAlreadyRead skips notices already flagged.
        InfoAlreadyRead(noticePosition);
	}

    @Override
    public void customOnResume() throws Exception {
    	super.customOnResume();
		setTitleBgColor(R.id.viewpager_header_linearLayout);
		ColorSetting.getTitleTextColor(colorId);
    }

	public class NoticeViewPagerAdapter extends MoraViewPagerAdapterBase{

		protected Activity activity;

		public NoticeViewPagerAdapter(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// The page count is the number of stored notices; pages and tabs index the same array
			// by position.
			return noticeListBean.noticelist.length;
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			LayoutInflater inflator = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent; it is added to the pager at the end of this method.
			final View view = inflator.inflate(R.layout.menu_notice_view_text_pager, null);
			try {
				final NoticeBean noticeBean = noticeListBean.noticelist[position];
				view.setTag(noticeListBean.noticelist[position]);
				setBGColor((ScrollView)view.findViewById(R.id.BG));
				setText1Color(((TextView)view.findViewById(R.id.Title)));
				setText1Color(((TextView)view.findViewById(R.id.Date)));
				setText2Color(((TextView)view.findViewById(R.id.Context)));
				((TextView)view.findViewById(R.id.Title)).setText(noticeBean.title);
				((TextView)view.findViewById(R.id.Date)).setText(Util.getNoticeDateStr(noticeBean.startDate));
				String context = noticeBean.context;
				FrameLayout IntentUrl_root = (FrameLayout)view.findViewById(R.id.IntentUrl_root);
				// The link area appears only when intentUrl contains "://", and the body then gets
				// three trailing newlines.
				if (noticeBean.intentUrl != null && noticeBean.intentUrl.indexOf("://") >= 0 ){
					context += "\n\n\n";
					IntentUrl_root.setVisibility(View.VISIBLE);
					IntentUrl_root.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							MLog.d("onClick noticeBean.title:" + noticeBean.title.toString());

							Uri uri;
							Intent intent;
							if (noticeBean.intentUrl.matches("^mora://.*")) {
								uri = Uri.parse(noticeBean.intentUrl);
								intent = new Intent(Intent.ACTION_VIEW, uri);
							} else {
								uri = Uri.parse(noticeBean.intentUrl);
								intent = new Intent(Intent.ACTION_VIEW, uri);
								intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							}
							// 起動可能なインテントのもののみ、インテント開始する。
							if (!AndroidUtil.checkStartIntent(activity.getApplicationContext(), intent, 1)){
								return;
							}
							NoticeViewText.this.startActivity(intent);
						}
					});
				} else{
					IntentUrl_root.setVisibility(View.GONE);
				}
				((TextView)view.findViewById(R.id.Context)).setText(context);
			} catch (Exception e) {
				// A failure is passed to doException, but the page is still added and returned, so
				// the pager keeps a page at this position.
				doException(e);
			}
			((ViewPager) container).addView(view, 0);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == ((View) obj);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public TextView getTab(final int number, MoraViewPagerHeader viewPagerHeader) {
			// Inflated without attaching to the header. The tab shows the notice title, and
			// tapping it moves the pager to that index.
			TextView item = (TextView) LayoutInflater.from(activity).inflate(R.layout.viewpager_header_indicator, viewPagerHeader, false);
			item.setText(noticeListBean.noticelist[number].title);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(number);
				}
			});
			return item;
		}

		@Override
		public void MoraViewPagerHeaderOnPageSelected(int position) {
			// Selecting a page in the header marks its notice read.
			InfoAlreadyRead(position);
		}
	}

	private void InfoAlreadyRead(int position){
		// 既読化（DB更新とサーバーへの既読通知）
		try {
			// Only non-null, unread entries are handled. The flag is set in memory first, so
			// selecting the same page twice sends one request, not two.
			if (noticeListBean.noticelist[position] != null && noticeListBean.noticelist[position].readFlg == false ){
				noticeListBean.noticelist[position].readFlg = true;
				action.updateReadFlg(noticeListBean.noticelist[position], true);

				// Build.VERSION_CODES.R is API 30 (Android 11). From there on the read is queued
				// as WorkManager work; below it, a service is started.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
					// Both paths pass the notice id under the key "NOTICE_SEQ".
					Data data = new Data.Builder()
							.putInt("NOTICE_SEQ", noticeListBean.noticelist[position].id)
							.build();
					WorkRequest request = new OneTimeWorkRequest.Builder(InfoAlreadyReadWorker.class)
							.setInputData(data)
							.build();
					WorkManager.getInstance(this).enqueue(request);
				}else {
					// Intent生成
					if (infoAlreadyReadIntentService == null) {
						infoAlreadyReadIntentService = new Intent(this, InfoAlreadyReadIntentService.class);
					}
					// noticeSeq指定
					infoAlreadyReadIntentService.putExtra("NOTICE_SEQ", noticeListBean.noticelist[position].id);

					// IntentServiceとしてサービスを開始する
					startService(infoAlreadyReadIntentService);
				}
			}
		} catch (Exception e) {
			// Any failure in the flag update or in sending the request goes to doException; the
			// page stays shown.
			doException(e);
		}
	}

	/**
	 * Returns true if PackageManager knows the package name and false when it throws
	 * NameNotFoundException.
	 */
	public boolean isInstalledPackage(String packageName) {
		PackageManager packageManager = getPackageManager();
		try {
			packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Returning false means no options menu is shown on this screen.
    	return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	return false;
    }
}
