/*
 * Lets the user frame part of the image passed as "image_uri" inside the overlay's bounds, then
 * crops, scales and saves it. Decoding runs on a worker thread. Once both the bitmap and the
 * overlay's layout exist, resetMatrix fits the image so that it covers the window. Pan and pinch
 * gestures change the shared matrix, and after each change applyMatrix pushes the image back so it
 * still covers the window. Confirming maps the window into bitmap coordinates, crops on a worker
 * thread and hands the result to ProfilePhotoHelper. The screen finishes with RESULT_OK, or with
 * RESULT_CANCELED after a toast on any failure.
 */
package com.example.tarbiatbadani;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

/**
 * برش مربعی عکس انتخاب‌شده برای پروفایل؛ با کشیدن و دو انگشت جابه‌جا و بزرگ می‌شود.
 */
public class ProfileImageCropActivity extends AppCompatActivity {

    /** Longest side passed to decodeUri; the decoded image is at most twice this. */
    private static final int MAX_DECODE_DIM = 1024;
    /** How far past the smallest covering scale the image may be zoomed. */
    private static final float MAX_ZOOM = 5f;

    private ImageView cropImageView;
    private View cropOverlay;
    private MaterialButton confirmCropButton;
    private Bitmap sourceBitmap;
    private final Matrix matrix = new Matrix();
    /**
     * Covering scale set by resetMatrix; pinch zoom is clamped between this and MAX_ZOOM times it.
     */
    private float minScale = 1f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_image_crop);

        cropImageView = findViewById(R.id.cropImageView);
        cropOverlay = findViewById(R.id.cropOverlay);
        confirmCropButton = findViewById(R.id.confirmCropButton);
        MaterialButton cancelCropButton = findViewById(R.id.cancelCropButton);

        cropImageView.setScaleType(ImageView.ScaleType.MATRIX);
        // Only resetMatrix enables it, so confirmCrop cannot run before sourceBitmap and the
        // matrix are set.
        confirmCropButton.setEnabled(false);
        confirmCropButton.setOnClickListener(v -> confirmCrop());
        cancelCropButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        setupGestures();
        // The window's place is known only after layout, and changes with it.
        cropOverlay.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            // A relayout that leaves the overlay's bounds unchanged keeps the user's pan and zoom;
            // before the bitmap arrives there is nothing to fit.
            if (sourceBitmap != null && (l != oldL || t != oldT || r != oldR || b != oldB)) {
                resetMatrix();
            }
        });

        Uri imageUri = getIntent().getParcelableExtra("image_uri");
        if (imageUri == null) {
            fail("تصویری انتخاب نشده است");
            return;
        }
        // Any exception from decoding is logged and handled the same way as a null result.
        new Thread(() -> {
            Bitmap bmp = null;
            try {
                bmp = ProfilePhotoHelper.decodeUri(this, imageUri, MAX_DECODE_DIM);
            } catch (Exception e) {
                android.util.Log.e("ProfileImageCrop", "decode failed", e);
            }
            final Bitmap decoded = bmp;
            runOnUiThread(() -> {
                if (decoded == null) {
                    fail("خطا در بارگذاری تصویر");
                    return;
                }
                // Without a density the drawable's size equals the bitmap's, so view-to-bitmap
                // mapping through the image matrix needs no extra scale.
                decoded.setDensity(Bitmap.DENSITY_NONE);
                sourceBitmap = decoded;
                cropImageView.setImageBitmap(decoded);
                // A zero width means the overlay has not been laid out yet, so cropRect would be
                // empty and minScale zero; the layout listener does the reset instead.
                if (cropOverlay.getWidth() > 0) {
                    resetMatrix();
                }
            });
        }).start();
    }

    private void setupGestures() {
        GestureDetector panDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The scroll distances are the previous position minus the current one, so they
                // are negated to move the image with the finger; applyMatrix then undoes any move
                // that would uncover the window.
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
        ScaleGestureDetector zoomDetector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float current = currentScale();
                        // Example: with minScale 0.5 the target stays within 0.5 to 2.5; at
                        // current 2.4 and factor 1.1 the product 2.64 is clamped to 2.5, so the
                        // matrix is scaled by 2.5/2.4 about the fingers' focus.
                        float target = Math.max(minScale, Math.min(minScale * MAX_ZOOM,
                                current * detector.getScaleFactor()));
                        matrix.postScale(target / current, target / current,
                                detector.getFocusX(), detector.getFocusY());
                        applyMatrix();
                        return true;
                    }
                });
        cropImageView.setOnTouchListener((v, event) -> {
            // Touches are not consumed before an image exists; afterwards true is returned so the
            // later events of each gesture keep arriving, and both detectors see every event.
            if (sourceBitmap == null) return false;
            zoomDetector.onTouchEvent(event);
            panDetector.onTouchEvent(event);
            return true;
        });
    }

    /** The crop window, the overlay's bounds, in cropImageView's coordinates. */
    private RectF cropRect() {
        // View left and top are relative to the parent, so the difference gives the overlay's
        // place in the image view when both share a parent.
        return new RectF(cropOverlay.getLeft() - cropImageView.getLeft(),
                cropOverlay.getTop() - cropImageView.getTop(),
                cropOverlay.getRight() - cropImageView.getLeft(),
                cropOverlay.getBottom() - cropImageView.getTop());
    }

    /** Smallest scale at which the image covers the window, centred on it. */
    private void resetMatrix() {
        RectF window = cropRect();
        // The larger ratio makes both sides cover the window. Example: a 300x300 window and a
        // 1000x600 bitmap give max(0.3, 0.5) = 0.5, a 500x300 image, and an x shift of centerX
        // minus 250.
        minScale = Math.max(window.width() / sourceBitmap.getWidth(),
                window.height() / sourceBitmap.getHeight());
        matrix.reset();
        matrix.postScale(minScale, minScale);
        matrix.postTranslate(window.centerX() - sourceBitmap.getWidth() * minScale / 2f,
                window.centerY() - sourceBitmap.getHeight() * minScale / 2f);
        applyMatrix();
        confirmCropButton.setEnabled(true);
    }

    private float currentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only equal-factor scales and translations are ever applied, so the x scale entry is the
        // image's whole scale.
        return values[Matrix.MSCALE_X];
    }

    /** Shifts the image back so that it still covers the whole window, then shows it. */
    private void applyMatrix() {
        RectF window = cropRect();
        RectF image = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        matrix.mapRect(image);
        float dx = 0;
        float dy = 0;
        // The scale never drops below minScale, so the image is at least as large as the window on
        // each axis and at most one edge per axis can be inside it. Example: image.left 20 against
        // window.left 0 gives dx = -20.
        if (image.left > window.left) dx = window.left - image.left;
        else if (image.right < window.right) dx = window.right - image.right;
        if (image.top > window.top) dy = window.top - image.top;
        else if (image.bottom < window.bottom) dy = window.bottom - image.bottom;
        matrix.postTranslate(dx, dy);
        cropImageView.setImageMatrix(matrix);
    }

    private void confirmCrop() {
        // Blocks a second tap from starting another save thread; both outcomes finish the
        // activity, so the button is never re-enabled.
        confirmCropButton.setEnabled(false);
        RectF area = ProfilePhotoHelper.mapViewRectToBitmap(cropRect(), cropImageView.getImageMatrix(),
                sourceBitmap.getWidth(), sourceBitmap.getHeight());
        // The worker thread uses this captured reference rather than reading the field.
        Bitmap source = sourceBitmap;
        new Thread(() -> {
            try {
                int left = Math.round(area.left);
                int top = Math.round(area.top);
                // Rounding can run a pixel past the bitmap, which createBitmap rejects. Example:
                // left 700, rounded width 301 and bitmap width 1000 give min(301, 300) = 300; the
                // floor of 1 keeps the size positive.
                Bitmap cropped = Bitmap.createBitmap(source, left, top,
                        Math.max(1, Math.min(Math.round(area.width()), source.getWidth() - left)),
                        Math.max(1, Math.min(Math.round(area.height()), source.getHeight() - top)));
                Bitmap output = ProfilePhotoHelper.scaleCenterCrop(cropped, ProfilePhotoHelper.OUTPUT_SIZE_PX);
                ProfilePhotoHelper.saveBitmap(this, output);
                runOnUiThread(() -> {
                    setResult(RESULT_OK);
                    finish();
                });
            } catch (Exception e) {
                android.util.Log.e("ProfileImageCrop", "save failed", e);
                runOnUiThread(() -> fail("خطا در ذخیره عکس پروفایل"));
            }
        }).start();
    }

    /**
     * Shared exit for a missing URI, a failed decode and a failed save.
     */
    private void fail(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
