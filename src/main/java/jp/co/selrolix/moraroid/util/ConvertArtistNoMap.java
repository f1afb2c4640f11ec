/*
 * Holds a fixed lookup from one artist number to another, filled with 27 pairs when the class
 * loads; callers read the public map by Integer key and get null from get for any number not
 * listed.
 */
package jp.co.selrolix.moraroid.util;

import java.util.HashMap;
import java.util.Map;

public class ConvertArtistNoMap {
	public static final String CONVERT_CPID = "smn";
	/**
	 * A plain HashMap exposed directly, so a put or remove by any caller changes the lookup for
	 * the whole process; each key is put once, so no later line overwrites an earlier one.
	 */
	public static final Map<Integer, Integer> convertArtistNoMap;
	static {
		convertArtistNoMap = new HashMap<Integer, Integer>();
		convertArtistNoMap.put(635, 123170);
		convertArtistNoMap.put(564, 490);
		convertArtistNoMap.put(540, 180);
		convertArtistNoMap.put(650, 11346);
		convertArtistNoMap.put(549, 11506);
		convertArtistNoMap.put(479, 11239);
		convertArtistNoMap.put(660, 577);
		convertArtistNoMap.put(644, 572);
		convertArtistNoMap.put(511, 11271);
		convertArtistNoMap.put(14496, 29410);
		convertArtistNoMap.put(493, 11257);
		convertArtistNoMap.put(8074, 4915);
		convertArtistNoMap.put(58137, 58237);
		convertArtistNoMap.put(639, 11517);
		convertArtistNoMap.put(617, 11328);
		convertArtistNoMap.put(22187, 22763);
		convertArtistNoMap.put(486, 140541);
		convertArtistNoMap.put(569, 1709);
		convertArtistNoMap.put(615, 495);
		convertArtistNoMap.put(108192, 110160);
		convertArtistNoMap.put(536, 204);
		convertArtistNoMap.put(25940, 25866);
		convertArtistNoMap.put(6112, 6308);
		convertArtistNoMap.put(8921, 7955);
		convertArtistNoMap.put(3565, 3640);
		convertArtistNoMap.put(2391, 2279);
		convertArtistNoMap.put(568, 331);
	}
}
