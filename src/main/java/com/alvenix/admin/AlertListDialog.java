/*
 * Shows the adapter's strings as a single-choice list; a tap closes the dialog and passes the
 * tapped string on.
 */
package com.alvenix.admin;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

/**
 * Pick-list dialog. The chosen item's text is handed to the listener; CANCEL calls nothing.
 */
public class AlertListDialog {
    public interface OnItemSelectListener {
        void onItemSelected(String item);
    }

    public static void show(Activity activity, String title, final ArrayAdapter<String> adapter,
            final OnItemSelectListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        // -1 leaves no row preselected.
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissed before the listener runs, so a listener that opens another dialog does
                // so once this one is closing.
                dialog.dismiss();
                listener.onItemSelected(adapter.getItem(which));
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
