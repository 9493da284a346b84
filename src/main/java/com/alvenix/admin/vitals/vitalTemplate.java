/*
 * Plain holder of one vital sign's name, value, unit and description, all strings, with unchecked
 * getters and setters.
 */
package com.alvenix.admin.vitals;

public class vitalTemplate {

    private String vitalName;

    /**
     * The value is a String, so numbers arrive unparsed and any text is accepted.
     */
    private String vitalValue;

    private String vitalUnit;

    private String vitalDescription;

    public String getVitalName() {
        return vitalName;
    }

    public void setVitalName(String vitalName) {
        this.vitalName = vitalName;
    }

    public String getVitalValue() {
        return vitalValue;
    }

    public void setVitalValue(String vitalValue) {
        this.vitalValue = vitalValue;
    }

    public String getVitalUnit() {
        return vitalUnit;
    }

    public void setVitalUnit(String vitalUnit) {
        this.vitalUnit = vitalUnit;
    }

    public String getVitalDescription() {
        return vitalDescription;
    }

    public void setVitalDescription(String vitalDescription) {
        this.vitalDescription = vitalDescription;
    }
}
