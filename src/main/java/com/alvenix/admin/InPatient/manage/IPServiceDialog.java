/*
 * Asks for a service type and cost in a dialog; on Ok it passes a new IPService to the listener,
 * and on Cancel it calls onCancelled.
 */
package com.alvenix.admin.InPatient.manage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.R;

public class IPServiceDialog {

    public static void show(final Activity activity, String title, final OnServiceAddListener serviceListener) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        final View dialogView = inflater.inflate(R.layout.dialog_service_type, null);
        alert.setView(dialogView);

        final EditText serviceType = (EditText) dialogView.findViewById(R.id.serviceType);
        final EditText serviceCost = (EditText) dialogView.findViewById(R.id.serviceCost);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The type is trimmed and may be left empty; no check stops an empty type.
                String typeStr = serviceType.getText().toString() != null ?
                        serviceType.getText().toString().trim() : "";
                String costStr = serviceCost.getText().toString() != null ?
                        serviceCost.getText().toString().trim() : "0";
                // A blank cost becomes 0. Text that is not a number closes the dialog without
                // adding a service.
                String finalCost = !costStr.isEmpty() ? costStr : "0";
                float cost;
                try {
                    // For example, " 12.5 " becomes 12.5. "abc" closes the dialog without calling
                    // the listener, so neither OnServiceAdded nor onCancelled runs.
                    cost = Float.parseFloat(finalCost);
                } catch (NumberFormatException e) {
                    dialog.dismiss();
                    return;
                }
                InPatientAppointment.IPService service = new InPatientAppointment.IPService();
                service.setServiceType(typeStr);
                service.setCost(cost);
                serviceListener.OnServiceAdded(service);
                dialog.dismiss();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                serviceListener.onCancelled();
            }
        });

        alert.setTitle(title);
        alert.show();
    }

    /**
     * Gets exactly one of these callbacks for each Ok or Cancel press, except when the cost cannot
     * be parsed.
     */
    public interface OnServiceAddListener {
        public void OnServiceAdded(InPatientAppointment.IPService service);
        public void onCancelled();
    }
}
