// Stand-in for the Places library's AutocompleteActivity (a Google service, not served here): a search box answered by Geocoder.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;
    /** Public, so that its answers can be set (e.g. through Robolectric's ShadowGeocoder). */
    public Geocoder geocoder;
    private EditText nameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this);
        nameInput = new EditText(this);
        nameInput.setId(android.R.id.edit);
        nameInput.setHint("Search");
        Button searchButton = new Button(this);
        searchButton.setId(android.R.id.button1);
        searchButton.setText("Search");
        searchButton.setOnClickListener(v -> search());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(nameInput);
        layout.addView(searchButton);
        setContentView(layout);
    }

    private void search() {
        String name = nameInput.getText().toString();
        // The listener form (API 33) is the one that Robolectric's ShadowGeocoder answers.
        geocoder.getFromLocationName(name, 1, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                runOnUiThread(() -> finishWith(name, addresses));
            }

            @Override
            public void onError(String errorMessage) {
                runOnUiThread(() -> finishWith(name, null));
            }
        });
    }

    /** The first address found is the place; when none is found the result is RESULT_ERROR. */
    private void finishWith(String name, List<Address> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            setResult(RESULT_ERROR);
        } else {
            Address address = addresses.get(0);
            Place place = new Place(name, new LatLng(address.getLatitude(), address.getLongitude()));
            setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, place));
        }
        finish();
    }
}
