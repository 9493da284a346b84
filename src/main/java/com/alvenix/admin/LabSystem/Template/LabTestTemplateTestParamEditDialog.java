/*
 * Shows a modal dialog for entering or editing one test parameter row: parameter, unit, minimum,
 * maximum and sub-header. Given an existing row, it prefills the fields from it. OK builds a new
 * LabTest from the texts and passes it to onSave, and Cancel calls onCancelled, so the caller
 * decides where the row goes.
 */
package com.alvenix.admin.LabSystem.Template;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.LabTestRef;

public class LabTestTemplateTestParamEditDialog {
	public interface OnLabTestEditListener {
		public void onSave(LabTestRef.LabTest labTest);

		public void onCancelled();
	}

	/**
	 * A null labTest means a new row; the passed row is only read, and onSave always receives a
	 * fresh object.
	 */
	public static void show(final Activity mActivity, String title,
			LabTestRef.LabTest labTest,
			final OnLabTestEditListener mOnLabTestEditSaveListener) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				mActivity);
		LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
		// Inflated without a parent because the dialog window does not exist until show.
		View rowView = layoutInflater.inflate(R.layout.dialog_lab_test_edit,
				null);
		alertDialogBuilder.setView(rowView);

		final EditText param = (EditText) rowView.findViewById(R.id.txtParam);
		final EditText unit = (EditText) rowView.findViewById(R.id.txtUnit);

		final EditText rangeMin = (EditText) rowView
				.findViewById(R.id.txtRangeMin);

		final EditText rangeMax = (EditText) rowView
				.findViewById(R.id.txtRangeMax);
		final EditText subHeader= (EditText) rowView.findViewById(R.id.txtSubHeader);

		if (labTest != null) {
			param.setText(labTest.getParam());
			unit.setText(labTest.getUnit());
			rangeMin.setText(labTest.getRangeMin());
			rangeMax.setText(labTest.getRangeMax());
			subHeader.setText(labTest.getSubHeader());

		}

		alertDialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String paramStr=param.getText().toString().trim();
						// The parameter is the only required field and the only trimmed one; when
						// it is blank, onSave is skipped and the standard button dismissal
						// discards the entry.
						if (paramStr.isEmpty()){
							return;
						}
						// A new object is built, so the caller's original row stays unchanged
						// unless its onSave replaces it; range values are stored as typed text
						// without checks.
						LabTestRef.LabTest labtest = new LabTestRef.LabTest();

						labtest.setParam(paramStr);
						labtest.setUnit(unit.getText().toString());
						labtest.setRangeMin(rangeMin.getText().toString());
						labtest.setRangeMax(rangeMax.getText().toString());
						labtest.setSubHeader(subHeader.getText().toString());

						mOnLabTestEditSaveListener.onSave(labtest);
						dialog.dismiss();

					}
				});

		alertDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is cancelled before the listener is told.
						dialog.cancel();
						mOnLabTestEditSaveListener.onCancelled();
					}
				});

		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.show();

	}
}
