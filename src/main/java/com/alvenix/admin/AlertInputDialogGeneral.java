package com.alvenix.admin;

import android.app.Activity;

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
        AlertInputDialog.show(activity, null, message, 1, initialText, listener::onItemInput);
    }
}
