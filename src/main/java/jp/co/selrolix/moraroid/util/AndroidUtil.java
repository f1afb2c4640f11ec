/*
 * Android helper routines with no shared state. They cover display metrics and dp-to-pixel
 * conversion, and a WebView size scaled against fixed reference pixel counts. They also choose
 * between thumbnail and full-size image names by density for several bean types. Others handle
 * external storage and the cache directory, build a user agent suffix from the package version and
 * Property values, and check that an intent can be launched. Several routines compare a float
 * density with exactly 1.5 or 2.0, so any other density takes their default branch.
 */
package jp.co.selrolix.moraroid.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;

import jp.co.selrolix.moraroid.bean.BookmarkBean;
import jp.co.selrolix.moraroid.bean.MaterialBean;
import jp.co.selrolix.moraroid.bean.NewReleaseBean;
import jp.co.selrolix.moraroid.bean.meta.KeyWordArtistResBean;
import jp.co.selrolix.moraroid.bean.meta.KeyWordResultResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResultResBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;

public class AndroidUtil {
    /**
     * Matched with == only; densities such as 1.3 or 3.0 match neither constant.
     */
    public final static float DENSITY_HDPI = 1.5f;
    public final static float DENSITY_XHDPI = 2.0f;

    /**
     * Reference pixel counts used as the base in resizeLayoutDiptoPixel; which one is used depends
     * on the isIS03 flag and the density.
     */
    private final static int IS03_HEIGHTPIXELS = 960;
    public final static int IS03_WIDTHPIXELS = 640;
    private final static int XPERIA_HEIGHTPIXELS = 854;
    public final static int XPERIA_WIDTHPIXELS = 480;

    /**
     * DisplayMetricsを返します。
     *
     * @param context Context
     * @return 解像度情報
     */
    public static final DisplayMetrics getDisplayMetrics(Context context) {
        // The cast means context must be an Activity; any other Context throws ClassCastException.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * ディスプレイ密度の値を単位なしの係数で返します。
     *
     * @param context Context
     * @return ディスプレイ密度の値
     */
    public static final float getDisplayDensity(Context context) {
        //Android11以上は新しい取得方法でdensityを取得する。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 (R) and later the density comes from resources, so any Context works;
            // older versions go through getDisplayMetrics and need an Activity.
            return context.getResources().getDisplayMetrics().density;
        } else {
            DisplayMetrics metrics = getDisplayMetrics(context);
            return metrics.density;
        }
    }

    /**
     * dip(dp)値をidp(dp)単位のfloat値でpixel値に変換して返します。
     *
     * @param context Context
     * @param dip     入力値
     * @return float値で出力
     */
    public static final float dipToPixcelByFloat(Context context, float dip) {
        // Always goes through getDisplayMetrics, so an Activity is needed on every version.
        // Example: 10 dp at density 1.5 gives 15.0.
        return dip * getDisplayMetrics(context).density;
    }

    /**
     * dip(dp)値をidp(dp)単位で入力しpixel値に変換して返します。
     *
     * @param context Context
     * @param dip     dpで入力
     * @return pixelで出力
     */
    public static final int dipToPixel(Context context, int dip) {
        // Rounds half up, so 3 dp at density 1.5 is 4.5 and becomes 5.
        return Math.round(dipToPixcelByFloat(context, (float) dip));
    }

