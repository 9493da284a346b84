/*
 * Shows a modal dialog that reads a count and a unit and turns them into a DrugDuration with a
 * display label and a day count. It passes that DrugDuration, with the state of the save checkbox,
 * to a caller-supplied listener. The Ok handler does all the work: it parses the count, builds a
 * singular or plural label, converts weeks and months to days, then calls back and dismisses.
 * Cancel closes the dialog and calls onCancelled.
 */
package com.alvenix.admin.InPatient.phr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvenix.admin.InPatient.engine.phr.DrugDuration;
import com.alvenix.admin.R;

public class DrugDurationDialog {

    /**
     * One callback per button; alwaysRef carries the checkbox state at the moment Ok is pressed.
     */
    public interface OnDurationAddListener {
        void onDurationAdded(DrugDuration duration, boolean alwaysRef);
        void onCancelled();
    }

    /**
     * action becomes the dialog title; the views are found once here but read only inside the Ok
     * handler, so the listener gets whatever the user last entered.
     */
    public static void show(final Activity activity, final String action, final OnDurationAddListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_duration, null);
        builder.setView(v);

        final EditText editDuration = (EditText) v.findViewById(R.id.duration);
        final Spinner spnUnit = (Spinner) v.findViewById(R.id.durationUnit);
        final CheckBox saveRef = (CheckBox) v.findViewById(R.id.saveSchedule);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = editDuration.getText().toString().trim();
                String unit = (String) spnUnit.getSelectedItem();
                boolean always = saveRef.isChecked();
                // A blank or non-numeric entry leaves val at 0 instead of throwing, so Ok still
                // produces a duration of 0 days.
                int val = 0;
                try {
                    val = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                }

                // singular unit name for a count of one
                String unitFormatted = value + " ";
                // Only a parsed count of exactly 1 drops the trailing s: value "1" with "weeks"
                // gives "1 week", while "2" gives "2 weeks".
                if (val == 1 && unit.endsWith("s"))
                    unitFormatted += unit.substring(0, unit.lastIndexOf("s"));
                else
                    unitFormatted += unit;

                // Weeks are multiplied by 7 and months by 30 (3 months gives 90), "none" and "To
                // Be Continued" leave 0, and any other unit is taken as days.
                int days = 0;
                if (unit.equals("weeks"))
                    days = val * 7;
                else if (unit.equals("months"))
                    days = val * 30;
                 else if (!unit.equals("none") && !unit.equals("To Be Continued")){
                     days=val;
                }


                DrugDuration drugDuration = new DrugDuration();
                drugDuration.setDays(days);
                drugDuration.setName(unitFormatted);

                // The listener is called before the dialog is dismissed.
                listener.onDurationAdded(drugDuration, saveRef.isChecked());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is cancelled first, then the caller is told.
                dialog.cancel();
                listener.onCancelled();
            }
        });

        builder.setTitle(action);
        builder.show();
    }

}
