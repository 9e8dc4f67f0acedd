/*
 * Builds a timed caption list for a YouTube video. parse resolves a video ID from the input, asks
 * YoutubeCaption for the available caption tracks, and passes each track to getCaption, which
 * fetches that track's XML transcript. An "ALL" class is added first, and each fetched track then
 * gets its own class number. getCaption appends two kinds of entry to the inherited mItems: a
 * start entry carrying the line's text and a blank entry marking when that line ends. parse sorts
 * mItems after all tracks are added and returns how many items it holds.
 */
package com.zaldeno.htmlparser;

import android.net.Uri;

import com.tellevel.soulmoviepro.DownloadUrlParser;
import com.tellevel.soulmoviepro.YoutubeCaption;
import com.tellevel.soulmoviepro.YoutubeCaption.CaptionInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.client.HttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class YouTubeCaptionParser extends CaptionParser {
	private static final String TAG = "YouTubeCaptionParser";
	public YouTubeCaptionParser() {
		
	}
	@Override
	public int parse(String fileName, int bCheckLocale) {
		String videoID = null;
		// For a vnd.youtube URI the scheme-specific part, still encoded and without a leading "//",
		// is taken as the video ID.
		if (fileName.toLowerCase().startsWith("vnd.youtube")) {
			Uri uPath = Uri.parse(fileName);
			videoID = uPath.getEncodedSchemeSpecificPart();
			if (videoID.startsWith("//"))
				videoID = videoID.replaceFirst("//", "");
		} else {
			// Any other input goes to DownloadUrlParser; a null ID skips all fetching and just
			// returns the current item count.
			videoID = DownloadUrlParser.getVideoIDFromURL(fileName);
		}
		if (videoID != null) {
			YoutubeCaption youtubeCaption = new YoutubeCaption(videoID);
			youtubeCaption.requestCaptionListInfo();
			ArrayList<CaptionInfo> feeds = youtubeCaption.getCapInfoList();
			if (feeds != null) {
				addClass ( "ALL");
				for (int i=0; i<feeds.size(); i++) {
					getCaption(videoID, feeds.get(i));
				}
				// Items are appended track by track, so this sort by CaptionItem's natural order
				// is what merges the tracks into one sequence.
				if (mItems.size() > 0) {
					Collections.sort(mItems);
				}
			}
		}
		return mItems.size();
	}
	public void getCaption(String videoID, CaptionInfo info) {
		String url;
		CaptionItem captionitem = null, captionitemend = null;
		if (videoID != null && info != null) {
			// The request carries the video ID, the track's language code and its URL-encoded
			// name.
			url = YoutubeCaption.getCaptionUrl() + "?v=" + videoID;
			url = url + "&lang=" + info.lang_code + "&name=" + URLEncoder.encode(info.name);
			HttpClient client = null;
			Document feedsDocument = YoutubeCaption.getDocument(client, url);
			if (feedsDocument != null) {	
				int classnum = addClass (info.lang_translated);
				NodeList transcripts = feedsDocument.getElementsByTagName("transcript");
				if (transcripts != null) {
					// Only the first transcript element is read.
					Element caption = (Element)transcripts.item(0);
					if (caption != null) {	
						NodeList texts = caption.getElementsByTagName("text");
						if (texts != null) {
							for (int i=0; i<texts.getLength(); i++) {
								Node text = texts.item(i);
								if (text != null) {
									String start, dur;
									// A missing start or dur attribute leaves that value at 0 ms.
									long tstart=0, tdur=0;
									NamedNodeMap atts = text.getAttributes();
									if (atts != null) {
										Node attr = atts.getNamedItem("start");
										if (attr != null) {
											start= attr.getNodeValue();
											tstart = YoutubeCaption.timeToMs(start);	
										}
										attr = atts.getNamedItem("dur");
										if (attr != null) {
											dur = attr.getNodeValue();
											tdur = YoutubeCaption.timeToMs(dur);
										}
									}
									// The previous line's blank end entry is kept only if it ends
									// before this line starts. For example, a line at 1000 ms
									// lasting 2000 ms ends at 3000: a next line starting at 3000
									// or earlier drops that end entry, while one starting at 3500
									// keeps a blank gap from 3000.
									if (captionitemend != null) {
										if (captionitemend.mSync < tstart){
											captionitemend.mCaption="";
											mItems.add(captionitemend);
										}
									}
									captionitemend = new CaptionItem();
									captionitemend.mSync = tstart + tdur;
									captionitemend.mClass = classnum;
									captionitem = new CaptionItem();
									captionitem.mSync = tstart;
									captionitem.mClass = classnum;
									if (text.getFirstChild() != null) {
										captionitem.mCaption = text.getFirstChild().getNodeValue();
									} else {
										captionitem.mCaption = "";
									}
									mItems.add(captionitem);
								}
							}
							// The last line's end entry is added without the overlap check, since
							// no later line can follow it.
							if (captionitemend != null) {
								captionitemend.mCaption="";
								mItems.add(captionitemend);
							}
						}
					}
				}
			}
		}
	}
}
