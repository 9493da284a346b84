/*
 * Part of the replacement backend (see Backend.java): the endpoints of hospital billing (general, OPD, IPD) and the ledger.
 * Records live in Backend's tables, so that other parts can read them.
 */
package backend;

class Billing {

    private final Backend b;

    Billing(Backend b) {
        this.b = b;
    }
}
