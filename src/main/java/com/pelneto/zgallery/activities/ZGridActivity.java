package com.pelneto.zgallery.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.pelneto.zgallery.Constants;
import com.pelneto.zgallery.ZGallery;
import com.pelneto.zgallery.adapters.GridImagesAdapter;
import com.pelneto.zgallery.adapters.listeners.GridClickListener;
import com.pelneto.zgallery.entities.ZColor;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.network.BaseResponse;
import com.seldevex.photo.network.beans.Photo;

import java.util.ArrayList;
import java.util.List;

import io.seldevex.tasks.R;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's photos or videos of one list, in date sections, a page at a time as the grid is
 * scrolled to its end. A tap opens the gallery at that item.
 */
public class ZGridActivity extends AppCompatActivity implements GridClickListener {

    private static final int PAGE = 30;

    private GridImagesAdapter adapter;
    private String list;
    private String type;
    private boolean loading;
    private boolean lastPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zgrid);
        list = getIntent().getStringExtra(Constants.IntentPassingParams.LIST);
        type = getIntent().getStringExtra(Constants.IntentPassingParams.TYPE);

        ZGalleryActivity.setUpToolbar(this);
        int placeholder = getIntent().getIntExtra(Constants.IntentPassingParams.IMG_PLACEHOLDER, -1);
        if (placeholder != -1) ((ImageView) findViewById(R.id.empty_image)).setImageResource(placeholder);

        @SuppressWarnings("unchecked")
        ArrayList<Photo> photos = (ArrayList<Photo>) getIntent().getSerializableExtra(Constants.IntentPassingParams.PHOTOS);
        adapter = new GridImagesAdapter(this, photos);
        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new StaggeredGridLayoutManager(
                getIntent().getIntExtra(Constants.IntentPassingParams.COUNT, 2), StaggeredGridLayoutManager.VERTICAL));
        grid.setAdapter(adapter);
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!recyclerView.canScrollVertically(1)) loadPage();
            }
        });
        loadPage();
    }

    private void loadPage() {
        if (loading || lastPage) return;
        loading = true;
        int offset = adapter.getAdapterItemCount();
        long now = System.currentTimeMillis();
        Call<BaseResponse<List<Photo>>> call = "video".equals(type)
                ? Api.service().videos(list, offset, PAGE, 0, now)
                : Api.service().photos(list, offset, PAGE, 0, now);
        call.enqueue(new Callback<BaseResponse<List<Photo>>>() {
            @Override
            public void onResponse(Call<BaseResponse<List<Photo>>> call, Response<BaseResponse<List<Photo>>> response) {
                loading = false;
                if (response.isSuccessful() && response.body() != null && response.body().data() != null) {
                    List<Photo> page = response.body().data();
                    lastPage = page.size() < PAGE;
                    adapter.addItems(page);
                }
                findViewById(R.id.empty_view).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<BaseResponse<List<Photo>>> call, Throwable t) {
                loading = false;
                findViewById(R.id.empty_view).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(int section, int relativePosition) {
        Photo photo = adapter.getItem(section, relativePosition);
        ArrayList<Photo> photos = new ArrayList<>(adapter.getItems());
        ZGallery.with(this, photos)
                .setTitle(getIntent().getStringExtra(Constants.IntentPassingParams.TITLE))
                .setToolbarColorResId(getIntent().getIntExtra(Constants.IntentPassingParams.TOOLBAR_COLOR_ID, -1))
                .setToolbarTitleColor((ZColor) getIntent().getSerializableExtra(Constants.IntentPassingParams.TOOLBAR_TITLE_COLOR))
                .setSelectedImgPosition(photos.indexOf(photo))
                .show();
    }
}
