/*
 * Shows one artist's discography: a collapsing header with the artist's photo and comment, above a
 * tab strip and pager of discography lists. threadOnCreateInit reads the intent extras and sets up
 * the toolbar and pull-to-refresh. threadOnCreate then resolves the artist number, looking it up
 * from a material number if needed, and loads the artist info into mArtistSearch.
 * threadFinishListener must run after that load, because it reads the info to fill the header and
 * build the pager. setViewPager rebuilds every tab and fragment from three parallel tables, and it
 * runs again on refresh and when the sort/filter dialog is confirmed. mFilterType holds the index
 * of the tab to select, and mListenItem picks the page that receives player callbacks.
 */
package jp.co.selrolix.moraroid.activity.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import jp.co.selrolix.moraroid.activity.music.MusicAction;
import jp.co.selrolix.moraroid.activity.search.fragment.DiscographyBase;
import jp.co.selrolix.moraroid.activity.search.fragment.DiscographyPackage;
import jp.co.selrolix.moraroid.activity.search.fragment.DiscographyTrack;
import jp.co.selrolix.moraroid.adapter.ContentsMenuAdapter;
import jp.co.selrolix.moraroid.bean.ContentsMenuBean;
import jp.co.selrolix.moraroid.bean.meta.BaseResBean;
import jp.co.selrolix.moraroid.bean.meta.KeyWordArtistResBean;
import jp.co.selrolix.moraroid.bean.meta.StoreSearchArtistInfoBean;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.fragment.dialog.DiscographySettingDialogFragment;
import jp.co.selrolix.moraroid.net.ArtistSearch;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.widget.EditMaxLineText;
import jp.co.selrolix.moraroid.widget.MoraSwipeRefreshLayout;
import jp.co.selrolix.moraroid.widget.MoraViewPager;
import jp.co.selrolix.moratouch.R;

