/*
 * Holds bookingId, docId, hospId and bookingDate, each given to Gson under a JSON key identical to
 * its field name. There is no logic here. How bookingDate appears in JSON is decided by the date
 * settings of the Gson instance that serializes the object.
 */
package com.alvenix.admin.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class AppointmentDeleteRequest {

    @Expose
    @SerializedName("bookingId")
    private String bookingId;

    @Expose
    @SerializedName("docId")
    private String docId;

    @Expose
    @SerializedName("hospId")
    private String hospId;

    @Expose
    @SerializedName("bookingDate")
    private Date bookingDate;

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

    public Date getBookingDate() {
        return bookingDate;
    }

    public void setBookingDate(Date bookingDate) {
        this.bookingDate = bookingDate;
    }

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }
}
