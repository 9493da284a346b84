/*
 * Describes one in-patient admission and its nested lists: rooms, charge lines, attending staff,
 * and insurance requests with their rows. Gson fills it from server JSON, and IPPatientDb stores
 * the whole object as JSON keyed by id, with patId and admissionDate copied into columns for
 * search and ordering. IPPatientDb's update methods take an instance carrying id and one list,
 * read the stored copy, overwrite that one list and save it back, so the other lists survive a
 * partial update. The nested types have no-argument constructors and setters, so they can be built
 * on the device as well as parsed.
 */
package com.alvenix.admin.InPatient.engine;

import com.alvenix.admin.InPatient.engine.manage.IPPatientRoom;
import com.alvenix.admin.engine.data.Doctor;

import java.util.Date;
import java.util.List;

/**
 * Gson model of one in-patient admission. It is also the request body of the in-patient calls,
 * where only id and the one list being changed are set; lists start null so Gson leaves the
 * others out.
 */
public class InPatientAppointment {

    /**
     * Record id of the admission: IPPatientDb deletes and reinserts by it, and getIPPatients
     * matches its filter against it.
     */
    String id;

    /**
     * getIPPatients also matches its filter against this patient id, as a substring.
     */
    String patId;

    /**
     * Copied into a separate text column with the pattern yyyy-MM-dd HH:mm:ss so the store can
     * list the newest admissions first; inside the stored JSON it uses the Gson date pattern
     * instead.
     */
    Date admissionDate;

    /**
     * There is no setter, so within this class the doctor is filled only by Gson from parsed JSON;
     * otherwise it stays null.
     */
    Doctor primaryDoctor;

    /**
     * Like primaryDoctor, this has only a getter; updating roomInfo does not change it.
     */
    String currentRoomNumber;

    /**
     * IPPatientDb's update methods copy the caller's list over the stored one as is, so passing
     * null for this list there clears it.
     */
    List<IPPatientRoom> roomInfo;

    List<IPService> serviceList;

    List<IPStaff> attendingStaffs;

    /**
     * The field name is also the JSON key, since Gson uses field names, so renaming it would
     * change the key; the getter and setter mirror the underscore.
     */
    List<IPInsuranceTasks> insurance_requests;

    public InPatientAppointment() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public Date getAdmissionDate() {
        return admissionDate;
    }

    public void setAdmissionDate(Date admissionDate) {
        this.admissionDate = admissionDate;
    }

    public Doctor getPrimaryDoctor() {
        return primaryDoctor;
    }

    public String getCurrentRoomNumber() {
        return currentRoomNumber;
    }

    public List<IPPatientRoom> getRoomInfo() {
        return roomInfo;
    }

    public void setRoomInfo(List<IPPatientRoom> roomInfo) {
        this.roomInfo = roomInfo;
    }

    public List<IPService> getServiceList() {
        return serviceList;
    }

    public void setServiceList(List<IPService> serviceList) {
        this.serviceList = serviceList;
    }

    public List<IPStaff> getAttendingStaffs() {
        return attendingStaffs;
    }

    public void setAttendingStaffs(List<IPStaff> attendingStaffs) {
        this.attendingStaffs = attendingStaffs;
    }

    public List<IPInsuranceTasks> getInsurance_requests() {
        return insurance_requests;
    }

    public void setInsurance_requests(List<IPInsuranceTasks> insurance_requests) {
        this.insurance_requests = insurance_requests;
    }

    /**
     * One charge line on an admission, and also one entry of the hospital's service-type
     * templates (serviceType and cost only).
     */
    public static class IPService {

        String _id;

        Date sdate;

        String serviceType;

        String description;

        /**
         * Primitive float: an entry whose JSON lacks cost reads as 0, never null, and a float
         * holds only about seven significant digits.
         */
        float cost;

        String billingBeneficiary;

        String remarks;

        public IPService() {
        }

        public String get_id() {
            return _id;
        }

        public void set_id(String _id) {
            this._id = _id;
        }

        public Date getSdate() {
            return sdate;
        }

        public void setSdate(Date sdate) {
            this.sdate = sdate;
        }

        public String getServiceType() {
            return serviceType;
        }

        public void setServiceType(String serviceType) {
            this.serviceType = serviceType;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public float getCost() {
            return cost;
        }

        public void setCost(float cost) {
            this.cost = cost;
        }

        public String getBillingBeneficiary() {
            return billingBeneficiary;
        }

        public void setBillingBeneficiary(String billingBeneficiary) {
            this.billingBeneficiary = billingBeneficiary;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }
    }

    /**
     * A staff member attending the admission; staffID is the HRMS employee id.
     */
    public static class IPStaff {

        String _id;

        String staffID;

        String staffName;

        String staffType;

        String speciality;

        /**
         * Only a setter exists, so a value set here is written out by Gson but has no accessor in
         * this class.
         */
        String GID;

        public IPStaff() {
        }

        public String get_id() {
            return _id;
        }

        public void set_id(String _id) {
            this._id = _id;
        }

        public String getStaffID() {
            return staffID;
        }

        public void setStaffID(String staffID) {
            this.staffID = staffID;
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

        public void setGID(String GID) {
            this.GID = GID;
        }
    }

    /**
     * One insurance request with its treatment rows.
     */
    public static class IPInsuranceTasks {

        String _id;

        Date date;

        /**
         * Free-text status stored under the JSON key aprovalStatus; renaming the field would
         * change that key.
         */
        String aprovalStatus;

        String remarks;

        List<IPInsTask> task;

        /**
         * Primitive, so it reads as 0 when the JSON omits it.
         */
        float approvedAmount;

        public IPInsuranceTasks() {
        }

        public String get_id() {
            return _id;
        }

        public void set_id(String _id) {
            this._id = _id;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public String getAprovalStatus() {
            return aprovalStatus;
        }

        public void setAprovalStatus(String aprovalStatus) {
            this.aprovalStatus = aprovalStatus;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        public List<IPInsTask> getTask() {
            return task;
        }

        public void setTask(List<IPInsTask> task) {
            this.task = task;
        }

        public float getApprovedAmount() {
            return approvedAmount;
        }

        public void setApprovedAmount(float approvedAmount) {
            this.approvedAmount = approvedAmount;
        }
    }

    public static class IPInsTask {

        String description;

        /**
         * Primitive, so it reads as 0 when the row's JSON omits it.
         */
        float estimatedCost;

        public IPInsTask() {
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public float getEstimatedCost() {
            return estimatedCost;
        }

        public void setEstimatedCost(float estimatedCost) {
            this.estimatedCost = estimatedCost;
        }
    }
}
