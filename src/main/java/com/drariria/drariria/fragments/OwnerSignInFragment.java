/*
 * Signs an owner in from a dialog. Once both fields are non-empty, the trimmed email and password
 * are posted as JSON, and the "message" in the reply decides the outcome. On "success", the token
 * and user profile go to default shared preferences, verified phone numbers go to AppDatabase,
 * categories are fetched and OwnerMainActivity starts. "error" and "banned" each show their own
 * toast. Network failures and replies without a "message" show a general error toast. The saved
 * "token" is sent later as a bearer token, for example by the rent deletion in
 * EditRentPopupFragment.
 */
package com.drariria.drariria.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drariria.drariria.Activities.OwnerMainActivity;
import com.drariria.drariria.Activities.OwnerSignUpActivity;
import com.drariria.drariria.AppDataManager;
import com.drariria.drariria.AppDatabase;
import com.drariria.drariria.R;
import com.drariria.drariria.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnerSignInFragment extends DialogFragment {

    EditText emailInput;
    EditText passwordInput;
    TextView signInButton;
    TextView signUpButton;
    TextView forgotPasswordButton;
    /**
     * Filled from the inputs on each sign-in tap and read by login when it builds the request
     * body.
     */
    String email = "";
    String password = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_owner_signin, container, false);

        emailInput = view.findViewById(R.id.etOwnerSignInEmail);
        passwordInput = view.findViewById(R.id.etOwnerSignInPassword);
        signInButton = view.findViewById(R.id.btnOwnerSignIn);
        signUpButton = view.findViewById(R.id.tvSignUp);
        forgotPasswordButton = view.findViewById(R.id.tvForgotPassword);

        signInButton.setOnClickListener(view1 -> onSignInClicked(view1));
        signUpButton.setOnClickListener(view1 -> openSignUp(view1));
        forgotPasswordButton.setOnClickListener(view1 -> openPasswordReset(view1));

        return view;
    }

    private void openPasswordReset(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rentapp.example/password/reset"));
        startActivity(intent);
    }

    /**
     * NEW_TASK together with CLEAR_TASK clears the current task before sign-up starts, so Back
     * does not return to this screen.
     */
    private void openSignUp(View view) {
        startActivity(new Intent(getContext(), OwnerSignUpActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    private void onSignInClicked(View view) {
        email = emailInput.getText().toString().trim();
        // Both values are trimmed, so spaces around the password are not sent, and input made only
        // of spaces counts as empty.
        password = passwordInput.getText().toString().trim();

        // Email is checked first, so when both fields are empty only the email toast appears.
        if (email.equals("")) {
            Utils.showToast(getContext(), getString(R.string.email_required));
        } else if (password.equals("")) {
            Utils.showToast(getContext(), getString(R.string.password_required));
        } else {
            login();
        }
    }

    private void login() {
        // With no network the tap does nothing visible.
        if (Utils.isNetworkAvailable(getActivity())) {
            ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(getString(R.string.signing_in));
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();

            JSONObject jsonBody = new JSONObject();

            try {
                jsonBody.put("email", email);
                jsonBody.put("password", password);
            } catch (JSONException error) {
                error.printStackTrace();
            }

            JsonObjectRequest signInRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://www.rentapp.example/api/login",
                    jsonBody,
                    response -> onLoginResponse(progressDialog, response),
                    error -> onLoginError(progressDialog, error)
            );

            // Timeout of 50 000 ms per attempt, with up to 5 retries after the first attempt.
            signInRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 5, 1.0f));
            AppDataManager.getInstance().requestQueue.add(signInRequest);
        }
    }

    private void onLoginResponse(ProgressDialog progressDialog, JSONObject response) {
        progressDialog.dismiss();
        try {
            // The three message values are checked separately; any other value shows nothing and
            // leaves the dialog open.
            if (response.getString("message").equals("success")) {
                // Any exception in this block, such as a missing user field, is dropped. Values
                // saved before it stay saved, and the code still goes on to fetch categories and
                // open OwnerMainActivity.
                try {
                    JSONObject data = response.getJSONObject("data");
                    JSONObject user = data.getJSONObject("user");
                    JSONArray verifiedPhoneNumbers = data.getJSONArray("verified_phone_numbers");

                    // Each value is written with its own edit and apply; apply updates the
                    // in-memory preferences at once and writes to disk in the background.
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("token", data.getString("token")).apply();
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("user_name", user.getString("name")).apply();
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("user_type", user.getString("type")).apply();
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("user_id", user.getString("id")).apply();
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("user_address", user.getString("permanent_address")).apply();
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("user_phone", user.getString("phone")).apply();
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("user_email", user.getString("email")).apply();

                    // If an entry lacks "phone_number", the numbers before it are saved and the
                    // catch below skips the rest.
                    for(int i = 0; i < verifiedPhoneNumbers.length(); i++) {
                        JSONObject number = verifiedPhoneNumbers.getJSONObject(i);
                        AppDatabase.getInstance(getActivity()).saveVerifiedPhoneNumber(number.getString("phone_number"));
                    }
                } catch (Exception error) {
                }

                // fetchCategories is called before OwnerMainActivity starts and before this dialog
                // closes.
                AppDataManager.getInstance().fetchCategories(getActivity());
                startActivity(new Intent(getActivity(), OwnerMainActivity.class));
                this.dismiss();
            }

            if (response.getString("message").equals("error")) {
                Utils.showToast(getActivity(), getString(R.string.wrong_credentials));
            }

            if (response.getString("message").equals("banned")) {
                Utils.showToast(getActivity(), getString(R.string.account_banned));
            }

        } catch (JSONException error) {
            // Reached when the reply has no "message" string; the dialog stays open for another
            // attempt.
            Utils.showToast(getActivity(), getString(R.string.an_error_occurred));
        }
    }

    /**
     * Called for timeouts after the retries run out and for HTTP error statuses; the dialog stays
     * open.
     */
    private void onLoginError(ProgressDialog progressDialog, VolleyError error) {
        progressDialog.dismiss();
        Utils.showToast(getActivity(), getString(R.string.an_error_occurred));
    }
}
