/*
 * Holds one lab statistics record: the doctor id, the test names, patient details, per-record
 * cost, discount, GST and amount received, and the totals and pending amount. It has only getters,
 * and the class never assigns any field, so each getter returns null or 0 until the fields are
 * written from outside.
 */
package com.alvenix.admin.ReportSystem.LAB;

import java.util.Date;
import java.util.List;

public class LabStatResponse {
    private String docId;
    private List<String> test;

    public String getPatPhone() {
        return patPhone;
    }

    private String patPhone;

    private String patName;
    private String patId;


    /**
     * The field name starts with a capital letter while its getter is getAmountReceived, which
     * matters to anything that maps values by field name.
     */
    private float AmountReceived;
    private float cost;
    private float discount;
    private float gst;

    private Date date;
    private  float totalAmountReceived;
    private  float totalDiscount;
    private float totalGST;
    private Date created,patDOB;

    public Date getCreated() {
        return created;
    }

    public Date getPatDOB() {
        return patDOB;
    }

    private String patAddress;

    public String getPatAddress() {
        return patAddress;
    }

    public float getTotalAmountReceived() {
        return totalAmountReceived;
    }

    public float getTotalDiscount() {
        return totalDiscount;
    }

    public float getTotalGST() {
        return totalGST;
    }

    public String getTestName() {
        return testName;
    }

    public float getPendingAmount() {
        return pendingAmount;
    }

    private String testName;
    private float pendingAmount;
    /**
     * An empty no-argument constructor, so the object can be created before its fields are filled.
     */
    public LabStatResponse(){

    }

    public Date getDate() {
        return date;
    }

    public List<String> getTest() {
        return test;
    }



    public float getCost() {
        return cost;
    }

    public float getDiscount() {
        return discount;
    }

    public float getGst() {
        return gst;
    }

    public String getPatId() {
        return patId;
    }

    public String getPatName() {
        return patName;
    }

    public String getDocId() {
        return docId;
    }

    public float getAmountReceived() {
        return AmountReceived;
    }
}
