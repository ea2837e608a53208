/*
 * Tests local viewing and the touch view. They open a list of local files that includes a missing
 * one, tap to toggle and auto-hide the toolbar, drag and pinch the image matrix, refit after
 * rotation, and recycle the page bitmap on destroy and on back. Multi-pointer MotionEvents are
 * built by hand, and the image matrix values are read to check scale and translation.
 */
package evsaren.dz.viewer.DzImageViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Local images, touch viewing, leaving the viewer. */
public class ViewingTest extends ViewerHarness {

	@Test
	public void viewsLocalImageFiles() throws Exception {
		// 1000 pixels are sampled by 4 to fit the 470-pixel display.
		String large = page("local/large.png", 1000, 800, 0xFFFF0000).getPath();
		String small = page("local/small.png", 200, 100, 0xFF00FF00).getPath();
		// localview mode takes page paths from localImgFileList instead of the server; the third
		// path does not exist.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DzImageViewer.class)
				.putExtra("viewMode", "localview")
				.putStringArrayListExtra("localImgFileList", new ArrayList<>(Arrays.asList(large, small, "/no/such.png")));
		DzImageViewer viewer = launch(intent).get();
		ImageView image = view(viewer, "hisimage");
		assertEquals("1 / 3", viewer.getPageText().getText().toString());
		assertEquals(250, shown(image).getWidth());
		viewer.getBtnNext().performClick();
		settle();
		assertEquals("2 / 3", viewer.getPageText().getText().toString());
		// 200 pixels fit the display, so the second page is not sampled.
		assertEquals(200, shown(image).getWidth());
		view(viewer, "btn_page").performClick();
		// The page dialog lists all three paths, the missing one included.
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		viewer.getBtnNext().performClick();
		settle();
		assertEquals("3 / 3", viewer.getPageText().getText().toString());
		// A missing file leaves no bitmap, though the label still moves to 3 / 3.
		assertNull(shown(image));
	}

	/**
	 * Pointer i takes xy[2i] and xy[2i + 1], with an id equal to its index; the action may carry a
	 * pointer index in its upper bits.
	 */
	private static MotionEvent touch(int action, float... xy) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Times, meta state, buttons, device, edge flags, source and flags are all zero and the
		// precisions 1; the view reads only the action and the coordinates.
		return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Copies the nine values of the current image matrix.
	 */
	private static float[] values(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	@Test
	public void tapsDragsPinchesAndRefitsOnRotation() throws Exception {
		page("p/doc/page1.png", 200, 300, 0xFFFF0000);
		DzImageViewer viewer = open(url("doc"), base);
		ImageView image = view(viewer, "hisimage");
		View toolbar = viewer.getToolBar();
		// The page is fitted to the 320 x 470 view: 470 / 300.
		float fit = values(image)[Matrix.MSCALE_X];
		assertEquals(470f / 300, fit, 0.01);

		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
		// The first tap hides the toolbar, so the toolbar is visible after loading.
		assertEquals(View.INVISIBLE, toolbar.getVisibility());
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		// Moving the looper clock past the three-second delay runs the posted hide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.INVISIBLE, toolbar.getVisibility());

		float x = values(image)[Matrix.MTRANS_X];
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 150));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 130, 150));
		// The finger moves 30 to the right, so the x translation grows by exactly 30.
		assertEquals(x + 30, values(image)[Matrix.MTRANS_X], 0.01);
		// The move passed the 10-pixel slop, so the up is no tap and the toolbar stays hidden.
		assertEquals(View.INVISIBLE, toolbar.getVisibility());

		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		// Second finger down, with pointer index 1 in the action; the two fingers are 100 apart.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
		// Spread to 200 apart: the scale doubles to twice the fit, under the four-times limit.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
		assertEquals(2 * fit, values(image)[Matrix.MSCALE_X], 0.01);

		// The +land qualifier turns the display to landscape; after settle the scale is a new fit
		// for the turned view, not the earlier pinch.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(viewer.getResources().getConfiguration());
		settle();
		// Turned, the view is 470 x 320: 320 / 300.
		assertEquals(320f / 300, values(image)[Matrix.MSCALE_X], 0.01);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
	}

	@Test
	public void releasesThePageOnDestroyAndOnBack() throws Exception {
		page("p/doc/page1.png", 200, 300, 0xFFFF0000);
		DzImageViewer viewer = open(url("doc"), base);
		Bitmap bitmap = shown(view(viewer, "hisimage"));
		// Destroying the activity must recycle the shown bitmap and leave no dialog showing.
		controller.pause().stop().destroy();
		assertTrue(bitmap.isRecycled());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());

		viewer = open(url("doc"), base);
		bitmap = shown(view(viewer, "hisimage"));
		// Back must also recycle the bitmap and finish the activity.
		viewer.onBackPressed();
		assertTrue(bitmap.isRecycled());
		assertTrue(viewer.isFinishing());
		// The screen may still be drawn while it closes.
		viewer.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
	}
}
