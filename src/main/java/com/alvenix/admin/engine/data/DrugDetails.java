/*
 * Describes one drug entry and its dosing schedules so they can be passed between Android
 * components as a Parcel. Writing goes through writeToParcel and reading goes through the
 * protected Parcel constructor, which CREATOR calls. Both walk the same fields in the same order,
 * and the nested Schedule list is flattened and rebuilt with Schedule's own CREATOR. Plain setters
 * and getters fill and read the fields outside of parceling.
 */
package com.alvenix.admin.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DrugDetails implements Parcelable {

    private String name;

    private String drugType;

    private String remarks;

    private List<Schedule> schedule;

    public DrugDetails() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side without
     * the other shifts every later value into the wrong field.
     */
    protected DrugDetails(Parcel in) {
        name = in.readString();
        drugType = in.readString();
        remarks = in.readString();
        // Rebuilds each Schedule through Schedule.CREATOR; a list written as null comes back as
        // null rather than empty.
        schedule = in.createTypedArrayList(Schedule.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(drugType);
        dest.writeString(remarks);
        dest.writeTypedList(schedule);
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    /**
     * The Parcelable machinery and createTypedArrayList look up this static CREATOR to rebuild
     * single instances and arrays.
     */
    public static final Creator<DrugDetails> CREATOR = new Creator<DrugDetails>() {
        @Override
        public DrugDetails createFromParcel(Parcel in) {
            return new DrugDetails(in);
        }

        @Override
        public DrugDetails[] newArray(int size) {
            return new DrugDetails[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDrugType() {
        return drugType;
    }

    public void setDrugType(String drugType) {
        this.drugType = drugType;
    }

    public String getRemarks() {
        return remarks;
    }

    public List<Schedule> getSchedule() {
        return schedule;
    }

    public void setSchedule(List<Schedule> schedule) {
        this.schedule = schedule;
    }

    /**
     * One dosing schedule within a drug entry, parcelled as three strings followed by three ints.
     */
    public static class Schedule implements Parcelable {

        private String duration;

        private String frequency;

        private String guide;

        private int dailyCount;

        private int days;

        /**
         * Stored as given; nothing here computes it from dailyCount and days, so a setter call on
         * one of them leaves the others unchanged.
         */
        private int totalCount;

        public Schedule() {
        }

        /**
         * Same order as writeToParcel below: the strings first, then dailyCount, days and
         * totalCount.
         */
        protected Schedule(Parcel in) {
            duration = in.readString();
            frequency = in.readString();
            guide = in.readString();
            dailyCount = in.readInt();
            days = in.readInt();
            totalCount = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(duration);
            dest.writeString(frequency);
            dest.writeString(guide);
            dest.writeInt(dailyCount);
            dest.writeInt(days);
            dest.writeInt(totalCount);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Schedule> CREATOR = new Creator<Schedule>() {
            @Override
            public Schedule createFromParcel(Parcel in) {
                return new Schedule(in);
            }

            @Override
            public Schedule[] newArray(int size) {
                return new Schedule[size];
            }
        };

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public String getFrequency() {
            return frequency;
        }

        public void setFrequency(String frequency) {
            this.frequency = frequency;
        }

        public String getGuide() {
            return guide;
        }

        public void setGuide(String guide) {
            this.guide = guide;
        }

        public int getDailyCount() {
            return dailyCount;
        }

        public void setDailyCount(int dailyCount) {
            this.dailyCount = dailyCount;
        }

        public int getDays() {
            return days;
        }

        public void setDays(int days) {
            this.days = days;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }
    }
}
