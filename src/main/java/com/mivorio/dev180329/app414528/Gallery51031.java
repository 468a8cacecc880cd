/*
 * Shows the bundled photo assets as thumbnails in a RecyclerView, laid out as a grid whose column
 * count comes from the screen size, and opens a detail screen for the tapped position. A long
 * press builds a context menu whose item ids carry the adapter position and whose group ids pick
 * the action, set as wallpaper or share, which onContextItemSelected dispatches. Setting a
 * wallpaper first needs external-storage write permission; the chosen position is parked in
 * pendingItemPosition so the asynchronous permission result can resume the same item. The
 * wallpaper is set either by copying the asset into the public Pictures folder and offering it
 * through an ACTION_ATTACH_DATA chooser, or by streaming it straight into WallpaperManager. The
 * wallpaperSetPending flag is shared with a broadcast receiver that shows a success toast when the
 * system reports the wallpaper change.
 */
package com.mivorio.dev180329.app414528;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Gallery51031 extends MivorioActivity implements
        ItemClickListener {

    // Request code for the storage permission call-back.
    private static final int WRITE_EXTERNAL_STORAGE_REQ_CODE = 2;

    /**
     * Evaluated once when the class loads and shared by every instance; the view holder reads it
     * to decide whether to attach a context menu and add the wallpaper item, and both wallpaper
     * paths check it again before doing anything.
     */
    private static boolean wallpaperEnabled = !IntentUtils.isWallpaperDisabled();
    /**
     * Gates the share menu item and the share branch of onContextItemSelected; nothing in this
     * class changes it.
     */
    private static boolean shareEnabled = true;

    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Created in onCreate only when the recycler view is found in the layout.
     */
    GalleryAdapter adapter;

    /**
     * One checker for all instances; consulted only by isParentReachable.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();

    /**
     * -1 means the color has not been resolved yet; onCreate fills it once from ThemeResolver.
     */
    int themeColor = -1;
    /**
     * Read by the rationale dialog's OK button when it asks for permission, so it must be set
     * before that dialog is shown.
     */
    int pendingRequestCode;
    /**
     * Adapter position saved before the permission request; onRequestPermissionsResult passes it
     * to setAsWallpaper once access is granted.
     */
    private int pendingItemPosition;
    private int lastPosition = -1;
    /**
     * Set true just before WallpaperManager.setStream and reset on IOException; the receiver shows
     * the success toast only while it is true and then clears it, so one set gives at most one
     * toast.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Registered at the start of onCreate and unregistered in onDestroy, so it lives exactly as
     * long as the activity.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Thumbnail edge length in pixels, worked out in onCreate and handed to the adapter.
     */
    private int columnWidth = 0;

    /**
     * Grid column count from onCreate; the fit rule is described there.
     */
    private int columnCount = 0;

    // Choose the layout type
    // 0 = linear layout
    // 1 = grid layout
    private int layoutType = 1;

    /**
     * Copies one bundled asset into the shared Pictures folder and returns its file Uri, or null
     * when the index has no asset path. When nameAsWallpaper is true, the copy keeps the source
     * extension but is named "wallpaper" plus an optional sequence number.
     */
    private Uri copyAssetToGallery(int index, boolean nameAsWallpaper) {

        // Empty when the array entry for this index is empty; the copy below happens only when
        // there is a path.
        String assetPath = getPhotoPath(index);
        File dstFile = null;

        if (assetPath != "") {
            // The asset path is parsed as a Uri only to take its last segment as the file name.
            Uri srcUri = Uri.parse(assetPath);
            if (srcUri != null) {
                // Get the filename (portion of path after the last '/' character)
                String fileName = srcUri.getLastPathSegment();
                // Get the filename extension (portion of filename from the last '.' character)
                String fileExt = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";

                // Example: asset "Gallery51031/gallery_6/a.png" with nameAsWallpaper set gives
                // base "wallpaper" and extension ".png"; a path with no last segment gives
                // "wallpaper" and ".jpg".
                if (nameAsWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExt = fileName.contains(".") ? fileName.substring(fileName
                                .lastIndexOf(".")) : fileExt;
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileExt = ".jpg";
                }

                // From API 8 the public Pictures directory comes from the platform; older versions
                // build the same Pictures path under the external storage root.
                File copyDir;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    copyDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "The Art of Public Speaking");
                } else {
                    copyDir = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures"
                            + File.separator + "The Art of Public Speaking");
                }

                // Creates the folder and any missing parents so the existence probe and the copy
                // below have a directory to work in.
                if (!copyDir.exists()) {
                    copyDir.mkdirs();
                }

                String uniqueFilePath = copyDir.getAbsolutePath();

                if (uniqueFilePath != null) {
                    // Example: if wallpaper.png and wallpaper1.png already exist, the result is
                    // the file Uri of wallpaper2.png in the same folder.
                    uniqueFilePath = buildUniqueFilePath(uniqueFilePath, fileName, fileExt);
                }
                Uri dstUri;
                if (uniqueFilePath != null) {
                    dstUri = Uri.parse(uniqueFilePath);
                    if (dstUri != null) {
                        dstFile = new File(dstUri.getPath());
                    }
                } else {
                    dstUri = null;
                }
                if (dstFile != null) {
                    try {
                        copyDataToFile(getResources().getAssets()
                                .openFd(assetPath), dstFile);
                        // Asks the media scanner to index the new file so it appears in the media
                        // store and in gallery apps.
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes any partly written copy after a failed read or write.
                        dstFile.delete();
                    }
                }
                // When the copy threw an IOException its file is deleted, so the Uri returned
                // names no file and the caller registers and offers nothing.
                return dstUri;
            }
        }

        return null;

    }

    /**
     * Returns a content Uri for the image at dstFile: it looks up the media-store row whose DATA
     * column equals the absolute path and appends that row's _ID to the external images Uri. With
     * no row it inserts one holding only the path, provided the file exists, and returns the
     * insert result; a missing file gives null. The cursor is closed on both branches.
     */
    private static Uri findOrInsertMediaUri(Context context, File dstFile) {
        String dstPath = dstFile.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        // The path is passed as a selection argument bound to the "?" placeholder, so characters
        // in it are not read as SQL.
        Cursor cursor = resolver.query(
                Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{Images.Media._ID},
                Images.Media.DATA + "=? ",
                new String[]{dstPath}, null
        );
        int id;
        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(Images.Media._ID);
            id = cursor.getInt(idColumn);
            cursor.close();
            return Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // Covers the case where the scan requested after the copy has not yet added a row for
            // this file.
            if (dstFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(Images.Media.DATA, dstPath);
                return context.getContentResolver().insert(
                        Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Given the full path to the directory where the file is to be saved, the base
     * name of the file without the file extension, and the file extension, build a "file://" path to a unique
     * file whose name is constructed from the base file name and an optional numeric
     * sequence number plus the file extension.
     */
    private static String buildUniqueFilePath(String dstDirPath, String fileName, String fileExt) {
        // Probes names in order until one is free: base plus extension first, then base followed
        // by 1, 2 and so on, e.g. "image.jpg", "image1.jpg", "image2.jpg". The loop ends only at
        // an unused name, and the returned path is not created here.
        int fileNo = 0;
        String uniqueFileName;
        File dstFile;

        uniqueFileName = fileName + fileExt;
        dstFile = new File(dstDirPath, uniqueFileName);

        while (dstFile.exists()) {
            // The pre-increment makes the first numbered candidate 1, not 0.
            uniqueFileName = fileName + ++fileNo + fileExt;
            dstFile = new File(dstDirPath, uniqueFileName);
        }
        return "file://" + dstDirPath + File.separator + uniqueFileName;
    }

    /**
     * Streams the asset through an 8 KB buffer until read returns -1. Failures are logged and
     * rethrown so copyAssetToGallery can delete the target, and both streams are closed in
     * finally; closing the output stream also flushes the last buffered bytes, so the file is
     * complete only after that.
     */
    private static void copyDataToFile(AssetFileDescriptor fd, File dstFile) throws IOException {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            byte[] byteArray = new byte[8192];
            bis = new BufferedInputStream(fd.createInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(dstFile));

            int read;
            while ((read = bis.read(byteArray)) != -1) {
                bos.write(byteArray, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a position to the asset path under the gallery folder, the same prefix the adapter uses
     * for thumbnails. An empty array entry gives "", and an index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getPhotoPath(int index) {
            String photoPath = "";
            String[] photoFiles = getResources()
                    .getStringArray(R.array.Gallery51031_photo_files);
            if (!"".equals(photoFiles[index])) {

                photoPath = "Gallery51031/gallery_6/"
                        + photoFiles[index];
            }
        return photoPath;
    }

    /**
     * From API 9, or when WallpaperSupport reports set-as support, it goes through the
     * copy-and-chooser route; otherwise it streams the asset into WallpaperManager and relies on
     * the change broadcast to confirm success.
     */
    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ||
                    WallpaperSupport.supportsSetAs()) {
                setPictureAs(index);
            } else {
                String path = getPhotoPath(index);
                if (path != "") {
                    // try-with-resources closes the asset stream whether or not setStream
                    // succeeds.
                    try (InputStream ins = getResources().getAssets().open(path)) {
                        wallpaperSetPending = true;
                        WallpaperManager.getInstance(this).setStream(ins);
                        Analytics.trackEvent("Photo", "Set as wallpaper", path);
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Copies the asset with wallpaper naming, turns the file into a media-store content Uri, and
     * offers it through an ACTION_ATTACH_DATA chooser with read and write grants on that Uri. When
     * no activity can handle the chooser it uses the WallpaperSupport fallback if one exists,
     * otherwise the direct WallpaperManager route.
     */
    private void setPictureAs(int index) {
        Uri dstUri;
        if (wallpaperEnabled) {
            String srcPath = getPhotoPath(index);
            if (srcPath != "") {
                dstUri = copyAssetToGallery(index, wallpaperEnabled);
                dstUri = findOrInsertMediaUri(this, new File(dstUri.getPath()));

                if (dstUri != null) {
                    Intent intent = new Intent(
                            Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(dstUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK makes the chooser start as a task of its own.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Analytics.trackEvent("Photo", "Set picture as", srcPath);
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        // Runs only when no activity could take the chooser intent.
                        if (WallpaperSupport.hasFallback()) {
                            WallpaperSupport.launchFallback(this);
                        } else {
                            try {
                                if (srcPath != "") {
                                    try (InputStream ins = getResources().getAssets().open(srcPath)) {
                                        // Same direct route as in setAsWallpaper: the flag is
                                        // raised before setStream so the change broadcast produces
                                        // the success toast.
                                        wallpaperSetPending = true;
                                        WallpaperManager.getInstance(this).setStream(ins);
                                        Analytics.trackEvent("Photo", "Set as wallpaper", srcPath);
                                    } catch (IOException f) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {

                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPhotoClick(int position) {

        try {
            Class<?> clazz = Class.forName("com.mivorio.dev180329.app414528.Gallery51031_Content");
            Intent detailIntent = new Intent(this, clazz);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailIntent.putExtra("index_position", position);

            Navigator.navigate(this, detailIntent);
        } catch (ClassNotFoundException e) {
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery51031_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only while the "material" theme is enabled.
        return themeChecker.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the adapter position set in onCreateContextMenu; -1, the value
        // getAdapterPosition returns when there is no position, is left to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // Set as wallpaper
                if (wallpaperEnabled) {


                    // Both pending values are stored before any request so the dialog callback and
                    // the permission result can find them later.
                    pendingRequestCode = WRITE_EXTERNAL_STORAGE_REQ_CODE;
                    // See if we have permission to write to the file system.
                    pendingItemPosition = position;
                    if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED)
                    {
                        // When a rationale should be shown, the request goes out only after the
                        // user presses OK; Cancel shares the listener but does nothing.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int whichButton) {
                                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                        ActivityCompat.requestPermissions(Gallery51031.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                    }
                                }
                            };

                            new AlertDialog.Builder(this)
                                    .setMessage(getString(R.string.file_save_permission_request))
                                    .setPositiveButton(android.R.string.ok, listener)
                                    .setNegativeButton(android.R.string.cancel, listener)
                                    .create()
                                    .show();
                        } else {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},WRITE_EXTERNAL_STORAGE_REQ_CODE);
                        }
                    } else {
                        // Permission is already held, so the wallpaper is set at once.
                        setAsWallpaper(position);
                    }

                }
                return true;
            // Group 2 is consumed with no action; the context menu built here adds only groups 1
            // and 3.
            case 2:
                return true;
            case 3: // Share photo
                if (shareEnabled) {
                    Intent sendIntent;
                    if (shareEnabled) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg");
                        String path = getPhotoPath(position);
                        if (path != "") {
                            // The asset path is appended to the provider's content Uri, e.g.
                            // ".../Gallery51031/gallery_6/x.jpg", and an empty path means no share
                            // intent is started.
                            shareIntent.putExtra(Intent.EXTRA_STREAM,
                                    Uri.parse("content://com.mivorio.dev180329.app414528.provider.FileAssetProvider/"
                                            .concat(path)));
                            sendIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                        } else {
                            sendIntent = null;
                        }
                    } else {
                        sendIntent = null;
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before anything else so a wallpaper change is caught for the whole life of
        // the activity; onDestroy undoes it.
        registerReceiver(wallpaperReceiver, filter);

        if (themeColor == -1) {
            // Resolved only while the field still holds its -1 default.
            themeColor = ThemeResolver.getThemeColor(this);
        }
        setToolbarTitle(R.string.Gallery51031_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        if (recyclerView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            // Calculate ideal number of columns...
            columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);

            columnCount = display.getWidth() / columnWidth;
            // Comparing the truncated count with the exact quotient rounds the column count up, so
            // cells shrink to fill the width instead of leaving a gap.
            if (columnCount < (double) display.getWidth() / columnWidth) {
                columnCount++;
            }

            // And calculate our final column width
            columnWidth = display.getWidth() / columnCount;

            // Lets the RecyclerView skip re-measuring itself when the adapter's content changes.
            recyclerView.setHasFixedSize(true);

            // layoutType is 1, so a grid with columnCount columns; any value other than 1 gives a
            // vertical list.
            switch (layoutType) {
                case 0: {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
                case 1: {
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                }
                default: {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
            }

            recyclerView.setLayoutManager(layoutManager);

            // Each thumbnail is made columnWidth square, and the activity receives clicks through
            // ItemClickListener.
            adapter = new GalleryAdapter(this, columnWidth, this);

            // Add spacing between the grid cells
            if (layoutType == 1) {
                // Spacing is added only for the grid layout.
                recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0f));
            }

            recyclerView.setAdapter(adapter);

        }

        // Fills the content ad slot; onDelayedAdLoad makes the same call again later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionArray, int[] grantResultArray)
    {
        // Only the storage request is handled here; one permission is requested, so only the first
        // result is checked, and a denial does nothing.
        if(requestCode == WRITE_EXTERNAL_STORAGE_REQ_CODE ) {
            if(grantResultArray.length > 0 && grantResultArray[0] == PackageManager.PERMISSION_GRANTED) {
                setAsWallpaper(pendingItemPosition);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissionArray, grantResultArray);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Binds one thumbnail per entry of the photo index array. The index array and the photo file
     * array used by getPhotoPath are read at the same position, so their order has to match.
     */
    public static final class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {

        String[] photoFiles;
        Resources resources;
        int photoArrayId = R.array.Gallery51031_photo_index_files;
        private ImageCache imageCache = null;
        private int thumbWidth;
        private ItemClickListener clickListener;
        private final LayoutInflater inflater;

        // Provide a suitable constructor (depends on the kind of data set)
        public GalleryAdapter(Context context, int width, ItemClickListener itemClickListener) {
            inflater = LayoutInflater.from(context);
            // Shared cache from ImageCache.getInstance, which returns a ready bitmap or takes a
            // load task.
            this.imageCache = ImageCache.getInstance(context);
            this.resources = context.getResources();
            this.photoFiles = resources.getStringArray(photoArrayId);
            this.thumbWidth = width;
            this.clickListener = itemClickListener;
        }

        // Return the size of your data set (invoked by the layout manager)
        @Override
        public final int getItemCount() {
            return this.photoFiles.length;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public final void onBindViewHolder(GalleryViewHolder viewHolder, int position) {
            // The path is tagged on the view before the cache lookup so the view records which
            // image it is waiting for; a cache hit is shown at once and the tag cleared, otherwise
            // the task passed to the cache is left to load it.
            if (viewHolder != null && viewHolder.thumbnail != null) {
                String path = "Gallery51031/gallery_6/" + photoFiles[position];
                ImageLoadTask task = new ImageLoadTask(viewHolder.thumbnail, path);
                viewHolder.thumbnail.setTag(path);
                BitmapDrawable bmd = this.imageCache.getBitmap(path, task);

                if (bmd != null) {
                    // The bitmap is already available; show it right away
                    viewHolder.thumbnail.setImageDrawable(bmd);
                    // Clear the pending path tag
                    viewHolder.thumbnail.setTag(null);
                }
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public final GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create the view
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry,
                    parent, false);

            // Initialize the view holder
            return new GalleryViewHolder(itemView, this.thumbWidth, this.clickListener);
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public static final class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            /**
             * Stays null when the inflated layout has no thumbnail view; binding checks for that.
             */
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            public GalleryViewHolder(View itemView, int width, ItemClickListener itemClickListener) {
                super(itemView);
                this.clickListener = itemClickListener;
                // Set an onClick listener and optionally an onCreateContextMenu listener
                itemView.setOnClickListener(this);
                // A context menu listener is attached only when at least one menu action is
                // enabled.
                if ( Gallery51031.wallpaperEnabled ||
                        Gallery51031.shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {
                    // Makes every thumbnail a width-by-width square.
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                }
            }

            @Override
            public final void onClick(View view) {
                if (this.clickListener != null) {
                    // The position can be -1 while the layout is changing; it is passed on as is.
                    int position = getAdapterPosition();
                    this.clickListener.onPhotoClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                // Group ids 1 and 3 match the cases in onContextItemSelected, and the position
                // goes into the item id so the activity knows which photo was pressed.
                int position = getAdapterPosition();
                // Invoked when user makes a long press on an item
                // in the gallery view.  Set up a context menu with
                // the current photo as context.

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (Gallery51031.wallpaperEnabled) {
                    menu.add(1, position, Menu.NONE, R.string.photo_context_menu_wallpaper);
                }

                if (Gallery51031.shareEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * An inner class so it can read and clear the activity's wallpaperSetPending flag; any
     * wallpaper change arriving while the flag is set produces the toast.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }

    }

}
