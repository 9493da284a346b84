/*
 * Holds the answer to a consultation billing call: the appointment slot, read from the JSON key
 * "data", and a flag telling whether that slot is new.
 */
package com.alvenix.admin.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvenix.admin.engine.data.DoctorAppointment;

public class PatientMakeConsultBillResponse {
    @SerializedName("data")
    @Expose
    private DoctorAppointment.Slot slot;

    public DoctorAppointment.Slot getSlot() {
        return slot;
    }

    public void setSlot(DoctorAppointment.Slot slot) {
        this.slot = slot;
    }

    /**
     * Gson reads and writes this field directly under the key "isNew", while the accessors are
     * named setNew and isNew.
     */
    @SerializedName("isNew")
    @Expose
    private boolean isNew;
    public  void  setNew(boolean isNew){
        this.isNew = isNew;
    }
    public boolean isNew(){
        return isNew;
    }
}
