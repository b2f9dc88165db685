/*
 * Lists the rents in the user's viewing history. The ids from AppDatabase.getHistoryIds are posted
 * as {"ids":[...]} in one request, and the page that comes back fills a new RentListAdapter.
 * onCreateView sets up a vertical list and calls loadHistory once. loadHistory shows a progress
 * dialog, which the success or error handler dismisses.
 */
package com.drariria.drariria.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drariria.drariria.AppDataManager;
import com.drariria.drariria.AppDatabase;
import com.drariria.drariria.R;
import com.drariria.drariria.Utils;
import com.drariria.drariria.adapters.RentListAdapter;
import com.drariria.drariria.model.Listing;
import com.drariria.drariria.model.ListingPage;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment {

    RecyclerView recyclerView;
    RentListAdapter adapter;

    public HistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_searcher_history, container, false);
        recyclerView = view.findViewById(R.id.recyclerViewHistory);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        loadHistory();

        return view;
    }

    public void loadHistory() {
        // With no network nothing happens and the list keeps its current adapter.
        if (Utils.isNetworkAvailable(getContext())) {
            ArrayList<Integer> historyIds = AppDatabase.getInstance(getContext()).getHistoryIds();

            // An empty history sends no request and shows no dialog.
            if (historyIds.size() == 0) {
                return;
            }

            ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(getString(R.string.loading));
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();

            JSONArray jsonArray = new JSONArray();
            JSONObject body = new JSONObject();

            // A JSONException here is ignored, and the request is still sent with the body as
            // built so far.
            try {
                for(int i = 0; i < historyIds.size(); i++) {
                    jsonArray.put(historyIds.get(i));
                }

                body.put("ids", jsonArray);
            } catch (JSONException ex) {
            }

            JsonObjectRequest historyRequests = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://www.rentapp.example/api/get_specific_rents",
                    body,
                    response -> onHistoryLoaded(progressDialog, response),
                    error -> onHistoryError(progressDialog, error)

            );

            // Timeout of 50 000 ms per attempt, with up to 5 retries after the first attempt.
            historyRequests.setRetryPolicy(new DefaultRetryPolicy(50000, 5, 1.0f));
            AppDataManager.getInstance().requestQueue.add(historyRequests);
        }
    }

    private void onHistoryLoaded(ProgressDialog progressDialog, JSONObject response) {
        progressDialog.dismiss();
        // Gson maps the whole response into a ListingPage, whose getData() list backs the new
        // adapter.
        ListingPage listingPage = new Gson().fromJson(response.toString(), ListingPage.class);
        ArrayList<Listing> rents = listingPage.getData();
        // Every load replaces the adapter instead of updating the old one. Rows can still be
        // bookmarked here, but RentListAdapter removes rows only while the bookmarks fragment is
        // current.
        adapter = new RentListAdapter(rents);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Only a toast is shown, and the error itself is not logged.
     */
    private void onHistoryError(ProgressDialog progressDialog, VolleyError error) {
        progressDialog.dismiss();
        Utils.showToast(getActivity(), getString(R.string.an_error_occurred));
    }
}
