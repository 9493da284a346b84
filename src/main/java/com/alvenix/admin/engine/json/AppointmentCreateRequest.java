package com.alvenix.admin.engine.json;

import java.util.Date;

/**
 * The calendar's request for a doctor's sessions: from timeFrom to timeTo (time of day) on each day
 * from fromDate to toDate, cut into slots of slotDuration minutes.
 */
public class AppointmentCreateRequest {
    private String docId;
    private String hospId;
    private Date fromDate;
    private Date toDate;
    private Date timeFrom;
    private Date timeTo;
    private int slotDuration;

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public void setTimeFrom(Date timeFrom) {
        this.timeFrom = timeFrom;
    }

    public void setTimeTo(Date timeTo) {
        this.timeTo = timeTo;
    }

    public void setSlotDuration(int slotDuration) {
        this.slotDuration = slotDuration;
    }
}
