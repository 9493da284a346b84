/*
 * Carries the fields of a consultation billing request: slot, day, doctor and patient identifiers,
 * plus fees and remarks. Gson maps the annotated fields to their JSON keys. The fees and remarks
 * lack @Expose, so a Gson instance built to require that annotation skips them.
 */
package com.alvenix.admin.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PatientMakeConsultBillRequest {

    @SerializedName("slotId")
    @Expose
    private String slotId;

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    /**
     * dayTime is a java.util.Date, so its JSON text form follows the date format of whichever Gson
     * instance converts it.
     */
    @SerializedName("dayTime")
    @Expose
    private Date dayTime;
    public Date getDayTime() {
        return dayTime;
    }

    public void setDayTime(Date dayTime) {
        this.dayTime = dayTime;
    }

    @SerializedName("docId")
    @Expose
    private String docId;

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    @SerializedName("patId")
    @Expose
    private String patId;

    /**
     * consFees and regFees are primitive doubles, so they read 0.0 when never set rather than
     * null.
     */
    private double consFees;

    private double regFees;

    private String remarks;

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }



    public double getConsFees() {
        return consFees;
    }

    public void setConsFees(double consFees) {
        this.consFees = consFees;
    }


    public void setRegFees(double regFees) {
        this.regFees = regFees;
    }

    public double getRegFees() {
        return regFees;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getRemarks() {
        return remarks;
    }
}
