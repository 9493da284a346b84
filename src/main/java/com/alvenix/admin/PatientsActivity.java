/*
 * Lists the locally stored patients for the doctor held in LocalStorage and narrows the list as
 * the user types. The adapter's rows always come from PatientDb, queried with the whole search
 * text, both on each edit and on every resume. The "purpose" extra of the starting intent goes to
 * the adapter. The add button and the associate menu item only start other screens, and their
 * results show through the reload in onResume.
 */
package com.alvenix.admin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.db.PatientDb;

/**
 * The local patient list of the chosen doctor, for booking: search by name, phone, id or MRID; add
 * opens the registration screen, the menu links a patient known to the server.
 */
public class PatientsActivity extends AppCompatActivity {

    /**
     * Made in onCreate so that onResume, which always runs after it, can refill it.
     */
    private PatientListAdapter mAdapter;
    private EditText mSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patients);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Assumes LocalStorage already holds a doctor when this screen starts.
        getSupportActionBar().setTitle(LocalStorage.getInstance().getDoctor().getName());

        // The extra is passed on unchanged and is null when the caller sets none.
        mAdapter = new PatientListAdapter(this, getIntent().getStringExtra("purpose"));
        ((ListView) findViewById(R.id.lstPatients)).setAdapter(mAdapter);
        mSearch = (EditText) findViewById(R.id.patSearch);
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit re-queries with the full text, not the change; typing "ra" queries
                // "r", then "ra".
                mAdapter.setData(PatientDb.getInstance().getPatients(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PatientsActivity.this, RegistrationActivity.class));
            }
        });
    }

    /** A patient registered or linked meanwhile shows on return. */
    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the user's current filter on return. It also fills the list on first show, since
        // no text change fires for the empty field.
        mAdapter.setData(PatientDb.getInstance().getPatients(mSearch.getText().toString()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_patients, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.associate) {
            startActivity(new Intent(this, PatientAssociateActivity.class));
            return true;
        }
        // Any other item, such as Up, gets the default handling.
        return super.onOptionsItemSelected(item);
    }
}
