/*
 * Plain holder for a billing patient's patient id, name, phone and record id, each with a getter
 * and a setter and no checks, so any field may be null until it is set.
 */
package com.alvenix.admin.BillingSystem;

public class billPat {

    private String patId;

    private String name;

    private String phone;

    private String recordId;

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }
}
