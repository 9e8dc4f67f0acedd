/*
 * Contract shared by caption parsers: parse a source into timed items, select a class, find
 * captions by play time, and render them.
 */
package com.zaldeno.htmlparser;

public interface ICaptionParser {
	public int parse(String path, int bCheckLocale);
	public int getClassCount();
	public String[] getClasses();
	public int getClassIndex();
	public int setClass(String key);
	public void resetCaption();
	public int getCaptionIndex(long nSync);
	public String getCaption();
	public String getCaption(int index);
	public CaptionItem getCaptionByIndex(int index);
	public int getCount();
	public String getCaptionList(int classIndex);
}
