/*
 * Stand-in for the device's camera and microphone (a device cannot be had here): a recording is a
 * file in the MP4 box layout, an "ftyp" box and an "mdat" box whose frames are generated, one per
 * 1/30 s recorded. The preview is a plain view.
 */
package recorder;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class VideoRecorder {

    private static final int FRAME_BYTES = 64;

    private final View preview;
    private File output;
    private long startedAt;
    private boolean hdr;

    public VideoRecorder(Context context) {
        preview = new View(context);
        preview.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
    }

    public View preview() {
        return preview;
    }

    public void setHdr(boolean hdr) {
        this.hdr = hdr;
    }

    public boolean isHdr() {
        return hdr;
    }

    public boolean isRecording() {
        return output != null;
    }

    public void start(File output) {
        this.output = output;
        startedAt = SystemClock.elapsedRealtime();
    }

    /** Ends the recording and writes its file; returns the file. */
    public File stop() throws IOException {
        File file = output;
        output = null;
        long frames = Math.max(1, (SystemClock.elapsedRealtime() - startedAt) * 30 / 1000);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(20);
            out.write("ftypisom".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(0x200);
            out.write("isom".getBytes(StandardCharsets.US_ASCII));
            out.writeInt((int) (8 + frames * FRAME_BYTES));
            out.write("mdat".getBytes(StandardCharsets.US_ASCII));
            for (long i = 0; i < frames; i++) {
                for (int b = 0; b < FRAME_BYTES; b++) out.writeByte((int) ((i * 31 + b) & 0xFF) ^ (hdr ? 0x55 : 0));
            }
        }
        return file;
    }
}
