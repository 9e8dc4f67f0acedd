package com.zaldeno.htmlparser;

public class CommentNode extends Node {
	private boolean isTag = false;
	private String commentString = "";

	public CommentNode(Page page) {
		this.page = page;
	}

	public String getCommentString() {
		return commentString;
	}

	/**
	 * Reads up to the closing '>' of a <!-- --> or <!X> construct. sbx keeps the raw characters
	 * and sb the comment text without the dash delimiters.
	 */
	public void parse() {
		StringBuffer sb = new StringBuffer();
		StringBuffer sbx = new StringBuffer(); // parsed token for testing
		// purpose
		while (true) {
			char ch = page.getNextChar();
			if (ch == (char) Page.EOF)
				break;
			sbx.append(ch);
			if (ch == '<') {
				if (page.getCurrentChar() == '!') {
					page.getNextChar();
					if (page.getCurrentChar() == '-') {
						while (page.getCurrentChar() == '-')
							page.getNextChar();
					} else {
						// For "<!" not followed by '-' (such as a DOCTYPE), the next '>' ends the
						// node whatever comes before it.
						isTag = true;
					}
				} else {
					// A '<' not followed by '!' ends the node, and that character is consumed.
					break;
				}
			}else if( ch == '\'') {
				sb.append(ch);				
			}else if( ch == '\"') {
				sb.append(ch);
			}
			else if (ch == '>') {
				// check whether if earlier than this
				// there are - - then this is the end of
				// a comment node, <!-- COMMENT TEXT ---->
				if (isTag || page.getChar(page.getCursor() - 2) == '-') {
					break;
				} else {
					sb.append(ch);
				}
			} else if (ch == '-'){
				// cater the case in which the user has written --> as comment
				// ending tag <!-- Hey you wanna talk ---->
				int tempIndex = page.getCursor();
				int iCheck=0;
				int maxCheck = 5; 
				while(page.getChar(tempIndex++) != '>'){
					if(iCheck++ >= maxCheck)	// 주석문 중에 >가 인식되는 문제 점을 수정위해 최대 검사 횟수를 만들어 둠
						break;
				}
				if( iCheck >= maxCheck )
					sb.append(ch);				
			}else{
				sb.append(ch);
			}
		}
		parsedToken = sbx.toString();
		commentString = sb.toString();
	}

	public String toString() {
		String strRet = "[TAG:" + index + "] COMMENT /";
		return strRet + commentString;
	}
}
