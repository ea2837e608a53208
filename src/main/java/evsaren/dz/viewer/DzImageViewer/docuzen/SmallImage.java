/*
 * An ImageView that keeps the whole drawable in view by scaling it evenly through the image matrix
 * and centring it. The fit runs once per bitmap: isInit blocks repeats, setImageBitmap clears it,
 * and onLayout keeps retrying until both the view and the drawable have a size. fitScale keeps the
 * last fit factor for subclasses.
 */
package evsaren.dz.viewer.DzImageViewer.docuzen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 전체 페이지를 작은 상자 안에 보여주는 미리보기 뷰이다.
 */
public class SmallImage extends ImageView {

	public boolean isInit = false;
	protected float fitScale = 1f;

	public SmallImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void init() {
		fit();
	}

	// 아직 맞추지 않았으면 페이지 전체를 뷰 안에 가운데로 맞춘다.
	protected void fit() {
		Drawable d = getDrawable();
		// Returns without setting isInit while the view or drawable has no size, so a later
		// onLayout can still do the fit.
		if (isInit || d == null || d.getIntrinsicWidth() <= 0 || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// The smaller ratio fits both sides: a 200 x 300 page in a 320 x 470 view gives min(1.6,
		// 1.567) = 1.567, and the spare width 320 - 313.3 is split evenly below.
		fitScale = Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(fitScale, fitScale);
		matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * fitScale) / 2,
				(getHeight() - d.getIntrinsicHeight() * fitScale) / 2);
		setImageMatrix(matrix);
		isInit = true;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Cleared after super so the fit, now or at the next layout, applies to the new bitmap.
		isInit = false;
		fit();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fit();
	}
}
