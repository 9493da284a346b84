/*
 * Shows the ward room templates stored in the local patient database as a searchable list, and
 * lets the user add, edit, delete or re-download them. Each change to the search box, and each
 * successful server call, runs refresh, which has the adapter re-query IPPatientDb with the
 * current search text and replace mData. The add button and each row's edit button open one
 * dialog. The dialog builds a fresh IPPatientRoom and sends it through IPManager to add or modify.
 * The row delete button goes straight to the delete call. mData is owned by the fragment but is
 * written and read by the inner adapter and by the row click handlers.
 */
package com.alvenix.admin.Setting.ipd_ward;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.internal.zzahf;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.engine.manage.IPManager;
import com.alvenix.admin.InPatient.engine.manage.IPPatientRoom;
import com.alvenix.admin.InPatient.engine.manage.IPUtils;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ipWardFragment extends Fragment {
    /**
     * Replaced as a whole by the adapter's setData, not edited in place, so a list reference kept
     * from before a refresh keeps the old rows.
     */
    private List<IPPatientRoom> mData = new ArrayList();
    private ListView mIPWardList;
    private IpdVitalTemplateListAdapter mIPWardListAdapter;
    private OnFragmentInteractionListener mListener;
    /**
     * Read by refresh on every call, so refresh only works after onCreateView has assigned it.
     */
    private EditText search;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public static ipWardFragment newInstance() {
        return new ipWardFragment();
    }

    public ipWardFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The adapter is created before the search box is looked up and before the first refresh. That
     * order lets refresh find both the adapter and the search field.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout v = (FrameLayout) inflater.inflate(R.layout.fragment_hosp_nurse_list, container, false);
        this.mIPWardList = (ListView) v.findViewById(R.id.nurseList);
        this.mIPWardListAdapter = new IpdVitalTemplateListAdapter(getActivity());
        this.mIPWardList.setAdapter(this.mIPWardListAdapter);
        this.search = (EditText) v.findViewById(R.id.search);
        this.search.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each keystroke re-runs the database query with the whole current search text,
                // not just the changed characters.
                refresh();
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
            }
        });
        ((ImageButton) v.findViewById(R.id.add)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A null room with the edit flag false opens an empty dialog whose OK adds a new
                // template.
                ipWardTemplateInput(null, false);
            }
        });
        ((ImageButton) v.findViewById(R.id.refresh)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refreshFromServer();
            }
        });
        // Fills the list before the view is first shown, using whatever text the search box holds
        // at inflation.
        refresh();
        return v;
    }

    /**
     * Does nothing until onCreateView has created the adapter. After that it re-queries with the
     * current search text and redraws the list.
     */
    public void refresh() {
        if (this.mIPWardListAdapter != null) {
            String s = this.search.getText().toString();
            this.mIPWardListAdapter.setData(s);
            this.mIPWardListAdapter.notifyDataSetChanged();
        }
    }

    public void onButtonPressed(Uri uri) {
        // Forwards only when a listener is set; onDetach clears it.
        if (this.mListener != null) {
            this.mListener.onFragmentInteraction(uri);
        }
    }

    public void onDetach() {
        super.onDetach();
        this.mListener = null;
    }

    /**
     * Only a successful response leads to a local re-query. onError leaves the list as it was.
     */
    void refreshFromServer() {
        IPUtils.getRoomTemplateFromServer(new IAsyncResponse() {
            public void onResponse(Object obj) {
                zzahf.runOnUiThread(new Runnable() {
                    public void run() {
                        refresh();
                    }
                });
            }

            public void onError(int errorCode, String error) {
            }
        });
    }

    /**
     * Passing rt pre-fills the three fields. editflag alone chooses between add and modify, so a
     * pre-filled dialog with editflag false saves the values as a new template.
     */
    public void ipWardTemplateInput(final IPPatientRoom rt, final boolean editflag) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        View viewInflated = LayoutInflater.from(getContext()).inflate(R.layout.dialog_ipward_template, null);
        alert.setView(viewInflated);
        alert.setTitle("IP WARD Template");
        final EditText roomType = (EditText) viewInflated.findViewById(R.id.roomType);
        final EditText nameVal = (EditText) viewInflated.findViewById(R.id.nameVal);
        final EditText rentVal = (EditText) viewInflated.findViewById(R.id.rentVal);
        if (rt != null) {
            roomType.setText(rt.getRoomType());
            nameVal.setText(rt.getRoomName());
            // Concatenating with an empty string turns the float into text, so a rent of 1500
            // shows as "1500.0".
            rentVal.setText("" + rt.getRoomRent());
        }
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String roomTypeVal = roomType.getText().toString();
                String nameValStr = nameVal.getText().toString();
                String rentValStr = rentVal.getText().toString();
                // Any empty field stops the save with a short toast. The dialog still closes, so
                // the typed values are lost.
                if (roomTypeVal.isEmpty() || nameValStr.isEmpty() || rentValStr.isEmpty()) {
                    Toast.makeText(getContext(), "Fill All values", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A rent that does not parse as a float, such as "12a", stops the save with a
                // short toast.
                float fr = 0.0f;
                try {
                    // Float.parseFloat ignores surrounding whitespace and accepts exponent forms.
                    // For example, "1e3" parses to 1000.0.
                    fr = Float.parseFloat(rentValStr);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Enter a valid rent", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A new object is built instead of changing rt. The row in mData keeps its old
                // values until the list is re-queried after the server replies.
                IPPatientRoom patientRoom = new IPPatientRoom();
                patientRoom.setRoomName(nameValStr);
                patientRoom.setRoomType(roomTypeVal);
                patientRoom.setRoomRent(fr);
                if (!editflag) {
                    addRoomTemplate(patientRoom);
                } else if (rt != null) {
                    // Copies the existing id so the modify call refers to the record being edited
                    // rather than a new one.
                    patientRoom.set_id(rt.get_id());
                    modifyRoomTemplate(patientRoom);
                } else {
                    modifyRoomTemplate(patientRoom);
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * On success this dismisses the progress dialog and runs refresh through zzahf.runOnUiThread.
     * On error it dismisses the dialog and shows a toast.
     */
    void addRoomTemplate(IPPatientRoom patientRoom) {
        IPManager.getInstance().IP_addRoomtemplate(patientRoom, new IAsyncResponse() {
            public void onResponse(Object obj) {
                Utils.dismissProgressDialog();
                zzahf.runOnUiThread(new Runnable() {
                    public void run() {
                        refresh();
                    }
                });
            }

            public void onError(int errorCode, String error) {
                Utils.dismissProgressDialog();
                // After the fragment has detached, getActivity returns null and the error toast is
                // skipped.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Error Adding Room template " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same flow as addRoomTemplate, but the success callback calls refresh directly.
     */
    void modifyRoomTemplate(IPPatientRoom patientRoom) {
        IPManager.getInstance().IP_modifyRoomtemplate(patientRoom, new IAsyncResponse() {
            public void onResponse(Object obj) {
                Utils.dismissProgressDialog();
                refresh();
            }

            public void onError(int errorCode, String error) {
                Utils.dismissProgressDialog();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Error Modifying Room template " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called from the row delete button with no confirmation step. The list changes only after the
     * server reports success.
     */
    void removeRoomTemplate(IPPatientRoom patientRoom) {
        IPManager.getInstance().IP_deleteRoomtemplate(patientRoom, new IAsyncResponse() {
            public void onResponse(Object obj) {
                Utils.dismissProgressDialog();
                zzahf.runOnUiThread(new Runnable() {
                    public void run() {
                        refresh();
                    }
                });
            }

            public void onError(int errorCode, String error) {
                Utils.dismissProgressDialog();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Error removing Room template " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Has no list of its own: getCount and getView read the outer mData, and setData replaces it.
     */
    class IpdVitalTemplateListAdapter extends BaseAdapter {
        private static final String TAG = "HospPatList";
        private Activity activity;
        private LayoutInflater inflater = null;

        public IpdVitalTemplateListAdapter(Activity a) {
            this.activity = a;
            this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        public Object getItem(int position) {
            // Returns the boxed position, not the room. For example, it returns 3 for the fourth
            // row, so callers look the room up in mData themselves.
            return Integer.valueOf(position);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        /**
         * Reuses convertView when given one. The listeners are set again on every call, so a
         * recycled row acts on the position it now shows.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (convertView == null) {
                vi = this.inflater.inflate(R.layout.list_common_delete_edit, parent, false);
            }
            TextView title = (TextView) vi.findViewById(R.id.title);
            title.setText(mData.get(position).getRoomName().toUpperCase());
            TextView details = (TextView) vi.findViewById(R.id.details);
            ImageButton delete = (ImageButton) vi.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    removeRoomTemplate(mData.get(position));
                }
            });
            ((ImageButton) vi.findViewById(R.id.edit)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ipWardTemplateInput(mData.get(position), true);
                }
            });
            // Puts the type and the rent on two lines, for example "AC" then "1500.0".
            details.setText(mData.get(position).getRoomType() + "\n" + mData.get(position).getRoomRent());
            return vi;
        }

        /**
         * Swaps mData for the database's list for this search text. The caller must then call
         * notifyDataSetChanged, as refresh does.
         */
        public void setData(String search) {
            mData = IPPatientDb.getInstance().getRoomTemplateList(search);
        }
    }
}
