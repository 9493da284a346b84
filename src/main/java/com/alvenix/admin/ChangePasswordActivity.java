/*
 * Fills the user field with the stored user id, then on a button press validates the four fields
 * in order. It then sends the user, current and new password to AdminManager.changePassword behind
 * a progress dialog. Success shows a toast and closes the screen; failure goes to ErrorUtils and
 * leaves the form as typed for another try.
 */
package com.alvenix.admin;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alvenix.admin.engine.AdminManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.ErrorUtils;
import com.alvenix.admin.engine.util.Utils;

/**
 * Changes the password of the logged-in user on the server.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    private EditText editUser;
    private EditText editPassword;
    private EditText editNewPassword;
    private EditText editConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        editUser = (EditText) findViewById(R.id.userName);
        editPassword = (EditText) findViewById(R.id.password);
        editNewPassword = (EditText) findViewById(R.id.newPassword);
        editConfirmPassword = (EditText) findViewById(R.id.confirmPassword);

        // This is the stored user id, not the login name the login screen keeps; null leaves the
        // field empty.
        String userId = LocalStorage.getInstance().getUserId();
        if (userId != null) {
            editUser.setText(userId);
        }

        Button btnChange = (Button) findViewById(R.id.btnChangePassword);
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    void changePassword() {
        // Only the user name is trimmed; the passwords are compared and sent exactly as typed.
        String user = editUser.getText().toString().trim();
        String password = editPassword.getText().toString();
        String newPassword = editNewPassword.getText().toString();
        String confirmPassword = editConfirmPassword.getText().toString();
        // Checks stop at the first failure, so one error shows at a time.
        if (user.isEmpty()) {
            editUser.setError("Enter user name");
            return;
        }
        if (password.isEmpty()) {
            editPassword.setError("Enter current password");
            return;
        }
        if (newPassword.isEmpty()) {
            editNewPassword.setError("Enter new password");
            return;
        }
        // An empty confirmation under a filled new password fails here as a mismatch.
        if (!newPassword.equals(confirmPassword)) {
            editConfirmPassword.setError("Passwords do not match");
            return;
        }

        // The dialog is dismissed in both callbacks, before the toast or the error handling.
        Utils.showProgressDialog(this, "Change Password", "Please wait...");
        AdminManager.getInstance().changePassword(user, password, newPassword, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                Toast.makeText(ChangePasswordActivity.this, "Password changed successfully!",
                        Toast.LENGTH_LONG).show();
                // finish returns to the previous screen; the session stored in LocalStorage is not
                // touched here.
                finish();
            }

            @Override
            public void onError(int code, String errorMsg) {
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(ChangePasswordActivity.this, code, errorMsg,
                        "Change password failed:" + code + " error:" + errorMsg);
            }
        });
    }
}
