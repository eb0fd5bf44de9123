/*
 * Splits a URI's raw query on '&' and '=' and decodes each name and value.
 */
package app.common;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses the query part of a hierarchical URI into a map of decoded names and values.
 */

public abstract class UriQueryParser {
    /**
     * Example: "a=1&b&c=x%20y" yields a to "1", b to an empty value, and c to "x y". A repeated
     * name keeps its last value, and a trailing '&' adds no entry. An opaque URI such as mailto:x
     * throws.
     */
    public static Map parseQuery(Uri uri) {
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        } else {
            Map pairs = new HashMap();
            String encodedQuery = uri.getEncodedQuery();
            if (encodedQuery == null) {
                return pairs;
            } else {
                int previousAmpersandIndex = 0;
                while (true) {
                    int ampersandIndex;
                    ampersandIndex = encodedQuery.indexOf('&', previousAmpersandIndex);
                    if (ampersandIndex == -1) {
                        ampersandIndex = encodedQuery.length();
                    }
                    int equalsIndex;
                    equalsIndex = encodedQuery.indexOf('=', previousAmpersandIndex);
                    // An '=' after the current '&' belongs to a later pair, so this pair has no
                    // value.
                    if (equalsIndex > ampersandIndex || equalsIndex == -1) {
                        equalsIndex = ampersandIndex;
                    }
                    String name = encodedQuery.substring(previousAmpersandIndex, equalsIndex);
                    // A parameter without '=' gets an empty value.
                    String value = equalsIndex < ampersandIndex ? encodedQuery.substring(equalsIndex + 1, ampersandIndex) : "";
                    pairs.put(Uri.decode(name), Uri.decode(value));
                    // Steps past the '&'; reaching the end of the query stops the loop.
                    previousAmpersandIndex = ampersandIndex + 1;
                    if (previousAmpersandIndex >= encodedQuery.length()) {
                        break;
                    }
                }
                return pairs;
            }
        }
    }
}
