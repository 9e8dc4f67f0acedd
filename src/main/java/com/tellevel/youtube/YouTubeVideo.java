/*
 * Video item that adds description, counts, tags, duration, thumbnail and content maps and a
 * player to the Item fields, plus two unkeyed fields for in-app state.
 */
package com.tellevel.youtube;

import android.graphics.drawable.Drawable;

import com.google.api.client.util.ArrayMap;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Video item.
 * 
 */
public class YouTubeVideo extends Item {

  @Key public String description;

  @Key public int commentCount;

  @Key public List<String> tags;

  @Key public int duration;

  @Key("thumbnail") public ArrayMap<String, String> thumbnail;

  @Key("content") public ArrayMap<String, String> content;

  @Key public Player player;

  @Key public int viewCount;

  @Key public int favoriteCount;

  @Key public int likeCount;
  
  @Key public int ratingCount;
  
  public static final String HQDEFAULT = "hqDefault";
  public static final String SQDEFAULT = "sqDefault";
  
  public int mStatus = -1;
  public Drawable mThumbBitmap;
}
