/*
 * Tests of plain rules that need only a Context: HISParamparse reading parameters from an app URL
 * and writing the conversion form, the fallbacks of StringUtil, BitmapUtil's sample sizes on a
 * display whose longer side is 470 pixels, and the URL helpers UrlParamParseUtil and
 * SimpleUrlParser.
 */
package evsaren.dz.viewer.DzImageViewer.docuzen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import evsaren.dz.viewer.DzImageViewer.docuzen.util.BitmapUtil;
import evsaren.dz.viewer.DzImageViewer.docuzen.util.SimpleUrlParser;
import evsaren.dz.viewer.DzImageViewer.docuzen.util.StringUtil;
import evsaren.dz.viewer.DzImageViewer.docuzen.util.UrlParamParseUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the viewer rests on: URL parameters, the conversion request, StringUtil, BitmapUtil; and the URL helpers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsTheUrlParametersAndWritesTheConversionRequest() throws Exception {
		// The scheme is in upper case here, yet the parameters are still read.
		HISParamparse param = new HISParamparse("TOIPHONEAPP://view?fileName=a.dwg&filePath=docs/x&st=S1&baseDzcsUrl=http://h:8080");
		assertEquals("http://h:8080", param.getParam("baseDzcsUrl"));
		// The form lists every field in a fixed order, empty where the URL gave none, carries st
		// over, and leaves baseDzcsUrl out.
		assertEquals("fileName=a.dwg&filePath=docs/x&type=&dpi=&userId=&st=S1&rtnType=&docId=", param.makeConvertUrl());
		// An http URL yields no parameters: getParam gives null, not an empty string.
		assertNull(new HISParamparse("http://view?fileName=a.dwg").getParam("fileName"));
	}

	@Test
	public void checksNullsAndNumbers() {
		assertEquals("", StringUtil.checkNull(null));
		// A value that is blank after trim gets the default.
		assertEquals("-1", StringUtil.checkNull(" ", "-1"));
		assertEquals("7", StringUtil.checkNull("7", "-1"));
		assertEquals(1024, StringUtil.stoi("1024"));
		// null and text that is not a number both come back as 0.
		assertEquals(0, StringUtil.stoi(null));
		assertEquals(0, StringUtil.stoi("x"));
	}

	@Test
	public void samplesByThePowerOfTwoThatFitsTheDisplay() throws Exception {
		// The display's longer side is 470 pixels.
		Context context = RuntimeEnvironment.getApplication();
		// 470 fits exactly, so 1; 471 needs 2; 1900 / 4 = 475 still exceeds 470, so 8.
		assertEquals(1, BitmapUtil.getSamplingSize(context, 320, 470));
		assertEquals(2, BitmapUtil.getSamplingSize(context, 10, 471));
		assertEquals(8, BitmapUtil.getSamplingSize(context, 1900, 10));
		File image = folder.newFile("page.png");
		// Only the file's header is read: a 1000 x 800 image gives 4.
		ImageIO.write(new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB), "png", image);
		assertEquals(4, BitmapUtil.getSamplingSize(context, image.getPath()));
		// An empty file has no bounds, so the result is 1.
		assertEquals(1, BitmapUtil.getSamplingSize(context, folder.newFile("empty.png").getPath()));
	}

	@Test
	public void parsesUrlsAsTheMainsShow() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to capture what main prints, and the finally block restores it
		// even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			UrlParamParseUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Trimming drops the line end before the printed text is compared.
		assertEquals("9142.938400", printed.toString().trim());
		// With A given twice, the last value wins, and an empty value reads as null.
		UrlParamParseUtil util = new UrlParamParseUtil("/s?A=1&WEBIP=&A=2");
		assertEquals("2", util.getParamValue("A"));
		assertNull(util.getParamValue("WEBIP"));
		// urlParse splits at the question mark into path and query.
		assertArrayEquals(new String[] {"/servlet/HIServlet", "SLET=mail.MailRead&ORD=DESC"},
				SimpleUrlParser.getInstance().urlParse("/servlet/HIServlet?SLET=mail.MailRead&ORD=DESC"));
		// Without a query, the second element is an empty string.
		assertArrayEquals(new String[] {"/a", ""}, SimpleUrlParser.getInstance().urlParse("/a"));
	}
}
