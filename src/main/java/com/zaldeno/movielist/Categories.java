/*
 * Fetches a category document over HTTP and returns a map from each category's term attribute to
 * its label attribute. The locale, if given, is sent as an hl query parameter. The reply is read
 * as UTF-8 through a namespace-aware XML pull parser. Local flags track whether the parser is
 * inside a category element and whether that category holds an assignable element, and only such
 * categories are kept. Runtime failures are logged and the categories gathered so far are
 * returned, while I/O and parser exceptions reach the caller.
 */
package com.zaldeno.movielist;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Categories {
    public static final String CATEGORY_ALL = "ALL";
    private static final String TAG = Categories.class.getSimpleName();
    /**
     * The categories URL. Its host is a setting, the system property "host.gdata.youtube.com"
     * (host[:port]), read on each use; by default gdata.youtube.com.
     */
    private static String youTubeCategory() {
        return "http://" + System.getProperty("host.gdata.youtube.com", "gdata.youtube.com") + "/schemas/2007/categories.cat";
    }

    /**
     * A null locale sends no query, so the URL ends at categories.cat; locale "fr" appends
     * "?hl=fr".
     */
    public static HashMap<String, String> executeGet(String locale) throws IOException, XmlPullParserException {
        String url = youTubeCategory();
        if (locale != null) {
            url += "?hl=" + locale;
        }
        HashMap<String, String> categories = new HashMap<String, String>();
        BufferedReader br = null;

        try {

            URL feedSource = new URL(url);
            InputStream stream = feedSource.openStream();

            // The term and label hold the current category's attributes until its end tag decides
            // whether they are stored.
            String term = null;
            String label = null;
            boolean bInCategory = false;
            boolean bAssignable = false;
            br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xml = parserFactory.newPullParser();
            xml.setInput(br);
            String tag;
            // Only start and end tags change state; text and other events fall through the switch.
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        tag = xml.getName();
                        if (tag.compareTo("category") == 0) {
                            term = xml.getAttributeValue(null, "term");
                            label = xml.getAttributeValue(null, "label");
                            bInCategory = true;
                        }
                        else if (tag.compareTo("assignable") == 0) {
                            if (bInCategory) {
                                bAssignable = true;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tag = xml.getName();
                        if (tag.compareTo("category") == 0) {
                            // For example, a category with term "Music", label "Music" and an
                            // assignable child yields the entry Music to Music, while a category
                            // without such a child is dropped. A repeated term overwrites the
                            // earlier label.
                            if (bInCategory && bAssignable) {
                                categories.put(term, label);
                            }
                            // Both flags reset at every category end tag, so one category's
                            // assignable child never carries over to the next.
                            bInCategory = false;
                            bAssignable = false;
                        }
                        break;
                }
            }
            br.close();
        } catch (RuntimeException e) {
            Log.d(TAG, e.getMessage());
        } finally {
            if (br != null) {
                br.close();
            }
        }

        return categories;
    }
}
