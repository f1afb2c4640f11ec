/*
 * Fills in the hooks of Bookmark for a list of favorites fetched from the download server. Each
 * getBookmarkBean call requests the favorites JSON, turns the first kind in the response into
 * BookmarkBean objects, keeps them in bookmarks and returns them sorted by the given mode. A
 * pull-to-refresh reloads the data on a new thread and lays the list out again on the main thread.
 * Choosing a sort mode restarts this activity with the mode in its intent. Adding a shown item to
 * the bookmarks runs on a MoraThread and reports success with a toast.
 */
package jp.co.selrolix.moraroid.activity.menu;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.co.selrolix.moraroid.activity.music.MusicAction;
import jp.co.selrolix.moraroid.bean.BookmarkBean;
import jp.co.selrolix.moraroid.bean.meta.BookmarkKindResBean;
import jp.co.selrolix.moraroid.bean.meta.BookmarkResBean;
import jp.co.selrolix.moraroid.bean.meta.BookmarkResultResBean;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.widget.MoraSwipeRefreshLayout;
import jp.co.selrolix.moratouch.R;

public class BookmarkEvery extends Bookmark implements SwipeRefreshLayout.OnRefreshListener{
  /**
   * Unsorted result of the last server fetch, replaced on each getBookmarkBean call.
   */
  private BookmarkBean[] bookmarks;
  private MoraSwipeRefreshLayout mSwipeRefreshLayout;
  /**
   * Does nothing here.
   */
  @Override
  protected void threadOnCreatePreprocess() throws Exception {
  }

