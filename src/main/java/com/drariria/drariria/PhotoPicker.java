package com.drariria.drariria;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Lets the user pick an image from the device for an activity, asking for the permission to read
 * images first when it is missing. The activity forwards its permission and activity results, and
 * hears of each picked photo through PhotoPickerListener.
 */
public class PhotoPicker {

    public interface PhotoPickerListener {
        void onPhotoSelected(int requestCode, String photoPath, Bitmap bitmap, Uri photoUri);
    }

    private final Activity activity;
    private final PhotoPickerListener listener;
    // Request codes of the picks started here, so that other results are left alone.
    private final Set<Integer> startedPicks = new HashSet<>();

    public <A extends Activity & PhotoPickerListener> PhotoPicker(A activity) {
        this.activity = activity;
        this.listener = activity;
    }

    private static String readImagesPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Opens the image picker, or first asks for the permission under the same request code; the
     * picker then opens from onRequestPermissionsResult once it is granted.
     */
    public void pickPhoto(int requestCode) {
        startedPicks.add(requestCode);
        if (ContextCompat.checkSelfPermission(activity, readImagesPermission()) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(intent, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{readImagesPermission()}, requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (startedPicks.contains(requestCode) && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickPhoto(requestCode);
        }
    }

    /**
     * Acts only on an OK result of a pick started here: the image is read through the content
     * resolver and handed to the listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                || !startedPicks.remove(requestCode)) {
            return;
        }
        Uri photoUri = data.getData();
        try (InputStream stream = activity.getContentResolver().openInputStream(photoUri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap != null) {
                listener.onPhotoSelected(requestCode, photoUri.getPath(), bitmap, photoUri);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a copy of the photo with the watermark drawn over it, scaled to the photo's size.
     */
    public Bitmap addWatermark(Bitmap photo, Bitmap watermark) {
        Bitmap result = photo.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(watermark, null, new Rect(0, 0, result.getWidth(), result.getHeight()), null);
        return result;
    }
}
