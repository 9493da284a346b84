/*
 * Holds one hospital staff record as loose string fields that Gson fills through the no-argument
 * constructor. IPPatientDb saves the whole object as JSON and copies empId, name and category into
 * columns for lookup and search.
 */
package com.alvenix.admin.InPatient.engine;

/**
 * Gson model of one hospital staff member in HRMS. empId is the id that IPStaff.staffID refers
 * to.
 */
public class HRMS {

    String hospId;

    /**
     * Replace key in the local store: addHRMSStaff deletes rows with this id before inserting.
     */
    String empId;

    String name;

    String phone;

    String category;

    String designation;

    String GID;

    public HRMS() {
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public String getEmpId() {
        return empId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDesignation() {
        return designation;
    }

    public String getGID() {
        return GID;
    }
}
