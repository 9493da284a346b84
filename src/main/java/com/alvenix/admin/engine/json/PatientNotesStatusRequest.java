/*
 * Identifies one consultation by slot, day, doctor, patient and hospital, and carries a patient
 * notes text with it. The five identifiers are bound to fixed JSON keys. The notes field has no
 * annotation, so Gson would use its field name.
 */
package com.alvenix.admin.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PatientNotesStatusRequest {

    @SerializedName("slotId")
    @Expose
    private String slotId;

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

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

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    @SerializedName("hospId")
    @Expose
    private String hospId;
    public String getHospId() {
        return hospId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    /**
     * The notes are reached through setNotes and getNotes, not through accessors named after
     * patNotes. Gson works from field names, so it would write this as "patNotes".
     */
    private String patNotes;
    private boolean lean = true;


    public void setNotes(String notes) {
        this.patNotes = notes;
    }
    public String getNotes() {
        return patNotes;
    }
}
