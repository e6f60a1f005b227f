/*
 * Immutable row of the store list, filled from the server's store fields; selected is decided by
 * the creator, not by the store data itself.
 */
package com.fentevio.mbe.ebox.Model;

/**
 * One store of the user's country. Selected marks the user's own store.
 */
public class Store {

    private String name;
    private String state;
    private String city;
    private String address;
    private String phone;
    private String email;
    private String schedule;
    /**
     * Set by the store screen when the server's store id equals the logged-in user's store id; at
     * most one store in a list matches.
     */
    private boolean selected;

    public Store(String name, String state, String city, String address, String phone, String email, String schedule, boolean selected) {
        this.name = name;
        this.state = state;
        this.city = city;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.schedule = schedule;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getSchedule() {
        return schedule;
    }

    /**
     * The store list reads this to show which store is the user's own.
     */
    public boolean getSelected() {
        return selected;
    }
}
