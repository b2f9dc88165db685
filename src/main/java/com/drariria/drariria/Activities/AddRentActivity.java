/*
 * Collects a rental listing from a form (category, month, price, address, phone, floor, room
 * counts, facilities, up to six photos and a map location) and posts it to the server. It posts
 * either a new listing or, when the launching intent carries "rentDetails", an edit of an existing
 * one. onCreate wires the views and listeners and pre-fills the form when editing. Picked photos
 * arrive through onPhotoSelected and are held as watermarked Base64 JPEG strings in per-slot
 * fields, while removals put a marker string there instead. Submitting runs validateForm, which
 * copies the form into the fields that submitRent's request reads, so validation must come first.
 * For user type "user", the phone number is first checked with the server and, if needed,
 * confirmed by an SMS code, each step chained through Volley callbacks before submitRent runs.
 */
package com.drariria.drariria.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.drariria.drariria.AppDataManager;
import com.drariria.drariria.AppDatabase;
import com.drariria.drariria.PhotoPicker;
import com.drariria.drariria.R;
import com.drariria.drariria.Utils;
import com.drariria.drariria.model.Listing;
import com.drariria.drariria.model.Photo;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PhotoPicker.PhotoPickerListener so the picker hands chosen photos back through
 * onPhotoSelected with the request code that started the pick.
 */
public class AddRentActivity extends AppCompatActivity implements PhotoPicker.PhotoPickerListener {

    ImageView coverImage;
    ImageView roomImage;
    ImageView diningImage;
    ImageView bathImage;
    ImageView balconyImage;
    ImageView kitchenImage;
    ImageView addPlaceButton;

    ImageButton removeCoverButton;
    ImageButton removeRoomButton;
    ImageButton removeDiningButton;
    ImageButton removeBathButton;
    ImageButton removeBalconyButton;
    ImageButton removeKitchenButton;

    Button cancelButton;
    Button submitButton;

    Spinner categorySpinner;
    Spinner monthSpinner;
    Spinner dialCodeSpinner;

    EditText priceField;
    EditText addressField;
    EditText phoneField;
    EditText floorField;
    EditText roomCountField;
    EditText diningCountField;
    EditText bathCountField;
    EditText kitchenCountField;
    EditText balconyCountField;
    EditText descriptionField;
    EditText rulesField;

    CardView toggleRoomInputsCard;
    CardView roomInputCard;
    CardView balconyInputCard;
    CardView kitchenInputCard;
    CardView bathInputCard;

    LinearLayout facilitiesLayout;
    LinearLayout roomInputsLayout;

    CheckBox liftCheckBox;
    CheckBox acCheckBox;
    CheckBox rooftopCheckBox;
    CheckBox garageCheckBox;
    CheckBox generatorCheckBox;

    ProgressDialog progressDialog;
    private Button resendButton;

    /**
     * Read from preferences in onCreate; the value "user" makes price required in validateForm and
     * routes submission through phone verification, and any other value, including the default
     * empty string, submits directly.
     */
    String userType;
    /**
     * These text fields are filled only by validateForm and read later by submitRent's getParams
     * and by the verification requests (phoneText), so they hold stale values until validation
     * runs again.
     */
    String priceText;
    String addressText;
    String phoneText;
    String floorText;
    String descriptionText;
    String rulesText;
    /**
     * Each facility value is "1" or "0", set only when validateForm passes every check.
     */
    String liftValue;
    String acValue;
    String rooftopValue;
    String garageValue;
    String generatorValue;

    /**
     * Holds the id returned when a verification code is requested; while it is non-empty,
     * sendVerificationCode reopens the code dialog instead of sending another SMS. It is cleared
     * on successful verification or on resend, and because it is static it outlives this activity
     * instance.
     */
    public static String verificationId = "";
    /**
     * Sent in place of Base64 data for a photo slot the user cleared, so the server can tell
     * "removed" apart from "unchanged" (an empty string).
     */
    final String removedImageMarker = "image_removed";

    /**
     * Photo request codes go through PhotoPicker.pickPhoto and come back to onPhotoSelected, whose
     * switch uses them to choose the slot; placeRequestCode instead marks the place picker's
     * result in onActivityResult.
     */
    final int coverRequestCode = 1;
    final int roomRequestCode = 2;
    final int bathRequestCode = 3;
    final int balconyRequestCode = 4;
    final int kitchenRequestCode = 5;
    final int placeRequestCode = 6;
    final int diningRequestCode = 7;
    /**
     * Passed to startResolutionForResult; onActivityResult does not test for it, so that result
     * falls through to the photo picker's handler like every other code except placeRequestCode.
     */
    private final int locationRequestCode = 2658;

    /**
     * categoryId 0 means no valid category and makes validateForm fail; monthIndex 0 means the
     * "month" parameter is left out of the request.
     */
    int categoryId = 0;
    int monthIndex = 0;

    /**
     * Counts stay strings because they go straight into the request; validateForm replaces an
     * empty field with "0".
     */
    String roomCount = "0";
    String diningCount = "0";
    String bathCount = "0";
    String kitchenCount = "0";
    String balconyCount = "0";

    /**
     * Each photo slot is "" when untouched, removedImageMarker when cleared, or the Base64 JPEG of
     * a newly picked photo.
     */
    String coverBase64 = "";
    String roomBase64 = "";
    String diningBase64 = "";
    String bathBase64 = "";
    String balconyBase64 = "";
    String kitchenBase64 = "";

