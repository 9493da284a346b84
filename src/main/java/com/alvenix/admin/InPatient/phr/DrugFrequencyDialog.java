/*
 * Shows a modal dialog that collects a frequency name plus daily and total counts and returns them
 * to a listener as a DrugFrequency whose drug type is "tablet". Through optionalRef the caller
 * decides whether the user may choose to save it as a reference. When optionalRef is false, the
 * checkbox is forced on and hidden, so the listener receives true. The Ok handler calls back only
 * when the name is non-empty. Cancel closes the dialog and calls onCancelled.
 */
package com.alvenix.admin.InPatient.phr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alvenix.admin.InPatient.engine.phr.DrugFrequency;
import com.alvenix.admin.R;

public class DrugFrequencyDialog {
    public static interface OnFrequencyAddListener {
        void onFrequencyAdd(DrugFrequency frequency, boolean isAlways);
        void onCancelled();
    }

    public static void show(final Activity activity, final String action, boolean optionalRef, final OnFrequencyAddListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_schedule, null);
        builder.setView(v);

        final EditText editFreq = (EditText) v.findViewById(R.id.schedule);
        final EditText editDailyCount = (EditText) v.findViewById(R.id.dailyCount);
        final EditText editTotalCount = (EditText) v.findViewById(R.id.totalCount);
        final CheckBox saveRef = (CheckBox) v.findViewById(R.id.saveSchedule);
        // The checkbox is hidden but still checked, and the Ok handler reads isChecked, so a
        // non-optional reference is reported as saved.
        if (!optionalRef) {
            saveRef.setChecked(true);
            saveRef.setVisibility(View.GONE);
        }

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = editFreq.getText().toString().trim();
                // The counts are floats so that values like 0.5 parse; blank or invalid text
                // leaves the count at 0.
                float dailyCount = 0;
                try {
                    String dailyVal = editDailyCount.getText().toString().trim();
                    dailyCount = Float.parseFloat(dailyVal);
                } catch (NumberFormatException e) {
                }

                float totalCount = 0;
                try {
                    String totalVal = editTotalCount.getText().toString().trim();
                    totalCount = Float.parseFloat(totalVal);
                } catch (NumberFormatException e) {
                }

                boolean alwaysRef = saveRef.isChecked();
                // With an empty name neither onFrequencyAdd nor onCancelled is called for that
                // press.
                if (!value.isEmpty()) {
                    DrugFrequency frequency = new DrugFrequency();
                    frequency.setDailyCount(dailyCount);
                    frequency.setTotalCount(totalCount);
                    frequency.setName(value);
                    // The drug type is fixed to "tablet" whatever the user entered.
                    frequency.setDrugType("tablet");

                    listener.onFrequencyAdd(frequency, alwaysRef);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                listener.onCancelled();
            }
        });

        builder.setTitle(action);
        builder.show();
    }
}
