/*
 * Holds one attribute's name and value, which toString prints as name=value.
 */
package com.zaldeno.htmlparser;

public class STagAttr {
	public STagAttr(String attrName, String attrValue) {
		this.attrName = attrName;
		this.attrValue = attrValue;
	}

	public String attrName;
	public String attrValue;

	public String toString() {
		return attrName + "=" + attrValue;
	}
}
