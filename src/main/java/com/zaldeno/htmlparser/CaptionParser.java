/*
 * Base class for caption parsers: a subclass's parse fills mItems with timed items and registers
 * class names through addClass, and this class handles class selection, lookup by play time,
 * caption text assembly and charset detection. mClassNames is guarded by its own monitor; mItems
 * and the position fields are not. Time lookup assumes mItems is in ascending mSync order.
 */
package com.zaldeno.htmlparser;

import android.text.Html;

import com.tellevel.soulmoviepro.Utils;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public abstract class CaptionParser implements ICaptionParser {
	/**
	 * A CaptionItem's mClass is an index into this list.
	 */
	protected ArrayList<String> mClassNames = new ArrayList<String>();
	/**
	 * -1 means every class is shown at once.
	 */
	protected int mCurrentClass = -1;
	protected ArrayList<CaptionItem> mItems = new ArrayList<CaptionItem>();
	/**
	 * Index last returned by getCaptionIndex, or -1 before any lookup.
	 */
	protected int mCurrentPos = -1;
	/**
	 * Sync time of the caption last returned by getCaption; an earlier play time than this means a
	 * backward seek.
	 */
	protected long m_lastDrawSync;
	private static final String TAG = "CaptionParser";
	
	public int getClassCount() {
		synchronized(mClassNames) {
			return mClassNames.size();
		}
	}
	
	/**
	 * Returns null rather than an empty array when no classes exist.
	 */
	public String[] getClasses() {
		String[] strArray = null;
		synchronized(mClassNames) {
			if(mClassNames.size()>0) {
				strArray = new String[mClassNames.size()];
				mClassNames.toArray(strArray);
			}
			return strArray;
		}
	}

	public int getClassIndex() {
		return mCurrentClass;
	}
	
	/**
	 * A duplicate key returns its existing index, so indices stay stable.
	 */
	public int addClass(String key) {
		synchronized(mClassNames) {
			int nRet = mClassNames.indexOf(key);
			if(nRet<0) {
				mClassNames.add(key);
				nRet = mClassNames.size()-1;
			}
			return nRet;
		}
	}
	
	/**
	 * "ALL", in any case, and any unknown key both select all classes. The position is reset so
	 * the next lookup scans from the start.
	 */
	public int setClass(String key) {
		if(key.compareToIgnoreCase("ALL") == 0)
			mCurrentClass = -1;
					// 모두 보이기.
		else {
			int index;
			synchronized(mClassNames) {
				index = mClassNames.indexOf(key);
				if(index>=0) {
					mCurrentClass = index;
				}else {
					mCurrentClass = -1;
				}
			}
		}
		mCurrentPos = -1;
		return mCurrentClass;
	}
	
	public void resetCaption() {
		mCurrentPos = -1;
	}

	/**
	 * Scans forward from just after mCurrentPos, or from 0 after a backward seek, and stops at the
	 * first item later than nSync. With syncs 0, 1000, 2500 and nSync 1800 from the start it
	 * returns 1. When no new item is passed it returns -1 and leaves mCurrentPos unchanged.
	 */
	public int getCaptionIndex(long nSync) {
		int i=(mCurrentPos>=0) ? mCurrentPos+1 : 0;
		int PrevIndex = -1;
		// 뒤로 갔다면 처음부터 다시 검색...
		if(m_lastDrawSync > nSync) 
			i = 0; 
		
		int count = mItems.size();
		for(; i<count; i++) {
			CaptionItem item = mItems.get(i);
			if(item!=null && item.mSync>nSync)
				break;
			PrevIndex = i;
		}

		if(PrevIndex>=0) {
			mCurrentPos = PrevIndex;
		}
		return PrevIndex;
	}
	
	public String getCaption() {
		return getCaption(mCurrentPos);
	}

	/**
	 * With all classes selected, the item's text is joined with the nearest earlier item of each
	 * other class: lower class indices go after a "<BR>", higher ones before. Blank captions are
	 * skipped but their class still counts, and the scan stops once classArray reaches the class
	 * count minus one. With one class selected, the nearest item of that class at or before index
	 * is returned, or null if none exists.
	 */
	public String getCaption(int index) {
		if(index<0 || index>=mItems.size()) {
			return null;
		}

		CaptionItem item;
		boolean bFound = false;
		int classSize;
		synchronized(mClassNames) {
			classSize = mClassNames.size() - 1 ;
		}
		item = mItems.get(index);
		if(mCurrentClass == -1)
		{
			ArrayList<Integer> classArray = new ArrayList<Integer>();
			StringBuffer captionbuffer = new StringBuffer(item.mCaption);
			classArray.add(item.mClass);
			for (int i = index -1; i >= 0; i--) {
				CaptionItem previtem = mItems.get(i);
				if( previtem.mClass != item.mClass  && !classArray.contains(previtem.mClass) )
				{
					classArray.add(previtem.mClass);
					if( previtem.mClass < item.mClass )
					{
						if( previtem.mCaption.trim().length() > 0)
						{
							captionbuffer.append("<BR>");
							captionbuffer.append(previtem.mCaption);
						}
					}else
					{
						if( previtem.mCaption.trim().length() > 0)
							captionbuffer.insert(0, previtem.mCaption + "<BR>" );
					}					
				}
				if( classArray.size() >= classSize)
					break;
			}
			m_lastDrawSync = item.mSync;
			return captionbuffer.toString();
		}
		else if(mCurrentClass!=item.mClass) {
			for(int i=index-1; i>=0; i--) {
				item = mItems.get(i);
				if(mCurrentClass==item.mClass) {
					bFound = true;
					break;
				}			
			}
		}
		else {
			bFound = true;
		}

		if(bFound) {
			m_lastDrawSync = item.mSync;
			return item.mCaption;
		}
		else
			return null;
	}
	
	public CaptionItem getCaptionByIndex(int index) {
		return (index>=0 && index<mItems.size()) ? mItems.get(index) : null;
	}
	
	public int getCount() {
		return mItems.size();
	}
	
	public abstract int parse(String path, int bCheckLocale);
	
	/**
	 * Falls back to "EUC-KR" when nothing is detected. When bCheckLocale is 0 it prefers the first
	 * match whose name contains the locale's country part, or its language if there is no country,
	 * so "ko_KR" gives "KR" and can pick "EUC-KR". Otherwise it takes the top-confidence match.
	 */
	public static String getCharSet(String file, int bCheckLocale) throws IOException{
		InputStream fis;
		if(file.startsWith("http"))
		{
			try {
				URL url = new URL(file);
				fis = url.openStream() ;				
			} catch (MalformedURLException e) {
				// The malformed-URL cause is dropped; callers only see a plain IOException.
				throw new IOException();
			}
			
		}else {
			File ifile = new File(file);	
			fis = new FileInputStream(ifile);
		}
		BufferedInputStream bis = new BufferedInputStream(fis);
		CharsetDetector detector = new CharsetDetector();
		// setText reads what detection needs, so the stream is closed right after it.
		try {
			detector.setText(bis);
		} finally {
			bis.close();
		}
		CharsetMatch[] matches = detector.detectAll();
		String name = "EUC-KR";
		if(matches.length>0) {
			if(bCheckLocale == 0) {
				String[] defaultLang = Locale.getDefault().toString().split("_");
				String defaultLanguage;
				if( defaultLang.length > 1)
					defaultLanguage = defaultLang[1];
				else
					defaultLanguage = defaultLang[0];
	
				for(int i=0; i<matches.length;i++) {
					if( matches[i].getName().contains(defaultLanguage) ) {
						return matches[i].getName();
					}
				}	
			}
			name = matches[0].getName();
		}
		return name;
	}
	
	/**
	 * Each non-blank caption of the class, or of all classes when classIndex is negative, becomes
	 * a time line, its text with HTML removed, and a blank line, using CRLF endings.
	 */
	public String getCaptionList(int classIndex)
	{
		StringBuffer captionbuffer = new StringBuffer();
		for(int i=0; i<mItems.size(); i++) {	
			CaptionItem item = mItems.get(i);
			if( (classIndex < 0 || (classIndex == item.mClass)) && (item.mCaption.trim().length() > 0))
			{
				captionbuffer.append(Utils.stringForTime(item.mSync));
				captionbuffer.append("\r\n");
				String caption = Html.fromHtml(item.mCaption).toString();
				captionbuffer.append(caption);
				captionbuffer.append("\r\n\r\n");
			}
		}
		return captionbuffer.toString();
	}
}
