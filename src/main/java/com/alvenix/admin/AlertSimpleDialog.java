/*
 * Shows a title and a message that the user closes with OK.
 */
package com.alvenix.admin;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Message dialog with a single OK button.
 */
public class AlertSimpleDialog {

    public static void show(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only closes the dialog; the caller gets no callback, and show returns without
                // waiting for the press.
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
