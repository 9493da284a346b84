/*
 * Callback asking an implementer to reload all of its data.
 */
package com.alvenix.admin;

public interface Refreshable {
    void refreshData();
}
