/*
 * Describes a patient: personal and address details, an account id, whether the patient has a
 * login, the registration date and the patient's hospitals. Each PatHospital entry pairs a
 * hospital id with a second id, hospPatId, and carries booked and consulted counts. Accessors
 * store and return fields as is, without validation.
 */
package com.alvenix.admin.engine.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Patient {

    private String id;

    private String name;

    private String phone;

    private String gender;

    private Date dob;

    private String address;

    private String place;

    private String state;

    private String pincode;

    private String location;

    /**
     * Kept separate from id; nothing here ties the two together.
     */
    private String accountId;

    /**
     * Primitive, so it defaults to false when never set.
     */
    private boolean hasLogin;

    /**
     * Read-only here; it stays null unless it is filled from outside this class.
     */
    private Date registeredDate;

    /**
     * Starts empty, but setHospitals replaces the list outright, even with null, so callers should
     * not assume the list is non-null.
     */
    private List<PatHospital> hospitals = new ArrayList<PatHospital>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getDob() {
        return dob;
    }

    public void setDob(Date dob) {
        this.dob = dob;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public boolean isHasLogin() {
        return hasLogin;
    }

    public void setHasLogin(boolean hasLogin) {
        this.hasLogin = hasLogin;
    }

    public Date getRegisteredDate() {
        return registeredDate;
    }

    public List<PatHospital> getHospitals() {
        return hospitals;
    }

    public void setHospitals(List<PatHospital> hospitals) {
        this.hospitals = hospitals;
    }

    /**
     * Links the patient to one hospital, holding a second id, hospPatId, alongside hospId.
     */
    public static class PatHospital {

        private String hospId;

        private String hospPatId;

        private String name;

        private String place;

        /**
         * The counts are stored as strings, so arithmetic or sorting on them needs parsing, and a
         * missing count is null rather than zero.
         */
        private String bookedCount;

        private String consultedCount;

        public String getHospId() {
            return hospId;
        }

        public void setHospId(String hospId) {
            this.hospId = hospId;
        }

        public String getHospPatId() {
            return hospPatId;
        }

        public void setHospPatId(String hospPatId) {
            this.hospPatId = hospPatId;
        }

        /**
         * Name and place are write-only here; no getter reads them back.
         */
        public void setName(String name) {
            this.name = name;
        }

        public void setPlace(String place) {
            this.place = place;
        }

        public String getBookedCount() {
            return bookedCount;
        }

        public String getConsultedCount() {
            return consultedCount;
        }
    }
}
