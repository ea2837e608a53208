/*
 * Runs the viewer once with extras taken from system properties. It then prints the page text, the
 * latest toast, the toolbar controls shown and the bitmap size, and saves a picture of the window
 * to target/viewer.png. It asserts nothing, so it reports instead of testing.
 */
package evsaren.dz.viewer.DzImageViewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The viewer's start in its host, Robolectric: the Intent's extras come as -D properties (see the README).
 * Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerLauncher {

	@Test
	public void launch() throws Exception {
		// A property that is not set gives a null extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DzImageViewer.class)
				.putExtra("URL", System.getProperty("URL"))
				.putExtra("baseDzcsUrl", System.getProperty("baseDzcsUrl"))
				.putExtra("viewMode", System.getProperty("viewMode"));
		String files = System.getProperty("localImgFileList");
		// The list is put only when the property is set, split at commas.
		if (files != null) {
			intent.putStringArrayListExtra("localImgFileList", new ArrayList<>(Arrays.asList(files.split(","))));
		}
		DzImageViewer viewer = ViewerHarness.launch(intent).get();
		System.out.println("page text: " + viewer.getPageText().getText());
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		String shownButtons = "";
		for (String name : new String[] {"btn_pre", "page_text", "btn_next", "btn_page", "btn_layer"}) {
			// isShown also requires every ancestor to be visible, so a hidden toolbar leaves none
			// of its buttons listed.
			if (ViewerHarness.view(viewer, name).isShown()) shownButtons += " " + name;
		}
		System.out.println("toolbar shows:" + shownButtons);
		Bitmap page = ViewerHarness.shown(ViewerHarness.view(viewer, "hisimage"));
		System.out.println("bitmap: " + (page == null ? "none" : page.getWidth() + " x " + page.getHeight()));
		View screen = viewer.getWindow().getDecorView();
		// The decor view's size after launch sets the size of the picture, and drawing into the
		// Canvas renders the whole window.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// FileOutputStream does not create folders, so target must already exist.
		try (FileOutputStream out = new FileOutputStream("target/viewer.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
