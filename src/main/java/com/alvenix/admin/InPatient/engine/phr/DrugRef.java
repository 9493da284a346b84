/*
 * Holds one drug reference record: an id, a name and its list of DrugDetails. Gson fills it from
 * the JSON keys "_id", "refName" and "drugs", and Android can flatten it into a Parcel so it
 * travels as an intent extra, as DrugSyncService reads it under DRUG_DETAILS. The Parcel
 * constructor and writeToParcel must stay in step.
 */
package com.alvenix.admin.InPatient.engine.phr;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvenix.admin.engine.data.DrugDetails;

import java.util.ArrayList;
import java.util.List;

public class DrugRef implements Parcelable {
    @SerializedName("_id")
    @Expose
    private String drugRefId;
    @SerializedName("drugs")
    @Expose
    private List<DrugDetails> drugs = new ArrayList<DrugDetails>();
    @SerializedName("refName")
    @Expose
    private String refName;

    public DrugRef() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: id, name, then the list;
     * reordering either side shifts every value.
     */
    public DrugRef(Parcel parcel) {
        drugRefId = parcel.readString();
        refName = parcel.readString();
        // Elements are rebuilt with the DrugDetails class loader, and the result replaces the
        // default empty list.
        drugs = parcel.readArrayList(DrugDetails.class.getClassLoader());
    }

    public String getDrugRefId() {
        return drugRefId;
    }

    public void setDrugRefId(String drugRefId) {
        this.drugRefId = drugRefId;
    }

    public String getRefName() {
        return refName;
    }

    public void setRefName(String refName) {
        this.refName = refName;
    }

    public List<DrugDetails> getDrugs() {
        return drugs;
    }

    public void setDrugs(List<DrugDetails> drugs) {
        this.drugs = drugs;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(drugRefId);
        parcel.writeString(refName);
        parcel.writeList(drugs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public DrugRef createFromParcel(Parcel in) {
            return new DrugRef(in);
        }

        public DrugRef[] newArray(int size) {
            return new DrugRef[size];
        }
    };
}
