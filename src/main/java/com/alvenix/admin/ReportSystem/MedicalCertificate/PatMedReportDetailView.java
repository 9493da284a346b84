/*
 * Displays one patient's medical report, which arrives as JSON in the fragment arguments.
 * newInstance stores the JSON, onCreate parses it with Gson into mPatMR, and onCreateView shows
 * the uppercased title and renders the report's HTML in a WebView. The print button sends that
 * same HTML to HTMLPrinter. onCreateView and printing both need mPatMR to have been parsed in
 * onCreate, which only happens when arguments are present.
 */
package com.alvenix.admin.ReportSystem.MedicalCertificate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.medicalreport.PatMedicalReport;

import java.text.SimpleDateFormat;

public class PatMedReportDetailView extends Fragment {
	/**
	 * Bundle key that newInstance writes and onCreate reads, so the two must stay the same.
	 */
	private static final String MR_REPORT_JSON = "mr_report_json";
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private PatMedicalReport mPatMR ;

	public static PatMedReportDetailView newInstance(String json) {
		PatMedReportDetailView fragment = new PatMedReportDetailView();
		Bundle args = new Bundle();
		args.putString(MR_REPORT_JSON, json);
		fragment.setArguments(args);
		return fragment;
	}

	public PatMedReportDetailView() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			String json = getArguments().getString(MR_REPORT_JSON);
			GsonBuilder gsonBuilder = new GsonBuilder();
			// Dates in the JSON must match this pattern, where the Z is a literal character and
			// not a parsed time zone, for example 2024-03-05T10:15:30.000Z.
			Gson gson = gsonBuilder.setDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
			// The TypeToken gives Gson the target class; here it is the plain PatMedicalReport
			// type.
			java.lang.reflect.Type t = new TypeToken<PatMedicalReport>() {
			}.getType();
			mPatMR = gson.fromJson(json, t);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout rootview = (RelativeLayout) inflater.inflate(
				R.layout.pharma_common, container, false);
		TextView title = (TextView) rootview.findViewById(R.id.title);
		// Uses mPatMR without a null check, so the fragment must be created through newInstance
		// with JSON that parses.
		title.setText(mPatMR.getTitle().toUpperCase());

		ImageButton print = (ImageButton) rootview.findViewById(R.id.print);
		print.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				printerUtility();
			}
		});


        View edit = rootview.findViewById(R.id.edit);
        // This view is only for reading, so the edit control from the shared layout is hidden.
        edit.setVisibility(View.GONE);

        WebView content = (WebView) rootview.findViewById(R.id.details);


        // The report field is HTML and is rendered as given, with no base URL for resolving
        // relative links.
        content.loadDataWithBaseURL(null, mPatMR.getReport(), "text/html", "UTF-8", null);

		return rootview;
	}


    void printerUtility() {
        HTMLPrinter htmlPrinter = new HTMLPrinter(getActivity());
        htmlPrinter.print(mPatMR.getReport());
    }



	@Override
	public void onDetach() {
		super.onDetach();

	}

	public void refresh() {

	}
}
