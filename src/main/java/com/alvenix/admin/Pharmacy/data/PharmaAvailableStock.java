/*
 * Holds one available-stock entry for a medicine batch: its ids, name, manufacturer, batch id,
 * expiry, aqty, the MRP and RP prices, the gst, cgst, igst, sgst and cess values, and contents.
 */
package com.alvenix.admin.Pharmacy.data;

import java.util.Date;

public class PharmaAvailableStock {
    private String _id;
    private String medicineId;
    private String medicineName;
    private String manuf;
    private String batchId;
    private Date expiryDate;
    private float aqty;
    private float MRP;
    private float RP;
    private float gst;
    private float cgst;
    private float igst;
    private float sgst;
    private float cess;
    private String contents;

    public String get_id() {
        return _id;
    }

    public String getMedicineId() {
        return medicineId;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public String getManuf() {
        return manuf;
    }

    public String getBatchId() {
        return batchId;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public float getAqty() {
        return aqty;
    }

    public float getMRP() {
        return MRP;
    }

    public float getRP() {
        return RP;
    }

    public float getGst() {
        return gst;
    }

    public float getCgst() {
        return cgst;
    }

    public float getIgst() {
        return igst;
    }

    public float getSgst() {
        return sgst;
    }

    public float getCess() {
        return cess;
    }

    public String getContents() {
        return contents;
    }

    /**
     * contents is the only field callers can change. Every other field keeps what the object was
     * filled with, or null or 0 if it was never filled.
     */
    public void setContents(String contents) {
        this.contents = contents;
    }
}
