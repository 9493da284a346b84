/*
 * Holds a frequency's id, name, daily and total counts and drug type, and moves them through an
 * Android Parcel: writeToParcel writes the five values, and CREATOR rebuilds an object by passing
 * the Parcel to the Parcel constructor. Both sides depend on the same sequence of two strings, two
 * floats and one string.
 */
package com.alvenix.admin.InPatient.engine.phr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Gson model of a drug frequency template, for example name "1-0-1" with dailyCount 2.
 * Parcelable because DrugSyncService receives it as an Intent extra.
 */
public class DrugFrequency implements Parcelable {

    String id;

    String name;

    float dailyCount;

    float totalCount;

    String drugType;

    public DrugFrequency() {
    }

    /**
     * Must mirror writeToParcel: string, string, float, float, string. A Parcel is read by
     * position, not by name, so reading a float where a string was written corrupts every field
     * after it.
     */
    public DrugFrequency(Parcel parcel) {
        id = parcel.readString();
        name = parcel.readString();
        dailyCount = parcel.readFloat();
        totalCount = parcel.readFloat();
        drugType = parcel.readString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getDailyCount() {
        return dailyCount;
    }

    public float getTotalCount() {
        return totalCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDailyCount(float dailyCount) {
        this.dailyCount = dailyCount;
    }

    public void setTotalCount(float totalCount) {
        this.totalCount = totalCount;
    }

    public void setDrugType(String drugType) {
        this.drugType = drugType;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeFloat(dailyCount);
        parcel.writeFloat(totalCount);
        parcel.writeString(drugType);
    }

    /**
     * Zero means the parceled object holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DrugFrequency> CREATOR
            = new Parcelable.Creator<DrugFrequency>() {
        public DrugFrequency createFromParcel(Parcel in) {
            return new DrugFrequency(in);
        }

        public DrugFrequency[] newArray(int size) {
            return new DrugFrequency[size];
        }
    };
}
