/*
 * Parses a custom-scheme URL's query into a parameter map and rebuilds those parameters into a
 * form-style conversion request body. It then turns the server's XML <response>, or a list of
 * local paths, into a per-page list of maps held in mImageList. In the usual order of calls, the
 * URL constructor runs first. Next, getImageListByXml, initImageListByXmlString or
 * initImageListOnLocal fills the list. After that, getImageUrl, getTotalPage, getStatusCode and
 * the other readers take page data from it. convRsltMap collects response-level values (msg,
 * total, connectLocation, dzAuthToken), while paramList holds the URL parameters plus the parsed
 * status.
 */
package evsaren.dz.viewer.DzImageViewer.docuzen;

import android.util.Log;

import evsaren.dz.viewer.DzImageViewer.docuzen.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HISParamparse {
	
	private final static String TAG = "HISParamparse";

	//프로토콜 명
	private String prefix = "toiphoneapp";
	
	//url 파라미터 리스트
	private HashMap<String,String> paramList = new HashMap<String, String>();
	
	//저장 되는 url
	private String convertUrl;
	
	//블러오는 결과값 리스트
	public ArrayList<HashMap<String, String>> mImageList;
	
	//변환 결과 데이터
	private HashMap<String,String> convRsltMap = new HashMap<String, String>();
		
	
	
	//클래스 생성자
	public HISParamparse() {
		// Both constructors create the list, so the fill and clear methods can use it without a
		// null check.
		mImageList  = new ArrayList<HashMap<String, String>>();
	}
	
	//생성자 정의
	public HISParamparse(String url) {
		mImageList  = new ArrayList<HashMap<String, String>>();
		
		convertUrl = url;
		// The next line parses the same string a second time only to log the result. Both calls
		// produce equal maps.
		paramList.putAll(getUrlParseParam(convertUrl));
		Log.d(TAG, getUrlParseParam(convertUrl).toString());
		
	}

	//파라미터 값을 가져오는 메소드
	public String getParam(String key){
		// Returns null for a key that was never parsed or put.
		return paramList.get(key);
	}

	//url key 명이 사용되었는지 체크 할 수 있는 메소드
	public boolean isUsedKey(String key){
		// The null test covers every value in the map, not just the value for key.
		return paramList.containsKey(key) && !paramList.containsValue(null);
	}

	public String getConvRsltParam(String key){
		return convRsltMap.get(key);
	}


	//프로토콜 url 의 파라미터를 HashMap 으로 파싱 하는 메소드
	private HashMap<String,String> getUrlParseParam(String url){
		Log.i(TAG, "url = "+url);
		String strParam = "";
		int npos = 0;
		HashMap<String,String> mRetList = new HashMap<String, String>();

		//소문자로 변환 하고 앞뒤 공백을 제거 한 url 로 프로토콜 타입을 확인 한다.
		if(url.toLowerCase().trim().startsWith(prefix)){
			Log.i(TAG, "url = "+url);
			npos = url.indexOf("?");

			//파라미터가 있는 경우 처리
			if(npos > 0){
				//프로토콜명 다음에 있는 파라미터 정보들만 추출
				strParam = url.substring(npos + 1, url.length());
				
				//각 파라미터 정보들은 &기호를 기준으로 나누어 저장
				String[] params = strParam.split("&");
				
				//모든 파라미터를 돌면서 HashMap에 저장
				for(int x=0;x<params.length;x++){
					//key, value값을 =기호로 나누어 저장
					String[] keyValue = params[x].split("=", 2);
					// With limit 2, "k=v" gives two parts, so the loop runs once. A bare "k" gives
					// one part, so the loop runs zero times and the entry is dropped. "k=a=b"
					// stores value "a=b" and "k=" stores "". A repeated key keeps the last value,
					// and values are stored without percent-decoding.
					for(int y=0;y<keyValue.length / 2;y++){
						
						//변수 선언
						String paramName = "";
						String paramValue = "";
						
						//파라미터 명을 입력
						paramName = keyValue[y];
						
						//파라미터 값을 입력
						paramValue = keyValue[y+1];
						
						//해시맵에 저장
						mRetList.put(paramName, paramValue);
					}
				}
			}
		}

		//결과값 리턴
		return mRetList;
	}

	//파라미터들을 변환 요청 문자열로 변경 하는 메소드
	public String makeConvertUrl() throws UnsupportedEncodingException{
		// Fields are written in a fixed order. fileName and filePath are concatenated directly, so
		// an absent one becomes the text "null". The other fields go through StringUtil.checkNull.
		String convertUrl = "";
		convertUrl +="fileName="+getParam("fileName");
		convertUrl +="&filePath="+getParam("filePath");
		convertUrl +="&type="+StringUtil.checkNull(getParam("type"));
		convertUrl +="&dpi="+StringUtil.checkNull(getParam("dpi"));
		convertUrl +="&userId="+StringUtil.checkNull(getParam("userId"));
		convertUrl +="&st="+StringUtil.checkNull(getParam("st"));
		convertUrl +="&rtnType="+StringUtil.checkNull(getParam("rtnType"));
		convertUrl +="&docId="+StringUtil.checkNull(getParam("docId"));
		return convertUrl;
	}

	/**
	 * POSTs the conversion body and appends one map per non-empty <resource> to mImageList without
	 * clearing it first. Returns null when the root is not <response> or when any exception
	 * occurs.
	 */
	public ArrayList<HashMap<String, String>> getImageListByXml(String xmlUrlString, List<String> layerNames) {
		String msg = "";
		OutputStreamWriter out = null;
		InputStream is = null;
		try {
			URL xmlUrl= new URL(xmlUrlString);

			Log.d("xmlUrl", xmlUrl.toString());
			URLConnection urlCon = xmlUrl.openConnection();
			((HttpURLConnection)urlCon).setRequestMethod("POST");
			urlCon.setDoOutput(true);
			urlCon.connect();

			out = new OutputStreamWriter(urlCon.getOutputStream());

			Log.d("DZLog", xmlUrlString);
			String convertUrl = makeConvertUrl();

			Log.d("DzLog", "makeConvertUrl() : "+convertUrl);

			// Each layer adds its own pair. For example, ["A","B"] appends
			// "&cadLayer=A&cadLayer=B".
			if (layerNames != null && layerNames.size() > 0) {
				Log.d("DZLog", "layer size = "+layerNames.size());
				String layerParam = "";

				for (int i = 0; i < layerNames.size(); i++) {
					layerParam += "&cadLayer="+layerNames.get(i);
					Log.d("DZLog", "layer params = "+layerParam);
				}

				convertUrl += layerParam;

			} else {
				Log.d("DZLog", "layer size = 0");
			}

			Log.d("DZLog", "convert url = "+convertUrl);

			// The body must be written and flushed before getInputStream sends the request and
			// reads the reply.
			out.write(convertUrl);
			out.flush();

			is = urlCon.getInputStream();

			DocumentBuilderFactory docBuilderFactory;
			DocumentBuilder docBuilder;
			
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docBuilderFactory.newDocumentBuilder();
			
			Document doc = docBuilder.parse(is);
			Element elem = doc.getDocumentElement();
				
			if (!elem.getNodeName().equals("response")) {
				return null;
			} 
		
			// Each pass uses index i into the status, connectLocation and total lists, so a status
			// block needs matching elements at the same position. A missing element or an empty
			// one with no text child throws, and the method returns null.
			NodeList nodeList = elem.getElementsByTagName("status");
			int len = nodeList.getLength();
			Log.d("len", Integer.toString(len));
					
			for(int i=0; i<len; i++) {
										
					// Re-fetched because nodeList is reassigned to other tag lists further down
					// the loop.
					nodeList = elem.getElementsByTagName("status");
					String status = nodeList.item(i).getFirstChild().getNodeValue();
					
					//msg값 가져오기
					Node attrNode = nodeList.item(i);
					NamedNodeMap Attrs = attrNode.getAttributes();
					
					// When the msg attribute is absent, msg keeps its earlier value, which starts
					// as "".
					for(int a = 0; a < Attrs.getLength() ;a++){
						Node attr = Attrs.item(a);
						if(attr.getNodeName().equals("msg")){
							msg = attr.getNodeValue();							
							convRsltMap.put("msg", msg);
							}						
					}
															
					nodeList = elem.getElementsByTagName("connectLocation");
					String connectLocation = nodeList.item(i).getFirstChild().getNodeValue();
					convRsltMap.put("connectLocation", connectLocation);
					Log.d("TAG", "connectLocation : "+connectLocation);

					// LayerName and resource elements are taken from the whole response, so every
					// item receives all the layer names.
					NodeList LayerNameNodeList = elem.getElementsByTagName("LayerName");
					int LayerNameLen = LayerNameNodeList.getLength();
					Log.d("LayerNameLenst", Integer.toString(LayerNameLen));

					nodeList = elem.getElementsByTagName("total");
					String total = nodeList.item(i).getFirstChild().getNodeValue();
												
						NodeList resourceNodeList = elem.getElementsByTagName("resource");
						Log.d("NodeList", resourceNodeList.getLength()+"");
						
						int resourceLen = resourceNodeList.getLength();
						Log.d("resourceLen", "resourceLen = "+resourceLen);
						
						for(int r=0; r<resourceLen; r++) {
							// Page numbers are 1-based. getImageUrl instead takes a 0-based index
							// into the list.
							int page = r+1;
							HashMap<String, String> item = new HashMap<String, String>();
																	
							String resource = resourceNodeList.item(r).getFirstChild().getNodeValue();
							
							item.put("status", status);
							Log.d("status", status);
							
							item.put("msg", msg);
							Log.d("msg", msg);
							
							item.put("total", total);
							Log.d("total", total);
							
							item.put("connectLocation", connectLocation);
							Log.d("connectLocation", connectLocation);
							
							// Layer names are flattened into numbered keys. For example, two
							// layers give LayerName0, LayerName1 and LayerNameLen "2".
							for (int j=0; j<LayerNameLen; j++) {
								String LayerName = LayerNameNodeList.item(j).getFirstChild().getNodeValue();
								item.put("LayerName"+j, LayerName);
								Log.d("LayerName"+j, LayerName);
							}
							
							item.put("LayerNameLen", Integer.toString(LayerNameLen));
							Log.d("LayerNameLen", Integer.toString(LayerNameLen));
							
							item.put("page", Integer.toString(page));
							Log.d("page", Integer.toString(page));
							
							item.put("resource", resource);
							Log.d("resource", resource);
							
							// Empty resources are skipped but still use up a page number. For
							// example, resources "a", "", "c" are stored as pages 1 and 3.
							if(!"".equals(resource)) {
								mImageList.add(item);
							} // if
						}
																
			} // for
		}
		catch(Exception e) {
			Log.e(TAG, "getImageListByXml", e);
			return null;
		}
		finally {
			// Both streams are closed on every path, and errors from close are ignored.
			try {
				if (out != null) out.close();
				if (is != null) is.close();
			}
			catch (Exception e2) {
			}
		}
				
			return mImageList;
	}

	/**
	 * Returns the msg attribute of the first <status>. It returns "" when that attribute is absent
	 * and null when the root is not <response> or parsing fails. The stream is always closed.
	 */
	public String getStatusMsg(InputStream is){
		String msg = "";
		try {
			DocumentBuilderFactory docBuilderFactory;
			DocumentBuilder docBuilder;
			
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docBuilderFactory.newDocumentBuilder();
			
			Document doc = docBuilder.parse(is);
			Element elem = doc.getDocumentElement();
				
			NodeList nodeList = null;
			
			if (!elem.getNodeName().equals("response")) {
				return null;
			} 
			
			nodeList = elem.getElementsByTagName("status");
				
			// With no <status>, item(0) is null and the resulting exception makes the method
			// return null.
			Node attrNode = nodeList.item(0);
			NamedNodeMap attrs = attrNode.getAttributes();
							
			for (int a=0; a<attrs.getLength(); a++) {
				Node attr = attrs.item(a);
				if (attr.getNodeName().equals("msg")) {
					msg = attr.getNodeValue();
					return msg;
				} // if 
			} // for

		} 
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return null;
		} 
		finally {
			try {
				if (is != null) is.close();
			} 
			catch (Exception e2) {
				
			}
		}
		
		return msg;
	}
		
	/**
	 * Decodes the stream as UTF-8 in 1024-char chunks and closes it when done. A null stream gives
	 * "".
	 */
	public String convertStreamToString(InputStream is) throws IOException{
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {	
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {        
            return "";
        }
    }

	//선택 이미지 결과를 파싱 하는 메소드
	public void initImageListByXmlString(String xmlString) {
		InputStream is = null;
		try {
	       if (xmlString == null)xmlString = "";

				//초기화 시킨다.
	        if(mImageList!=null)mImageList.clear();
	        

	        is = new ByteArrayInputStream(xmlString.getBytes());
	        DocumentBuilderFactory docBuilderFactory;
			DocumentBuilder docBuilder;
			
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docBuilderFactory.newDocumentBuilder();
				
			Document doc = docBuilder.parse(is);
			Element elem = doc.getDocumentElement();
				
			NodeList nodeList = null;
			
			if (!elem.getNodeName().equals("response")) {	//	<response> tag name
				return;
			} 

			String status = null;
			String msg = "";
			String dzAuthToken = null;
			String st = null;
			String connectLocation = null;
			String total = null;
				//첫 번째 status 블록만 처리 한다.
				for(int i=0; i<1; i++) {
					nodeList = elem.getElementsByTagName("status");
					// getElementsByTagName returns a list even when no element matches, so this
					// check always passes. A missing tag instead throws on item(0), and the catch
					// clears the list.
					if( nodeList != null ){
						status = nodeList.item(i).getFirstChild().getNodeValue();
						paramList.put("status", status);
					}
					Node attrNode = nodeList.item(i);
					NamedNodeMap Attrs = attrNode.getAttributes();
					for(int a = 0; a < Attrs.getLength() ;a++){
						Node attr = Attrs.item(a);
						if(attr.getNodeName().equals("msg")){
							msg = attr.getNodeValue();
							convRsltMap.put("msg", msg);
						}
					}

					nodeList = elem.getElementsByTagName("total");
					if( nodeList != null ){
						total = nodeList.item(i).getFirstChild().getNodeValue();
						convRsltMap.put("total", total);
					}
					
					nodeList = elem.getElementsByTagName("connectLocation");
					if( nodeList != null ){
						connectLocation = nodeList.item(i).getFirstChild().getNodeValue();
						convRsltMap.put("connectLocation", connectLocation);
					}
					
					nodeList = elem.getElementsByTagName("dzAuthToken");
					if( nodeList != null ){
						dzAuthToken = nodeList.item(i).getFirstChild().getNodeValue();
						convRsltMap.put("dzAuthToken", dzAuthToken);
					}
					
						NodeList resourceNodeList = elem.getElementsByTagName("resource");
						int resourceLen = resourceNodeList.getLength();
						for(int r=0; r<resourceLen; r++) {
							int page = r+1;
							HashMap<String, String> item = new HashMap<String, String>();
							String resource = resourceNodeList.item(r).getFirstChild().getNodeValue();
							
							item.put("status", status);
							item.put("msg", msg);
							item.put("total", total);
							item.put("dzAuthToken", dzAuthToken);
							// st is never assigned in this method, so every item stores null for
							// "st".
							item.put("st", st);
							item.put("page", Integer.toString(page));
							item.put("resource", resource);
							item.put("connectLocation", connectLocation);

							if(!"".equals(resource)) {
								mImageList.add(item);
							}
						}
				}
		}
		catch (Exception e) {
			Log.e("DzViewer", e.getMessage());
			// Any parse failure leaves the list empty, so the readers below return their defaults.
			mImageList.clear();
		} 
		finally {
	        try {
        		if(is!=null)is.close();
        		is = null;
        	}
	        catch(Exception e) {}
		}
	}

	/**
	 * 로컬 이미지를 파싱하는 메소드
	 * 
	 * @param imgPathList
	 */
	public void initImageListOnLocal(List<String> imgPathList) {
		// Builds one item per path with status "0". total counts all paths, including empty ones,
		// even though empty paths are skipped. For example, ["a.jpg","","c.jpg"] gives total "3"
		// and stores pages 1 and 3.
		try {
			if (imgPathList == null)
				imgPathList = new ArrayList<String>();

			//초기화 시킨다.
			if(mImageList!=null)mImageList.clear();

			//prepare
			int listSize = imgPathList.size();
			String status = "0";
			String msg = "";
			String total = String.valueOf(listSize);
			String dzAuthToken = "";
			String st = "";
			String connectLocation = "";

			paramList.put("status", status);
			convRsltMap.put("msg", msg);
			convRsltMap.put("total", total);
			convRsltMap.put("dzAuthToken", dzAuthToken);
			convRsltMap.put("connectLocation", connectLocation);

			for(int r=0; r<listSize; r++) {
				int page = r+1;
				HashMap<String, String> item = new HashMap<String, String>();
				String resource = imgPathList.get(r);

				item.put("status", status);
				item.put("msg", msg);
				item.put("total", total);
				item.put("dzAuthToken", dzAuthToken);
				item.put("st", st);
				item.put("page", Integer.toString(page));
				item.put("resource", resource);
				item.put("connectLocation", connectLocation);
				item.put("LayerNameLen", "0");

				if(!"".equals(resource)) {
					mImageList.add(item);
				}
			}

		} catch (Exception e) {
					Log.e("DzViewer", e.getMessage());
					mImageList.clear();
		}
	}

	//이미지 경로를 가져오는 메소드
	public String getImageUrl(int nPage){
		String imageUrl = "";

		if(mImageList!=null && mImageList.size()>0){

			try {
				// nPage is a 0-based index. An out-of-range index is caught and leaves "".
				HashMap<String, String> info = mImageList.get(nPage);
				imageUrl = info.get("resource");
			} catch (Exception e) {}
		}
		return imageUrl;
	}

	/**
	 * Reads "total" from the first item only and returns 0 for an empty list. A non-numeric value
	 * makes parseInt throw.
	 */
	public int getTotalPage(){
		int total_page = 0;
		if(mImageList!=null && mImageList.size()>0){
			HashMap<String, String> info = mImageList.get(0);
			String str_total_page = info.get("total");
			total_page = Integer.parseInt(str_total_page);
		}
		return total_page;
	}
	
	public int getTotalLayer(){
		int total_layer = 0;
		if(mImageList!=null && mImageList.size()>0){
			// LayerNameLen is set only by getImageListByXml and initImageListOnLocal. For items
			// from initImageListByXmlString, parseInt receives null and throws.
			HashMap<String, String> info = mImageList.get(0);
			String LayerNameLen = info.get("LayerNameLen");
			total_layer = Integer.parseInt(LayerNameLen);
			Log.d("LayerNameLen", LayerNameLen);
		}
		return total_layer;
	}

	public int getStatusCode(){
		int status_code = 0;
		if(mImageList!=null && mImageList.size()>0){
			HashMap<String, String> info = mImageList.get(0);
			String status = info.get("status");
			// Local lists always report 0, because initImageListOnLocal stores status "0".
			status_code = Integer.parseInt(status);
		}
		return status_code;
	}

	public String getStatusMsg(){
		String msg = "";
		if(mImageList!=null && mImageList.size()>0){
			HashMap<String, String> info = mImageList.get(0);
			msg = info.get("msg");
		}
		return msg;
	}
	
	public ArrayList< HashMap<String, String> > getImageListMap(){
		// Returns the same list instance that the init methods fill and clear.
		return mImageList;
	}		
	
	
}
