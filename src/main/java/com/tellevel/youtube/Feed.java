package com.tellevel.youtube;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

import java.io.IOException;

/**
 * Base of the JSON-C feeds.
 * 
 */
public class Feed {

  @Key public int itemsPerPage;

  @Key public int startIndex;

  @Key public int totalItems;

  @Key public DateTime updated;

  /** Executes a GET request for the url on the transport and parses the response as feedClass. */
  static Feed executeGet(HttpTransport transport, YouTubeUrl url, Class<? extends Feed> feedClass)
      throws IOException {
    // The request takes the YouTubeUrl, and the response body is parsed into a new instance of
    // feedClass. Failures come out as IOException.
    HttpRequest request = transport.buildGetRequest();
    request.url = url;
    return request.execute().parseAs(feedClass);
  }
}
