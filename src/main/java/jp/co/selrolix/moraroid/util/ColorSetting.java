/*
 * Supplies fixed screen color palettes as ARGB ints. Each of the four palettes is a nine-entry
 * array whose slots follow the POSITION_* indices. The public getters pass a palette ID to
 * getColorList, which picks an array, and then read one slot. All colors are parsed once when the
 * class loads, so a getter does only a switch and an array read. An ID outside the four known ones
 * gets the default palette.
 */
package jp.co.selrolix.moraroid.util;

import android.graphics.Color;

public class ColorSetting {
	/**
	 * 色設定ID
	 * デフォルト
	 */
	public static final int ID_DEFAULT = 1;
	/**
	 * 色設定ID
	 * 高解像度
	 */
	public static final int ID_HIGHRESO = 2;
	/**
	 * 色設定ID
	 * 設定
	 */
	public static final int ID_SETTING = 3;
	/**
	 * 色設定ID
	 * ビデオ
	 */
	public static final int ID_VIDEO = 4;

	/**
	 * 各種色の配列ID：ツールバー背景（画面上部）
	 */
	private static final int POSITION_TOOL_BAR_BG = 0;

	/**
	 * 各種色の配列ID：ツールバー下線（画面上部）
	 */
	private static final int POSITION_TOOL_BAR_UNDER_LINE = 1;

	/**
	 * 各種色の配列ID：画面背景
	 */
	private static final int POSITION_PARTS_BG = 2;

	/**
	 * 各種色の配列ID：タイトル背景
	 */
	private static final int POSITION_PARTS_TITLE_BG = 3;

	/**
	 * 各種色の配列ID：タイトル文字色
	 */
	private static final int POSITION_PARTS_TITLE_TEXT = 4;

	/**
	 * 各種色の配列ID：文字1
	 * タイトル以外の文字色1
	 */
	private static final int POSITION_PARTS_TEXT1 = 5;

	/**
	 * 各種色の配列ID：文字2
	 * タイトル以外の文字色2
	 */
	private static final int POSITION_PARTS_TEXT2 = 6;

	/**
	 * 各種色の配列ID：文字3
	 * タイトル以外の文字色3
	 */
	private static final int POSITION_PARTS_TEXT3 = 7;

	/**
	 * 各種色の配列ID：文字4
	 * タイトル以外の文字色4
	 */
	private static final int POSITION_PARTS_TEXT4 = 8;

	/**
	 * Color.parseColor turns each #RRGGBB string into an int with full alpha; a malformed string
	 * would throw IllegalArgumentException while the class initializes, so the first use of
	 * ColorSetting would fail.
	 */
	private static final int DEFAULT_TOOL_BAR_BG_COLOR = Color.parseColor("#08112e");
	private static final int DEFAULT_TOOL_BAR_UNDER_COLOR = Color.parseColor("#08112e");
	private static final int DEFAULT_BG_COLOR = Color.parseColor("#F5F5F5");
	private static final int DEFAULT_TITLE_BG_COLOR = Color.parseColor("#DCDCDC");
	private static final int DEFAULT_TITLE_TEXT_COLOR = Color.parseColor("#333333");
	private static final int DEFAULT_TEXT1_COLOR = Color.parseColor("#333333");
	private static final int DEFAULT_TEXT2_COLOR = Color.parseColor("#777777");
	private static final int DEFAULT_TEXT3_COLOR = Color.parseColor("#ff0000");
	/**
	 * Each palette array must list its nine colors in POSITION_* order. A new position needs a
	 * value appended to all four arrays, or its getter throws ArrayIndexOutOfBoundsException for
	 * any palette that lacks it.
	 */
	private static final int DEFAULT_TEXT4_COLOR = Color.parseColor("#888888");
	/**
	 * デフォルトの色一覧（POSITION_* 順）
	 */
	private static final int[] DEFAULT_COLOR_LIST = new int[] { DEFAULT_TOOL_BAR_BG_COLOR, DEFAULT_TOOL_BAR_UNDER_COLOR,
			DEFAULT_BG_COLOR, DEFAULT_TITLE_BG_COLOR, DEFAULT_TITLE_TEXT_COLOR, DEFAULT_TEXT1_COLOR, DEFAULT_TEXT2_COLOR,
			DEFAULT_TEXT3_COLOR, DEFAULT_TEXT4_COLOR };

