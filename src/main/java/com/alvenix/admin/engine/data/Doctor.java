/*
 * Holds a doctor's profile fields behind getters, with setters for only some of them.
 */
package com.alvenix.admin.engine.data;

import java.util.Date;

public class Doctor {

    private String docId;

    private String name;

    private String speciality;

    private String academic;

    private String regnNo;

    private String phone;

    private String user;

    private boolean approved;

    private Date lastUpdated;

    public String getDocId() {
        return docId;
    }

    /**
     * Writes docId, the value getDocId returns, even though the method is named setId.
     */
    public void setId(String docId) {
        this.docId = docId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSpeciality() {
        return speciality;
    }

    public void setSpeciality(String speciality) {
        this.speciality = speciality;
    }

    public String getAcademic() {
        return academic;
    }

    public void setAcademic(String academic) {
        this.academic = academic;
    }

    public String getRegnNo() {
        return regnNo;
    }

    public void setRegnNo(String regnNo) {
        this.regnNo = regnNo;
    }

    /**
     * Phone, user, approval and last update have no setters in this class. Through these methods
     * alone they read as null or false unless the fields are filled some other way.
     */
    public String getPhone() {
        return phone;
    }

    public String getUser() {
        return user;
    }

    public boolean isApproved() {
        return approved;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }
}