public class Discography extends ThreadActivity
        implements SwipeRefreshLayout.OnRefreshListener, DiscographySettingDialogFragment.SettingDialogListener {

    public static final String EXTRA_ARTIST_NO = "artistNo";
    public static final String EXTRA_ARTIST_NO_URL = "artistid";
    /**
     * Used only when the artist number extra is absent or not positive; threadOnCreate then looks
     * up the artist number from this value.
     */
    public static final String EXTRA_MATERIAL_NO = "materialNo";
    private static final String EXTRA_FILTER_TYPE = "filter_type";
    private static final String EXTRA_SORT_ORDER = "sort_order";
    private static final int ARTIST_COMMENT_MAX_LINE = 2;
    /**
     * Passed to EditMaxLineText in setProfileLayout, together with the two-line limit, for the
     * artist comment in the header.
     */
    private static final String REPLACER = "<br><b>" + "…続きを読む" + "</b>";
    /**
     * Replaced in threadOnCreateInit by the intent extra, which defaults to Integer.MIN_VALUE so
     * that a missing extra fails the positive check in threadOnCreate.
     */
    public int mArtistNo = -1;
    private int mMaterialNo = -1;
    private ArtistSearch mArtistSearch;

    /**
     * Sort order handed to every fragment that setViewPager creates; it is 0 unless the intent or
     * the settings dialog changes it.
     */
    public int mSortOrder = 0;
    /**
     * Used as a tab index: setViewPager selects getTabAt(mFilterType), and onRefresh stores the
     * current pager position here.
     */
    public int mFilterType = 0;
    /**
     * Pager position whose fragment receives listen updates; any negative value makes
     * getCurrentFragment return null.
     */
    public int mListenItem = -1;

    public MoraSwipeRefreshLayout mSwipeRefreshLayout;
    private DiscographyFragmentAdapter mAdapter;

    private MoraViewPager mViewPager;
    private TabLayout mTabLayout;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private TabLayout.TabLayoutOnPageChangeListener mPageChangeListener;
    private TabLayout.ViewPagerOnTabSelectedListener mTabSelectedListener;

    private static final int ADAPTER_TYPE_SETTING = 0;
    private static final int ADAPTER_TYPE_PACKAGE = 1;
    private static final int ADAPTER_TYPE_TRACK = 2;

    /**
     * TAB_ICON_LIST, ADAPTER_TYPE_LIST and FILTER_TYPE_LIST are indexed by tab position in
     * parallel, and each needs at least as many entries as R.array.discography_tab_name has names.
     * A 0 here means the tab shows its name instead of an icon.
     */
    private static final int[] TAB_ICON_LIST = new int[]{
            0,
            0,
            0,
            0,
            0,
            R.drawable.ic_tune_grey_48dp,
    };
    /**
     * Positions 0–3 become package lists and position 4 a track list. Position 5 is the settings
     * tab, which adds no fragment, so the adapter holds one page fewer than there are tabs.
     */
    private static final int[] ADAPTER_TYPE_LIST = new int[]{
            ADAPTER_TYPE_PACKAGE,
            ADAPTER_TYPE_PACKAGE,
            ADAPTER_TYPE_PACKAGE,
            ADAPTER_TYPE_PACKAGE,
            ADAPTER_TYPE_TRACK,
            ADAPTER_TYPE_SETTING,
    };
    /**
     * Filter value passed to the fragment at each position. For example, position 4 creates a
     * DiscographyTrack with filter 4. The -1 at the settings position is never read, because that
     * case builds no fragment.
     */
    private static final int[] FILTER_TYPE_LIST = new int[]{
            0,
            1,
            2,
            3,
            4,
            -1,
    };

    /**
     * Opens the screen for an artist with the default filter tab 0 and sort order 0.
     * FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing instance of this screen in the
     * task.
     */
    public static void start(Context context, int artistNo) {
        Intent i = new Intent(context, Discography.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(EXTRA_ARTIST_NO, artistNo);
        context.startActivity(i);
    }

    /**
     * Like the two-argument start, but also passes the tab to select and the sort order to apply.
     */
    public static void start(Context context, int artistNo, int filterType, int sortOrder) {
        Intent i = new Intent(context, Discography.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(EXTRA_ARTIST_NO, artistNo);
        i.putExtra(EXTRA_FILTER_TYPE, filterType);
        i.putExtra(EXTRA_SORT_ORDER, sortOrder);
        context.startActivity(i);
    }

    @Override
    public void threadOnCreateInit() throws Exception {
        Intent i = getIntent();
        mArtistNo = i.getIntExtra(EXTRA_ARTIST_NO, Integer.MIN_VALUE);
        mMaterialNo = i.getIntExtra(EXTRA_MATERIAL_NO, Integer.MIN_VALUE);
        mFilterType = i.getIntExtra(EXTRA_FILTER_TYPE, mFilterType);
        mSortOrder = i.getIntExtra(EXTRA_SORT_ORDER, mSortOrder);

        setContentView(R.layout.discography);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.mora_toolbar);
        setSupportActionBar(toolbar);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);
        // The expanded title colour is fully transparent, so the artist name shows in the toolbar
        // only once the header is collapsed.
        mCollapsingToolbarLayout.setCollapsedTitleTextColor(Color.parseColor("#FFFFFF"));
        mCollapsingToolbarLayout.setExpandedTitleColor(Color.parseColor("#00FFFFFF"));

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        setNavigationView();

        mSwipeRefreshLayout = (MoraSwipeRefreshLayout) findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
        mSwipeRefreshLayout.setColorSchemeResources(
                                                    R.color.swipe_refresh_color1, R.color.swipe_refresh_color2,
                                                    R.color.swipe_refresh_color3, R.color.swipe_refresh_color4);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mRetryType = 1;
    }

    @Override
    public void threadOnCreate() throws Exception {
        mArtistSearch = new ArtistSearch(1, 0, 0);
        // If neither number is positive, this throws an MAPFException with result code E_0000102.
        // For example, artistNo MIN_VALUE with materialNo 123 takes the artist number from the
        // lookup instead.
        if (mArtistNo <= 0) {
            if (mMaterialNo <= 0) {
                BaseResBean beanErrResult = new BaseResBean();
                beanErrResult.resultCode = "E_0000102";
                throw new MAPFException(beanErrResult, "アーティストNo・素材管理番号の何れもが連携されていません。");
            }
            mArtistNo = mArtistSearch.getArtistNoFromMaterialNo(mMaterialNo);
        }
        mArtistSearch.setArtistNo(mArtistNo);
        mArtistSearch.get(1);
    }

    @Override
    public void threadFinishListener() throws Exception {
        // Needs the artist info that threadOnCreate loaded; mArtistSearch is null until then.
        setProfileLayout();
        mCollapsingToolbarLayout.setTitle(mArtistSearch.getArtistInfo().artistName);
        setViewPager();
    }

    @Override
    public void customOnResume() throws Exception {
        // Paired with the unbind in onPause, so the player service is bound only while the screen
        // is in the foreground.
        bindMoraPlayerService();
    }


    @Override
    protected void onPause() {
        super.onPause();
        unBindMoraPlayerService();
    }



    @Override
    public void onRefresh() {
        try {
            if (mMoraPlayerService != null) {
                mMoraPlayerService.finish();
            }
            if (mViewPager != null) {
                mViewPager.setEnabled(false);
                mTabLayout.setEnabled(false);
                mFilterType = mViewPager.getCurrentItem();
            }
            setViewPager();

            // The spinner is cleared after a fixed one-second delay, whether or not the new
            // fragments have finished loading.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }, 1000);
        } catch (RemoteException e) {
            MLog.e("mMoraPlayerService.finish() error:" + e.getMessage(), e);
        } catch (Exception e) {
            MLog.e("onRefresh() error:" + e.getMessage(), e);
        }
    }

    @Override
    public void onSettingDialogCancel() {
    }

    @Override
    public void onSettingDialogNegativeClick() {
    }

    @Override
    public void onSettingDialogPositiveClick(int filterType, int sortOrder) {
        mFilterType = filterType;
        mSortOrder = sortOrder;
        setViewPager();
    }

    @Override
    public void updateListenView(int result, String url) {
        try {
            final DiscographyTrack f = (DiscographyTrack) getCurrentFragment();
            if (f != null) {
                f.updateListenView();
            }
        } catch (Exception e) {
            MLog.e("updateListenView error:" + e.getMessage(), e);
        }
    }

    @Override
    protected void sendListenFromService() {
        try {
            final DiscographyTrack f = (DiscographyTrack) getCurrentFragment();
            if (f != null) {
                f.sendListenFromService();
            }
        } catch (Exception e) {
            MLog.e("sendListenFromService error:" + e.getMessage(), e);
        }
    }


    /**
     * Returns the instance already stored in the adapter list, not a new fragment. It returns null
     * when the pager has not been built yet or mListenItem is negative.
     */
    private DiscographyBase getCurrentFragment() {
        DiscographyBase fragment = null;
        if (mAdapter != null && mListenItem >= 0) {
            fragment = (DiscographyBase) mAdapter.getItem(mListenItem);
        }
        return fragment;
    }

    /**
     * Creates a new adapter and new fragments on every call, so each rebuild passes the current
     * mSortOrder and mArtistNo to the fragments.
     */
    public void setViewPager() {
        final String[] array = this.getResources().getStringArray(R.array.discography_tab_name);

        mTabLayout = (TabLayout) findViewById(R.id.TabLayout);
        mTabLayout.setEnabled(true);
        // Clears tabs left from an earlier call, so repeated rebuilds do not stack duplicate tabs.
        mTabLayout.removeAllTabs();
        mTabLayout.setBackgroundColor(Color.parseColor("#08112e"));
        mViewPager = (MoraViewPager) findViewById(R.id.main_viewpager);
        mViewPager.setEnabled(true);

        mAdapter = new DiscographyFragmentAdapter(getSupportFragmentManager());
        for (int i = 0; i < array.length; i++) {
            if (TAB_ICON_LIST[i] == 0) {
                TabLayout.Tab newTab = mTabLayout.newTab().setText(array[i]);
                mTabLayout.addTab(newTab);
            } else {
                TabLayout.Tab newTab = mTabLayout.newTab().setIcon(TAB_ICON_LIST[i]);
                mTabLayout.addTab(newTab);
            }
            switch (ADAPTER_TYPE_LIST[i]) {
                case ADAPTER_TYPE_PACKAGE:
                    DiscographyPackage f = new DiscographyPackage();
                    DiscographyPackage.setArguments(f, FILTER_TYPE_LIST[i], mSortOrder, mArtistNo);
                    mAdapter.addFragment(f);
                    break;
                case ADAPTER_TYPE_TRACK:
                    DiscographyTrack t = new DiscographyTrack();
                    DiscographyTrack.setArguments(t, FILTER_TYPE_LIST[i], mSortOrder, mArtistNo);
                    mAdapter.addFragment(t);
                    break;
                case ADAPTER_TYPE_SETTING:
                    // The settings tab opens the sort/filter dialog instead of showing a page
                    LinearLayout vg = (LinearLayout) mTabLayout.getChildAt(0);
                    View tabView = vg.getChildAt(i);
                    tabView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent e)
                        {
                            switch (e.getAction())
                            {
                                case MotionEvent.ACTION_UP:
                                    // Opens the dialog on finger-up, passing the current page and
                                    // sort order. Returning true for every event consumes the
                                    // touch, so the settings tab is never selected and the pager
                                    // stays on its page.
                                    DiscographySettingDialogFragment dialog = DiscographySettingDialogFragment.newInstance(mViewPager != null ? mViewPager.getCurrentItem() : 0, mSortOrder);
                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    transaction.add(dialog, null);
                                    // Allows the dialog to be added even after the activity's
                                    // state has been saved, instead of throwing.
                                    transaction.commitAllowingStateLoss();
                                    break;
                            }
                            return true;
                        }
                    });
                    break;
            }
        }

        mViewPager.setAdapter(mAdapter);
        // Listeners from the previous build are removed first; otherwise they would stay attached
        // alongside the new ones.
        if (mPageChangeListener != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        if (mTabSelectedListener != null) {
            mTabLayout.removeOnTabSelectedListener(mTabSelectedListener);
        }
        // Linking both directions keeps swipes and tab taps in step.
        mPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(mTabLayout);
        mTabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(mViewPager);
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        mTabLayout.addOnTabSelectedListener(mTabSelectedListener);
        // mFilterType must be a valid tab index; otherwise getTabAt returns null and select()
        // fails.
        final TabLayout.Tab tab = mTabLayout.getTabAt(mFilterType);
        tab.select();
    }

    /**
     * Loads the artist photo with a placeholder when a URL exists. Without a photo, it shows the
     * fallback image and writes the artist name over it.
     */
    private void setProfileLayout() {
        final StoreSearchArtistInfoBean bean = mArtistSearch.getArtistInfo();

        ImageView image = (ImageView) findViewById(R.id.ArtistImage);
        TextView text = (TextView) findViewById(R.id.ArtistText);
        if(bean.artistPagePhoto != null && bean.artistPagePhoto.length() > 0){
            Picasso.with(this)
                    .load(bean.artistPagePhoto).priority(Picasso.Priority.HIGH)
                    .placeholder(R.drawable.jacket_artist_nowprinting)
                    .into(image);
        } else {
            image.setImageResource(R.drawable.jacket_artist_back);
            text.setText(bean.artistName);
        }

        TextView artistComment = (TextView) findViewById(R.id.ArtistComment);
        // A non-empty comment is shown within ARTIST_COMMENT_MAX_LINE lines; an empty or null
        // comment hides the view entirely.
        if (bean.artistComment != null && bean.artistComment.length() >= 1) {

            try {
                artistComment.setText(bean.artistComment);
                EditMaxLineText editMaxLineText = new EditMaxLineText(artistComment, ARTIST_COMMENT_MAX_LINE, REPLACER);
                editMaxLineText.editMaxLine();
            } catch (Exception e) {
                MLog.e( e.getMessage(), e );
            }
        }
        else {
            artistComment.setVisibility(View.GONE);
        }

        LinearLayout profileLayout = (LinearLayout) findViewById(R.id.profile_layout);
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setProfileMenu();
            }
        });

    }

    /**
     * Builds a pop-up menu anchored to the header. It offers "show profile" only when the artist
     * has a comment, and always offers "add bookmark".
     */
    private void setProfileMenu() {

        try {

           final StoreSearchArtistInfoBean bean = mArtistSearch.getArtistInfo();

            ArrayList<ContentsMenuBean> contentsMenuList = new ArrayList<ContentsMenuBean>();
            if(bean.artistComment != null && bean.artistComment.length() > 0){

                contentsMenuList.add(new ContentsMenuBean(R.string.DIALOG_BTN_STR_SHOW_PROFILE, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The header's comment view is the shared element animated into
                        // DiscographyProfile under the transition name from resources.
                        TextView view = (TextView) findViewById(R.id.ArtistComment);

                        Intent intent = new Intent(Discography.this, DiscographyProfile.class);
                        intent.putExtra(DiscographyProfile.BK_ARTIST_INFO_BEAN, bean);

                        final String name = Discography.this.getString(R.string.TRANSITION_NAME_DISCO_TEXT);

                        final ActivityOptionsCompat options = ActivityOptionsCompat
                                .makeSceneTransitionAnimation(Discography.this, view, name);
                        startActivity(intent, options.toBundle());
                        MLog.d("Discography.onClick() - Launch a new activity with options specified.");
                     }
                }));
            }
            contentsMenuList.add(new ContentsMenuBean(R.string.DIALOG_BTN_STR_BOOKMARK_ADD, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try{
                        // Copies the artist number, name, kana name and comment into the bean that
                        // the bookmark call takes.
                        final KeyWordArtistResBean data = new KeyWordArtistResBean();
                        data.artistNo = bean.artistNo;
                        data.artistComment = bean.artistComment;
                        data.artistName = bean.artistName;
                        data.artistNameKana = bean.artistNameKana;

                        MoraThread tr = new MoraThread(Discography.this);
                        tr.setWaittingTitle(getString(R.string.COMMON_STR_PROGRESSING_PROCESS));
                        tr.start(new MoraThreadListener() {
                            @Override
                            public Object run() throws Exception {
                                new MusicAction().insertBookmarkForArtist(data, 5);
                                return null;
                            }
                            @Override
                            public void finishSyncMainThread(Object result) throws Exception {
                                // A null result is treated as success and shows a toast. An
                                // MAPFException result is shown as an error only while this screen
                                // is not finishing.
                                if(result == null){
                                    Toast.makeText(StaticInfo.getBaseContext(), R.string.COMMON_STR_DONE_ADD_BOOKMARK, Toast.LENGTH_LONG).show();
                                }else if(result instanceof MAPFException){
                                    if(!Discography.this.isFinishing()){
                                        doException((MAPFException)result);
                                    }
                                }
                            }
                        });

                    } catch (Exception e){
                        MLog.e("add bookmark error:" + e.getMessage(), e);
                    }
                }
            }));

            ContentsMenuAdapter contentsMenuAdapter = new ContentsMenuAdapter(contentsMenuList, Discography.this);
            showmContentsMenu(contentsMenuAdapter, (LinearLayout) findViewById(R.id.profile_layout));

        } catch (Exception e){
            MLog.e("contentsMenu.OnClick error", e);
        }
    }


    @Override
    public boolean doMAPFExceptionDialog(MAPFException e) {
        switch(ResultCode.getKind(e)){
            case ResultCode.KIND_APP_SEARCH_NO_ARTIST:
                showErrDialogNoticeFinish(getString(R.string.ERR_MSG_CAN_NOT_SHOW_ARTIST), e);
                return false;
            case ResultCode.KIND_APP_SEARCH_NO_HIT:
            case ResultCode.KIND_MEP_NO_HIT:
                showErrDialogNoticeFinish(getString(R.string.ERR_MSG_NOT_HAVE_DISCOGRAPHY), e);
                return false;
        }
        return true;
    }

    /**
     * Keeps fragments in the order they were added and returns the same instances from getItem.
     * Positions therefore match the tab order, minus the settings tab, which contributes none.
     */
    private static class DiscographyFragmentAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> mFragments = new ArrayList<>();

        private DiscographyFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        private void addFragment(Fragment fragment) {
            mFragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
