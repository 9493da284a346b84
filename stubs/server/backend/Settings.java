/*
 * Part of the replacement backend (see Backend.java): the endpoints of settings, staff and permissions, print templates, medical reports, the super user.
 * Records live in Backend's tables, so that other parts can read them.
 */
package backend;

class Settings {

    private final Backend b;

    Settings(Backend b) {
        this.b = b;
    }
}
