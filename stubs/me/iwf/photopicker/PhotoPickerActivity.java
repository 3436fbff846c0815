/*
 * Stand-in for the PhotoPicker fork the app uses (not served): lists the photos (or videos) on the
 * device, from the media store and the camera folders, lets the user check between the minimum and
 * the maximum count, and returns their paths.
 */
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Items appear as file names in a multiple-choice ListView rather than the library's thumbnail
 * grid, and a tap past the maximum count unchecks the item again without any message, where the
 * library leaves it unchecked and shows a toast.
 */
public class PhotoPickerActivity extends Activity {

    private final List<String> paths = new ArrayList<>();
    private ListView list;
    private Button done;
    private int max;
    private int min;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean video = getIntent().getBooleanExtra(PhotoPicker.EXTRA_SHOW_VIDEO, false);
        max = getIntent().getIntExtra(PhotoPicker.EXTRA_MAX_COUNT, 9);
        min = getIntent().getIntExtra(PhotoPicker.EXTRA_MIN_COUNT, 1);
        findMedia(video);

        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        List<String> names = new ArrayList<>();
        for (String path : paths) names.add(new File(path).getName());
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        ArrayList<String> original = getIntent().getStringArrayListExtra(PhotoPicker.EXTRA_ORIGINAL_PHOTOS);
        for (int i = 0; original != null && i < paths.size(); i++) {
            if (original.contains(paths.get(i)) && list.getCheckedItemCount() < max) list.setItemChecked(i, true);
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (list.getCheckedItemCount() > max) list.setItemChecked(position, false);
            update();
        });

        done = new Button(this);
        done.setOnClickListener(v -> finishWithSelection());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        setTitle(video ? "Videos" : "Photos");
        update();
    }

    private void update() {
        int count = list.getCheckedItemCount();
        done.setText("Done (" + count + "/" + max + ")");
        done.setEnabled(count >= min && count <= max);
    }

    private void finishWithSelection() {
        ArrayList<String> selected = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (list.isItemChecked(i)) selected.add(paths.get(i));
        }
        Intent result = new Intent();
        Bundle echo = getIntent().getBundleExtra(PhotoPicker.EXTRA_ECHO);
        if (echo != null) result.putExtras(echo);
        result.putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, selected);
        setResult(RESULT_OK, result);
        finish();
    }

    /** The media store's items, then the files in the camera folders that it does not list, newest first. */
    private void findMedia(boolean video) {
        Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = getContentResolver().query(collection, new String[]{MediaStore.MediaColumns.DATA},
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(0) != null && new File(cursor.getString(0)).exists()) paths.add(cursor.getString(0));
            }
        } catch (RuntimeException noMediaStore) {
            // a device without a media store still has the folders below
        }
        List<File> files = new ArrayList<>();
        for (String folder : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES}) {
            collect(Environment.getExternalStoragePublicDirectory(folder), video, files);
        }
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            if (!paths.contains(file.getAbsolutePath())) paths.add(file.getAbsolutePath());
        }
    }

    private static void collect(File dir, boolean video, List<File> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) {
                collect(f, video, out);
            } else if (video ? name.endsWith(".mp4") : name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                out.add(f);
            }
        }
    }
}
