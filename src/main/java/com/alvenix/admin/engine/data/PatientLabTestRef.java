/*
 * Holds one lab-test record: pat* details, labId, labAdminId, docId and hospId, remarks, billing
 * totals, a list of per-parameter results and a list of payments. The record can be flattened into
 * an Android Parcel and rebuilt from one. writeToParcel and the Parcel constructor walk one fixed
 * sequence of typed values, so a field added to or moved in one method must be matched in the
 * other, or every later read picks up the wrong value. Dates travel as epoch milliseconds with -1
 * for null. Results travel as Parcelable PatientLabTest entries and payments as Serializable
 * LabPayment entries. Only id has an explicit JSON name.
 */
package com.alvenix.admin.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PatientLabTestRef implements Parcelable {

    /**
     * Gson maps the JSON key "_id" to this field. It is also parcelled, between uniqueId and
     * labId.
     */
    @Expose
    @SerializedName("_id")
    private String id;

    String labId;

    //Labadmin ID
    String labAdminId;

    String docId;

    String hospId;

    String patName;

    /**
     * totalAmountReceived, totalDiscount and totalGST have no setters; they are parcelled right
     * after billCounter.
     */
    double totalAmountReceived;

    double totalDiscount;

    double totalGST;

    String patPhone;

    String patGender;

    String patAddress;

    double billCounter;

    /**
     * isNew is never written to the parcel, so a copy rebuilt by the Parcel constructor always
     * starts with false from this initializer.
     */
    boolean isNew=false;

    public double getTotalAmountReceived() {
        return totalAmountReceived;
    }

    public double getTotalDiscount() {
        return totalDiscount;
    }

    public double getTotalGST() {
        return totalGST;
    }

    /**
     * Returns the payment list field itself, so a caller that adds to it changes this object's
     * payments. There is no setter for payment.
     */
    public List<LabPayment> getPayment() {
        return payment;
    }

    String patId;

    Date patDOB;

    String testName;

    String category;

    double cost;

    public double getBillCounter() {
        return billCounter;
    }

    public void setBillCounter(double billCounter) {
        this.billCounter = billCounter;
    }

    private String refId;

    public int getTestSeqNumber() {
        return testSeqNumber;
    }

    public void setTestSeqNumber(int testSeqNumber) {
        this.testSeqNumber = testSeqNumber;
    }

    /**
     * testSeqNumber is parcelled as the very last value, an int after billId. It defaults to 0
     * when never set.
     */
    int testSeqNumber;

    String reportStatus;

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    String docRemarks;

    String labRemarks;

    /**
     * tests starts as an empty list, but setTests can replace it with null. writeList and
     * readArrayList carry a null list across the parcel as null.
     */
    List<PatientLabTest> tests= new ArrayList<>();

    /**
     * payment entries are LabPayment objects, which are Serializable rather than Parcelable, so
     * writeList stores each one through Java serialization.
     */
    List<LabPayment> payment= new ArrayList<>();

    Date lastUpdated;

    Date created;

    private String uniqueId;

    String billId;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    /**
     * Returns the live tests list, not a copy.
     */
    public List<PatientLabTest> getTests() {
        return tests;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getLabId() {
        return labId;
    }

    public void setLabId(String labId) {
        this.labId = labId;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public double getCost() {
        return cost;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public String getPatId() {
        return patId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getTestName() {
        return testName;
    }

    public void setTests(List<PatientLabTest> tests) {
        this.tests = tests;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getRefId() {
        return refId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDocRemarks() {
        return docRemarks;
    }

    public void setDocRemarks(String docRemarks) {
        this.docRemarks = docRemarks;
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

    public String getLabAdminId() {
        return labAdminId;
    }

    public void setLabAdminId(String labAdminId) {
        this.labAdminId = labAdminId;
    }

    public String getLabRemarks() {
        return labRemarks;
    }

    public void setLabRemarks(String labRemarks) {
        this.labRemarks = labRemarks;
    }

    public PatientLabTestRef() {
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

    public String getPatAddress() {
        return patAddress;
    }

    public void setPatAddress(String patAddress) {
        this.patAddress = patAddress;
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

    @Override
    public int describeContents() {
        // Zero flags no special parcel contents such as file descriptors.
        return 0;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean aNew) {
        isNew = aNew;
    }

    /*
    This class will be used as embedded one inside patient lab test ref to contain
    more individual information about each test
     */
    public static class PatientLabTest implements Parcelable {

        /**
         * All nine values, including the measured value and its range limits, are kept as strings.
         * No numeric parsing or range check happens here.
         */
        String param;
        String unit;
        String value;
        String rangeMin;
        String rangeMax;
        String labRemarks;

        String docRemarks;

        String subHeader;

        String additionalRangeInfo;

        public String getAdditionalRangeInfo() {
            return additionalRangeInfo;
        }

        public void setAdditionalRangeInfo(String additionalRangeInfo) {
            this.additionalRangeInfo = additionalRangeInfo;
        }

        public String getSubHeader() {
            return subHeader;
        }

        public void setSubHeader(String subHeader) {
            this.subHeader = subHeader;
        }

        public String getParam() {
            return param;
        }

        public void setParam(String param) {
            this.param = param;
        }

        public String getRangeMax() {
            return rangeMax;
        }

        public void setRangeMax(String rangeMax) {
            this.rangeMax = rangeMax;
        }

        public String getRangeMin() {
            return rangeMin;
        }

        public void setRangeMin(String rangeMin) {
            this.rangeMin = rangeMin;
        }

        public String getLabRemarks() {
            return labRemarks;
        }

        public void setLabRemarks(String labRemarks) {
            this.labRemarks = labRemarks;
        }

        public String getDocRemarks() {
            return docRemarks;
        }

        /**
         * Stores its argument in docRemarks only. The parameter is named labRemarks, but the
         * labRemarks field is left untouched.
         */
        public void setDocRemarks(String labRemarks) {
            this.docRemarks = labRemarks;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public PatientLabTest() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the nine strings in the order PatientLabTest(Parcel) reads them back, one for
            // one. A null string comes back as null.
            dest.writeString(param);
            dest.writeString(unit);
            dest.writeString(value);
            dest.writeString(rangeMin);
            dest.writeString(rangeMax);
            dest.writeString(labRemarks);
            dest.writeString(docRemarks);
            dest.writeString(subHeader);
            dest.writeString(additionalRangeInfo);
        }

        /**
         * Android finds this field by the name CREATOR to rebuild entries. That includes the
         * parent's readArrayList call, which passes this class's loader.
         */
        public static final Creator CREATOR
                = new Creator() {
            public PatientLabTest createFromParcel(Parcel in) {
                return new PatientLabTest(in);
            }

            public PatientLabTest[] newArray(int size) {
                return new PatientLabTest[size];
            }
        };

        public PatientLabTest(Parcel in) {

            // Reads must stay in writeToParcel's order. Swapping two reads would silently place,
            // for example, the unit text into value.
            param = in.readString();
            unit = in.readString();
            value = in.readString();
            rangeMin = in.readString();
            rangeMax = in.readString();
            labRemarks = in.readString();
            docRemarks = in.readString();
            subHeader = in.readString();
            additionalRangeInfo = in.readString();
        }


    }


    /**
     * Mirrors writeToParcel: three date longs, then strings, five doubles, the two lists, billId
     * and testSeqNumber, in exactly that order.
     */
    public PatientLabTestRef(Parcel in) {
        // -1 is the null marker written by writeToParcel. Here it becomes the current time rather
        // than null, so a record sent with no lastUpdated arrives stamped with the moment it was
        // unparcelled.
        long lastUpdatedTime = in.readLong();
        if(lastUpdatedTime==-1)
        lastUpdated = new Date();
        else
        lastUpdated = new Date(lastUpdatedTime);
        // Same rule as lastUpdated. -1 yields a Date of the current time, while any other value,
        // say 1000, yields new Date(1000).
        long createdTime = in.readLong();
        if(createdTime==-1)
        created = new Date();
        else
        created = new Date(createdTime);
        // Unlike the two timestamps above, -1 restores null here, so a missing patDOB stays
        // missing after the round trip.
        long patDOBTime = in.readLong();
        if (patDOBTime == -1)
            patDOB = null;
        else
            patDOB = new Date(patDOBTime);
        patId = in.readString();
        patName = in.readString();
        patPhone = in.readString();
        patGender = in.readString();
        patAddress = in.readString();
        testName = in.readString();
        category = in.readString();
        cost = in.readDouble();
        billCounter = in.readDouble();
        totalAmountReceived = in.readDouble();
        totalDiscount = in.readDouble();
        totalGST = in.readDouble();
        refId = in.readString();
        uniqueId = in.readString();
        id = in.readString();
        labId = in.readString();
        labAdminId = in.readString();
        docId = in.readString();
        hospId = in.readString();
        labRemarks = in.readString();
        docRemarks = in.readString();
        // readArrayList resolves each stored entry through the given class loader. It returns null
        // when a null list was written, which overrides the empty-list initializer.
        tests = in.readArrayList(PatientLabTest.class
                .getClassLoader());
        // Payments are rebuilt by Java deserialization, so each entry is a new LabPayment object
        // carrying the sender's field values.
        payment = in.readArrayList(LabPayment.class
                .getClassLoader());

        billId = in.readString();
        testSeqNumber = in.readInt();
    }

    /**
     * Android finds this field by name to rebuild PatientLabTestRef objects from a Parcel.
     * newArray supplies typed arrays for parcelled arrays of them.
     */
    public static final Creator CREATOR
            = new Creator() {
        public PatientLabTestRef createFromParcel(Parcel in) {
            return new PatientLabTestRef(in);
        }

        public PatientLabTestRef[] newArray(int size) {
            return new PatientLabTestRef[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each of the three dates always occupies one long, so the reader finds values at fixed
        // positions. A null lastUpdated, created or patDOB is written as -1.
        if(lastUpdated==null){
            dest.writeLong(-1);
        } else {
            dest.writeLong(lastUpdated.getTime());
        }
        if(created==null){
            dest.writeLong(-1);
        } else {
            dest.writeLong(created.getTime());
        }
        if (patDOB == null)
            dest.writeLong(-1);
        else
            dest.writeLong(patDOB.getTime());

        dest.writeString(patId);
        dest.writeString(patName);
        dest.writeString(patPhone);
        dest.writeString(patGender);
        dest.writeString(patAddress);
        dest.writeString(testName);
        dest.writeString(category);
        dest.writeDouble(cost);
        dest.writeDouble(billCounter);
        dest.writeDouble(totalAmountReceived);
        dest.writeDouble(totalDiscount);
        dest.writeDouble(totalGST);
        dest.writeString(refId);
        dest.writeString(uniqueId);
        dest.writeString(id);
        dest.writeString(labId);
        dest.writeString(labAdminId);
        dest.writeString(docId);
        dest.writeString(hospId);
        dest.writeString(labRemarks);
        dest.writeString(docRemarks);
        // writeList records each entry's type tag with its data. That lets readArrayList restore
        // tests as Parcelables and payment as Serializables without knowing the element type in
        // advance.
        dest.writeList(tests);
        dest.writeList(payment);
        dest.writeString(billId);
        dest.writeInt(testSeqNumber);
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * A payment entry exposing getters only. Its billCounter is an int and its amounts are floats,
     * while the enclosing record keeps billCounter and its totals as doubles. Inside a parcel,
     * these objects, Date included, are carried by Java serialization.
     */
    public static class LabPayment implements java.io.Serializable {
        int billCounter;

        String billId;

        float cost;

        float discount;

        float gst;

        float roundOff;

        float amountOnline;

        Date date;

        public float getCost() {
            return cost;
        }

        public float getGst() {
            return gst;
        }

        public float getDiscount() {
            return discount;
        }

        public float getRoundOff() {
            return roundOff;
        }

        public float getAmountOnline() {
            return amountOnline;
        }

        public int getBillCounter() {
            return billCounter;
        }

        public String getBillId() {
            return billId;
        }

        public Date getDate() {
            return date;
        }
    }
}
