package com.zaldeno.htmlparser;

/*
 Parses a comment block such as
 <!-- COMMENT BLOCK -->
 keeping quoted text intact.
 */
public class CommentTagNode extends Node {
	private String commentString = "";

	public CommentTagNode(Page page) {
		this.page = page;
	}
	
	public String getCommentString() {
		return commentString;
	}

	/**
	 * Same as CommentNode, except that '<', '>' and '-' inside single or double quotes are copied
	 * as text, so quoted markup does not end the comment. An unbalanced quote runs to EOF.
	 */
	public void parse() {
		boolean sqActive = false; // single quote (')
		boolean dqActive = false; // double quote (")
		StringBuffer sb = new StringBuffer();
		StringBuffer sbx = new StringBuffer(); // parsed token for testing purpose
		while (true) {
			// a comment pattern can be:
			// <!-- COMMENT HERE -->
			char ch = page.getNextChar();
			if (ch == (char) Page.EOF)
				break;
			sbx.append(ch);
			if (ch == '<') {
				if( sqActive || dqActive)
				{
					sb.append(ch);	
				}else {
					if (page.getCurrentChar() == '!') {
						page.getNextChar();
						while (page.getCurrentChar() == '-')
							page.getNextChar();
					} else {
						sb.append(ch);
					}
				}
			} else if (ch == '\'') {
				if(sqActive)
					sqActive = false;
				else 
					sqActive = true;
				sb.append(ch);								
			}else if (ch == '\"') {
				if(dqActive)
					dqActive = false;
				else 
					dqActive = true;
				sb.append(ch);	
			} else if (ch == '>') {
				// check whether if earlier than this
				// there are - - then this is the end of
				// a comment node, <!-- COMMENT TEXT ---->
				if ( sqActive || dqActive )
					sb.append(ch);
				else if (page.getChar(page.getCursor() - 2) == '-') {
					commentString = sb.toString();
					break;
				} else {
					sb.append(ch);
				}
			} else if (ch == '-') {
				// cater the case in which the user has written --> as comment
				// ending tag <!-- Hey you wanna talk ---->
				if( sqActive || dqActive )
					sb.append(ch);
				else {
					int tempIndex = page.getCursor();
					int iCheck=0;
					int maxCheck = 5; 
					while(page.getChar(tempIndex++) != '>'){
						if(iCheck++ >= maxCheck)	// 주석문 중에 >가 인식되는 문제 점을 수정위해 최대 검사 횟수를 만들어 둠
							break;
					}
					if( iCheck >= maxCheck )
						sb.append(ch);	
				}
			} else {
				sb.append(ch);
			}
		}
		parsedToken = sbx.toString();
		commentString = sb.toString();
	}

	public String toString() {
		String strRet = "[TAG:" + index + "] COMMENT TAG /";
		return strRet + commentString;
	}
}
