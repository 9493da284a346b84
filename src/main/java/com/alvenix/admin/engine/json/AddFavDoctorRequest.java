/*
 * Write-only request of ten strings about a patient, a doctor and a hospital, including the
 * patient's id at that hospital. It has setters only, so its values can be read back only through
 * reflection, as a JSON serializer does.
 */
package com.alvenix.admin.engine.json;

public class AddFavDoctorRequest {

    private String patId;

    private String docId;

    private String docName;

    /**
     * Fees and rating are strings, so the caller formats them, and nothing here checks that they
     * are numeric.
     */
    private String docFees;

    private String docRating;

    private String docSpeciality;

    private String hospPatId;

    private String hospId;

    private String hospName;

    private String hospPlace;

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public void setDocFees(String docFees) {
        this.docFees = docFees;
    }

    public void setDocRating(String docRating) {
        this.docRating = docRating;
    }

    public void setDocSpeciality(String docSpeciality) {
        this.docSpeciality = docSpeciality;
    }

    public void setHospPatId(String hospPatId) {
        this.hospPatId = hospPatId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public void setHospName(String hospName) {
        this.hospName = hospName;
    }

    public void setHospPlace(String hospPlace) {
        this.hospPlace = hospPlace;
    }
}
