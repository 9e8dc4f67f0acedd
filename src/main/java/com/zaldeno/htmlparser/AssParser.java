/*
 * Reads an ASS subtitle script and turns the Dialogue lines of its Events section into CaptionItem
 * entries in the inherited mItems list, returning how many entries there are. parse picks a
 * charset from a byte order mark or from getCharSet, then reopens the source and walks its lines,
 * switching state at each section header. A Format line rebuilds the column map sFormatIndexer,
 * which parseDialogue uses to find the start, end and text columns. parseText and parseDecoTag
 * turn override blocks into HTML-like tags. Blank captions mark the gap after each line ends, and
 * the list is sorted by time at the end.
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
import java.util.HashMap;

public class AssParser extends CaptionParser {

	private static final String TAG = "AssParser";
	/**
	 * Section header markers; parse looks for them with contains, anywhere in the trimmed line.
	 */
	private static final String TAG_SECTION_SCRIPT_INFO = "[Script Info]";
	private static final String TAG_SECTION_V4_STYLES = "[V4 Styles]";
	private static final String TAG_SECTION_V4P_STYLES = "[V4+ Styles]";
	private static final String TAG_SECTION_EVENTS = "[Events]";
	
	/**
	 * Parse states; each line is handled by the state set by the most recent header.
	 */
	public static final int ASS_SECTION_NOT_START = 0;
	public static final int ASS_SECTION_SCRIPT_INFO = 1;
	public static final int ASS_SECTION_STYLES = 2;
	public static final int ASS_SECTION_EVENTS = 3;
	
	/**
	 * Line prefixes inside the Events section; lines starting with anything else are ignored.
	 */
	private static final String TAG_FORMAT = "Format:";
	private static final String TAG_DIALOGUE = "Dialogue:";
	
	/**
	 * Column names a Format line may list, compared ignoring case.
	 */
	private static final String TAG_FORMAT_LAYER = "Layer";
	private static final String TAG_FORMAT_START = "Start";
	private static final String TAG_FORMAT_END = "End";
	private static final String TAG_FORMAT_STYLE = "Style";
	private static final String TAG_FORMAT_NAME = "Name";
	private static final String TAG_FORMAT_MARGINL = "MarginL";
	private static final String TAG_FORMAT_MARGINR = "MarginR";
	private static final String TAG_FORMAT_MARGINV = "MarginV";
	private static final String TAG_FORMAT_EFFECT = "Effect";
	private static final String TAG_FORMAT_TEXT = "Text";
	
	/**
	 * Column type codes stored as values in sFormatIndexer; their numbering is also the default
	 * column order.
	 */
	private static final int DEFAULT_FORMAT_LAYER = 0;
	private static final int DEFAULT_FORMAT_START = 1;
	private static final int DEFAULT_FORMAT_END = 2;
	private static final int DEFAULT_FORMAT_STYLE = 3;
	private static final int DEFAULT_FORMAT_NAME = 4;
	private static final int DEFAULT_FORMAT_MARGINL = 5;
	private static final int DEFAULT_FORMAT_MARGINR = 6;
	private static final int DEFAULT_FORMAT_MARGINV = 7;
	private static final int DEFAULT_FORMAT_EFFECT = 8;
	private static final int DEFAULT_FORMAT_TEXT = 9;

	private static final int DEFAULT_FORMAT_UNKNOWN = 10;
	
	/**
	 * Maps column position to type code. It is static, so all instances share it; the constructor
	 * writes the default ten-column order and parseFormat overwrites it from the file.
	 */
	private static final HashMap<Integer, Integer> sFormatIndexer = new HashMap<Integer, Integer>();

	/**
	 * End time in ms of the last Dialogue with a parsable end, or -1 before any; used to insert
	 * blank captions in gaps and after the last line.
	 */
	private long mLastEndSync = -1;
	/**
	 * Number of split pieces read from a Dialogue line before the text column takes the rest.
	 */
	private int mFieldCount;
	
	public AssParser() {
		sFormatIndexer.put(0, DEFAULT_FORMAT_LAYER);
		sFormatIndexer.put(1, DEFAULT_FORMAT_START);
		sFormatIndexer.put(2, DEFAULT_FORMAT_END);
		sFormatIndexer.put(3, DEFAULT_FORMAT_STYLE);
		sFormatIndexer.put(4, DEFAULT_FORMAT_NAME);
		sFormatIndexer.put(5, DEFAULT_FORMAT_MARGINL);
		sFormatIndexer.put(6, DEFAULT_FORMAT_MARGINR);
		sFormatIndexer.put(7, DEFAULT_FORMAT_MARGINV);
		sFormatIndexer.put(8, DEFAULT_FORMAT_EFFECT);
		sFormatIndexer.put(9, DEFAULT_FORMAT_TEXT);
	}
	
	@Override
	public int parse(String strFilePath, int bCheckLocale) {

		// Until a Format line is seen, columns are counted by the map's current size, ten after
		// construction.
		mFieldCount = sFormatIndexer.size();
		
		InputStream fis = null;
		try {
			String strHtmlCharSet = null;

			// A path starting with "http" is opened as a URL, anything else as a local file; a bad
			// URL becomes an IOException so the one catch below handles it.
			if (strFilePath.startsWith("http")) {
				try {
					URL url = new URL(strFilePath);
					if (url != null)
						fis = url.openStream();
				} catch (MalformedURLException e) {
					throw new IOException();
				}
			} else {
				fis = new FileInputStream(new File(strFilePath));
			}

			if (fis == null) {
				throw new IOException();
			}
			
			// Detect the charset from a byte order mark
			byte[] buffer = new byte[4];
			// Only three bytes are read: FF FE selects the "Unicode" charset and EF BB BF selects
			// UTF-8; fewer than three bytes leave it unset.
			int nReadCount = fis.read(buffer, 0, 3);
			if (nReadCount >= 3) {
				if (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE)
					strHtmlCharSet = "Unicode";
				else if (buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB
						&& buffer[2] == (byte) 0xBF)
					strHtmlCharSet = "UTF-8";
			}
			// The stream is closed and reopened below, so the reader starts from the first byte,
			// not after the sniffed ones.
			fis.close();

			if (strHtmlCharSet == null) {
				strHtmlCharSet = getCharSet(strFilePath, bCheckLocale);
				Log.i("Page", "CharSet = " + strHtmlCharSet);
			}

			// Clearing fis first keeps the finally block from closing the old stream again if the
			// reopen throws.
			fis = null;
			if (strFilePath.startsWith("http")) {
				try {
					URL url = new URL(strFilePath);
					if (url != null)
						fis = url.openStream();
				} catch (MalformedURLException e) {
					throw new IOException();
				}

			} else {

				fis = new FileInputStream(new File(strFilePath));
			}

			if (fis == null) {
				throw new IOException();
			}

			InputStreamReader isr = new InputStreamReader(fis, strHtmlCharSet);
			BufferedReader br = new BufferedReader(isr);
			String strLine = null;
			addClass("ALL");
			
			// Lines before any header, and all Script Info and Styles lines, are skipped; only the
			// Events section yields captions.
			int iParseSection = ASS_SECTION_NOT_START;
			while ((strLine = br.readLine()) != null) { 
				strLine = strLine.trim();
				if (strLine.length() == 0) {
					continue;
				}

				// Header checks come before the switch, so a header line changes the state and is
				// never read as content.
				if (strLine.contains(TAG_SECTION_SCRIPT_INFO)) {
					iParseSection = ASS_SECTION_SCRIPT_INFO;
					continue;
				}
				if (strLine.contains(TAG_SECTION_V4_STYLES) 
						|| strLine.contains(TAG_SECTION_V4P_STYLES)) {
					iParseSection = ASS_SECTION_STYLES;
					continue;
				}
				if (strLine.contains(TAG_SECTION_EVENTS)) {
					iParseSection = ASS_SECTION_EVENTS;
					continue;
				}

				switch (iParseSection) {
				case ASS_SECTION_SCRIPT_INFO :
					break;
				case ASS_SECTION_STYLES :
					break;
				case ASS_SECTION_EVENTS :
					if (strLine.startsWith(TAG_FORMAT)) {
						// A Format line redefines column positions for the Dialogue lines after it
						// only.
						mFieldCount = parseFormat(strLine);
					} else if (strLine.startsWith(TAG_DIALOGUE)) {
						parseDialogue(strLine);
					}
					break;
				}
			}
			br.close();

			// Adds an empty entry at the final end time so the last caption is cleared.
			if (mLastEndSync >= 0) {
				CaptionItem itemend = new CaptionItem();
				itemend.mSync = mLastEndSync;
				itemend.mCaption = "";
				mItems.add(itemend);
			}

			// Dialogue lines need not be in time order in the file; sorting by time then class
			// (see CaptionItem.compareTo) fixes the order.
			if (mItems.size() > 0) {
				Collections.sort(mItems);
			}
		} catch (IOException e) {
			// Read errors and OutOfMemoryError are printed and swallowed; items added before the
			// failure are kept and counted.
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

		// The count includes the blank gap markers, not just the Dialogue lines.
		return mItems.size();
	}

	/**
	 * Maps each comma-separated column name to its type by position and returns the column count;
	 * the standard ten-name Format line writes types 0 to 9 at positions 0 to 9 and returns 10.
	 */
	private int parseFormat(String strLine) {

		String s = strLine.substring(TAG_FORMAT.length());
		// An unrecognised first column stays at 10, which matches no case in parseDialogue and is
		// skipped.
		int type = DEFAULT_FORMAT_UNKNOWN;
		String[] t = s.split(",");
		for (int i = 0; i < t.length; i++) {
			String tag = t[i].trim();
			
			// An unrecognised field keeps the type of the previous one
			if (TAG_FORMAT_LAYER.compareToIgnoreCase(tag) == 0)
				type = DEFAULT_FORMAT_LAYER;
			else if (TAG_FORMAT_START.compareToIgnoreCase(tag) == 0)
				type = DEFAULT_FORMAT_START;
			else if (TAG_FORMAT_END.compareToIgnoreCase(tag) == 0)
				type = DEFAULT_FORMAT_END;
			else if (TAG_FORMAT_STYLE.compareToIgnoreCase(tag) == 0)
				type = DEFAULT_FORMAT_STYLE;
			else if (TAG_FORMAT_NAME.compareToIgnoreCase(tag) == 0)
				type = DEFAULT_FORMAT_NAME;
			else if (TAG_FORMAT_MARGINL.compareToIgnoreCase(tag) == 0)
				type = DEFAULT_FORMAT_MARGINL;
			else if (TAG_FORMAT_MARGINR.compareToIgnoreCase(tag) == 0)
				type = DEFAULT_FORMAT_MARGINR;
			else if (TAG_FORMAT_MARGINV.compareToIgnoreCase(tag) == 0)
				type = DEFAULT_FORMAT_MARGINV;
			else if (TAG_FORMAT_EFFECT.compareToIgnoreCase(tag) == 0)
				type = DEFAULT_FORMAT_EFFECT;
			else if (TAG_FORMAT_TEXT.compareToIgnoreCase(tag) == 0)
				type = DEFAULT_FORMAT_TEXT;
			// Entries past this line's column count stay from earlier, but parseDialogue never
			// reads past the returned count.
			sFormatIndexer.put(i, type);
		}
		
		return t.length;
	}
	
	/**
	 * Turns one Dialogue line into a caption item. It adds an empty caption at the previous line's
	 * end first when this line starts after the previous one ended.
	 */
	private void parseDialogue(String strLine) {

		String s = strLine.substring(TAG_DIALOGUE.length());
		long syncstart = -1, syncend = -1;
		String caption = null;
		// Splits on every comma, so a text containing commas spans several pieces that the text
		// case rejoins.
		String[] t = s.split(",");
		
		// Reads at most mFieldCount columns, fewer if the line is short; a line cut off before its
		// text column gives no caption.
		final int count = (t.length < mFieldCount ? t.length : mFieldCount);
		int type;
		for (int i = 0; i < count; i++) {
			String tag = t[i].trim();

			type = sFormatIndexer.get(i);
			switch (type) {
			case DEFAULT_FORMAT_LAYER:
				break;
			case DEFAULT_FORMAT_START:
				syncstart = getTime(tag);
				break;
			case DEFAULT_FORMAT_END:
				syncend = getTime(tag);
				break;
			case DEFAULT_FORMAT_STYLE:
				break;
			case DEFAULT_FORMAT_NAME:
				break;
			case DEFAULT_FORMAT_MARGINL:
				break;
			case DEFAULT_FORMAT_MARGINR:
				break;
			case DEFAULT_FORMAT_MARGINV:
				break;
			case DEFAULT_FORMAT_EFFECT:
				break;
			case DEFAULT_FORMAT_TEXT:
				// The text field takes the rest of the line, commas included
				StringBuffer sBuf = new StringBuffer();
				// Consumes every remaining piece, so the loop ends after the text column; pieces
				// "Hi" and " there" give "Hi, there".
				while (i < t.length) {
					sBuf.append(t[i]);
					sBuf.append(",");
					i++;
				}
				// Drops the comma appended after the last piece.
				sBuf.setLength(sBuf.length() - 1);
				caption = parseText(sBuf.toString());
				break;
			}
		}
		
		// A caption needs a valid start and a text column; a line with only an end time still
		// updates mLastEndSync below.
		if (syncstart >= 0 && caption != null) {
			// With a previous end of 5000 and a start of 7000, a blank caption is added at 5000; a
			// start of 5000 or less adds none.
			if (mLastEndSync >= 0 && mLastEndSync < syncstart) {
				CaptionItem itemend = new CaptionItem();
				itemend.mSync = mLastEndSync;
				itemend.mCaption = "";
				mItems.add(itemend);
			}
			CaptionItem item = new CaptionItem();
			item.mSync = syncstart;
			item.mCaption = caption;
			mItems.add(item);
		}
		
		// Only a parsable end replaces mLastEndSync, so an unreadable end keeps the earlier value.
		if (syncend >= 0) {
			mLastEndSync = syncend;
		}
	}
	
	/**
	 * Splits the text at each "{", reads override codes through parseDecoTag, and in visible text
	 * turns \N and \n into <BR> and removes \h; "{\i1}Hi\Nthere" gives "<i>Hi<BR>there".
	 */
	private String parseText(String text) {

		StringBuffer sBuf = new StringBuffer();
		String[] t = text.split("\\{");
		for (int i = 0; i < t.length; i++) {
			if (t[i].length() == 0) {
				continue;
			}
			String[] ss = t[i].split("\\}");
			// split drops trailing empty strings, so a block with no text after it, such as
			// "\i1}", has length 1 and falls to the else branch.
			if (ss.length > 1) {
				if (ss[0].length() > 0) {
					String tag = parseDecoTag(ss[0]);
					if (tag.length() > 0)
						sBuf.append(tag);
				}
				if (ss[1].length() > 0) {
					String caption = ss[1].replace("\\N", "<BR>").replace("\\n", "<BR>").replace("\\h", "");
					sBuf.append(caption);
				}
			} else {
				if (ss[0].length() == 0) {
					continue;
				}
				// A piece without a closing brace is still read as override codes when it starts
				// with a backslash, as in an unclosed "{\b1".
				if (ss[0].startsWith("\\")) {
					String tag = parseDecoTag(ss[0]);
					if (tag.length() > 0)
						sBuf.append(tag);
				} else {
					String caption = ss[0].replace("\\N", "<BR>").replace("\\n", "<BR>").replace("\\h", "");
					sBuf.append(caption);
				}
			}
		}
		
		return sBuf.toString();
	}

	/**
	 * Splits one override block into backslash-led codes, each a name followed by a value starting
	 * at the first non-letter, and joins what convertDecoToSmiTag returns for each; "\i1\fs20"
	 * reads (i, "1") and (fs, "20") and gives "<i>".
	 */
	private String parseDecoTag(String tag) {
		
		StringBuffer sBuf = new StringBuffer();
		
		// 0: before the first tag, 1: reading the tag name, 2: reading the tag value
		int tagState = 0;
		int tagCharIndex = 0;
		String tagName = "";
		String tagValue = "";
		for (int i = 0; i < tag.length(); i++) {
			char ch = tag.charAt(i);
			
			if (ch == '\\') {
				String convertedTag;
				
				if (tagName.length() > 0) {
					convertedTag = convertDecoToSmiTag(tagName, tagValue);
					if (convertedTag != null && convertedTag.length() > 0)
						sBuf.append(convertedTag);

					tagName = "";
					tagValue = "";
				}
				tagState = 1;
				tagCharIndex = 0;
			} else {
				// Characters before the first backslash (state 0) are dropped.
				if (tagState == 1) {
					// Only the first character may be a digit, so "\1c&H..." keeps "1c" as its
					// name, which matches no code; after that a letter extends the name and
					// anything else starts the value.
					if (tagCharIndex == 0 && Character.isLetterOrDigit(ch)) {
						tagName += ch;
					} else {
						if (Character.isLetter(ch)) {
							tagName += ch;
						} else {
							tagValue += ch;
							tagState = 2;
						}
					}
				} else if (tagState == 2) {
					// In state 2 every character, letters included, goes to the value until the
					// next backslash.
					tagValue += ch;
				}
				tagCharIndex++;
			}
		}
		
		if (tagName.length() > 0) {
			String convertedTag = convertDecoToSmiTag(tagName, tagValue);
			if (convertedTag != null && convertedTag.length() > 0)
				sBuf.append(convertedTag);
		}
		
		return sBuf.toString();
	}
	
	/**
	 * Names are compared ignoring case, values exactly; i, b and u with 0 or 1 close or open the
	 * tag, c gives a font color, and anything else returns null, which callers skip.
	 */
	private String convertDecoToSmiTag(String tagName, String tagValue) {
		
		if (tagName.compareToIgnoreCase("i") == 0) {
			if (tagValue.compareTo("0") == 0)
				return "</i>";
			else if (tagValue.compareTo("1") == 0)
				return "<i>";
		}
		else if (tagName.compareToIgnoreCase("b") == 0) {
			// A b value of 100 or more opens bold. A value that is not all digits adds nothing.
			if (tagValue.compareTo("0") == 0)
				return "</b>";
			else if (tagValue.compareTo("1") == 0)
				return "<b>";
			else if (tagValue.matches("\\d+") && Integer.parseInt(tagValue) >= 100)
				return "<b>";
		}
		else if (tagName.compareToIgnoreCase("u") == 0) {
			if (tagValue.compareTo("0") == 0)
				return "</u>";
			else if (tagValue.compareTo("1") == 0)
				return "<u>";
		}
		else if (tagName.compareToIgnoreCase("c") == 0) {
			// A c value of two characters or fewer returns null; a middle part that is not six
			// characters is used as is, so "&HFF&" gives "<font color=#FF>".
			if (tagValue.length() > 2) {
				// Drops the first two characters and the last, so "&H0000FF&" gives "0000FF"; ASS
				// writes blue, green, red, so six digits are turned round to "FF0000".
				String color = tagValue.substring(2, tagValue.length() - 1);
				if (color.length() == 6)
					color = color.substring(4) + color.substring(2, 4) + color.substring(0, 2);
				return "<font color=#" + color + ">";
			}				
		}
		
		return null;
	}
	
	private long getTime(String temps) {
		long ms = 0, h = 0, m = 0, s = 0;
		// Missing parts count as zero, so "5" is five hours. Any non-numeric part gives -1, which
		// parseDialogue treats as no time. The fraction is centiseconds, so "1:02:03.45" gives
		// 3600000 + 120000 + 3000 + 450 = 3723450.
		try {
			String[] t = temps.trim().split(":");
			// Input of only colons splits to an empty array; an empty string gives one empty
			// piece, which fails to parse and also gives -1.
			if (t.length == 0) {
				ms = -1;
				return ms;
			}
			if (t.length >= 1) {
				h = Long.parseLong(t[0]);
			}
			if (t.length >= 2) {
				m = Long.parseLong(t[1]);
			}
			if (t.length >= 3) {
				String[] ss = t[2].split("\\.");
				if (ss.length >= 1) {
					s = Long.parseLong(ss[0]);
				}
				if (ss.length >= 2) {
					// The fraction is scaled as two digits, so ".5" adds 50 ms.
					ms = Long.parseLong(ss[1]) * 10;
				}
			}
			ms = ms + s * 1000 + m * 60 * 1000 + h * 60 * 60 * 1000;
		} catch (NumberFormatException e) {
			ms = -1;
		}

		return ms;
	}
}