    /**
     * The pair (0.0, 0.0) is treated as "no location picked", and validateForm refuses to pass
     * with it.
     */
    double latitude = 0.0;
    double longitude = 0.0;

    /**
     * isEditing decides whether rent_id is added to the request; rentId is only meaningful when
     * isEditing is true.
     */
    Boolean isEditing = false;
    int rentId = -1;

    /**
     * Counts countdown ticks so the resend label can show the seconds left as 60 minus this value.
     */
    private int resendSecondsElapsed = 0;

    PhotoPicker photoPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The saved locale is applied before super.onCreate and setContentView, so the inflated
        // layout and its strings use it.
        Utils.applySavedLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_rent);
        if(getSupportActionBar() != null)
            getSupportActionBar().hide();

        // An empty default means a missing preference neither requires a price nor triggers phone
        // verification.
        userType = PreferenceManager.getDefaultSharedPreferences(this).getString("user_type", "");

         //Request location settings.
        requestLocationSettings();

        //Initialize UI elements.
        categorySpinner = findViewById(R.id.spinnerAddRentCategory);
        monthSpinner = findViewById(R.id.spinnerAddRentMonth);
        dialCodeSpinner = findViewById(R.id.spinnerAddRentDialCodes);

        priceField = findViewById(R.id.etAddRentPrice);
        addressField = findViewById(R.id.etAddRentAddress);
        phoneField = findViewById(R.id.etAddRentPhone);
        floorField = findViewById(R.id.etAddRentFloor);
        roomCountField = findViewById(R.id.etAddRentRoomCount);
        diningCountField = findViewById(R.id.etAddRentDiningCount);
        bathCountField = findViewById(R.id.etAddRentBathCount);
        kitchenCountField = findViewById(R.id.etAddRentKitchenCount);
        balconyCountField = findViewById(R.id.etAddRentBalconyCount);
        descriptionField = findViewById(R.id.etAddRentDescription);
        rulesField = findViewById(R.id.etAddRentRules);

        coverImage = findViewById(R.id.btnAddCoverImage);
        roomImage = findViewById(R.id.btnAddRoomImage);
        diningImage = findViewById(R.id.btnAddDiningImage);
        bathImage = findViewById(R.id.btnAddRentBathImage);
        balconyImage = findViewById(R.id.btnAddRentBalconyImage);
        kitchenImage = findViewById(R.id.btnAddRentKitchenImage);

        removeCoverButton = findViewById(R.id.btnRemoveCoverImage);
        removeRoomButton = findViewById(R.id.btnRemoveRoomImage);
        removeDiningButton = findViewById(R.id.btnRemoveDiningImage);
        removeBathButton = findViewById(R.id.btnRemoveBathImage);
        removeBalconyButton = findViewById(R.id.btnRemoveBalconyImage);
        removeKitchenButton = findViewById(R.id.btnRemoveKitchenImage);

        addPlaceButton = findViewById(R.id.btnAddPlace);
        toggleRoomInputsCard = findViewById(R.id.btnToggleRoomInputs);

        cancelButton = findViewById(R.id.btnAddRentCancel);
        submitButton = findViewById(R.id.btnAddRentSubmit);

        liftCheckBox = findViewById(R.id.cbAddRentLift);
        acCheckBox = findViewById(R.id.cbAddRentAC);
        rooftopCheckBox = findViewById(R.id.cbAddRentRooftop);
        garageCheckBox = findViewById(R.id.cbAddRentGarage);
        generatorCheckBox = findViewById(R.id.cbAddRentGenerator);

        roomInputCard = findViewById(R.id.cvRoomInput);
        balconyInputCard = findViewById(R.id.cvBalconyInput);
        kitchenInputCard = findViewById(R.id.cvKitchenInput);
        bathInputCard = findViewById(R.id.cvBathInput);

        facilitiesLayout = findViewById(R.id.layoutFacilities);
        roomInputsLayout = findViewById(R.id.layoutRoomInputs);

        Typeface typeface = ResourcesCompat.getFont(this, R.font.segoeui);

        liftCheckBox.setTypeface(typeface);
        acCheckBox.setTypeface(typeface);
        rooftopCheckBox.setTypeface(typeface);
        garageCheckBox.setTypeface(typeface);
        generatorCheckBox.setTypeface(typeface);

        photoPicker = new PhotoPicker(this);
        progressDialog = new ProgressDialog(this);

        // A failure while loading categories is only logged, leaving the spinner without items.
        try {
            categorySpinner.setAdapter(new ArrayAdapter<>(this,
                    R.layout.spinner_category_item,
                    AppDataManager.getInstance().getCategoryNames(this)));
            // The second argument animates the change; position 0 is the first category name.
            categorySpinner.setSelection(0, true);
        } catch(Exception e){
            e.printStackTrace();
        }

        monthSpinner.setAdapter(new ArrayAdapter<>(this,
                R.layout.spinner_category_item,
                AppDataManager.getInstance().getMonthNames(this)));
        monthSpinner.setSelection(0, true);

        try {
            // Index 17 is the default dial code position in both modes, and only the animate flag
            // differs. The phone field listener attached later reacts to this selection.
            dialCodeSpinner.setAdapter(new ArrayAdapter<>(this,
                    R.layout.support_simple_spinner_dropdown_item,
                    AppDatabase.getInstance(this).getCountryCodes()));

            //Select the default dial code.
            if(getIntent().hasExtra("rentDetails"))
                dialCodeSpinner.setSelection(17, true);
            else
                dialCodeSpinner.setSelection(17);

        } catch(Exception e){
            e.printStackTrace();
        }

        //If editing a rent.
        if(getIntent().hasExtra("rentDetails")){
            // From here on, the intent's Listing fills every field, so the submit sends rent_id
            // and the server updates instead of creating.
            isEditing = true;
            Listing rentDetails = (Listing) getIntent().getSerializableExtra("rentDetails");

            rentId = rentDetails.getId();

            // The stored category id is mapped to its name and then to that name's index in the
            // spinner's list; if the name is absent, indexOf gives -1.
            categorySpinner.setSelection(AppDataManager.getInstance().getCategoryNames(this)
                    .indexOf(AppDatabase.getInstance(this).getCategoryName(rentDetails.getCategoryId())));
            // The listing's month number is used directly as the spinner position, matching how
            // monthIndex is later sent back as "month".
            monthSpinner.setSelection(rentDetails.getMonth());

            // Copying the stored coordinates lets validateForm's location check pass without
            // picking the place again, unless the stored pair is (0.0, 0.0).
            latitude = rentDetails.getLatitude();
            longitude = rentDetails.getLongitude();

            priceField.setText(rentDetails.getPrice());
            addressField.setText(rentDetails.getAddress());
            floorField.setText(rentDetails.getFloor());
            phoneField.setText(rentDetails.getPhone());

            //Restore the phone number after the dial code spinner's listener has overwritten it.
            new Handler().postDelayed(() -> fillRentDetails(rentDetails), 1000);

            // Counts are ints, so joining them with an empty string turns them into field text;
            // for example, 3 becomes "3".
            roomCountField.setText("" + rentDetails.getRoomCount());
            diningCountField.setText("" + rentDetails.getDiningCount());
            bathCountField.setText("" + rentDetails.getBathCount());
            kitchenCountField.setText("" + rentDetails.getKitchenCount());
            balconyCountField.setText("" + rentDetails.getBalconyCount());

            // Only a stored 1 checks a box; 0 or any other value leaves it unchecked.
            liftCheckBox.setChecked(rentDetails.getLift() == 1);
            acCheckBox.setChecked(rentDetails.getAc() == 1);
            rooftopCheckBox.setChecked(rentDetails.getRooftop() == 1);
            garageCheckBox.setChecked(rentDetails.getGarage() == 1);
            generatorCheckBox.setChecked(rentDetails.getGenerator() == 1);

            descriptionField.setText(rentDetails.getDescription());
            rulesField.setText(rentDetails.getRules());

            // Existing photos are only shown: their Base64 fields stay "", so an unchanged photo
            // is sent as an empty string. A photo whose category matches no case is skipped, and a
            // later photo of the same category replaces an earlier one in its slot.
            if(rentDetails.getRentImages() != null){
                for(Photo photo : rentDetails.getRentImages()){
                    switch(photo.getCategory()){
                        case "cover":
                            Picasso.get().load(photo.getUrl()).into(coverImage);
                            // Multiplying by white leaves every pixel as it is, so this cancels
                            // the camera-icon tint that resetPhotoSlot applies.
                            coverImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                            removeCoverButton.setVisibility(View.VISIBLE);
                            break;
                        case "room":
                            Picasso.get().load(photo.getUrl()).into(roomImage);
                            roomImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                            removeRoomButton.setVisibility(View.VISIBLE);
                            break;
                        case "dining":
                            Picasso.get().load(photo.getUrl()).into(diningImage);
                            diningImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                            removeDiningButton.setVisibility(View.VISIBLE);
                            break;
                        case "bath":
                            Picasso.get().load(photo.getUrl()).into(bathImage);
                            bathImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                            removeBathButton.setVisibility(View.VISIBLE);
                            break;
                        case "kitchen":
                            Picasso.get().load(photo.getUrl()).into(kitchenImage);
                            kitchenImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                            removeKitchenButton.setVisibility(View.VISIBLE);
                            break;
                        case "balcony":
                            Picasso.get().load(photo.getUrl()).into(balconyImage);
                            balconyImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                            removeBalconyButton.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        }

        //Handle Category Spinner's item selection.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The category's hide-fields id decides which inputs apply. 1 hides bath, kitchen
                // and balcony; 2 also hides room; 3 also hides facilities and unchecks all of
                // them; any other id shows every card. Hiding also empties the count (sent as "0")
                // and marks the slot's photo as removed. The dining card is never hidden, and the
                // default case does not re-check facilities cleared by case 3.
                switch (AppDatabase.getInstance(AddRentActivity.this)
                        .getHideFieldsIdByName(categorySpinner.getSelectedItem().toString())) {
                    case 1:
                        clearRoomInput(bathInputCard, bathCountField, removeBathButton, bathImage, "bath");
                        clearRoomInput(kitchenInputCard, kitchenCountField, removeKitchenButton, kitchenImage, "kitchen");
                        clearRoomInput(balconyInputCard, balconyCountField, removeBalconyButton, balconyImage, "balcony");
                        break;
                    case 2:
                        clearRoomInput(bathInputCard, bathCountField, removeBathButton, bathImage, "bath");
                        clearRoomInput(kitchenInputCard, kitchenCountField, removeKitchenButton, kitchenImage, "kitchen");
                        clearRoomInput(balconyInputCard, balconyCountField, removeBalconyButton, balconyImage, "balcony");
                        clearRoomInput(roomInputCard, roomCountField, removeRoomButton, roomImage, "room");
                        break;
                    case 3:
                        clearRoomInput(bathInputCard, bathCountField, removeBathButton, bathImage, "bath");
                        clearRoomInput(kitchenInputCard, kitchenCountField, removeKitchenButton, kitchenImage, "kitchen");
                        clearRoomInput(balconyInputCard, balconyCountField, removeBalconyButton, balconyImage, "balcony");
                        clearRoomInput(roomInputCard, roomCountField, removeRoomButton, roomImage, "room");
                        facilitiesLayout.setVisibility(View.GONE);
                        acCheckBox.setChecked(false);
                        garageCheckBox.setChecked(false);
                        generatorCheckBox.setChecked(false);
                        liftCheckBox.setChecked(false);
                        rooftopCheckBox.setChecked(false);
                        break;
                    default:
                        bathInputCard.setVisibility(View.VISIBLE);
                        kitchenInputCard.setVisibility(View.VISIBLE);
                        balconyInputCard.setVisibility(View.VISIBLE);
                        roomInputCard.setVisibility(View.VISIBLE);
                        facilitiesLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        //Handle Month Spinner's item selection.
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long selectionId){
                // The spinner position is stored as is; position 0 leaves "month" out of the
                // request.
                monthIndex = index;
            }
            @Override public void onNothingSelected(AdapterView<?> adapterView){}
        });

        //Handle DialCode Spinner item selection.
        dialCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long selectionId) {
                try{
                    // Picking a dial code replaces the whole phone text with that code, discarding
                    // any number typed before, and any lookup error is silently ignored.
                    phoneField.setText(AppDatabase.getInstance(AddRentActivity.this).getDialCode(
                            dialCodeSpinner.getSelectedItem().toString()));
                } catch (Exception ignored){}
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Every photo slot starts a pick with its own request code, and the place button opens the
        // map picker.
        coverImage.setOnClickListener(this::onCoverPhotoClicked);
        roomImage.setOnClickListener(this::onRoomPhotoClicked);
        diningImage.setOnClickListener(this::onDiningPhotoClicked);
        bathImage.setOnClickListener(this::onBathPhotoClicked);
        balconyImage.setOnClickListener(this::onBalconyPhotoClicked);
        kitchenImage.setOnClickListener(this::onKitchenPhotoClicked);
        addPlaceButton.setOnClickListener(this::onPlacePickClicked);

        removeCoverButton.setOnClickListener(this::onRemoveCoverClicked);
        removeRoomButton.setOnClickListener(this::onRemoveRoomClicked);
        removeDiningButton.setOnClickListener(this::onRemoveDiningClicked);
        removeBathButton.setOnClickListener(this::onRemoveBathClicked);
        removeBalconyButton.setOnClickListener(this::onRemoveBalconyClicked);
        removeKitchenButton.setOnClickListener(this::onRemoveKitchenClicked);

        toggleRoomInputsCard.setOnClickListener(this::toggleRoomInputs);
        submitButton.setOnClickListener(this::onSubmitClicked);
        cancelButton.setOnClickListener(this::onBackClicked);
    }

    /**
     * Runs one second after onCreate to put back the listing's phone number, which the dial code
     * listener overwrites with the bare dial code.
     */
    private void fillRentDetails(Listing rentDetails){
        phoneField.setText(rentDetails.getPhone());
    }

    /**
     * Asks Google Play services whether device settings meet a high-accuracy location request. The
     * client lives only for this check and is disconnected in the callback before the result is
     * handled.
     */
    private void requestLocationSettings(){

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Intervals are in milliseconds: updates every 10 seconds, and no faster than every 5
        // seconds.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

         //Always show the dialog when the settings need changing.
        builder.setAlwaysShow(true);

        //Create a pending result.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi
                        .checkLocationSettings(googleApiClient, builder.build());

         //Set callback for the pending result.
        result.setResultCallback(settingsResult -> {
            googleApiClient.disconnect();
            onLocationSettingsResult(settingsResult);
        });
    }

    /**
     * SUCCESS and SETTINGS_CHANGE_UNAVAILABLE only log. RESOLUTION_REQUIRED launches the system
     * dialog so the user can turn location on, and any other status code does nothing.
     */
    private void onLocationSettingsResult(LocationSettingsResult result){
        Status status = result.getStatus();

        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:

                Log.i("Constraints", "All location settings are satisfied.");
                break;

            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                Log.i("Constraints", "Location settings are not satisfied. " +
                        "Show the user a dialog to upgrade location settings ");
                try {
                    status.startResolutionForResult(this,
                            locationRequestCode);
                } catch (IntentSender.SendIntentException e) {
                    Log.i("Constraints", "PendingIntent unable to execute request.");
                }
                break;

            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                Log.i("Constraints", "Location settings are inadequate, and cannot be " +
                        "fixed here. Dialog not created.");
                break;
        }
    }

    /**
     * Hide a room input card, clearing its count and its photo.
     */
    private void clearRoomInput(CardView inputCard, EditText roomInputField, ImageButton removeRoomInputButton,
                                ImageView roomImageButton, String roomType){
        // Emptying the count field makes validateForm send "0" for this room type.
        inputCard.setVisibility(View.GONE);
        roomInputField.setText("");
        resetPhotoSlot(removeRoomInputButton, roomImageButton, roomType);
    }

    /**
     * Reset a photo slot, removing the photo inside.
     */
    private void resetPhotoSlot(ImageButton removeRoomInputButton,
                                ImageView roomImageButton, String roomType){
        // INVISIBLE hides the remove button but keeps its space, so the layout does not shift.
        removeRoomInputButton.setVisibility(View.INVISIBLE);
        // The camera tint is reapplied because a shown photo carries the white multiply filter,
        // which would leave the placeholder icon untinted.
        roomImageButton.setColorFilter(ContextCompat.getColor(getApplicationContext(),
                R.color.colorAddRentCameraTint));
        roomImageButton.setImageResource(R.drawable.ic_menu_camera);
        // Setting the marker tells the server to delete this slot's photo; an unknown roomType
        // changes only the views.
        switch (roomType) {
            case "cover": coverBase64 = removedImageMarker; break;
            case "room": roomBase64 = removedImageMarker; break;
            case "dining": diningBase64 = removedImageMarker; break;
            case "bath": bathBase64 = removedImageMarker; break;
            case "balcony": balconyBase64 = removedImageMarker; break;
            case "kitchen": kitchenBase64 = removedImageMarker; break;
        }
    }

    /**
     * validateForm must succeed first, since it fills phoneText and the other fields that both
     * verification and submitRent read.
     */
    private void onSubmitClicked(View v){

        if(validateForm()){
            if(userType.equals("user"))
                checkPhoneVerification();

            else
                submitRent();
        }
    }

    /**
     * A number already saved as verified in the local database skips the network check entirely.
     * With no network available, the method returns without any request or message.
     */
    private void checkPhoneVerification(){

        if(AppDatabase.getInstance(this).isPhoneNumberVerified(phoneText))
            submitRent();

        else if(Utils.isNetworkAvailable(this)){
            // This dialog is local rather than the shared progressDialog field; it is passed to
            // both callbacks so whichever runs can dismiss it.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.checking_phone_number_verification_status));
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();

            // An empty token ends the check with an error toast instead of sending an
            // unauthenticated request.
            String token = PreferenceManager.getDefaultSharedPreferences(this).getString("token","");

            if(!token.equals("")){
                // Uri.encode keeps characters such as "+" intact in the query; for example, "+123
                // 45" becomes "%2B123%2045".
                JsonObjectRequest statusRequest = new JsonObjectRequest(
                        Request.Method.GET,
                        "https://www.rentals.example/api/phone_number_verification_status"
                                + "?phone_number=" + Uri.encode(phoneText), null,
                        response -> onStatusResponse(progressDialog, response),
                        error -> onStatusError(progressDialog, error)){
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", "Bearer " + token);
                        params.put("Accept", "application/json");
                        return params;
                    }
                };

                // Volley grows each retry's timeout by itself times the multiplier, so with 1 it
                // doubles: 50 s, 100 s, 200 s, and so on for up to 5 retries.
                statusRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 5, 1));
                AppDataManager.getInstance().requestQueue.add(statusRequest);

            } else {
                progressDialog.dismiss();
                Utils.showToast(this, getString(R.string.an_error_occurred));
            }
        }
    }

    /**
     * Status codes: 3 means not yet verified and starts the SMS flow, 2 means another account
     * verified this number and stops, and 1 means verified and submits. Any other code, or a
     * missing "code" key, shows a generic error.
     */
    private void onStatusResponse(ProgressDialog progressDialog, JSONObject response){

        progressDialog.dismiss();

        try {
            int code = response.getInt("code");

            //If number not verified.
            if(code == 3)
                //Send verification code for user to enter.
                sendVerificationCode();

            else if(code == 2)
                Utils.showToast(this, getString(R.string.phone_number_verified_by_other));

            else if(code == 1)
                submitRent();

            else
                Utils.showToast(this, getString(R.string.an_error_occurred));

        } catch (JSONException ignored) {
            Utils.showToast(this, getString(R.string.an_error_occurred));
        }
    }

    private void onStatusError(ProgressDialog progressDialog, VolleyError error){
        progressDialog.dismiss();
        Utils.showToast(this, getString(R.string.an_error_occurred));
    }

    /**
     * A stored verificationId means a code was already sent, so the dialog reopens without a new
     * SMS. Otherwise the number and type "sms" are posted to the external verification service.
     * With no network nothing happens.
     */
    private void sendVerificationCode(){

        if(Utils.isMeaningful(verificationId)){
            showVerificationDialog();

        } else if(Utils.isNetworkAvailable(this)){
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.sending_phone_number_verification_code));
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();

            JSONObject postData = new JSONObject();

            try {
                postData.put("number", phoneText);
                postData.put("type", "sms");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest verificationRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://api.checkmobi.com/v1/validation/request", postData,
                    response -> onRequestCodeResponse(progressDialog, response),
                    error -> onRequestCodeError(progressDialog, error)){
                @Override
                public Map<String, String> getHeaders() {

                    Map<String, String> params = new HashMap<>();
                    // The Authorization value is a key read from string resources, not the user's
                    // bearer token used for the app's own server.
                    params.put("Authorization", getString(R.string.checkmobi_secret_key));
                    params.put("Accept", "application/json");
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            // With zero retries, a timed-out request is not resent, so each call sends at most one
            // code request.
            verificationRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, 1));
            AppDataManager.getInstance().requestQueue.add(verificationRequest);
        }
    }

    private void onRequestCodeError(ProgressDialog progressDialog, VolleyError error){
        progressDialog.dismiss();
        Utils.showToast(this, getString(R.string.verification_code_request_error));
    }

    /**
     * The returned "id" must be kept because verifyPhoneCode sends it with the PIN. If "id" is
     * missing, no dialog opens and an error toast is shown.
     */
    private void onRequestCodeResponse(ProgressDialog progressDialog, JSONObject response){

        progressDialog.dismiss();

        try {
            verificationId = response.getString("id");
            showVerificationDialog();
            startResendCountdown();

        } catch (JSONException ignored) {
            Utils.showToast(this, getString(R.string.an_error_occurred));
        }
    }

    /**
     * OK starts disabled and is enabled only while the input is meaningful; Resend starts disabled
     * and is enabled only by the countdown's onFinish. resendButton is stored in a field so the
     * countdown can update it.
     */
    private void showVerificationDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.title_enter_verification_code));
        builder.setMessage(getString(R.string.hint_enter_phone_number_verification_code));

        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, (dialog, which) ->
                onVerificationCodeConfirmed(input, dialog, which));

        builder.setNegativeButton(android.R.string.cancel, AddRentActivity::onCancelDialog);

        builder.setNeutralButton(getString(R.string.resend), this::onResendCodeClicked);

        AlertDialog dialog = builder.create();

        //Show dialog.
        dialog.show();

        // AlertDialog creates its buttons when shown, so these lookups must come after show() or
        // they return null.
        final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        resendButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        positiveButton.setEnabled(false);
        resendButton.setEnabled(false);

        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                if(Utils.isMeaningful(s.toString()))
                    positiveButton.setEnabled(true);

                else
                    positiveButton.setEnabled(false);
            }
        });

    }

    /**
     * Static because it uses only the dialog it is given.
     */
    private static void onCancelDialog(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    /**
     * Clearing the id makes sendVerificationCode request a fresh SMS instead of reopening the
     * dialog.
     */
    private void onResendCodeClicked(DialogInterface dialog, int whichButton) {
        verificationId = "";
        sendVerificationCode();
    }

    /**
     * Runs 60 seconds with one-second ticks. The first tick shows "(60)", and each later tick
     * shows one less, since the counter increments after each label update. onFinish resets the
     * counter and re-enables Resend.
     */
    private void startResendCountdown() {
        resendSecondsElapsed = 0;
        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (resendButton != null) {
                    resendButton.setEnabled(false);
                    resendButton.setText(String.format(Locale.getDefault(), "%s (%d)",
                            getString(R.string.resend), 60 - resendSecondsElapsed));
                    resendSecondsElapsed++;
                }
            }

            @Override
            public void onFinish() {
                resendSecondsElapsed = 0;
                if (resendButton != null) {
                    resendButton.setEnabled(true);
                    resendButton.setText(getString(R.string.resend));
                }
            }
        }.start();
    }

    /**
     * Sends the stored verificationId with the entered PIN to the service's verify endpoint; with
     * no network nothing is sent.
     */
    private void verifyPhoneCode(String pin){

        if(Utils.isNetworkAvailable(this)){
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.sending_phone_number_verification_code));
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();

            JSONObject postData = new JSONObject();

            try {
                postData.put("id", verificationId);
                postData.put("pin", pin);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest verificationRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://api.checkmobi.com/v1/validation/verify", postData,
                    response -> onVerifyCodeResponse(progressDialog, response),
                    error -> onVerifyCodeError(progressDialog, error)){
                @Override
                public Map<String, String> getHeaders() {

                    Map<String, String> params = new HashMap<>();
                    params.put("Authorization", getString(R.string.checkmobi_secret_key));
                    params.put("Accept", "application/json");
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            verificationRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, 1));
            AppDataManager.getInstance().requestQueue.add(verificationRequest);
        }
    }

    /**
     * On "validated" true, the id is cleared, the listing is submitted, and the number is saved
     * locally so checkPhoneVerification skips the server next time. False shows an incorrect-code
     * toast, and a missing key shows a generic error.
     */
    private void onVerifyCodeResponse(ProgressDialog progressDialog, JSONObject response) {

        progressDialog.dismiss();

        try {
            boolean code = response.getBoolean("validated");
            if (code) {
                verificationId = "";
                submitRent();
                AppDatabase.getInstance(this).saveVerifiedPhoneNumber(phoneText);
            } else {
                Utils.showToast(this, getString(R.string.incorrect_code));
            }
        } catch(JSONException ignored){
            Utils.showToast(this, getString(R.string.an_error_occurred));
        }
    }

    private void onVerifyCodeError(ProgressDialog progressDialog, VolleyError error){
        progressDialog.dismiss();
        Utils.showToast(this, getString(R.string.an_error_occurred));
    }

    /**
     * The code is trimmed by nothing here; any text that Utils.isMeaningful accepts is sent for
     * verification as typed.
     */
    private void onVerificationCodeConfirmed(EditText input, DialogInterface dialog, int whichButton) {

        String enteredCode = input.getText().toString();

        if (Utils.isMeaningful(enteredCode)) {
            dialog.dismiss();
            verifyPhoneCode(enteredCode);

        } else {
            Utils.showToast(this, getString(R.string.incorrect_code));
        }
    }

    /**
     * Uses the shared progressDialog field, which the response, error and place-result handlers
     * dismiss. Parameters are sent form-encoded through getParams, and with no network nothing is
     * sent.
     */
    private void submitRent(){

        if(Utils.isNetworkAvailable(this)){
            progressDialog.setTitle(getString(R.string.submitting_rent));
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();

            StringRequest addRentRequest = new StringRequest(
                    Request.Method.POST,
                    "https://www.rentals.example/api/add_rent", response -> onAddRentResponse(response),
                    error -> onSubmitError(error)){
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    // The token is read when the request is sent; a missing token yields the
                    // header "Bearer " with nothing after it.
                    params.put("Authorization", "Bearer " + PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .getString("token",""));
                    params.put("Accept","application/json");
                    return params;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("category_id", ""+categoryId);
                    params.put("price", priceText);
                    params.put("address", addressText);
                    params.put("phone", phoneText);
                    params.put("floor", floorText);
                    params.put("room_count", roomCount);
                    params.put("dining_count", diningCount);
                    params.put("bath_count", bathCount);
                    params.put("kitchen_count", kitchenCount);
                    params.put("balcony_count", balconyCount);
                    params.put("description", descriptionText);
                    params.put("rules", rulesText);
                    params.put("lift", liftValue);
                    params.put("ac", acValue);
                    params.put("rooftop", rooftopValue);
                    params.put("garage", garageValue);
                    params.put("generator", generatorValue);
                    // Each photo parameter is "" to keep the stored photo, removedImageMarker to
                    // delete it, or Base64 JPEG data to replace it.
                    params.put("base64_cover", coverBase64);
                    params.put("base64_room", roomBase64);
                    params.put("base64_dining", diningBase64);
                    params.put("base64_bath", bathBase64);
                    params.put("base64_balcony", balconyBase64);
                    params.put("base64_kitchen", kitchenBase64);
                    params.put("latitude", "" + latitude);
                    params.put("longitude", ""+ longitude);
                    // Month 0 is omitted rather than sent, so the server gets "month" only for
                    // positions 1 and up.
                    if(monthIndex != 0)
                        params.put("month", "" + monthIndex);
                    // Adding and editing share one endpoint; only the presence of rent_id marks an
                    // update.
                    if(isEditing)
                        params.put("rent_id", "" + rentId);
                    return params;
                }
            };
            addRentRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, 1));
            AppDataManager.getInstance().requestQueue.add(addRentRequest);
        }
    }

    /**
     * The body is parsed as JSON and its "message" is used; if parsing fails, the raw body is
     * compared instead. For example, {"message":"success"} and a plain "success" both show
     * rent_added, open OwnerMainActivity and close this screen, while anything else shows an error
     * and keeps the form.
     */
    private void onAddRentResponse(String response){
        progressDialog.dismiss();
        String message = response;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            message = jsonResponse.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Utils.showToast(this, getString(message.equals("success") ? R.string.rent_added : R.string.an_error_occurred));
        if (message.equals("success")) {
            startActivity(new Intent(this, OwnerMainActivity.class));
            finish();
        }
    }

    private void onSubmitError(VolleyError error){
        progressDialog.dismiss();
        Utils.showToast(this, getString(R.string.an_error_occurred));
    }

    /**
     * Checks run in a fixed order (category, price for "user" only, address, phone, location), and
     * only the first failure is toasted. Every text and count field is captured before the checks,
     * so they refresh even when validation fails. Facility values are set only on success.
     */
    private boolean validateForm(){

        // The selected category name is mapped back to its id; 0 is treated as "no category".
        categoryId = AppDatabase.getInstance(getApplicationContext())
                .getCategoryIdByName(categorySpinner.getSelectedItem().toString());

        priceText = priceField.getText().toString().trim();
        addressText = addressField.getText().toString().trim();
        phoneText = phoneField.getText().toString().trim();
        floorText = floorField.getText().toString().trim();
        descriptionText = descriptionField.getText().toString().trim();
        rulesText = rulesField.getText().toString().trim();

        roomCount = roomCountField.getText().toString().trim();
        diningCount = diningCountField.getText().toString().trim();
        bathCount = bathCountField.getText().toString().trim();
        kitchenCount = kitchenCountField.getText().toString().trim();
        balconyCount = balconyCountField.getText().toString().trim();

        // An empty count becomes "0"; for example, a blank bath field is sent as bath_count "0".
        if(roomCount.equals("")) roomCount = "0";
        if(diningCount.equals("")) diningCount = "0";
        if(bathCount.equals("")) bathCount = "0";
        if(kitchenCount.equals("")) kitchenCount = "0";
        if(balconyCount.equals("")) balconyCount = "0";

        if(categoryId == 0)
            Utils.showToast(this, getString(R.string.category_required));

        else if(priceText.equals("") && userType.equals("user"))
            Utils.showToast(this, getString(R.string.price_required));

        else if(addressText.equals(""))
            Utils.showToast(this, getString(R.string.address_required));

        else if(phoneText.equals(""))
            Utils.showToast(this, getString(R.string.phone_required));

        else if(!(latitude == 0.0 && longitude == 0.0)){

            // Checked boxes become "1" and unchecked become "0", matching how onCreate reads 1 as
            // checked.
            liftValue = liftCheckBox.isChecked() ? "1" : "0";
            acValue = acCheckBox.isChecked() ? "1" : "0";
            rooftopValue = rooftopCheckBox.isChecked() ? "1" : "0";
            garageValue = garageCheckBox.isChecked() ? "1" : "0";
            generatorValue = generatorCheckBox.isChecked() ? "1" : "0";
            return true;

        } else {
            Utils.showToast(this, getString(R.string.map_required));
        }

        return false;
    }

    private void onBackClicked(View view){ onBackPressed(); }

    /**
     * Collapse/Expand the room input layout.
     */
    private void toggleRoomInputs(View view){
        // Only GONE is tested, so an INVISIBLE layout would be hidden with GONE instead of being
        // shown.
        if(roomInputsLayout.getVisibility() == View.GONE)
            roomInputsLayout.setVisibility(View.VISIBLE);
        else
            roomInputsLayout.setVisibility(View.GONE);
    }

    /*************************
     * Event Listener Section
     *************************/

    /**
     * This runs when a photo uploading button is clicked.
     */
    private void onCoverPhotoClicked(View v){
        // Each slot passes its own request code so onPhotoSelected can route the result back to
        // that slot.
        photoPicker.pickPhoto(coverRequestCode);
    }

    private void onRoomPhotoClicked(View v){
        photoPicker.pickPhoto(roomRequestCode);
    }

    private void onDiningPhotoClicked(View v){
        photoPicker.pickPhoto(diningRequestCode);
    }

    private void onBathPhotoClicked(View v){
        photoPicker.pickPhoto(bathRequestCode);
    }

    private void onBalconyPhotoClicked(View v){
        photoPicker.pickPhoto(balconyRequestCode);
    }

    private void onKitchenPhotoClicked(View v){
        photoPicker.pickPhoto(kitchenRequestCode);
    }

    /**
     * This runs when a photo removal button is clicked.
     */
    private void onRemoveCoverClicked(View view){
        // Removal goes through resetPhotoSlot, which restores the camera icon and sets the slot's
        // marker for the server.
        resetPhotoSlot(removeCoverButton, coverImage, "cover");
    }

    private void onRemoveRoomClicked(View view){
        resetPhotoSlot(removeRoomButton, roomImage, "room");
    }

    private void onRemoveDiningClicked(View view){
        resetPhotoSlot(removeDiningButton, diningImage, "dining");
    }

    private void onRemoveBathClicked(View view){
        resetPhotoSlot(removeBathButton, bathImage, "bath");
    }

    private void onRemoveBalconyClicked(View view){
        resetPhotoSlot(removeBalconyButton, balconyImage, "balcony");
    }

    private void onRemoveKitchenClicked(View view){
        resetPhotoSlot(removeKitchenButton, kitchenImage, "kitchen");
    }

    /**
     * This runs when the place picker button is clicked.
     */
    private void onPlacePickClicked(View view){
        // The picker returns coordinates as "lat" and "lng" extras, read in onActivityResult.
        startActivityForResult(new Intent(this, CustomPlacePickerActivity.class), placeRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded to the photo picker as they arrive.
        photoPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPhotoSelected(int requestCode, String photoPath, Bitmap bitmap, Uri photoUri) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // The watermark is added before compressing, so both the preview and the uploaded data
        // carry it.
        bitmap = photoPicker.addWatermark(bitmap,
                BitmapFactory.decodeResource(getResources(), R.mipmap.drariria_watermark));

        // Quality 100 is the highest JPEG quality, giving the largest Base64 strings in the
        // request.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        byte[] byteArray = outputStream.toByteArray();

        switch (requestCode) {
            case coverRequestCode:
                // Base64.DEFAULT inserts line breaks into the output, and the text is sent as is.
                coverBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                coverImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                coverImage.setImageBitmap(bitmap);
                removeCoverButton.setVisibility(View.VISIBLE);
                break;

            case roomRequestCode:
                roomBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                roomImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                roomImage.setImageBitmap(bitmap);
                removeRoomButton.setVisibility(View.VISIBLE);
                break;

            case diningRequestCode:
                diningBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                diningImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                diningImage.setImageBitmap(bitmap);
                removeDiningButton.setVisibility(View.VISIBLE);
                break;

            case bathRequestCode:
                bathBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                bathImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                bathImage.setImageBitmap(bitmap);
                removeBathButton.setVisibility(View.VISIBLE);
                break;

            case balconyRequestCode:
                balconyBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                balconyImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                balconyImage.setImageBitmap(bitmap);
                removeBalconyButton.setVisibility(View.VISIBLE);
                break;

            case kitchenRequestCode:
                kitchenBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                kitchenImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                kitchenImage.setImageBitmap(bitmap);
                removeKitchenButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Only placeRequestCode is handled here; every other code, including the location settings
     * dialog's, goes to the photo picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == placeRequestCode){

            // Dismisses the shared progress dialog if one is still showing when the map picker
            // returns.
            if(progressDialog.isShowing())
                progressDialog.dismiss();

            // A cancelled pick leaves the previous coordinates as they were; a missing extra falls
            // back to 0.
            if(resultCode == RESULT_OK){
                latitude = data.getDoubleExtra("lat", 0);
                longitude = data.getDoubleExtra("lng", 0);
            }

        } else photoPicker.onActivityResult(requestCode, resultCode, data);
    }
}
