/*
 * Lists the templates of one report type, passed in the "report_type" intent extra, and lets the
 * user search, view, edit, copy, print, reprint and delete them. The list in medicalReports is
 * read from PatientDb and handed by reference to MedicalReportListAdapter, so every change reloads
 * it with getAllMR_Templates(report_type) and passes it to setData. Edits, copies and deletions
 * are sent through Utils.setPrintTemplate, and the local PatientDb rows are changed in the async
 * callbacks. Printing merges a template with processString, renders it in a WebView, pulls the
 * rendered HTML back through a JavaScript bridge and prints it with HTMLPrinter; for PRINT it also
 * uploads that HTML as a patient medical report.
 */
package com.alvenix.admin.medicalreport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.alvenix.admin.AlertListDialog;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.data.PrintTemplate;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.print.PrescriptionPrintBuilder;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MedicalReportActivity extends AppCompatActivity {
    private static final String TAG = "Medical Report";
    private MedicalReportListAdapter mAdapter;
    /**
     * Holds the same list object that the adapter displays, so an item-click position indexes
     * straight into it; searches and reloads replace the reference rather than editing the list.
     */
    private List<PrintTemplate> medicalReports = new ArrayList<>();
    private Toolbar toolbar;
    /**
     * Type key from the launching intent; it titles the toolbar, is passed to the adapter, and
     * filters every PatientDb reload and search.
     */
    private String report_type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_reports);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final Toolbar tool = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tool);
        report_type = getIntent().getStringExtra("report_type");
        final ListView templateList = (ListView) findViewById(R.id.lstTemplates);
        mAdapter = new MedicalReportListAdapter(this, report_type);
        templateList.setAdapter(mAdapter);
        Utils.loadTemplateList(getApplicationContext());

        getSupportActionBar().setTitle(report_type);

        final EditText templateSearch = (EditText) findViewById(R.id.templateSearch);
        templateSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // The templates of report_type are narrowed to those whose type or description
                // contains the search text; clearing the box shows every template of report_type.
                String text = templateSearch.getText().toString().toLowerCase(Locale.US);
                List<PrintTemplate> filtered = new ArrayList<>();
                // Each keystroke reads the full template set again from PatientDb rather than
                // narrowing the previous result, so deleting characters widens the list back out.
                for (PrintTemplate t : PatientDb.getInstance().getAllMR_Templates(report_type)) {
                    // Both sides are lower-cased with Locale.US, so for example "cert" matches a
                    // type of "MEDICAL_CERTIFICATE_TEMPLATE_x"; a null description or type simply
                    // fails its own test.
                    if (text.isEmpty() || (t.getDescription() != null && t.getDescription().toLowerCase(Locale.US).contains(text))
                            || (t.getTempType() != null && t.getTempType().toLowerCase(Locale.US).contains(text))) {
                        filtered.add(t);
                    }
                }
                medicalReports = filtered;
                mAdapter.setData(medicalReports);
                mAdapter.notifyDataSetChanged();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(MedicalReportActivity.this, android.R.layout.select_dialog_singlechoice);
                // The position is valid here because the adapter shows this same list object;
                // after a search it indexes the filtered list.
                final PrintTemplate pt = medicalReports.get(position);
                // The checks use contains and run in this order, so the first match wins: any type
                // containing "_PRINT_TEMPLATE" gets only EDIT and DELETE, certificate templates
                // and unmatched types get all five actions, and saved medical reports get VIEW, RE
                // PRINT and DELETE.
                if (pt.getTempType().contains("_PRINT_TEMPLATE")) {
                    adapter.add("EDIT");
                    adapter.add("DELETE");
                } else if (pt.getTempType().contains("MEDICAL_CERTIFICATE_TEMPLATE")) {
                    adapter.add("EDIT");
                    adapter.add("VIEW");
                    adapter.add("COPY");
                    adapter.add("PRINT");
                    adapter.add("DELETE");
                } else if (pt.getTempType().contains("MEDICAL_REPORTS")) {
                    adapter.add("VIEW");
                    adapter.add("RE PRINT");
                    adapter.add("DELETE");
                } else {
                    adapter.add("EDIT");
                    adapter.add("VIEW");
                    adapter.add("COPY");
                    adapter.add("PRINT");
                    adapter.add("DELETE");
                }
                AlertListDialog.show(MedicalReportActivity.this, "Action", adapter, new AlertListDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(String selected) {
                        if (selected.equals("VIEW")) {
                            webview(pt);
                        } else if (selected.equals("EDIT")) {
                            editView(pt);
                        } else if (selected.equals("PRINT")) {
                            printPatMR(pt, true);
                        } else if (selected.equals("RE PRINT")) {
                            printPatMR(pt, false);
                        } else if (selected.equals("COPY")) {
                            templateCopy(pt);
                        } else {
                            // Only DELETE reaches this branch, since every other label offered
                            // above is tested first.
                            deleteTemplate(pt);
                        }
                        // This reload does not wait for the chosen action: for EDIT, COPY, VIEW
                        // and PRINT it runs while their dialogs are still open, and the server
                        // callbacks reload again when they succeed. clear() also empties the list
                        // the adapter holds until setData swaps it.
                        medicalReports.clear();
                        medicalReports = PatientDb.getInstance().getAllMR_Templates(report_type);
                        mAdapter.setData(medicalReports);
                        mAdapter.notifyDataSetChanged();
                    }
                });

            }
        });
        // Initial fill; the same clear, reload, setData and notify sequence is repeated after
        // every action and server response.
        medicalReports.clear();
        medicalReports = PatientDb.getInstance().getAllMR_Templates(report_type);
        mAdapter.setData(medicalReports);
        LogUtils.d("Tomzz", "Count " + PatientDb.getInstance().medicalTemplateCount());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * save_report is true for PRINT on a template and false for RE PRINT of a saved medical
     * report, so only PRINT stores the printed HTML as a new patient report.
     */
    private void printPatMR(final PrintTemplate pt, final boolean save_report) {

        String html = processString(pt.getTemplate(), pt.getDocId());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final WebView wv = new WebView(this);
        // JavaScript must be on for the PRINT button's javascript: URL to run and reach the
        // bridge.
        wv.getSettings().setJavaScriptEnabled(true);
        class MyJavaScriptInterface {
            /**
             * WebView calls bridge methods on its own background thread, not the UI thread, so
             * printing and saving are posted with runOnUiThread.
             */
            @JavascriptInterface
            public void processHTML(final String html) {
                // process the html as needed by the app
                MedicalReportActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new HTMLPrinter(MedicalReportActivity.this).print(html);
                        if (save_report) {
                            saveMedical_report(html, pt.getDescription(), pt.getDocId());
                        }
                    }
                });

            }
        }
        // Registers the bridge as window.HTMLOUT, the name the PRINT button's script calls.
        wv.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        builder.setView(wv);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("PRINT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the innerHTML of the page's html element, wraps it in '<head>' and
                // '</head>', and passes the string to processHTML; what gets printed is therefore
                // the document the WebView currently holds, not the raw template text.
                wv.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
        });
        Dialog dialog = builder.create();
        // The dialog is widened to the screen width: attributes are copied from the dialog's own
        // window, changed, and applied after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Read-only preview of the same merged HTML as printPatMR, with no JavaScript, bridge or print
     * button.
     */
    private void webview(PrintTemplate template) {
        String html = processString(template.getTemplate(), template.getDocId());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        WebView mwebview = new WebView(this);
        mwebview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        builder.setView(mwebview);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Builds a patient medical report from the printed HTML, tied to the hospital and patient
     * currently in LocalStorage and to the template's doctor, with the template description as its
     * title, then uploads it.
     */
    private void saveMedical_report(String html, String description, String docId) {
        PatMedicalReport medicalCretificate = new PatMedicalReport();
        medicalCretificate.setHospId(LocalStorage.getInstance().getHospital().getHospId());
        medicalCretificate.setDocId(docId);
        medicalCretificate.setPatId(LocalStorage.getInstance().getPatient().getId());
        medicalCretificate.setTitle(description);
        medicalCretificate.setReport(html);
        saveMedicalCertiInServer(medicalCretificate);
    }

    /**
     * Copies hospital, doctor and body into a new template; the description is asked for in a
     * dialog, and nothing is sent until SAVE is pressed.
     */
    private void templateCopy(PrintTemplate template) {
        final PrintTemplate newtp = new PrintTemplate();
        newtp.setHospId(template.getHospId());
        newtp.setDocId(template.getDocId());
        newtp.setTemplate(template.getTemplate());
        // The type gets a timestamp suffix in the pattern yyyy-MM-dd HH mm ss, so copies made in
        // different seconds get different types; because it contains MEDICAL_CERTIFICATE_TEMPLATE,
        // the copy is offered all five actions.
        newtp.setTempType("MEDICAL_CERTIFICATE_TEMPLATE_" + Utils.sdfformat(new SimpleDateFormat("yyyy-MM-dd HH mm ss", Locale.US), Calendar.getInstance().getTime()));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        builder.setView(input);
        builder.setTitle("Description");
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String description = input.getText().toString();
                newtp.setDescription(description);
                // previous is null, so a failed upload leaves no local row for the copy.
                saveTemplateInServer(newtp, null);
            }
        });
        builder.show();
    }

    /**
     * The local row is deleted before the upload and added back in the success callback. If the
     * server call fails, the original template is restored locally.
     */
    private void editView(final PrintTemplate pt) {
        // The original body is kept so saveTemplateInServer can put it back if the upload fails.
        final String template = pt.getTemplate();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        builder.setView(input);
        input.setText(template);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PatientDb.getInstance().deleteMR_TemplateDB(pt);
                String modify = input.getText().toString();
                // pt is changed in place, so the same object is what gets uploaded and later
                // stored in PatientDb.
                pt.setTemplate(modify);

                saveTemplateInServer(pt, template);

            }
        });
        builder.show();
    }

    /**
     * Sends the template with an empty body through setPrintTemplate; the local PatientDb row is
     * removed only after that call succeeds, and on error PatientDb is left as it was while pt
     * keeps the empty body in memory.
     */
    void deleteTemplate(final PrintTemplate pt) {
        pt.setTemplate("");
        Utils.setPrintTemplate(pt, new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                PatientDb.getInstance().deleteMR_TemplateDB(pt);
                medicalReports.clear();
                medicalReports = PatientDb.getInstance().getAllMR_Templates(report_type);
                mAdapter.setData(medicalReports);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int code, String err) {
                Utils.dismissProgressDialog();
                Toast.makeText(MedicalReportActivity.this, "Error:" + err, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * On success the template is added to PatientDb and the list reloads, filtered by report_type.
     * On failure a non-null previous body is put back into pt and pt is stored again locally.
     */
    void saveTemplateInServer(final PrintTemplate pt, final String previous) {
        Utils.setPrintTemplate(pt, new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                // Runs both for a new copy and for an edited template whose old row editView has
                // already deleted.
                PatientDb.getInstance().addMR_Template(pt);
                medicalReports.clear();
                medicalReports = PatientDb.getInstance().getAllMR_Templates(report_type);
                mAdapter.setData(medicalReports);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int code, String err) {
                if (previous != null) {
                    pt.setTemplate(previous);
                    PatientDb.getInstance().addMR_Template(pt);
                }
                Utils.dismissProgressDialog();
                Toast.makeText(MedicalReportActivity.this, "Error:" + err, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * On success stores the report object returned in the callback, cast from obj, rather than pr
     * itself.
     */
    void saveMedicalCertiInServer(final PatMedicalReport pr) {
        Utils.saveMedicalReportInServer(pr, new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                PatMedicalReport mr = (PatMedicalReport) obj;
                PatientDb.getInstance().addPATMR_Report(mr);
            }

            @Override
            public void onError(int code, String err) {
                Utils.dismissProgressDialog();
                Toast.makeText(MedicalReportActivity.this, "Error:" + err, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Pulls every patient medical report from the server and adds each to PatientDb; the on-screen
     * template list is not reloaded here.
     */
    void getAllPatMRs() {
        Utils.getPatMedicalCertAll(new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                List<PatMedicalReport> pmrs = (List<PatMedicalReport>) obj;
                for (PatMedicalReport pm : pmrs) {
                    PatientDb.getInstance().addPATMR_Report(pm);
                }
            }

            @Override
            public void onError(int code, String err) {
                Utils.dismissProgressDialog();
                Toast.makeText(MedicalReportActivity.this, "Error:" + err, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Looks up the doctor by the template's docId and passes it, the LocalStorage patient, the
     * hospital id and the current time to PrescriptionPrintBuilder, whose makeHTMLFromString turns
     * the template text into the HTML shown and printed.
     */
    private String processString(String stringBuffer, String docId) {
        Doctor doc = PatientDb.getInstance().getDoctorById(docId);
        Patient mPat = LocalStorage.getInstance().getPatient();
        Hospital hosp = LocalStorage.getInstance().getHospital();
        PrescriptionPrintBuilder pb = new PrescriptionPrintBuilder(this);
        pb.setPatient(mPat).setHosp(hosp.getHospId()).setTime(new Date()).setDoctor(doc);
        return pb.makeHTMLFromString(stringBuffer);
    }

    /**
     * Fetches the templates for the current hospital and stores each one: when a template of the
     * same type already exists locally, deleteMR_TemplateDB is called with the server template
     * before it is added, and the list then reloads for report_type.
     */
    void updatePrintTemplateFromServer() {
        Hospital hosp = LocalStorage.getInstance().getHospital();
        Utils.getPrintTemplateAll(hosp.getHospId(), new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                Utils.dismissProgressDialog();
                // clear() empties the list the adapter still holds, so the screen shows no rows
                // until the reload below calls setData.
                medicalReports.clear();
                List<PrintTemplate> templates = (List<PrintTemplate>) obj;
                for (PrintTemplate t : templates) {
                    if (PatientDb.getInstance().IsTemplateAvailable(t.getTempType())) {
                        PatientDb.getInstance().deleteMR_TemplateDB(t);
                    }
                    PatientDb.getInstance().addMR_Template(t);
                }
                medicalReports = PatientDb.getInstance().getAllMR_Templates(report_type);
                mAdapter.setData(medicalReports);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int code, String err) {
                Utils.dismissProgressDialog();
                Toast.makeText(MedicalReportActivity.this, "Error:" + err, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_medical_reports, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // refresh reloads this list through updatePrintTemplateFromServer; preload calls
        // Utils.refreshTemplateListFromServer with false and does not reload the list here.
        switch (id) {
            case R.id.refresh:
                updatePrintTemplateFromServer();
                return true;

            case R.id.preload:
                Utils.refreshTemplateListFromServer(this, false);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
