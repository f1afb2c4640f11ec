/*
 * Shows a list of help entries followed by one footer row, and opens a page or screen when an
 * entry is tapped. customOnCreate fills helpMenuBean from HelpMenuAction; customOnResume then
 * rebuilds the list adapter from two layout sections and recolors the views. The row listeners
 * read that shared array by position. The click listener picks the action from the tapped entry's
 * title string id: an external browser, another activity, or an in-app web screen. The options
 * menu is suppressed.
 */
package jp.co.selrolix.moraroid.activity.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import jp.co.selrolix.moraroid.bean.HelpMenuBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moratouch.R;

/**
 * Help / Menu
 *
 * HelpとしてFaq的なものを表示しつつメニューとしての機能も兼ねる
 *
 */
public class HelpMenu extends MoraActivity {

    /**
     * Userメニュー情報
     */
    private HelpMenuBean [] helpMenuBean = null;

    @Override
    protected void menuSelectHome() {
        // The home/up action only closes this screen, returning to whichever activity started it.
        finish();
    }

    @Override
    public void customOnCreate() throws Exception {
    	//画面の配色設定
        colorId = 3;
        this.setContentView(R.layout.help_menu);
        // The toolbar must be installed as the support action bar before getSupportActionBar is
        // called below; otherwise that call has no toolbar to return.
        this.setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));
        this.showActionBar();
        mActionBar = getSupportActionBar();
        this.setToolBarTitle(this.getTitle().toString());
        this.setBackToolBar();
        mRetryType = 1;
        //アクションメニュー情報を作成
        HelpMenuAction helpMenuAction = new HelpMenuAction();
        // setListView sizes the list from helpMenuBean.length, so this array must be filled before
        // customOnResume runs.
        helpMenuBean = helpMenuAction.getHelpMenuBeans();
    }

    protected void setListView(){
    	// Cleared first so that each resume rebuilds exactly two sections instead of appending
    	// more.
    	mListViewLayouts.clear();
    	// The first section has one clickable row per bean. The second is a single footer row with
    	// no click listener.
    	mListViewLayouts.add( new ListViewLayoutManager( helpMenuBean.length, R.layout.help_menu_content_list, contentViewListener, contentClickListener, null) );
    	mListViewLayouts.add( new ListViewLayoutManager( 1, R.layout.help_menu_copyright, copyrightViewListener, null, null ) );
        mListView = (ListView) this.findViewById(R.id.HelpMenu_ListView);
        ((ListView) mListView).setAdapter(new ListViewAdapter(mListView, this, mListViewLayouts) );
		setBGColor(mListView);
		// A cache color hint of 0 (transparent) keeps scrolling from painting the default
		// background over the custom color.
		mListView.setCacheColorHint(0);
    }

    @Override
    public void customOnResume() throws Exception{
    	super.customOnResume();
    	// The adapter is recreated on every resume, so rows pick up the current colors.
    	setListView();
    	if(mListView != null){
        	setBGColor(mListView);
        	setBGColor(R.id.BG);
			setText1Color(R.id.Common_Usage);
			setText1Color(R.id.Common_Copyright);
			setText1Color(R.id.Common_LMark);
			setText1Color(R.id.Common_Jasrac_Title);
			setText1Color(R.id.Common_Jasrac_Detail);
    	}
    }


	@Override
	//オプションメニュー作成
	public boolean onCreateOptionsMenu(Menu menu){
		// Returning false keeps the options menu from being shown; onPrepareOptionsMenu does the
		// same.
		return false;
	}
	//オプションメニュー表示時に呼び出される
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
    	return false;
	}

	/**
	 * コンテンツリストに対する定義
	 */
	private final OnListViewGetViewListener copyrightViewListener = new OnListViewGetViewListener(){
		private static final long serialVersionUID = 1L;
		@Override
		public View onGetView(Context context, int position,
				View convertView, ViewGroup parent) {
			// Any click listener on a recycled view is cleared so the footer row never reacts to
			// taps, and then its texts are recolored.
			if( convertView != null ) {
				convertView.setOnClickListener(null);
			}
			setBGColor(convertView.findViewById(R.id.BG));
			setText1Color(convertView.findViewById(R.id.Common_Copyright));
			setText1Color(convertView.findViewById(R.id.Common_LMark));
			setText1Color(convertView.findViewById(R.id.Common_Jasrac_Title));
			setText1Color(convertView.findViewById(R.id.Common_Jasrac_Detail));
			return convertView;
		}
	};

	/**
	 * コンテンツリストに対する定義
	 */
	private final OnListViewGetViewListener contentViewListener = new OnListViewGetViewListener(){
		private static final long serialVersionUID = 1L;
		@Override
		public View onGetView(Context context, int position,
				View convertView, ViewGroup parent) {
			// Indexes helpMenuBean by position, so position must lie in 0..length-1, the row count
			// given to the first section.
			TextView titleView = (TextView)convertView.findViewById(R.id.Help_Title);
			titleView.setText(helpMenuBean[position].mTitle);
			setText1Color(convertView.findViewById(R.id.Help_Title));
			return convertView;
		}
	};


	private final OnListViewItemClickListener contentClickListener = new OnListViewItemClickListener(){
		private static final long serialVersionUID = 1L;
		@Override
		public void onViewClick(Context context, int position,
				View convertView, ViewGroup parent ) {
			// Dispatches on the title string id of the tapped entry. Ids without a case do
			// nothing.
			switch(helpMenuBean[position].mTitle){
			case R.string.HELP_MENU_TITLE_HELP:
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Property.getHelpPageURL()) );
					if (!AndroidUtil.checkStartIntent(getApplicationContext(), intent, 1)) {
						// This break leaves the switch, so startActivity is skipped when the
						// intent check fails.
						break;
					}
					startActivity(intent);
				}
				break;
			case R.string.HELP_MENU_TITLE_PRIVACY:
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Property.getPrivacyUrl()) );
					if (!AndroidUtil.checkStartIntent(getApplicationContext(), intent, 1)) {
						break;
					}
					startActivity(intent);
				}
				break;
			case R.string.HELP_MENU_TITLE_OPEN_SOURCE_LICENSE:
				{
					Intent intent = new Intent(HelpMenu.this, OpenSourceLicense.class);
			        startActivity(intent);
				}
		        break;
            case R.string.HELP_MENU_TITLE_ABOUT:
                {
                    Intent intent = new Intent(HelpMenu.this, About.class);
                    startActivity(intent);
                }
                break;
			case R.string.HELP_JASRAC_TITLE:
				{
					showUrl( Property.getCopyrightUrl(), getString( R.string.HELP_JASRAC_TITLE ) );
				}
				break;
			case R.string.HELP_PROFILE_TITLE:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Property.getProfileUrl()));
                if (!AndroidUtil.checkStartIntent(getApplicationContext(), intent, 1)) {
                    break;
                }
                startActivity(intent);
                break;
            case R.string.HELP_MENU_TITLE_FREE_DOWNLOAD:
                // The free download page is started with the application context rather than this
                // activity.
                MoraWebView.start(getApplicationContext(), Property.getFreeDownloadUrl());
                break;
			default:
				break;
			}
		}
	};

	// アプリ内のWeb画面で表示
	public void showUrl( String url, String title ){
		// Opens the URL in the app's own web screen with the given title.
		NoticeViewWeb.start(this, url, title, 3);
	}
}
