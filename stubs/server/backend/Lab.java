/*
 * Part of the replacement backend (see Backend.java): the endpoints of the lab system: tests, results, reports, payments, templates.
 * Records live in Backend's tables, so that other parts can read them.
 */
package backend;

class Lab {

    private final Backend b;

    Lab(Backend b) {
        this.b = b;
    }
}