	/**
	 * The high-resolution values equal the default ones slot for slot, so ID_HIGHRESO currently
	 * gives the same colors as ID_DEFAULT; because the arrays are separate, changing one set
	 * leaves the other untouched.
	 */
	private static final int HIGHRESO_TOOL_BAR_BG_COLOR = Color.parseColor("#08112e");
	private static final int HIGHRESO_TOOL_BAR_UNDER_COLOR = Color.parseColor("#08112e");
	private static final int HIGHRESO_BG_COLOR = Color.parseColor("#F5F5F5");
	private static final int HIGHRESO_TITLE_BG_COLOR = Color.parseColor("#DCDCDC");
	private static final int HIGHRESO_TITLE_TEXT_COLOR = Color.parseColor("#333333");
	private static final int HIGHRESO_TEXT1_COLOR = Color.parseColor("#333333");
	private static final int HIGHRESO_TEXT2_COLOR = Color.parseColor("#777777");
	private static final int HIGHRESO_TEXT3_COLOR = Color.parseColor("#ff0000");
	private static final int HIGHRESO_TEXT4_COLOR = Color.parseColor("#888888");
	/**
	 * 高解像度の色一覧（POSITION_* 順）
	 */
	private static final int[] HIGHRESO_COLOR_LIST = new int[] { HIGHRESO_TOOL_BAR_BG_COLOR, HIGHRESO_TOOL_BAR_UNDER_COLOR,
			HIGHRESO_BG_COLOR, HIGHRESO_TITLE_BG_COLOR, HIGHRESO_TITLE_TEXT_COLOR, HIGHRESO_TEXT1_COLOR,
			HIGHRESO_TEXT2_COLOR, HIGHRESO_TEXT3_COLOR, HIGHRESO_TEXT4_COLOR };

	/**
	 * The settings palette differs from the default in five slots: toolbar background, toolbar
	 * underline, screen background, text 1 and text 2; the title colors and texts 3 and 4 match.
	 */
	private static final int SETTING_TOOL_BAR_BG_COLOR = Color.parseColor("#666666");
	private static final int SETTING_TOOL_BAR_UNDER_COLOR = Color.parseColor("#585858");
	private static final int SETTING_BG_COLOR = Color.parseColor("#e5e5e5");
	private static final int SETTING_TITLE_BG_COLOR = Color.parseColor("#DCDCDC");
	private static final int SETTING_TITLE_TEXT_COLOR = Color.parseColor("#333333");
	private static final int SETTING_TEXT1_COLOR = Color.parseColor("#000000");
	private static final int SETTING_TEXT2_COLOR = Color.parseColor("#323232");
	private static final int SETTING_TEXT3_COLOR = Color.parseColor("#ff0000");
	private static final int SETTING_TEXT4_COLOR = Color.parseColor("#888888");
	/**
	 * 設定の色一覧（POSITION_* 順）
	 */
	private static final int[] SETTING_COLOR_LIST = new int[] { SETTING_TOOL_BAR_BG_COLOR, SETTING_TOOL_BAR_UNDER_COLOR,
			SETTING_BG_COLOR, SETTING_TITLE_BG_COLOR, SETTING_TITLE_TEXT_COLOR, SETTING_TEXT1_COLOR, SETTING_TEXT2_COLOR,
			SETTING_TEXT3_COLOR, SETTING_TEXT4_COLOR };

	/**
	 * The video palette matches the default in every slot except text 4.
	 */
	private static final int VIDEO_TOOL_BAR_BG_COLOR = Color.parseColor("#08112e");
	private static final int VIDEO_TOOL_BAR_UNDER_COLOR = Color.parseColor("#08112e");
	private static final int VIDEO_BG_COLOR = Color.parseColor("#F5F5F5");
	private static final int VIDEO_TITLE_BG_COLOR = Color.parseColor("#DCDCDC");
	private static final int VIDEO_TITLE_TEXT_COLOR = Color.parseColor("#333333");
	private static final int VIDEO_TEXT1_COLOR = Color.parseColor("#333333");
	private static final int VIDEO_TEXT2_COLOR = Color.parseColor("#777777");
	private static final int VIDEO_TEXT3_COLOR = Color.parseColor("#ff0000");
	private static final int VIDEO_TEXT4_COLOR = Color.parseColor("#000000");
	/**
	 * ビデオの色一覧（POSITION_* 順）
	 */
	private static final int[] VIDEO_COLOR_LIST = new int[] { VIDEO_TOOL_BAR_BG_COLOR, VIDEO_TOOL_BAR_UNDER_COLOR, VIDEO_BG_COLOR,
			VIDEO_TITLE_BG_COLOR, VIDEO_TITLE_TEXT_COLOR, VIDEO_TEXT1_COLOR, VIDEO_TEXT2_COLOR, VIDEO_TEXT3_COLOR, VIDEO_TEXT4_COLOR };

