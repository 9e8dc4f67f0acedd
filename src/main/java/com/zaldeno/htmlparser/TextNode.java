package com.zaldeno.htmlparser;

/**
 * Text between tags, kept raw: entities are not decoded.
 */
public class TextNode extends Node {
	private TagNode parentTag;

	public TextNode(Page page, TagNode parentTag) {
		this.page = page;
		this.parentTag = parentTag;
	}

	/**
	 * Reads up to the next '<', stepping back onto it, or to EOF.
	 */
	public void parse() {
		StringBuffer sb = new StringBuffer();
		char ch;
		while ((ch = page.getNextChar()) != (char) Page.EOF) {
			if (ch == '<') {
				// Stepping back lets the tag that follows read its own '<'.
				page.setCursor(-1);
				break;
			}
			sb.append(ch);
		}
		parsedToken = sb.toString();
	}

	/**
	 * This is "" when the next character is '<' or at EOF.
	 */
	public String getParsedText() {
		return parsedToken;
	}
}
