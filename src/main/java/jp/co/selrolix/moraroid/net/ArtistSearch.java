/*
 * Fetches one page of an artist's catalogue from the store search endpoint and keeps the artist
 * details, that page's package or track items and the reported total for later reads. The
 * constructor fixes page size, filter and sort. setArtistNo must be called before get, which
 * otherwise throws IllegalStateException. get turns the filter and sort constants into request
 * fields and posts them through MoraHttpController. It rejects a missing artist, or one whose page
 * flag is "0", with MAPFException, and only then replaces the stored results.
 * getArtistNoFromMaterialNo is a separate one-result keyword search that maps a material number to
 * an artist number.
 */
package jp.co.selrolix.moraroid.net;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;
import jp.co.selrolix.moraroid.bean.meta.KeyWordSearchParamBean;
import jp.co.selrolix.moraroid.bean.meta.KeyWordSearchResBean;
import jp.co.selrolix.moraroid.bean.meta.StoreArtistSearchParamBean;
import jp.co.selrolix.moraroid.bean.meta.StoreArtistSearchResBean;
import jp.co.selrolix.moraroid.bean.meta.StoreSearchArtistInfoBean;
import jp.co.selrolix.moraroid.bean.meta.StoreSearchPackageResultBean;
import jp.co.selrolix.moraroid.bean.meta.StoreSearchTrackResultBean;
import jp.co.selrolix.moraroid.core.Property;

/**
 * アーティスト検索用クラス
 */
public class ArtistSearch
{
	public static final int REQUEST_PARAM_COUNT = 20;
	
    /**
     * 取得時のメディアフォーマットのフィルタパターン
     * すべて
     */
    public static final int FILTER_TYPE_ALL = 0;
    /**
     * 取得時のメディアフォーマットのフィルタパターン
     * 音楽のみ
     */
    public static final int FILTER_TYPE_MUSIC = 1;
    /**
     * 取得時のメディアフォーマットのフィルタパターン
     * ハイレゾのみ
     */
    public static final int FILTER_TYPE_HIGH_RES = 2;
    /**
     * 取得時のメディアフォーマットのフィルタパターン
     * ミュージックビデオのみ
     */
    public static final int FILTER_TYPE_VIDEO = 3;
    /**
     * トラックリストのみ
     */
    public static final int FILTER_TYPE_TRACK_LIST = 4;
    
    /**
     * ソート順
     * 発売日（降順）
     */
    public static final int SORT_ORDER_DATE_DESC = 0;
    /**
     * ソート順
     * 売上（降順）
     */
    public static final int SORT_ORDER_SALES_DESC = 1;
    /**
     * ソート順
     * タイトル（降順）
     */
    public static final int SORT_ORDER_TITLE_DESC = 2;
    
    /**
     * Integer.MIN_VALUE marks "not set" and validate() compares against it, so MIN_VALUE itself
     * can never be used as a real artist number.
     */
    private int mArtistNo = Integer.MIN_VALUE;
    
    /** 取得件数 */
    private int mSearchCount;
    /** メディアフォーマットのフィルタパターン */
    private int mFilterType;
    /** ソート順 */
    private int mSortOrder;
    
    /**
     * get() resets this to 0 before reading the response. If a response has no result block for
     * the current filter, the total stays 0.
     */
    private int mTotalCount = 0;
    /**
     * Stays null until the first get() that passes both checks; a get() that throws keeps the
     * previous value.
     */
    private StoreSearchArtistInfoBean mArtistInfo;
    /**
     * get() clears and refills these same list instances, so a list obtained earlier from
     * getPackageList or getTrackList shows the newest page's contents after a later get().
     */
    private ArrayList<StoreSearchPackageResultBean> mPackageList = new ArrayList<StoreSearchPackageResultBean>();
    private ArrayList<StoreSearchTrackResultBean> mTrackList = new ArrayList<StoreSearchTrackResultBean>();
    
    /**
     * コンストラクタ
     * @param count 取得件数
     * @param filterType メディアフォーマットのフィルタパターン
     * @param sortOrder ソート順
     */
    public ArtistSearch(int count, int filterType, int sortOrder)
    {
        init(count, filterType, sortOrder);
    }
    
