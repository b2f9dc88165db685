/*
 * Offers edit and delete actions for the Listing that the caller puts in the public rent field
 * before showing the dialog. Edit opens AddRentActivity with the rent as the "rentDetails" extra
 * and closes the dialog. Delete sends an authorized DELETE request with the rent's id. On success
 * it removes the same Listing from RentsOfUserActivity's static adapter list and redraws it. On
 * failure it shows a toast and leaves the dialog open.
 */
package com.drariria.drariria.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drariria.drariria.Activities.AddRentActivity;
import com.drariria.drariria.Activities.RentsOfUserActivity;
import com.drariria.drariria.AppDataManager;
import com.drariria.drariria.R;
import com.drariria.drariria.Utils;
import com.drariria.drariria.model.Listing;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditRentPopupFragment extends DialogFragment {

    ImageButton editButton;
    ImageButton deleteButton;
    /**
     * Set by the caller before show; both actions read it, and deleteRent calls getId on it.
     */
    public Listing rent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_rent_popup, container, false);

        editButton = view.findViewById(R.id.btnRentListEdit);
        deleteButton = view.findViewById(R.id.btnRentListDelete);

        editButton.setOnClickListener(view1 -> openEditRent(view1));
        deleteButton.setOnClickListener(view1 -> deleteRent(view1));

        return view;
    }

    /**
     * The activity starts before dismiss, and both use this fragment's context, so the order
     * matters while it is still attached.
     */
    private void openEditRent(View view) {
        Intent intent = new Intent(getContext(), AddRentActivity.class);
        intent.putExtra("rentDetails", rent);
        getContext().startActivity(intent);
        dismiss();
    }

    private void deleteRent(View view) {
        // With no network the tap does nothing and the dialog stays open.
        if (Utils.isNetworkAvailable(getContext())) {
            ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(getString(R.string.loading));
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();

            JsonObjectRequest rentDeletionRequest = new JsonObjectRequest(
                    Request.Method.DELETE,
                    "https://www.rentapp.example/api/delete_rent?rent_id=" + rent.getId(),
                    null,
                    response -> onDeleteSuccess(progressDialog, response),
                    error -> showDeleteError(progressDialog, error)
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", "Bearer " + PreferenceManager.getDefaultSharedPreferences(
                            EditRentPopupFragment.this.getContext()).getString("token", ""));
                    params.put("Accept", "application/json");
                    return params;
                }
            };

            // 50 s timeout and no retry: a deletion sent again after a slow success would fail.
            rentDeletionRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, 1.0f));
            AppDataManager.getInstance().requestQueue.add(rentDeletionRequest);
        }
    }

    private void onDeleteSuccess(ProgressDialog progressDialog, JSONObject response) {
        progressDialog.dismiss();
        // remove(Object) matches with Listing.equals, so this depends on the adapter holding this
        // object or an equal one. It also requires RentsOfUserActivity's static adapter to be set.
        RentsOfUserActivity.rentListAdapter.rents.remove(this.rent);
        RentsOfUserActivity.rentListAdapter.notifyDataSetChanged();
        this.dismiss();
    }

    /**
     * The progress dialog closes but this popup stays open, so the user can tap delete again.
     */
    private void showDeleteError(ProgressDialog progressDialog, VolleyError error) {
        progressDialog.dismiss();
        Utils.showToast(getActivity(), getString(R.string.an_error_occurred));
    }
}
