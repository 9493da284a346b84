/*
 * Holds docId, hospId and fromDate under Gson names, plus appoType, consFees and remarks. Those
 * three have no annotations and reach the JSON only if the Gson instance does not exclude fields
 * lacking @Expose. There is no validation, so callers must set every value they need through the
 * setters.
 */
package com.alvenix.admin.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class DoctorConsFeesRequest {

    @Expose
    @SerializedName("docId")
    private String docId;

    private String appoType;

    @Expose
    @SerializedName("hospId")
    private String hospId;

    /**
     * consFees is a float that stays 0 until setConsFees is called. If Gson includes it, an unset
     * fee appears as 0.0.
     */
    private float consFees;

    private String remarks;

    @Expose
    @SerializedName("fromDate")
    private Date fromDate;

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getAppoType() {
        return appoType;
    }

    public void setAppoType(String appoType) {
        this.appoType = appoType;
    }

    public String getHospId() {
        return hospId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public float getConsFees() {
        return consFees;
    }

    public void setConsFees(float consFees) {
        this.consFees = consFees;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }
}
