/*
 * Builds and shows a titled AlertDialog whose buttons report to the listener; show never calls
 * onConfirmedAll.
 */
package com.alvenix.admin;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * OK/CANCEL confirmation. OK calls onConfirmed, CANCEL calls onCancell.
 */
public class ConfirmDialog {
    public interface OnConfirmationListener {
        void onConfirmed();
        void onConfirmedAll();
        /**
         * A default body, so listeners that ignore CANCEL implement only the other two methods.
         */
        default void onCancell() {}
    }

    public static void show(Context context, String title, String message, boolean cancellable,
            final OnConfirmationListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // When true, Back or a tap outside closes the dialog and calls no listener method, since
        // no cancel listener is set.
        builder.setCancelable(cancellable);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirmed();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancell();
            }
        });
        builder.show();
    }
}
