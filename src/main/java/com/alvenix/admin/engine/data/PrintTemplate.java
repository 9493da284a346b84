/*
 * A template string kept under a doctor id, a hospital id and a template type, with a description.
 * Every field has a plain getter and setter that accept any value, null included.
 */
package com.alvenix.admin.engine.data;

public class PrintTemplate {

    private String docId;

    private String hospId;

    private String tempType;

    private String description;

    /**
     * The template is held as a single String and is never parsed or checked here.
     */
    private String template;

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getHospId() {
        return hospId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public String getTempType() {
        return tempType;
    }

    public void setTempType(String tempType) {
        this.tempType = tempType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
