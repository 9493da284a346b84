/*
 * Part of the replacement backend (see Backend.java): the endpoints of in-patients: admissions, rooms, services, staff, insurance, wards, case sheets, drugs, vitals, PHR, discharge.
 * Records live in Backend's tables, so that other parts can read them.
 */
package backend;

class InPatient {

    private final Backend b;

    InPatient(Backend b) {
        this.b = b;
    }
}
