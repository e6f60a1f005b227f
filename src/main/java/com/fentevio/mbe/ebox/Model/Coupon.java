/*
 * Immutable holder for one coupon's amount, transaction ID and generation value, all kept as
 * strings exactly as passed in, with no parsing or validation.
 */
package com.fentevio.mbe.ebox.Model;

public class Coupon {

    private String amount;
    private String transactionID;
    private String generated;

    public Coupon(String amount, String transactionID, String generated) {
        this.amount = amount;
        this.transactionID = transactionID;
        this.generated = generated;
    }

    public String getAmount() {
        return amount;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getGenerated() {
        return generated;
    }
}
