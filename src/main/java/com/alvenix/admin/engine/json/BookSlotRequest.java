/*
 * Carries the pat*, doc*, hosp*, slot and day fields as one object, readable by Gson through the
 * annotated names and transferable as an Android Parcel. The parcel order differs from the
 * declaration order: patNotes precedes patGender, patPhone follows patDOB, and slotNum sits
 * between timeRangeId and hospPatId. writeToParcel and the Parcel constructor must therefore be
 * edited together. Dates travel as raw epoch milliseconds with no null marker, and the day field
 * is not parcelled at all.
 */
package com.alvenix.admin.engine.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class BookSlotRequest implements Parcelable {

    @Expose
    @SerializedName("patId")
    private String patId;

    @Expose
    @SerializedName("patName")
    private String patName;

    @Expose
    @SerializedName("patPhone")
    private String patPhone;

    @Expose
    @SerializedName("patAddress")
    private String patAddress;

    @Expose
    @SerializedName("patDOB")
    private Date patDOB;

    @Expose
    @SerializedName("patGender")
    private String patGender;

    @Expose
    @SerializedName("patNotes")
    private String patNotes;

    @Expose
    @SerializedName("slotId")
    private String slotId;

    @Expose
    @SerializedName("docId")
    private String docId;

    @Expose
    @SerializedName("docName")
    private String docName;

    @Expose
    @SerializedName("docSpeciality")
    private String docSpeciality;

    @Expose
    @SerializedName("hospId")
    private String hospId;

    @Expose
    @SerializedName("hospName")
    private String hospName;

    @Expose
    @SerializedName("hospPlace")
    private String hospPlace;

    /**
     * day is exposed to Gson but never written to the parcel, so an unparcelled copy has day null.
     */
    @Expose
    @SerializedName("day")
    private Date day;

    @Expose
    @SerializedName("dayTime")
    private Date dayTime;

    private String timeRangeId;

    @Expose
    @SerializedName("hospPatId")
    private String hospPatId;

    public String getHospPatId() {
        return hospPatId;
    }

    public void setHospPatId(String hospPatId) {
        this.hospPatId = hospPatId;
    }

    public Date getDayTime() {
        return dayTime;
    }

    public void setDayTime(Date dayTime) {
        this.dayTime = dayTime;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    public String getTimeRangeId() {
        return timeRangeId;
    }

    public void setTimeRangeId(String timeRangeId) {
        this.timeRangeId = timeRangeId;
    }

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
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

    public String getPatAddress() {
        return patAddress;
    }

    public void setPatAddress(String patAddress) {
        this.patAddress = patAddress;
    }

    public Date getPatDOB() {
        return patDOB;
    }

    public void setPatDOB(Date patDOB) {
        this.patDOB = patDOB;
    }

    public String getPatGender() {
        return patGender;
    }

    public void setPatGender(String patGender) {
        this.patGender = patGender;
    }

    public String getPatNotes() {
        return patNotes;
    }

    public void setPatNotes(String patNotes) {
        this.patNotes = patNotes;
    }

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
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

    public String getHospId() {
        return hospId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // dayTime.getTime() is called with no null check, so dayTime must be set before the object
        // is parcelled, or a NullPointerException is thrown.
        dest.writeLong(dayTime.getTime());
        dest.writeString(patId);
        dest.writeString(patName);
        dest.writeString(patNotes);
        dest.writeString(patGender);
        dest.writeString(patAddress);
        // patDOB must also be non-null at this point. Unlike PatientLabTestRef, there is no -1
        // marker for a missing date of birth.
        dest.writeLong(patDOB.getTime());
        dest.writeString(patPhone);
        dest.writeString(docId);
        dest.writeString(docName);
        dest.writeString(docSpeciality);
        dest.writeString(hospId);
        dest.writeString(hospName);
        dest.writeString(hospPlace);
        dest.writeString(slotId);
        dest.writeString(timeRangeId);
        // slotNum is written as an int, so an unset slotNum travels as 0.
        dest.writeInt(slotNum);
        dest.writeString(hospPatId);
    }

    public BookSlotRequest() {}

    /**
     * Android locates this field by the name CREATOR when restoring a BookSlotRequest from a
     * Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public BookSlotRequest createFromParcel(Parcel in) {
            return new BookSlotRequest(in);
        }

        @Override
        public BookSlotRequest[] newArray(int size) {
            return new BookSlotRequest[size];
        }
    };

    /**
     * Reads follow writeToParcel's order, not the field declaration order. For example, the third
     * string read is patNotes and the fourth is patGender. Reordering either method shifts every
     * later field.
     */
    public BookSlotRequest(Parcel in){
        // Always builds a Date, so dayTime is never null after unparcelling, and the same holds
        // for patDOB. A parcelled value of 0 becomes the epoch start, not null.
        dayTime = new Date(in.readLong());
        patId=in.readString();
        patName = in.readString();
        patNotes = in.readString();
        patGender = in.readString();
        patAddress = in.readString();
        patDOB = new Date(in.readLong());
        patPhone = in.readString();
        docId = in.readString();
        docName = in.readString();
        docSpeciality = in.readString();
        hospId = in.readString();
        hospName = in.readString();
        hospPlace = in.readString();
        slotId = in.readString();
        timeRangeId = in.readString();
        slotNum = in.readInt();
        hospPatId = in.readString();
    }

    public int getSlotNum() {
        return slotNum;
    }

    public void setSlotNum(int slotNum) {
        this.slotNum = slotNum;
    }

    /**
     * slotNum has no Gson annotations and defaults to 0 until setSlotNum is called.
     */
    int slotNum;


}
