/*
 * Shows the user's bookmarked rents by sending the locally stored ids to the server in one POST
 * and listing the rents that come back. loadBookmarks builds a body of the form {"ids":[...]},
 * shows a progress dialog and queues the request on the shared Volley queue. onBookmarksLoaded or
 * onBookmarksError dismisses that dialog. A successful load puts in a new RentListAdapter, which
 * removes a row by itself when its bookmark is cleared while this fragment is in the main
 * container.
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
import com.drariria.drariria.AppDatabase;
import com.drariria.drariria.R;
import com.drariria.drariria.Utils;
import com.drariria.drariria.adapters.RentListAdapter;
import com.drariria.drariria.AppDataManager;
import com.drariria.drariria.model.Listing;
import com.drariria.drariria.model.ListingPage;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksFragment extends Fragment {

    RecyclerView recyclerView;
    RentListAdapter adapter;

    public BookmarksFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_searcher_bookmarks, container, false);
        recyclerView = view.findViewById(R.id.recyclerViewBookmarks);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        AppDatabase.getInstance(getContext()).getBookmarkIds();

        loadBookmarks();

        return view;
    }

    public void loadBookmarks() {
        // With no network nothing happens: no dialog, no message, and the list keeps its current
        // adapter.
        if (Utils.isNetworkAvailable(getContext())) {
            ArrayList<Integer> bookmarkIds = AppDatabase.getInstance(getContext()).getBookmarkIds();

            // With no bookmarks no request is sent, so the dialog never appears and the list stays
            // empty.
            if (bookmarkIds.size() == 0) {
                return;
            }

            ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(getString(R.string.loading));
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();

            JSONArray jsonArray = new JSONArray();
            JSONObject body = new JSONObject();

            // A JSONException here is ignored, and the request is still sent with whatever the
            // body holds by then.
            try {
                for(int i = 0; i < bookmarkIds.size(); i++) {
                    jsonArray.put(bookmarkIds.get(i));
                }

                body.put("ids", jsonArray);
            } catch (JSONException ex) {
            }

            JsonObjectRequest bookmarksRequest = new JsonObjectRequest(
                Request.Method.POST,
                    "https://www.rentapp.example/api/get_specific_rents",
                body,
                    response -> onBookmarksLoaded(progressDialog, response),
                    error -> onBookmarksError(progressDialog, error)

            );

            // Timeout of 50 000 ms per attempt, with up to 5 retries after the first attempt.
            bookmarksRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 5, 1.0f));
            AppDataManager.getInstance().requestQueue.add(bookmarksRequest);
        }

    }

    private void onBookmarksLoaded(ProgressDialog progressDialog, JSONObject response) {
        progressDialog.dismiss();
        // Gson maps the whole response into a ListingPage. getData() supplies the list the new
        // adapter shows and, on this screen, removes rows from.
        ListingPage listingPage = new Gson().fromJson(response.toString(), ListingPage.class);
        ArrayList<Listing> rents = listingPage.getData();
        adapter = new RentListAdapter(rents);
        recyclerView.setAdapter(adapter);
    }

    private void onBookmarksError(ProgressDialog progressDialog, VolleyError error) {
        progressDialog.dismiss();
        error.printStackTrace();
        Utils.showToast(getActivity(), getString(R.string.an_error_occurred));
    }
}
