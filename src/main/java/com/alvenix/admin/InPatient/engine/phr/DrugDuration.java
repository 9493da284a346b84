/*
 * Holds a duration's id, name and day count and moves them through an Android Parcel:
 * writeToParcel writes the three fields, and CREATOR rebuilds an object by passing the Parcel to
 * the Parcel constructor, which reads them back in the same order.
 */
package com.alvenix.admin.InPatient.engine.phr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Gson model of a drug duration template, for example name "2 weeks" with days 14. Parcelable
 * because DrugSyncService receives it as an Intent extra.
 */
public class DrugDuration implements Parcelable {

    String id;

    String name;

    int days;

    public DrugDuration() {
    }

    /**
     * Reads id, name and days in exactly the order writeToParcel writes them; changing the order
     * on one side but not the other shifts each later value into the wrong field.
     */
    public DrugDuration(Parcel parcel) {
        id = parcel.readString();
        name = parcel.readString();
        days = parcel.readInt();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDays() {
        return days;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDays(int days) {
        this.days = days;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeInt(days);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DrugDuration> CREATOR
            = new Parcelable.Creator<DrugDuration>() {
        public DrugDuration createFromParcel(Parcel in) {
            return new DrugDuration(in);
        }

        public DrugDuration[] newArray(int size) {
            return new DrugDuration[size];
        }
    };
}
