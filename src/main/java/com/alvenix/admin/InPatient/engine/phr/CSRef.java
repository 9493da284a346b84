package com.alvenix.admin.InPatient.engine.phr;

/**
 * Gson model of one case-sheet template: an observation text cs filed under a category.
 */
public class CSRef {

    String _id;

    String category;

    String cs;

    public CSRef() {
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCs() {
        return cs;
    }

    public void setCs(String cs) {
        this.cs = cs;
    }
}
