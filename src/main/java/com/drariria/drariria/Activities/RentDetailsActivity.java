/*
 * Shows one rental listing passed in the launching intent under the rentDetails extra: category
 * title, room summary, address, price, month, description, rules, facility chips, an image
 * carousel and a map marker. onCreate fills every view once from that Listing and records its id
 * in the local history through AppDatabase. The carousel, map and call button then act on the same
 * Listing through lambdas that capture it. addFacility keeps currentRow and facilityCount between
 * calls to lay the chips out three to a row. Tapping the location icon shows or hides the map, and
 * tapping a carousel image opens ImageViewerActivity at that image.
 */
package com.drariria.drariria.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drariria.drariria.AppDataManager;
import com.drariria.drariria.AppDatabase;
import com.drariria.drariria.R;
import com.drariria.drariria.Utils;
import com.drariria.drariria.model.Listing;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.CarouselView;

/**
 * Rent details activity
 */
public class RentDetailsActivity extends AppCompatActivity {
    TextView rentAllCountText;
    TextView facilitiesLabel;
    TextView titleText;
    TextView priceText;
    TextView monthText;
    TextView addressText;
    TextView descriptionText;
    TextView rulesText;
    ImageButton callButton;
    LinearLayout facilitiesLayout;
    /**
     * The row that addFacility is filling now; it is replaced by a new row every third chip.
     */
    LinearLayout currentRow;
    LinearLayout monthLayout;
    ImageView locationIcon;
    FrameLayout mapContainer;
    ProgressBar progressBar;

