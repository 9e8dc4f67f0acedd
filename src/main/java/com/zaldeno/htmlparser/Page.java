package com.zaldeno.htmlparser;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The whole text of a caption file or http URL, read with a cursor. The charset comes from a byte
 * order mark, else from CaptionParser.getCharSet.
 */
public class Page {
	public static final int EOF = -1;
	private String mText;
	private int mCursor = 0;

	public Page(String szUrlOrFileName, int bCheckLocale) throws IOException {
		String charSet = null;
		InputStream fis = openStream(szUrlOrFileName);
		byte[] buffer = new byte[4];
		// Reads up to three bytes to look for a byte order mark; this stream is then closed.
		int readlength = fis.read(buffer, 0, 3);
		if (readlength >= 3) {
			if ((buffer[0] == (byte) 0xFF) && (buffer[1] == (byte) 0xFE)) {
				// Unicode file
				charSet = "Unicode";
			} else if ((buffer[0] == (byte) 0xEF) && (buffer[1] == (byte) 0xBB) && (buffer[2] == (byte) 0xBF)) {
				// UTF-8 file
				charSet = "UTF-8";
			}
		}
		fis.close();
		if (charSet == null) {
			// With no mark, CaptionParser.getCharSet decides the charset.
			charSet = CaptionParser.getCharSet(szUrlOrFileName, bCheckLocale);
			Log.i("Page", "CharSet = " + charSet);
		}

		// A fresh stream, so reading starts at the first byte; for an http name the URL is fetched
		// again.
		Reader in = new InputStreamReader(openStream(szUrlOrFileName), charSet);
		StringBuffer sb = new StringBuffer();
		char[] cbuf = new char[4096];
		int n;
		// read returns -1 at the end, which ends the loop.
		while ((n = in.read(cbuf)) > 0) {
			sb.append(cbuf, 0, n);
		}
		in.close();
		mText = sb.toString();
	}

	private static InputStream openStream(String szUrlOrFileName) throws IOException {
		// Any name beginning with http, https included, is opened as a URL; everything else as a
		// file path.
		if (szUrlOrFileName.startsWith("http")) {
			try {
				return new URL(szUrlOrFileName).openStream();
			} catch (MalformedURLException e) {
				throw new IOException();
			}
		}
		return new FileInputStream(new File(szUrlOrFileName));
	}

	/**
	 * Returns the character at the cursor and moves past it; EOF at the end, where the cursor stays.
	 */
	public char getNextChar() {
		if (mCursor >= mText.length())
			return (char) EOF;
		return mText.charAt(mCursor++);
	}

	public char getCurrentChar() {
		return getChar(mCursor);
	}

	public int getCursor() {
		return mCursor;
	}

	public char getChar(int index) {
		if (index < 0 || index >= mText.length())
			return (char) EOF;
		return mText.charAt(index);
	}

	/**
	 * Moves the cursor by offset; -1 steps back onto the character just read.
	 */
	public void setCursor(int offset) {
		// A relative move; getChar returns EOF for any cursor outside the text.
		mCursor += offset;
	}
}
