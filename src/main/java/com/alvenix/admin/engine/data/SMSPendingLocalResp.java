/*
 * A read-only holder of five strings (docName, status, slotNum, patName, phone). There are no
 * setters, so the values are filled by code that writes the fields directly, such as reflective
 * JSON deserialization.
 */
package com.alvenix.admin.engine.data;

public class SMSPendingLocalResp {

    String docName;

    String status;

    String slotNum;

    String patName;

    String phone;

    public String getDocName() {
        return docName;
    }

    public String getStatus() {
        return status;
    }

    public String getSlotNum() {
        return slotNum;
    }

    public String getPatName() {
        return patName;
    }

    public String getPhone() {
        return phone;
    }


}
