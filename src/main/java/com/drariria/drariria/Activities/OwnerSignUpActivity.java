/*
 * Collects an owner's name, email, phone, password and address, checks them locally, and posts
 * them as JSON through the shared Volley queue held by AppDataManager. A sign-up click copies the
 * trimmed input values into the user* fields, and validateInputs, registerUser and
 * onSignUpResponse all read that snapshot, so the click must come first. On a success reply the
 * returned token and the entered profile go into default shared preferences and the app moves to
 * OwnerMainActivity. Error replies are shown as toasts, and cancel returns to MainActivity.
 */
package com.drariria.drariria.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drariria.drariria.AppDataManager;
import com.drariria.drariria.R;
import com.drariria.drariria.Utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owner signup activity
 */
public class OwnerSignUpActivity extends AppCompatActivity {
    EditText nameInput;
    EditText emailInput;
    EditText phoneInput;
    EditText passwordInput;
    EditText confirmPasswordInput;
    EditText addressInput;
    Button signUpButton;
    Button cancelButton;

    /**
     * Snapshot of the trimmed inputs, refreshed on every sign-up click; empty strings until the
     * first click.
     */
    String userName = "";
    String userEmail = "";
    String userPassword = "";
    String userConfirmPassword = "";
    String userPhone = "";
    String userAddress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so it runs before the layout is inflated.
        Utils.applySavedLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_signup);
        nameInput = findViewById(R.id.etOwnerSignupFullname);
        emailInput = findViewById(R.id.etOwnerSignupEmail);
        phoneInput = findViewById(R.id.etOwnerSignupPhone);
        passwordInput = findViewById(R.id.etOwnerSignupPassword);
        confirmPasswordInput = findViewById(R.id.etOwnerSignupConfirmPassword);
        addressInput = findViewById(R.id.etOwnerSignupPermanentAddress);
        signUpButton = findViewById(R.id.btnOwnerSignup);
        cancelButton = findViewById(R.id.btnOwnerSignupCancel);

        cancelButton.setOnClickListener((View v) -> onCancelClicked(v));
        signUpButton.setOnClickListener((View v) -> onSignUpClicked(v));
    }

    /**
     * Every value is trimmed before validation, so input made only of spaces counts as empty and
     * surrounding spaces are never sent.
     */
    private void onSignUpClicked(View v) {
        userName = nameInput.getText().toString().trim();
        userEmail = emailInput.getText().toString().trim();
        userPassword = passwordInput.getText().toString().trim();
        userConfirmPassword = confirmPasswordInput.getText().toString().trim();
        userPhone = phoneInput.getText().toString().trim();
        userAddress = addressInput.getText().toString().trim();

        if (validateInputs()) {
            registerUser();
        }
    }

    /**
     * Finishing after starting MainActivity removes the form from the back stack, so Back from
     * MainActivity does not come here.
     */
    private void onCancelClicked(View v) {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Checks name, email, non-empty password and matching confirmation in that order, and toasts
     * only the first failure. For example, an empty name with mismatched passwords shows only
     * name_required. Phone and address are not checked, so they may be sent empty.
     */
    private boolean validateInputs() {
        int resId;
        if (userName.equals("")) {
            resId = R.string.name_required;
        } else if (userEmail.equals("")) {
            resId = R.string.email_required;
        } else if (userPassword.equals("")) {
            resId = R.string.password_required;
        } else if (!userPassword.equals(userConfirmPassword)) {
            resId = R.string.passwords_did_not_match;
        } else {
            return true;
        }

        Utils.showToast(this, this.getString(resId));
        return false;
    }

    /**
     * Registers user
     */
    public void registerUser() {
        // Without a network connection the method returns without showing a dialog or sending
        // anything.
        if (Utils.isNetworkAvailable(this)) {
            /**
             * create a progress dialog to indicate the signup status
             */
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(this.getString(R.string.singning_up));
            progressDialog.setMessage(this.getString(R.string.please_wait));
            progressDialog.show();

            /**
             * create json data to send as request body
             */
            JSONObject jsonData = new JSONObject();

            // The body is built from the snapshot taken at click time rather than the live
            // EditTexts, so edits made after the click are not sent.
            try {
                jsonData.put("name", this.userName);
                jsonData.put("email", this.userEmail);
                jsonData.put("password", this.userPassword);
                jsonData.put("password_confirmation", this.userConfirmPassword);
                jsonData.put("phone", this.userPhone);
                jsonData.put("permanent_address", this.userAddress);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            /**
             * generate the POST request to send asynchronously
             */
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    "https://www.rentals.example/api/register_user",
                    jsonData,
                    (JSONObject response) -> onSignUpResponse(progressDialog, response),
                    (VolleyError error) -> onSignUpError(progressDialog, error));

            /**
             * Set request rules
             */
            request.setRetryPolicy(new DefaultRetryPolicy(
                    50000,
                    0,
                    1.0f
            ));

            /**
             * Add this request to request queue
             */
            AppDataManager.getInstance().requestQueue.add(request);
        }
    }

    /**
     * Does the necessary steps on successful registration
     * @param progressDialog : dialog to dismiss
     * @param response : data needed to process login
     */
    private void onSignUpResponse(ProgressDialog progressDialog, JSONObject response) {
        /**
         * dismiss the progress dialog
         */
        progressDialog.dismiss();

        // A missing key or a wrong type in the reply, such as no data object or no token on
        // success, ends in the catch and shows the generic error toast.
        try {
            // The reply's message value chooses the branch: "success", "error", or any other text,
            // which is shown to the user as it is.
            String status = response.getString("message");
            if (status.equals("success")) {
                JSONObject obj = response.getJSONObject("data");
                String token = obj.getString("token");
                // Stores the token and the entered profile; RentsOfUserActivity reads these user_*
                // keys and sends the token as its bearer header. Each line opens its own editor,
                // and apply saves asynchronously.
                PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putString("token", token).apply();
                PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putString("user_name", this.userName).apply();
                PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putString("user_type", "user").apply();
                PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putString("user_address", this.userAddress).apply();
                PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putString("user_phone", this.userPhone).apply();
                PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putString("user_email", this.userEmail).apply();
                // The category fetch is started before the owner screen opens, and finish drops
                // the sign-up form from the back stack.
                AppDataManager.getInstance().fetchCategories(this);
                startActivity(new Intent(this, OwnerMainActivity.class));
                finish();
            } else if (status.equals("error")) {
                /**
                 * if any error occurs, inform the error to the user.
                 */
                JSONObject obj = response.getJSONObject("data");
                // In the error branch, data maps field names to messages. Each name, email or
                // password key triggers its own showToast call, and any other key passes through
                // the switch with no toast.
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // The value is joined as an Object, so a JSON array of messages appears in its
                    // JSON text form inside the toast.
                    Object errorMessage = obj.get(key);

                    switch (key) {
                        case "name":
                            Utils.showToast(this.getApplicationContext(), "Name ERROR: " + errorMessage);
                            break;

                        case "email":
                            Utils.showToast(this.getApplicationContext(), "Email ERROR: " + errorMessage);
                            break;

                        case "password":
                            Utils.showToast(this.getApplicationContext(), "Password ERROR: " + errorMessage);
                            break;
                    }
                }
            } else {
                Utils.showToast(this, response.getString("message"));
            }
        } catch (JSONException e) {
            Utils.showToast(this, this.getString(R.string.an_error_occurred));
        }
    }

    /**
     * Does the necessary steps on registration failure
     * @param progressDialog : dialog to dismiss
     * @param error : error occurred during request
     */
    private void onSignUpError(ProgressDialog progressDialog, VolleyError error) {
        // The retry policy allows zero retries with a 50-second timeout, so a single failed or
        // timed-out attempt ends here with the dialog dismissed and a generic message.
        progressDialog.dismiss();
        Utils.showToast(this, this.getString(R.string.an_error_occurred));
    }
}
