/*
 * Base class for the viewer tests. Each test gets a DzcsServer on a free loopback port over its
 * own temporary folder, writes page images into that folder, and launches DzImageViewer with the
 * URL and baseDzcsUrl extras. settle and idleUntil pump the main looper while the viewer's
 * background work completes, and view and shown look views up by resource name and return the
 * bitmap a view shows.
 */
package evsaren.dz.viewer.DzImageViewer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.DzcsServer;

/** The stand-in server on a free port over a temporary document folder, and the viewer started as another app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ViewerHarness {

	@Rule
	public TemporaryFolder docs = new TemporaryFolder();
	protected HttpServer server;
	protected String base;
	protected ActivityController<DzImageViewer> controller;

	@Before
	public void serve() throws IOException {
		// Port 0 asks for any free port; base is read back from the bound address.
		server = DzcsServer.start(0, docs.getRoot());
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// A delay of 0 stops the server at once, freeing it before the next test starts its own.
		server.stop(0);
	}

	/** Writes a page image, filled with one colour, under the document folder. */
	protected File page(String path, int width, int height, int argb) throws IOException {
		File file = new File(docs.getRoot(), path);
		// Creates the folders for nested document and layer paths.
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++) image.setRGB(x, y, argb);
		ImageIO.write(image, "png", file);
		return file;
	}

	protected static String url(String fileName) {
		// filePath is always p and st always T1, so documents live under docs/p/fileName.
		return "toiphoneapp://view?fileName=" + fileName + "&filePath=p&st=T1";
	}

	protected DzImageViewer open(String url, String baseExtra) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DzImageViewer.class);
		// A null baseExtra is still put, as a null value; controller is kept so tests can drive
		// lifecycle and configuration changes.
		controller = launch(intent.putExtra("URL", url).putExtra("baseDzcsUrl", baseExtra));
		return controller.get();
	}

	static ActivityController<DzImageViewer> launch(Intent intent) {
		// setup takes the activity through create, start, resume and visible before the wait.
		ActivityController<DzImageViewer> started = Robolectric.buildActivity(DzImageViewer.class, intent).setup();
		settle();
		return started;
	}

	/** Runs the UI thread until no progress dialog shows: the page list and the page have come. */
	static void settle() {
		idleUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Done when the latest dialog is not a progress dialog or is no longer shown; before
			// any dialog exists it is null, instanceof is false, and the wait ends.
			return !(dialog instanceof ProgressDialog) || !dialog.isShowing();
		});
	}

	static void idleUntil(BooleanSupplier done) {
		// Up to 1000 rounds of 10 ms, about ten seconds; each round runs what the viewer has
		// posted to the main looper, and the real sleep gives its background threads time to work.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait, which then falls through to the failure.
				break;
			}
		}
		fail("the viewer did not settle");
	}

	static <T extends View> T view(DzImageViewer viewer, String name) {
		// Ids are resolved by name at run time from the viewer's package.
		return viewer.findViewById(viewer.getResources().getIdentifier(name, "id", viewer.getPackageName()));
	}

	static Bitmap shown(ImageView view) {
		// The cast assumes the drawable is a BitmapDrawable.
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}
}
