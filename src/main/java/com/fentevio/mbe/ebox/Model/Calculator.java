package com.fentevio.mbe.ebox.Model;

/**
 * One line of a shipping cost calculation, as the server words it.
 */
public class Calculator {

    private String title;
    private String value;

    public Calculator(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
