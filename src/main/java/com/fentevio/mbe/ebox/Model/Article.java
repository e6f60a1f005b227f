package com.fentevio.mbe.ebox.Model;

/**
 * One article of the calculator's picker: the id sent with the calculation and the name shown.
 */
public class Article {

    private int id;
    private String name;

    public Article(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
