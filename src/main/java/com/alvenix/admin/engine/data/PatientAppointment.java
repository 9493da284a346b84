/*
 * Carries one appointment as a flat record of hospital, doctor, patient and scheduling fields, so
 * it can be passed between Android components as a Parcel. The record also holds the doctor's
 * observations and drug prescriptions. writeToParcel and the protected Parcel constructor walk the
 * fields in the same order. Dates go through a long where -1 means null, and readDate turns that
 * long back into a Date. Prescriptions are nested DrugDetails parcelled through
 * DrugDetails.CREATOR, and outside parceling only getters are exposed.
 */
package com.alvenix.admin.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PatientAppointment implements Parcelable {

    private String id;

    private String hospId;

    private String hospName;

    private String hospPlace;

    private String hospPatId;

    private String docId;

    private String docName;

    private String docSpeciality;

    private String docAcademic;

    private String docRegnNo;

    private String docNotes;

    /**
     * Starts as an empty list, but parceling replaces it with whatever was written, so a list sent
     * as null arrives as null.
     */
    private List<String> docObservations = new ArrayList<String>();

    private List<DrugDetails> drugPrescriptions;

    private String patId;

    private String patName;

    private String patPhone;

    private String patGender;

    private Date patDOB;

    private String patAddress;

    private String consultType;

    private String status;

    /**
     * Primitive int, so an unset slot reads as 0.
     */
    private int appointmentSlotNum;

    private Date appointmentTime;

    private Date bookedOn;

    private Date consultedTime;

    public PatientAppointment() {
    }

    /**
     * Reads in the exact order writeToParcel writes. The four dates go through readDate at the
     * positions where writeLong put them, so moving any line on one side alone corrupts every
     * later field.
     */
    protected PatientAppointment(Parcel in) {
        id = in.readString();
        hospId = in.readString();
        hospName = in.readString();
        hospPlace = in.readString();
        hospPatId = in.readString();
        docId = in.readString();
        docName = in.readString();
        docSpeciality = in.readString();
        docAcademic = in.readString();
        docRegnNo = in.readString();
        docNotes = in.readString();
        // Counterpart of writeStringList; it returns null when the written list was null.
        docObservations = in.createStringArrayList();
        drugPrescriptions = in.createTypedArrayList(DrugDetails.CREATOR);
        patId = in.readString();
        patName = in.readString();
        patPhone = in.readString();
        patGender = in.readString();
        patDOB = readDate(in);
        patAddress = in.readString();
        consultType = in.readString();
        status = in.readString();
        appointmentSlotNum = in.readInt();
        appointmentTime = readDate(in);
        bookedOn = readDate(in);
        consultedTime = readDate(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(hospId);
        dest.writeString(hospName);
        dest.writeString(hospPlace);
        dest.writeString(hospPatId);
        dest.writeString(docId);
        dest.writeString(docName);
        dest.writeString(docSpeciality);
        dest.writeString(docAcademic);
        dest.writeString(docRegnNo);
        dest.writeString(docNotes);
        dest.writeStringList(docObservations);
        dest.writeTypedList(drugPrescriptions);
        dest.writeString(patId);
        dest.writeString(patName);
        dest.writeString(patPhone);
        dest.writeString(patGender);
        // A null date becomes -1. A real Date exactly one millisecond before the epoch has the
        // same encoding and reads back as null.
        dest.writeLong(patDOB == null ? -1 : patDOB.getTime());
        dest.writeString(patAddress);
        dest.writeString(consultType);
        dest.writeString(status);
        dest.writeInt(appointmentSlotNum);
        // The appointment, booking and consultation times use the same -1 encoding. For example, a
        // Date at 1000 ms is written as 1000 and rebuilt as new Date(1000).
        dest.writeLong(appointmentTime == null ? -1 : appointmentTime.getTime());
        dest.writeLong(bookedOn == null ? -1 : bookedOn.getTime());
        dest.writeLong(consultedTime == null ? -1 : consultedTime.getTime());
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    public static final Creator<PatientAppointment> CREATOR = new Creator<PatientAppointment>() {
        @Override
        public PatientAppointment createFromParcel(Parcel in) {
            return new PatientAppointment(in);
        }

        @Override
        public PatientAppointment[] newArray(int size) {
            return new PatientAppointment[size];
        }
    };

    /**
     * Inverse of the -1 encoding: reads one long and returns null for -1, otherwise a Date at
     * those epoch milliseconds.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    public String getId() {
        return id;
    }

    public String getHospId() {
        return hospId;
    }

    public String getHospName() {
        return hospName;
    }

    public String getHospPlace() {
        return hospPlace;
    }

    public String getHospPatId() {
        return hospPatId;
    }

    public String getDocId() {
        return docId;
    }

    public String getDocName() {
        return docName;
    }

    public String getDocSpeciality() {
        return docSpeciality;
    }

    public String getDocAcademic() {
        return docAcademic;
    }

    public String getDocRegnNo() {
        return docRegnNo;
    }

    public String getDocNotes() {
        return docNotes;
    }

    /**
     * Returns the field itself, so changes made through the returned list change this appointment.
     */
    public List<String> getDocObservations() {
        return docObservations;
    }

    public List<DrugDetails> getDrugPrescriptions() {
        return drugPrescriptions;
    }

    public String getPatId() {
        return patId;
    }

    public String getPatName() {
        return patName;
    }

    public String getPatPhone() {
        return patPhone;
    }

    public String getPatGender() {
        return patGender;
    }

    public Date getPatDOB() {
        return patDOB;
    }

    public String getPatAddress() {
        return patAddress;
    }

    public String getConsultType() {
        return consultType;
    }

    public String getStatus() {
        return status;
    }

    public int getAppointmentSlotNum() {
        return appointmentSlotNum;
    }

    public Date getAppointmentTime() {
        return appointmentTime;
    }

    public Date getBookedOn() {
        return bookedOn;
    }

    public Date getConsultedTime() {
        return consultedTime;
    }
}
