/*
 * Edits a case-sheet observation text and can hand that text to DrugSyncService as a template
 * under a chosen category. The record id and initial text come from the newInstance arguments, and
 * onCreateView fills the EditText. The save button opens a category chooser; the picked category,
 * or a newly typed one, is sent with the "ADD_OBS" action. Other classes read and replace the text
 * through getObservation, setObservation and resetObserv, and a static helper shows HTML in a
 * dialog.
 */
package com.alvenix.admin.InPatient.phr.caseSheet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alvenix.admin.AlertInputDialogGeneral;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.engine.phr.DrugSyncService;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.util.SearchDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link phrObsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class phrObsFragment extends Fragment {
    // the fragment initialization parameters
    private static final String RECORD_ID = "param1";
    private static final String INIT_OBS = "param2";

    private String mRecordId;
    private String mInitialVal;

    private EditText phrObservation;

    private OnFragmentInteractionListener mListener;
    private static final int SEARCH_OBS = 2;

    public phrObsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment phrObsFragment.
     */
    public static phrObsFragment newInstance(String param1, String param2) {
        phrObsFragment fragment = new phrObsFragment();
        Bundle args = new Bundle();
        args.putString(RECORD_ID, param1);
        args.putString(INIT_OBS, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRecordId = getArguments().getString(RECORD_ID);
            mInitialVal = getArguments().getString(INIT_OBS);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_phr_obs, container, false);
        phrObservation = (EditText) rootView.findViewById(R.id.phrObservation);
        ImageButton saveTemplate = (ImageButton) rootView.findViewById(R.id.saveTemplate);
        // With a null initial value, the field keeps its inflated content.
        if (null != mInitialVal) {
            phrObservation.setText(mInitialVal);

        }
        saveTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveObservationTemplate();
            }
        });

        return rootView;
    }

    void saveObservationTemplateInServer(final String category) {

        Intent dssIntent = new Intent(getActivity(), DrugSyncService.class);
        dssIntent.putExtra("action", "ADD_OBS");
        // The text is read here, once a category is known, not at the moment the save button was
        // tapped.
        dssIntent.putExtra("cs", phrObservation.getText().toString());
        dssIntent.putExtra("category", category);
        getActivity().startService(dssIntent);
        // The toast appears as soon as the service is started; nothing here waits for a result
        // from the service.
        Toast.makeText(getActivity(), "Case Template Saved in Server", Toast.LENGTH_LONG).show();
    }

    public void saveObservationTemplate() {
        // The check in OnItemSelected must match the sentinel string built in getData; it differs
        // from the "{ADD NEW}" sentinel in SearchOBSFragment.
        SearchDialog.show(getActivity(), "Case Sheet Template Save. \nChoose the Categry", 0, new SearchDialog.OnSearchListener() {
            @Override
            public void onSearchRefresh() {

            }

            @Override
            public void OnItemSelected(SearchDialog.SpinnerData item) {

                if (item.getName().equals("{ADD NEW CATEGORY}")) {

                    AlertInputDialogGeneral.OnInputListener listener = new AlertInputDialogGeneral.OnInputListener() {
                        @Override
                        public void onItemInput(String alertInputVal) {
                            // The typed category is passed on as given, with no trimming or blank
                            // check here.
                            saveObservationTemplateInServer(alertInputVal);

                        }
                    };
                    AlertInputDialogGeneral.show(getActivity(), "Enter New Category Type", listener);
                } else {

                    saveObservationTemplateInServer(item.getName());
                }
            }

            @Override
            public List<SearchDialog.SpinnerData> getData(String searchStr, int currentListPos) {
                List<String> catArray = IPPatientDb.getInstance().getCategoryList();
                List<SearchDialog.SpinnerData> dataList = new ArrayList<>();
                SearchDialog.SpinnerData task = new SearchDialog.SpinnerData();
                task.setName("{ADD NEW CATEGORY}");
                dataList.add(task);

                for (String obj : catArray) {
                    SearchDialog.SpinnerData category = new SearchDialog.SpinnerData();
                    category.setName(obj);
                    dataList.add(category);
                }
                return dataList;
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * Forwards only when a listener is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public String getObservation() {
        // Returns null before onCreateView has built the field, which is distinct from an empty
        // observation.
        return phrObservation != null ? phrObservation.getText().toString() : null;
    }

    public void setObservation(String value) {
        // Ignored before the view exists; the value is not kept for later.
        if (null != phrObservation) {
            phrObservation.setText(value);
        }
    }

    /**
     * Precondition: call only after onCreateView, because the field is used without a null check,
     * unlike the getter and setter above.
     */
    public void resetObserv() {
        phrObservation.setText("");
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Static, so any activity can show HTML without a fragment instance; a new WebView is built
     * for each call and lives only inside that dialog.
     */
    public static void webview(Activity activity, String html) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        WebView webview = new WebView(activity);
        // The HTML goes in as a string with UTF-8 as its encoding.
        webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        alert.setView(webview);
        alert.setNegativeButton("Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alert.show();

    }
}
