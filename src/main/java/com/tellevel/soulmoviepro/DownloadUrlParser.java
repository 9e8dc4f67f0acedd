/*
 * Turns a watch-page link, a vnd.youtube link or a direct videoplayback link into a
 * YouTubePlayInfo that lists playable stream URLs. For a video ID, ParseDownloadURL fetches the
 * watch page over HTTP and cuts out the embedded player config JSON. It builds one YouTubePlayUrl
 * per fmt_list format, keyed by itag, then fills in each URL from url_encoded_fmt_stream_map and
 * drops formats that lack an mp4/3gpp type or a signature. The surviving entries are sorted
 * largest frame area first. Static helpers classify URLs, and JavaScriptHandler holds one string
 * handed over from page JavaScript.
 */
package com.tellevel.soulmoviepro;

import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DownloadUrlParser {
	private static final String TAG = DownloadUrlParser.class.getSimpleName();
	/**
	 * One playable stream: resolution is the fmt_list label, with " (3D)" appended for stereo
	 * streams, and widthXheight is its pixel area, used only for sorting and 0 when the label has
	 * no WxH pair.
	 */
	public static class YouTubePlayUrl {
		public String resolution;
		public String url;
		public String sig;
		boolean b3D;
		int widthXheight;
	}
	
	/**
	 * Result of ParseDownloadURL; urlList is ordered by descending area, and title stays null for
	 * a direct playback link.
	 */
	public static class YouTubePlayInfo {
		String title;
		String js;
		String funcName;
		ArrayList<YouTubePlayUrl> urlList;
	}
	
	public static boolean isNumeric(String str) 
	{
		// True when the string is made only of optionally signed digit runs, e.g. "-12" or even
		// "1+2", because deleting every such run then leaves ""; a null str throws.
		return (!str.equals(" ") && !str.equals("") && ((str.replaceAll("[+-]?\\d+", "")).equals("")));
	}
	
	/**
	 * Returns null when the URL has no video ID and is not a playback link, when the page has no
	 * player config, or when no format survives; network and read failures propagate as
	 * IOException.
	 */
	public static YouTubePlayInfo ParseDownloadURL(String youtubePlayerURL) throws IOException, ClientProtocolException, UnsupportedEncodingException, IllegalArgumentException {
		YouTubePlayInfo youtubePlayerInfo = null;
		String VideoTag = "ytplayer.config = ";
		String title = null;
		String js = null;
		String funcName = null;
		HashMap<String, YouTubePlayUrl> listUrl = new HashMap<String, YouTubePlayUrl>();
		{
			String videoID = getVideoIDFromURL(youtubePlayerURL);
			if (videoID == null) {
				// With no ID, a direct playback link passes through as a single entry with area 0
				// and no title, and no page is fetched.
				if(isVideoPlaybackURL(youtubePlayerURL)) {
					youtubePlayerInfo = new YouTubePlayInfo();

					youtubePlayerInfo.title = title;
					youtubePlayerInfo.urlList = new ArrayList<YouTubePlayUrl>();
					YouTubePlayUrl urlAdd = new YouTubePlayUrl();
					urlAdd.widthXheight = 0;
					urlAdd.url = youtubePlayerURL;
					urlAdd.b3D = false;
					youtubePlayerInfo.urlList.add(urlAdd);
				}
			} else {
				// The watch page's host is a setting, the system property "host.www.youtube.com"
				// (host[:port]); by default www.youtube.com.
				String youtubeURL = "http://" + System.getProperty("host.www.youtube.com", "www.youtube.com") + "/watch?v=" + videoID.trim();

				String youTubeInfoStr = null;
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(youtubeURL);
				// The whole page is buffered in memory and decoded as UTF-8 before the connection
				// manager is shut down.
				HttpResponse httpResp = httpClient.execute(httpGet);
				ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream(4096);

				httpResp.getEntity().writeTo(byteArrayOutStream);
				youTubeInfoStr = byteArrayOutStream.toString("UTF-8");
				httpClient.getConnectionManager().shutdown();

				int index = -1;
				if( youTubeInfoStr != null )
					index = youTubeInfoStr.indexOf(VideoTag);

				// The fallback marker replaces VideoTag itself, so the substring offset below
				// skips the marker that was actually found.
				if (index == -1) {
					if( youTubeInfoStr != null ) {
						VideoTag = "playerConfig = ";
						index = youTubeInfoStr.indexOf(VideoTag);
					}
				}

				if( index > -1 ) {
					// Remove everything before the desired key/value pair
					youTubeInfoStr = youTubeInfoStr.substring(index + VideoTag.length());

					// Remove everything after the end of the desired key/value pair
					index = youTubeInfoStr.indexOf("};");
					// Keeps everything up to and including the closing brace, so "{...};" becomes
					// "{...}"; with no "};" the whole tail goes to the tokener, which reads only
					// the first value.
					if(index > 0)
						youTubeInfoStr = youTubeInfoStr.substring(0, index+1);

					try {
						// getJSONObject and getString throw JSONException when a key is absent,
						// which lands in the catch below.
						JSONObject object = (JSONObject) new JSONTokener(youTubeInfoStr).nextValue();
						if( object != null ) {
							JSONObject args = object.getJSONObject("args");
							if( args != null ) {
								title = args.getString("title");
								String fmt_list = args.getString("fmt_list");

								if( fmt_list.length() > 0 ) {
									Pattern patternComma = Pattern.compile(",");
									// An entry such as "22/1280x720" yields key "22", resolution
									// "1280x720" and area 1280*1280... rather 1280*720 = 921600.
									String[] fmtStrings = patternComma.split(fmt_list);

									Pattern pattern = Pattern.compile("/");
									Pattern patternSize = Pattern.compile("[xX]");
									for (int i = 0; i < fmtStrings.length; i++) {
										String[] fmtinfo = pattern.split(fmtStrings[i]);
										if( fmtinfo.length >= 2 ) {
											YouTubePlayUrl eachUrl = new YouTubePlayUrl();
											eachUrl.resolution = fmtinfo[1];
											String[] sizeinfo = patternSize.split(fmtinfo[1]);
											if (sizeinfo.length >= 2) {
												eachUrl.widthXheight = Integer.parseInt(sizeinfo[0]) * Integer.parseInt(sizeinfo[1]);
											} else {
												eachUrl.widthXheight = 0;
											}

											eachUrl.url = null;
											eachUrl.b3D = false;
											// If an itag repeats in fmt_list, the later entry
											// replaces the earlier one.
											listUrl.put(fmtinfo[0], eachUrl);
										}
									}

									Pattern patternAmp = Pattern.compile("&");
									String url_encoded_fmt_stream_map = args.getString("url_encoded_fmt_stream_map");
									// Each comma-separated entry is a URL-encoded query string,
									// and its itag picks the fmt_list entry it fills.
									String[] urls = patternComma.split(url_encoded_fmt_stream_map);
									for (int i = 0; i < urls.length; i++) {
										String[] urlArgs = patternAmp.split(urls[i]);
										String realurl = null;
										String fmt = null;
										String type = null;
										String sig = null;
										String stereo3d = null;
										for (int j = 0; j < urlArgs.length; j++) {
											if( urlArgs[j].startsWith("itag=") ) {
												fmt = urlArgs[j].substring(5);
											} else if( urlArgs[j].startsWith("url=") ) {
												// The one-argument URLDecoder.decode uses the
												// platform default charset.
												realurl = URLDecoder.decode(urlArgs[j].substring(4));
											} else if( urlArgs[j].startsWith("type=") ) {
												type = URLDecoder.decode(urlArgs[j].substring(5));
											} else if( urlArgs[j].startsWith("sig=") ) {
												sig = urlArgs[j].substring(4);
											} else if( urlArgs[j].startsWith("s=") ) {
												// the "s" signature value is not used
											} else if( urlArgs[j].startsWith("stereo3d=") ) {
												stereo3d = urlArgs[j].substring(9);
											}
										}

										// Streams whose itag is absent from fmt_list, or that
										// carry no itag at all, get null here and are skipped.
										YouTubePlayUrl eachUrl = listUrl.get(fmt);
										if(eachUrl != null) {
											// Only mp4 or 3gpp streams are kept; every other
											// matched format is removed so it never reaches the
											// result.
											if( type != null && (type.indexOf("mp4") != -1 || type.indexOf("3gpp") != -1) ) {
												if( stereo3d != null ) {
													if( Integer.parseInt(stereo3d) > 0 ) {
														eachUrl.resolution += " (3D)";
														eachUrl.b3D = true;
													}
												}

												// A separate sig is appended as a signature query
												// parameter; when there is neither a sig nor an
												// embedded signature, the format is removed.
												if( sig != null && sig.length() > 0 ) {
													realurl += "&signature=" + sig;
													eachUrl.url = realurl;
												}
												else if(realurl != null && realurl.contains("&signature=")) {		// sometimes signature is contained within realUrl
													eachUrl.url = realurl;
												}
												else {
													listUrl.remove(fmt);
												}
											}
											else {
												listUrl.remove(fmt);
											}
										}

									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// a page that could not be read whole gives no formats, not some without a url
						listUrl.clear();
					}
				}
			}
			
			// On the direct-playback path listUrl is empty, so the single-entry result built above
			// is kept; otherwise an empty map returns null.
			if( listUrl.size() > 0 )
			{
				youtubePlayerInfo = new YouTubePlayInfo();
				youtubePlayerInfo.title = title;
				youtubePlayerInfo.js = js;
				youtubePlayerInfo.funcName = funcName;
				youtubePlayerInfo.urlList = new ArrayList<YouTubePlayUrl>();

				for( Map.Entry<String, YouTubePlayUrl> e: listUrl.entrySet() ) {
					youtubePlayerInfo.urlList.add( e.getValue() );
				}

				if( youtubePlayerInfo.urlList.size() > 1 )
				{
					ResolutionComparator cc = new ResolutionComparator();
					Collections.sort(youtubePlayerInfo.urlList, cc);
				}
			}
		}

		return youtubePlayerInfo;
	}

	public static class ResolutionComparator implements Comparator<YouTubePlayUrl>  {
		public int compare(YouTubePlayUrl object1, YouTubePlayUrl object2) {
			// A positive result sorts object2 first, e.g. 921600 vs 230400 puts the larger area
			// ahead.
			return (object2.widthXheight - object1.widthXheight);
		}
	}
	
	public static String getVideoIDFromURL(String youtubePlayerURL) {
		String videoID = null;
		Uri uPath = Uri.parse(youtubePlayerURL);
		if( youtubePlayerURL.toLowerCase().startsWith("vnd.youtube") )
		{
			videoID = uPath.getEncodedSchemeSpecificPart();
			if( videoID.startsWith("//") )
				videoID = videoID.replaceFirst("//", "");
		}
		else
		{
			videoID = uPath.getQueryParameter("v");

			if( videoID == null || videoID.length() < 1 )
				if( "www.youtube.com".equalsIgnoreCase(uPath.getHost()) )
					videoID = uPath.getLastPathSegment();
		}

		return videoID;
	}
	
	public static boolean isYouTubeUrl(String url) {
		if( url != null )
		{
		  	Uri uri = Uri.parse(url);
		  	return isYouTubeUrl( uri );
		}
	  	
	  	return false;
	}
	/**
	 * Matches any host containing "youtube" in any case, e.g. m.youtube.com.
	 */
	public static boolean isYouTubeUrl(Uri uri) {
	  	boolean bRet = false;
	  	if( uri != null )
	  	{
		  	String serverPath = uri.getHost();
		  	if( serverPath != null && serverPath.toLowerCase().contains("youtube") )
		  	{
		  		bRet = true;
		  	}
	  	}
	  	return bRet;
	}
	
	/**
	 * Requires both a host containing "youtube" and a last path segment containing
	 * "videoplayback".
	 */
	public static boolean isVideoPlaybackURL(String url) {
		  	if( url != null )
		  	{
			  	Uri uri = Uri.parse(url);
			  	String serverPath = uri.getHost();
			  	if( serverPath != null && serverPath.toLowerCase().contains("youtube") )
			  	{
			  		String lastSegment = uri.getLastPathSegment();
				  	if( lastSegment != null && lastSegment.toLowerCase().contains("videoplayback") )
				  	{
				  		return true;
				  	}
			  	}
		  	}
		  	return false;
	}

	public static class JavaScriptHandler {
		String mResult;

		@SuppressWarnings("UnusedDeclaration")
		@JavascriptInterface
		public void setResult(final String val) {
			Log.v("mylog", "JavaScriptHandler.setResult is called : " + val);
			mResult = val;
		}

		public String getResult() {
			return mResult;
		}
	}
}
