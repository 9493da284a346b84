/*
 * Holds outpatient visit counts for a doctor and hospital in a given year and month, plus patient
 * and date details. It is a plain data holder with no logic of its own. The counters split visits
 * by outcome (no-show, cancelled, consult, review) and by arrival (through booking or walk-in).
 * Fields have package access; newPatients, date, patId, patName and docList have getters but no
 * setters, so outside this package those values can only be read through these methods.
 */
package com.alvenix.admin.ReportSystem.OPD;

import java.util.Date;
import java.util.List;

public class OPDConsultStats {

    String docId;
    String hospId;
    String patId;
    String patName;
    /**
     * Year and month are stored as separate ints; the code does not say whether month starts at 0
     * or 1.
     */
    int year;
    int month;
    int newPatients;


    Date date;



    /**
     * These four counters divide the visits by outcome.
     */
    int noshow;
    int cancelled;
    int consult;
    int review;

    /**
     * These two counters divide the visits by how the patient arrived.
     */
    int thruBooking;
    int walkin;

    List<String> docList;

    public int getNewPatients() {
        return newPatients;
    }

    public Date getDate() {
        return date;
    }

    public String getPatId() {
        return patId;
    }

    public String getPatName() {
        return patName;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this object.
     */
    public List<String> getDocList() {
        return docList;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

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

    public int getNoshow() {
        return noshow;
    }

    public void setNoshow(int noshow) {
        this.noshow = noshow;
    }

    public int getCancelled() {
        return cancelled;
    }

    public void setCancelled(int cancelled) {
        this.cancelled = cancelled;
    }

    public int getConsult() {
        return consult;
    }

    public void setConsult(int consult) {
        this.consult = consult;
    }

    public int getReview() {
        return review;
    }

    public void setReview(int review) {
        this.review = review;
    }

    public int getThruBooking() {
        return thruBooking;
    }

    public void setThruBooking(int thruBooking) {
        this.thruBooking = thruBooking;
    }

    public int getWalkin() {
        return walkin;
    }

    public void setWalkin(int walkin) {
        this.walkin = walkin;
    }
}