    /**
     * 全件数取得
     * 
     * <code>get()</code>実行後に呼び出すことで最新の全件数が取得可能
     * @return 全件数
     */
    public int getTotalCount()
    {
        return mTotalCount;
    }
    
    /**
     * アーティスト情報の取得
     * 
     * <code>get()</code>実行後に呼び出すことで取得可能
     * @return アーティスト情報
     */
    public StoreSearchArtistInfoBean getArtistInfo()
    {
        return mArtistInfo;
    }
    
    /**
     * パッケージ商品の取得
     * 
     * <code>get()</code>実行後に呼び出すことで取得可能 
     * @return パッケージ商品
     */
    public ArrayList<StoreSearchPackageResultBean> getPackageList()
    {
        return mPackageList;
    }
    
    /**
     * トラック商品の取得
     * 
     * <code>get()</code>実行後に呼び出すことで取得可能 
     * @return トラック商品
     */
    public ArrayList<StoreSearchTrackResultBean> getTrackList()
    {
        return mTrackList;
    }
    
    /**
     * Values are stored without checks. A filterType that matches no constant leaves kind unset
     * and fills neither list in get(); an unmatched sortOrder leaves both sort fields untouched.
     */
    private void init(int count, int filterType, int sortOrder)
    {
    	mSearchCount = count;
    	mFilterType = filterType;
    	mSortOrder = sortOrder;
    }
    
    /**
     * Checks only that setArtistNo has been called; page, count, filter and sort are not checked
     * here.
     */
    private void validate() throws IllegalStateException
    {
        if (mArtistNo == Integer.MIN_VALUE)
        {
            throw new IllegalStateException("Artist number has not been set.");
        }
    }
    
