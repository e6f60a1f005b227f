package com.fentevio.mbe.ebox.Model;

/**
 * One coupon value the user can generate: the key sent to the server and the label shown.
 */
public class Values {

    private String key;
    private String value;

    public Values(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }
}
