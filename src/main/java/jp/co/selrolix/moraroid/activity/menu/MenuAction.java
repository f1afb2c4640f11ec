/*
 * Builds menu data and handles bookmark data. Menus come out as MenuBean arrays built from
 * parallel arrays of title ids, description ids, target activity classes and, optionally, request
 * ids; the user menu is chosen by login state. The static bookmark methods choose an SQL ORDER BY
 * for TableBookmark, sort arrays in memory with matching orders, refresh stored artist details
 * from a keyword search request, and delete rows. The artist refresh keeps its last-run day in
 * Property, which is how it skips repeat runs.
 */
package jp.co.selrolix.moraroid.activity.menu;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

import jp.co.selrolix.moraroid.activity.account.AccountDelExplain;
import jp.co.selrolix.moraroid.activity.account.AccountInputProfile;
import jp.co.selrolix.moraroid.activity.account.AccountMailMagazine;
import jp.co.selrolix.moraroid.activity.account.AccountMenu;
import jp.co.selrolix.moraroid.activity.account.AccountResetPassword;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.account.AccountSigninNoMail;
import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.bean.BookmarkBean;
import jp.co.selrolix.moraroid.bean.MenuBean;
import jp.co.selrolix.moraroid.bean.meta.KeyWordSearchParamBean;
import jp.co.selrolix.moraroid.bean.meta.KeyWordSearchResBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.TableBookmark;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moratouch.R;

/**
 * MenuのAction/Business Logicクラス
 *
 */
public class MenuAction {

	/** Menu、Album検索タイプ */
	public static final int FILTER_MODE_TRACK = 0;
	public static final int FILTER_MODE_ALBUM = 1;
	public static final int FILTER_MODE_VIDEO = 2;
	private static final String JSON_FILE_FORMAT_NUM = "0000";
	public static final String AUDIO_VERSION = "audio";
	public static final String VIDEO_VERSION = "video";
	public static final String AUDIO_MEDIA = "1";
	public static final String VIDEO_MEDIA = "2";
	//一応変換用パス格納部
	private static final String CONVERTED_PATH_SPOT = "?";

	
	/**
	 * Menuを作成する
	 * @return 編集したMenuBeanオブジェクト配列
	 */
	public MenuBean[] getAccountMenuBeans(){
		// Uses the three-array overload, so these beans get no request id. The first two entries
		// both target AccountSigninNoMail.
		return getMakeMenuBeans( new int[]{
				R.string.MENU_TITLE_ACCOUNT_USER_INFO,
				R.string.MENU_TITLE_ACCOUNT_USER_PAYMENT,
				R.string.MENU_TITLE_ACCOUNT_RESET_PASSWORD,
				R.string.MENU_TITLE_ACCOUNT_USER_MAIL_MAGAZINE,
				R.string.MENU_TITLE_ACCOUNT_USER_DEL
		},new int[]{
				R.string.MENU_TITLE_DESC_ACCOUNT_USER_INFO,
				R.string.MENU_TITLE_DESC_ACCOUNT_USER_PAYMENT,
				R.string.MENU_TITLE_DESC_ACCOUNT_RESET_PASSWORD,
				R.string.MENU_TITLE_DESC_ACCOUNT_USER_MAIL_MAGAZINE,
				R.string.MENU_TITLE_DESC_ACCOUNT_USER_DEL
		},new Class<?>[]{
				AccountSigninNoMail.class,
				AccountSigninNoMail.class,
				AccountResetPassword.class,
				AccountMailMagazine.class,
				AccountDelExplain.class
		});
	}

