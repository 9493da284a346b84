/*
 * Holds patId, docId, hospId, slotId, dayTime and arrivalTime under matching Gson names, plus
 * status and lean, which have no annotations. It is a setter-filled holder with no checks, so any
 * object field left unset stays null. Both Date fields are rendered with the date format of the
 * serializing Gson instance.
 */
package com.alvenix.admin.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PatientArrivalStatusRequest {

    @Expose
    @SerializedName("patId")
    private String patId;

    @Expose
    @SerializedName("docId")
    private String docId;

    @Expose
    @SerializedName("hospId")
    private String hospId;

    private String status;

    @Expose
    @SerializedName("slotId")
    private String slotId;

    @Expose
    @SerializedName("dayTime")
    private Date dayTime;

    @Expose
    @SerializedName("arrivalTime")
    private Date arrivalTime;

    /**
     * lean is initialised to true and never changed by this class, since it has no accessor.
     */
    private boolean lean=true;

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public Date getDayTime() {
        return dayTime;
    }

    public void setDayTime(Date dayTime) {
        this.dayTime = dayTime;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public String getHospId() {
        return hospId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public Date getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(Date arrivalTime) {
        this.arrivalTime = arrivalTime;
    }
}