    /**
     * 機種毎にWebViewの画面サイズを最適化した際の座標値を返します。
     *
     * @param density            float
     * @param webviewLayoutSize  int
     * @param currentDeviceWidth int
     * @param isIS03             boolean
     * @return 最適化後サイズ
     */
    public static int resizeLayoutDiptoPixel(float density, int webviewLayoutSize, int currentDeviceWidth, boolean isIS03) {
        //動的にサイズ変更が必要のない機種は0を返す。
        int resizePixel = 0;

        // With isIS03 true the *_WIDTHPIXELS constants serve as the base, otherwise the
        // *_HEIGHTPIXELS ones; any other density leaves the base at 0.
        int baseHeightPixels = 0;
        if (isIS03) {
            if (density == DENSITY_HDPI) {
                baseHeightPixels = XPERIA_WIDTHPIXELS;
            } else if (density == DENSITY_XHDPI) {
                baseHeightPixels = IS03_WIDTHPIXELS;
            }
        } else {
            if (density == DENSITY_HDPI) {
                baseHeightPixels = XPERIA_HEIGHTPIXELS;
            } else if (density == DENSITY_XHDPI) {
                baseHeightPixels = IS03_HEIGHTPIXELS;
            }
        }

        // defaultDpi ends up equal to density when that is 1.5 or 2.0, and 0 otherwise, which
        // disables resizing.
        float defaultDpi = 0.0f;
        if (density == DENSITY_HDPI) {
            defaultDpi = DENSITY_HDPI;
        } else if (density == DENSITY_XHDPI) {
            defaultDpi = DENSITY_XHDPI;
        }

        // Only a device width larger than the base triggers scaling; an equal or smaller width
        // returns 0, meaning no change.
        if (defaultDpi != 0.0f && currentDeviceWidth > baseHeightPixels) {
            resizePixel = getResizePixel(defaultDpi, webviewLayoutSize, currentDeviceWidth, baseHeightPixels);
        }

        return resizePixel;
    }

    /**
     * Converts the layout size to dp, scales it by device width over base, rounds to whole dp and
     * converts back to pixels. Example: density 1.5, base 854, width 1080 and size 150 give 100 dp
     * times about 1.2646, which is 126.46, rounded to 126 dp and then 189 px.
     */
    private static int getResizePixel(float defaultDpi, int webviewLayoutSize, int currentDeviceWidth, int baseHeightPixels) {
        int resizePixel;
        float layoutDip;
        layoutDip = webviewLayoutSize / (float) defaultDpi;

        float heightRate = (float) currentDeviceWidth / baseHeightPixels;
        float resizeDip = Math.round(layoutDip * heightRate);
        Util.L("--------layoutDip = " + layoutDip + " heightRate = " + heightRate + " resizeDip = " + resizeDip);
        resizePixel = Math.round(resizeDip * defaultDpi);
        Util.L("--------resizePixel = " + resizePixel);
        return resizePixel;
    }

    /**
     * At density exactly 2.0 the full-size name is preferred, with listimage as the fallback when
     * it is null; every other density gets listimage.
     */
    public static String getResolutionListImage(MaterialBean b, float displayDensity) {
        if (displayDensity == DENSITY_XHDPI) {
            return b.fullsizeimage == null ? b.listimage : b.fullsizeimage;
        }
        return b.listimage;
    }

    public static String getResolutionListImage(NewReleaseBean b, float displayDensity) {
        if (displayDensity == DENSITY_XHDPI) {
            //fullsizeimageがあれば登録する。
            return b.fullsizeimage == null ? b.listimage : b.fullsizeimage;
        }
        return b.listimage;
    }

    /**
     * This overload and the KeyWordResultResBean one have no listimage fallback. They return null
     * at any density other than 2.0, and at 2.0 they return null whenever fullsizeimage is null.
     */
    public static String getResolutionListImage(PurchaseHistoryResultResBean b, float displayDensity) {
        if (displayDensity == DENSITY_XHDPI) {
            return b.fullsizeimage;
        }
        return null;
    }

    public static String getResolutionListImage(KeyWordResultResBean b, float displayDensity) {
        if (displayDensity == DENSITY_XHDPI) {
            return b.fullsizeimage;
        }
        return null;
    }

    /**
     * Same rule for artist images: artistPhoto at density 2.0 when present, otherwise
     * artistThumbnail.
     */
    public static String getResolutionArtistImage(BookmarkBean b, float displayDensity) {
        if (displayDensity == DENSITY_XHDPI) {
            return b.artistPhoto == null ? b.artistThumbnail : b.artistPhoto;
        }
        return b.artistThumbnail;
    }

    public static String getResolutionArtistImage(KeyWordArtistResBean b, float displayDensity) {
        if (displayDensity == DENSITY_XHDPI) {
            return b.artistPhoto == null ? b.artistThumbnail : b.artistPhoto;
        }
        return b.artistThumbnail;
    }

    public static String getResolutionArtistImage(KeyWordResultResBean b, float displayDensity) {
        if (displayDensity == DENSITY_XHDPI) {
            return b.artistPhoto == null ? b.artistThumbnail : b.artistPhoto;
        }
        return b.artistThumbnail;
    }

