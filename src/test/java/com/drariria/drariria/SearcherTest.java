/*
 * Drives the searcher screens end to end under Robolectric, against the stub server the base class
 * runs. It covers entering from the start screen, paging the home list, filtering, bookmarks,
 * history, rent details, the image viewer, lost networks and server errors. The helpers share two
 * fields, the searcher activity and the list being inspected: enter() sets both and must run
 * first, and tab() re-points list at the chosen tab's recycler view. Each network step is followed
 * by loaded(), which polls until the latest progress dialog closes, and then idle(), which runs
 * posted main-looper work so rows are bound before assertions read them.
 */
package com.drariria.drariria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.drariria.drariria.Activities.ImageViewerActivity;
import com.drariria.drariria.Activities.MainActivity;
import com.drariria.drariria.Activities.RentDetailsActivity;
import com.drariria.drariria.Activities.RentsOfUserActivity;
import com.drariria.drariria.Activities.SearcherMainActivity;
import com.drariria.drariria.adapters.RentListAdapter;
import com.drariria.drariria.model.Listing;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;
import com.synnapps.carouselview.CarouselView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The searcher's jobs, from "Enter as searcher" on the start screen. */
public class SearcherTest extends ServerTest {

    /**
     * Base64 image data that the image-viewer test URL-encodes and posts as both a rent's cover
     * photo and its room photo.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * Set by enter(). list is also replaced by tab() and by tests that read another activity's
     * list.
     */
    private SearcherMainActivity searcher;
    private RecyclerView list;

    private static void idle() {
        // Runs everything queued on the paused main looper, so posted layout and adapter work is
        // done before a view is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the progress dialog shown last is closed. */
    private static void loaded() {
        // A dialog must already have been shown, because the latest dialog is read without a null
        // check. So call this only after a step that opens the progress dialog.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private void enter() {
        // Opens the start screen with categories loaded and taps Enter as searcher. It then takes
        // the SearcherMainActivity that was started and waits for the first page to load.
        MainActivity main = startWithCategories();
        main.findViewById(R.id.btnEnterAsSearcher).performClick();
        searcher = next(main, SearcherMainActivity.class);
        list = searcher.findViewById(R.id.recyclerViewRentList);
        loaded();
        idle();
    }

    private void tab(int id) {
        searcher.findViewById(id).performClick();
        idle();
        // Each bottom tab has its own recycler view, and any id other than home or bookmarks is
        // taken to be history.
        list = searcher.findViewById(id == R.id.bn_menu_home ? R.id.recyclerViewRentList
                : id == R.id.bn_menu_bookmarks ? R.id.recyclerViewBookmarks : R.id.recyclerViewHistory);
    }

    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        // Reads the adapter's rents field directly, so ids come in adapter order. This cast needs
        // the list to have a RentListAdapter.
        for (Listing rent : ((RentListAdapter) list.getAdapter()).rents) {
            ids.add(rent.getId());
        }
        return ids;
    }

    private View row(int position) {
        // Rows are bound only near the visible area, so the list scrolls and lays out first. A
        // position that was never bound would give a null holder here.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int shown(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    private static int image(View view, int id) {
        // Compares a drawable by the resource id Robolectric recorded when it was created, so
        // tests can tell a placeholder resource from a loaded image.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int badge(View row) {
        // The admin or moderator icon is set as the view's background, not as its image, so the
        // resource id is read from the background.
        return shadowOf(row.findViewById(R.id.ivRentListAdminModeratorIcon).getBackground()).getCreatedFromResId();
    }

    private RentDetailsActivity open(int position) {
        row(position).performClick();
        return next(searcher, RentDetailsActivity.class);
    }

    private DialogFragment openFilter() {
        searcher.findViewById(R.id.btnSearcherHomeFilter).performClick();
        idle();
        // The filter dialog is looked up by the tag FilterFragment, under which it was shown.
        return (DialogFragment) searcher.getSupportFragmentManager().findFragmentByTag("FilterFragment");
    }

