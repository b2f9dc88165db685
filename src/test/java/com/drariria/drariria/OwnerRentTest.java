/*
 * Covers the owner's rent work: the My Rents list with its edit and delete popup, and the add-rent
 * form's language, dial codes, category-driven inputs, photos, validation, phone verification and
 * submit. signIn logs in through the server, stores the returned token and user fields in shared
 * preferences, resets AddRentActivity.verificationId, runs startWithCategories and builds the
 * OwnerMainActivity from which every test opens its screens. Native graphics mode gives bitmaps
 * real pixels, so the photo tests can read colours back from what the form shows. rent(id) reads a
 * rent from the server by id; tests expect a new rent to get id 63, and a second one 64. Helpers
 * make solid 100 by 100 PNGs, register them under content URIs, and answer the photo picker, place
 * picker and code dialog as a user would.
 */
package com.drariria.drariria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.drariria.drariria.Activities.AddRentActivity;
import com.drariria.drariria.Activities.OwnerMainActivity;
import com.drariria.drariria.Activities.RentsOfUserActivity;
import com.drariria.drariria.model.Listing;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** The owner's rent jobs, signed in as the plain user owner@example.com from OwnerMainActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnerRentTest extends ServerTest {

    private OwnerMainActivity owner;
    private String token;

    /** Saves what the sign-in dialog saves, except the verified numbers, as on a fresh device. */
    @Before
    public void signIn() throws Exception {
        // Logs in over the server directly and keeps its token for the rent() and call() checks
        // made later.
        JSONObject data = login("owner@example.com", "owner123").getJSONObject("data");
        JSONObject user = data.getJSONObject("user");
        token = data.getString("token");
        prefs().edit().putString("first_launch", "false").putString("token", token)
                .putString("user_name", user.getString("name")).putString("user_type", user.getString("type"))
                .putString("user_id", user.getString("id")).putString("user_address", user.getString("permanent_address"))
                .putString("user_phone", user.getString("phone")).putString("user_email", user.getString("email")).apply();
        // verificationId is static and outlives any single activity, so it is reset to empty
        // before every test.
        AddRentActivity.verificationId = "";
        // Its returned activity is not kept; the owner screen is built directly below.
        startWithCategories();
        owner = Robolectric.buildActivity(OwnerMainActivity.class).setup().get();
    }

    @Test
    public void myRentsShowsTheOwnerAndTheirRents() {
        RentsOfUserActivity rents = myRents();
        assertEquals("Karim Hossain", text(rents, R.id.tvRentsOfUserName));
        assertEquals("House 40, Road 3, Mirpur 10, Dhaka", text(rents, R.id.tvRentsOfUserAddress));
        assertEquals("8801711000003", text(rents, R.id.tvRentsOfUserPhone));
        assertEquals("owner@example.com", text(rents, R.id.tvRentsOfUserEmail));
        // This owner has 41 rents, and the first three rows are checked.
        assertEquals(41, RentsOfUserActivity.rentListAdapter.getItemCount());
        // Newest first: rents 62 and 61 are pending, 60 is approved.
        for (int row = 0; row < 3; row++) {
            View view = row(rents, row);
            assertEquals(View.VISIBLE, view.findViewById(R.id.btnRentListEditPopup).getVisibility());
            // Every row shows the edit popup button; only rows 0 and 1 show the pending info.
            assertEquals(row < 2 ? View.VISIBLE : View.GONE, view.findViewById(R.id.layoutPendingInfo).getVisibility());
        }
    }

    @Test
    public void editFillsTheFormAndSavesAndDeleteRemoves() throws Exception {
        // The seed's rents have no photos: rent 62 gets a cover first.
        call("/api/add_rent", token, "rent_id=62&category_id=2&month=3&price=26200&address=Shyamoli&floor=2nd"
                + "&phone=8801711000003&room_count=3&bath_count=2&lift=1&description=New&rules=Family"
                + "&latitude=23.7&longitude=90.3&base64_cover=" + Uri.encode(android.util.Base64.encodeToString(
                png(Color.RED), 0))).getInputStream();
        RentsOfUserActivity rents = myRents();
        // Row 0 is rent 62, the newest, so the edit form opens on the rent just changed.
        popup(rents, 0).getView().findViewById(R.id.btnRentListEdit).performClick();
        AddRentActivity form = next(rents, AddRentActivity.class);
        // Advances the main looper by one second before the form's fields are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Bachelor Flat", spinner(form, R.id.spinnerAddRentCategory));
        assertEquals("March", spinner(form, R.id.spinnerAddRentMonth));
        assertEquals("BD", spinner(form, R.id.spinnerAddRentDialCodes));
        // Each text field is filled from the stored rent; joining them with bars gives one
        // assertion for the whole set.
        assertEquals("26200|Shyamoli|2nd|8801711000003|3|2|New|Family", text(form, R.id.etAddRentPrice) + "|"
                + text(form, R.id.etAddRentAddress) + "|" + text(form, R.id.etAddRentFloor) + "|"
                + text(form, R.id.etAddRentPhone) + "|" + text(form, R.id.etAddRentRoomCount) + "|"
                + text(form, R.id.etAddRentBathCount) + "|" + text(form, R.id.etAddRentDescription) + "|"
                + text(form, R.id.etAddRentRules));
        assertTrue(((CheckBox) form.findViewById(R.id.cbAddRentLift)).isChecked());
        assertEquals(View.VISIBLE, form.findViewById(R.id.btnRemoveCoverImage).getVisibility());
        ImageView cover = form.findViewById(R.id.btnAddCoverImage);
        // The cover is shown once loaded, so the test polls until the center pixel of the shown
        // bitmap is red.
        waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(50, 50) == Color.RED);
        setText(form, R.id.etAddRentPrice, "27000");
        // Removing the cover before saving makes the server drop it, leaving rent_images empty.
        form.findViewById(R.id.btnRemoveCoverImage).performClick();
        form.findViewById(R.id.btnAddRentSubmit).performClick();
        // Polls the server's copy until the price has gone from 26200 to 27000.
        waitFor(() -> rent(62).optString("price").equals("27000"));
        assertEquals(0, rent(62).optJSONArray("rent_images").length());

        // Row 1 is rent 61; deleting it takes the list from 41 to 40 and leaves nothing for that
        // id on the server.
        popup(rents, 1).getView().findViewById(R.id.btnRentListDelete).performClick();
        waitFor(() -> RentsOfUserActivity.rentListAdapter.getItemCount() == 40);
        assertNull(rent(61));
    }

    @Test
    public void formInTheSavedLanguageWithDialCodes() {
        // Saved before the form opens, so its spinners are built in Hindi.
        prefs().edit().putString("language", "hi").apply();
        AddRentActivity form = openForm();
        // Item 1 of each spinner shows the first category and January in Hindi.
        assertEquals("पारिवारिक फ़्लैट", spinner(form, R.id.spinnerAddRentCategory, 1));
        assertEquals("जनवरी", spinner(form, R.id.spinnerAddRentMonth, 1));
        assertEquals("BD", spinner(form, R.id.spinnerAddRentDialCodes));
        // The phone field is prefilled with the dial code of the default country BD.
        assertEquals("880", text(form, R.id.etAddRentPhone));
        Spinner codes = form.findViewById(R.id.spinnerAddRentDialCodes);
        // Positions come from AppDatabase's country code list, so the spinner order is not
        // hard-coded; each selection replaces the phone text with that country's dial code, 91 for
        // IN and 357 for CY.
        select(codes, AppDatabase.getInstance(form).getCountryCodes().indexOf("IN"));
        assertEquals("91", text(form, R.id.etAddRentPhone));
        select(codes, AppDatabase.getInstance(form).getCountryCodes().indexOf("CY"));
        assertEquals("357", text(form, R.id.etAddRentPhone));
    }

    @Test
    public void categoriesHideAndClearInputsAndRoomInputsFold() {
        AddRentActivity form = openForm();
        // Categories hide a number of these cards counted from the start of the array, so the
        // order here matters.
        int[] cards = {R.id.cvBathInput, R.id.cvKitchenInput, R.id.cvBalconyInput, R.id.cvRoomInput, R.id.layoutFacilities};
        // {category, inputs hidden}: categories 3, 5, 6 and 1 have hide_fields_id 1, 2, 3 and 0.
        int[][] shown = {{3, 3}, {5, 4}, {6, 5}, {1, 0}};
        // Bath count, room count and AC are set again before each switch, so the checks show what
        // the switch clears: bath empties once any card is hidden, room count once four are, and
        // AC is unchecked once all five are; for example position 5 hides four cards and clears
        // both counts but keeps AC.
        for (int[] category : shown) {
            setText(form, R.id.etAddRentBathCount, "2");
            setText(form, R.id.etAddRentRoomCount, "3");
            ((CheckBox) form.findViewById(R.id.cbAddRentAC)).setChecked(true);
            select(form.findViewById(R.id.spinnerAddRentCategory), category[0]);
            for (int i = 0; i < cards.length; i++) {
                assertEquals(i < category[1] ? View.GONE : View.VISIBLE, form.findViewById(cards[i]).getVisibility());
            }
            assertEquals(category[1] > 0 ? "" : "2", text(form, R.id.etAddRentBathCount));
            assertEquals(category[1] > 3 ? "" : "3", text(form, R.id.etAddRentRoomCount));
            assertEquals(category[1] < 5, ((CheckBox) form.findViewById(R.id.cbAddRentAC)).isChecked());
        }
        View toggle = form.findViewById(R.id.btnToggleRoomInputs);
        // The toggle folds the room inputs away and a second tap shows them again.
        toggle.performClick();
        assertEquals(View.GONE, form.findViewById(R.id.layoutRoomInputs).getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutRoomInputs).getVisibility());
    }

    @Test
    public void submitStoresTheRentWithEveryField() {
        AddRentActivity form = openForm();
        fill(form, "8801711000003");
        // Month position 4 is stored as month 4.
        select(form.findViewById(R.id.spinnerAddRentMonth), 4);
        setText(form, R.id.etAddRentFloor, "3rd");
        setText(form, R.id.etAddRentRoomCount, "3");
        setText(form, R.id.etAddRentDiningCount, "1");
        setText(form, R.id.etAddRentBathCount, "2");
        setText(form, R.id.etAddRentKitchenCount, "1");
        setText(form, R.id.etAddRentBalconyCount, "2");
        setText(form, R.id.etAddRentDescription, "Bright");
        setText(form, R.id.etAddRentRules, "No pets");
        // All five facility boxes are checked, so each must come back as 1.
        for (int box : new int[] {R.id.cbAddRentLift, R.id.cbAddRentAC, R.id.cbAddRentRooftop, R.id.cbAddRentGarage,
                R.id.cbAddRentGenerator}) {
            ((CheckBox) form.findViewById(box)).setChecked(true);
        }
        pick(form, R.id.btnAddCoverImage, Color.BLUE);
        pick(form, R.id.btnAddRoomImage, Color.GREEN);
        // Removing the green room photo before submit leaves the blue cover as the only image
        // stored.
        form.findViewById(R.id.btnRemoveRoomImage).performClick();
        // The answer comes after 11 s, past the old 10 s wait, and the rent is stored once.
        server.delayNextReply("/api/add_rent", 11000);
        form.findViewById(R.id.btnAddRentSubmit).performClick();
        // A stored rent finishes the form and opens the owner screen.
        waitFor(() -> form.isFinishing());
        assertNull(rent(64));
        assertEquals(form.getString(R.string.rent_added), ShadowToast.getTextOfLatestToast());
        next(form, OwnerMainActivity.class);
        // The server's JSON for rent 63 is parsed into Listing with Gson so its getters give the
        // stored values.
        Listing rent = new Gson().fromJson(rent(63).toString(), Listing.class);
        // Expected: category 1, month 4, price 5000, counts 3 1 2 1 2, all five facilities 1, the
        // place picker's 23.78 90.41, and approved 0.
        assertEquals("1|4|5000|Gulshan|8801711000003|3rd|3 1 2 1 2|Bright|No pets|1 1 1 1 1|23.78 90.41|0",
                rent.getCategoryId() + "|" + rent.getMonth() + "|" + rent.getPrice() + "|" + rent.getAddress() + "|"
                + rent.getPhone() + "|" + rent.getFloor() + "|" + rent.getRoomCount() + " " + rent.getDiningCount()
                + " " + rent.getBathCount() + " " + rent.getKitchenCount() + " " + rent.getBalconyCount() + "|"
                + rent.getDescription() + "|" + rent.getRules() + "|" + rent.getLift() + " " + rent.getAc() + " "
                + rent.getRooftop() + " " + rent.getGarage() + " " + rent.getGenerator() + "|" + rent.getLatitude()
                + " " + rent.getLongitude() + "|" + rent.getApproved());
        assertEquals(1, rent.getRentImages().size());
        // The one image left is stored under the category "cover".
        assertEquals("cover", rent.getRentImages().get(0).getCategory());
    }

    @Test
    public void numberVerifiedOnDeviceSubmitsAtOnce() {
        AddRentActivity form = openForm();
        // The number is marked verified in this device's AppDatabase before submit.
        AppDatabase.getInstance(form).saveVerifiedPhoneNumber("8801811000033");
        fill(form, "8801811000033");
        form.findViewById(R.id.btnAddRentSubmit).performClick();
        String checking = form.getString(R.string.checking_phone_number_verification_status);
        // No dialog shown during submit may carry the checking-status title, yet rent 63 is
        // stored.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNotEquals(checking, shadowOf(dialog).getTitle());
        }
        waitFor(() -> rent(63) != null);
    }

    @Test
    public void numberOfAnotherUserIsRefused() {
        AddRentActivity form = openForm();
        // Submit with this number ends with the verified-by-other toast and stores no rent.
        fill(form, "8801711000001");
        form.findViewById(R.id.btnAddRentSubmit).performClick();
        waitFor(() -> form.getString(R.string.phone_number_verified_by_other).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(rent(63));
    }

    @Test
    public void smsCodeVerifiesTheNumber() {
        AddRentActivity form = openForm();
        String number = "8801999000001";
        fill(form, number);
        form.findViewById(R.id.btnAddRentSubmit).performClick();
        // null lets any new code dialog match, since none was shown before.
        AlertDialog dialog = codeDialog(null);
        // The server holds a PIN for the number as soon as the code dialog is up.
        assertTrue(server.pinFor(number) != null);
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        // Both buttons start disabled, and Resend carries a countdown that starts at 60.
        assertEquals(form.getString(R.string.resend) + " (60)", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second on the looper takes the countdown from 60 to 59.
        assertEquals(form.getString(R.string.resend) + " (59)", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        String pin = server.pinFor(number);
        // The wrong code is four digits other than the PIN: 1111 when the PIN is 0000, else 0000.
        enterCode(dialog, pin.equals("0000") ? "1111" : "0000");
        waitFor(() -> form.getString(R.string.incorrect_code).equals(ShadowToast.getTextOfLatestToast()));

        // The prompt comes back without a new SMS; after the countdown, Resend sends a new PIN.
        form.findViewById(R.id.btnAddRentSubmit).performClick();
        // The previous dialog is passed so that only a newly shown one matches.
        dialog = codeDialog(dialog);
        assertEquals(pin, server.pinFor(number));
        // Sixty seconds on the looper end the countdown and enable Resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        dialog = codeDialog(dialog);
        // Resend opens a new dialog with the countdown back at 60.
        assertEquals(form.getString(R.string.resend) + " (60)", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        // The right PIN stores rent 63 and saves the number as verified in AppDatabase.
        enterCode(dialog, server.pinFor(number));
        waitFor(() -> rent(63) != null);
        assertTrue(AppDatabase.getInstance(form).isPhoneNumberVerified(number));

        // A second new number gets its own PIN.
        AddRentActivity second = openForm();
        fill(second, "8801555000777");
        second.findViewById(R.id.btnAddRentSubmit).performClick();
        // Passing the last dialog makes sure the second number's own code dialog is the one used.
        dialog = codeDialog(dialog);
        assertTrue(server.pinFor("8801555000777") != null);
        enterCode(dialog, server.pinFor("8801555000777"));
        waitFor(() -> rent(64) != null);
    }

    @Test
    public void photoPickerAsksPermissionAndIgnoresOtherResults() {
        AddRentActivity form = openForm();
        form.findViewById(R.id.btnAddCoverImage).performClick();
        // Without the permission, the tap asks for it and does not start the picker.
        assertNotEquals(Intent.ACTION_PICK, shadowOf(form).getNextStartedActivityForResult().intent.getAction());
        // The permission asked for is READ_MEDIA_IMAGES, the image permission for API level
        // TIRAMISU and up.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES,
                shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(form).getLastRequestedPermission().requestCode;
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // A result of 0 is PERMISSION_GRANTED; the picker then starts under the same request code
        // as the permission request.
        form.onRequestPermissionsResult(code, new String[] {Manifest.permission.READ_MEDIA_IMAGES}, new int[] {0});
        IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(code, pick.requestCode);
        Uri uri = photo(form, Color.BLUE);
        // A cancelled result for the pick and an OK result under another request code are both
        // ignored, so no photo is set.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_CANCELED, new Intent().setData(uri));
        shadowOf(form).callOnActivityResult(code + 1, Activity.RESULT_OK, new Intent().setData(uri));
        for (int remove : new int[] {R.id.btnRemoveCoverImage, R.id.btnRemoveRoomImage}) {
            // Both remove buttons stay INVISIBLE, which shows that neither result set a photo.
            assertEquals(View.INVISIBLE, form.findViewById(remove).getVisibility());
        }
    }

    @Test
    public void pickedPhotoShowsWithTheWatermark() {
        AddRentActivity form = openForm();
        pick(form, R.id.btnAddCoverImage, Color.BLUE);
        assertEquals(View.VISIBLE, form.findViewById(R.id.btnRemoveCoverImage).getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) form.findViewById(R.id.btnAddCoverImage)).getDrawable()).getBitmap();
        // The shown bitmap keeps the PNG's width of 100.
        assertEquals(100, shown.getWidth());
        // The watermark lightens the photo, which still shows through.
        int center = shown.getPixel(50, 50);
        // The photo starts pure blue, so a red channel above 0 shows the watermark was drawn, and
        // blue staying above red shows the photo beneath.
        assertTrue(Color.red(center) > 0 && Color.blue(center) > Color.red(center));
    }

    @Test
    public void validationNamesTheFirstMissingInput() {
        AddRentActivity form = openForm();
        // The phone field is cleared first, since the form prefills it with the dial code.
        setText(form, R.id.etAddRentPhone, "");
        // Each step is {expected toast, field filled before the tap}: with nothing filled the
        // toast asks for a category, then category, price, address and phone are filled in turn,
        // and the last tap lacks only the map location.
        int[][] steps = {{R.string.category_required, 0}, {R.string.price_required, R.id.spinnerAddRentCategory},
                {R.string.address_required, R.id.etAddRentPrice}, {R.string.phone_required, R.id.etAddRentAddress},
                {R.string.map_required, R.id.etAddRentPhone}};
        for (int[] step : steps) {
            // The category is a spinner, so position 1 is selected; every other field gets the
            // text "1".
            if (step[1] == R.id.spinnerAddRentCategory) {
                select(form.findViewById(step[1]), 1);
            } else if (step[1] != 0) {
                setText(form, step[1], "1");
            }
            form.findViewById(R.id.btnAddRentSubmit).performClick();
            assertEquals(form.getString(step[0]), ShadowToast.getTextOfLatestToast());
        }
        // For a moderator the price check is skipped: with only a category chosen, the toast
        // already asks for the address.
        prefs().edit().putString("user_type", "moderator").apply();
        AddRentActivity moderatorForm = openForm();
        select(moderatorForm.findViewById(R.id.spinnerAddRentCategory), 1);
        moderatorForm.findViewById(R.id.btnAddRentSubmit).performClick();
        assertEquals(form.getString(R.string.address_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorAnswerOnSubmitIsShown() {
        AddRentActivity form = openForm();
        AppDatabase.getInstance(form).saveVerifiedPhoneNumber("8801999000002");
        fill(form, "8801999000002");
        form.findViewById(R.id.btnAddRentSubmit).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(form.getString(R.string.an_error_occurred), ShadowToast.getTextOfLatestToast());
        assertNull(rent(63));
        assertFalse(form.isFinishing());
    }

    private RentsOfUserActivity myRents() {
        ((NavigationView) owner.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_rents, 0);
        RentsOfUserActivity rents = next(owner, RentsOfUserActivity.class);
        RecyclerView list = rents.findViewById(R.id.recyclerViewRentList);
        // The adapter is set only after the server answers, hence the wait.
        waitFor(() -> list.getAdapter() != null);
        // The list is measured and laid out by hand at 480 by 4000 px, so the first rows get views
        // for findViewByPosition to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return rents;
    }

    private static View row(RentsOfUserActivity rents, int position) {
        // Gives null for a position that has no laid-out view.
        return ((RecyclerView) rents.findViewById(R.id.recyclerViewRentList)).getLayoutManager().findViewByPosition(position);
    }

    /** Taps a row's edit button; the popup shows. */
    private static DialogFragment popup(RentsOfUserActivity rents, int position) {
        row(rents, position).findViewById(R.id.btnRentListEditPopup).performClick();
        // Idling runs the pending fragment transaction, so the popup can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) rents.getSupportFragmentManager().findFragmentByTag("EditRentPopupFragment");
    }

    private AddRentActivity openForm() {
        owner.findViewById(R.id.btnAddRent).performClick();
        return next(owner, AddRentActivity.class);
    }

    /** Fills what a plain user's submit needs, the location through the place picker. */
    private static void fill(AddRentActivity form, String phone) {
        select(form.findViewById(R.id.spinnerAddRentCategory), 1);
        setText(form, R.id.etAddRentPrice, "5000");
        setText(form, R.id.etAddRentAddress, "Gulshan");
        setText(form, R.id.etAddRentPhone, phone);
        form.findViewById(R.id.btnAddPlace).performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        // A fake place-picker result supplies the location as the "lat" and "lng" extras.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("lat", 23.78).putExtra("lng", 90.41));
    }

    /** Picks a photo for a slot as the user would, with the permission granted. */
    private static void pick(AddRentActivity form, int slot, int color) {
        // Granted first, so the tap starts the picker directly instead of asking.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        form.findViewById(slot).performClick();
        Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(photo(form, color)));
    }

    private static Uri photo(Activity activity, int color) {
        // The colour int becomes the URI's last segment, so each colour gets its own URI.
        Uri uri = Uri.parse("content://media/external/images/media/" + color);
        // Registers the PNG bytes so that opening an input stream on this URI returns them.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(color)));
        return uri;
    }

    private static byte[] png(int color) {
        // A solid 100 by 100 ARGB bitmap; PNG is lossless, so every pixel reads back as the given
        // colour.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Waits for a code dialog other than the one given. */
    private static AlertDialog codeDialog(AlertDialog old) {
        // ProgressDialog is a subclass of AlertDialog, so it is ruled out here, or a progress
        // dialog shown during a server call would be taken for the code dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void enterCode(AlertDialog dialog, String code) {
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void select(Spinner spinner, int position) {
        // false selects without animation; idling then runs the spinner's posted selection
        // callback before the caller checks anything.
        spinner.setSelection(position, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String spinner(Activity activity, int id) {
        return ((Spinner) activity.findViewById(id)).getSelectedItem().toString();
    }

    private static String spinner(Activity activity, int id, int position) {
        // Reads the item at a position whatever is selected.
        return ((Spinner) activity.findViewById(id)).getItemAtPosition(position).toString();
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private JSONObject rent(int id) {
        try {
            // Asks get_specific_rents for one id and returns the first entry of data, or null when
            // there is none, as after a delete.
            return new JSONObject(new String(call("/api/get_specific_rents", token, "{\"ids\":[" + id + "]}")
                    .getInputStream().readAllBytes(), "UTF-8")).optJSONArray("data").optJSONObject(0);
        } catch (Exception e) {
            // Checked exceptions are wrapped so rent() can be called inside waitFor lambdas and
            // fails the test at once.
            throw new AssertionError(e);
        }
    }
}
