package com.mivorio.dev180329.app414528;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * The photo screen: shows the gallery's photo at the "index_position" extra full size. Up leads back
 * to the gallery it was opened from.
 */
public class Gallery51031_Content extends MivorioActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery51031_activity_title);

        // An index into Gallery51031_photo_files; 0 when the extra is absent, and it must be
        // within the array.
        int index = getIntent().getIntExtra("index_position", 0);
        String path = "Gallery51031/gallery_6/"
                + getResources().getStringArray(R.array.Gallery51031_photo_files)[index];
        ImageView photo = (ImageView) findViewById(R.id.photo);
        // As in the gallery's grid: a late load shows only while the view's tag still names its path.
        photo.setTag(path);
        // A miss returns null and starts the load task, which sets the image later if the tag
        // still matches.
        BitmapDrawable bmd = ImageCache.getInstance(this).getBitmap(path, new ImageLoadTask(photo, path));
        if (bmd != null) {
            photo.setImageDrawable(bmd);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content_main);
    }

    @Override
    protected boolean isDetailActivity() {
        // Up closes this screen, returning to the gallery already below it rather than starting a
        // new one.
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }
}
