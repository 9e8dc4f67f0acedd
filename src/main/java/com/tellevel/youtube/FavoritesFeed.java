package com.tellevel.youtube;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.List;

/**
 * Feed containing a list of favorites.
 * 
 */
public class FavoritesFeed extends Feed {

  @Key("items") public List<Favorites> items;

  /** Executes a request for a feed on the transport. */
  public static FavoritesFeed executeGet(HttpTransport transport, YouTubeUrl url) throws IOException {
    // The cast relies on Feed.executeGet returning an instance of the class passed to it.
    return (FavoritesFeed) Feed.executeGet(transport, url, FavoritesFeed.class);
  }
}
