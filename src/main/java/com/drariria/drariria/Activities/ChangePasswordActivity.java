/*
 * Lets a signed-in user change their password. The save button first checks the new password on
 * the device, and only if it passes posts the old and new passwords to the server; cancel just
 * closes the screen. The POST carries a bearer token read from default shared preferences under
 * "token" and shows a progress dialog while it runs. Both the success and the error callback
 * dismiss that dialog before showing a toast.
 */
package com.drariria.drariria.Activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.drariria.drariria.AppDataManager;
import com.drariria.drariria.R;
import com.drariria.drariria.Utils;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordActivity extends AppCompatActivity
{
    Button cancelButton, saveButton;
    /**
     * These fields are bound in onCreate and read by onSaveClicked, so the click handlers depend
     * on onCreate having finished.
     */
    EditText oldPassword, confirmPassword, newPassword;

    private void onError(ProgressDialog progress, VolleyError error)
    {
        // The dialog is dismissed first so it does not stay up after a failed request; only a
        // generic message is shown, not the error details.
        progress.dismiss();

        Utils.showToast(this, getString(R.string.an_error_occurred));
    }

    private void onSuccess(ProgressDialog progress, String response)
    {
        progress.dismiss();

        // The raw response body from the server is shown to the user unchanged.
        Utils.showToast(this, response);
    }

    private void onSaveClicked(View view)
    {
        String oldPW = oldPassword.getText().toString(), newPW = newPassword.getText().toString(),
                confirmPW = confirmPassword.getText().toString();

        // messageId starts as the length error and switches to the mismatch error only once length
        // passes, so the toast names the first rule that failed.
        int messageId = R.string.password_length_required;

        // Example: "abc12" has 5 characters and stops here with the length message; "abcdef" with
        // confirmation "abcdeg" passes length but then fails the match.
        Boolean isValid = newPW.length() >= 6;

        if(isValid)
        {
            isValid = newPW.equals(confirmPW);

            messageId = R.string.passwords_did_not_match;


            if(isValid)
            {
                // Returning skips the toast below, so for a valid form the only feedback comes
                // from the request callbacks.
                this.changePassword(oldPW, newPW);
                return;
            }
        }

        Utils.showToast(this, this.getString(messageId));
    }

    private void onCancelClicked(View view)
    {
        this.finish();
    }

    public void changePassword(final String oldPassword, final String newPassword)
    {
        // With no network the method returns without sending anything or telling the user.
        if (Utils.isNetworkAvailable(this))
        {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setTitle(getString(R.string.loading));
            progress.setMessage(getString(R.string.please_wait));
            progress.show();

            StringRequest request = new StringRequest(StringRequest.Method.POST, "https://www.service.example/api/change_password",
                    response -> onSuccess(progress, response),
                    error -> onError(progress, error)
            )
            {
                @Override
                public Map<String, String> getHeaders()
                {
                    Map<String, String> mapHeaders = new HashMap<>();
                    // The token is read when Volley builds the request headers, not when
                    // changePassword is called.
                    String bearerToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("token", "");

                    String token = String.format("%s %s", "Bearer", bearerToken);

                    mapHeaders.put("Authorization",  token);

                    mapHeaders.put("Accept", "application/json");

                    return mapHeaders;
                }

                @Override
                protected Map<String, String> getParams()
                {
                    // Mapping Post Data
                    Map<String, String> params = new HashMap<>();
                    // These are sent as form fields, because getParams is what StringRequest
                    // encodes into the POST body.
                    params.put("old_password", oldPassword);
                    params.put("new_password",newPassword);
                    return params;
                }
            };

            // Adding Request To The Queue
            request.setRetryPolicy(new DefaultRetryPolicy(50000, 0, 1.0f));
            // The retry policy set just before allows a single attempt with a 50-second timeout
            // (zero retries, backoff 1.0). The shared queue from AppDataManager runs the request,
            // and Volley delivers the callbacks on the main thread.
            AppDataManager.getInstance().requestQueue.add(request);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The saved locale is applied before super.onCreate and setContentView so the inflated
        // layout and strings use it.
        Utils.applySavedLocale(this);

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_change_password);

        oldPassword = findViewById(R.id.etChangePasswordOldPassword);
        newPassword = findViewById(R.id.etChangePasswordNewPassword);
        confirmPassword = findViewById(R.id.etChangePasswordNewPasswordConfirmation);
        cancelButton = findViewById(R.id.btnChangePasswordCancel);
        saveButton = findViewById(R.id.btnChangePasswordSave);

        cancelButton.setOnClickListener(view -> onCancelClicked(view));
        saveButton.setOnClickListener(view -> onSaveClicked(view));
    }
}
