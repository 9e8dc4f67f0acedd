/*
 * Builds an in-memory listing of one folder in mFiles. setFolder puts an optional ".." entry
 * first, then the subfolders, then the entries that pass a name filter, and sorts each group with
 * IgnoreCaseComparator. The three-argument overload supplies a video-extension filter and hands
 * off to the general one. getCount, getFile, getFiles and remove then read or trim that list,
 * whose indices hold until the next setFolder, clear or remove. mLocale sets the comparator's
 * collation.
 */
package com.zaldeno.movielist;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class FolderBrowser {
    public static final String ROOT_PATH = "/";
    /**
     * Each storage root is resolved once, when the class loads: the named environment variable is
     * used when it is set, and the fallback path otherwise.
     */
    private static final File EXTERNAL_STORAGE_DIRECTORY_SD = getDirectory(
            "EXTERNAL_STORAGE_SD", Environment.getExternalStorageDirectory()
                    .getAbsolutePath());
    private static final File EXTERNAL_STORAGE_DIRECTORY_UDISK = getDirectory(
            "EXTERNAL_STORAGE_UDISK", "/udisk");
    private static final File EXTERNAL_STORAGE_DIRECTORY_EXTSD = getDirectory(
            "EXTERNAL_STORAGE_EXTSD", "/tfalsh");

    /**
     * Holds the folder from the last setFolder call that found a directory; it starts as ROOT_PATH
     * and is left unchanged when setFolder rejects its path.
     */
    private String mLastPath = null;
    /**
     * Stays null with the no-argument constructor, in which case the comparator collates with the
     * default locale.
     */
    private Locale mLocale;
    private ArrayList<File> mFiles = null;

    public FolderBrowser() {
    	mFiles = new ArrayList<File>();
    	mLastPath = ROOT_PATH;
    }

    public FolderBrowser(Locale locale) {
    	mFiles = new ArrayList<File>();
    	mLocale = locale;
    	mLastPath = ROOT_PATH;
    }

    static File getDirectory(String variableName, String defaultPath) {
        String path = System.getenv(variableName);
        return path == null ? new File(defaultPath) : new File(path);
    }

    /**
     * Lists path with a fixed filter that accepts names ending in one of nine video extensions.
     * Names are lowercased before the test, so "Clip.MKV" passes.
     */
    public int setFolder(String path, int sort, boolean bShowHidden) {
    	FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String namelower = name.toLowerCase();
                return (namelower.endsWith(".mp4") 
                		|| namelower.endsWith(".avi")
                		|| namelower.endsWith(".wmv")
                		|| namelower.endsWith(".3gp")
                		|| namelower.endsWith(".flv")
                		|| namelower.endsWith(".mkv")
                		|| namelower.endsWith(".asf")
                		|| namelower.endsWith(".m4v")
                		|| namelower.endsWith(".k3g"));
            }
        };

        return setFolder(path, filter, sort, bShowHidden);
    }

    /**
     * Returns the number of entries now in mFiles, counting the ".." entry. Returns 0 when path is
     * null, empty or not a directory, and in those cases mFiles and mLastPath keep their earlier
     * contents.
     */
    public int setFolder(String path, FilenameFilter filter, int sort, boolean bShowHidden) {
    	int count = 0;

    	if (path == null || path.length() < 1) {
    		return count;
    	}


        File file = new File(path);
        if (file.isDirectory()) {
        	FileFilter ff = null;
        	// Both filters keep directories only, and with bShowHidden false they also drop hidden
        	// directories. The caller's filter for files gets no hidden check here.
        	if (bShowHidden) {
        		ff = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                       return pathname.isDirectory() ? true : false;
                    }
                };

        	}
        	else {
        		ff = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                       return (pathname.isDirectory() && !pathname.isHidden()) ? true : false;
                    }
                };
        	}

        	mLastPath = path;
        	mFiles.clear();
        	// Only the exact string "/" counts as the root. Any other path gets a ".." entry at
        	// index 0, so the list offers a step upward.
        	if (path.compareToIgnoreCase(ROOT_PATH) != 0) {
        		// Entry for going up one level
        		File root = new File(file.getParent(), "..");
        		mFiles.add(root);
            	// listFiles returns null when the directory cannot be read, which leaves only the
            	// ".." entry from this block.
            	File[] dirNames = file.listFiles(ff);
    	        IgnoreCaseComparator cc = new IgnoreCaseComparator(sort);
            	if (dirNames != null && dirNames.length > 0) {
            		Arrays.sort(dirNames, cc);
                	for (int i=0; i< dirNames.length; i++) {
                		mFiles.add(dirNames[i]);
                	}
            	}
        	}
        	else {
            	File[] dirNames = file.listFiles(ff);
    	        IgnoreCaseComparator cc = new IgnoreCaseComparator(sort);
            	if (dirNames != null && dirNames.length > 0) {
            		Arrays.sort(dirNames, cc);
            		for (int i=0; i< dirNames.length; i++) {
                		mFiles.add(dirNames[i]);
                	}
            	}
        	}

            // Entries accepted by the caller's filter are appended after the directory block and
            // sorted on their own, so folders and files are never interleaved by the sort.
            File[] fileNames = file.listFiles(filter);
            IgnoreCaseComparator cc = new IgnoreCaseComparator(sort);
           	if (fileNames != null && fileNames.length > 0) {
           		Arrays.sort(fileNames, cc);
           		for (int i=0; i< fileNames.length; i++) {
              		mFiles.add(fileNames[i]);
                }
           	}

            count = mFiles.size();
        }

    	return count;
    }

    public void clear() {
    	mFiles.clear();
    }

    public int getCount() {
    	return mFiles.size();
    }

    /**
     * Returns a fresh array, so changing it does not alter mFiles.
     */
    public File[] getFiles() {
    	return ((mFiles != null) ? mFiles.toArray(new File[0]) : null);
    }

    public File getFile(int nIndex) {
    	return ((mFiles != null) && (nIndex >= 0) && (nIndex < mFiles.size())) ? mFiles.get(nIndex) : null;
    }

    public String getLastPath() {
    	return mLastPath;
    }

    /**
     * Indexes outside the list are ignored. A removal shifts every later entry down by one, so
     * callers holding indices must adjust them.
     */
    public void remove(int nIndex) {
    	if (mFiles != null && nIndex >= 0 && nIndex < mFiles.size()) {
    		mFiles.remove(nIndex);
    	}

    }

    /**
     * Sort codes: 1 is name descending, 2 is oldest lastModified first, 3 is newest first, and any
     * other value is name ascending. Names are lowercased, then collated for the outer mLocale, or
     * the default locale when it is null.
     */
    class IgnoreCaseComparator implements Comparator<File> {
    	private int mSort;

        public IgnoreCaseComparator(int sort) {
            mSort = sort;
        }

        public int compare(File object1, File object2) {
        	Collator collator = null;
        	int result = 1;

        	if (mLocale != null) {
        		collator = Collator.getInstance(mLocale);
        	}

        	if (collator == null) {
        		collator = Collator.getInstance();
        	}

        	if (mSort == 1) {
        		// The arguments are reversed compared with the default branch, which turns
        		// ascending name order into descending.
        		result = collator.compare(object2.getName().toLowerCase(), object1.getName().toLowerCase());
        	}
        	else if (mSort == 3) {
        		long t1 = object1.lastModified();
        		long t2 = object2.lastModified();
                result = (t1 < t2) ? 1 : ((t1 > t2) ? -1 : 0);
        	}
        	else if (mSort == 2) {
        		// The operands are swapped compared with mode 3. With object1 modified at 100 and
        		// object2 at 200, t1=200 and t2=100, so the result is -1 and the older file sorts
        		// first.
        		long t1 = object2.lastModified();
        		long t2 = object1.lastModified();
                result = (t1 < t2) ? 1 : ((t1 > t2) ? -1 : 0);
        	}
        	else {
        		result = collator.compare(object1.getName().toLowerCase(), object2.getName().toLowerCase());
        	}
        	return result;
        }
    }

}
