package com.zaldeno.htmlparser;

/**
 * The content of a <script> element, read as one piece so that '<' inside it is not a tag.
 */
public class ScriptValueNode extends Node {
	private TagNode scriptTag;

	public ScriptValueNode(Page page, TagNode scriptTag) {
		this.page = page;
		this.scriptTag = scriptTag;
	}

	/**
	 * Reads up to "</script" (any case), stepping back before its '<', or to EOF.
	 */
	public void parse() {
		StringBuffer sb = new StringBuffer();
		char ch;
		while ((ch = page.getNextChar()) != (char) Page.EOF) {
			// Only "</" can start the end of the script; a lone '<' stays in the content.
			if (ch == '<' && page.getCurrentChar() == '/') {
				int cursor = page.getCursor();
				StringBuffer name = new StringBuffer();
				// Only six characters are compared, so "</scripts" also ends the content.
				for (int i = 1; i <= 6; i++)
					name.append(page.getChar(cursor + i));
				if (name.toString().equalsIgnoreCase("script")) {
					// The closing tag is then read again, '<' included, as a tag.
					page.setCursor(-1);
					break;
				}
			}
			sb.append(ch);
		}
		parsedToken = sb.toString();
	}
}
