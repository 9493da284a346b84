/*
 * Describes a lab test reference, its category and cost, and the list of measured parameters, in a
 * form Android can parcel. writeToParcel and the protected Parcel constructor mirror each other
 * field for field, and CREATOR links the constructor to the framework. The nested LabTest list is
 * flattened and rebuilt with LabTest.CREATOR. Outside of parceling, the fields are filled and read
 * through the accessors.
 */
package com.alvenix.admin.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class LabTestRef implements Parcelable {

    private String refName;

    private String testName;

    private String category;

    private double cost;

    private List<LabTest> tests;

    public LabTestRef() {
    }

    /**
     * Must consume values in the same order writeToParcel produces them: three strings, a double,
     * then the typed list.
     */
    protected LabTestRef(Parcel in) {
        refName = in.readString();
        testName = in.readString();
        category = in.readString();
        // Read as a double to match writeDouble; using readFloat or readInt here would misalign
        // everything after it.
        cost = in.readDouble();
        // Each element is rebuilt by LabTest.CREATOR, and a list written as null reads back as
        // null.
        tests = in.createTypedArrayList(LabTest.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(refName);
        dest.writeString(testName);
        dest.writeString(category);
        dest.writeDouble(cost);
        // Writes a length marker before the elements, or a null marker when tests is null.
        dest.writeTypedList(tests);
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    public static final Creator<LabTestRef> CREATOR = new Creator<LabTestRef>() {
        @Override
        public LabTestRef createFromParcel(Parcel in) {
            return new LabTestRef(in);
        }

        @Override
        public LabTestRef[] newArray(int size) {
            return new LabTestRef[size];
        }
    };

    public String getRefName() {
        return refName;
    }

    public void setRefName(String refName) {
        this.refName = refName;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public List<LabTest> getTests() {
        return tests;
    }

    public void setTests(List<LabTest> tests) {
        this.tests = tests;
    }

    /**
     * One measured parameter of a lab test. Every field, including the value and both range ends,
     * is a String, and all eight are parcelled in declaration order.
     */
    public static class LabTest implements Parcelable {

        private String param;

        private String unit;

        private String value;

        /**
         * The range ends are text, so any numeric comparison with value needs parsing first, and
         * either end may be null.
         */
        private String rangeMin;

        private String rangeMax;

        private String remarks;

        private String subHeader;

        private String additionalRangeInfo;

        public LabTest() {
        }

        /**
         * The order matches writeToParcel exactly, so a new field must be added at the same
         * position in both.
         */
        protected LabTest(Parcel in) {
            param = in.readString();
            unit = in.readString();
            value = in.readString();
            rangeMin = in.readString();
            rangeMax = in.readString();
            remarks = in.readString();
            subHeader = in.readString();
            additionalRangeInfo = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(param);
            dest.writeString(unit);
            dest.writeString(value);
            dest.writeString(rangeMin);
            dest.writeString(rangeMax);
            dest.writeString(remarks);
            dest.writeString(subHeader);
            dest.writeString(additionalRangeInfo);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Used by createTypedArrayList in the outer class to rebuild each element.
         */
        public static final Creator<LabTest> CREATOR = new Creator<LabTest>() {
            @Override
            public LabTest createFromParcel(Parcel in) {
                return new LabTest(in);
            }

            @Override
            public LabTest[] newArray(int size) {
                return new LabTest[size];
            }
        };

        public String getParam() {
            return param;
        }

        public void setParam(String param) {
            this.param = param;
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

        public String getRangeMin() {
            return rangeMin;
        }

        public void setRangeMin(String rangeMin) {
            this.rangeMin = rangeMin;
        }

        public String getRangeMax() {
            return rangeMax;
        }

        public void setRangeMax(String rangeMax) {
            this.rangeMax = rangeMax;
        }

        public String getRemarks() {
            return remarks;
        }

        public String getSubHeader() {
            return subHeader;
        }

        public void setSubHeader(String subHeader) {
            this.subHeader = subHeader;
        }

        public String getAdditionalRangeInfo() {
            return additionalRangeInfo;
        }
    }
}
