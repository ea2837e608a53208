/*
 * Adds touch handling to the fitted view: a one-finger drag moves the image matrix and a
 * two-finger pinch scales it, each rebuilt from the matrix saved when the gesture began. A touch
 * that stays within the slop toggles the viewer's toolbar, and a posted runnable hides the toolbar
 * later. setSmallImage must supply the viewer before a tap can toggle anything; before that,
 * touches only move or zoom.
 */
package evsaren.dz.viewer.DzImageViewer.docuzen;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import evsaren.dz.viewer.DzImageViewer.DzImageViewer;

/**
 * 한 손가락으로 끌고 두 손가락으로 확대하는 큰 이미지 뷰이다. 누르면 도구 모음을 보이거나 숨긴다.
 */
public class ViewTouchImage extends SmallImage {

	/**
	 * Milliseconds before a shown toolbar is hidden again.
	 */
	private static final int HIDE_DELAY = 3000;
	/**
	 * Limit on zoom as a multiple of fitScale, not as an absolute scale.
	 */
	private static final float MAX_ZOOM = 4f;
	/**
	 * Pixels a finger may drift from its down point and still count as a tap.
	 */
	private static final int TAP_SLOP = 10;

	private SmallImage smallImage;
	private DzImageViewer viewer;

	/**
	 * Matrix at the latest ACTION_DOWN or ACTION_POINTER_DOWN; every move starts again from it, so
	 * changes do not add up from event to event.
	 */
	private final Matrix savedMatrix = new Matrix();
	private float startX, startY, startDist, startScale;
	private boolean zooming, moved;

	private final Runnable hideCtrl = new Runnable() {
		public void run() {
			viewer.UpdateCtrl(false);
		}
	};

	public ViewTouchImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSmallImage(SmallImage smallImage, DzImageViewer viewer) {
		this.smallImage = smallImage;
		this.viewer = viewer;
	}

	// 확대와 이동을 버린다. isInit 이 false 이면 다음 배치에서 다시 화면에 맞춘다.
	@Override
	public void init() {
		setImageMatrix(new Matrix());
		requestLayout();
	}

	public void createTimer() {
		postDelayed(hideCtrl, HIDE_DELAY);
	}

	public void autoHiddenCtrl() {
		removeCallbacks(hideCtrl);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Copied so edits stay local until setImageMatrix at the end of a move.
		Matrix matrix = new Matrix(getImageMatrix());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			startX = event.getX();
			startY = event.getY();
			zooming = false;
			moved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			savedMatrix.set(matrix);
			startDist = spacing(event);
			startScale = scaleOf(matrix);
			zooming = true;
			// Marks a pinch as moved, so lifting after a pinch never counts as a tap.
			moved = true;
			break;
		case MotionEvent.ACTION_MOVE:
			matrix.set(savedMatrix);
			// Only ACTION_DOWN resets zooming, so after one finger of a pinch lifts, further moves
			// change nothing until the next down.
			if (zooming && event.getPointerCount() > 1) {
				// Scale follows finger spacing: fingers 100 apart spread to 200 give twice
				// startScale, clamped to between fitScale and four times it, applied as a ratio to
				// startScale about the fingers' midpoint.
				float scale = startScale * spacing(event) / startDist;
				scale = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, scale));
				matrix.postScale(scale / startScale, scale / startScale,
						(event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
			} else if (!zooming) {
				// The offset is measured from the down point, not from the last move, because
				// matrix was reset to savedMatrix.
				float dx = event.getX() - startX;
				float dy = event.getY() - startY;
				// The |= keeps moved true once the slop is passed, even if the finger comes back:
				// down at 100,100 and a move to 130,150 passes 10, so the up is not a tap.
				moved |= Math.abs(dx) > TAP_SLOP || Math.abs(dy) > TAP_SLOP;
				matrix.postTranslate(dx, dy);
			}
			setImageMatrix(matrix);
			break;
		case MotionEvent.ACTION_UP:
			if (!moved && viewer != null) {
				toggleCtrl();
			}
			break;
		}
		// Consumes every event, including ACTION_DOWN, so the view receives the rest of the
		// gesture.
		return true;
	}

	// 도구 모음이 숨어 있으면 보이고 숨김 타이머를 건다. 보이고 있으면 숨긴다.
	private void toggleCtrl() {
		// Cancels any pending hide first, so showing again restarts the full delay instead of
		// leaving an earlier hide pending.
		autoHiddenCtrl();
		if (viewer.getToolBar().getVisibility() != View.VISIBLE) {
			viewer.UpdateCtrl(true);
			createTimer();
		} else {
			viewer.UpdateCtrl(false);
		}
	}

	private static float spacing(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	private static float scaleOf(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		// Reads only the x scale; the shown code applies only even scales, so it also stands for
		// y.
		return values[Matrix.MSCALE_X];
	}
}
