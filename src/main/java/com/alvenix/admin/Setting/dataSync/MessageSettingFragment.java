/*
 * Shows and saves messaging options: booking SMS on or off, the default SMS and WhatsApp texts,
 * saving names to contacts, and which WhatsApp package to use. onCreateView reads SettingsData
 * from LocalStorage, binds the widgets and fills them through LoadSettings. The save button runs
 * saveSettings, which writes the values back to LocalStorage. Saving also moves the SMS repeat
 * counter's end time, and when SMS is on it ties the counter to the current doctor and sets an
 * alarm. When contact updates are on and any phone or contact permission is missing, it asks for
 * those permissions.
 */
package com.alvenix.admin.Setting.dataSync;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alvenix.admin.R;
import com.alvenix.admin.Setting.data.SettingsData;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.PhoneSMSSetting;
import com.alvenix.admin.engine.sync.AlarmReceiver;
import com.alvenix.admin.engine.util.LogUtils;

import java.util.Date;

public class MessageSettingFragment extends Fragment {
    private SettingsData mSettings;
    private EditText defaultsmsText;
    private EditText defaultwhatsappText;
    private CheckBox smsBooking;
    private CheckBox saveNameToContactDB;

    public static MessageSettingFragment newInstance() {
        return new MessageSettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Checked means the business WhatsApp package name is stored on save.
     */
    private CheckBox businesswhatsappCB;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_sms_settings, container, false);

        mSettings = LocalStorage.getInstance().getSettingData();
        LogUtils.d("Alex30", "in SMS Gragment");
        ImageButton saveBtn = (ImageButton) view.findViewById(R.id.save);
        smsBooking = (CheckBox) view.findViewById(R.id.smsBooking);
        saveNameToContactDB = (CheckBox) view.findViewById(R.id.saveNameToContactDB);
        businesswhatsappCB =(CheckBox) view.findViewById(R.id.businesswhatsapp);
        defaultsmsText = (EditText) view.findViewById(R.id.defaultsmsText);
        defaultwhatsappText = (EditText) view.findViewById(R.id.defaultwhatsappText);
        // The box is pre-checked only when the stored package equals the business package exactly;
        // otherwise it keeps its layout default.
        if(LocalStorage.getInstance().getWhatsAppURI().equals("com.whatsapp.w4b")) {
            businesswhatsappCB.setChecked(true);
        }

        // Must follow the findViewById calls above, because LoadSettings writes into those
        // widgets.
        LoadSettings();
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveSettings();
                // saveSettings shows its own toast as well, so one tap shows two messages.
                Toast.makeText(getActivity(), "Data saved..", Toast.LENGTH_LONG).show();

            }
        });


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void refresh() {
    }

    /**
     * An empty or null stored SMS text is replaced by a built-in template with $DOCTOR, $TOKEN,
     * $DATE and $TIME placeholders. That template is only put in the field, and it is stored only
     * if the user then saves.
     */
    void LoadSettings() {
        smsBooking.setChecked(mSettings.issendSmsEnabled());
         String defaultsmstext =  mSettings.getDefaultSMSText();
         if((defaultsmstext == null) || defaultsmstext.isEmpty()) {
             defaultsmstext = "Booking confirmed for $DOCTOR: .\n" +
                     "$TOKEN: \n" +
                     "$DATE: \n" +
                     "$TIME:\n" +
                     "\n" +
                     "Download ALVENIX app for 24hrs booking. \n" +
                     "https://play.google.com/store/apps/details?id=com.alvenix.patient";
         }
        defaultsmsText.setText(defaultsmstext);
        saveNameToContactDB.setChecked(LocalStorage.getInstance().getAutoUpdateContactDBStatus());
        defaultwhatsappText.setText(LocalStorage.getInstance().getDefaultWhatsAppmessge());
    }

    /**
     * Copies the SMS fields into the same mSettings object and stores it before touching the
     * counter, permissions and WhatsApp values.
     */
    void saveSettings() {
        mSettings.setDefaultSMSText(defaultsmsText.getText().toString());
        mSettings.setsendSmsEnabled(smsBooking.isChecked());
        LocalStorage.getInstance().setSettingData(mSettings);
        // On, the token SMS loop runs for an hour from now; off, it stops at its next round.
        PhoneSMSSetting counter = LocalStorage.getInstance().getSMSRepeatCouner();
        // 60 * 60 * 1000 = 3,600,000 ms ahead when checked; when unchecked the offset is 0, so the
        // end time is the current moment.
        counter.setEndTime(new Date(System.currentTimeMillis() + (smsBooking.isChecked() ? 60 * 60 * 1000 : 0)));
        if (smsBooking.isChecked()) {
            // Needs a doctor in LocalStorage, since a null doctor would throw here before the
            // alarm is set.
            counter.setDocId(LocalStorage.getInstance().getDoctor().getDocId());
            // The alarm uses the counter's own interval under the "OP_SMS" tag; with the box off,
            // no alarm is set or cancelled here.
            AlarmReceiver.setAlarm(getActivity(), counter.getInterval(), "OP_SMS");
        }
        LocalStorage.getInstance().setSMSRepeatCouner(counter);

        boolean autoupdateEnabled = saveNameToContactDB.isChecked();
        LocalStorage.getInstance().setAutoUpdateContactDBStatus(autoupdateEnabled);
        FragmentActivity context = getActivity();
        if(autoupdateEnabled) {
            // All three permissions must be granted, and the && chain skips the remaining checks
            // once one is missing.
            boolean gotPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
            gotPermission = gotPermission && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
            gotPermission = gotPermission && (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED);
            // All three are requested together with request code 1, but the setting was already
            // stored as on, whatever the user answers.
            if (!gotPermission)
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS}, 1);

        }

        LocalStorage.getInstance().setDefaultWhatsAppmessge(defaultwhatsappText.getText().toString());
        // The box picks one of two package names, so every save overwrites the stored WhatsApp
        // package.
        if(businesswhatsappCB.isChecked())
            LocalStorage.getInstance().setWhatsAppURI("com.whatsapp.w4b");
        else
            LocalStorage.getInstance().setWhatsAppURI("com.whatsapp");

        Toast.makeText(getActivity(), "Setting Saved ", Toast.LENGTH_LONG).show();
    }

}
