/*
 * Reply holding a list of Patient records and a sync time kept as a string.
 */
package com.alvenix.admin.engine.json;

import com.alvenix.admin.engine.data.Patient;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PatientResponse {

    private List<Patient> data;

    /**
     * Gson reads the JSON key syncTime into this field; without the annotation it would look for
     * lastSyncTime.
     */
    @SerializedName("syncTime")
    private String lastSyncTime;

    public List<Patient> getData() {
        return data;
    }

    public String getLastSyncTime() {
        return lastSyncTime;
    }
}