	/**
	 * Userメニュー作成
	 */
	public MenuBean[] getUserMenuBeans() throws Exception {
		// The arrays passed below are parallel: index i of each describes entry i. A null class
		// leaves that entry without a target activity.
		if( InitAction.isLoginFinish() ){
			// ログイン済み
			return getMakeMenuBeans(new int[] {
					 R.string.MENU_TITLE_HELP_FAQ
					,R.string.MENU_TITLE_ACCOUNT
					,R.string.MENU_TITLE_BOOK_MARK
					,R.string.MENU_TITLE_PURCHASE_HISTORY
					,R.string.MENU_TITLE_MUSIC_COUPON_BOX
					,R.string.MENU_TITLE_POINT_HISTORY
	        		},
					new int[]{
					 R.string.MENU_TITLE_DESC_HELP_FAQ
					,R.string.MENU_TITLE_DESC_ACCOUNT
					,R.string.MENU_TITLE_DESC_BOOK_MARK
					,R.string.MENU_TITLE_DESC_PURCHASE_HISTORY
					,R.string.MENU_TITLE_DESC_COUPON
					,R.string.MENU_TITLE_DESC_POINT_HISTORY
	        		},
					new Class<?>[]{
	        			 null
	        			,AccountMenu.class
	        			,Bookmark.class
	        			,null
	        			,null
	        			,null
					},
					new int[]{
	        			 1
	        			,1
	        			,1
	        			,1
	        			,1
	        			,1
					} );
		}
		else{
			// ログイン　未処理
			return getMakeMenuBeans(new int[] {
					 R.string.MENU_TITLE_HELP_FAQ
					,R.string.MENU_TITLE_SIGNIN
					,-1
	        		},
					new int[]{
					 R.string.MENU_TITLE_DESC_HELP_FAQ
					,R.string.MENU_TITLE_DESC_SIGNIN
					,R.string.ACTIVITY_TITLE_MENU_ACCOUNT_ADD
	        		},
					new Class<?>[]{
	        			 null
	        			,AccountSigninInput.class
	        			,AccountInputProfile.class
					}, new int[]{
	        			 1
	        			,1
	        			,2
					});
		}
	}

	/**
	 * メニュー作成
	 * @param parms 設定値
	 * @return MenuBeanオブジェクト配列
	 */
	private MenuBean[] getMakeMenuBeans( final int[] parms, final int[] parmsInfo, final Class<?>[] clazz, final int[] requestId){
		// The length comes from parms. A shorter companion array throws
		// ArrayIndexOutOfBoundsException, and extra trailing elements are ignored.
		MenuBean[] bean = new MenuBean[parms.length];
		for( int i=0; i < parms.length; i++ ){
			bean[i] = new MenuBean( parms[i], parmsInfo[i], clazz[i], requestId[i] );
		}
		return bean;
	}

	/**
	 * メニュー作成
	 * @param parms 設定値
	 * @return MenuBeanオブジェクト配列
	 */
	private MenuBean[] getMakeMenuBeans( final int[] parms, final int[] parmsInfo, final Class<?>[] clazz ){
		// Same as the four-array overload but without request ids; the same length rule applies.
		MenuBean[] bean = new MenuBean[parms.length];
		for( int i=0; i < parms.length; i++ ){
			bean[i] = new MenuBean( parms[i], parmsInfo[i], clazz[i] );
		}
		return bean;
	}

    /*
     * ブックマーク
     */
    /** 0件ブックマーク用Beanの配列 */
    private static final BookmarkBean[] BOOKMARK_BEAN_ZERO_ARRAY = new BookmarkBean[0];
    /**
     * Maps sortType 0 to 4 to an ORDER BY clause for TableBookmark.select. Any other value leaves
     * orderBy null. Every clause ends with registDate descending, so ties list the newest
     * registration first. For example, sortType 2 orders by the bookmark's artist kana, then the
     * material's artist kana, then newest registration.
     */
    public static BookmarkBean[] getBookmarkBean(final int sortType)
    throws Exception {

        // Order By句作成
        final String SORT_DATE_ASC = "t_bookmark.registDate desc";
        final String SORT_TITLE_KANA_ASC = "t_material" + ".titleKana,t_bookmark.registDate desc";
        final String SORT_ARTIST_KANA_ASC = "t_bookmark.artistNameKana,"
        + "t_material" + ".artistNameKana,t_bookmark.registDate desc";
        final String SORT_DATE_DESC = "t_material" + ".startDate desc,t_bookmark.registDate desc";
        String orderBy = null;
        switch( sortType ){
        case 0:
            // 登録日順
            orderBy = SORT_DATE_ASC;
            break;
        case 1:
            // 名称順
            orderBy = SORT_TITLE_KANA_ASC;
            break;
        case 2:
            // アーティスト順
            orderBy = SORT_ARTIST_KANA_ASC;
            break;
        case 3:
            // 配信日順
            orderBy = SORT_DATE_DESC;
            break;
        case 4:
            orderBy = "t_bookmark.registPref,t_bookmark.registDate desc";
            break;
        }

        // Only rows belonging to the current AMS user id are selected.
        return TableBookmark.select(StaticInfo.getAmsUserId(), orderBy);
    }


