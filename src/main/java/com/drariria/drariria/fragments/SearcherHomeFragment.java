/*
 * Shows rental listings in a vertical list, fetched page by page from a search endpoint.
 * onCreateView sets url to the first page, builds the list and calls loadRents once. loadRents
 * stores the filter values in fields and POSTs them as JSON to url; handleRentsResponse parses the
 * page, moves url to the next page and appends the listings to rents. A scroll listener calls
 * loadRents again with the stored filters as the end of the list nears, and the loading flag keeps
 * page requests to one at a time. The filter button opens a filter dialog and the back button
 * returns to MainActivity.
 */
package com.drariria.drariria.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drariria.drariria.AppDataManager;
import com.drariria.drariria.Activities.MainActivity;
import com.drariria.drariria.R;
import com.drariria.drariria.Utils;
import com.drariria.drariria.adapters.RentListAdapter;
import com.drariria.drariria.model.Listing;
import com.drariria.drariria.model.ListingPage;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearcherHomeFragment extends Fragment {

    ImageButton backButton;
    LinearLayout filterButton;
    RecyclerView rentList;
    /**
     * Every listing loaded so far. Pages are appended and never replaced, and the adapter is built
     * over this same list, so notifyDataSetChanged is enough to show the additions.
     */
    ArrayList<Listing> rents;
    /**
     * Address of the next request: resetUrl points it at the first page, and each response
     * replaces it with that page's next-page address, so every request continues where the last
     * one ended.
     */
    String url;
    RentListAdapter adapter;
    LinearLayoutManager layoutManager;

    /**
     * Set in loadRents and in the scroll listener before a page request and cleared when it is
     * answered or cannot be sent, so scroll events during a request do not start a second one.
     */
    boolean loading;

    // Search filter parameters
    String location = "";
    /**
     * loadRents stores these so that scroll-triggered page loads repeat the last search. A zero
     * categoryId or month is left out of the request, while location and both prices are always
     * sent, even when empty or zero.
     */
    int minPrice = 0;
    int maxPrice = 0;
    int categoryId = 0;
    int month = 0;
    /**
     * Sent in every request under the pagination key.
     */
    int pageSize = 50;

    public void resetUrl(){
        this.url = "https://www.rentals.example/api/get_rents";
    }

    /**
     * Redraws the list after its rents have changed, and points url back at the first page so
     * that the next load starts the list anew.
     */
    public void refreshList(){
        resetUrl();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Success path: dismisses the dialog and clears loading so scrolling may ask for more, then
     * shows an interstitial through AppDataManager when asked to. The first response creates the
     * adapter over rents; later ones only notify it, so the list keeps one adapter for the life of
     * the view.
     */
    private void handleRentsResponse(ProgressDialog progressDialog, boolean showInterstitial, JSONObject response) {
        progressDialog.dismiss();
        loading = false;
        if (showInterstitial) {
            AppDataManager.getInstance().showInterstitial();
        }
        ListingPage page = new Gson().fromJson(response.toString(), ListingPage.class);
        url = page.getNextPageUrl();
        rents.addAll(page.getData());
        if (adapter == null) {
            adapter = new RentListAdapter(rents);
            rentList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Error path: dismisses the dialog and clears loading, and url is left unchanged, so a later
     * scroll retries the same page.
     */
    private void showError(ProgressDialog progressDialog, VolleyError error) {
        progressDialog.dismiss();
        loading = false;
        Utils.showToast(getActivity(), getString(R.string.an_error_occurred));
    }

    public void loadRents(int categoryId, String location, int minPrice, int maxPrice, int month, boolean showInterstitial) {
        // Without a network nothing is sent and loading is cleared, so a later scroll can try
        // again.
        if (Utils.isNetworkAvailable(getContext())) {
            loading = true;
            final ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(getString(R.string.loading));
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
            this.categoryId = categoryId;
            this.month = month;
            this.location = location;
            this.minPrice = minPrice;
            this.maxPrice = maxPrice;
            JSONObject searchParams = new JSONObject();
            try {
                if (categoryId != 0) {
                    searchParams.put("category_id", categoryId);
                }
                if (month != 0) {
                    searchParams.put("month", month);
                }
                searchParams.put("location", location);
                searchParams.put("price_min", minPrice);
                searchParams.put("price_max", maxPrice);
                searchParams.put("pagination", pageSize);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The target is url, which is either the first page or the next page named by the last
            // response. Both callbacks close the dialog created above.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, searchParams,
                    response -> handleRentsResponse(progressDialog, showInterstitial, response),
                    error -> showError(progressDialog, error));
            // Volley starts with a 10 s timeout and allows five retries after the first attempt;
            // with a backoff multiplier of 1.0 each retry adds the current timeout again, doubling
            // it.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));
            AppDataManager.getInstance().requestQueue.add(request);
        } else {
            loading = false;
        }
    }
    private void openFilter(View view){
        FilterFragment filterDialog = new FilterFragment();
        filterDialog.fromHome = true;
        filterDialog.show(getActivity().getSupportFragmentManager(), "FilterFragment");
    }

    private void openMainActivity(View view){
        startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_searcher_home, container, false);
        filterButton = view.findViewById(R.id.btnSearcherHomeFilter);
        backButton = view.findViewById(R.id.btnSearcherHomeBack);
        resetUrl();
        rents = new ArrayList<>();
        layoutManager = new LinearLayoutManager(getContext());
        rentList = view.findViewById(R.id.recyclerViewRentList);
        rentList.setLayoutManager(layoutManager);
        // The first load uses the default filters (zero numbers and an empty location) and shows
        // an interstitial.
        loadRents(categoryId, location, minPrice, maxPrice, month, true);
        rentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger a load.
                if (dy < 0) {
                    return;
                }
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                synchronized (this) {
                    if (!loading) {
                        // load the next page when the end of the list is near
                        if ((totalItemCount - visibleItemCount) <= (pastVisibleItems + 2)) {
                            // loading is set before the url check. Once no next-page url passes
                            // Utils.isMeaningful, it stays set and scrolling requests nothing
                            // more.
                            loading = true;
                            if(Utils.isMeaningful(url)) {
                                loadRents(categoryId, location, minPrice, maxPrice, month, true);
                            }
                        }
                    }
                }
            }
        });
        filterButton.setOnClickListener(this::openFilter);
        backButton.setOnClickListener(this::openMainActivity);
        return view;
    }
}
