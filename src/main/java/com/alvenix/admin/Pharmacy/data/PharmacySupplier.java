/*
 * Holds one pharmacy supplier, readable and settable field by field: name, contact details,
 * address, the GSTN, TIN, CST and hsn codes, a contact person and remarks. The id can only be
 * read.
 */
package com.alvenix.admin.Pharmacy.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PharmacySupplier {
    /**
     * Gson reads and writes this field under the JSON key "_id". There is no setter, so it keeps
     * the value the object was filled with.
     */
    @Expose
    @SerializedName("_id")
    private String supplierId;
    private String name;
    private String email;
    private String officePhone;
    private String address;
    /**
     * These upper-case fields match JSON keys of the same case under Gson's default naming.
     */
    private String GSTN;
    private String TIN;
    private String CST;
    private String hsn;
    private String contactPerson;
    private String contactPersonNum;
    private String remarks;

    public String getSupplierId() {
        return supplierId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOfficePhone() {
        return officePhone;
    }

    public void setOfficePhone(String officePhone) {
        this.officePhone = officePhone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getGSTN() {
        return GSTN;
    }

    public void setGSTN(String GSTN) {
        this.GSTN = GSTN;
    }

    public String getTIN() {
        return TIN;
    }

    public void setTIN(String TIN) {
        this.TIN = TIN;
    }

    public String getCST() {
        return CST;
    }

    public void setCST(String CST) {
        this.CST = CST;
    }

    public String getHsn() {
        return hsn;
    }

    public void setHsn(String hsn) {
        this.hsn = hsn;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getContactPersonNum() {
        return contactPersonNum;
    }

    public void setContactPersonNum(String contactPersonNum) {
        this.contactPersonNum = contactPersonNum;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
