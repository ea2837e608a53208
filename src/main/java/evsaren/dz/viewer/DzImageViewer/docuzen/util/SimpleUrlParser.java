/*
 * Splits a URL at its first '?' into a path and a query string with one regular expression, served
 * as a singleton that a holder class builds lazily.
 */
package evsaren.dz.viewer.DzImageViewer.docuzen.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleUrlParser {
	
	private static final class SingletonHolder {
		static final SimpleUrlParser singleton = new SimpleUrlParser();
	}
	 
	private SimpleUrlParser() {
	}
	 
	public static SimpleUrlParser getInstance() {
         return SingletonHolder.singleton;
    }
	
	// Splits a URL into { path, query string }; returns an empty array if nothing matches
	public String[] urlParse(String line) {
		Pattern pattern = Pattern.compile("([^?]+)[?]?(.*)");
        Matcher matches = pattern.matcher(line);
        if(matches.find()){
        	// replaceAll resets the matcher and rewrites the whole input, so "/a?x=1" gives "/a"
        	// and "x=1"; without a '?' the query part is empty.
        	return new String[]{matches.replaceAll("$1"),matches.replaceAll("$2")};
        } else {
        	return new String[]{};
        }
	}
	
	public static void main(String[] args) {
		SimpleUrlParser reg = SimpleUrlParser.getInstance();
		String line = "/servlet/HIServlet?SLET=mail.MailRead&ORD=DESC&SCO=DATE&NOTIFY=TRUE&MSID=0000002v4&BOXID=000000002";
		reg.urlParse(line);
	}
}
