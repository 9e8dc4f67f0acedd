/*
 * Maps the parsed key "default" to defaultUrl, because default is a Java keyword.
 */
package com.tellevel.youtube;

import com.google.api.client.util.Key;

public class Player {
  
  @Key("default") public String defaultUrl;
  
  
}
