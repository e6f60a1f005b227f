/*
 * Carries a customer ID, country ISO code and list of terms together; the list is stored and
 * returned as the same object, so changes made through getTerms show up here.
 */
package com.fentevio.mbe.ebox.Model;

import java.util.ArrayList;

public class DataRegister {

    private String customerID;
    private String iso;
    private ArrayList<String> terms;

    public DataRegister(String customerID, String iso, ArrayList<String> terms) {
        this.customerID = customerID;
        this.iso = iso;
        this.terms = terms;
    }

    public String getCustomerID() {
        return customerID;
    }

    public String getIso() {
        return iso;
    }

    public ArrayList<String> getTerms() {
        return terms;
    }
}
