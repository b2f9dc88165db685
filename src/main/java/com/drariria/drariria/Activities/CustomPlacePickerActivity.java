/*
 * Shows a map whose center the user positions, then returns that center to the caller. The user
 * can pan, search for a place through the Places autocomplete overlay, or jump to the device's
 * last known location. At startup the activity asks for location permission and loads the map
 * asynchronously; once the map is ready it fetches the last known location. When no location is
 * available, a location-settings check may open a system dialog, and its result triggers another
 * fetch two seconds later. Confirming puts the camera target into the result intent as "lat" and
 * "lng" doubles and finishes; request codes 1865, 2658 and 897 route permission, settings and
 * autocomplete results.
 */
package com.drariria.drariria.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.drariria.drariria.R;
import com.drariria.drariria.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.Arrays;
import java.util.List;

public class CustomPlacePickerActivity extends FragmentActivity implements OnMapReadyCallback
{
    /**
     * Set in onMapReady; onConfirmLocation reads its camera, so it relies on the map having
     * loaded.
     */
    public GoogleMap map;
    Intent autocompleteIntent;
    CardView searchCard;

    private void onConfirmLocation(View view)
    {
        // The camera target is the point under the screen center, which is the location being
        // picked.
        LatLng position = map.getCameraPosition().target;

        Intent data = new Intent();

        data.putExtra("lat", position.latitude);

        data.putExtra("lng", position.longitude);

        this.setResult(Activity.RESULT_OK, data);

        this.finish();
    }

    private void handleLastLocation(Task<Location> task)
    {
        // A failed task is ignored and the camera stays where it is.
        if(task.isSuccessful())
        {
            Location location = task.getResult();

            try
            {
                // If the task succeeds but getResult gives no location, this dereference throws,
                // and the catch turns to the settings check, which can prompt the user to turn
                // location on.
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

                this.moveCamera(latLng);
            }

            catch (Exception ex)
            {
                this.checkLocationSettings();
            }
        }
    }

    private void handleLocationSettings(LocationSettingsResult response)
    {
        final String TAG = "Constraints";
        final Status status = response.getStatus();

        // Only RESOLUTION_REQUIRED leads to further action; the other codes are just logged.
        switch (status.getStatusCode())
        {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "All location settings are satisfied.");
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");

                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(CustomPlacePickerActivity.this, settingsRequestCode);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                break;
        }
    }

    private void moveCamera(LatLng latLng)
    {
        if(map != null)
        {
            // Zoom level 15 is applied on every move, whether the target comes from the device
            // location or from a search result.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }
    }

    /**
     * Written by requestLocationPermission and onRequestPermissionsResult; fetchLastLocation does
     * nothing while it is false.
     */
    private Boolean locationPermissionGranted = false;
    private final int locationPermissionRequestCode = 1865;
    private final int settingsRequestCode = 2658;

    private void requestLocationPermission()
    {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        // Both fine and coarse location must already be granted to skip the prompt; otherwise the
        // answer arrives later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationPermissionGranted = true;

        else
            requestPermissions(permissions, locationPermissionRequestCode);
    }

    private void onSearchClicked(View view)
    {
        // The search result comes back in onActivityResult under request code 897.
        startActivityForResult(autocompleteIntent, 897);
    }

    private void initMap()
    {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // getMapAsync calls onMapReady on this activity once the map exists; if the fragment is
        // not found, nothing happens.
        if (mapFragment != null)
            mapFragment.getMapAsync(this);
    }

    private void checkLocationSettings()
    {
        // The client is connected here and disconnected inside the result callback, so each
        // settings check uses its own short-lived client.
        GoogleApiClient client = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
        client.connect();

        LocationRequest locationRequest = LocationRequest.create();
        // This request (high accuracy, 10-second interval, 5-second fastest) is never used to
        // receive updates; it only describes what the device settings must support.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10 * 1000L);
        locationRequest.setFastestInterval(5 * 1000L);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        LocationServices.SettingsApi.checkLocationSettings(client, builder.build()).setResultCallback(response -> {
            client.disconnect();
            handleLocationSettings(response);
        });
    }

    public void fetchLastLocation()
    {
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        try
        {
            // No request is made while the flag is false; the SecurityException catch covers
            // getLastLocation if the permission is missing at run time.
            if (locationPermissionGranted)
            {
                fusedLocationProviderClient.getLastLocation().addOnCompleteListener(task -> handleLastLocation(task));
            }
        } catch (SecurityException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any settings-dialog result other than cancel schedules a new fetch 2000 ms later on a
        // handler for the current thread.
        if(requestCode == settingsRequestCode && resultCode != Activity.RESULT_CANCELED)
        {
            Handler handler = new Handler();
            handler.postDelayed(this::fetchLastLocation, 2000);
        }

        if(requestCode == 897)
        {
            switch (resultCode)
            {
                case RESULT_OK:
                {
                    // LAT_LNG is among the fields requested in onCreate, so the place carries
                    // coordinates. A cancelled search matches neither case and leaves the map
                    // unchanged.
                    Place place = Autocomplete.getPlaceFromIntent(data);

                    this.moveCamera(place.getLatLng());
                }
                break;

                case AutocompleteActivity.RESULT_ERROR:
                {
                    Utils.showToast(this, this.getString(R.string.an_error_occurred));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so it applies to the views created afterwards.
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_place_picker);

        // Places must be initialized before the autocomplete intent below is built.
        Places.initialize(this, this.getString(R.string.google_api_key));

        searchCard = findViewById(R.id.cvSearch);

        ImageView btnOK = findViewById(R.id.btnPlacePickerOK);

        // Only LAT_LNG is read by this screen; NAME is requested as well.
        List<Place.Field> fields = Arrays.asList(Place.Field.LAT_LNG, Place.Field.NAME);

        autocompleteIntent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
                .build(this);

        searchCard.setOnClickListener(view -> this.onSearchClicked(view));

        btnOK.setOnClickListener(btn -> this.onConfirmLocation(btn));

        initMap();

        // The permission request runs after initMap, so onMapReady may come before or after the
        // answer. A grant calls initMap again, so the map setup is repeated with the permission in
        // place.
        this.requestLocationPermission();
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // The fetch starts before map is assigned, but its callback is asynchronous and moveCamera
        // ignores a null map.
        this.fetchLastLocation();
        map = googleMap;

        // The my-location layer requires these permissions, so it is enabled only when both are
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            map.setMyLocationEnabled(true);

        map.getUiSettings().setMyLocationButtonEnabled(true);

        map.getUiSettings().setZoomControlsEnabled(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        locationPermissionGranted = false;

        // Example: grantResults {GRANTED, DENIED} returns at the second entry with the flag false;
        // an empty array from a cancelled dialog also leaves it false.
        if (requestCode == locationPermissionRequestCode)
        {
            if (grantResults.length > 0)
            {
                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        locationPermissionGranted = false;

                        return;
                    }
                }

                locationPermissionGranted = true;

                // Asking for the map again makes onMapReady fetch the location and enable the
                // my-location layer now that permission exists.
                this.initMap();
            }
        }
    }
}
