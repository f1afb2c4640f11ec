/*
 * Produces bitmaps for material and banner beans. Image bytes already held in the bean are decoded
 * directly. Otherwise the bytes are downloaded with Util.loadBin, written back to the matching
 * table through updateImage, and then decoded. The getImageUrl overloads build a material image
 * URL from packageUrl and an image name; the density overload takes the name from
 * AndroidUtil.getResolutionListImage.
 */
package jp.co.selrolix.moraroid.util;

import android.graphics.Bitmap;

import jp.co.selrolix.moraroid.bean.BannerBean;
import jp.co.selrolix.moraroid.bean.MaterialBean;
import jp.co.selrolix.moraroid.db.TableBanner;
import jp.co.selrolix.moraroid.db.TableMaterial;

public class ActionUtil {
	public static Bitmap getImage(MaterialBean b) throws Exception {
        if (b != null)
		    MLog.i("getImage imageLenght=" + (b.image == null? "null" :b.image.length) + " materialNo=" +b.materialNo +"title =" +b.title);
        else
            MLog.i("getImage material bean == null");

		// Bytes already in the bean are decoded without any network access.
		if (b.image != null) {
			return Util.byteToBitmap(b.image);
		} else {
			// Uses the plain listimage URL, not the density-specific variant.
			String url = getImageUrl(b);
            if (url == null)
                return null;

			MLog.i("getBannerImage url = " + url);
			byte[] imageBin = Util.loadBin(url);

			if (imageBin == null) {
                MLog.i("getImage imageBin == null");
            } else {
                MLog.i("getImage imageBin length= " + imageBin.length);
            }

            // The downloaded bytes are stored in the material table under materialNo before
            // decoding; the bean's own image field is not set here.
            TableMaterial.updateImage(imageBin, b.materialNo);
			return Util.byteToBitmap(imageBin);
		}
	}
	public static Bitmap getBannerImage(BannerBean b) throws Exception {
        if (b != null)
		    MLog.i("getBannerImage title =" + b.title + " materialNo=" + b.materialNo);
        else
            MLog.i("getBannerImage material bean == null");

		if (b.image != null) {
			return Util.byteToBitmap(b.image);
		} else {
			String url = b.imageUrl;
			if (url == null) {
				return null;
			}

            MLog.i("getBannerImage url = " + url);
			byte[] imageBin = Util.loadBin(url);

			if (imageBin == null)
                MLog.i("getBannerImage imageBin == null");
            else
                MLog.i("getBannerImage imageBin length= " + imageBin.length);

            // Same write-back as for materials, keyed by the banner id.
            TableBanner.updateImage(imageBin, b.id);
			return Util.byteToBitmap(imageBin);
		}
	}

    /**
     * Joins the two parts with no separator, so "p/" and "x.jpg" give "p/x.jpg"; the result is
     * null unless both parts are set.
     */
    public static String getImageUrl(MaterialBean b) {
        if (b.packageUrl != null && b.listimage != null) {
            String url = b.packageUrl + b.listimage;
            return url;
        }
        return null;
    }
    /**
     * listimage must be non-null even though, at density 2.0, the chosen name may come from
     * fullsizeimage instead.
     */
    public static String getImageUrl(MaterialBean b, float displayDensity) {
        if (b.packageUrl != null && b.listimage != null) {
            String image = AndroidUtil.getResolutionListImage(b, displayDensity);
            String url = b.packageUrl + image;
            MLog.d("**********getImageUrl : " + url);
            return url;
        }
        return null;
    }
}
