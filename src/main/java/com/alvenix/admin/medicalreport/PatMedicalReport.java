/*
 * Report record of a title and report text for a patient, tagged with hospital and doctor ids and
 * carrying an _id.
 */
package com.alvenix.admin.medicalreport;

public class PatMedicalReport {

    /**
     * _id has only a getter, while hospId and docId have only setters, so this class writes those
     * two but never reads them back.
     */
    private String _id;

    private String hospId;

    private String docId;

    private String patId;

    private String title;

    private String report;

    public String get_id() {
        return _id;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }
}
