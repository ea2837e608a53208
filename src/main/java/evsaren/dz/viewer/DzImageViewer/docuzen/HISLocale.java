/*
 * Returns the JVM default locale as its full string, for example "ko_KR", and logs it at error
 * level.
 */
package evsaren.dz.viewer.DzImageViewer.docuzen;

import android.util.Log;

import java.util.Locale;

public class HISLocale {
	
	//현재 지역 타입을 가져오는 함수
	public String getCurrentLocale() {
		//리턴 값
		String currentLocale = "";

		currentLocale = Locale.getDefault().toString();
	    Log.e("HISIMAGE Locale=",currentLocale);
	    
	    //현재 지역 타입 리턴
	    return currentLocale;
	}
		
}
