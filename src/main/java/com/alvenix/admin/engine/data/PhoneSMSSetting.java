/*
 * Mutable settings record kept under a doctor id: an int interval, an end time, a daily count and
 * a date for today. Each field has a plain getter and setter with no checks.
 */
package com.alvenix.admin.engine.data;

import java.util.Date;

public class PhoneSMSSetting {

    private String docId;

    private int interval;

    /**
     * Dates are kept by reference, so a caller that changes a Date it passed in or got back also
     * changes this record.
     */
    private Date endTime;

    private int dailyCount;

    private Date today;

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getDailyCount() {
        return dailyCount;
    }

    public void setDailyCount(int dailyCount) {
        this.dailyCount = dailyCount;
    }

    public Date getToday() {
        return today;
    }

    public void setToday(Date today) {
        this.today = today;
    }
}
