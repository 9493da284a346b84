package com.alvenix.admin.engine.json;

import java.util.Date;

/**
 * The booking to cancel: the patient's slot in a doctor's session at the hospital.
 */
public class PatientAppointmentCancelRequest {
    private String slotId;
    private String patId;
    private String docId;
    private String hospId;
    private Date dayTime;

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public void setDayTime(Date dayTime) {
        this.dayTime = dayTime;
    }
}
