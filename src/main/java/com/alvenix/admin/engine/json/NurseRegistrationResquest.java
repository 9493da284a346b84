/*
 * Write-only request of eight strings: name, password, user, phone, location, and the hospital's
 * id, name and place. It has setters only, so the values leave the object only through reflection,
 * and nothing here checks or trims them.
 */
package com.alvenix.admin.engine.json;

public class NurseRegistrationResquest {

    private String name;

    private String password;

    private String user;

    private String phone;

    private String location;

    private String hospId;

    private String hospName;

    private String hospPlace;

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setLocation(String location) {
        this.location = location;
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
