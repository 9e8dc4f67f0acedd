package com.tellevel.youtube;

import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.util.Key;

/** YouTube URL. */
public class YouTubeUrl extends GoogleUrl {

  /**
   * Root URL. Its host is a setting, the system property "host.gdata.youtube.com" (host[:port]),
   * read on each use; by default gdata.youtube.com.
   */
  public static String rootUrl() {
    return "http://" + System.getProperty("host.gdata.youtube.com", "gdata.youtube.com") + "/feeds/api/";
  }

  /**
   * Sent as the v query parameter on every request, 2 unless reassigned.
   */
  @Key public Integer v = 2;

  /**
   * Hyphenated query names cannot be field names, so the keys are given explicitly.
   */
  @Key("max-results") public Integer maxResults;

  @Key("start-index") public Integer startIndex;

  @Key public String author;
  
  @Key("q") public String q;
  
  @Key public String category;

  /**
   * @param encodedUrl
   *          encoded URL
   * @param isJSONC
   *          jsonc if true; json if false
   */
  public YouTubeUrl(String encodedUrl, boolean isJSONC) {
    super(encodedUrl);
    if (isJSONC) {
      // alt picks the response format; relativeToRoot(String) and absoluteUrl both pass true for
      // jsonc.
      alt = "jsonc";
    } else {
      alt = "json";
    }
  }

  /**
   * Constructs from a path relative to {@link #rootUrl()} (does not begin with a forward slash).
   * 
   * @param relativePath
   *          relative path
   */
  public static YouTubeUrl relativeToRoot(String relativePath) {
    // The root URL already ends in a slash, so "videos" gives the root URL followed by "videos".
    return new YouTubeUrl(rootUrl() + relativePath, true);
  }
  
  public static YouTubeUrl relativeToRoot(String relativePath, boolean isJSONC) {
    return new YouTubeUrl(rootUrl() + relativePath, isJSONC);
  }

  public static YouTubeUrl absoluteUrl(String url) {
    // Used as given, not resolved against the root URL.
    return new YouTubeUrl(url, true);
  }
}
