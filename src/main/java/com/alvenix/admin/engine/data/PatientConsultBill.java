/*
 * Read-only bill line for one patient's consultation: a doctor name, a patient id and name, and
 * three float fees. Nothing here assigns the fields, so they stay null or 0 unless reflection
 * fills them.
 */
package com.alvenix.admin.engine.data;

public class PatientConsultBill {

    private String docName;

    private String patId;

    private String patName;

    private float consFeesApp;

    private float regFees;

    private float consFees;

    public String getDocName() {
        return docName;
    }

    public String getPatId() {
        return patId;
    }

    public String getPatName() {
        return patName;
    }

    public float getConsFeesApp() {
        return consFeesApp;
    }

    public float getRegFees() {
        return regFees;
    }

    public float getConsFees() {
        return consFees;
    }
}
