/*
 * Turns subtitle markup built from SYNC, P and FONT tags into timed caption items by reading the
 * input twice through Lexer. The first pass only checks whether any closing FONT tag exists. The
 * second pass opens a CaptionItem at each SYNC with a numeric START, then collects that item's
 * text and rebuilt formatting tags in one shared buffer until the next SYNC or the end of input.
 * The private helpers each read attributes from a single tag, and parseFont depends on
 * convertColor and the static colour map. Finished items go into mItems, which is sorted, and
 * parse returns how many there are.
 */
package com.zaldeno.htmlparser;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class SmiParser extends CaptionParser {
	private static final String TAG = "SmiParser";
	private static final String TAG_SYNC = "SYNC";
	private static final String ATTR_START = "START";
	private static final String TAG_P = "P";
	private static final String ATTR_CLASS = "CLASS";
	private static final String TAG_FONT = "FONT";
	private static final String ATTR_COLOR = "color";
	public static final String TAG_FULL_FONT_END = "</FONT>";
	private static final String TAG_I_START = "I";
	private static final String TAG_I_END = "/I";
	public static final String TAG_FULL_BR = "<BR>";
	private static final String TAG_BR = "BR";
	private static final String TAG_BOLD_START = "B";
	private static final String TAG_BOLD_END = "/B";
	private static final String TAG_UNDERLINE_START = "U";
	private static final String TAG_UNDERLINE_END = "/U";

	private static final String TAG_RUBY_START = "RUBY";
	public static final String TAG_FULL_RUBY_START = "<RUBY>";
	private static final String TAG_RUBY_END = "/RUBY";
	public static final String TAG_FULL_RUBY_END = "</RUBY>";
	private static final String TAG_RT_START = "RT";
	public static final String TAG_FULL_RT_START = "<RT>";
	private static final String TAG_RT_END = "/RT";
	public static final String TAG_FULL_RT_END = "</RT>";

	/**
	 * Maps lower-case colour names to "#rrggbb" strings; the keys are lower case because
	 * convertColor lower-cases each name before looking it up.
	 */
	private static final HashMap<String,String> sColorConvertMap = new HashMap<String,String>();
    
	/**
	 * Fills the shared static map each time an instance is built, so every parser can convert
	 * named colours before parse runs.
	 */
	public SmiParser() {
		HashMap<String,String> sMap = SmiParser.sColorConvertMap;
		sMap.put("black", "#000000");
		sMap.put("darkslategray", "#2f4f4f");
		sMap.put("slategray", "#708090");
		sMap.put("lightslategray", "#778899");
		sMap.put("dimgray", "#696969");
		sMap.put("gray", "#808080");
		sMap.put("darkgray", "#a9a9a9");
		sMap.put("silver", "#c0c0c0");
		sMap.put("lightgrey", "#d3d3d3");
		sMap.put("gainsboro", "#dcdcdc");
		sMap.put("white", "#ffffff");
		
		sMap.put("seashell", "#fff5ee");
		sMap.put("snow", "#fffafa");
		sMap.put("ghostwhite", "#f8f8ff");
		sMap.put("floralwhite", "#fffaf0");
		sMap.put("whitesmoke", "#f5f5f5");
		sMap.put("aliceblue", "#f0f8ff");
		sMap.put("azure", "#f0ffff");
		sMap.put("oldlace", "#fdf5e6");
		sMap.put("mintcream", "#f5fffa");
		sMap.put("papayawhip", "#ffefd5");
		sMap.put("peachpuff", "#ffdab9");
		sMap.put("linen", "#faf0e6");
		sMap.put("palegoldenrod", "#eee8aa");
		sMap.put("mistyrose", "#ffe4e1");
		sMap.put("moccasin", "#ffe4b5");
		sMap.put("navajowhite", "#ffdead");
		sMap.put("tan", "#d2b48c");
		sMap.put("wheat", "#f5deb3");
		sMap.put("lightgoldenrodyellow", "#fafad2");
		sMap.put("lightyellow", "#ffffe0");
		sMap.put("cornsilk", "#fff8dc");
		sMap.put("antiquewhite", "#faebd7");
		sMap.put("beige", "#f5f5dc");
		sMap.put("lemonchiffon", "#fffacd");
		sMap.put("ivory", "#fffff0");
		sMap.put("khaki", "#f0e68c");
		sMap.put("lavender", "#e6e6fa");
		sMap.put("lavenderblush", "#fff0f5");
		sMap.put("bisque", "#ffe4c4");
		sMap.put("blanchedalmond", "#ffebcd");
		sMap.put("burlywood", "#deb887");
		sMap.put("peru", "#cd853f");
		
		sMap.put("darkturquoise", "#00ced1");
		sMap.put("deepskyblue", "#00bfff");
		sMap.put("aquamarine", "#7fffd4");
		sMap.put("dodgerblue", "#1e90ff");
		sMap.put("cyan", "#00ffff");
		sMap.put("honeydew", "#f0fff0");
		sMap.put("lightskyblue", "#87cefa");
		sMap.put("paleturquoise", "#afeeee");
		sMap.put("lightcyan", "#e0ffff");
		sMap.put("lightblue", "#add8e6");
		sMap.put("lightsteelblue", "#b0c4de");
		sMap.put("turquoise", "#40e0d0");
		sMap.put("mediumturquoise", "#48d1cc");
		sMap.put("aqua", "#00ffff");
		sMap.put("mediumslateblue", "#7b68ee");
		sMap.put("midnightblue", "#191970");
		sMap.put("cornflowerblue", "#6495ed");
		sMap.put("mediumblue", "#0000cd");
		sMap.put("slateblue", "#6a5acd");
		sMap.put("steelblue", "#4682b4");
		sMap.put("blue", "#0000ff");
		sMap.put("darkslateblue", "#483d8b");
		sMap.put("cadetblue", "#5f9ea0");
		sMap.put("skyblue", "#87ceeb");
		sMap.put("royalblue", "#4169e1");
		sMap.put("powderblue", "#b0e0e6");
		sMap.put("navy", "#000080");
		sMap.put("darkblue", "#00008b");
		
		sMap.put("blueviolet", "#8a2be2");
		sMap.put("darkmagenta", "#8b008b");
		sMap.put("darkorchid", "#9932cc");
		sMap.put("darkviolet", "#9400d3");
		sMap.put("magenta", "#ff00ff");
		sMap.put("fuchsia", "#ff00ff");
		sMap.put("mediumvioletred", "#c71585");
		sMap.put("mediumorchid", "#ba55d3");
		sMap.put("mediumpurple", "#9370db");
		sMap.put("crimson", "#dc143c");
		sMap.put("deeppink", "#ff1493");
		sMap.put("lightpink", "#ffb6c1");
		sMap.put("hotpink", "#ff69b4");
		sMap.put("pink", "#ffc0cb");
		sMap.put("plum", "#dda0dd");
		sMap.put("purple", "#800080");
		sMap.put("violet", "#ee82ee");
		sMap.put("thistle", "#d8bfd8");
		sMap.put("orchid", "#da70d6");
		sMap.put("indigo", "#4b0082");
		
		sMap.put("brown", "#a52a2a");
		sMap.put("darksalmon", "#e9967a");
		sMap.put("lightcoral", "#f08080");
		sMap.put("indianred", "#cd5c5c");
		sMap.put("lightsalmon", "#ffa07a");
		sMap.put("palevioletred", "#db7093");
		sMap.put("sandybrown", "#f4a460");
		sMap.put("salmon", "#fa8072");
		sMap.put("tomato", "#ff6347");
		sMap.put("orangered", "#ff4500");
		sMap.put("red", "#ff0000");
		sMap.put("maroon", "#800000");
		sMap.put("darkred", "#8b0000");
		sMap.put("firebrick", "#b22222");
		sMap.put("chocolate", "#d2691e");
		sMap.put("saddlebrown", "#8b4513");
		sMap.put("sienna", "#a0522d");
		sMap.put("rosybrown", "#bc8f8f");
		sMap.put("coral", "#ff7f50");
		sMap.put("darkorange", "#ff8c00");
		sMap.put("orange", "#ffa500");
		
		sMap.put("darkgoldenrod", "#b8860b");
		sMap.put("gold", "#ffd700");
		sMap.put("yellow", "#ffff00");
		sMap.put("chartreuse", "#7fff00");
		sMap.put("lawngreen", "#7cfc00");
		sMap.put("lime", "#00ff00");
		sMap.put("limegreen", "#32cd32");
		sMap.put("springgreen", "#00ff7f");
		sMap.put("mediumseagreen", "#3cb371");
		sMap.put("greenyellow", "#adff2f");
		sMap.put("darkseagreen", "#8fbc8f");
		sMap.put("lightgreen", "#90ee90");
		sMap.put("palegreen", "#98fb98");
		sMap.put("yellowgreen", "#9acd32");
		sMap.put("seagreen", "#2e8b57");
		sMap.put("mediumspringgreen", "#00fa9a");
		sMap.put("lightseagreen", "#20b2aa");
		sMap.put("mediumaquamarine", "#66cdaa");
		sMap.put("forestgreen", "#228b22");
		sMap.put("darkcyan", "#008b8b");
		sMap.put("teal", "#008080");
		sMap.put("darkgreen", "#006400");
		sMap.put("darkolivegreen", "#556b2f");
		sMap.put("green", "#008000");
		sMap.put("olive", "#808000");
		sMap.put("olivedrab", "#6b8e23");
		sMap.put("darkkhaki", "#bdb76b");
		sMap.put("goldenrod", "#daa520");
	}
	/**
	 * 
	 * get sync start position from SYNC node
	 * 
	 * @param tNode
	 * @return start position, -1 if not correct
	 */
	private long parseSync(TagNode tNode) {
		// Returns the START attribute parsed as a long, or -1 when there is no attribute map, no
		// START key or a non-numeric value; the key match ignores case, so "start" and "Start" are
		// also accepted.
		long nRet = -1;
		Hashtable<String,String> attrs = tNode.getAttrs();
		if (attrs != null) {
			Enumeration<String> keys = attrs.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				if (key.compareToIgnoreCase(ATTR_START)==0) {
					// found explicit start
					String value = attrs.get(key);
					if (value != null) {
						try {
							// A value such as "1500" yields 1500, while "1.5s" throws and the
							// result stays -1, so parse skips this SYNC.
							nRet = Long.parseLong(value);
						} catch (NumberFormatException e) {
							e.printStackTrace();
							nRet = -1;
						}
						// The loop stops at the first START key that has a value, whether or not
						// that value parsed.
						break;
					}
				}
			}
		}
		return nRet;
	}
	/**
	 * 
	 * parse P to get Class attribute
	 * 
	 * @param tNode
	 * @return class ID
	 */
	private int parseClass(TagNode tNode) {
		// Stays 0 when the P tag has no CLASS attribute, so the item keeps class id 0.
		int nRet = 0;
		Hashtable<String,String> attrs = tNode.getAttrs();
		if (attrs != null) {
			Enumeration<String> keys = attrs.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				if (key.compareToIgnoreCase(ATTR_CLASS)==0) {
					// found explict class
					String value = attrs.get(key);
					// The loop does not break, so if several keys match CLASS while ignoring case,
					// the id of the last one enumerated wins; addClass turns the class name into
					// the id stored in CaptionItem.mClass.
					nRet = addClass(value);
				}
			}
		}
		return nRet;
	}
	/**
	 * 
	 * @return formated color
	 */
	private String convertColor (String colorname) {
		// "Red" becomes "#ff0000" through the map; "00ff00" is not in the map and becomes
		// "#00ff00"; "#abc" is returned unchanged.
		String color = sColorConvertMap.get(colorname.toLowerCase());
		if (color != null) {
			colorname = color;
		} else if (!colorname.startsWith("#")) {
			colorname = "#" + colorname;
		}
		return colorname;
	}
	/**
	 * parse FONT tag
	 * 
	 * @param tNode
	 * @param sBuf
	 * @return boolean font exist
	 */
	private boolean parseFont (TagNode tNode, StringBuffer sBuf) {
		// Appends an opening FONT tag with a normalised COLOR to sBuf and returns true only when
		// the tag has a color attribute; a FONT tag without colour adds nothing and returns false.
		boolean bFontExist = false;
		Hashtable<String,String> attrs = tNode.getAttrs();
		if (attrs != null) {
			Enumeration<String> keys = attrs.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				if (key.compareToIgnoreCase(ATTR_COLOR)==0) {
					// found explict color
					key = attrs.get(key);
					// The attribute value is rebuilt into one fixed form, so a source tag like
					// <font color=red> comes out as <FONT COLOR="#ff0000">.
					key = "<FONT COLOR=\""+convertColor(key)+"\">";
					sBuf.append(key);
					bFontExist = true;
					break;
				}
			}			
		}
		return bFontExist;
	}
	/**
	 * main parse procedure
	 * 
	 */
	@Override
	public int parse (String szUrlOrFileName, int bCheckLocale) {
		// Any IOException or OutOfMemoryError is printed, and the method still returns the count
		// of items already added; a null name skips parsing and returns the current size.
		try {
			if (szUrlOrFileName != null) {
				boolean bHasFontCloseTag = false;
				boolean bFontExist = false;
				boolean bCaption = false;
				CaptionItem item = null;
				Node node = null;
				StringBuffer sBuf = new StringBuffer();
				Lexer lexer = new Lexer(szUrlOrFileName,bCheckLocale);
				
				// First pass: stops at the first closing FONT tag it finds. The result decides
				// whether opening FONT tags later need to be closed automatically.
				while ((node = lexer.getNextToken()) != null) {
					if (node instanceof TagNode) {
						TagNode tNode = (TagNode)node;
						if ((tNode.getTagName().compareToIgnoreCase(TAG_FONT)==0) && (tNode.isClosedTag())) {
							bHasFontCloseTag = true;
							break;
						}
					}
				}
				// always add ALL class
				addClass("ALL");
				// A new Lexer starts the second pass from the beginning of the input, because the
				// first pass may have used up the earlier lexer.
				lexer = new Lexer(szUrlOrFileName,bCheckLocale);
				while ((node = lexer.getNextToken()) != null) {
					if (node instanceof TagNode) {
						TagNode tNode = (TagNode)node;
						if (tNode.getTagName().compareToIgnoreCase(TAG_SYNC)==0) {
							if (!tNode.isClosedTag()) {
								// Font state is reset at every SYNC, so an open FONT from the
								// previous caption is never closed inside the next one.
								bFontExist = false;
								// Flushes the previous caption: its buffered text becomes
								// mCaption, the buffer is cleared for the next item, and the item
								// is added to mItems.
								if (bCaption && item != null) {
									if (item.mSync >= 0) {
										item.mCaption = sBuf.toString();
										// "&nbsp;" is replaced before "&nbsp", because the reverse
										// order would turn "a&nbsp;b" into "a ;b" instead of "a
										// b".
										item.mCaption = item.mCaption.replace("&nbsp;", " ");
										item.mCaption = item.mCaption.replace("&nbsp", " ");
										sBuf.setLength(0);
										mItems.add(item);			
									}
									bCaption = false;
								}
								// Only a SYNC with a valid START opens a new item. Otherwise
								// bCaption stays false, and text up to the next valid SYNC is
								// dropped.
								long nsync = parseSync(tNode);
								if (nsync >= 0) {
									item = new CaptionItem();
									item.mSync = nsync;
									bCaption = true;	
								} else {
									continue;
								}									
							}
						} else if (tNode.getTagName().compareToIgnoreCase(TAG_P)==0) {
							// The class is taken only from an opening P tag inside an active
							// caption; a later P in the same caption overwrites the earlier class.
							if (!tNode.isClosedTag() && bCaption && item != null) {
								item.mClass = parseClass(tNode);
							}
						} else if (tNode.getTagName().compareToIgnoreCase(TAG_FONT)==0) {
							if (bCaption && item != null) {
								if (tNode.isClosedTag()) {
									sBuf.append(TAG_FULL_FONT_END);
								} else {
									// When the file has no closing FONT tags at all, each new
									// coloured FONT closes the one before it. For example, <font
									// color=red>a<font color=blue>b produces <FONT
									// COLOR="#ff0000">a</FONT><FONT COLOR="#0000ff">b.
									if (bHasFontCloseTag == false && bFontExist == true) {
										sBuf.append(TAG_FULL_FONT_END);
									}
									// bFontExist records whether this FONT actually emitted a tag,
									// so a FONT without colour does not cause a later extra
									// </FONT>.
									bFontExist = parseFont (tNode, sBuf);
								}
							}
						} else if (tNode.getTagName().compareToIgnoreCase(TAG_I_START)==0 || tNode.getTagName().compareToIgnoreCase(TAG_I_END)==0||
								tNode.getTagName().compareToIgnoreCase(TAG_BOLD_START)==0 || tNode.getTagName().compareToIgnoreCase(TAG_BOLD_END)==0||
								tNode.getTagName().compareToIgnoreCase(TAG_UNDERLINE_START)==0 || tNode.getTagName().compareToIgnoreCase(TAG_UNDERLINE_END)==0) {
							// Italic, bold and underline tags are rebuilt in upper case, with "/"
							// added when the lexer marks the tag as closing; their attributes are
							// discarded.
							if (bCaption && item != null) {
								sBuf.append("<");
								if (tNode.isClosedTag()) {
									sBuf.append("/");
								}
								sBuf.append(tNode.getTagName().toUpperCase());
								sBuf.append(">");
							}
						} else if (tNode.getTagName().compareToIgnoreCase(TAG_BR)==0 || 
								tNode.getTagName().compareToIgnoreCase(TAG_RUBY_START)==0 || tNode.getTagName().compareToIgnoreCase(TAG_RUBY_END)==0 ||
								tNode.getTagName().compareToIgnoreCase(TAG_RT_START)==0 || tNode.getTagName().compareToIgnoreCase(TAG_RT_END)==0){
							// Line breaks and RUBY/RT annotation tags are rebuilt the same way, so
							// only these formatting tags and FONT reach the caption text.
							if (bCaption && item != null) {
								sBuf.append("<");
								if (tNode.isClosedTag()) {
									sBuf.append("/");
								}
								sBuf.append(tNode.getTagName().toUpperCase());
								sBuf.append(">");
							}
						}
					} else if (node instanceof TextNode) {
						TextNode txNode =  (TextNode)node;
						// Text outside an active caption, such as a header before the first valid
						// SYNC, is ignored.
						if (bCaption) {
							sBuf.append(txNode.getParsedText());
						}
					}
				}
				// The last caption has no following SYNC to flush it, so it is completed here in
				// the same way.
				if (bCaption && item != null) {
					if (item.mSync >= 0) {
						item.mCaption = sBuf.toString();
						item.mCaption = item.mCaption.replace("&nbsp;", " ");
						item.mCaption = item.mCaption.replace("&nbsp", " ");
						sBuf.setLength(0);
						mItems.add(item);			
					}
				}				
				if (mItems.size()>0) {
					// The items are put in CaptionItem's natural order; items are added in file
					// order, so input whose SYNC times are out of order still ends up sorted.
					Collections.sort(mItems);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return mItems.size();
	}
}
