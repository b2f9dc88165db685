/*
 * Shows rental listings as markers on a Google map, with a details card, bookmarks, place search
 * and the device location. onCreateView initializes Places, finds the views and builds the
 * autocomplete intent, then calls setupMap and requestLocationPermission. setupMap passes this
 * fragment to getMapAsync, and onMapReady wires the listeners and loads all rents without filters.
 * Each load replaces the markers and the markerRents lookup that showRentDetails uses to fill the
 * card and set selectedRent, which openRentDetails and toggleBookmark then act on. Location goes
 * from permission to the last known fix, and when no fix is available, to a settings check whose
 * answer returns through onActivityResult.
 */
package com.drariria.drariria.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drariria.drariria.AppDatabase;
import com.drariria.drariria.AppDataManager;
import com.drariria.drariria.Activities.RentDetailsActivity;
import com.drariria.drariria.R;
import com.drariria.drariria.Utils;
import com.drariria.drariria.model.Listing;
import com.drariria.drariria.model.ListingPage;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearcherMapFragment extends Fragment implements OnMapReadyCallback {

    TextView titleView, addressView, allCountView, priceView, monthView;
    LinearLayout monthLayout;
    ImageView coverImage;
    CardView detailsCard, searchCard, filterCard;
    public GoogleMap map;
    /**
     * Links each marker on the map to its listing. It is rebuilt on every load, so a marker click
     * finds the listing of a marker that is currently shown.
     */
    HashMap<Marker, Listing> markerRents;
    /**
     * Listing behind the last clicked marker; the details card and the bookmark button act on it.
     */
    Listing selectedRent;
    /**
     * Request codes that route the permission answer to onRequestPermissionsResult and the
     * settings-dialog answer to onActivityResult.
     */
    private final int locationPermissionCode = 1865;
    private final int resolutionRequestCode = 2658;
    private final float zoomLevel = 15;
    Intent placeIntent;
    /**
     * Gate for fetchLastLocation; it is set only when both location permissions are granted.
     */
    private Boolean locationPermitted = false;
    ImageButton bookmarkButton;

    /**
     * Jumps the camera to the point without animation.
     */
    private void moveCamera(LatLng location, float zoomLevel) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoomLevel));
    }


    /**
     * Replaces the markers of any earlier load with one marker per listing.
     */
    private void showRentMarkers(ProgressDialog progressDialog, JSONObject response) {
        // map.clear removes every marker, so markerRents is cleared as well to keep the two in
        // step.
        progressDialog.dismiss();
        map.clear();
        markerRents.clear();
        ArrayList<Listing> rentResponse = new ArrayList<>();
        // Only the listings of the single page in the response are shown; no next page is
        // followed.
        rentResponse.addAll(new Gson().fromJson(response.toString(), ListingPage.class).getData());
        for (Listing rent : rentResponse) {
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(new LatLng(rent.getLatitude(), rent.getLongitude()));
            markerOption.title(AppDatabase.getInstance(getContext()).getCategoryName(rent.getCategoryId()));
            // For each listing, the green marker image is scaled to a 40 dp square, converted to
            // pixels for the screen density.
            Bitmap markerIcon = ((BitmapDrawable)getResources().getDrawable(R.mipmap.ic_marker_green)).getBitmap();
            markerIcon = Bitmap.createScaledBitmap(markerIcon, Utils.dpToPx(getActivity(), 40),  Utils.dpToPx(getActivity(), 40), false);
            markerOption.icon(BitmapDescriptorFactory.fromBitmap(markerIcon));
            Marker marker = map.addMarker(markerOption);
            markerRents.put(marker, rent);
        }
    }

    private void showError(ProgressDialog progressDialog, VolleyError error) {
        progressDialog.dismiss();
        Utils.showToast(getActivity(), getString(R.string.an_error_occurred));
    }

    /**
     * Unlike the list screen, zero or empty filters are left out entirely and no page size is
     * sent. With all defaults, as from onMapReady, every check fails and the body is an empty JSON
     * object.
     */
    public void loadRents(int categoryId, String location, int minPrice, int maxPrice, int month) {
        if (Utils.isNetworkAvailable(getContext())) {

            final ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(getString(R.string.loading));
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();

            JSONObject searchParams = new JSONObject();
            try {
                if (categoryId != 0) {
                    searchParams.put("category_id", categoryId);
                }
                if (month!= 0) {
                    searchParams.put("month", month);
                }
                if (!location.equals("")) {
                    searchParams.put("location", location);
                }
                if (minPrice != 0) {
                    searchParams.put("price_min", minPrice);
                }
                if (maxPrice != 0) {
                    searchParams.put("price_max", maxPrice);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://www.rentals.example/api/get_rents", searchParams,
                    response -> showRentMarkers(progressDialog, response),
                    error -> showError(progressDialog, error));
            // Volley starts with a 50 s timeout and allows five retries after the first attempt;
            // with a multiplier of 1.0 each retry doubles the timeout.
            request.setRetryPolicy(new DefaultRetryPolicy(50000, 5, 1.0f));
            AppDataManager.getInstance().requestQueue.add(request);
        }
    }

    /**
     * Hands the selected listing to RentDetailsActivity under the rentDetails key.
     */
    private void openRentDetails(View v){
        Intent intent = new Intent(getContext(), RentDetailsActivity.class);
        intent.putExtra("rentDetails",selectedRent);
        getContext().startActivity(intent);
    }

    /**
     * Hides the keyboard, then shows the filter dialog with fromMap set on it.
     */
    private void openFilter(View view) {
        Utils.hideKeyboard(getActivity());
        FilterFragment filterDialog = new FilterFragment();
        filterDialog.fromMap = true;
        filterDialog.show(getActivity().getSupportFragmentManager(), "FilterFragment");
    }

    /**
     * Fills the details card from the listing behind the clicked marker: the category name from
     * the database, the price with its currency sign or a not-available text, a month row only
     * when month is non-zero, the bookmark icon from the database, and the cover image. Returning
     * false lets the map also run its default click behaviour for the marker.
     */
    private boolean showRentDetails(Marker marker) {
        selectedRent = markerRents.get(marker);
        titleView.setText(AppDatabase.getInstance(getContext()).getCategoryName(selectedRent.getCategoryId()));
        addressView.setText(selectedRent.getAddress());
        allCountView.setText(selectedRent.buildRoomSummary());
        if(Utils.isMeaningful(selectedRent.getPrice())) {
            priceView.setText(String.format("%s %s", selectedRent.getPrice(), getString(R.string.bdt_sign)));
        }
        else{
            priceView.setText(getString(R.string.price_not_available));
        }
        if(selectedRent.getMonth() != 0){
            monthView.setText(AppDataManager.getInstance().getMonthName(getContext(), selectedRent.getMonth()));
            monthLayout.setVisibility(View.VISIBLE);
        }
        else{
            monthView.setText("");
            monthLayout.setVisibility(View.GONE);
        }

        if(AppDatabase.getInstance(getContext()).isBookmarked(selectedRent.getId())){
            bookmarkButton.setImageResource(R.drawable.ic_bookmark);
        }
        else{
            bookmarkButton.setImageResource(R.drawable.ic_bookmark_border);
        }

        // The cover is loaded only when the listing has images; Picasso shows the placeholder
        // while loading and on failure.
        if(selectedRent.getRentImages() != null && selectedRent.getRentImages().size() > 0) {
            Picasso.get().load(selectedRent.getCover().getUrl()).placeholder(R.drawable.ic_image).error(R.drawable.ic_image).into(coverImage);
        }
        else{
            coverImage.setImageResource(R.drawable.ic_image);
        }
        detailsCard.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Any tap on the map away from a marker hides the card; selectedRent keeps its value.
     */
    private void hideRentDetails(LatLng latLng) {
        detailsCard.setVisibility(View.GONE);
    }

    /**
     * Flips the database bookmark of selectedRent and swaps the icon to match. selectedRent is set
     * by the marker click that shows the card and this button.
     */
    private void toggleBookmark(View view) {
        if(AppDatabase.getInstance(getContext()).isBookmarked(selectedRent.getId())){
            AppDatabase.getInstance(getContext()).removeBookmark(selectedRent.getId());
            bookmarkButton.setImageResource(R.drawable.ic_bookmark_border);
        }
        else{
            AppDatabase.getInstance(getContext()).addBookmark(selectedRent.getId());
            bookmarkButton.setImageResource(R.drawable.ic_bookmark);
        }
    }

    /**
     * A successful task can still carry no location. Reading its coordinates then throws, and the
     * catch falls back to requestLocationUpdates, which checks the device location settings.
     */
    private void onLocationResult(Task<Location> task) {
        if (task.isSuccessful()) {
            Location lastLocation = task.getResult();
            try {
                // Set the map's camera position to the current location of the device.
                LatLng currentLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                moveCamera(currentLocation, zoomLevel);

            } catch (Exception e) {
                requestLocationUpdates();
            }
        }
    }

    /**
     * Does nothing until permission is granted, and the result arrives in onLocationResult.
     * getLastLocation throws SecurityException when the permission is missing; that exception is
     * caught and ignored here.
     */
    public void fetchLastLocation() {
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        try {
            if (locationPermitted) {
                locationClient.getLastLocation().addOnCompleteListener(task -> {
                    onLocationResult(task);
                });
            }
        } catch (SecurityException e) {
        }
    }



    /**
     * If both permissions are already held, the flag is set at once. Otherwise the system dialog
     * is shown, and its answer arrives in onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationPermitted = true;
        } else {
            requestPermissions(permissions, locationPermissionCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every requested permission must be granted. An empty result, as when the dialog is
        // interrupted, leaves the flag false.
        locationPermitted = false;
        if (requestCode == locationPermissionCode) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        locationPermitted = false;
                        return;
                    }
                }
                locationPermitted = true;
                // Calling setupMap again leads to another onMapReady, which can now read the
                // location, turn on the location layer and reload the rents.
                setupMap();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the settings dialog, any result other than cancel waits 2 s before reading the
        // last location again.
        if (requestCode == resolutionRequestCode) {
            if (resultCode != Activity.RESULT_CANCELED) {
                //device changed location settings
                // get location 2 seconds after changed
                Handler handler = new Handler();
                handler.postDelayed(this::refreshLocation, 2000);
            }
        }
        // place search result
        if (requestCode == 897) {
            if (resultCode == Activity.RESULT_OK) {
                Place selectedPlace = Autocomplete.getPlaceFromIntent(data);
                moveCamera(selectedPlace.getLatLng(), zoomLevel);
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Utils.showToast(getContext(), getString(R.string.an_error_occurred));
            }
        }
    }

    private void startPlaceSearch(View view) {
        startActivityForResult(placeIntent, 897);
    }

    private void refreshLocation() {
        fetchLastLocation();
    }

    /**
     * Builds a high-accuracy request only to check whether the device settings allow it; no
     * updates are subscribed to here. The client is disconnected once the check result arrives.
     */
    private void requestLocationUpdates() {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(getContext()).addApi(LocationServices.API).build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10 * 1000L);
        locationRequest.setFastestInterval(5 * 1000L);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
                .setResultCallback(result -> {
                    googleApiClient.disconnect();
                    handleLocationSettings(result);
                });
    }

    /**
     * Only RESOLUTION_REQUIRED leads anywhere: it opens the system dialog, whose answer comes back
     * under resolutionRequestCode. Success and settings that cannot be fixed are only logged.
     */
    private void handleLocationSettings(LocationSettingsResult result) {
        Status status = result.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied.
                Log.i("Constraints", "All location settings are satisfied.");
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:               //   Location settings are not satisfied, but show a dialog to fix it
                Log.i("Constraints", "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                try {
                    status.startResolutionForResult(getActivity(), resolutionRequestCode);
                } catch (IntentSender.SendIntentException e) {
                    Log.i("Constraints", "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:               //      Location settings are inadequate, and cannot be fixed here. Dialog not created.
                Log.i("Constraints", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                break;
        }
    }

    /**
     * Reuses the child map fragment if one is already in the container; otherwise it adds a new
     * one. Either way, onMapReady is then called with this fragment as the callback.
     */
    private void setupMap(){
        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.searcher_map);
        if (mapFragment == null){
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            mapFragment = SupportMapFragment.newInstance();
            ft.add(R.id.searcher_map, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_searcher_map, container, false);
        // Places must be initialized before the autocomplete intent below is built.
        Places.initialize(getContext(),getString(R.string.google_api_key));
        markerRents = new HashMap<>();
        titleView = view.findViewById(R.id.tvSearcherMapTitle);
        addressView = view.findViewById(R.id.tvSearcherMapAddress);
        allCountView = view.findViewById(R.id.tvSearcherMapAllCount);
        priceView = view.findViewById(R.id.tvSearcherMapPrice);
        monthView = view.findViewById(R.id.tvSearcherMapMonth);
        monthLayout = view.findViewById(R.id.layoutSearcherMapMonth);
        coverImage = view.findViewById(R.id.ivSearcherMapCoverImage);
        detailsCard = view.findViewById(R.id.cvSearcherMapRentDetails);
        bookmarkButton = view.findViewById(R.id.btnSearcherMapBookmark);
        filterCard = view.findViewById(R.id.cvBtnSearcherMapFilter);
        searchCard = view.findViewById(R.id.cvSearch);
        // The autocomplete result carries only coordinates and a name, and onActivityResult reads
        // only the coordinates.
        List<Place.Field> fields = Arrays.asList(Place.Field.LAT_LNG, Place.Field.NAME);
        placeIntent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
                .build(getContext());
        searchCard.setOnClickListener(this::startPlaceSearch);
        filterCard.setOnClickListener(this::openFilter);
        // setupMap runs before the permission request, so the first onMapReady may find no
        // permission; a later grant calls setupMap again.
        setupMap();
        requestLocationPermission();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Commits an empty transaction on the activity's platform fragment manager before the view
        // is torn down; any exception is only printed.
        try {
            getActivity().getFragmentManager().beginTransaction().commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // fetchLastLocation is called before map is assigned; the camera itself is moved later, in
        // the location task's completion listener.
        fetchLastLocation();
        map = googleMap;
        // The my-location layer is turned on only when both permissions are held.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.setOnMarkerClickListener((Marker marker) -> showRentDetails(marker));
        map.setOnMapClickListener((LatLng latLng) -> hideRentDetails(latLng));
        detailsCard.setOnClickListener(v -> openRentDetails(v));
        bookmarkButton.setOnClickListener(v -> toggleBookmark(v));
        // With every filter at its empty value, the first load asks for all listings, with no
        // filters applied.
        int minPrice = 0;
        int maxPrice = 0;
        int categoryId = 0;
        int month = 0;
        loadRents(categoryId, "", minPrice, maxPrice, month);
    }

}
