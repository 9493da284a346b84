/*
 * Wraps the JSON key "data" as a list of DoctorAppointment. The field starts as an empty list, so
 * when Gson builds the object through its no-argument constructor and the key is absent, getData
 * returns an empty list rather than null.
 */
package com.alvenix.admin.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvenix.admin.engine.data.DoctorAppointment;

import java.util.ArrayList;
import java.util.List;

public class DoctorAppointmentResponse {

    @Expose
    @SerializedName("data")
    private List<DoctorAppointment> data = new ArrayList<DoctorAppointment>();


    public List<DoctorAppointment> getData() {
        return data;
    }

    public void setData(List<DoctorAppointment> data) {
        this.data = data;
    }

}
