package com.zaldeno.htmlparser;

import java.util.Hashtable;

/**
 * A tag such as <SYNC Start=1000>, <P Class=KRCC>, <FONT color="#ff0000"> or </FONT>. The name is
 * kept as written without the '/', which isClosedTag() tells of. Attribute names are kept as
 * written and values without their quotes; an attribute written without a value gets "".
 */
public class TagNode extends Node {
	private String tagName = "";
	private boolean closedTag = false;
	private Hashtable<String,String> attrs = null;

	public TagNode(Page page) {
		this.page = page;
	}

	public String getTagName() {
		return tagName;
	}

	public boolean isClosedTag() {
		return closedTag;
	}

	/**
	 * @return the attributes, null when the tag has none
	 */
	public Hashtable<String,String> getAttrs() {
		return attrs;
	}

	/**
	 * The buffers are cleared for the next attribute; a repeated name keeps its last value.
	 */
	private void addAttr(StringBuffer attrName, StringBuffer attrValue) {
		if (attrs == null)
			attrs = new Hashtable<String,String>();
		attrs.put(attrName.toString(), attrValue.toString());
		attrName.setLength(0);
		attrValue.setLength(0);
	}

	/**
	 * Reads from the '<' up to and including the '>' that ends the tag; a '>' inside a quoted
	 * value does not end it.
	 */
	public void parse() {
		// Anything before the first '<' is skipped but still kept in parsedToken.
		ETagType state = ETagType.NOT_PARSED;
		StringBuffer sbx = new StringBuffer();
		StringBuffer name = new StringBuffer();
		StringBuffer attrName = new StringBuffer();
		StringBuffer attrValue = new StringBuffer();
		char quote = 0;
		while (state != ETagType.TAG_END) {
			char ch = page.getNextChar();
			// At EOF the tag ends as it stands; an attribute still in its value is not added.
			if (ch == (char) Page.EOF)
				break;
			sbx.append(ch);
			boolean space = Character.isWhitespace(ch);
			switch (state) {
			case NOT_PARSED:
				if (ch == '<')
					state = ETagType.TAG_START;
				break;
			case TAG_START:
			case CLOSED_TAG:
				// A '/' before the name marks a closing tag, so "</FONT>" gives FONT with
				// isClosedTag true.
				if (ch == '/') {
					closedTag = true;
					state = ETagType.CLOSED_TAG;
				} else if (ch == '>') {
					state = ETagType.TAG_END;
				} else if (!space) {
					name.append(ch);
					state = ETagType.TAG_NAME;
				}
				break;
			case TAG_NAME:
				if (ch == '>')
					state = ETagType.TAG_END;
				else if (space || ch == '/')
					state = ETagType.TAG_NAME_END;
				else
					name.append(ch);
				break;
			case TAG_NAME_END:
			case ATTR_VALUE_END:
				if (ch == '>') {
					state = ETagType.TAG_END;
				} else if (!space && ch != '/') {
					attrName.append(ch);
					state = ETagType.ATTR_NAME;
				}
				break;
			case ATTR_NAME:
			case ATTR_NAME_END:
				// A space before '=' still joins them: "a = 1" gives a="1".
				if (ch == '=') {
					state = ETagType.ATTR_NAME_END_HAVE_VALUE;
				} else if (ch == '>') {
					addAttr(attrName, attrValue);
					state = ETagType.TAG_END;
				} else if (space || ch == '/') {
					state = ETagType.ATTR_NAME_END;
				} else {
					// a name after a name: the first one has no value
					if (state == ETagType.ATTR_NAME_END)
						addAttr(attrName, attrValue);
					attrName.append(ch);
					state = ETagType.ATTR_NAME;
				}
				break;
			case ATTR_NAME_END_HAVE_VALUE:
				// "x=>" keeps x with the value "".
				if (ch == '>') {
					addAttr(attrName, attrValue);
					state = ETagType.TAG_END;
				} else if (ch == '"' || ch == '\'') {
					// Only the same quote ends the value, so "it's" inside double quotes stays
					// whole.
					quote = ch;
					state = ETagType.ATTR_VALUE;
				} else if (!space) {
					quote = 0;
					attrValue.append(ch);
					state = ETagType.ATTR_VALUE;
				}
				break;
			case ATTR_VALUE:
				// Inside quotes, spaces and '>' stay in the value; unquoted, either one ends it.
				if (quote != 0 ? ch == quote : space) {
					addAttr(attrName, attrValue);
					state = ETagType.ATTR_VALUE_END;
				} else if (quote == 0 && ch == '>') {
					addAttr(attrName, attrValue);
					state = ETagType.TAG_END;
				} else {
					attrValue.append(ch);
				}
				break;
			default:
				break;
			}
		}
		tagName = name.toString();
		parsedToken = sbx.toString();
	}
}
