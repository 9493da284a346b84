/*
 * Gathers what is needed to update one consultation: identifiers and names for doctor, hospital
 * and patient, the consult timing, an edited flag, drug prescriptions, observations and notes.
 * Annotated fields map to fixed JSON keys. timeRangeId, consultType, the patient profile fields
 * and the day, month and year ints carry no annotation and use their field names if serialized.
 * The two lists start empty, so callers can append without a null check, but a setter can replace
 * them with null.
 */
package com.alvenix.admin.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvenix.admin.engine.data.DrugDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UpdateConsultationRequest {

    @SerializedName("slotId")
    @Expose
    private String slotId;

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    @SerializedName("docId")
    @Expose
    private String docId;

    @SerializedName("docName")
    @Expose
    private String docName;

    /**
     * dayTime, consultStartTime and consultedTime are separate Dates. Nothing in this class keeps
     * them in order or ties them to the day, month and year ints.
     */
    @SerializedName("dayTime")
    @Expose
    private Date dayTime;

    @SerializedName("hospId")
    @Expose
    private String hospId;

    @SerializedName("hospName")
    @Expose
    private String hospName;

    @SerializedName("hospPlace")
    @Expose
    private String hospPlace;

    @SerializedName("patId")
    @Expose
    private String patId;

    @SerializedName("patName")
    @Expose
    private String patName;

    @SerializedName("patPhone")
    @Expose
    private String patPhone;

    @SerializedName("docSpeciality")
    @Expose
    private String docSpeciality;

    @SerializedName("consultStartTime")
    @Expose
    private Date consultStartTime;

    @SerializedName("consultedTime")
    @Expose
    private Date consultedTime;

    @SerializedName("location")
    @Expose
    private String location;

    /**
     * Defaults to false. The getter is isEdited() and the setter is setIsEdited(), while the JSON
     * key stays "isEdited".
     */
    @SerializedName("isEdited")
    @Expose
    private boolean isEdited = false;

    /**
     * The field is named drugPrescription, but its JSON key is the plural "drugPrescriptions", so
     * incoming JSON must use the plural to fill this list.
     */
    @SerializedName("drugPrescriptions")
    @Expose
    private List<DrugDetails> drugPrescription = new ArrayList<>();

    @SerializedName("docObservations")
    @Expose
    private List<String> docObservations = new ArrayList<>();

    public Date getConsultStartTime() {
        return consultStartTime;
    }

    public void setConsultStartTime(Date consultStartTime) {
        this.consultStartTime = consultStartTime;
    }

    public Date getDayTime() {
        return dayTime;
    }

    public void setDayTime(Date dayTime) {
        this.dayTime = dayTime;
    }

    public Date getConsultedTime() {
        return consultedTime;
    }

    public void setConsultedTime(Date consultedTime) {
        this.consultedTime = consultedTime;
    }

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    /**
     * Returns the live list rather than a copy, so adding to the result changes this request.
     */
    public List<DrugDetails> getDrugPrescription() {
        return drugPrescription;
    }

    /**
     * Stores the given list reference as is: later changes by the caller show up here, and passing
     * null replaces the empty default.
     */
    public void setDrugPrescription(List<DrugDetails> drugPrescription) {
        this.drugPrescription = drugPrescription;
    }

    public List<String> getDocObservations() {
        return docObservations;
    }

    public void setDocObservations(List<String> docObservations) {
        this.docObservations = docObservations;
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

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getDocSpeciality() {
        return docSpeciality;
    }

    public void setDocSpeciality(String docSpeciality) {
        this.docSpeciality = docSpeciality;
    }

    public String getHospName() {
        return hospName;
    }

    public void setHospName(String hospName) {
        this.hospName = hospName;
    }

    public String getHospPlace() {
        return hospPlace;
    }

    public void setHospPlace(String hospPlace) {
        this.hospPlace = hospPlace;
    }

    public String getPatName() {
        return patName;
    }

    public void setPatName(String patName) {
        this.patName = patName;
    }

    public String getPatPhone() {
        return patPhone;
    }

    public void setPatPhone(String patPhone) {
        this.patPhone = patPhone;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    private String timeRangeId;
    private String consultType;

    public String getTimeRangeId() {
        return timeRangeId;
    }

    public void setTimeRangeId(String timeRangeId) {
        this.timeRangeId = timeRangeId;
    }

    /**
     * patNotes, patGender, patDOB, patAddress, hospPatId, day, month and year have package-private
     * access, so classes in this package can reach them directly as well as through the accessors.
     */
    String patNotes;

    public String getPatNotes() {
        return patNotes;
    }

    public void setPatNotes(String patNotes) {
        this.patNotes = patNotes;
    }

    public String getPatGender() {
        return patGender;
    }

    public void setPatGender(String patGender) {
        this.patGender = patGender;
    }

    String patGender;

    public void setPatDOB(Date patDOB) {
        this.patDOB = patDOB;
    }

    public Date getPatDOB() {
        return patDOB;
    }

    Date patDOB;

    public void setPatAddress(String address) {
        this.patAddress = address;
    }

    public String getPatAddress() {
        return patAddress;
    }

    String patAddress;

    String hospPatId;


    /**
     * day, month and year are ints that read 0 when unset. No range checks are made, so 0 or
     * out-of-range values such as month 13 pass through unchanged.
     */
    int day;

    int month;

    int year;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * docNotes is a single free-text string, kept apart from the docObservations list above.
     */
    @SerializedName("docNotes")
    @Expose
    private String docNotes;

    public String getDocNotes() {
        return docNotes;
    }

    public void setDocNotes(String docNotes) { this.docNotes = docNotes; }

    public boolean isEdited() {
        return isEdited;
    }

    public void setIsEdited(boolean edited) { this.isEdited = edited; }

    public void setConsultType(String consultType) {
        this.consultType = consultType;
    }

    public String getConsultType() {
        return consultType;
    }
}
