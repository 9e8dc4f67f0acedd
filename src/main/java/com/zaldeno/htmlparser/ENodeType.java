/*
 * Categories of parsed markup nodes: tags, closing tags, text, comments, script bodies.
 */
package com.zaldeno.htmlparser;

public enum ENodeType {
	TAG, CLOSED_TAG, TAG_VALUE, COMMENT, SCRIPT_VALUE;
}
