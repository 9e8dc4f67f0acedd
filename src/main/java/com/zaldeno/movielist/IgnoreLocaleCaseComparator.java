/*
 * Orders FolderItem entries by their getValue() text, lowercased and collated for the given
 * locale, or for the default locale when that is null. Sort 1 gives descending order, 2 and 3
 * treat every pair as equal, and any other value gives ascending order.
 */
package com.zaldeno.movielist;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class IgnoreLocaleCaseComparator implements Comparator<FolderItem> {
	private int mSort;
	private Locale mLocale;
    public IgnoreLocaleCaseComparator(int sort, Locale locale) {
        mSort = sort;
        mLocale = locale;
    }

    public int compare(FolderItem object1, FolderItem object2) {    	
    	int result = 0;
    	Collator collator = null;
    	
    	if (mLocale != null) {
    		collator = Collator.getInstance(mLocale);
    	}
    	
    	if (collator == null) {
    		collator = Collator.getInstance();
    	}
    	
    	if (mSort == 1) {
    		result = (collator == null) 
    		? object2.getValue().compareToIgnoreCase(object1.getValue())
    		: collator.compare(object2.getValue().toLowerCase(), object1.getValue().toLowerCase());    		
    	}
    	else if (mSort != 2 && mSort != 3) {
    		result = (collator == null) 
    		? object1.getValue().compareToIgnoreCase(object2.getValue())
    		: collator.compare(object1.getValue().toLowerCase(), object2.getValue().toLowerCase());
    	}
    	return result;
    }
}
