/*
 * Holds a country's ISO code, name and optional registration link, and formats the name and link
 * when they are read.
 */
package com.fentevio.mbe.ebox.Model;

import org.apache.commons.text.WordUtils;

public class Country {

    private String iso;
    private String name;
    private String urlRegister;

    public Country(String iso, String name) {
        this.iso = iso;
        this.name = name;
    }

    public Country(String iso, String name, String urlRegister) {
        this.iso = iso;
        this.name = name;
        this.urlRegister = urlRegister;
    }

    public String getIso() {
        return iso;
    }

    public String getName() {
        // Capitalizes each word and lowercases the rest, so "UNITED STATES" comes back as "United
        // States".
        return WordUtils.capitalizeFully(name);
    }

    public String getUrlRegister() {
        // Appends fixed query parameters, so a stored value ending in "?c=1" is returned ending in
        // "?c=1&mb=1&apptype=android".
        return this.urlRegister+"&mb=1&apptype=android";
    }
}
