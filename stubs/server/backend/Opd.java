/*
 * Part of the replacement backend (see Backend.java): the endpoints of OPD: doctors, patients, registration, booking, profile, credit, calendar, admin screen.
 * Records live in Backend's tables, so that other parts can read them.
 */
package backend;

class Opd {

    private final Backend b;

    Opd(Backend b) {
        this.b = b;
    }
}
