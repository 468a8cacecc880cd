package com.mivorio.dev180329.app414528;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes one asset image off the main thread into the given cache, then shows it in the target view
 * if the view's tag still names that asset (a view reused for another item keeps its new image).
 */
public class ImageLoadTask extends AsyncTask<ImageCache, Void, BitmapDrawable> {
    private final ImageView target;
    private final String assetPath;
    private final Resources resources;

    public ImageLoadTask(ImageView target, String assetPath) {
        this.target = target;
        this.assetPath = assetPath;
        // Taken here, on the constructing thread, so doInBackground never touches the view.
        this.resources = target.getResources();
    }

    @Override
    protected BitmapDrawable doInBackground(ImageCache... cache) {
        try (InputStream in = resources.getAssets().open(assetPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                // An image that does not decode is neither cached nor shown; a later request tries
                // again.
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            // Put from the worker thread; LruCache's methods are synchronized.
            cache[0].drawables.put(assetPath, drawable);
            return drawable;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // A null result or a view since rebound to another path leaves the view unchanged.
        if (drawable != null && assetPath.equals(target.getTag())) {
            target.setImageDrawable(drawable);
        }
    }
}
