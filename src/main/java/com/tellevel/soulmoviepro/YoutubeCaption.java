package com.tellevel.soulmoviepro;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class to retrieve the information of YouTube subtitles. 
 *
 */
public class YoutubeCaption {
	/** TAG */
	private static final String TAG = YoutubeCaption.class.getSimpleName();

	/**
	 * Caption.Url. Its host is a setting, the system property "host.video.google.com"
	 * (host[:port]), read on each use; by default video.google.com.
	 */
	public static String getCaptionUrl() {
		return "http://" + System.getProperty("host.video.google.com", "video.google.com") + "/timedtext";
	}
	
	/** Container caption information. */
	private ArrayList<CaptionInfo> mCapInfoList;
	
	/**
	 * Video ID on YouTube
	 */
	private String mVideoID;

	private final static String CONSTANT_TRUE = "true";

	/**
	 * Get the caption list.
	 * @return the caption list
	 */
	public ArrayList<CaptionInfo> getCapInfoList() {
		return mCapInfoList;
	}

	public YoutubeCaption(String videoid) {
		mVideoID = videoid;
		mCapInfoList = new ArrayList<CaptionInfo>();
	}

	/**
	 * Returns null on a non-200 status and on any request or parse failure; every exception is
	 * logged here and never thrown to the caller. A null httpClient is replaced by a new
	 * DefaultHttpClient that is shut down here once the document is read.
	 */
	public static Document getDocument(HttpClient httpClient, String urlString) {
		Document feedsDocument = null;
		HttpResponse res = null;
		HttpGet httpGet;
		HttpClient ownClient = null;
		try {
			if (httpClient == null) {
				httpClient = ownClient = new DefaultHttpClient();
			}
			httpGet = new HttpGet(urlString);
			if(null != httpGet) {
				res = httpClient.execute(httpGet);
				int status = res.getStatusLine().getStatusCode();
				Log.d(TAG,"getDocument : " + String.valueOf(status));
				if(status == HttpURLConnection.HTTP_OK){
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					try {
						// Turning off DOCTYPE declarations stops the response from pulling in
						// external entities; parsers without this feature go on with the default
						// settings.
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException e) {
						// Feature not supported by this parser
					}
					DocumentBuilder builder     = factory.newDocumentBuilder();
					feedsDocument = builder.parse(res.getEntity().getContent());
				}
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		if (ownClient != null) ownClient.getConnectionManager().shutdown();
		
		return feedsDocument;
	}

	public class CaptionInfo {
		public String id;
		public String name = "";
		public String lang_code;
		public String lang_original;
		public String lang_translated;
		public boolean lang_default;
	};
	
	public void requestCaptionListInfo() {
		HttpClient client = null;
		Node    node  = null;
		String  nodeValue = null;
		try {

			String urlString = null;
			Document feedsDoc = null;
			NodeList  list = null;
			Element   rootElement = null;

			if(null == mVideoID)
				return;
			
			// mVideoID goes into the query unencoded, so it must already be URL-safe.
			urlString = getCaptionUrl() + "?v=" + mVideoID + "&type=list";
			// client is still null here, so getDocument makes its own client and shuts it down;
			// the shutdown in the finally block never runs.
			feedsDoc = getDocument(client, urlString);
			
			if(null != feedsDoc){
				list = feedsDoc.getElementsByTagName("transcript_list");
				if(null != list) {
					// Only the first transcript_list element is read; item(0) returns null when
					// there is none, which the next check handles.
					rootElement = (Element) list.item(0);
					if(null != rootElement){
						list = rootElement.getElementsByTagName("track");
						if(null != list) {
							for(int i=0; i<list.getLength(); i++){
								// Add Language Information to List
								node = list.item(i);
								// A track with no attribute map is skipped; a track missing some
								// attributes is still added, with those fields left null (the name
								// empty).
								CaptionInfo cInfo = null;
								if(null != node){
									cInfo = new CaptionInfo();
									NamedNodeMap   attr = node.getAttributes();
									if(null != attr) {
										node = attr.getNamedItem("id"); 
										if(null != node){ 
											nodeValue = node.getNodeValue();
											cInfo.id = nodeValue;
										}
										node = attr.getNamedItem("name"); 
										if(null != node){ 
											nodeValue = node.getNodeValue();
											cInfo.name = nodeValue;
										}
										node = attr.getNamedItem("lang_code"); 
										if(null != node){ 
											nodeValue = node.getNodeValue();
											cInfo.lang_code = nodeValue;
										}
										node = attr.getNamedItem("lang_original"); 
										if(null != node){ 
											nodeValue = node.getNodeValue();
											cInfo.lang_original = nodeValue;
										}
										node = attr.getNamedItem("lang_translated"); 
										if(null != node){
											nodeValue = node.getNodeValue();
											cInfo.lang_translated = nodeValue;
										}
										node = attr.getNamedItem("lang_default"); 
										if(null != node){
											nodeValue = node.getNodeValue();
											// Any value other than "true", in any case, counts as
											// false; a missing attribute also leaves it false.
											if(CONSTANT_TRUE.equalsIgnoreCase(nodeValue)){
												cInfo.lang_default = true;
											} else {
												cInfo.lang_default = false;
											}
										}
										mCapInfoList.add(cInfo);
									}
								}
							}
						}
					}
				}
			} 
		} catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
			
		} finally {
			if(null != client) client.getConnectionManager().shutdown();
		}
	}
	
	public void getCaption(final String videoid, CaptionInfo cInfo) {
		if(null == videoid || null == cInfo){
			return;
		}
		Node    node  = null;
		String  nodeValue = null;
		String urlString = null;
		NamedNodeMap   attr = null;
		HttpClient client = null;
		
        // name is encoded with the platform default charset; lang_code is used as is. A track
        // listed without a name has an empty one.
        urlString = getCaptionUrl() + "?v=" + videoid + "&lang=" + cInfo.lang_code + 
        		    "&name=" + URLEncoder.encode(cInfo.name);

        Document feedsDoc = getDocument(client, urlString);
        
		if(null != feedsDoc){
			NodeList list = feedsDoc.getElementsByTagName("transcript");
			if(null != list) {
				Element   rootElement = (Element) list.item(0);
				if(null != rootElement){
					list = rootElement.getElementsByTagName("text");
					if(null != list) {
						for(int i=0; i<list.getLength(); i++){
							node = list.item(i);
							if(null != node){
								attr = node.getAttributes();
								if(null != attr){
									node = attr.getNamedItem("start"); 
									if(null != node){
										nodeValue = node.getNodeValue();
										// The parsed times are computed and then discarded;
										// nothing from the transcript is stored.
										timeToMs(nodeValue);
									}
									node = attr.getNamedItem("dur");
									if(null != node){
										nodeValue = node.getNodeValue();
										timeToMs(nodeValue);
									}
								}
							}
						}
					}
				}
			}
		}	
	}

	/**
	 * Takes seconds as a decimal string and returns whole milliseconds, truncated toward zero:
	 * "1.2345" gives 1234. Unparseable text gives 0, and so does null, since parseDouble throws
	 * NumberFormatException for it.
	 */
	public static long timeToMs(String timestr) {
		double msec = 0;
		try {
			msec = (Double.parseDouble(timestr) * 1000);
		} catch (NumberFormatException e) {
			Log.d(TAG, e.toString());
		}
		return (long) msec;
	}
}
