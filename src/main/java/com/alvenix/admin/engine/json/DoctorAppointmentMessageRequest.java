/*
 * Holds docId, hospId, bookingDate and timeRangeId under matching Gson names, plus message and
 * lean, which carry no annotations. Whether those two reach the JSON depends on whether the Gson
 * instance excludes fields lacking @Expose.
 */
package com.alvenix.admin.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class DoctorAppointmentMessageRequest {

    @Expose
    @SerializedName("docId")
    private String docId;

    @Expose
    @SerializedName("hospId")
    private String hospId;

    private String message;

    @Expose
    @SerializedName("bookingDate")
    private Date bookingDate;

    @Expose
    @SerializedName("timeRangeId")
    private String timeRangeId;

    /**
     * lean starts true and has no getter or setter, so nothing in this class ever changes it.
     */
    private boolean lean = true;

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getHospId() {
        return hospId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getBookingDate() {
        return bookingDate;
    }

    public void setBookingDate(Date bookingDate) {
        this.bookingDate = bookingDate;
    }

    public String getTimeRangeId() {
        return timeRangeId;
    }

    public void setTimeRangeId(String timeRangeId) {
        this.timeRangeId = timeRangeId;
    }
}
