/*
 * Holds one prescription line: a drug name, a unit, a day count and a nested Schedule of four dose
 * strings. Both classes implement Parcelable, so they can be passed in an Android Parcel. Each
 * Parcel constructor reads the fields in the same order its writeToParcel writes them, and each
 * CREATOR rebuilds instances from a Parcel.
 */
package com.alvenix.admin.InPatient.engine.phr;

import android.os.Parcel;
import android.os.Parcelable;

public class Prescription implements Parcelable {
    String mDrug;
    String mUnit;
    int mDays;
    /**
     * Left null by the no-argument constructor; writeParcelable and readParcelable carry a null
     * across unchanged.
     */
    Schedule mSchdule;

    public String getDrug() {
        return mDrug;
    }

    public void setDrug(String mDrug) {
        this.mDrug = mDrug;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String mUnit) {
        this.mUnit = mUnit;
    }

    public int getDays() {
        return mDays;
    }

    public void setDays(int mDays) {
        this.mDays = mDays;
    }

    public Schedule getSchedule() {
        return mSchdule;
    }

    public void setSchdule(Schedule mSchdule) {
        this.mSchdule = mSchdule;
    }

    public Prescription(){

    }
    /**
     * Reads string, string, int, parcelable, in the order writeToParcel writes them; changing one
     * side alone misreads every later field.
     */
    public Prescription(Parcel in) {
        mDrug = in.readString();
        mUnit = in.readString();
        mDays = in.readInt();
        // Schedule's class loader is passed so the nested parcelable class can be found while
        // unmarshalling.
        mSchdule = in.readParcelable(Schedule.class.getClassLoader());
    }



    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDrug);
        dest.writeString(mUnit);
        dest.writeInt(mDays);
        dest.writeParcelable(mSchdule, flags);
    }

    @Override
    public int describeContents() {
        // Zero because neither class writes file descriptors into the parcel.
        return 0;
    }

    public static final Creator<Prescription> CREATOR = new Creator<Prescription>() {
        @Override
        public Prescription createFromParcel(Parcel in) {
            return new Prescription(in);
        }

        @Override
        public Prescription[] newArray(int size) {
            return new Prescription[size];
        }
    };

    /**
     * Four dose slots, one for each part of the day, kept as strings.
     */
    public static class Schedule implements Parcelable{
        String morning;
        String afternoon;
        String evening;
        String night;

        public Schedule(String mor, String aft, String eve, String night){
            morning = mor;
            afternoon = aft;
            evening = eve;
            this.night = night;
        }


        /**
         * Joins the four slots and puts "0" for an empty one; for example "1", "", "1", "" gives
         * "1010". Every slot must be non-null, which Schedule() does not ensure.
         */
        @Override
        public String toString() {
            String out = "";
            out += morning.length()>0 ? morning : "0";
            out += afternoon.length()>0 ? afternoon : "0";
            out += evening.length()>0 ? evening : "0";
            out += night.length()>0 ? night : "0";
            return out;
        }

        public Schedule(){

        }
        /**
         * Reads morning, afternoon, evening, night, in the order writeToParcel writes them.
         */
        public Schedule(Parcel in) {
            morning = in.readString();
            afternoon = in.readString();
            evening = in.readString();
            night = in.readString();
        }



        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(morning);
            dest.writeString(afternoon);
            dest.writeString(evening);
            dest.writeString(night);

        }

        @Override
        public int describeContents() {
            return 0;
        }

        public  static final Parcelable.Creator<Schedule> CREATOR = new Parcelable.Creator<Schedule>() {
            @Override
            public Schedule createFromParcel(Parcel in) {
                return new Schedule(in);
            }

            @Override
            public Schedule[] newArray(int size) {
                return new Schedule[size];
            }
        };
    }
}
