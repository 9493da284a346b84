/*
 * Shows and edits one print template that is passed in as a JSON string. onCreate parses the
 * string with Gson into mPrintTemplate, and onCreateView needs that object to be present. The view
 * shows the template as an HTML preview in a WebView. The edit button switches to the raw text,
 * and the save button switches back, stores the text in mPrintTemplate, sends it to the server and
 * reloads the preview. Templates whose type contains MEDICAL_CERTIFICATE_TEMPLATE also get a copy
 * button, which saves a duplicate under a new type and a typed description.
 */
package com.alvenix.admin.Setting.printTemplates;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.Pharmacy.data.PharmacyStockPurchaseLedger;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.PrintTemplate;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TemplateDetailViewFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the template JSON and onCreate reads it back.
     */
    private static final String TEMPLATE_JSON = "stock_med_name";
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private PharmacyStockPurchaseLedger mStokeLedger = new PharmacyStockPurchaseLedger();
    private PrintTemplate mPrintTemplate;
    private WebView mWebView;

    /**
     * Keeping the JSON in the arguments Bundle lets onCreate parse it again whenever the fragment
     * is re-created.
     */
    public static TemplateDetailViewFragment newInstance(String templateJson) {
        TemplateDetailViewFragment fragment = new TemplateDetailViewFragment();
        Bundle args = new Bundle();
        args.putString(TEMPLATE_JSON, templateJson);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String templateJson = getArguments().getString(TEMPLATE_JSON);
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Date fields in the JSON must use this pattern of milliseconds and a literal Z, or
            // Gson will fail to parse them.
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            this.mPrintTemplate = gsonBuilder.create().fromJson(templateJson, new TypeToken<PrintTemplate>() {
            }.getType());
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.fragment_print_template_edit, container, false);
        ((TextView) rl.findViewById(R.id.title)).setText(this.mPrintTemplate.getDescription().toUpperCase());
        final EditText editData = (EditText) rl.findViewById(R.id.data);
        editData.setText(this.mPrintTemplate.getTemplate());
        this.mWebView = (WebView) rl.findViewById(R.id.webview);
        loaddata();
        final ImageButton saveButton = (ImageButton) rl.findViewById(R.id.save);
        final ImageButton editButton = (ImageButton) rl.findViewById(R.id.edit);
        // The screen starts in preview mode: the save button is hidden and the edit button is
        // visible.
        saveButton.setVisibility(View.GONE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editData.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
                // The edited text goes into mPrintTemplate before saving. The loaddata call below
                // then shows the new text even before the server replies.
                mPrintTemplate.setTemplate(editData.getText().toString());
                saveTemplateInServer(mPrintTemplate);
                loaddata();
            }
        });
        ImageButton copy = (ImageButton) rl.findViewById(R.id.copy);
        // The check uses contains, so copies whose type is "MEDICAL_CERTIFICATE_TEMPLATE_" plus a
        // timestamp also get the copy button.
        if (this.mPrintTemplate.getTempType().contains("MEDICAL_CERTIFICATE_TEMPLATE")) {
            copy.setVisibility(View.VISIBLE);
        } else {
            copy.setVisibility(View.GONE);
        }
        copy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                templateCopy(mPrintTemplate);
            }
        });
        // Hides the preview and shows the editable text; save reverses this.
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editData.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
            }
        });
        return rl;
    }

    void loaddata() {
        String templData = this.mPrintTemplate.getTemplate();
        // Rename the body, #footer and #wrapper selectors so their rules do not apply in the preview
        this.mWebView.loadDataWithBaseURL("file:///android_asset/", templData.replaceFirst("body[    ]*\\{", "updatedbody1 {").replaceFirst("#footer[     ]*\\{", "#updatedfooter1 {").replaceFirst("#wrapper[    ]*\\{", "#updatedwrapper1 {"), "text/HTML", "UTF-8", null);
    }

    /**
     * The template is written to PatientDb only after the server accepts it. A failure shows a
     * toast and leaves the local copy unchanged.
     */
    void saveTemplateInServer(final PrintTemplate pt) {
        Utils.setPrintTemplate(pt, new IAsyncResponse() {
            public void onResponse(Object obj) {
                PatientDb.getInstance().addMR_Template(pt);
            }

            public void onError(int errorCode, String error) {
                Utils.dismissProgressDialog();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error:" + error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The copy keeps the hospital id, doctor id and body of the original. Its type gets a
     * timestamp suffix, and its description comes from the dialog. Close discards the copy.
     */
    private void templateCopy(PrintTemplate pt) {
        final PrintTemplate newtp = new PrintTemplate();
        newtp.setHospId(pt.getHospId());
        newtp.setDocId(pt.getDocId());
        newtp.setTemplate(pt.getTemplate());
        // Locale.US keeps the timestamp digits in ASCII whatever the device language. The suffix
        // has the form year-month-day then hour, minute and second separated by spaces.
        newtp.setTempType("MEDICAL_CERTIFICATE_TEMPLATE_" + Utils.sdfformat(new SimpleDateFormat("yyyy-MM-dd HH mm ss", Locale.US), Calendar.getInstance().getTime()));
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        alert.setView(input);
        alert.setTitle("Description");
        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String s = input.getText().toString();
                // An empty description is accepted and saved as is.
                newtp.setDescription(s);
                saveTemplateInServer(newtp);
            }
        });
        alert.show();
    }

    public void onDetach() {
        super.onDetach();
    }

    public void refresh() {
    }
}
