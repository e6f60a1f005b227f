/*
 * Builds a form-encoded query string: the constructor writes the first name=value pair, each add
 * prefixes '&' before the next pair, and toString returns the text so far.
 */
package com.fentevio.mbe.ebox.Helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a URL-encoded query, "name=value&name2=value2", in the order the pairs are added.
 */
public class QueryString {

    private final StringBuilder query = new StringBuilder();

    public QueryString(String name, String value) {
        // The first pair is written without a leading '&', so the result never starts with one.
        encode(name, value);
    }

    public void add(String name, String value) {
        query.append('&');
        encode(name, value);
    }

    /**
     * URLEncoder applies form encoding: add("q", "a b&c") appends q=a+b%26c, with the space as '+'
     * and '&' as %26 so it cannot split pairs.
     */
    private void encode(String name, String value) {
        try {
            query.append(URLEncoder.encode(name, "UTF-8"));
            query.append('=');
            query.append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 support is required of every Java platform, so this wrap turns a checked
            // exception into an unchecked one that does not occur in practice.
            throw new RuntimeException("UTF-8 is not supported", ex);
        }
    }

    @Override
    public String toString() {
        return query.toString();
    }
}
