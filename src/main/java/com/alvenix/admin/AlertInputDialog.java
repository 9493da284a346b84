/*
 * Builds an AlertDialog around an inflated one-field layout: the field's keyboard is set from
 * inputType and the field is optionally prefilled. The dialog gets a title, an optional message
 * and OK/CANCEL buttons. The two public overloads pass null for what they omit and end in the
 * package-level one.
 */
package com.alvenix.admin;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * One-field input dialog. inputType 0 takes a number, any other value takes text. OK hands the
 * entered text to the listener; CANCEL calls nothing.
 */
public class AlertInputDialog {
    public interface OnInputListener {
        void onItemInput(String input);
    }

    public static void show(Activity activity, String title, int inputType, OnInputListener listener) {
        show(activity, title, inputType, null, listener);
    }

    public static void show(Activity activity, String title, int inputType, String initialText,
            OnInputListener listener) {
        show(activity, title, null, inputType, initialText, listener);
    }

    /** With a message, a question shown above the field. */
    static void show(Activity activity, String title, String message, int inputType, String initialText,
            final OnInputListener listener) {
        // Inflated without a parent, since the dialog becomes its container through setView.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_input_text, null);
        final EditText input = (EditText) view.findViewById(R.id.dialogInput);
        if (inputType == 0) {
            // Digits plus a decimal point and a minus sign, so a value such as -12.5 can be typed.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // Null leaves the field empty.
        if (initialText != null) {
            input.setText(initialText);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setView(view);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The raw text goes to the listener unchecked, so it may be empty or, in number
                // mode, be something like a lone minus sign that does not parse.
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
