/*
 * Holds one music package's metadata and its track list, and answers track lookups over trackList.
 * All three methods walk trackList in array order, so it must be set before any of them is called.
 */
package jp.co.selrolix.moraroid.bean;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.util.Util;

public class MusicPackageBean extends MaterialBean{
	private static final long serialVersionUID = 4017350889260120737L;
	
	
	
	public String dispStartDate;
	public TrackListBean[] trackList;
	public RecommendListBean recommendListBean;
	public String specialPageUrl;
	public String packageId;
	public String displayLabelname;
	public String labelcompanyname;
	public String labelname;
	public int artistNo;
	public String bitPerSample;
	/**
	 * Starts at Integer.MIN_VALUE, so an unassigned frequency differs from a real 0.
	 */
	public int samplingFreq = Integer.MIN_VALUE;
	public double fileSize;
	public String mediaFlg;
	public int distFlg;
	public int dispFlg;
	public int reviewableFlg;
	public String bannerimage0;
	public String bannerLinkUrl0;
	public String bannerTargetBlank0;
	public String bannerimage1;
	public String bannerLinkUrl1;
	public String bannerTargetBlank1;
	public String bannerimage2;
	public String bannerLinkUrl2;
	public String bannerTargetBlank2;
	public String bannerimage3;
	public String bannerLinkUrl3;
	public String bannerTargetBlank3;
	
	
	public MusicPackageBean(){
	}
	
	/**
	 * Collects material numbers from the clicked track to the end of trackList. It keeps only
	 * tracks that pass Util.isListen and whose mediaFlg parses to 1. E.g. with tracks 5, 6, 7, a
	 * click on 6, and track 7 having mediaFlg "2", the result is [6] if track 6 qualifies. With no
	 * matching track the result is an empty list.
	 */
	public ArrayList<Integer> getListenMaterialNoList(int clickMaterialNo){
		ArrayList<Integer> list = new ArrayList<Integer>();
		boolean startFlg = false;
		for(TrackListBean track : trackList){
			if(track.materialNo == clickMaterialNo){
				startFlg = true;
			}
			// Short-circuiting means mediaFlg is parsed only after a track passes the start and
			// listen checks; a non-numeric value there throws NumberFormatException.
			if ((startFlg == true) && (Util.isListen(track.listenFlg))
					&& (Integer.parseInt(track.mediaFlg) == 1) ) {
				list.add(track.materialNo);
	        }
		}
		return list;
	}
	

	/**
	 * Returns the first track with this materialNo; with no match it returns a new TrackListBean,
	 * never null.
	 */
	public TrackListBean getTrackListBeanByMaterialNo(int materialNo){
		TrackListBean trackListBean = new TrackListBean();
		for(TrackListBean track : trackList){
			if(track.materialNo == materialNo ){
				trackListBean = track;
				break;
			}
		}
		return trackListBean;
	}
	/**
	 * Same lookup keyed on trackNo, with the same non-null fallback.
	 */
	public TrackListBean getTrackListBeanByTrackNo(int trackNo){
		TrackListBean trackListBean = new TrackListBean();
		for(TrackListBean track : trackList){
			if(track.trackNo == trackNo ){
				trackListBean = track;
				break;
			}
		}
		return trackListBean;
	}
}
