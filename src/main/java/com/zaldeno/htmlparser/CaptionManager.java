/*
 * Locates a subtitle source for a media path and parses it into timed captions. isCaptionFileExist
 * must run first: it looks for a sibling caption file (on disk, or over HTTP by probing URLs) or
 * checks that a YouTube video has a caption list, then stores the result in mPath and the type in
 * nCapType. parse then picks a parser from that type and falls back to SRT and SMI parsers when a
 * parse yields nothing. The remaining accessors delegate to whichever parser parse left in
 * mParser.
 */
package com.zaldeno.htmlparser;

import android.net.Uri;
import android.util.Log;

import com.tellevel.soulmoviepro.DownloadUrlParser;
import com.tellevel.soulmoviepro.YoutubeCaption;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class CaptionManager {
	public static final int			CAPTION_TYPE_NONE = 0;
	public static final int			CAPTION_TYPE_SMI = 1;
	public static final int			CAPTION_TYPE_SRT = 2;
	public static final int			CAPTION_TYPE_YOUTUBE = 3;
	public static final int			CAPTION_TYPE_SBV = 4;
	public static final int			CAPTION_TYPE_ASS = 5;
	
	
	private ICaptionParser mParser = null;
	private int nCapType = CAPTION_TYPE_NONE;
	// caption file path or YouTube URL
	private String mPath;
	private static final String TAG = "CaptionManager";
	
	/**
	 * Builds the candidate by replacing everything after the last dot with ext, then lists the
	 * parent directory for a regular file whose absolute path equals it ignoring case; for example
	 * "/sd/Movie.MP4" with ".srt" matches "/sd/Movie.SRT". Returns null when the dot is missing or
	 * at index 0, or when nothing matches.
	 */
	static private String findCaptionFile(String path, final String ext) {
		String capfile =null;
		int indexPoint = path.lastIndexOf('.');
		if(indexPoint > 0) {
			String fileTitle = path.substring(0, indexPoint);
			final String lowcaseCapPath = fileTitle.toLowerCase() + ext; 
			File f = new File(path);
			File dir = new File(f.getParent());
			File[] fileNames = dir.listFiles(new FileFilter() {
				 public boolean accept(File pathname) {
					return pathname.isFile() && (pathname.getAbsolutePath().compareToIgnoreCase(lowcaseCapPath)==0);
				 }
			});
			if(fileNames!=null && fileNames.length >= 1)
				capfile = fileNames[0].getAbsolutePath();
		}
		return capfile;
	}
	
	/**
	 * Tests whether the URL exists by opening and closing a stream; any failure is only logged and
	 * treated as not found. The candidate keeps the original case of the path.
	 */
	static private String findHttpFile(String path, final String ext) {
		String  capfile = null;
		boolean found = false;
		
		int indexPoint = path.lastIndexOf('.');
		if(indexPoint > 0) {
			String fileTitle = path.substring(0, indexPoint);
			String capPath = fileTitle + ext;
			try {
				URL capUrl = new URL(capPath);
				if(capUrl != null) {
					InputStream fis   = capUrl.openStream() ;
					if( fis != null ) {
						found = true;
						fis.close(); 
					}
				}
			}catch(NullPointerException e)  {
				Log.d(TAG, "findHttpFile fail : "+ e.getMessage());
			} catch (MalformedURLException e) {
				Log.d(TAG, "findHttpFile fail : "+ e.getMessage());
			} catch (IOException e) {
				Log.d(TAG, "findHttpFile fail : "+ e.getMessage());
			}
			if(found)
				capfile = capPath;
		}
		return capfile;
	}

	/**
	 * Extensions are tried in a fixed priority, smi, smil, srt, sbv, ass, then ssa, and the first
	 * hit wins; for http paths this can mean up to six network probes.
	 */
	public static String getCaptionFile(String path) {
		String capfile = null;
		if( path == null )
			return capfile;

		if( path.startsWith("http") ) {
			capfile = findHttpFile(path, ".smi");	
			if(capfile == null)
				capfile = findHttpFile(path, ".smil");
	
			if(capfile == null)
				capfile = findHttpFile(path, ".srt");
			
			if(capfile == null)
				capfile = findHttpFile(path, ".sbv");
			if(capfile == null)
				capfile = findHttpFile(path, ".ass");
			if(capfile == null)
				capfile = findHttpFile(path, ".ssa");			
		}else {
			capfile = findCaptionFile(path, ".smi");	
			if(capfile == null)
				capfile = findCaptionFile(path, ".smil");
	
			if(capfile == null)
				capfile = findCaptionFile(path, ".srt");
			
			if(capfile == null)
				capfile = findCaptionFile(path, ".sbv");
			if(capfile == null)
				capfile = findCaptionFile(path, ".ass");
			if(capfile == null)
				capfile = findCaptionFile(path, ".ssa");
		}
		return capfile;
	}
	
	/**
	 * Returns one of the CAPTION_TYPE constants rather than a boolean. For YouTube paths mPath
	 * keeps the video path itself; otherwise it holds the found caption file or null.
	 */
	public int isCaptionFileExist(String path) {
		nCapType = CAPTION_TYPE_NONE;
		if( path.toLowerCase().startsWith("vnd.youtube"))
		{
			mPath = path;
			nCapType = checkYouTubeCaption(path);
		}else if( (path.toLowerCase().startsWith("http")) && DownloadUrlParser.isYouTubeUrl(path) )
		{
			mPath = path;
			nCapType = checkYouTubeCaption(path);
		}else {
			mPath = getCaptionFile(path);
			if(mPath != null ) {
				// Anything found that is not smi, smil, sbv, ass or ssa can only be an srt match,
				// so it falls to CAPTION_TYPE_SRT.
				if(mPath.toLowerCase().endsWith(".smi") || mPath.toLowerCase().endsWith(".smil"))
					nCapType = CAPTION_TYPE_SMI;
				else if( mPath.toLowerCase().endsWith(".sbv") )
					nCapType = CAPTION_TYPE_SBV;
				else if( mPath.toLowerCase().endsWith(".ass") || mPath.toLowerCase().endsWith(".ssa") )
					nCapType = CAPTION_TYPE_ASS;
				else
					nCapType = CAPTION_TYPE_SRT;
			}
		}		
		return nCapType;
	}
	
	private int checkYouTubeCaption(String path)
	{
		int capType = CAPTION_TYPE_NONE;
		String videoID = null;
		if( path.toLowerCase().startsWith("vnd.youtube"))
		{
			Uri uPath = Uri.parse(path);
			videoID = uPath.getEncodedSchemeSpecificPart();
			if( videoID.startsWith("//") )
				videoID = videoID.replaceFirst("//", "");
		}
		else  
			videoID = DownloadUrlParser.getVideoIDFromURL(path);
			
		if( videoID != null )
		{
			YoutubeCaption youtubeCaption = new YoutubeCaption(videoID);
			youtubeCaption.requestCaptionListInfo();
			ArrayList<YoutubeCaption.CaptionInfo> feeds = youtubeCaption.getCapInfoList();
			if( (feeds != null) && feeds.size() > 0 )
				capType = CAPTION_TYPE_YOUTUBE;
		}
		
		return capType;
	}

	/**
	 * Returns the count the chosen parser reports. SRT and NONE have no dedicated branch, so
	 * nCount stays 0 and the SrtParser fallback handles them; an SMI file that yields 0 is retried
	 * as SRT and then SMI again. mParser is left as the last parser tried, even if it returned 0.
	 */
	public int parse(int bCheckLocale) {
		int nCount = 0;
		if( nCapType == CAPTION_TYPE_YOUTUBE )
		{
			mParser = new YouTubeCaptionParser();	
			if(mParser!=null) {
				nCount = mParser.parse(mPath, bCheckLocale);
			}
		}else {
			if( nCapType == CAPTION_TYPE_SMI )
			{
				mParser = new SmiParser();	
				if(mParser!=null) {
					nCount = mParser.parse(mPath, bCheckLocale);
				}
			}else if(nCapType == CAPTION_TYPE_SBV)
			{
				mParser = new SbvParser();	
				if(mParser!=null) {
					nCount = mParser.parse(mPath, bCheckLocale);
				}
			}else if( nCapType == CAPTION_TYPE_ASS ) {
				mParser = new AssParser();	
				if( mParser != null ) {
					nCount = mParser.parse(mPath, bCheckLocale);
				}
			}
		
			if( nCount == 0 )
			{
				mParser = new SrtParser();	
				if(mParser!=null) {
					nCount = mParser.parse(mPath, bCheckLocale);
				}
				if(nCount == 0)
				{
					mParser = new SmiParser();	
					if(mParser!=null) {
						nCount = mParser.parse(mPath, bCheckLocale);
					}					
				}
			}
		}
		return nCount;
	}
	
	/**
	 * Dropping the parser makes every accessor below return its default.
	 */
	public void clear() {
		if(mParser != null) {
			mParser=null;
		}
	}

	/**
	 * These accessors forward to the current parser and return 0, null or -1 before parse or after
	 * clear.
	 */
	public int getClassCount() {
		return mParser!=null ? mParser.getClassCount() : 0;
	}
	
	public String[] getClasses() {
		return (mParser!=null) ? mParser.getClasses() : null;
	}

	public int getClassIndex() {
		return (mParser!=null) ? mParser.getClassIndex() : -1;
	}
	
	public int setClass(String key) {
		return (mParser!=null) ? mParser.setClass(key) : -1;
	}
	
	public void resetCaption() {
		if(mParser!=null) {
			mParser.resetCaption();
		}
	}
	
	public int getCaptionIndex(long nSync) {
		return (mParser!=null) ? mParser.getCaptionIndex(nSync) : -1;
	}
	
	public String getCaption() {
		return (mParser!=null) ? mParser.getCaption() : null;
	}
	
	public String getCaption(int index) {
		return (mParser!=null) ? mParser.getCaption(index) : null;
	}

	public CaptionItem getCaptionByIndex(int index) {
		return (mParser!=null) ? mParser.getCaptionByIndex(index) : null;
	}
	
	public int getCount() {
		return (mParser != null) ? mParser.getCount() : 0;
	}
	
	public String getCaptionList(int classIndex) {
		return  (mParser != null) ? mParser.getCaptionList(classIndex) : null;
	}
	
	/**
	 * Holds the path found by isCaptionFileExist: a caption file, a YouTube path, or null.
	 */
	public String getCaptionFile(){
		return mPath;
	}
}