    /**
     * The in-memory counterpart of getBookmarkBean, using the same five orders on an array already
     * loaded. The input array's order is left untouched because the sort runs on a shallow clone.
     * An unknown sortType returns the clone unsorted. Arrays.sort on objects is stable, so rows
     * that compare equal keep their relative order.
     */
    public static final BookmarkBean [] getSortedBookmarkBean(BookmarkBean [] beans, final int sortType)
    throws Exception {
        if(beans.length == 0){
            // An empty input returns a shared empty array, not a fresh clone.
            return BOOKMARK_BEAN_ZERO_ARRAY;
        }
        BookmarkBean [] ret = beans.clone();
        switch( sortType ){
        case 0:
            // 登録日順
            Arrays.sort(ret, new Comparator<BookmarkBean>() {
                @Override
                public int compare(BookmarkBean v1, BookmarkBean v2) {
                  return v2.registDate.compareTo(v1.registDate);
                }
            });
            break;
        case 1:
            // 名称順
            Arrays.sort(ret, new Comparator<BookmarkBean>() {
                @Override
                public int compare(BookmarkBean v1, BookmarkBean v2) {
                  // Null kana compares as the empty string and so sorts first. For example, titles
                  // "b", null and "a" sort as null, "a", "b".
                  int ret = isNull(v1.titleKana, "").compareTo(isNull(v2.titleKana, ""));
                  if(ret == 0){
                      ret = v2.registDate.compareTo(v1.registDate);
                  }
                  return ret;
                }
            });
            break;
        case 2:
            // アーティスト順
            Arrays.sort(ret, new Comparator<BookmarkBean>() {
                @Override
                public int compare(BookmarkBean v1, BookmarkBean v2) {
                  int ret = isNull(v1.artistNameKana, "").compareTo(isNull(v2.artistNameKana, ""));
                  if(ret == 0){
                      ret = v2.registDate.compareTo(v1.registDate);
                  }
                  return ret;
                }
            });
            break;
        case 3:
            // 配信日順
            Arrays.sort(ret, new Comparator<BookmarkBean>() {
                @Override
                public int compare(BookmarkBean v1, BookmarkBean v2) {
                  // The operands are swapped, so startDate sorts descending. A null startDate
                  // becomes "", which is the smallest string and therefore lands last.
                  int ret = isNull(v2.startDate, "").compareTo(isNull(v1.startDate, ""));
                  if(ret == 0){
                      ret = v2.registDate.compareTo(v1.registDate);
                  }
                  return ret;
                }
            });
            break;
        case 4:
            Arrays.sort(ret, new Comparator<BookmarkBean>() {
                @Override
                public int compare(BookmarkBean v1, BookmarkBean v2) {
                  // registPref is boxed to use Integer.compareTo, giving ascending numeric order.
                  int ret = ((Integer)v1.registPref).compareTo(v2.registPref);
                  if(ret == 0){
                      ret = v2.registDate.compareTo(v1.registDate);
                  }
                  return ret;
                }
            });
            break;
        }
        return ret;
    }

    /**
     * Returns def when target is null; otherwise returns the "%s" rendering of target, which is
     * its toString() text. For example, isNull(5, "") gives "5".
     */
    public static final String isNull(Object target, String def){
        String ret = null;
        if(target != null){
            ret = String.format("%s", target);
        }
        else{
            ret = def;
        }
        return ret;
    }

