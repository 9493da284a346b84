/*
 * Shows a blocking confirmation alert with a caller-given title and message and reports the choice
 * to a listener. "I AGREE" calls onConfirmed, while "NO" cancels the dialog and then calls
 * onCancell. The cancellable flag is passed straight to setCancelable.
 */
package com.alvenix.admin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class TermsAndConditionDialog {
    /**
     * onCancell has an empty default, so callers may implement only onConfirmed, and with a single
     * abstract method a lambda can serve as the listener.
     */
    public interface OnConfirmationListener {
        void onConfirmed();
        default void onCancell() {}
    };

    /**
     * listener must be non-null; it is dereferenced only when a button is pressed, so a null one
     * fails at that point rather than here.
     */
    public static void show(Context context, String title, String message, boolean cancellable, OnConfirmationListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancellable);

        builder.setPositiveButton("I AGREE",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // AlertDialog dismisses itself after a button click, so the positive path
                        // needs no explicit dismiss.
                        listener.onConfirmed();
                    }
                });
        builder.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // When cancellable, pressing Back or touching outside dismisses the dialog without calling
                        // either listener method; only the buttons do.
                        dialog.cancel();
                        listener.onCancell();
                    }
                });
        builder.show();
    }
}