    /**
     * アーティスト情報の取得
     * 
     * @param page 取得ページ数 
     * @throws Exception 
     */
    public void get(int page) throws Exception
    {
    	validate();
		
		StoreArtistSearchParamBean requestParam = new StoreArtistSearchParamBean();
		requestParam.artistNo = Integer.toString(mArtistNo);
		requestParam.count = mSearchCount;
		requestParam.page = page;
		
		// FILTER_TYPE_ALL sends kind "02" with an empty format list. MUSIC, HIGH_RES and VIDEO
		// send the same kind plus one or two format numbers as strings. TRACK_LIST switches kind
		// to "03" and adds no formats.
		switch (mFilterType)
		{
            case ArtistSearch.FILTER_TYPE_ALL:
                requestParam.kind = "02";
                break;
                
            case ArtistSearch.FILTER_TYPE_MUSIC:
                // 音楽
                requestParam.kind = "02";
                requestParam.mediaFormatNoList.add(Integer.toString(10));
                break;
                
            case ArtistSearch.FILTER_TYPE_HIGH_RES:
                // ハイレゾ
                requestParam.kind = "02";
                requestParam.mediaFormatNoList.add(Integer.toString(12));
                requestParam.mediaFormatNoList.add(Integer.toString(13));
                break;
                
            case ArtistSearch.FILTER_TYPE_VIDEO:
                // ビデオ
                requestParam.kind = "02";
                requestParam.mediaFormatNoList.add(Integer.toString(11));
                break;

            case ArtistSearch.FILTER_TYPE_TRACK_LIST:
            	// トラックリスト
            	requestParam.kind = "03";
            	break;
		}
		
		// All three orders send sortOrder 2 and differ only in sortColumn: 1 for date, 3 for
		// sales, 2 for title.
		switch (mSortOrder)
		{
            case ArtistSearch.SORT_ORDER_DATE_DESC:
                requestParam.sortColumn = 1;
                requestParam.sortOrder = 2;
                break;
                
            case ArtistSearch.SORT_ORDER_SALES_DESC:
                requestParam.sortColumn = 3;
                requestParam.sortOrder = 2;
                break;
                
            case ArtistSearch.SORT_ORDER_TITLE_DESC:
                requestParam.sortColumn = 2;
                requestParam.sortOrder = 2;
                break;
		}
		
		// MoraHttpController builds an https URL from the configured server host and this path.
		// getBean throws for any HTTP status other than 200 and for a non-success resultCode, so
		// those cases never reach the checks below.
		MoraHttpController http = new MoraHttpController(
				Http.Method.POST,
				Property.getMapfServer(),
				Property.getStoreArtistSearchDo(),
				requestParam
		);
		
		StoreArtistSearchResBean responseBean = null;
		
		responseBean = http.getBean(StoreArtistSearchResBean.class);
		
		// A null bean or a missing artistInfo is reported with result code E_0000102, the same
		// code getArtistNoFromMaterialNo uses when no artist comes back.
		if(responseBean == null || responseBean.artistInfo == null)
		{
		    BaseResBean errBean = new BaseResBean();
			errBean.resultCode = "E_0000102";
			throw new MAPFException(
					errBean,
					"Artist is not found artistNo:" + requestParam.artistNo
			);
		}
		
		// Only the exact string "0" rejects the artist; a null or any other flag value lets it
		// through.
		if("0".equals(responseBean.artistInfo.artistPageFlg))
		{
		    BaseResBean errBean = new BaseResBean();
			errBean.resultCode = "E_0000101";
			throw new MAPFException(
					errBean,
					"Artist can't display" + " artistPageFlg:" + responseBean.artistInfo.artistPageFlg
			);
		}
		
		// The reset happens after both checks, so a throw above leaves the previous page's artist,
		// lists and total intact.
		mPackageList.clear();
		mTrackList.clear();
		mTotalCount = 0;
		mArtistInfo = responseBean.artistInfo;
		
		// The filter chosen at construction decides which block is read. The four media filters
		// copy packageResult into mPackageList, and TRACK_LIST copies trackResult into mTrackList,
		// so the other list stays empty. The total is taken from a block only when its list array
		// is non-null.
		switch(mFilterType)
		{
            case ArtistSearch.FILTER_TYPE_ALL:
            case ArtistSearch.FILTER_TYPE_MUSIC:
            case ArtistSearch.FILTER_TYPE_HIGH_RES:
            case ArtistSearch.FILTER_TYPE_VIDEO:
                if(responseBean.packageResult != null
                && responseBean.packageResult.list != null
                ){
                    mTotalCount = responseBean.packageResult.total;
                    mPackageList.addAll(Arrays.asList(responseBean.packageResult.list));
                }
				break;
				
			case ArtistSearch.FILTER_TYPE_TRACK_LIST:
				if(responseBean.trackResult != null
				&& responseBean.trackResult.list != null)
				{
					mTotalCount = responseBean.trackResult.total;
					mTrackList.addAll(Arrays.asList(responseBean.trackResult.list));
				}
				break;
	    }
	}
    
    /**
     * アーティスト番号の設定
     * @param artistNo アーティスト番号
     */
    public void setArtistNo(int artistNo)
    {
    	mArtistNo = artistNo;
	}
    
    /**
     * 素材番号からアーティスト番号を取得
     * @param materialNo 素材番号
     * @return アーティスト番号
     * @throws Exception
     */
    public int getArtistNoFromMaterialNo(int materialNo) throws Exception
    {
    	// A single-item keyword search keyed only by material number with an empty kind. The sort
    	// fields use the same pair of values get() sends for SORT_ORDER_SALES_DESC.
    	KeyWordSearchParamBean param = new KeyWordSearchParamBean();
		param.materialNo = Integer.toString(materialNo);
		param.count = 1;
		param.page = 1;
		param.kind = "";
		param.sortColumn = 3;
		param.sortOrder = 2;
		
		MoraHttpController http = new MoraHttpController(
				Http.Method.POST,
				Property.getMapfServer(),
				Property.getKeywordSearchDo(),
				param
		);
		
		KeyWordSearchResBean res = null;
		
		res = http.getBean(KeyWordSearchResBean.class);
		
    	// This method neither reads nor changes mArtistNo, so a caller must pass the returned
    	// number to setArtistNo before calling get().
    	if(res == null || res.artist == null)
		{
    		BaseResBean errBean = new BaseResBean();
			errBean.resultCode = "E_0000102";
			throw new MAPFException(
					errBean,
					String.format("Artist is not found. artistNo[%s], materialNo[%s]", String.valueOf(param.artistNo), String.valueOf(param.materialNo))
			);
		}
    	return res.artist.artistNo;
    }
}
