/*
 * Gson model for a drug statistics reply: a list of DrugStats counts tied to one consultation,
 * given both as a day string and as a Date, read and written only through plain accessors.
 */
package com.alvenix.admin.InPatient.engine.phr;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DrugStatsResponse {

    /**
     * Starts as an empty list, so the getter returns an empty list rather than null until Gson or
     * the setter assigns something else.
     */
    @SerializedName("drugCount")
    @Expose
    private List<DrugStats> drugCount = new ArrayList<DrugStats>();

    @SerializedName("consultDay")
    @Expose
    private String consultDay;
    @SerializedName("consultDate")
    @Expose
    private Date consultDate;

    /**
     * @return The drugCount
     */
    public List<DrugStats> getDrugCount() {
        return drugCount;
    }

    /**
     * @param drugCount The drugCount
     */
    public void setDrugCount(List<DrugStats> drugCount) {
        this.drugCount = drugCount;
    }

    public String getConsultDay() {
        return consultDay;
    }

    public void setConsultDay(String consultDay) {
        this.consultDay = consultDay;
    }

    public Date getConsultDate() {
        return consultDate;
    }

    public void setConsultDate(Date consultDate) {
        this.consultDate = consultDate;
    }
}
