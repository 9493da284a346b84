/*
 * Pairs one appointment slot with its appointment so a billing list row can show patient and
 * doctor fields together.
 */
package com.alvenix.admin.billing;

import com.alvenix.admin.engine.data.DoctorAppointment;

public class BillingData  {
    private DoctorAppointment.Slot slot;
    private DoctorAppointment appo;

    public void setSlot(DoctorAppointment.Slot slot) {
        this.slot = slot;
    }

    public DoctorAppointment.Slot getSlot() {
        return slot;
    }

    public void setAppo(DoctorAppointment appo) {
        this.appo = appo;
    }

    public DoctorAppointment getAppo() {
        return appo;
    }
}
