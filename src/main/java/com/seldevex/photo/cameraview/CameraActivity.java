/*
 * Shows a camera preview and records one video into DCIM/Seldevex. On stop it registers the file
 * with the media scanner and saves it as an unsubmitted Video row for the "taskId" extra, then
 * closes with RESULT_OK. The record button starts or stops according to recorder.isRecording, so
 * the button keeps no state of its own.
 */
package com.seldevex.photo.cameraview;

import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.seldevex.photo.R;
import com.seldevex.photo.SeldevexApplication;
import com.seldevex.photo.database.Video;
import com.seldevex.photo.widgets.CenteredIconButton;
import com.seldevex.photo.widgets.HdrSwitchView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import recorder.VideoRecorder;

/**
 * Records one video for the task it was opened for (extra "taskId"). The video is kept in
 * DCIM/Seldevex and stored as a database.Video row, since no screen handles TAKE_VIDEO.
 */
public class CameraActivity extends AppCompatActivity {

    private VideoRecorder recorder;
    private CenteredIconButton record;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_video);

        // The recorder's preview view is put into the layout's frame before any control can start
        // recording.
        recorder = new VideoRecorder(this);
        ((FrameLayout) findViewById(R.id.preview)).addView(recorder.preview());

        HdrSwitchView hdr = findViewById(R.id.hdr);
        hdr.setOnClickListener(v -> {
            // The icon is set from isHdr after the toggle, so it shows the state the recorder
            // reports.
            recorder.setHdr(!recorder.isHdr());
            if (recorder.isHdr()) {
                hdr.displayHdrOn();
            } else {
                hdr.displayHdrOff();
            }
        });

        record = findViewById(R.id.record);
        record.setOnClickListener(v -> {
            if (recorder.isRecording()) {
                stopRecording();
            } else {
                startRecording();
                // Recording locks the HDR switch.
                hdr.setEnabled(false);
            }
        });

        // leaves without keeping a recording
        findViewById(R.id.discard).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    private void startRecording() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Seldevex");
        // The name carries the time down to milliseconds, and Locale.US keeps the digits ASCII
        // whatever the device locale.
        recorder.start(new File(dir, "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".mp4"));
        record.setText(R.string.stop_recording);
    }

    private void stopRecording() {
        File file;
        try {
            // If stopping throws, the activity stays open, the message appears as a toast and the
            // button goes back to its record label.
            file = recorder.stop();
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            record.setText(R.string.record);
            return;
        }

        // The scan lets the gallery and other apps see the new file as video/mp4.
        MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, new String[]{"video/mp4"}, null);

        Video video = new Video();
        video.setTaskId(getIntent().getStringExtra("taskId"));
        video.setVideoUrl(file.getAbsolutePath());
        video.setIsSubmitted(false);
        ((SeldevexApplication) getApplication()).getBoxStore().boxFor(Video.class).put(video);

        setResult(RESULT_OK);
        finish();
    }
}
