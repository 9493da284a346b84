/*
 * Carries one doctor session at a hospital, together with its booking slots, between Android
 * components as a Parcelable. The outer class, Slot and PreviousVisitInfo each write their fields
 * in a fixed order in writeToParcel and read them back in that same order in their Parcel
 * constructor, and their CREATOR fields let Parcel rebuild them. Dates travel as epoch
 * milliseconds with -1 for null, decoded by the shared readDate. An appointment nests its slots
 * and each slot nests its earlier visits, so writing one appointment writes the whole tree.
 */
package com.alvenix.admin.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DoctorAppointment implements Parcelable {

    private String appoId;

    private String hospId;

    private String hospName;

    private String hospPlace;

    private String docId;

    private String docName;

    private String docSpeciality;

    private String appoType;

    private float consFees;

    private int day;

    private int month;

    private int year;

    private String message;

    private String remarks;

    private Date appoDate;

    private Date timeFrom;

    private Date timeTo;

    private String timeRangeId;

    private boolean deleted;

    private boolean hasFullSlots;

    private boolean nonSlot;

    /**
     * Starts empty for objects built with the no-argument constructor. After a Parcel round trip
     * it holds whatever list was written, or null if null was written.
     */
    private List<Slot> slots = new ArrayList<Slot>();

    public DoctorAppointment() {
    }

    /**
     * Reads must follow writeToParcel exactly, field by field and type by type; one read out of
     * step shifts every later field and either corrupts the object or throws.
     */
    protected DoctorAppointment(Parcel in) {
        appoId = in.readString();
        hospId = in.readString();
        hospName = in.readString();
        hospPlace = in.readString();
        docId = in.readString();
        docName = in.readString();
        docSpeciality = in.readString();
        appoType = in.readString();
        // consFees is a float, followed by day, month and year as three ints in that order.
        consFees = in.readFloat();
        day = in.readInt();
        month = in.readInt();
        year = in.readInt();
        message = in.readString();
        remarks = in.readString();
        // Each date goes through readDate, matching the long written for it in writeToParcel.
        appoDate = readDate(in);
        timeFrom = readDate(in);
        timeTo = readDate(in);
        timeRangeId = in.readString();
        // Booleans come back from bytes: any non-zero byte is true, and writeToParcel writes only
        // 1 or 0.
        deleted = in.readByte() != 0;
        hasFullSlots = in.readByte() != 0;
        nonSlot = in.readByte() != 0;
        // Rebuilds the slots through Slot.CREATOR from the count-prefixed list that writeTypedList
        // wrote.
        slots = in.createTypedArrayList(Slot.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the contract with the Parcel constructor, so a new field must be
        // added at the same point in both methods.
        dest.writeString(appoId);
        dest.writeString(hospId);
        dest.writeString(hospName);
        dest.writeString(hospPlace);
        dest.writeString(docId);
        dest.writeString(docName);
        dest.writeString(docSpeciality);
        dest.writeString(appoType);
        dest.writeFloat(consFees);
        dest.writeInt(day);
        dest.writeInt(month);
        dest.writeInt(year);
        dest.writeString(message);
        dest.writeString(remarks);
        // Each Date is written as its epoch milliseconds, with -1 standing for null because
        // writeLong cannot write null.
        dest.writeLong(appoDate == null ? -1 : appoDate.getTime());
        dest.writeLong(timeFrom == null ? -1 : timeFrom.getTime());
        dest.writeLong(timeTo == null ? -1 : timeTo.getTime());
        dest.writeString(timeRangeId);
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeByte((byte) (hasFullSlots ? 1 : 0));
        dest.writeByte((byte) (nonSlot ? 1 : 0));
        // Writes each Slot through its own writeToParcel, so the Slot layout is part of this
        // object's layout.
        dest.writeTypedList(slots);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Parcel looks this field up by name to rebuild objects, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<DoctorAppointment> CREATOR = new Creator<DoctorAppointment>() {
        @Override
        public DoctorAppointment createFromParcel(Parcel in) {
            return new DoctorAppointment(in);
        }

        @Override
        public DoctorAppointment[] newArray(int size) {
            // Array factory that Parcel uses for typed arrays; the elements start as null.
            return new DoctorAppointment[size];
        }
    };

    /**
     * Private, but Slot and PreviousVisitInfo can call it because they are nested in this class.
     * Example: a written -1 reads back as null, and a written 0 reads back as the epoch instant.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    public String getAppoId() {
        return appoId;
    }

    public void setAppoId(String appoId) {
        this.appoId = appoId;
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

    public String getAppoType() {
        return appoType;
    }

    public void setAppoType(String appoType) {
        this.appoType = appoType;
    }

    public float getConsFees() {
        return consFees;
    }

    public void setConsFees(float consFees) {
        this.consFees = consFees;
    }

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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * remarks, deleted and hasFullSlots have getters but no setters; outside a Parcel round trip
     * they keep their field defaults of null and false.
     */
    public String getRemarks() {
        return remarks;
    }

    public Date getAppoDate() {
        return appoDate;
    }

    public void setAppoDate(Date appoDate) {
        this.appoDate = appoDate;
    }

    public Date getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(Date timeFrom) {
        this.timeFrom = timeFrom;
    }

    public Date getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(Date timeTo) {
        this.timeTo = timeTo;
    }

    public String getTimeRangeId() {
        return timeRangeId;
    }

    public void setTimeRangeId(String timeRangeId) {
        this.timeRangeId = timeRangeId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isHasFullSlots() {
        return hasFullSlots;
    }

    public boolean isNonSlot() {
        return nonSlot;
    }

    public void setNonSlot(boolean nonSlot) {
        this.nonSlot = nonSlot;
    }

    /**
     * Returns the live list, not a copy: adding or removing through it changes this appointment.
     */
    public List<Slot> getSlots() {
        return slots;
    }

    /**
     * One bookable slot of the appointment with the patient and billing details it carries. It is
     * parcelled inside its appointment and can also be parcelled on its own.
     */
    public static class Slot implements Parcelable {

        private String id;

        private String patId;

        private String patName;

        private String patPhone;

        private String patAddress;

        private String patGender;

        private Date patDOB;

        private String patNotes;

        private String hospPatId;

        private String status;

        private String consultType;

        private int slotNum;

        private String billId;

        private float billConsFees;

        private float billRegFees;

        private String billLogUserName;

        private String billLogUserId;

        private Date billLogTime;

        private float consFeesApp;

        private float bookFeesApp;

        private boolean patientBooked;

        private boolean markDelete;

        private boolean priorityBooking;

        private Date bookedOn;

        private Date scheduledTime;

        private Date consultedTime;

        private Date arrivalTime;

        private Date lastConsulted;

        /**
         * Has no initial list, so it is null until set or read from a Parcel. writeTypedList
         * accepts null, and reading then gives null back.
         */
        private List<PreviousVisitInfo> previousVisitInfo;

        public Slot() {
        }

        /**
         * Same rule as the outer constructor: this order mirrors Slot.writeToParcel exactly.
         */
        protected Slot(Parcel in) {
            id = in.readString();
            patId = in.readString();
            patName = in.readString();
            patPhone = in.readString();
            patAddress = in.readString();
            patGender = in.readString();
            // patDOB is read where it was written, between gender and notes, not with the other
            // dates.
            patDOB = readDate(in);
            patNotes = in.readString();
            hospPatId = in.readString();
            status = in.readString();
            consultType = in.readString();
            slotNum = in.readInt();
            billId = in.readString();
            billConsFees = in.readFloat();
            billRegFees = in.readFloat();
            billLogUserName = in.readString();
            billLogUserId = in.readString();
            billLogTime = readDate(in);
            consFeesApp = in.readFloat();
            bookFeesApp = in.readFloat();
            // Three booking flags, one byte each, in the order patientBooked, markDelete,
            // priorityBooking.
            patientBooked = in.readByte() != 0;
            markDelete = in.readByte() != 0;
            priorityBooking = in.readByte() != 0;
            // The last five dates come back in write order. All of them are longs, so swapping any
            // two reads would silently swap their values.
            bookedOn = readDate(in);
            scheduledTime = readDate(in);
            consultedTime = readDate(in);
            arrivalTime = readDate(in);
            lastConsulted = readDate(in);
            // Earlier visits are rebuilt through PreviousVisitInfo.CREATOR.
            previousVisitInfo = in.createTypedArrayList(PreviousVisitInfo.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Mirror of the Slot constructor; keep both in step whenever a field changes.
            dest.writeString(id);
            dest.writeString(patId);
            dest.writeString(patName);
            dest.writeString(patPhone);
            dest.writeString(patAddress);
            dest.writeString(patGender);
            // -1 marks a missing date, which readDate turns back into null.
            dest.writeLong(patDOB == null ? -1 : patDOB.getTime());
            dest.writeString(patNotes);
            dest.writeString(hospPatId);
            dest.writeString(status);
            dest.writeString(consultType);
            dest.writeInt(slotNum);
            dest.writeString(billId);
            dest.writeFloat(billConsFees);
            dest.writeFloat(billRegFees);
            dest.writeString(billLogUserName);
            dest.writeString(billLogUserId);
            dest.writeLong(billLogTime == null ? -1 : billLogTime.getTime());
            dest.writeFloat(consFeesApp);
            dest.writeFloat(bookFeesApp);
            dest.writeByte((byte) (patientBooked ? 1 : 0));
            dest.writeByte((byte) (markDelete ? 1 : 0));
            dest.writeByte((byte) (priorityBooking ? 1 : 0));
            dest.writeLong(bookedOn == null ? -1 : bookedOn.getTime());
            dest.writeLong(scheduledTime == null ? -1 : scheduledTime.getTime());
            dest.writeLong(consultedTime == null ? -1 : consultedTime.getTime());
            dest.writeLong(arrivalTime == null ? -1 : arrivalTime.getTime());
            dest.writeLong(lastConsulted == null ? -1 : lastConsulted.getTime());
            // null is allowed here, and the reading side then gets null rather than an empty list.
            dest.writeTypedList(previousVisitInfo);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Slot> CREATOR = new Creator<Slot>() {
            @Override
            public Slot createFromParcel(Parcel in) {
                return new Slot(in);
            }

            @Override
            public Slot[] newArray(int size) {
                return new Slot[size];
            }
        };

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

        public String getPatGender() {
            return patGender;
        }

        public void setPatGender(String patGender) {
            this.patGender = patGender;
        }

        public Date getPatDOB() {
            return patDOB;
        }

        public void setPatDOB(Date patDOB) {
            this.patDOB = patDOB;
        }

        public String getPatNotes() {
            return patNotes;
        }

        public void setPatNotes(String patNotes) {
            this.patNotes = patNotes;
        }

        public String getHospPatId() {
            return hospPatId;
        }

        public void setHospPatId(String hospPatId) {
            this.hospPatId = hospPatId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getConsultType() {
            return consultType;
        }

        public void setConsultType(String consultType) {
            this.consultType = consultType;
        }

        public int getSlotNum() {
            return slotNum;
        }

        public void setSlotNum(int slotNum) {
            this.slotNum = slotNum;
        }

        public String getBillId() {
            return billId;
        }

        public void setBillId(String billId) {
            this.billId = billId;
        }

        public float getBillConsFees() {
            return billConsFees;
        }

        public void setBillConsFees(float billConsFees) {
            this.billConsFees = billConsFees;
        }

        public float getBillRegFees() {
            return billRegFees;
        }

        public void setBillRegFees(float billRegFees) {
            this.billRegFees = billRegFees;
        }

        public String getBillLogUserName() {
            return billLogUserName;
        }

        public void setBillLogUserName(String billLogUserName) {
            this.billLogUserName = billLogUserName;
        }

        public String getBillLogUserId() {
            return billLogUserId;
        }

        public void setBillLogUserId(String billLogUserId) {
            this.billLogUserId = billLogUserId;
        }

        public Date getBillLogTime() {
            return billLogTime;
        }

        public void setBillLogTime(Date billLogTime) {
            this.billLogTime = billLogTime;
        }

        public float getConsFeesApp() {
            return consFeesApp;
        }

        public void setConsFeesApp(float consFeesApp) {
            this.consFeesApp = consFeesApp;
        }

        public float getBookFeesApp() {
            return bookFeesApp;
        }

        public void setBookFeesApp(float bookFeesApp) {
            this.bookFeesApp = bookFeesApp;
        }

        public boolean isPatientBooked() {
            return patientBooked;
        }

        public void setPatientBooked(boolean patientBooked) {
            this.patientBooked = patientBooked;
        }

        public boolean isMarkDelete() {
            return markDelete;
        }

        public void setMarkDelete(boolean markDelete) {
            this.markDelete = markDelete;
        }

        public boolean isPriorityBooking() {
            return priorityBooking;
        }

        public void setPriorityBooking(boolean priorityBooking) {
            this.priorityBooking = priorityBooking;
        }

        public Date getBookedOn() {
            return bookedOn;
        }

        public void setBookedOn(Date bookedOn) {
            this.bookedOn = bookedOn;
        }

        public Date getScheduledTime() {
            return scheduledTime;
        }

        public void setScheduledTime(Date scheduledTime) {
            this.scheduledTime = scheduledTime;
        }

        public Date getConsultedTime() {
            return consultedTime;
        }

        public void setConsultedTime(Date consultedTime) {
            this.consultedTime = consultedTime;
        }

        public Date getArrivalTime() {
            return arrivalTime;
        }

        public void setArrivalTime(Date arrivalTime) {
            this.arrivalTime = arrivalTime;
        }

        public Date getLastConsulted() {
            return lastConsulted;
        }

        public void setLastConsulted(Date lastConsulted) {
            this.lastConsulted = lastConsulted;
        }

        /**
         * Returns the stored list itself, which may be null.
         */
        public List<PreviousVisitInfo> getPreviousVisitInfo() {
            return previousVisitInfo;
        }

        /**
         * Stores the caller's list as it is, so later changes to that list show up in the slot.
         */
        public void setPreviousVisitInfo(List<PreviousVisitInfo> previousVisitInfo) {
            this.previousVisitInfo = previousVisitInfo;
        }
    }

    /**
     * Summary of an earlier visit: its date, billed consultation fee, consultation type and doctor
     * name. It has no setters, so its values come from a Parcel or from direct field access
     * outside these methods.
     */
    public static class PreviousVisitInfo implements Parcelable {

        private Date appoDate;

        private float billConsFees;

        private String consultType;

        private String docName;

        public PreviousVisitInfo() {
        }

        /**
         * Read order mirrors writeToParcel: date, fee, type, name.
         */
        protected PreviousVisitInfo(Parcel in) {
            appoDate = readDate(in);
            billConsFees = in.readFloat();
            consultType = in.readString();
            docName = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // -1 for a null date, the same convention as the other classes here.
            dest.writeLong(appoDate == null ? -1 : appoDate.getTime());
            dest.writeFloat(billConsFees);
            dest.writeString(consultType);
            dest.writeString(docName);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PreviousVisitInfo> CREATOR = new Creator<PreviousVisitInfo>() {
            @Override
            public PreviousVisitInfo createFromParcel(Parcel in) {
                return new PreviousVisitInfo(in);
            }

            @Override
            public PreviousVisitInfo[] newArray(int size) {
                return new PreviousVisitInfo[size];
            }
        };

        public Date getAppoDate() {
            return appoDate;
        }

        public float getBillConsFees() {
            return billConsFees;
        }

        public String getConsultType() {
            return consultType;
        }

        public String getDocName() {
            return docName;
        }
    }
}
