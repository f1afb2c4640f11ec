package jp.co.selrolix.moraroid.bean;

/**
 * Adds ranking fields to a track. Integer.MIN_VALUE in rank or movement means the value was not
 * supplied.
 */
public class RankingBean extends TrackListBean
{
	// rank Integer.MIN_VALUEで初期化
	public int rank = Integer.MIN_VALUE;

	// movement Integer.MIN_VALUEで初期化
	public int movement = Integer.MIN_VALUE;

	// 都道府県
	public String prefecture;
}
