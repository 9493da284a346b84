/*
 * Read-only statistics reply with four int counts (consulted, reviewed, booked, available) and a
 * nested month and year. Nothing here assigns them, so an absent count stays 0 and a missing data
 * object stays null.
 */
package com.alvenix.admin.engine.json;

public class DoctorConsultStatsResponse {

    private Data data;

    private int consulted;

    private int reviewed;

    private int booked;

    private int available;

    public Data getData() {
        return data;
    }

    public int getConsulted() {
        return consulted;
    }

    public int getReviewed() {
        return reviewed;
    }

    public int getBooked() {
        return booked;
    }

    public int getAvailable() {
        return available;
    }

    public static class Data {

        private int month;

        private int year;

        public int getMonth() {
            return month;
        }

        public int getYear() {
            return year;
        }
    }
}
