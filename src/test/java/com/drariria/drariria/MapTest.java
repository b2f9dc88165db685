/*
 * Drives the searcher's map tab and the rent form's place picker under Robolectric, asserting on
 * views, launched intents and camera targets. openMap starts the app through startWithCategories,
 * enters as searcher, taps the map item and polls until the map fragment, its GoogleMap and 60
 * markers all exist; the fields main, searcher and map keep those screens for the assertions that
 * follow. permitLocation grants both location permissions and sets a last known gps fix, so it
 * must run before anything reads the location. searchPlace builds the Places autocomplete screen
 * from the intent the search card started, makes its geocoder answer with one address, submits,
 * and delivers that screen's result to the caller, which then moves its camera.
 */
package com.drariria.drariria;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drariria.drariria.Activities.AddRentActivity;
import com.drariria.drariria.Activities.CustomPlacePickerActivity;
import com.drariria.drariria.Activities.MainActivity;
import com.drariria.drariria.Activities.OwnerMainActivity;
import com.drariria.drariria.Activities.RentDetailsActivity;
import com.drariria.drariria.Activities.SearcherMainActivity;
import com.drariria.drariria.fragments.SearcherMapFragment;
import com.drariria.drariria.model.Listing;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

/** The searcher's map tab, its filter, search and location, and the rent form's place picker. */
public class MapTest extends ServerTest {

    private MainActivity main;
    private SearcherMainActivity searcher;
    /**
     * Assigned inside the waitFor condition of openMap, so it stays null until the fragment with
     * that tag is found.
     */
    private SearcherMapFragment map;

    /** Enters as searcher and opens the map tab, waiting for the rents' markers. */
    private void openMap() {
        main = startWithCategories();
        main.findViewById(R.id.btnEnterAsSearcher).performClick();
        searcher = next(main, SearcherMainActivity.class);
        searcher.findViewById(R.id.bn_menu_map).performClick();
        // The condition assigns map as a side effect and short-circuits, so map.map is read only
        // once the fragment exists and the marker count only once the GoogleMap is ready; 60 is
        // the number of markers every test expects at start.
        waitFor(() -> (map = (SearcherMapFragment) searcher.getSupportFragmentManager()
                .findFragmentByTag("SearcherMapFragment")) != null && map.map != null && markers().getChildCount() == 60);
    }

    /** The map's one view, whose children are the markers. */
    private ViewGroup markers() {
        ViewGroup container = map.getView().findViewById(R.id.searcher_map);
        // Fails fast if the map view holds more than one child, before child 0 is cast and taken
        // as the marker group.
        assertEquals(1, container.getChildCount());
        return (ViewGroup) container.getChildAt(0);
    }

    private TextView card(int id) {
        return map.getView().findViewById(id);
    }

