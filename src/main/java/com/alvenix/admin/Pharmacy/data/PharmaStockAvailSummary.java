/*
 * Holds one row of a stock availability summary, combining document, medicine, batch, supplier and
 * bill fields with many float amounts and quantities, all read through getters.
 */
package com.alvenix.admin.Pharmacy.data;

import java.util.Date;

/**
 * mfr, groupName and mrp_lookup are the only fields callers can set. The rest keep what the object
 * was filled with, or null or 0 when never filled.
 */
public class PharmaStockAvailSummary {
    private String med;
    private String docId;
    private String docName;
    private String medicineName;
    private String batchId;
    private String supplier;
    private String billId;
    private String name;
    private String editDetails;
    private String mfr;
    private String groupName;
    /**
     * getDate hands out the stored Date itself, so a caller that changes it changes this row.
     */
    private Date date;
    private float amt;
    private float payment;
    private float sr;
    private float rp;
    private float mrp;
    private float pcost;
    private float scost;
    private float shelfCost;
    private float avsqty;
    private float minreq;
    private float aqty;
    private float pqty;
    private float sqty;
    private float fqty;
    private float caqty;
    private float mrp_lookup;

    public String getMed() {
        return med;
    }

    public String getDocId() {
        return docId;
    }

    public String getDocName() {
        return docName;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public String getBatchId() {
        return batchId;
    }

    public String getSupplier() {
        return supplier;
    }

    public String getBillId() {
        return billId;
    }

    public String getName() {
        return name;
    }

    public String getEditDetails() {
        return editDetails;
    }

    public String getMfr() {
        return mfr;
    }

    public void setMfr(String mfr) {
        this.mfr = mfr;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Date getDate() {
        return date;
    }

    public float getAmt() {
        return amt;
    }

    public float getPayment() {
        return payment;
    }

    public float getSr() {
        return sr;
    }

    public float getRp() {
        return rp;
    }

    public float getMrp() {
        return mrp;
    }

    public float getPcost() {
        return pcost;
    }

    public float getScost() {
        return scost;
    }

    public float getShelfCost() {
        return shelfCost;
    }

    public float getAvsqty() {
        return avsqty;
    }

    public float getMinreq() {
        return minreq;
    }

    public float getAqty() {
        return aqty;
    }

    public float getPqty() {
        return pqty;
    }

    public float getSqty() {
        return sqty;
    }

    public float getFqty() {
        return fqty;
    }

    public float getCaqty() {
        return caqty;
    }

    /**
     * mrp_lookup can be set but this class has no getter for it, so none of the getters below
     * returns it.
     */
    public void setMrp_lookup(float mrp_lookup) {
        this.mrp_lookup = mrp_lookup;
    }
}
