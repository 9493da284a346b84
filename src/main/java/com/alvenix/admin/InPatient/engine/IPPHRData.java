/*
 * Carries one admission's clinical record as two lists, the written entries and the timed sets of
 * vitals, which Gson fills from server JSON. IPPatientDb stores the whole object as one JSON row
 * keyed by the admission's record id and rebuilds it on read. Fields absent from that JSON
 * therefore come back null, or false for the flag.
 */
package com.alvenix.admin.InPatient.engine;

import com.alvenix.admin.engine.data.DrugDetails;

import java.util.Date;
import java.util.List;

/**
 * Gson model of an admission's PHR: the clinical entries and the recorded vitals.
 */
public class IPPHRData {

    /**
     * Null, not empty, when the JSON has no phrs key, so iterating it needs a null check; the same
     * holds for vitals.
     */
    List<IPPHR> phrs;

    List<IPVitals> vitals;

    public List<IPPHR> getPhrs() {
        return phrs;
    }

    public List<IPVitals> getVitals() {
        return vitals;
    }

    /**
     * One PHR entry: observations and drugs written at etime by staffID. A discharge summary is
     * an entry with dischargeSummary set.
     */
    public static class IPPHR {

        Date etime;

        /**
         * Primitive, so an entry whose JSON lacks this key reads as false, an ordinary entry.
         */
        boolean dischargeSummary;

        String staffID;

        String observations;

        List<DrugDetails> drugs;

        public Date getEtime() {
            return etime;
        }

        public void setEtime(Date etime) {
            this.etime = etime;
        }

        public boolean isDischargeSummary() {
            return dischargeSummary;
        }

        public void setDischargeSummary(boolean dischargeSummary) {
            this.dischargeSummary = dischargeSummary;
        }

        public String getStaffID() {
            return staffID;
        }

        public void setStaffID(String staffID) {
            this.staffID = staffID;
        }

        public String getObservations() {
            return observations;
        }

        public void setObservations(String observations) {
            this.observations = observations;
        }

        public List<DrugDetails> getDrugs() {
            return drugs;
        }

        public void setDrugs(List<DrugDetails> drugs) {
            this.drugs = drugs;
        }
    }

    /**
     * One set of vitals taken at etime.
     */
    public static class IPVitals {

        Date etime;

        /**
         * Several name/value readings taken together share the one etime of this set.
         */
        List<IPVital> vital;

        public IPVitals() {
        }

        public Date getEtime() {
            return etime;
        }

        public void setEtime(Date etime) {
            this.etime = etime;
        }

        public List<IPVital> getVital() {
            return vital;
        }

        public void setVital(List<IPVital> vital) {
            this.vital = vital;
        }
    }

    public static class IPVital {

        /**
         * Name and value are both kept as text, so readings stay exactly as the server wrote them,
         * and comparing them as numbers needs parsing first.
         */
        String name;

        String value;

        public IPVital() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
