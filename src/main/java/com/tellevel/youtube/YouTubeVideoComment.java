/*
 * Comment entry; its String updated field hides Item's DateTime one.
 */
package com.tellevel.youtube;

import com.google.api.client.util.Key;

public class YouTubeVideoComment extends Item{
	
	@Key public String author;
	
	@Key public String content;
	
	@Key public String updated;
}
