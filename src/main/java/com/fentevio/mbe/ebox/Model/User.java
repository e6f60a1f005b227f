/*
 * Bundles a user account's password, identity, address data and per-feature flags into one object
 * filled by a single constructor and read through getters, with no setters. The feature flags are
 * plain ints returned unchanged, so callers decide which values count as enabled.
 */
package com.fentevio.mbe.ebox.Model;

import java.util.ArrayList;

public class User {

    /**
     * The password is kept as the String passed in and handed back unchanged by getPass.
     */
    private String pass;
    private String iso;
    private int userId;
    private String customerId;
    private String firstName;
    private String fullName;
    private String email;
    /**
     * A numeric country value kept apart from the iso string; nothing in this class ties the two
     * together.
     */
    private int country;
    private String address;
    private int plan_id;
    private int store_id;
    private int default_password;
    private int payment_enable;
    private int calc_enable;
    private int track_enable;
    private int delivery_enable;
    private int prealert_enable;
    private int points_enable;
    private int referral_enable;
    /**
     * The constructor stores the caller's list reference as given rather than a copy.
     */
    private ArrayList<String> eboxAddress;
    private String sales_tax_name;
    private String medSys;

    /**
     * Takes 22 positional arguments, a long run of them ints, so argument order must match the
     * parameter list exactly; swapping two flags compiles without warning.
     */
    public User(String pass, String iso, int userId, String customerId, String firstName, String fullName, String email, int country, String address, int plan_id, int store_id, int default_password, int payment_enable, int calc_enable, int track_enable, int delivery_enable, int prealert_enable, int points_enable, int referral_enable, ArrayList<String> eboxAddress, String sales_tax_name, String medSys) {
        this.pass = pass;
        this.iso = iso;
        this.userId = userId;
        this.customerId = customerId;
        this.firstName = firstName;
        this.fullName = fullName;
        this.email = email;
        this.country = country;
        this.address = address;
        this.plan_id = plan_id;
        this.store_id = store_id;
        this.default_password = default_password;
        this.payment_enable = payment_enable;
        this.calc_enable = calc_enable;
        this.track_enable = track_enable;
        this.delivery_enable = delivery_enable;
        this.prealert_enable = prealert_enable;
        this.points_enable = points_enable;
        this.referral_enable = referral_enable;
        this.eboxAddress = eboxAddress;
        this.sales_tax_name = sales_tax_name;
        this.medSys = medSys;
    }

    public String getPass() {
        return pass;
    }

    public String getIso(){
        return iso;
    }

    public int getUserId() {
        return userId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public int getCountry(){
        return country;
    }

    public String getAddress() {
        return address;
    }

    public int getPlan_id() {
        return plan_id;
    }

    public int getStore_id() {
        return store_id;
    }

    public int getDefault_password() {
        return default_password;
    }

    /**
     * Returned as the raw int, as with every *_enable getter here; no mapping to boolean happens
     * in this class.
     */
    public int getPayment_enable() {
        return payment_enable;
    }

    public int getCalc_enable() {
        return calc_enable;
    }

    public int getTrack_enable() {
        return track_enable;
    }

    public int getDelivery_enable() {
        return delivery_enable;
    }

    public int getPrealert_enable() {
        return prealert_enable;
    }

    public int getPoints_enable() {
        return points_enable;
    }

    public int getReferral_enable() {
        return referral_enable;
    }

    /**
     * Returns the stored list itself, so adding or removing entries changes this User's addresses.
     */
    public ArrayList<String> getEboxAddress() {
        return eboxAddress;
    }

    /**
     * The getter is camel-case while the field is snake-case.
     */
    public String getSalesTaxName() {
        return sales_tax_name;
    }

    public String getMedSys() {
        return medSys;
    }
}