    /**
     * Chips added so far; its remainder modulo 3 decides when addFacility starts a new row.
     */
    int facilityCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.applySavedLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rent_details);

        if (getSupportActionBar() != null) getSupportActionBar().hide();

        // Called on every creation of this screen, which includes re-creation after a
        // configuration change.
        AppDataManager.getInstance().showInterstitial();
        titleText = findViewById(R.id.tvRentDetailsTitle);
        addressText = findViewById(R.id.tvRentDetailsAddress);
        descriptionText = findViewById(R.id.tvRentDetailsDescription);
        rulesText = findViewById(R.id.tvRentDetailsRules);
        facilitiesLabel = findViewById(R.id.tvRentDetailsFacilitiesLabel);
        rentAllCountText = findViewById(R.id.tvRentDetailsAllCount);
        priceText = findViewById(R.id.tvRentDetailsPrice);
        monthText = findViewById(R.id.tvRentDetailsMonth);
        callButton = findViewById(R.id.btnRentDetailsCall);
        locationIcon = findViewById(R.id.ivLocationIcon);
        facilitiesLayout = findViewById(R.id.llRentDetailsFacilities);
        monthLayout = findViewById(R.id.layoutRentDetailsMonth);
        mapContainer = findViewById(R.id.mapRentDetails);
        progressBar = findViewById(R.id.pbRentDetails);

        CarouselView carouselView = findViewById(R.id.carouselViewRentDetails);
        // The caller must supply this extra, because every following line dereferences rent.
        Listing rent = (Listing) getIntent().getSerializableExtra("rentDetails");
        // The title is the category name looked up by id in the local database, not a text stored
        // on the listing.
        titleText.setText(AppDatabase.getInstance(this.getApplicationContext()).getCategoryName(rent.getCategoryId()));
        rentAllCountText.setText(rent.buildRoomSummary());
        addressText.setText(rent.getAddress());
        // The price is written only when meaningful; otherwise the view keeps its layout text. For
        // example, a price of 5000 shows "5000 " followed by the bdt_sign string.
        if (Utils.isMeaningful(rent.getPrice())) {
            priceText.setText(String.format("%s %s", rent.getPrice(), this.getString(R.string.bdt_sign)));
        }

        // Month 0 means no month, so the row is hidden and its text cleared. Any other number goes
        // through getMonthName to get a display name.
        if (rent.getMonth() != 0) {
            monthText.setText(AppDataManager.getInstance().getMonthName(this, rent.getMonth()));
            monthLayout.setVisibility(View.VISIBLE);
        } else {
            monthText.setText("");
            monthLayout.setVisibility(View.GONE);
        }

        // A missing description or missing rules show N/A instead of an empty area.
        descriptionText.setText(Utils.isMeaningful(rent.getDescription()) ? rent.getDescription() : "N/A");
        rulesText.setText(Utils.isMeaningful(rent.getRules()) ? rent.getRules() : "N/A");

        // Each of the five flags adds a chip only when it equals 1, in the fixed order lift, AC,
        // garage, generator, rooftop. Any other value counts as absent.
        if (rent.getLift() == 1) {
            addFacility(getString(R.string.lift));
        }
        if (rent.getAc() == 1) {
            addFacility(getString(R.string.ac));
        }
        if (rent.getGarage() == 1) {
            addFacility(getString(R.string.garage));
        }
        if (rent.getGenerator() == 1) {
            addFacility(getString(R.string.generator));
        }
        if (rent.getRooftop() == 1) {
            addFacility(getString(R.string.rooftop));
        }

        // Uses the same equals-1 test as the chips above, so the heading is hidden exactly when no
        // chip was added.
        if (rent.getLift() != 1 && rent.getAc() != 1 && rent.getGarage() != 1 && rent.getGenerator() != 1 && rent.getRooftop() != 1) {
            facilitiesLabel.setVisibility(View.GONE);
        }

        // With images there is one page per image, and each page loads through loadCarouselImage
        // when bound. The progress bar stays until the first load finishes or fails.
        if (rent.getRentImages().size() > 0) {
            carouselView.setPageCount(rent.getRentImages().size());
            carouselView.setImageListener((int position, ImageView imageView) -> loadCarouselImage(rent, position, imageView));
        } else {
            // Without images a single placeholder page is shown, and the bar is hidden at once
            // because nothing will load.
            progressBar.setVisibility(View.GONE);
            carouselView.setPageCount(1);
            carouselView.setImageListener((int position, ImageView imageView) -> {
                setPlaceholderImage(position, imageView);
            });
        }

        // add to local database
        AppDatabase.getInstance(this.getApplicationContext()).addToHistory(rent.getId());

        // set up map
        SupportMapFragment supportMapFragment = (SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.mapRentDetails);
        // Reuses a map fragment already in the container, for example after re-creation, and adds
        // a new one only when none exists, so maps are not stacked.
        if (supportMapFragment == null) {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            supportMapFragment = SupportMapFragment.newInstance();
            ft.add(R.id.mapRentDetails, supportMapFragment).commit();
        }
        // getMapAsync is called right away even though the commit above runs asynchronously; its
        // callback runs once the map is ready.
        supportMapFragment.getMapAsync((GoogleMap googleMap) -> showMapMarker(rent, googleMap));
        locationIcon.setOnClickListener((View v) -> toggleMapVisibility(v));
        callButton.setOnClickListener((View v) -> dialPhone(rent, v));
    }

    /**
     * Fills the single placeholder page with the banner image, with its bounds adjusted and 20
     * pixels of padding on each side.
     */
    private static void setPlaceholderImage(int position, ImageView imageView) {
        imageView.setImageResource(R.mipmap.drariria_banner);
        imageView.setAdjustViewBounds(true);
        imageView.setPadding(20, 20, 20, 20);
    }

    /**
     * Passes the tapped index and the listing's whole image list as extras to the viewer.
     */
    private void openImageViewer(int position, Listing rent, View v) {
        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("images", rent.getRentImages());
        startActivity(intent);
    }

    /**
     * Only GONE counts as hidden. From GONE the map is shown with the expanded arrow; from any
     * other state it is hidden with the collapsed arrow.
     */
    private void toggleMapVisibility(View v) {
        if (mapContainer.getVisibility() == View.GONE) {
            mapContainer.setVisibility(View.VISIBLE);
            locationIcon.setImageResource(R.mipmap.expanded_arrow_circle);
        } else {
            mapContainer.setVisibility(View.GONE);
            locationIcon.setImageResource(R.mipmap.collapsed_arrow_circle);
        }
    }

    /**
     * Loads image to carousel view
     * @param rent : rent object
     * @param position : image position
     * @param imageView : image view
     */
    private void loadCarouselImage(Listing rent, int position, ImageView imageView) {
        // Picasso loads the URL at this page position asynchronously. Both callbacks hide the one
        // shared progress bar, so the first page to finish, whether it succeeds or fails, removes
        // the bar.
        Picasso.get()
                .load(rent.getRentImages().get(position).getUrl())
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        progressBar.setVisibility(View.GONE);
                    }
                });

        // The listener is set each time a page is bound, so the tapped page's own position goes to
        // the viewer.
        imageView.setOnClickListener((View v) -> openImageViewer(position, rent, v));
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. For
     * example, phone 0123 becomes the URI tel:0123.
     */
    private void dialPhone(Listing rent, View v) {
        if (Utils.isMeaningful(rent.getPhone())) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + rent.getPhone()));
            startActivity(intent);
        } else {
            Utils.showToast(this, getString(R.string.no_phone));
        }
    }

    /**
     * Centres the camera on the listing's coordinates at zoom 15, turns on zoom controls and adds
     * a green marker. An exception anywhere in these steps, such as a drawable that is not a
     * BitmapDrawable, is caught and skips the steps after it.
     */
    private void showMapMarker(Listing rent, GoogleMap gMap) {
        try {
            // Add a marker and move the camera
            LatLng location = new LatLng(rent.getLatitude(), rent.getLongitude());

            // setup marker
            Bitmap iconBitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_marker_green)).getBitmap();
            // dpToPx turns 40 dp into pixels for this screen, giving a square icon; filter false
            // scales without smoothing.
            iconBitmap = Bitmap.createScaledBitmap(iconBitmap, Utils.dpToPx(this, 40), Utils.dpToPx(this, 40), false);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(location);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));

            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
            gMap.getUiSettings().setZoomControlsEnabled(true);
            gMap.addMarker(markerOptions);
        } catch (Exception ignored) {}
    }

    /**
     * Lays chips out three to a row. When facilityCount is a multiple of 3, a full-width row with
     * weightSum 3 is appended, and each chip's container gets weight 1, so it takes a third of the
     * row. For example, five facilities give one full row of three and a second row whose two
     * chips fill two thirds of its width.
     */
    public void addFacility(String facilityName) {
        if (facilityCount % 3 == 0) {
            ViewGroup.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            currentRow = new LinearLayout(this);
            currentRow.setLayoutParams(rowLp);
            currentRow.setWeightSum(3.0f);
            facilitiesLayout.addView(currentRow);
        }

        // The first call starts with facilityCount 0 and so always creates a row, and the count
        // grows only after a chip is added.
        if (currentRow != null) {
            LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            containerLp.weight = 1.0f;
            containerLp.topMargin = Utils.dpToPx(this, 5);

            LinearLayout container = new LinearLayout(this);
            container.setLayoutParams(containerLp);
            currentRow.addView(container);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The right margin separates chips within a row, and the container's top margin
            // separates rows.
            lp.rightMargin = Utils.dpToPx(this, 5);


            TextView facilityText = new TextView(this);
            facilityText.setLayoutParams(lp);
            facilityText.setBackground(getResources().getDrawable(R.drawable.rounded_border_green_transparent));
            facilityText.setPadding(
                    Utils.dpToPx(this, 10),
                    Utils.dpToPx(this, 5),
                    Utils.dpToPx(this, 10),
                    Utils.dpToPx(this, 5)
            );
            facilityText.setText(facilityName);
            facilityText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            container.addView(facilityText);

            ++facilityCount;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
