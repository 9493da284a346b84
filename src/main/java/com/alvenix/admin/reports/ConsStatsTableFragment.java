/*
 * Shows per-doctor consult statistics for a date range as an HTML table in a WebView, and lets the
 * user print it. onCreateView loads the doctors from PatientDb into docs and a spinner, renders an
 * empty table, and starts a fetch for today for the selected doctor. The date pickers change only
 * the mFrom and mTo calendars, and Go starts a new fetch. The StatsManager callback stores the
 * results in consStats and re-renders through refreshTableData, which keeps the HTML in mHtml for
 * Print. The spinner position is used as an index into docs, so the two must stay in the same
 * order.
 */
package com.alvenix.admin.reports;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.StatsManager;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.json.DoctorConsultStatsResponse;
import com.alvenix.admin.engine.print.ConsultCountReportPrintBuilder;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ConsStatsTableFragment extends Fragment implements View.OnClickListener {

	private WebView mWebView;
	private String mHtml;

	private Dialog dlgProgress;
	private FragmentActivity activity;


	private RadioGroup radSortBy;
	private Spinner spnDoctors;

	private EditText mQuery;

	private Button btnFrom, btnTo;
	private ImageButton btnGo;
	ImageButton btnPrint;

	private final float VISIBLE_ENTRIES = 3;
	private final String VALUE_OFFSET = "";
	private final int DRUG_COLOR = Color.rgb(80, 80, 255);

	public static ConsStatsTableFragment newInstance(String param1) {
		ConsStatsTableFragment fragment = new ConsStatsTableFragment();
		return fragment;
	}

	public ConsStatsTableFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Lists the doctors in the same order as the spinner entries, so a spinner position indexes
	 * directly into this list.
	 */
	private List<Hospital.Staff> docs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = getActivity();
		LinearLayout llBarChart = (LinearLayout) inflater.inflate(
				R.layout.fragment_table_cons_count, container, false);

		mWebView = (WebView) llBarChart.findViewById(R.id.table);

		btnFrom = (Button) llBarChart.findViewById(R.id.btnFrom);
		btnTo = (Button) llBarChart.findViewById(R.id.btnTo);
		btnGo = (ImageButton) llBarChart.findViewById(R.id.btnGo);
		btnPrint = (ImageButton) llBarChart.findViewById(R.id.btnPrint);
		spnDoctors = (Spinner) llBarChart.findViewById(R.id.spnDoctors);

		String qry = "";	
		// Loaded only here, so the doctor choices reflect the database at the time the view was
		// created.
		docs = PatientDb.getInstance().getDoctors(qry);

		ArrayAdapter<String> spnCondAdpt = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		// Adding names in list order keeps spinner position i matching docs.get(i), which
		// refreshTableData and getStats rely on.
		for (Hospital.Staff s : docs) {
			spnCondAdpt.add(s.getStaffName());
		}

		spnDoctors.setAdapter(spnCondAdpt);
		// With no doctors the spinner stays empty; refreshTableData then uses a blank Doctor, and
		// getStats stops with a toast instead of indexing into docs.
		if (docs.size() > 0)
			spnDoctors.setSelection(0);

		btnFrom.setOnClickListener(this);
		btnTo.setOnClickListener(this);
		btnGo.setOnClickListener(this);
		btnPrint.setOnClickListener(this);

		sdf = new SimpleDateFormat("dd/MMM/yy");
		mFrom = Calendar.getInstance();
		mTo = Calendar.getInstance();

		// Renders an empty table for the selected doctor before the fetch that getStats starts, so
		// the view has content while loading.
		refreshTableData();
		getStats();

		return llBarChart;
	}

	Calendar mFrom, mTo;
	private SimpleDateFormat sdf;

	/**
	 * Opens a picker preset to mFrom's date. On confirm it sets only year, month and day, with the
	 * month zero-based as in Calendar, and shows the date on the button. The time of day is reset
	 * later, and no fetch starts until Go is pressed.
	 */
	void getFromDate() {
		new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker arg0, int year, int monthOfYear, int dayOfMonth) {
				mFrom.set(Calendar.YEAR, year);
				mFrom.set(Calendar.MONTH, monthOfYear);
				mFrom.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				btnFrom.setText(Utils.sdfformat(sdf, mFrom.getTime()));

			}
		}, mFrom.get(Calendar.YEAR), mFrom.get(Calendar.MONTH), mFrom.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Works like getFromDate, but for the end of the range held in mTo.
	 */
	void getToDate() {
		new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker arg0, int year, int monthOfYear, int dayOfMonth) {
				mTo.set(Calendar.YEAR, year);
				mTo.set(Calendar.MONTH, monthOfYear);
				mTo.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				btnTo.setText(Utils.sdfformat(sdf, mTo.getTime()));

			}
		}, mTo.get(Calendar.YEAR), mTo.get(Calendar.MONTH), mTo.get(Calendar.DAY_OF_MONTH)).show();

	}

	void loadContent() {

	}
	/**
	 * Holds the statistics currently rendered; the fetch callback replaces them, and they are left
	 * empty when the response is null or empty.
	 */
	List<DoctorConsultStatsResponse> consStats = new ArrayList<DoctorConsultStatsResponse>();	

	void refreshTableData() {
		// Widens the range to whole days, from 00:00:00 to 23:59:59, so choosing one day for both
		// ends covers the entire day.
		mFrom.set(Calendar.HOUR_OF_DAY, 0);
		mFrom.set(Calendar.MINUTE, 0);
		mFrom.set(Calendar.SECOND, 0);
		Date from = mFrom.getTime();

		mTo.set(Calendar.HOUR_OF_DAY, 23);
		mTo.set(Calendar.MINUTE, 59);
		mTo.set(Calendar.SECOND, 59);
		Date to = mTo.getTime();

		ConsultCountReportPrintBuilder builder = new ConsultCountReportPrintBuilder(activity);
		Hospital hosp = LocalStorage.getInstance().getHospital();


		// A blank Doctor is passed when docs is empty. Otherwise the doctor is filled from the
		// spinner's selection at render time, which may differ from the doctor the data was
		// fetched for if the selection changed meanwhile.
		Doctor doc = new Doctor();

		if (docs.size() > 0) {
			Hospital.Staff sel = docs.get(spnDoctors.getSelectedItemPosition());
			doc.setName(sel.getStaffName());
			doc.setId(sel.getStaffId());
			doc.setSpeciality(sel.getSpeciality());
		}
		builder.setConsList(consStats).setFromTo(from, to).setDoctor(doc).setHospial(hosp);

		String html = builder.toHTML();
		mHtml = html;
		// The asset base URL makes relative references in the HTML resolve to files in the app's
		// assets folder.
		mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
	}

	/**
	 * Fetches consult statistics for the selected doctor, the current hospital and the whole-day
	 * range. It returns early with a toast when there are no doctors, since the spinner position
	 * would have nothing to index.
	 */
	void getStats() {
		if (docs.size() <= 0) {
			Toast.makeText(getActivity(), " No doctors found!", Toast.LENGTH_LONG).show();
			return;
		}
		String hospitalId = LocalStorage.getInstance().getHospital().getHospId();
		String docId = docs.get(spnDoctors.getSelectedItemPosition()).getStaffId();
		mFrom.set(Calendar.HOUR_OF_DAY, 0);
		mFrom.set(Calendar.MINUTE, 0);
		mFrom.set(Calendar.SECOND, 0);
		Date from = mFrom.getTime();

		mTo.set(Calendar.HOUR_OF_DAY, 23);
		mTo.set(Calendar.MINUTE, 59);
		mTo.set(Calendar.SECOND, 59);
		Date to = mTo.getTime();

		StatsManager.getInstance().getConsultStats(docId, hospitalId, mFrom.getTime(), mTo.getTime(),
				0,
				new IAsyncResponse() {

					@SuppressWarnings("unchecked")
					@Override
					public void onResponse(Object resp) {
						Utils.dismissProgressDialog();
						List<DoctorConsultStatsResponse> cons = (List<DoctorConsultStatsResponse>) resp;
						// Clearing first means a null or empty response shows an empty table
						// rather than the previous doctor's or range's figures.
						consStats.clear();
						if (cons != null && cons.size() > 0)
							consStats = cons;

						// refresh the view now
						refreshTableData();
					}

					@Override
					public void onError(int error, String errMsg) {
						Utils.dismissProgressDialog();
						Toast.makeText(activity, "Error getting bill data " + errMsg, Toast.LENGTH_LONG).show();

						// refresh the view now
						refreshTableData();
					}
				});

		// The loading dialog appears after the request is issued, and either callback closes it
		// before re-rendering.
		Utils.dismissProgressDialog();
		Utils.showProgressDialog(activity, "Loading...", "Loading bill details...");
	}

	/**
	 * Prints mHtml, the last rendered report, so the printout matches the screen.
	 */
	private void printConsStats() {
		new HTMLPrinter(getActivity()).print(mHtml);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id, since all four buttons share this fragment as their
		// listener; the spinner is not handled here, so changing doctor needs Go to refetch.
		switch (v.getId()) {

		case R.id.btnFrom:
			getFromDate();
			break;

		case R.id.btnTo:
			getToDate();
			break;
		case R.id.btnGo:
			getStats();
			break;

		case R.id.btnPrint:
			printConsStats();
			break;
		}
	}
}
