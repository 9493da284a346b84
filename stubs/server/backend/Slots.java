/*
 * Part of the replacement backend (see Backend.java): the endpoints of OPD: a day's appointment slots, consultation billing, tokens, consultation statistics.
 * Records live in Backend's tables, so that other parts can read them.
 */
package backend;

class Slots {

    private final Backend b;

    Slots(Backend b) {
        this.b = b;
    }
}
