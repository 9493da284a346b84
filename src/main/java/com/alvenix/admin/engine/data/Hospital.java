/*
 * Describes a hospital: its identity, place, licence validity, contact numbers, an integer credit,
 * an address, pharmacy settings and its staff. Three nested types, Staff, HospAddress and
 * PharmacyConfig, hold the structured parts and are reached through the outer getters and setters.
 * Nothing here validates or derives values; each accessor stores or returns its field as is.
 */
package com.alvenix.admin.engine.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Hospital {

    private String hospId;

    private String name;

    private String place;

    private String location;

    private Date licenceValidity;

    /**
     * Starts as an empty list and has no setter, so staff are added through the list that getStaff
     * returns. That list is the field itself, so changes to it change this hospital.
     */
    private List<Staff> staff = new ArrayList<Staff>();

    /**
     * Unlike staff, phone starts null until setPhone is called, so callers must check it before
     * iterating.
     */
    private List<String> phone;

    private int credit;

    private HospAddress address;

    /**
     * Null until setPharmaConfig is called; no default configuration is created.
     */
    private PharmacyConfig pharmaConfig;

    public String getHospId() {
        return hospId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Date getLicenceValidity() {
        return licenceValidity;
    }

    public void setLicenceValidity(Date licenceValidity) {
        this.licenceValidity = licenceValidity;
    }

    public List<Staff> getStaff() {
        return staff;
    }

    public List<String> getPhone() {
        return phone;
    }

    public void setPhone(List<String> phone) {
        this.phone = phone;
    }

    public int getCredit() {
        return credit;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public HospAddress getAddress() {
        return address;
    }

    public void setAddress(HospAddress address) {
        this.address = address;
    }

    public PharmacyConfig getPharmaConfig() {
        return pharmaConfig;
    }

    public void setPharmaConfig(PharmacyConfig pharmaConfig) {
        this.pharmaConfig = pharmaConfig;
    }

    /**
     * One staff member attached to a hospital, held as four plain strings.
     */
    public static class Staff {

        private String staffId;

        private String staffName;

        private String staffType;

        private String speciality;

        public String getStaffId() {
            return staffId;
        }

        public void setStaffId(String staffId) {
            this.staffId = staffId;
        }

        public String getStaffName() {
            return staffName;
        }

        public void setStaffName(String staffName) {
            this.staffName = staffName;
        }

        public String getStaffType() {
            return staffType;
        }

        public void setStaffType(String staffType) {
            this.staffType = staffType;
        }

        public String getSpeciality() {
            return speciality;
        }

        public void setSpeciality(String speciality) {
            this.speciality = speciality;
        }
    }

    /**
     * Address with a single text line.
     */
    public static class HospAddress {

        private String line1;

        public String getLine1() {
            return line1;
        }

        public void setLine1(String line1) {
            this.line1 = line1;
        }
    }

    /**
     * Two float limits for the pharmacy; this class only stores them, and nothing here checks a
     * value against them.
     */
    public static class PharmacyConfig {

        private float maxDiscount;

        private float maxRoundOff;

        public float getMaxDiscount() {
            return maxDiscount;
        }

        public void setMaxDiscount(float maxDiscount) {
            this.maxDiscount = maxDiscount;
        }

        public float getMaxRoundOff() {
            return maxRoundOff;
        }

        public void setMaxRoundOff(float maxRoundOff) {
            this.maxRoundOff = maxRoundOff;
        }
    }
}
