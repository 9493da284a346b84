/*
 * Record with an id, a data type, a user id and a generic field. The id has a getter but no
 * setter, and userId has a setter but no getter.
 */
package com.alvenix.admin.engine.data;

public class CommonData {

    private String _id;

    private String datatype;

    private String userId;

    private String generic1;

    public String get_id() {
        return _id;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGeneric1() {
        return generic1;
    }

    public void setGeneric1(String generic1) {
        this.generic1 = generic1;
    }
}
