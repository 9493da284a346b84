/*
 * Callback asking a listener to reload data for one position.
 */
package com.alvenix.admin;

public interface RefreshListener {
    void refreshData(int position);
}
