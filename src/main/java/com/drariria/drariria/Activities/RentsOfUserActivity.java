/*
 * Shows the signed-in user's saved profile and a list of that user's rental listings. The profile
 * texts come from the same default shared preferences keys that OwnerSignUpActivity writes.
 * loadRents fetches the listings through the shared Volley queue, sending the saved token as a
 * bearer header. On reply, Gson turns the JSON into a ListingPage, and its data list feeds a new
 * RentListAdapter on the recycler view.
 */
package com.drariria.drariria.Activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drariria.drariria.AppDataManager;
import com.drariria.drariria.R;
import com.drariria.drariria.Utils;
import com.drariria.drariria.adapters.RentListAdapter;
import com.drariria.drariria.model.Listing;
import com.drariria.drariria.model.ListingPage;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Rent list activity
 */
public class RentsOfUserActivity extends AppCompatActivity {
    /**
     * Static, so it can be reached without an instance of this activity; every successful load
     * replaces it with a new adapter.
     */
    public static RentListAdapter rentListAdapter;
    LinearLayoutManager layoutManager;
    RecyclerView rentRecyclerView;
    TextView nameText;
    TextView addressText;
    TextView phoneText;
    TextView emailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.applySavedLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rents_of_user);

        if (getSupportActionBar() != null) getSupportActionBar().hide();

        nameText = findViewById(R.id.tvRentsOfUserName);
        addressText = findViewById(R.id.tvRentsOfUserAddress);
        phoneText = findViewById(R.id.tvRentsOfUserPhone);
        emailText = findViewById(R.id.tvRentsOfUserEmail);
        // A key that has never been saved shows as empty text.
        nameText.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("user_name", ""));
        addressText.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("user_address", ""));
        phoneText.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("user_phone", ""));
        emailText.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("user_email", ""));
        layoutManager = new LinearLayoutManager(this);
        rentRecyclerView = findViewById(R.id.recyclerViewRentList);
        rentRecyclerView.setLayoutManager(layoutManager);
        // Runs on every creation of the activity, after the layout manager is attached, so the
        // adapter set when the reply arrives has a layout to fill.
        loadRents();
    }

    /**
     * Loads rents into list view
     */
    public void loadRents() {
        // Without a network connection nothing is requested and the list stays empty.
        if (Utils.isNetworkAvailable(this)) {
            /**
             * create a progress dialog to indicate loading status
             */
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(this.getString(R.string.loading));
            progressDialog.setMessage(this.getString(R.string.please_wait));
            progressDialog.show();


            /**
             * generate the GET request to send asynchronously
             */
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                    "https://www.rentals.example/api/get_rents_of_user",
                    null,
                    (JSONObject response) -> onRentsLoaded(progressDialog, response),
                    (VolleyError error) -> onLoadError(progressDialog, error)) {
                // Volley asks for headers when it performs the request, so the token is read from
                // preferences at that moment. The Accept header asks for a JSON reply.
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("token", ""));
                    params.put("Accept", "application/json");

                    return params;
                }
            };

            /**
             * Set request rules
             */
            request.setRetryPolicy(new DefaultRetryPolicy(
                    50000,
                    5,
                    1.0f
            ));

            /**
             * Add this request to request queue
             */
            AppDataManager.getInstance().requestQueue.add(request);
        }
    }

    /**
     * Shows the loaded rents in the list
     * @param progressDialog : dialog to dismiss
     * @param response : page of rents returned by the server
     */
    private void onRentsLoaded(ProgressDialog progressDialog, JSONObject response) {
        /**
         * dismiss the progress dialog
         */
        progressDialog.dismiss();
        // Gson maps the whole reply onto ListingPage, and only its data list is used.
        ListingPage listingPage = new Gson().fromJson(response.toString(), ListingPage.class);
        ArrayList<Listing> rents = listingPage.getData();

        // Each load builds a new adapter rather than updating the previous one.
        rentListAdapter = new RentListAdapter(rents);
        rentRecyclerView.setAdapter(rentListAdapter);
    }

    /**
     * Does the necessary steps on loading failure
     * @param progressDialog : dialog to dismiss
     * @param error : error occurred during request
     */
    private void onLoadError(ProgressDialog progressDialog, VolleyError error) {
        // Reached on any Volley error, including the case where the 50-second timeout passes on
        // the first attempt and on all five retries; the multiplier of 1.0 keeps the timeout the
        // same each time.
        progressDialog.dismiss();
        Utils.showToast(this, this.getString(R.string.an_error_occurred));
    }
}
