/*
 * Parses a URL's query string into a name-to-value map as soon as the object is built, using
 * SimpleUrlParser to cut off the path, then splitting on '&' and '='; lookups afterwards only read
 * that map.
 */
package evsaren.dz.viewer.DzImageViewer.docuzen.util;

import java.util.HashMap;
import java.util.Map;

public class UrlParamParseUtil {

	String url = null;

	Map paramMap = null;
	
	public UrlParamParseUtil(String url) {
		this.url = url;
		paramMap = new HashMap();
		parse();
	}

	public Object getParamValue (String key){
		return paramMap.get(key);
	}
	
	private Object addParamMap(String key, String value) {
		return paramMap.put(key, value);
	}
	
	// Fills paramMap with the name=value pairs of the query string; pairs without exactly one '=' are skipped
	private void parse() {
		if(url==null || url.trim().length()<=0){
			return;
		}
		SimpleUrlParser reg = SimpleUrlParser.getInstance();
        String[] urlSplit=reg.urlParse(this.url);
        if(urlSplit.length==2){
	        String paramStr = urlSplit[1];
	        String[] paramArr=paramStr.trim().split("&");
	        for(int i=0;i<paramArr.length;i++){
	        	// A pair such as "WEBIP=" splits to one element and "a=b=c" to three, so neither
	        	// is stored and getParamValue returns null for them.
	        	String[] nmValArr = paramArr[i].split("=");
	        	if(nmValArr.length==2){
	        		// A repeated name keeps its last value, since put replaces the earlier entry.
	        		addParamMap(nmValArr[0], nmValArr[1]);
	        	}
	        }
        }
	}
	
	public static void main(String[] args) {
		String url = "http://127.0.0.1:8080/mgwLnkSrv?USS=1&USU=1001301&APPRIDLIST=9142.938400&APPRDEPTID=0.0&APPRIDXID=9142.938400&CLTAPP=3&APPRSTATUSLIST=1&WORDTYPE=3&WEBIP=&DOCINFOIDX=&MENUMASKLIST=NNNNN&SIGNERTYPELIST=4097";
		UrlParamParseUtil util = new UrlParamParseUtil(url);
		util.parse();
		System.out.println(util.getParamValue("APPRIDLIST"));
	}

}