    private void filter(int category, int month, String location, String min, String max) {
        View dialog = openFilter().getView();
        ((Spinner) dialog.findViewById(R.id.spinnerFilterCategory)).setSelection(category);
        ((Spinner) dialog.findViewById(R.id.spinnerFilterMonth)).setSelection(month);
        // Lets any posted spinner-selection handling run before the text fields are filled and OK
        // is tapped.
        idle();
        ((TextView) dialog.findViewById(R.id.etFilterLocation)).setText(location);
        ((TextView) dialog.findViewById(R.id.etFilterPriceMin)).setText(min);
        ((TextView) dialog.findViewById(R.id.etFilterPriceMax)).setText(max);
        dialog.findViewById(R.id.btnFilterOk).performClick();
        loaded();
    }

    /** Sets the mobile network (null: the device has no such radio) and the Wi-Fi one. */
    private static void networks(Boolean mobile, boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null network info stands for a device with no mobile radio. Otherwise each network is
        // marked available, with its connected state taken from the flag.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile == null ? null
                : ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
    }

    @Test
    public void homeListsApprovedRentsPageByPage() {
        // Bengali is chosen before entering, so the category title and month render in Bengali
        // while the address and counts stay as the server sent them.
        prefs().edit().putString("language", "bn").apply();
        enter();
        // The first page holds 50 rents. Row 0 shows the square logo in place of a cover and hides
        // the badge, the edit button and the pending notice. Rows 3 and 5 carry the moderator and
        // admin badges.
        assertEquals(50, list.getAdapter().getItemCount());
        View first = row(0);
        assertEquals("পারিবারিক বাসা", text(first, R.id.tvRentListTitle));
        assertEquals("House 33, Main Road, Tejgaon, Dhaka", text(first, R.id.tvRentLisAddress));
        assertEquals("1 Room, 0 Dining, 1 Bath, 1 Kitchen, 1 Balcony", text(first, R.id.tvRentListAllCount));
        assertEquals("26400 " + searcher.getString(R.string.bdt_sign), text(first, R.id.tvRentListPrice));
        assertEquals("জানুয়ারি", text(first, R.id.tvRentListMonth));
        assertEquals(R.mipmap.drariria_logo_square, image(first, R.id.ivRentListCoverImage));
        assertEquals(View.GONE, shown(first, R.id.ivRentListAdminModeratorIcon));
        assertEquals(View.GONE, shown(first, R.id.btnRentListEditPopup));
        assertEquals(View.GONE, shown(first, R.id.layoutPendingInfo));
        assertEquals(R.mipmap.moderator_post, badge(row(3)));
        assertEquals(R.mipmap.admin_post, badge(row(5)));
        assertEquals(View.GONE, shown(row(45), R.id.layoutRentListMonth));

        // Scrolling far past the end loads the next page, and 50 + 10 gives 60 rows. Row 50, the
        // first row of that page, has no price and shows the not-available text.
        list.scrollBy(0, 100000);
        loaded();
        assertEquals(60, list.getAdapter().getItemCount());
        assertEquals(searcher.getString(R.string.price_not_available), text(row(50), R.id.tvRentListPrice));

        // Back explicitly starts MainActivity and finishes the searcher.
        searcher.findViewById(R.id.btnSearcherHomeBack).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(searcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(searcher.isFinishing());
    }

    @Test
    public void filterReloadsWithTheMatchingRents() {
        enter();
        list.scrollBy(0, 100000);
        loaded();
        // The filter replaces the whole list, including the second page already loaded. Only rent
        // 2 matches category position 2, month position 3, Gulshan and a price from 15000 to
        // 20000.
        filter(2, 3, "Gulshan", "15000", "20000");
        assertEquals(Arrays.asList(2), ids());
    }

    @Test
    public void bookmarksToggleAndListFromTheServer() {
        enter();
        // No bookmarks exist yet, so the bookmarks tab has no adapter and shows no new progress
        // dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        tab(R.id.bn_menu_bookmarks);
        assertNull(list.getAdapter());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        tab(R.id.bn_menu_home);
        loaded();
        idle();
        View first = row(0);
        // Two taps turn the bookmark on and then off, which leaves the border icon and no stored
        // id. A third tap turns it back on, and row 1 is bookmarked too.
        first.findViewById(R.id.btnRentListBookmark).performClick();
        first.findViewById(R.id.btnRentListBookmark).performClick();
        assertEquals(R.drawable.ic_bookmark_border, image(first, R.id.btnRentListBookmark));
        assertTrue(AppDatabase.getInstance(searcher).getBookmarkIds().isEmpty());
        first.findViewById(R.id.btnRentListBookmark).performClick();
        assertEquals(R.drawable.ic_bookmark, image(first, R.id.btnRentListBookmark));
        row(1).findViewById(R.id.btnRentListBookmark).performClick();

        tab(R.id.bn_menu_bookmarks);
        loaded();
        idle();
        // The bookmarks tab lists 59 and then 60. Unbookmarking row 0 there removes it from the
        // list and from the database at once.
        assertEquals(Arrays.asList(59, 60), ids());
        row(0).findViewById(R.id.btnRentListBookmark).performClick();
        assertEquals(Arrays.asList(60), ids());
        assertEquals(Arrays.asList(60), AppDatabase.getInstance(searcher).getBookmarkIds());
    }

    @Test
    public void historyListsViewedRentsAsTheServerHasThem() throws Exception {
        enter();
        open(0);
        open(1);
        // After two rents are viewed, the owner edits rent 60's address on the server.
        // getInputStream makes the request actually go out. The history row then shows Moved, so
        // history reflects the server's current data.
        call("/api/add_rent", login("owner@example.com", "owner123").getJSONObject("data").getString("token"),
                "rent_id=60&category_id=1&price=26400&phone=8801711000003&address=Moved&latitude=1&longitude=1").getInputStream();
        tab(R.id.bn_menu_history);
        loaded();
        idle();
        assertEquals(Arrays.asList(59, 60), ids());
        assertEquals("Moved", text(row(1), R.id.tvRentLisAddress));
    }

    @Test
    public void rentDetailsShowTheRent() {
        enter();
        // Row 0 shown in the default English: category title, summary, address, price, month,
        // description and rules.
        View view = open(0).getWindow().getDecorView();
        assertEquals("Family Flat", text(view, R.id.tvRentDetailsTitle));
        assertEquals("1 Room, 0 Dining, 1 Bath, 1 Kitchen, 1 Balcony", text(view, R.id.tvRentDetailsAllCount));
        assertEquals("House 33, Main Road, Tejgaon, Dhaka", text(view, R.id.tvRentDetailsAddress));
        assertEquals("26400 BDT", text(view, R.id.tvRentDetailsPrice));
        assertEquals("January", text(view, R.id.tvRentDetailsMonth));
        assertTrue(text(view, R.id.tvRentDetailsDescription).startsWith("Spacious flat"));
        assertEquals("Family only. Rent by the 5th of each month.", text(view, R.id.tvRentDetailsRules));

        // Logs are cleared so that the ad-tag check sees only the messages from opening row 8.
        ShadowLog.clear();
        RentDetailsActivity details = open(8);
        view = details.getWindow().getDecorView();
        assertTrue(ShadowLog.getLogsForTag("FACEBOOK-AD").stream().anyMatch(l -> l.msg.contains("displayed")));
        LinearLayout facilities = view.findViewById(R.id.llRentDetailsFacilities);
        // Row 8's facilities are laid out in two rows, one with three items and one with one.
        assertEquals(2, facilities.getChildCount());
        assertEquals(3, ((LinearLayout) facilities.getChildAt(0)).getChildCount());
        assertEquals(1, ((LinearLayout) facilities.getChildAt(1)).getChildCount());
        assertEquals(View.VISIBLE, shown(view, R.id.tvRentDetailsFacilitiesLabel));
        // The carousel's first child is its ViewPager. With no photos it has a single page showing
        // the banner.
        ViewPager pages = (ViewPager) ((CarouselView) view.findViewById(R.id.carouselViewRentDetails)).getChildAt(0);
        assertEquals(1, pages.getAdapter().getCount());
        assertEquals(R.mipmap.drariria_banner, shadowOf(((ImageView) pages.getChildAt(0)).getDrawable()).getCreatedFromResId());

        // Tapping the location icon reveals the map. The camera target's latitude is checked to
        // within 1e-6, and the map view keeps exactly one child.
        view.findViewById(R.id.ivLocationIcon).performClick();
        assertEquals(View.VISIBLE, shown(view, R.id.mapRentDetails));
        SupportMapFragment map = (SupportMapFragment) details.getSupportFragmentManager().findFragmentById(R.id.mapRentDetails);
        GoogleMap[] google = new GoogleMap[1];
        map.getMapAsync(m -> google[0] = m);
        waitFor(() -> google[0] != null);
        assertEquals(23.805282, google[0].getCameraPosition().target.latitude, 1e-6);
        assertEquals(1, ((ViewGroup) map.getView()).getChildCount());

        // Call opens the dialler with the rent's phone as a tel: URI, and ACTION_DIAL needs no
        // call permission.
        view.findViewById(R.id.btnRentDetailsCall).performClick();
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:8801711000002", dial.getDataString());
    }

    @Test
    public void rentDetailsWithoutTextPhoneOrFacilities() {
        MainActivity main = startWithCategories();
        // A rent with no text, phone, month or facilities is passed as the rentDetails extra,
        // without going through the list. Missing texts show N/A, the facility label and month are
        // hidden, and Call shows a toast instead of starting anything.
        Listing rent = new Gson().fromJson("{\"id\":99,\"category_id\":2,\"rent_images\":[]}", Listing.class);
        RentDetailsActivity details = Robolectric.buildActivity(RentDetailsActivity.class,
                new Intent(main, RentDetailsActivity.class).putExtra("rentDetails", rent)).setup().get();
        View view = details.getWindow().getDecorView();
        assertEquals("N/A", text(view, R.id.tvRentDetailsDescription));
        assertEquals("N/A", text(view, R.id.tvRentDetailsRules));
        assertEquals(View.GONE, shown(view, R.id.tvRentDetailsFacilitiesLabel));
        assertEquals(View.GONE, shown(view, R.id.layoutRentDetailsMonth));
        view.findViewById(R.id.btnRentDetailsCall).performClick();
        assertEquals(details.getString(R.string.no_phone), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void imageViewerOpensAtTheTappedImageAndClosesOnFling() throws Exception {
        // The admin posts a rent that uses this image as both cover and room photo. URL-encoding
        // keeps the base64 + and / characters intact in the form body.
        String png = URLEncoder.encode(PNG, "UTF-8");
        call("/api/add_rent", login("admin@example.com", "admin123").getJSONObject("data").getString("token"),
                "category_id=1&phone=8801711000001&address=Photos&latitude=1&longitude=1&base64_cover=" + png + "&base64_room="
                + png).getInputStream();
        enter();
        // Waits until row 0, the posted rent, shows something other than the placeholder logo.
        waitFor(() -> image(row(0), R.id.ivRentListCoverImage) != R.mipmap.drariria_logo_square);
        RentDetailsActivity details = open(0);
        idle();
        ViewPager pages = (ViewPager) ((CarouselView) details.findViewById(R.id.carouselViewRentDetails)).getChildAt(0);
        assertEquals(2, pages.getAdapter().getCount());
        // Tapping the second carousel page opens the viewer at index 1, with both images
        // available.
        pages.getChildAt(1).performClick();
        ImageViewerActivity viewer = next(details, ImageViewerActivity.class);
        idle();
        ViewPager viewed = (ViewPager) ((CarouselView) viewer.findViewById(R.id.carouselViewFullScreen)).getChildAt(0);
        assertEquals(1, viewed.getCurrentItem());
        assertEquals(2, viewed.getAdapter().getCount());

        View image = viewed.getChildAt(0);
        // A down, move and up sequence moves 290 pixels to the right within 20 ms, which is a
        // fling, and the viewer finishes on it.
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 10, 0));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void filterLeavesOutUnsetValuesAndSendsTheLocation() {
        enter();
        // Spinner position 0 and empty price fields leave those filters unset, so only the
        // location filters. Three rents in Motijheel come back, in descending id order.
        filter(0, 0, "Motijheel", "", "");
        assertEquals(Arrays.asList(58, 34, 10), ids());
    }

    @Test
    public void pagingAsksOnceAtATimeAndStopsAtTheLastPage() {
        enter();
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Scrolling to the end, back, and to the end again while the page is still loading shows
        // only one more dialog, so no second request starts. Once all 60 rents are loaded, further
        // scrolling opens no dialog.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        loaded();
        idle();
        list.scrollBy(0, 100000);
        assertEquals(60, list.getAdapter().getItemCount());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pagingGoesOnAfterNoNetworkOrAFailedPage() throws Exception {
        enter();
        // With no network the scroll starts no request. With the mobile network back but the
        // server stopped, the request fails and shows the error toast. The server then restarts on
        // the same port, and the next scroll still loads the page, so neither the offline attempt
        // nor the failure stops paging.
        networks(false, false);
        list.scrollBy(0, 100000);
        networks(true, false);
        int port = URI.create(server.url()).getPort();
        server.stop();
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        loaded();
        assertEquals(searcher.getString(R.string.an_error_occurred), ShadowToast.getTextOfLatestToast());
        server = StubServer.start(port);
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        loaded();
        assertEquals(60, list.getAdapter().getItemCount());
    }

    @Test
    public void wifiOnlyTabletListsTheRents() {
        // A device with only Wi-Fi and no mobile radio still loads the first 50 rents.
        networks(null, true);
        enter();
        assertEquals(50, list.getAdapter().getItemCount());
    }

    @Test
    public void filterNamesATooLargePriceAndStaysOpen() {
        enter();
        DialogFragment filter = openFilter();
        ((TextView) filter.getView().findViewById(R.id.etFilterPriceMax)).setText("99999999999");
        filter.getView().findViewById(R.id.btnFilterOk).performClick();
        assertEquals(searcher.getString(R.string.invalid_price), ShadowToast.getTextOfLatestToast());
        assertTrue(filter.getDialog().isShowing());
    }

    @Test
    public void ownRentsShowEditButtonAndPendingNotice() throws Exception {
        // The owner's token is stored so that RentsOfUserActivity lists that user's rents. Every
        // checked row shows the edit button. Row 0 is pending and row 2 is not.
        prefs().edit().putString("token", login("owner@example.com", "owner123").getJSONObject("data").getString("token"))
                .apply();
        startWithCategories();
        Activity own = Robolectric.buildActivity(RentsOfUserActivity.class).setup().get();
        loaded();
        idle();
        list = own.findViewById(R.id.recyclerViewRentList);
        assertEquals(View.VISIBLE, shown(row(0), R.id.btnRentListEditPopup));
        assertEquals(View.VISIBLE, shown(row(0), R.id.layoutPendingInfo));
        assertEquals(View.VISIBLE, shown(row(2), R.id.btnRentListEditPopup));
        assertEquals(View.GONE, shown(row(2), R.id.layoutPendingInfo));
        // Ten scrolls of 300 pixels each bring in later rows, and the last visible row never shows
        // the pending notice.
        for (int i = 0; i < 10; i++) {
            list.scrollBy(0, 300);
            assertEquals(View.GONE, shown(list.getChildAt(list.getChildCount() - 1), R.id.layoutPendingInfo));
        }
    }

    @Test
    public void serverErrorIsAnsweredWithTheErrorMessage() {
        // The server URL points at a path under the stub, and first_launch is set to false before
        // the start screen is built. The searcher's first list request then ends with the generic
        // error toast.
        prefs().edit().putString("server_url", server.url() + "/gone").apply();
        prefs().edit().putString("first_launch", "false").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnEnterAsSearcher).performClick();
        next(main, SearcherMainActivity.class);
        loaded();
        assertEquals(main.getString(R.string.an_error_occurred), ShadowToast.getTextOfLatestToast());
    }
}
