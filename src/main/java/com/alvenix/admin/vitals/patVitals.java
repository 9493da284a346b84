/*
 * Holds one patient's vital readings for one measurement date as a list of vitalTemplate name and
 * value pairs, mapped by Gson to the JSON keys patId, measureDate and vitals.
 */
package com.alvenix.admin.vitals;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Pojo to store patient Vital Signs details
 */

public class patVitals {

    @SerializedName("patId")
    @Expose
    private String patId;

    @SerializedName("measureDate")
    @Expose
    private String measureDate;

    @SerializedName("vitals")
    @Expose
    private List<vitalTemplate> vitals;


    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public List<vitalTemplate> getVitals() {
        return vitals;
    }

    public void setVitals(List<vitalTemplate> vitals) {
        this.vitals = vitals;
    }

    /**
     * The accessors say MeasuredDate while the field and JSON key are measureDate; vitalDialog
     * stores it as yyyy-MM-dd text.
     */
    public String getMeasuredDate() {
        return measureDate;
    }

    public void setMeasuredDate(String data) {
        this.measureDate = data;
    }
}
