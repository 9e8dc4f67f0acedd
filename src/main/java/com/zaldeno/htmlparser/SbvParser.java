/*
 * Reads SBV captions from an http URL or a local file path into the inherited mItems list and
 * returns how many items it holds. The source is opened twice. The first pass reads a byte order
 * mark to pick the charset, falling back to getCharSet, and the second pass reads the text. Each
 * blank-line-separated block starts with a "start,end" timing line, and the lines after it become
 * caption text joined with <BR>. Each block yields an item at its start time and may yield an
 * empty item at its end time, and the list is sorted at the end.
 */
package com.zaldeno.htmlparser;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;

public class SbvParser extends CaptionParser {
	private static final String TAG = "SbvParser";

	public SbvParser() {
	}

	@Override
	public int parse(String url, int checkLocale) {
		InputStream is = null;
		try {
			String charSet = null;

			if (url.startsWith("http")) {
				try {
					URL pageUrl = new URL(url);
					if (pageUrl != null) {
						is = pageUrl.openStream();
					}
				} catch (MalformedURLException ex) {
					throw new IOException();
				}
			} else {
				is = new FileInputStream(new File(url));
			}
			if (is == null) {
				throw new IOException();
			} else {
				// Detect the charset from a byte order mark
				byte[] bom = new byte[4];
				// Only three bytes are checked: FF FE selects "Unicode" and EF BB BF selects
				// UTF-8.
				if (is.read(bom, 0, 3) >= 3) {
					if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
						charSet = "Unicode";
					} else if (bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB
							&& bom[2] == (byte) 0xBF) {
						charSet = "UTF-8";
					}
				}
				is.close();
			}
			if (charSet == null) {
				charSet = getCharSet(url, checkLocale);
				Log.i("Page", "CharSet = " + charSet);
			}
			is = null;
			// The stream used to find the charset was closed, so the source is opened again to
			// read from its first byte.
			if (url.startsWith("http")) {
				try {
					URL pageUrl = new URL(url);
					if (pageUrl != null) {
						is = pageUrl.openStream();
					}
				} catch (MalformedURLException ex) {
					throw new IOException();
				}
			} else {
				is = new FileInputStream(new File(url));
			}
			if (is != null) {
				InputStreamReader reader = new InputStreamReader(is, charSet);
				BufferedReader buffReader = new BufferedReader(reader);
				// A UTF-8 byte order mark is still there as the first character; it is skipped.
				buffReader.mark(1);
				if (buffReader.read() != '\uFEFF')
					buffReader.reset();
				boolean writeCaption = false;
				CaptionItem captionLines = null;
				CaptionItem endCaptionLines = null;
				StringBuffer captionBuffer = new StringBuffer();
				addClass("ALL");
				String line;
				do {
					line = buffReader.readLine();

					if (line != null) {
						int lineCount = 0;
						// Reads one block. lineCount 0 means the timing line is still expected, so
						// a timing line that does not parse leaves it at 0 and the next line is
						// tried as timing.
						do {
							line = line.trim();
							if (line.length() != 0) {
								if (lineCount == 0) {
									String[] time = line.split(",");
									if (time.length >= 2) {
										long startTime = getTime(time[0]);
										if (startTime >= 0) {
											long endTime = getTime(time[1]);
											if (endTime >= 0) {
												// New Item
												if (writeCaption) {
													captionLines.mCaption = captionBuffer
															.toString();
													captionBuffer.setLength(0);
													mItems.add(captionLines);
													// A blank item marks the end only where a gap
													// follows. For example, end 5000 and next start 6000
													// adds an empty caption at 5000, while a next start
													// of 5000 adds none.
													if (endCaptionLines.mSync < startTime) {
														endCaptionLines.mCaption = "";
														mItems.add(endCaptionLines);
													}
												}
												writeCaption = true;
												captionLines = new CaptionItem();
												captionLines.mSync = startTime;
												endCaptionLines = new CaptionItem();
												endCaptionLines.mSync = endTime;
												lineCount++;
											}
										}
									}
								} else {
									if (writeCaption) {
										// lineCount includes the timing line, so a value above 1
										// means text was already appended and a <BR> separator is
										// needed first.
										if (lineCount > 1) {
											captionBuffer.append("<BR>");
										}
										captionBuffer.append(line);
									}
									lineCount++;
								}
							}
							line = buffReader.readLine();
						} while (line != null && line.length() > 0);
					}
				} while (line != null);
				buffReader.close();
				// The last block has no following timing line, so it and its empty end item are
				// stored here.
				if (writeCaption) {
					captionLines.mCaption = captionBuffer.toString();
					captionBuffer.setLength(0);
					mItems.add(captionLines);
					endCaptionLines.mCaption = "";
					mItems.add(endCaptionLines);
				}
				if (mItems.size() > 0) {
					Collections.sort(mItems);
				}
			} else {
				throw new IOException();
			}
		} catch (IOException error) {
			error.printStackTrace();
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
		}
		// Errors are only printed, so the count includes any items added before the failure.
		return mItems.size();
	}

	/**
	 * Converts "h:m:s.frac" to milliseconds. For example, "0:01:02.500" gives 60000 + 2000 + 500 =
	 * 62500. Any unparsable part returns -1, which the caller treats as a non-timing line.
	 */
	private long getTime(String time) {
		long retVal = 0;
		try {
			long hh = 0, mm = 0, ss = 0, ms = 0;
			time = time.trim();
			String[] detail = time.split(":");
			if (detail.length == 0) {
				retVal = -1;
			} else {
				if (detail.length >= 1) {
					hh = Long.parseLong(detail[0]);
				}
				if (detail.length >= 2) {
					mm = Long.parseLong(detail[1]);
				}
				if (detail.length >= 3) {
					String[] secGrp = detail[2].split("\\.");
					if (secGrp.length >= 1) {
						ss = Long.parseLong(secGrp[0]);
						if (secGrp.length >= 2) {
							ms = Long.parseLong(secGrp[1]);
						}
					}
				}
				retVal = hh * 3600 * 1000 + mm * 60 * 1000 + ss * 1000 + ms;
			}
		} catch (NumberFormatException error) {
			retVal = -1;
		}
		return retVal;
	}
}
