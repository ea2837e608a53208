/*
 * Tests how the viewer finds the conversion server and how it reports failures. The base address
 * may come from the URL, the intent extra, or a convert.aspx path. The failures covered are a
 * missing base, an unknown document, a file that is not an image, a missing page and a document
 * folder that has gone; each checks the toast and whether the activity finishes.
 */
package evsaren.dz.viewer.DzImageViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import evsaren.dz.viewer.DzImageViewer.docuzen.HISParamparse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Open a server document, and the server's and the download's errors. */
public class ServerDocumentTest extends ViewerHarness {

	private void assertFirstPage(DzImageViewer viewer) {
		// Page 1 is 200 x 300, and the preview must hold the very same Bitmap object as the main
		// view.
		assertEquals("1 / 3", viewer.getPageText().getText().toString());
		Bitmap bitmap = shown(view(viewer, "hisimage"));
		assertEquals(200, bitmap.getWidth());
		assertEquals(300, bitmap.getHeight());
		assertSame(bitmap, shown(view(viewer, "previewimage")));
	}

	@Test
	public void opensTheFirstPageFromEachKindOfBaseAddress() throws Exception {
		page("p/doc/page1.png", 200, 300, 0xFFFF0000);
		page("p/doc/page2.png", 240, 160, 0xFF00FF00);
		page("p/doc/page3.png", 100, 100, 0xFF0000FF);
		// The base inside URL wins over the extra, which points nowhere.
		assertFirstPage(open(url("doc") + "&baseDzcsUrl=" + base, "http://127.0.0.1:1"));
		// Without a base in the URL, the extra is used.
		assertFirstPage(open(url("doc"), base));
		// The parser hands back the page list it read.
		assertEquals(3, new HISParamparse(url("doc")).getImageListByXml(base + DzImageViewer.XML_IMAGELIST_URL_POSTFIX, null).size());
		// A convert.aspx base is posted to as it is: with the service path appended the post would fail.
		server.createContext("/x/convert.aspx/emp_sf/service.pe", exchange -> exchange.close());
		DzImageViewer viewer = open(url("doc"), base + "/x/convert.aspx");
		assertFirstPage(viewer);
		// A page download carries the caller's st.
		String[] query = new String[1];
		// Captures the raw query of the next page download and answers 404, since only the query
		// matters here.
		server.createContext("/x/convert.aspx/emp_sf/downloadProxy.pe", exchange -> {
			query[0] = exchange.getRequestURI().getRawQuery();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		viewer.getBtnNext().performClick();
		settle();
		// T1 is the st that url() writes.
		assertTrue(query[0], query[0].endsWith("&st=T1"));
	}

	@Test
	public void reportsServerAndDownloadErrors() throws Exception {
		page("p/doc/page1.png", 200, 300, 0xFFFF0000);
		page("p/doc/page2.png", 240, 160, 0xFF00FF00);
		page("p/doc/page3.png", 100, 100, 0xFF0000FF);
		// With no base at all the page list cannot be fetched: a toast shows and the activity
		// stays open.
		DzImageViewer viewer = open(url("doc"), null);
		assertEquals(viewer.dataCode.getDzerrImageDownloadingListMessage(), ShadowToast.getTextOfLatestToast());
		assertFalse(viewer.isFinishing());

		// The server answers status 2 with a msg; that text is toasted as sent and the viewer
		// finishes.
		viewer = open(url("missing"), base);
		assertEquals("No such document: p/missing", ShadowToast.getTextOfLatestToast());
		assertTrue(viewer.isFinishing());

		page("p/bad/page1.png", 10, 10, 0xFF000000);
		// notes.txt is not an image, so the server returns status 3, and the viewer shows its own
		// general error instead of the server's text.
		Files.writeString(new File(docs.getRoot(), "p/bad/notes.txt").toPath(), "no image");
		viewer = open(url("bad"), base);
		assertEquals(viewer.dataCode.getDzErrorMessage(), ShadowToast.getTextOfLatestToast());
		assertTrue(viewer.isFinishing());

		viewer = open(url("doc"), base);
		// Page 2 is deleted after the list was read, so the download returns an XML status whose
		// msg is toasted.
		new File(docs.getRoot(), "p/doc/page2.png").delete();
		viewer.getBtnNext().performClick();
		settle();
		assertEquals("No such page: page2.png", ShadowToast.getTextOfLatestToast());

		// With the document folder gone the download gets a 404, and the viewer shows its own
		// download error.
		for (File file : new File(docs.getRoot(), "p/doc").listFiles()) file.delete();
		new File(docs.getRoot(), "p/doc").delete();
		viewer.getBtnNext().performClick();
		settle();
		assertEquals(viewer.dataCode.getDzerrImageDownloadingMessage(), ShadowToast.getTextOfLatestToast());
	}
}
