/*
 * Favorites entry whose @Key fields are filled from same-named keys in parsed data.
 */
package com.tellevel.youtube;

import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

/**
 * Favorites entry.
 * 
 */
public class Favorites {

  @Key public DateTime created;

  @Key public String author;

  @Key public YouTubeVideo video;

}
