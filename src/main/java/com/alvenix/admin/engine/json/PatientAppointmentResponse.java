/*
 * Wraps the JSON key "data" as a list of PatientAppointment. The field starts as an empty list, so
 * when Gson builds the object through its no-argument constructor and the key is absent, getData
 * returns an empty list rather than null.
 */
package com.alvenix.admin.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvenix.admin.engine.data.PatientAppointment;

import java.util.ArrayList;
import java.util.List;

public class PatientAppointmentResponse {

    @Expose
    @SerializedName("data")
    private List<PatientAppointment> data = new ArrayList<PatientAppointment>();


    public List<PatientAppointment> getData() {
        return data;
    }

    public void setData(List<PatientAppointment> data) {
        this.data = data;
    }

}
