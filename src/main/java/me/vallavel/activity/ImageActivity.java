/*
 * Full-screen image viewer. start packs the title and URL into the intent's extras, and onCreate
 * reads them back to set the centred toolbar title and pass the URL to the layout's
 * AsyncImageView.
 */
package me.vallavel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.vallavel.R;
import me.vallavel.imageloader.AsyncImageView;

/**
 * Shows the image at the "url" extra full size, under the "title" extra.
 */
public class ImageActivity extends ToolbarActivity {

    /**
     * onCreate reads getExtras() without a null check, so the intent must carry the extras that
     * this method puts in.
     */
    public static void start(Activity fromActivity, String title, String url) {
        Intent intent = new Intent(fromActivity, ImageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        fromActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getIntent().getExtras();
        setContentView(R.layout.activity_image);
        setDisplayHomeAsUpEnabled(true);
        setCenterTitle(data.getString("title"));
        ((AsyncImageView) findViewById(R.id.image_view)).setUrl(data.getString("url"));
    }
}