    /**
     * Action codes for checkStartIntent; INTENT_ACTION_OHTER and any unlisted value get the
     * generic message.
     */
    public final static int INTENT_ACTION_BROWSER = 1;
    public final static int INTENT_ACTION_MAIL = 2;
    public final static int INTENT_ACTION_PLAYER = 3;
    public final static int INTENT_ACTION_GOOGLE_PLAY = 4;
    public final static int INTENT_ACTION_OHTER = 5;

    /**
     * SDカード有無判定メソッド。
     *
     * @return boolean
     */
    public static boolean isSdAccess() {
        // Only the exact MEDIA_MOUNTED state counts; a read-only mount or removed media gives
        // false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 内部ストレージのパスの取得
     *
     * @param context Context
     * @return 内部ストレージのフルパス名
     */
    public static String getInternalCacheDir(Context context) {
        // getCacheDir may report null, and that null is passed on to the caller.
        File filesDir = context.getCacheDir();
        if (filesDir != null) {
            return filesDir.getPath();
        }
        return null;
    }

    /**
     * 内部ストレージのキャッシュの削除
     *
     * @param context Context
     */
    public static void deleteInternalCacheDir(Context context) throws Exception {

        // キャッシュ削除
        File cacheDir = new File(getInternalCacheDir(context) + "/");
        // Deletes only two levels: files in the cache directory and files directly inside its
        // subdirectories. The subdirectories themselves are kept, nothing deeper is reached, and
        // the result of each delete is not checked.
        File file, dir;
        String names[] = cacheDir.list();
        for (int i = 0; i < names.length; i++) {
            file = new File(cacheDir, names[i]);

            if (file.isDirectory()) {
                dir = new File(cacheDir, names[i]);

                String childs[] = dir.list();
                for (int j = 0; j < childs.length; j++) {
                    new File(dir, childs[j]).delete();
                    MLog.d("#4752　delete cache file:" + dir + "/" + childs[j]);
                }
            } else {
                new File(cacheDir, names[i]).delete();
                MLog.d("#4752　delete cache file:" + cacheDir + "/" + names[i]);
            }
        }
    }

    /**
     * User-Agentの取得
     *
     * @return String
     */
    public static String getMoraUAStr() {
        // Looks up the package info for a fixed package name; on any failure the version stays
        // "unknown".
        PackageManager packageManager = StaticInfo.getBaseContext().getPackageManager();
        String EMTPY_VALUE = "unknown";
        String versionName = EMTPY_VALUE;

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("jp.co.selrolix.moratouch", 0);
            if (null != packageInfo) {
                versionName = packageInfo.versionName;
            }
        } catch (Exception e) { /* ignore */
        }

        // Starts with a space and has the form " moraroid/<version> (<model>;carrierCode
        // <code>;guiType <type>)".
        String ua = " moraroid/" + versionName + " (" + Build.MODEL + ";" + "carrierCode " + Property.getCarrierCode() + ";" + "guiType " + Property.getGuiType() + ")";
        return ua;
    }

    /**
     * Intentでのアプリケーション起動のチェック。存在しない場合メッセージを表示。
     *
     * @param context Context
     * @param intent  setComponentを行ったIntent
     * @param action  アクション
     * @return アプリケーションの存在判定結果。起動可能：true、起動不可：false
     */
    public static boolean checkStartIntent(final Context context, Intent intent, int action) {

        String message = "アプリケーションを使用できません";

        // When an activity resolves, this returns true with no message. Otherwise a long Toast
        // names the kind of app that cannot be used, so the call needs a thread with a Looper,
        // usually the UI thread.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            return true;
        } else {
            switch (action) {
                case INTENT_ACTION_BROWSER:
                    message = "ブラウザを使用できません";
                    break;

                case INTENT_ACTION_MAIL:
                    message = "メールを使用できません";
                    break;

                case INTENT_ACTION_PLAYER:
                    message = "プレイヤーを使用できません";
                    break;

                case INTENT_ACTION_GOOGLE_PLAY:
                    message = "Google Playを使用できません";
                    break;

                default:
                    break;
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
