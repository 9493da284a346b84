/*
 * Shows the login form, prefilled with the last user name that logged in, and on a button press
 * checks that both fields are filled before asking AdminManager to log the nurse in. A progress
 * dialog stays up while the request runs. Success saves the name for the next prefill, loads the
 * template list and replaces this screen with the dashboard; failure goes to ErrorUtils.
 */
package com.alvenix.admin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alvenix.admin.engine.AdminManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.ErrorUtils;
import com.alvenix.admin.engine.util.Utils;

/**
 * Login screen. A successful login leaves the nurse, token and user id in LocalStorage and opens
 * the dashboard.
 */
public class AdminAuthActivity extends AppCompatActivity {

    private EditText editUser;
    private EditText editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_auth);

        editUser = (EditText) findViewById(R.id.userName);
        editPassword = (EditText) findViewById(R.id.password);

        // Null on a first run, in which case the field stays empty.
        String lastLogin = LocalStorage.getInstance().getLoginName();
        if (lastLogin != null) {
            editUser.setText(lastLogin);
        }

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    void login() {
        // The user name is trimmed but the password is sent exactly as typed, spaces included;
        // only the first empty field gets an error.
        final String user = editUser.getText().toString().trim();
        String password = editPassword.getText().toString();
        if (user.isEmpty()) {
            editUser.setError("Enter user name");
            return;
        }
        if (password.isEmpty()) {
            editPassword.setError("Enter password");
            return;
        }

        Utils.showProgressDialog(this, "Login", "Please wait...");
        AdminManager.getInstance().loginNurse(user, password, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                LocalStorage.getInstance().setLoginName(user);
                showDashboard();
            }

            @Override
            public void onError(int code, String errorMsg) {
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(AdminAuthActivity.this, code, errorMsg,
                        "Login failed:" + code + " error:" + errorMsg);
            }
        });
    }

    private void showDashboard() {
        Utils.loadTemplateList(getApplicationContext());
        Intent intent = new Intent(AdminAuthActivity.this, DashboardActivity.class);
        startActivity(intent);
        // finish takes the login screen off the back stack, so Back from the dashboard does not
        // return here.
        finish();
    }
}
