// Stand-in for the Places library's Autocomplete (a Google service, not served here): it opens the stand-in's search screen.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    static final String EXTRA_PLACE = "place";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return (Place) intent.getSerializableExtra(EXTRA_PLACE);
    }

    /** The search screen always returns the place's name and LatLng, whatever the mode and fields. */
    public static class IntentBuilder {
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
