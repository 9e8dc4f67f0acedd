/*
 * Splits a Page into nodes, one per call. getNextToken skips line breaks, then turns '<' into a
 * comment node or a tag node and anything else into a text node. The last open tag is remembered,
 * so a script start tag makes the next call read the script body as a ScriptValueNode. Each call
 * numbers its token with a running counter, even when it returns null at the end of the page.
 */
package com.zaldeno.htmlparser;

import java.io.IOException;

public class Lexer {
	private static final String TAG = "Lexer";
	private Page page = null;
	private int currentIndex = 0;
	private TagNode latestTag;
	
	public Lexer(Page page) {
		this.page = page;
		currentIndex = 0;
	}
	
	public Lexer(String sourceFile, int bCheckLocale) throws IOException {
		page = new Page(sourceFile, bCheckLocale);
		currentIndex = 0;
	}
	
	public Node getNextToken() {
		Node tmpNode = null;
		char ch;
		currentIndex++;
		// Only '\n' and '\r' are skipped; any other character ends the loop and starts a text
		// node.
		while ((ch = page.getNextChar()) != (char) Page.EOF) {
				if (latestTag != null
						&& latestTag.getTagName().equalsIgnoreCase("script")) {
					page.setCursor(-1);
					tmpNode = new ScriptValueNode(page, latestTag);
					tmpNode.parse();
					latestTag = null;
					tmpNode.setIndex(currentIndex);
					return tmpNode;
				} else if (ch == '<') {
					int indexTemp = page.getCursor();
					if (page.getChar(indexTemp) == '!') {
						// COMMENT OR COMMENT TAG, CASE 1
						page.setCursor(-1);
						tmpNode = new CommentNode(page);
						tmpNode.parse();
						tmpNode.setIndex(currentIndex);
					} else {
						// TAG INDEED FOLKS !
						page.setCursor(-1);
						tmpNode = parseTag();
						// A closing tag clears latestTag, ending script-body handling.
						if (!((TagNode) tmpNode).isClosedTag()) {
							latestTag = (TagNode) tmpNode;
						}else {
							latestTag = null;							
						}
						tmpNode.setIndex(currentIndex);

					}
					return tmpNode;
				} else {
					if( !(ch == '\n' || ch == '\r') )
						break;
				}
		}
		// end of page: no more tokens
		if (ch == (char) Page.EOF)
			return null;
		page.setCursor(-1);
		if(latestTag != null) {
			if(latestTag.getTagName().equalsIgnoreCase("script") )
				tmpNode = new TextNode(page, latestTag);
			else
				tmpNode = new TextNode(page, null);
		}else {
			tmpNode = new TextNode(page, null);
		}
		tmpNode.parse();
		tmpNode.setIndex(currentIndex);
		return tmpNode;

	}
	
	private TagNode parseTag() {
		TagNode tagNode = new TagNode(page);
		tagNode.parse();
		return tagNode;
	}

}
