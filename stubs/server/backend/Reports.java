/*
 * Part of the replacement backend (see Backend.java): the endpoints of the report screen: billing, ledger, OPD, event and summary reports.
 * Records live in Backend's tables, so that other parts can read them.
 */
package backend;

class Reports {

    private final Backend b;

    Reports(Backend b) {
        this.b = b;
    }
}
