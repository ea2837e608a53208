/*
 * Chooses a power-of-two decode sample size that brings an image's longer side within the
 * display's longer side, either from given dimensions or from the bounds of a file read without
 * decoding its pixels.
 */
package evsaren.dz.viewer.DzImageViewer.docuzen.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class BitmapUtil {

	// 이미지의 긴 변이 화면의 긴 변 안에 들어오는 가장 작은 2의 거듭제곱을 구한다.
	public static int getSamplingSize(Context context, int width, int height) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int displaySize = Math.max(dm.widthPixels, dm.heightPixels);
		int imageSize = Math.max(width, height);
		int sampleSize = 1;
		// Integer division: for a 1000-pixel side on a 470-pixel display, 1000, 500 and 250 are
		// tried, giving 4; a side of 470 or less gives 1.
		while (imageSize / sampleSize > displaySize) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	// 이미지 파일의 크기만 읽어서 샘플링 크기를 구한다. 읽을 수 없으면 1 이다.
	public static int getSamplingSize(Context context, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds only: no bitmap is allocated, and only outWidth and outHeight are filled in.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return 1;
		}
		return getSamplingSize(context, options.outWidth, options.outHeight);
	}
}
