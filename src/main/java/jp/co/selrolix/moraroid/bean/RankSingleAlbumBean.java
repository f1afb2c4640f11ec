/*
 * Adds a prefecture-level ranking array to the publish bean.
 */
package jp.co.selrolix.moraroid.bean;

public class RankSingleAlbumBean extends PublishBean
{
	private static final long serialVersionUID = -4917539367022571476L;

	public RankingBean[] prefectureTop;
}