    /**
     * ブックマークのアーティスト情報が更新が必要かを確認し
     * 更新処理を行う
     * @throws Exception
     */
    public static void updateBookmarkArtistBean() throws Exception {
        // The day stamps compared below are all yyyyMMdd strings.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);

        String nowTimeStr = fmt.format(StaticInfo.getLastHttpAccessTime());
        Util.L("--- updateBookmarkArtistBean nowTimeStr : "+nowTimeStr);

        //日付が大きいのではなく一致していなかったら更新する
        if(Property.getLastBookmarkUpdateTime() != null && Property.getLastBookmarkUpdateTime().equalsIgnoreCase(nowTimeStr) && fmt.format(Calendar.getInstance().getTime()).equals(Property.getLastBookmarkUpdateTime())){
            Util.L("--- updateBookmarkArtistBean not required. "
                +"because P["+Property.getLastBookmarkUpdateTime()+"]  Cur["+fmt.format(Calendar.getInstance().getTime())+"]");
            return;
        }
        Cursor cursor = TableBookmark.getArtistBeanCursor();
        int sca = cursor.getCount();
        Util.L("--- updateBookmarkArtistBean getArtistBeanCursor getCount:" + sca );
        // The last-run day is saved only when at least one row exists. With an empty cursor
        // nothing is stored, so the next call queries again.
        if( sca > 0) {
            Util.L(" *** Artist Update !! :"+sca);
            cursor.moveToFirst();
            // Each row is handled inside its own try, so one failed request is logged and the
            // remaining artists are still refreshed.
            for( int i=0; i<sca; i++) {
                try {
                    // The request is keyed by the row's artistNo. The other fields are fixed
                    // values.
                    KeyWordSearchParamBean param = new KeyWordSearchParamBean();
                    int artistNo = cursor.getInt(cursor.getColumnIndex("artistNo"));
                    param.artistNo = ""+artistNo;
                    param.count = 3;
                    param.page = 1;
                    param.kind = "";
                    param.sortColumn = 3;
                    param.sortOrder = 2;
                    // A POST to the keyword search endpoint; getBean parses the response into
                    // KeyWordSearchResBean.
                    MoraHttpController controller = new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getKeywordSearchDo(), param);
                    KeyWordSearchResBean meta = controller.getBean(KeyWordSearchResBean.class);
                    BookmarkBean bean = new BookmarkBean();
                    // When the response has no artist, this row is left unchanged and the loop
                    // moves on.
                    if(meta.artist != null){
                        bean.artistNo = meta.artist.artistNo;
                        bean.artistComment = meta.artist.artistComment;
                        bean.displayStartDate = meta.artist.displayStartDate;
                        bean.displayStartDate = meta.artist.displayStartDate;
                        bean.updDate = meta.artist.updDate;
                        bean.displayStartDate = meta.artist.displayStartDate;
                        bean.updDate = meta.artist.updDate;
                        bean.artistName = meta.artist.artistName;
                        bean.artistNameKana = meta.artist.artistNameKana;
                        bean.artistThumbnail = meta.artist.artistThumbnail;
                        bean.artistPhoto = meta.artist.artistPhoto;
                        //更新(ブックマーク一覧のために自分のAMSユーザーIDで検索)
                        TableBookmark.updateArtistBean( bean, StaticInfo.getAmsUserId() );
                    }
                    Util.L(" *** Artist Update !! artist No:"+i);
                } catch (final Exception e) {
                    MLog.e("Artist Update error:"+e.getMessage(), e);
                }
                // Called outside the try, so the cursor advances even when the request for this
                // row failed.
                cursor.moveToNext();
            }
            cursor.close();
            // The day is re-read after the requests instead of reusing nowTimeStr, so the stored
            // day is whatever getLastHttpAccessTime reports after the loop.
            nowTimeStr = fmt.format(StaticInfo.getLastHttpAccessTime());
            Property.setLastBookmarkUpdateTime(nowTimeStr);
            Util.L("--- updateBookmarkArtistBean nowTimeStr SAVED : "+nowTimeStr);
        } else {
            cursor.close();
        }
        Util.L(" *** Artist Update !! complete");
    }

    /**
     * ブックマーク削除
     * @param bookmarkBean 削除するブックマークBean
     */
    public static void deleteBookmark( BookmarkBean bookmarkBean ) throws Exception {
        MLog.iStart("delete bookmark");
        // Removes the row by the bean's id alone. The start and end log markers bracket the
        // delete.
        TableBookmark.delete(bookmarkBean.id);
        MLog.iEnd("delete bookmark");
    }

}
