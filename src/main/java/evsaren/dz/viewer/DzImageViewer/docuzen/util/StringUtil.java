/*
 * String helpers that fall back to an empty string, a default, or zero instead of failing on null
 * or bad input.
 */
package evsaren.dz.viewer.DzImageViewer.docuzen.util;

public class StringUtil {

	// null 을 빈 문자열로 바꾼다.
	public static String checkNull(String str) {
		return str == null ? "" : str;
	}

	// null 이거나 공백뿐이면 기본값을 돌려준다.
	public static String checkNull(String str, String defaultValue) {
		return (str == null || str.trim().length() == 0) ? defaultValue : str;
	}

	// 숫자로 바꾼다. 숫자가 아니면 0 이다.
	public static int stoi(String str) {
		try {
			// A null str throws at trim and is caught together with NumberFormatException, so
			// null, non-numbers and values beyond int range all give 0.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
