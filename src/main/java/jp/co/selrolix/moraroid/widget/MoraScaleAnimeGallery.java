/*
 * A Gallery that pushes each child along the Z axis with a Camera, so items nearer the center move
 * further in Z. Static transformations are enabled in every constructor, so the Gallery asks
 * getChildStaticTransformation for each child. That method scales the child's offset from
 * mGalleryCenter into a zoom rate, which onSizeChanged keeps current. The setters change the
 * tuning values for later draws.
 */
package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Galleyクラスにスケーリングのアニメーションをつけたクラス
 * 各属性はセッターで変更できる
 */
public class MoraScaleAnimeGallery extends Gallery {
	/**
	 * This Camera is shared by all children. save/restore around each use keeps one child's
	 * translation from carrying into the next.
	 */
	private Camera mCamera = new Camera();

	// Zの基準値
	private int mBaseZoom_z = -40;
	// 中央からZの移動量のレート
	private float mRateZoom_z = 3.2f;
	// このレートを越える子Viewは変形しない
	private int mZoomPosLimite = 30;
	// 最大ズーム率
	private int mZoomMaxRate = 40;
	// Galleryの位置を決定する指標となる中央座標
	private int mGalleryCenter;

	/**
	 * With static transformations enabled, the Gallery calls getChildStaticTransformation for each
	 * child it draws.
	 */
	public MoraScaleAnimeGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// このGalleryはアニメーションの変換をGallery自体で行う
		this.setStaticTransformationsEnabled(true);
	}

	public MoraScaleAnimeGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setStaticTransformationsEnabled(true);
	}

	public MoraScaleAnimeGallery(Context context) {
		super(context);
		this.setStaticTransformationsEnabled(true);
	}

	public void setmBaseZoom_z(int mBaseZoom_z) {
		this.mBaseZoom_z = mBaseZoom_z;
	}

	public void setmZoomPosLimite(int mZoomPosLimite) {
		this.mZoomPosLimite = mZoomPosLimite;
	}

	public void setmRateZoom_z(float mRateZoom_z) {
		this.mRateZoom_z = mRateZoom_z;
	}

	public void setmZoomMaxRate(int mZoomMaxRate) {
		this.mZoomMaxRate = mZoomMaxRate;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		final int paddingLeft = this.getPaddingLeft();
		final int paddingRight = this.getPaddingRight();
		// This is the center of the padded content area. For width 500 with padding 10 left and 30
		// right: (460 / 2) + 10 = 240.
		mGalleryCenter = ((this.getWidth() - paddingLeft - paddingRight) / 2) + paddingLeft;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation transformation) {

		// viewの中心座標(x)
		final int childCenter = child.getLeft() + child.getWidth() / 2;

		// 変形の情報をリセット
		transformation.clear();
		transformation.setTransformationType(Transformation.TYPE_MATRIX);

		int zoomRate;
		if (childCenter == mGalleryCenter) {
			// 中心
			zoomRate = 0;
		} else {
			// 中央座標からx軸上の移動量に対してのレート
			zoomRate = (int) (((float) (mGalleryCenter - childCenter)	/ (float) child.getWidth()) * mZoomMaxRate);
		}
		// 基準位置を越えている場合は変形しない
		if (Math.abs(zoomRate) > mZoomPosLimite) {
			// The matrix was just cleared, so the child is drawn unchanged. With the defaults this
			// happens once the rate passes 30, about three quarters of a child width off center.
			return true;
		}

		// 最大値を越えていたら最大値で表示
		if (Math.abs(zoomRate) > mZoomMaxRate) {
			// This clamp only takes effect when mZoomPosLimite exceeds mZoomMaxRate. With the
			// defaults of 30 and 40 the check above returns first.
			if (zoomRate < 0) {
				zoomRate = -mZoomMaxRate;
			} else {
				zoomRate = mZoomMaxRate;
			}
		}

		mCamera.save();

		final Matrix imageMatrix = transformation.getMatrix();
		final int imageHeight = child.getLayoutParams().height;
		final int imageWidth = child.getLayoutParams().width;
		final int mZoomRate = Math.abs(zoomRate);

		// ビューの変形（中央に近いほどZ方向に移動）
		if(mZoomRate < mZoomMaxRate){
			// Example with the defaults: a child offset by half its width gets rate 20, so Zmagic
			// is 20 and Z = -40 - 20 * 3.2 = -104. At dead center Z is -40 - 40 * 3.2 = -168.
			float Zmagic = (mZoomMaxRate - mZoomRate);
			float Zvalue = mBaseZoom_z - Zmagic * mRateZoom_z;
			mCamera.translate(0.0f, 0.0f, Zvalue);
		}

		mCamera.getMatrix(imageMatrix);
		final int halfImageWidth = imageWidth / 2;
		final int halfImageHeight = imageHeight / 2;
		// Pre- and post-translating by half the layout size applies the camera transform around
		// the child's middle, not its top-left corner.
		imageMatrix.preTranslate(-halfImageWidth, -halfImageHeight);
		imageMatrix.postTranslate(halfImageWidth, halfImageHeight);

		mCamera.restore();

		child.invalidate();

		return true;
	}
}
