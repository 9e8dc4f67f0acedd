package com.zaldeno.htmlparser;

/**
 * A node of the caption markup, as the Lexer hands them out; ENodeType names the kinds. Each node
 * reads itself from the page in parse(), keeping what it read in parsedToken.
 */
public abstract class Node {
	protected Page page;
	protected String parsedToken;
	/**
	 * Set from outside through setIndex; the node itself never changes it.
	 */
	protected int index;

	public Node() {
	}

	public abstract void parse();

	public void setIndex(int index) {
		this.index = index;
	}
}