    private int icon(int id) {
        // Compares the resource id the ImageView's drawable was created from, so the empty and
        // filled bookmark icons are told apart without comparing bitmaps.
        return shadowOf(((ImageView) map.getView().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void assertAt(double lat, double lng, GoogleMap googleMap) {
        LatLng target = googleMap.getCameraPosition().target;
        // A tolerance of 1e-9 requires the exact coordinates passed in, so any rounding or offset
        // of the camera target fails the check.
        assertEquals(lat, target.latitude, 1e-9);
        assertEquals(lng, target.longitude, 1e-9);
    }

    private static void permitLocation(double lat, double lng) {
        Context app = RuntimeEnvironment.getApplication();
        // Permissions are granted on the application shadow, so checks made from any activity see
        // them; the Location built next is what a last-known lookup for the gps provider returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", location);
    }

    /** Taps the search card, searches the name in the Places screen and hands its result back. */
    private static void searchPlace(Activity caller, View searchCard, double lat, double lng) {
        searchCard.performClick();
        // Taking the started intent both lets the Places screen be built from its extras and gives
        // receiveResult the object it matches on at the end.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        AutocompleteActivity screen = Robolectric.buildActivity(AutocompleteActivity.class, intent).setup().get();
        Address address = new Address(Locale.US);
        address.setLatitude(lat);
        address.setLongitude(lng);
        // The geocoder shadow answers with this one address, so the coordinates the screen returns
        // are the ones passed in, whatever name is typed.
        shadowOf(screen.geocoder).setFromLocation(Collections.singletonList(address));
        ((EditText) screen.findViewById(android.R.id.edit)).setText("Ramna Park");
        screen.findViewById(android.R.id.button1).performClick();
        // The screen finishes on its own after the submit, so the test polls isFinishing rather
        // than checking at once.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    @Test
    public void mapTabShowsRentsAndTheirCard() {
        openMap();
        // The marker's text is the rent's title, here the first of the 60.
        assertEquals("Family Flat", ((TextView) markers().getChildAt(0)).getText().toString());
        markers().getChildAt(0).performClick();
        // A marker click shows the details card, which is then checked field by field.
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.cvSearcherMapRentDetails).getVisibility());
        assertEquals("Family Flat", card(R.id.tvSearcherMapTitle).getText().toString());
        assertEquals("House 33, Main Road, Tejgaon, Dhaka", card(R.id.tvSearcherMapAddress).getText().toString());
        // The counts line reads room, dining, bath, kitchen and balcony in that order, with 0
        // shown as a number and not left out.
        assertEquals("1 Room, 0 Dining, 1 Bath, 1 Kitchen, 1 Balcony", card(R.id.tvSearcherMapAllCount).getText().toString());
        assertEquals("26400 BDT", card(R.id.tvSearcherMapPrice).getText().toString());
        assertEquals("January", card(R.id.tvSearcherMapMonth).getText().toString());
        assertEquals(R.drawable.ic_image, icon(R.id.ivSearcherMapCoverImage));
        // Before the click the border icon shows; the click stores rent 60 as bookmarked in
        // AppDatabase and swaps in the filled icon.
        assertEquals(R.drawable.ic_bookmark_border, icon(R.id.btnSearcherMapBookmark));
        map.getView().findViewById(R.id.btnSearcherMapBookmark).performClick();
        assertTrue(AppDatabase.getInstance(searcher).isBookmarked(60));
        assertEquals(R.drawable.ic_bookmark, icon(R.id.btnSearcherMapBookmark));
        // Tapping the card opens RentDetailsActivity with the rent serialized under "rentDetails",
        // whose id must be 60.
        map.getView().findViewById(R.id.cvSearcherMapRentDetails).performClick();
        Intent details = shadowOf(searcher).getNextStartedActivity();
        assertEquals(RentDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(60, (int) ((Listing) details.getSerializableExtra("rentDetails")).getId());
        // A click on the marker group itself, off any marker, hides the card again.
        markers().performClick();
        assertEquals(View.GONE, map.getView().findViewById(R.id.cvSearcherMapRentDetails).getVisibility());
        searcher.findViewById(R.id.bn_menu_map).performClick();
        waitFor(() -> true);
        // Tapping the map item while already on the map tab leaves exactly 60 markers, so no
        // second set is stacked.
        assertEquals(60, markers().getChildCount());
    }

    @Test
    public void mapFilterShowsOnlyMatchingRents() {
        openMap();
        map.getView().findViewById(R.id.cvBtnSearcherMapFilter).performClick();
        waitFor(() -> searcher.getSupportFragmentManager().findFragmentByTag("FilterFragment") != null);
        View filter = searcher.getSupportFragmentManager().findFragmentByTag("FilterFragment").getView();
        // The filter opened from the map keeps its location section hidden.
        assertEquals(View.GONE, filter.findViewById(R.id.layoutFilterLocation).getVisibility());
        ((Spinner) filter.findViewById(R.id.spinnerFilterCategory)).setSelection(3);
        // Spinner position 3 is chosen before OK; the wait below expects the markers to fall from
        // 60 to 6, each titled Sublet.
        filter.findViewById(R.id.btnFilterOk).performClick();
        waitFor(() -> markers().getChildCount() == 6);
        for (int i = 0; i < 6; i++) {
            assertEquals("Sublet", ((TextView) markers().getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void mapSearchAndLocationMoveTheCamera() {
        openMap();
        // The searcher screen asked for location while the map opened; its request code and
        // permissions are replayed with two results of 0, which is PERMISSION_GRANTED.
        PermissionsRequest asked = shadowOf(searcher).getLastRequestedPermission();
        // The fix is put in place before the result is delivered so the location read after it
        // finds these coordinates.
        permitLocation(23.75, 90.39);
        searcher.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        // Polls until the camera target latitude is non-zero, then checks it is exactly the
        // permitted fix.
        waitFor(() -> map.map.getCameraPosition().target.latitude != 0);
        assertAt(23.75, 90.39, map.map);
        // The map loads the rents again; their markers replace the earlier ones.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Counted only after the progress dialog of the reload has closed.
        assertEquals(60, markers().getChildCount());
        // Called again only for its assertion that the map view still holds one child.
        markers();
        // The searched place, not the device location, must now be the camera target.
        searchPlace(searcher, map.getView().findViewById(R.id.cvSearch), 23.7367, 90.3995);
        assertAt(23.7367, 90.3995, map.map);
    }

    @Test
    public void placePickerGivesTheRentFormItsLocation() {
        // Set before the app starts, so the place picker opened later already has this fix.
        permitLocation(23.75, 90.39);
        main = startWithCategories();
        main.findViewById(R.id.btnEnterAsOwner).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("OwnerSignIn") != null);
        View signIn = main.getSupportFragmentManager().findFragmentByTag("OwnerSignIn").getView();
        ((EditText) signIn.findViewById(R.id.etOwnerSignInEmail)).setText("owner@example.com");
        ((EditText) signIn.findViewById(R.id.etOwnerSignInPassword)).setText("owner123");
        signIn.findViewById(R.id.btnOwnerSignIn).performClick();
        // Sign-in waits on the server's answer, so the test polls until an activity is started
        // before taking it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        OwnerMainActivity owner = next(main, OwnerMainActivity.class);
        owner.findViewById(R.id.btnAddRent).performClick();
        AddRentActivity form = next(owner, AddRentActivity.class);

        form.findViewById(R.id.btnAddPlace).performClick();
        // The picker is built from the intent the form started, so it gets the same extras and its
        // result can be matched back.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        CustomPlacePickerActivity picker = Robolectric.buildActivity(CustomPlacePickerActivity.class, pick).setup().get();
        waitFor(() -> picker.map != null);
        // With no search yet, the picker centers on the permitted fix.
        assertAt(23.75, 90.39, picker.map);
        searchPlace(picker, picker.findViewById(R.id.cvSearch), 23.7367, 90.3995);
        picker.findViewById(R.id.btnPlacePickerOK).performClick();
        // The picker returns the searched coordinates as "lat" and "lng" extras.
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(23.7367, result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(90.3995, result.getDoubleExtra("lng", 0), 1e-9);
        // The result goes back to the form under the started intent, which gives the form its map
        // location.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, result);

        ((Spinner) form.findViewById(R.id.spinnerAddRentCategory)).setSelection(1);
        ((EditText) form.findViewById(R.id.etAddRentPrice)).setText("20000");
        ((EditText) form.findViewById(R.id.etAddRentAddress)).setText("House 1, Road 1, Ramna, Dhaka");
        ((EditText) form.findViewById(R.id.etAddRentPhone)).setText("8801711000003");
        // Category position 1, price, address and phone together with the picked location are
        // enough for submit; success is seen as the rent_added toast.
        form.findViewById(R.id.btnAddRentSubmit).performClick();
        waitFor(() -> form.getString(R.string.rent_added).equals(ShadowToast.getTextOfLatestToast()));
    }
}
