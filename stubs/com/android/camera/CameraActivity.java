/*
 * Stand-in for the camera app the project embeds (AOSP Camera2's com.android.camera; a device, not
 * a served library). Its shutter "captures" a generated image: a JPEG file in DCIM/Seldevex with the
 * stored location as GPS EXIF, scanned into the media store, and the app's database.Photo row for the
 * task (and place) it was opened for, since no screen handles its result.
 */
package com.android.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.seldevex.photo.SeldevexApplication;
import com.seldevex.photo.database.Photo;
import com.seldevex.photo.utils.LocationStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraActivity extends Activity {

    private int taken;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setGravity(Gravity.CENTER);
        status.setText("Camera");
        Button shutter = new Button(this);
        shutter.setText("Take photo");
        shutter.setOnClickListener(v -> capture());
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> {
            setResult(taken > 0 ? RESULT_OK : RESULT_CANCELED);
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);
        layout.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(shutter);
        layout.addView(done);
        setContentView(layout);
    }

    /** Writes one photo and stores its row; returns its file, or null when it could not be written. */
    public File capture() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Seldevex");
        File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg");
        Location location = LocationStorage.getLocation();
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            Bitmap image = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            canvas.drawColor(Color.rgb(0x45, 0x5A, 0x64));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(32);
            canvas.drawText(file.getName(), 24, 240, paint);
            try (FileOutputStream out = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            if (location != null) {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                exif.setGpsInfo(location);
                exif.saveAttributes();
            }
        } catch (IOException e) {
            Toast.makeText(this, "The photo could not be saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return null;
        }

        // the media store reads the file, its GPS tags included
        MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);

        Photo photo = new Photo();
        photo.setTaskId(getIntent().getStringExtra("taskId"));
        photo.setPlaceId(getIntent().getStringExtra("placeId"));
        photo.setImageUrl(file.getAbsolutePath());
        photo.setIsSubmitted(false);
        ((SeldevexApplication) getApplication()).getBoxStore().boxFor(Photo.class).put(photo);

        taken++;
        status.setText(taken + (taken == 1 ? " photo" : " photos") + " taken");
        return file;
    }
}
