/*
 * Shows the photos passed in the launching intent as a full-screen carousel that does not
 * auto-scroll, opened at the tapped photo. Each page's ImageView gets a touch listener that hands
 * every event to a gesture detector. The detector's only active callback, onFling, closes the
 * activity.
 */
package com.drariria.drariria.Activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.drariria.drariria.R;
import com.drariria.drariria.model.Photo;
import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.CarouselView;

import java.util.ArrayList;

public class ImageViewerActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {

    private GestureDetectorCompat gestureDetector;

    private void loadImage(final ArrayList<Photo> images, int position, ImageView imageView) {
        imageView.setAdjustViewBounds(true);
        // The carousel fills pages on demand, calling this with each page's index and view;
        // Picasso loads the photo URL into that view asynchronously.
        Picasso.get().load(images.get(position).getUrl()).into(imageView);
        imageView.setOnTouchListener((view, event) -> this.onImageTouch(view, event));
    }

    private boolean onImageTouch(View view, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true claims the gesture for the view, so the later move and up events still
        // reach the detector and a fling can be recognised.
        return true;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // The intent must carry "images" as a serializable ArrayList of Photo plus an extras
        // bundle; a missing "position" makes getInt return 0, the first photo.
        final ArrayList<Photo> images = (ArrayList<Photo>) getIntent().getSerializableExtra("images");

        int clickedIndex = getIntent().getExtras().getInt("position");

        gestureDetector = new GestureDetectorCompat(this, this);

        CarouselView carouselView = findViewById(R.id.carouselViewFullScreen);

        // Stopping auto-scroll keeps the carousel on the photo the user opened.
        carouselView.stopCarousel();

        carouselView.setPageCount(images.size());

        carouselView.setCurrentItem(clickedIndex);

        carouselView.setImageListener((position, imageView) -> loadImage(images, position, imageView));
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Any fling closes the viewer, whatever its direction or speed.
        finish();
        return true;
    }
}
