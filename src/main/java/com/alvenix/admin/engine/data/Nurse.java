/*
 * Describes a nurse account: identity, contact and location, last update time, admin permissions,
 * the hospitals the nurse belongs to and a list of doctors. Each Doc carries an accessTo list of
 * AccessTo entries, and each entry names one hospital by id. Most fields are read-only here; only
 * location and permissions have setters.
 */
package com.alvenix.admin.engine.data;

import com.alvenix.admin.PermissionSettings.AdminPermissions;

import java.util.Date;
import java.util.List;

public class Nurse {

    private String nurId;

    private String name;

    private String user;

    private String phone;

    private String location;

    private Date lastUpdated;

    private AdminPermissions permissions;

    /**
     * There is no initializer, so hospitals and docs are null until they are filled from outside
     * this class.
     */
    private List<Hospital> hospitals;

    private List<Doc> docs;

    public String getNurId() {
        return nurId;
    }

    public String getName() {
        return name;
    }

    public String getUser() {
        return user;
    }

    public String getPhone() {
        return phone;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public AdminPermissions getPermissions() {
        return permissions;
    }

    public void setPermissions(AdminPermissions permissions) {
        this.permissions = permissions;
    }

    public List<Hospital> getHospitals() {
        return hospitals;
    }

    public List<Doc> getDocs() {
        return docs;
    }

    public static class Doc {

        private String docId;

        private String name;

        private List<AccessTo> accessTo;

        public String getDocId() {
            return docId;
        }

        public String getName() {
            return name;
        }

        public List<AccessTo> getAccessTo() {
            return accessTo;
        }
    }

    /**
     * Holds a single hospital id string for each entry of a doctor's accessTo list.
     */
    public static class AccessTo {

        private String hospId;

        public String getHospId() {
            return hospId;
        }
    }
}
