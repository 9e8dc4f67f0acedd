/*
 * Reads an SRT-style subtitle file or http URL into timed caption items. The input is opened once
 * to sniff a byte-order mark for the charset, falling back to CaptionParser.getCharSet, and is
 * then reopened and read line by line. Each cue's timing line creates a start item holding the
 * text and an end item holding an empty caption. getTime converts "hh:mm:ss,mmm" strings to
 * milliseconds. Items collect in mItems, which is sorted, and the count is returned.
 */
package com.zaldeno.htmlparser;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;

public class SrtParser extends CaptionParser {
	private static final String TAG = "SrtParser";
	
	@Override
	public int parse(String szUrlOrFileName, int bCheckLocale) {
		InputStream fis = null;
		try {
			String charSet = null;
			// Names starting with "http" are opened as URLs and anything else as a local file; a
			// malformed URL is reported as an IOException.
			if( szUrlOrFileName.startsWith("http")) {
				URL url = null;
				try {
					url = new URL(szUrlOrFileName);
				} catch (MalformedURLException e) {
					throw new IOException();
				}
				if( url != null ) {
					fis = url.openStream();
				}
			} else {
				fis = new FileInputStream(new File(szUrlOrFileName));
			}
			if( fis == null ) {
				throw new IOException();
			}
			
			byte[] buffer = new byte[4];
			int readlength = fis.read(buffer, 0, 3);
			
			// Bytes FF FE select "Unicode" and EF BB BF select "UTF-8"; fewer than three bytes
			// read, or any other start, leaves the charset to getCharSet.
			if(readlength >= 3){
				if((buffer[0] == (byte) 0xFF) && (buffer[1] == (byte) 0xFE)){
					// Unicode file
					charSet = "Unicode";
				} else if((buffer[0] == (byte) 0xEF) && (buffer[1] == (byte) 0xBB) && (buffer[2] == (byte) 0xBF)){
					// UTF-8 file
					charSet = "UTF-8";
				}
			}
			
			fis.close();
			
			if(charSet == null) {
				charSet = CaptionParser.getCharSet(szUrlOrFileName, bCheckLocale);
				Log.i("Page", "CharSet = " + charSet);
			}

			fis = null;         // reset fis
			
			// The stream is opened again because the sniffing read consumed its first bytes and
			// the stream was then closed.
			if( szUrlOrFileName.startsWith("http")) {
				URL url = null;
				try {
					url = new URL(szUrlOrFileName);
				} catch (MalformedURLException e) {
					throw new IOException();
				}
				if( url != null ) {
					fis = url.openStream();
				}
			} else {
				fis = new FileInputStream(new File(szUrlOrFileName));
			}
			if( fis == null ) {
				throw new IOException();
			}
			
			Reader in = new InputStreamReader(fis, charSet);
			BufferedReader br = new BufferedReader(in);
			
			String line = null;
			boolean bCaption = false;
			CaptionItem item = null;
			CaptionItem itemend = null;
			StringBuffer sBuf = new StringBuffer();
			
			addClass("ALL");

			while((line = br.readLine())!= null) {
				int lineCount = 0;
				// A cue ends at a blank line or at end of input; lineCount counts its non-blank lines: 0
				// is the index, 1 the timing line, and 2 or more the text.
				while(true) {
					line = line.trim();
					if (line.length()!=0) {
						if (lineCount == 0) {
							// eat line before ---> 
							lineCount++;
						} else if (lineCount == 1) {
							// A timing line that does not parse leaves lineCount at 1, so the next line
							// is tried as the timing line.
							String tab[] = line.split("-->");
							if(tab.length >= 2){
								long syncstart = getTime(tab[0]);
								if(syncstart >= 0){
									long syncend = getTime(tab[1]);
									if(syncend >= 0){
										if(bCaption){
											item.mCaption = sBuf.toString();
											sBuf.setLength(0);
											mItems.add(item);
											
											// The previous cue's empty end item is added only if
											// it ends before this cue starts. For example, a cue
											// ending at 2500 followed by one starting at 3000 adds
											// a blank caption at 2500; if the next cue starts at
											// 2500, the blank is not added.
											if(itemend.mSync < syncstart){
												itemend.mCaption = "";
												mItems.add(itemend);
											}
										}
										
										item = new CaptionItem();
										item.mSync = syncstart;
										itemend = new CaptionItem();
										itemend.mSync = syncend;
										bCaption = true;
										lineCount++;
									}
								}
							}
						} else {
							if(bCaption) {
								// Text lines after the first are joined with "<BR>", so "Hi" and
								// "there" become "Hi<BR>there".
								if(lineCount > 2)
									sBuf.append("<BR>");
								sBuf.append(line);
							}
							lineCount++;
						}
					}
					// A blank line or the end of input closes the cue, and the outer loop then
					// reads the first line of the next cue.
					if((line = br.readLine()) == null || line.length() <= 0){
						break;
					}
				}
			}

			br.close();	
			
			// The final cue is always followed by its blank end item, because no later cue exists
			// to compare against.
			if(bCaption) {
				item.mCaption = sBuf.toString();
				sBuf.setLength(0);
				mItems.add(item);
				itemend.mCaption = "";
				mItems.add(itemend);
			}

			if (mItems.size()>0) {
				Collections.sort(mItems);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
		return mItems.size();
	}

	/**
	 * Returns -1 if any part fails to parse, and parts that are missing count as 0. "00:01:02,500"
	 * gives 500 + 2*1000 + 1*60000 + 0 = 62500 ms, while a lone "5" is read as 5 hours.
	 */
	private long getTime(String temps){
		final long MILLI = 1000;
		final long MINUTE = 60000;
		final long HOUR = 3600000;
		long h = 0, m = 0, s = 0, ms = 0;
		
		try{
			String t[] = temps.trim().split(":");
			
			if(t.length == 0){
				return -1;
			}
			if(t.length >= 1){
				h = Long.parseLong(t[0]);
			}
			if(t.length >= 2){
				m = Long.parseLong(t[1]);
			}
			if(t.length >= 3){
				String ss[] = t[2].split(",");
				if(ss.length >= 1){
					s = Long.parseLong(ss[0]);
				}
				if(ss.length >= 2){
					ms = Long.parseLong(ss[1]);
				}
			}
		} catch (NumberFormatException e) {
			return -1;
		}


		return ms + s*MILLI + m*MINUTE + h*HOUR;
	}
}