	/**
	 * ID_DEFAULT and every unmatched value (0, negatives, 5 and up) fall through to
	 * DEFAULT_COLOR_LIST, so no ID fails. The result is the shared static array itself, which only
	 * the getters below read.
	 */
	private static int[] getColorList(final int colorSettingId) {
		switch (colorSettingId) {
		case ID_HIGHRESO:
			return HIGHRESO_COLOR_LIST;
		case ID_SETTING:
			return SETTING_COLOR_LIST;
		case ID_VIDEO:
			return VIDEO_COLOR_LIST;
		case ID_DEFAULT:
		default:
			return DEFAULT_COLOR_LIST;
		}
	}

	/**
	 * ツールバー背景の色を返す
	 *
	 * @param colorSettingId
	 *            色設定ID
	 * @return ツールバー背景の色
	 */
	public static int getToolBarBgColor(final int colorSettingId) {
		// Example: getToolBarBgColor(ID_SETTING) selects SETTING_COLOR_LIST and reads slot 0, the
		// value parsed from "#666666"; ID_VIDEO or an unknown ID yields the "#08112e" value.
		return getColorList(colorSettingId)[POSITION_TOOL_BAR_BG];
	}

	/**
	 * ツールバー下線の色を返す
	 *
	 * @param colorSettingId
	 *            色設定ID
	 * @return ツールバー下線の色
	 */
	public static int getToolBarUnderLineColor(final int colorSettingId) {
		// Reads slot 1; in every palette but the settings one it equals the toolbar background, so
		// the underline differs from the background only under ID_SETTING.
		return getColorList(colorSettingId)[POSITION_TOOL_BAR_UNDER_LINE];
	}

	/**
	 * 画面背景の色を返す
	 *
	 * @param colorSettingId
	 *            色設定ID
	 * @return 画面背景の色
	 */
	public static int getBgColor(final int colorSettingId) {
		// Reads slot 2, e.g. ID_SETTING gives the "#e5e5e5" value while all other IDs give
		// "#F5F5F5".
		return getColorList(colorSettingId)[POSITION_PARTS_BG];
	}

	/**
	 * タイトル背景の色を返す
	 *
	 * @param colorSettingId
	 *            色設定ID
	 * @return タイトル背景の色
	 */
	public static int getTitleBgColor(final int colorSettingId) {
		// Slot 3 holds the same value in all four palettes, so the ID does not change the result.
		return getColorList(colorSettingId)[POSITION_PARTS_TITLE_BG];
	}

	/**
	 * タイトル文字色の色を返す
	 *
	 * @param colorSettingId
	 *            色設定ID
	 * @return タイトル文字色の色
	 */
	public static int getTitleTextColor(final int colorSettingId) {
		// Slot 4 is also identical across palettes.
		return getColorList(colorSettingId)[POSITION_PARTS_TITLE_TEXT];
	}

	/**
	 * 文字色1（タイトル以外）の色を返す
	 *
	 * @param colorSettingId
	 *            色設定ID
	 * @return 文字色1（タイトル以外）の色
	 */
	public static int getText1Color(final int colorSettingId) {
		// Slot 5; only ID_SETTING differs from the others here.
		return getColorList(colorSettingId)[POSITION_PARTS_TEXT1];
	}

	/**
	 * 文字色2（タイトル以外）の色を返す
	 *
	 * @param colorSettingId
	 *            色設定ID
	 * @return 文字色2（タイトル以外）の色
	 */
	public static int getText2Color(final int colorSettingId) {
		// Slot 6, again differing only under ID_SETTING.
		return getColorList(colorSettingId)[POSITION_PARTS_TEXT2];
	}

	/**
	 * 文字色3（タイトル以外）の色を返す
	 *
	 * @param colorSettingId
	 *            色設定ID
	 * @return 文字色3（タイトル以外）の色
	 */
	public static int getText3Color(final int colorSettingId) {
		// Slot 7 holds the same value in every palette.
		return getColorList(colorSettingId)[POSITION_PARTS_TEXT3];
	}

	/**
	 * 文字色4（タイトル以外）の色を返す
	 *
	 * @param colorSettingId
	 *            色設定ID
	 * @return 文字色4（タイトル以外）の色
	 */
	public static int getText4Color(final int colorSettingId) {
		// Slot 8, the last index of each array; only ID_VIDEO gives a value different from the
		// default here.
		return getColorList(colorSettingId)[POSITION_PARTS_TEXT4];
	}

}
