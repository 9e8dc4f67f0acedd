package com.tellevel.youtube;

import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

/**
 * Entry describing a video on either a feed or the video's own entry.
 * 
 */
public class Item {

  @Key public String id;

  @Key public String category;

  /** Entry title. */
  @Key public String title;

  @Key public DateTime updated;

  @Key public DateTime uploaded;

  @Key public String uploader;
}
