package com.fentevio.mbe.ebox.Model;

/**
 * One package status of the filter list: the code sent as "status" and the name shown.
 */
public class Status {

    private String code;
    private String name;

    public Status(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
