/*
 * Part of the replacement backend (see Backend.java): the endpoints of the pharmacy: data sync, suppliers, medicines, stock, prescriptions, sale bills, its reports.
 * Records live in Backend's tables, so that other parts can read them.
 */
package backend;

class Pharmacy {

    private final Backend b;

    Pharmacy(Backend b) {
        this.b = b;
    }
}