  @Override
  public void threadOnCreateInit() throws Exception {
    colorId=3;

    int layout = -1;
    // Tile view gets the thumbnail layout; otherwise the plain list layout is used.
    if (Property.isTileView()) {
      layout = R.layout.menu_bookmark_thumbnail_every;
    } else {
      layout = R.layout.menu_bookmark_every;
    }

    setContentView(layout);

    setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));
    showActionBar();
    setBackToolBar();
    setToolBarTitle(getTitle().toString());

    mRetryType=1;
    // Sort and filter modes come from the intent and default to 0; spinnerClick sets them when it
    // restarts this screen.
    mSortMode=getIntent().getIntExtra("sortMode", 0);
    filterMode=getIntent().getIntExtra("filterMode", 0);
    setBGColor(R.id.BG);


    mSwipeRefreshLayout = (MoraSwipeRefreshLayout)findViewById(R.id.swipe_layout);
    mSwipeRefreshLayout.setProgressBackgroundColor(R.color.swipe_refresh_bg);
    mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color1,
            R.color.swipe_refresh_color2, R.color.swipe_refresh_color3, R.color.swipe_refresh_color4);
    mSwipeRefreshLayout.setOnRefreshListener(this);
  }

  @Override
  public void onRefresh() {
    // setListData runs off the main thread, so this main-looper handler is how the indicator and
    // the list are touched afterwards.
    final Handler handler = new Handler(Looper.getMainLooper());
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          setListData();
        } catch (final Exception e) {
          MLog.e("setListData() error:" + e.getMessage(), e);
          // On a load error the refresh indicator is stopped and the error is reported, but the
          // list is not laid out again.
          handler.post(new Runnable() {
            @Override
            public void run() {
              mSwipeRefreshLayout.setRefreshing(false);
              doException(e);
            }
          });
          return;
        }

        // After a successful load the indicator is stopped before layoutListView, so a layout
        // error still leaves it stopped.
        handler.post(new Runnable() {
          @Override
          public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
            try {
              layoutListView();
            } catch (Exception e) {
              doException(e);
            }
          }
        });
      }
    });
    thread.start();
  }

  @Override
  protected void spinnerClick(int organizeMode) {
    // Restarts this screen with the chosen sort mode; CLEAR_TOP removes the current instance and
    // anything above it, so the new one replaces it rather than stacking.
    Intent intent=new Intent(this, BookmarkEvery.class);
    intent.putExtra("sortMode", organizeMode);
    // filterMode is only carried when non-zero, and the receiver reads a missing extra as 0
    // anyway.
    if (filterMode!=0) {
      intent.putExtra("filterMode", filterMode);
    }
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    BookmarkEvery.this.startActivity(intent);
  }

  @Override
  protected BookmarkBean[] getBookmarkBean(int sortMode) throws Exception {
    // Makes a network request on every call; the unsorted array is kept before MenuAction sorts
    // it.
    bookmarks = getEveryFavoriteFromServer();

    return MenuAction.getSortedBookmarkBean(bookmarks,sortMode);
  }

  private BookmarkBean[] getEveryFavoriteFromServer() throws Exception {
    // A GET with no parameters to the every-favorite JSON path; only kindList[0] is used, so an
    // empty kindList throws here.
    MoraHttpController http=new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property.getEveryFavoriteJson(), null);
    BookmarkKindResBean bookmarkKindResBean=http.<BookmarkResBean>getBean(BookmarkResBean.class).kindList[0];

    Util.L(" *===*bookmarkKindResBean.total["+bookmarkKindResBean.total+"]");
    Util.L(" *===*bookmarkKindResBean.count["+bookmarkKindResBean.count+"]");
    Util.L(" *===*bookmarkKindResBean.kind["+bookmarkKindResBean.kind+"]");
    Util.L(" *===*bookmarkKindResBean.kind.length["+bookmarkKindResBean.list.length+"]");

    return toBookmarkBean(bookmarkKindResBean);
  }

  /**
   * Maps each server entry to a BookmarkBean, using its array index as id; an empty list gives an
   * empty array.
   */
  private BookmarkBean[] toBookmarkBean(BookmarkKindResBean klBean)
  {
    BookmarkResultResBean[] detailBean = klBean.list;

    int maxcount = detailBean.length;
    if (maxcount == 0)
    {
      return new BookmarkBean[0];
    }

    BookmarkBean[] tmpbeans = new BookmarkBean[maxcount];

    for (int i = 0; i < maxcount; i++)
    {
      tmpbeans[i] = new BookmarkBean();
      tmpbeans[i].id = i;
      tmpbeans[i].bookmarkKind = detailBean[i].favoriteKind;
      // The prefecture code is read from the address; for code 99 no prefecture name is looked up,
      // otherwise the first match of that name, taken as a regex, is removed to leave the city
      // part.
      tmpbeans[i].registPref = Util.getPrefCode(detailBean[i].address);

      String strRegistPref = "";
      strRegistPref = (tmpbeans[i].registPref != 99) ? Util.getPref(tmpbeans[i].registPref) : "";
      tmpbeans[i].registCityName =
              ( (detailBean[i]).address).replaceFirst(strRegistPref, "");

      tmpbeans[i].registDate = detailBean[i].favoriteDate;
      tmpbeans[i].trackNo = detailBean[i].trackNo;
      tmpbeans[i].artistNo = detailBean[i].artistNo;
      tmpbeans[i].artistName = detailBean[i].artistName;
      tmpbeans[i].artistNameKana = detailBean[i].artistNameKana;
      tmpbeans[i].artistComment = detailBean[i].artistComment;
      tmpbeans[i].displayStartDate = detailBean[i].displayStartDate;
      tmpbeans[i].updDate = detailBean[i].discoUpdDate;
      tmpbeans[i].artistThumbnail = detailBean[i].artistThumbnail;
      tmpbeans[i].artistPhoto =  detailBean[i].artistPhoto;
      tmpbeans[i].materialNo = detailBean[i].materialNo;
      tmpbeans[i].packageUrl = detailBean[i].packageUrl;
      tmpbeans[i].title = detailBean[i].title;
      tmpbeans[i].titleKana = detailBean[i].titleKana;
      tmpbeans[i].listimage = detailBean[i].imageUrl;
      tmpbeans[i].packageimage = detailBean[i].packageImage;
      tmpbeans[i].fullsizeimage = detailBean[i].fullsizeimage;
      // Formatted with %s, so the bean holds text whatever type the server field has.
      tmpbeans[i].listenFlg = String.format("%s", detailBean[i].listenFlg);
      tmpbeans[i].musicComment = detailBean[i].musicComment;
      tmpbeans[i].tie = detailBean[i].tie;
      tmpbeans[i].duration = detailBean[i].duration;
      tmpbeans[i].labelCode = detailBean[i].labelCode;
      tmpbeans[i].packageComment = detailBean[i].packageComment;
      tmpbeans[i].prFlg = detailBean[i].prFlg;
      tmpbeans[i].price = detailBean[i].price;
      tmpbeans[i].priceWithoutTax = detailBean[i].priceWithoutTax;
      tmpbeans[i].distFlg = detailBean[i].distFlg;
      //ダウンロード開始は配信許諾の時だけ
      if (Util.isDist(tmpbeans[i].distFlg))
      {
        tmpbeans[i].startDate = detailBean[i].startDate;
      }
      else
      {
        tmpbeans[i].startDate = null;
      }
      tmpbeans[i].mediaFormatNo = detailBean[i].mediaFormatNo;
      tmpbeans[i].mediaType = detailBean[i].mediaType;
      tmpbeans[i].couponProduct = detailBean[i].couponProduct;;
    }
    return tmpbeans;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Util.L("down key button:"+keyCode+"_action:"+event.getAction());
    // Back is handled in priority order: an open popup list is dismissed, then an open search view
    // goes home, then an open drawer closes; each stops there and returns false.
    if((keyCode==KeyEvent.KEYCODE_BACK)&&(android.view.KeyEvent.ACTION_DOWN==event.getAction())&&(mListPopupWindow!=null)&&(mListPopupWindow.isShowing())) {
      mListPopupWindow.dismiss();
      return false;
    }
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (android.view.KeyEvent.ACTION_DOWN == event.getAction()) && isShowSearchView) {
      menuSelectHome();;
      return false;
    }

    if ((keyCode == KeyEvent.KEYCODE_BACK) && (android.view.KeyEvent.ACTION_DOWN == event.getAction()) && closeDrawerLayout()) {
      return false;
    }

    // Any other back press is only logged before the superclass handles it.
    if((keyCode==KeyEvent.KEYCODE_BACK)&&(android.view.KeyEvent.ACTION_DOWN==event.getAction()))  {
      Util.L("*===* clear bookmark every cache *===*");
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * Does nothing here.
   */
  @Override
  protected void customOnResumeProc() {
  }

  @Override
  protected void dlgAddBookmarkClick() throws Exception {
    // Runs the insert on a MoraThread with a progress title; the item is read from
    // filteredBookmarks at mClickItemPosition when the worker runs.
    final MoraThread moraThread = new MoraThread(this);

    moraThread.setWaittingTitle(getString(R.string.COMMON_STR_PROGRESSING_PROCESS));
    moraThread.start(new MoraThreadListener() {
      @Override
      public Object run() throws Exception {

        BookmarkBean bookmark = null;
        bookmark = filteredBookmarks[mClickItemPosition];

        MusicAction musicAction = new MusicAction();

        // 5: アーティストのブックマーク
        if (bookmark.bookmarkKind != 5) {
          // Non-artist kinds are inserted from a track list bean built for the item, and artists
          // from an artist keyword bean, each with the item's own kind.
          musicAction.insertBookmark(getTrackListBean(bookmark, true), bookmark.bookmarkKind);
        } else {
          musicAction.insertBookmarkForArtist(getKeyWordArtistResBean(bookmark), bookmark.bookmarkKind);
        }

        // A null result tells finishSyncMainThread that the insert succeeded.
        return null;
      }

      @Override
      public void finishSyncMainThread(Object result) throws Exception {
        if (result == null) {
          // The toast is shown only once the insert has finished without an error.
          Toast.makeText(BookmarkEvery.this, R.string.COMMON_STR_DONE_ADD_BOOKMARK, Toast.LENGTH_LONG).show();
          return;
        }
        // An MAPFException result is reported unless the activity is already finishing; any other
        // non-null result is ignored.
        if (result instanceof MAPFException) {
          if (!isFinishing()) {
            doException((MAPFException)result);
          }
        }
      }
    });
  }
}
