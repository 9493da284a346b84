package com.alvenix.admin;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Text input dialog with a question shown above the field. OK hands the entered text to the
 * listener; CANCEL calls nothing.
 */
public class AlertInputDialogGeneral {
    public interface OnInputListener {
        void onItemInput(String text);
    }

    public static void show(Activity activity, String message, OnInputListener listener) {
        show(activity, message, null, listener);
    }

    public static void show(Activity activity, String message, String initialText,
            final OnInputListener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_input_text, null);
        final EditText input = (EditText) view.findViewById(R.id.dialogInput);
        if (initialText != null) {
            input.setText(initialText);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setView(view);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onItemInput(input.getText().toString());
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
