/*
 * The video version of the prefecture ranking: isVideoRank returns true, and getJsonURI supplies
 * the video prefecture JSON path.
 */
package jp.co.selrolix.moraroid.activity.music;

import jp.co.selrolix.moraroid.core.Property;

/**
 * VideoRanking-都道府県用
 */
public class VideoRankPref extends MusicRankSinglePref {

    protected int mBookmarkKind = 3;

    @Override
    protected boolean isVideoRank() {
        return true;
    }

    @Override
    protected String getJsonURI() throws Exception {
        return Property.getVideoPrefectureJson();
    }
}
