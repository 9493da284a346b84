/*
 * Bundles the result of a patient registration: the current Patient record, a count of dirty
 * entries and the sync time as a String. None of the fields carries a Gson annotation, so by
 * default their JSON keys match the field names.
 */
package com.alvenix.admin.engine.json;

import com.alvenix.admin.engine.data.Patient;

public class PatientRegisterResponse {
    private Patient current;
    private long dirtyCount;
    private String syncTime;

    public Patient getCurrent() {
        return current;
    }

    public void setCurrent(Patient current) {
        this.current = current;
    }

    public String getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(String syncTime) {
        this.syncTime = syncTime;
    }

    public void setDirtyCount(long dirtyCount) {
        this.dirtyCount = dirtyCount;
    }

    public long getDirtyCount() {
        return dirtyCount;
    }
}
