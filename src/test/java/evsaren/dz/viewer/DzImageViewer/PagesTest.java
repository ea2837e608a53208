/*
 * Robolectric tests of page navigation against the DzcsServer from the harness. They cover next
 * and previous buttons with toasts at both ends, the page dialog that applies a choice only on OK,
 * and a CAD document whose layer dialog redraws the page from the checked layers. Each test writes
 * page images, opens the viewer with a toiphoneapp URL, and checks the page label and the bitmap
 * in hisimage.
 */
package evsaren.dz.viewer.DzImageViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Turn pages, jump to a page, choose CAD layers. */
public class PagesTest extends ViewerHarness {

	private DzImageViewer openThreePages() throws Exception {
		// The pages are 200, 240 and 100 pixels wide, so a test can tell which page is shown from
		// the bitmap width alone.
		page("p/doc/page1.png", 200, 300, 0xFFFF0000);
		page("p/doc/page2.png", 240, 160, 0xFF00FF00);
		page("p/doc/page3.png", 100, 100, 0xFF0000FF);
		return open(url("doc"), base);
	}

	private static void click(View button) {
		button.performClick();
		// Waits until the progress dialog for the page download has gone, so the next assertion
		// sees the new page.
		settle();
	}

	private static String pageText(DzImageViewer viewer) {
		return viewer.getPageText().getText().toString();
	}

	@Test
	public void turnsPagesAndStopsAtEitherEnd() throws Exception {
		DzImageViewer viewer = openThreePages();
		click(viewer.getBtnNext());
		assertEquals("2 / 3", pageText(viewer));
		// 240 is page 2's width, which shows that the second image arrived and not just the label.
		assertEquals(240, shown(view(viewer, "hisimage")).getWidth());
		click(viewer.getBtnNext());
		// The third press is made on the last page, which stays put and raises the last-page
		// toast.
		click(viewer.getBtnNext());
		assertEquals(viewer.dataCode.getLastPageMessage(), ShadowToast.getTextOfLatestToast());
		assertEquals("3 / 3", pageText(viewer));
		click(viewer.getBtnPre());
		click(viewer.getBtnPre());
		assertEquals("1 / 3", pageText(viewer));
		// Pressing previous on page 1 gives the first-page toast and the label stays 1 / 3.
		click(viewer.getBtnPre());
		assertEquals(viewer.dataCode.getFirstPageMessage(), ShadowToast.getTextOfLatestToast());
		assertEquals("1 / 3", pageText(viewer));
	}

	@Test
	public void jumpsToTheChosenPageOnOkOnly() throws Exception {
		DzImageViewer viewer = openThreePages();
		view(viewer, "btn_page").performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = list.getListView();
		assertEquals(3, items.getCount());
		// Items are labelled "Page n" counting from one, while list positions count from zero.
		assertEquals("Page 3", items.getItemAtPosition(2));
		shadowOf(items).performItemClick(2);
		// Choosing an item alone changes nothing; only the positive button applies it.
		click(list.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("3 / 3", pageText(viewer));
		assertEquals(100, shown(view(viewer, "hisimage")).getWidth());

		view(viewer, "btn_page").performClick();
		list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list.getListView()).performItemClick(0);
		// Choosing page 1 and then cancelling leaves page 3 and its 100-pixel bitmap.
		click(list.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("3 / 3", pageText(viewer));
		assertEquals(100, shown(view(viewer, "hisimage")).getWidth());

		// A one-page document answers the page button with the no-pages toast.
		page("p/one/page1.png", 50, 50, 0xFF000000);
		viewer = open(url("one"), base);
		view(viewer, "btn_page").performClick();
		assertEquals(viewer.dataCode.getDzerrNoPagesMessage(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void redrawsACadPageWithTheCheckedLayers() throws Exception {
		// Layer A is a full red square and layer B a blue strip over the top 50 rows; the server
		// draws the layers in order, so B covers A at (50, 20).
		page("p/cad/A/p1.png", 100, 100, 0xFFFF0000);
		page("p/cad/B/p1.png", 100, 50, 0xFF0000FF);
		DzImageViewer viewer = open(url("cad"), base);
		assertEquals(View.VISIBLE, view(viewer, "btn_layer").getVisibility());
		// A layered document hides the paging controls and shows the layer button.
		for (String name : new String[] {"btn_page", "btn_next", "btn_pre", "page_text"})
			assertEquals(name, View.GONE, view(viewer, name).getVisibility());
		// Layer B lies over A in the top half.
		assertTrue(Color.blue(shown(view(viewer, "hisimage")).getPixel(50, 20)) > 200);

		click(view(viewer, "btn_layer"));
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = list.getListView();
		assertEquals("B", items.getItemAtPosition(1));
		// Both layers start checked; the click on position 1 unchecks B.
		assertTrue(items.isItemChecked(0) && items.isItemChecked(1));
		shadowOf(items).performItemClick(1);
		click(list.getButton(AlertDialog.BUTTON_POSITIVE));
		// Without B, pixel (50, 20) comes from A alone, so it is red.
		int pixel = shown(view(viewer, "hisimage")).getPixel(50, 20);
		assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 80);

		// With only layer L, the layer button gives the same no-pages toast as a one-page document
		// gives the page button.
		page("p/flat/L/p1.png", 50, 50, 0xFF000000);
		viewer = open(url("flat"), base);
		view(viewer, "btn_layer").performClick();
		assertEquals(viewer.dataCode.getDzerrNoPagesMessage(), ShadowToast.getTextOfLatestToast());
	}
}
