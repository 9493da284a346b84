/*
 * Holds a hospital credit and a patient credit as floats, exposed only through getters.
 */
package com.alvenix.admin.engine.data;

public class HospPatCredit {

    private float hospCredit;

    private float patCredit;

    public float getHospCredit() {
        return hospCredit;
    }

    public float getPatCredit() {
        return patCredit;
    }
}
