/*
 * Checks the photo gallery from the home screen to the photo screen, plus sharing, the wallpaper
 * copy, the storage permission flow and the asset content provider. Background image loads go to a
 * PausedExecutorService installed before each test, so nothing loads until loadImages runs the
 * queued tasks and idles the main looper to deliver their results. openGallery drives the home
 * list as a user would and builds the gallery from the intent the home screen started, so that
 * intent is part of what is tested. Colours are compared per channel with a tolerance to allow for
 * small differences in decoded pixels.
 */
package com.mivorio.dev180329.app414528;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Expected top-left colour of each of the three thumbnails in grid order, as ARGB.
     */
    private static final int[] THUMB_COLOURS = {0xFFEF9A9A, 0xFFA5D6A7, 0xFF90CAF9};
    /**
     * Holds AsyncTask work until runAll is called, so tests decide when images load.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void runImageLoadsWhenAsked() {
        // Every AsyncTask's work goes to the paused executor for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Opens the gallery from the home screen, as a tap on its title does. */
    private Gallery51031 openGallery() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = home.getListView();
        // Searches the home list for the gallery's title and clicks that row. If the title were
        // absent, no activity would start and the intent read below would fail.
        for (int i = 0; i < list.getCount(); i++) {
            if (home.getString(R.string.Gallery51031_activity_title).equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Gallery51031.class.getName(), opened.getComponent().getClassName());
        // The gallery is built from the started intent, as the platform would start it.
        Gallery51031 gallery = (Gallery51031) Robolectric.buildActivity(Gallery51031.class, opened).setup().get();
        loadImages();
        return gallery;
    }

    private void loadImages() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ViewGroup cells(Gallery51031 gallery) {
        return (ViewGroup) ((ViewGroup) gallery.findViewById(R.id.recycler)).getChildAt(0);
    }

    /**
     * Reads pixel (0,0) of the image's bitmap; the view must hold a BitmapDrawable or the cast
     * fails.
     */
    private static int colourOf(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void theGalleryOpensFromHomeWithAGridOfTheThreeThumbnails() {
        Gallery51031 gallery = openGallery();
        ViewGroup cells = cells(gallery);
        // All cells share the first cell's top, and each starts to the right of the previous
        // cell's right edge, so the three sit in one row with a gap between each pair.
        assertEquals(3, cells.getChildCount());
        for (int i = 0; i < 3; i++) {
            View cell = cells.getChildAt(i);
            assertColourNear(THUMB_COLOURS[i], colourOf((ImageView) cell.findViewById(R.id.thumbnail)));
            assertEquals(cells.getChildAt(0).getTop(), cell.getTop());
            assertTrue(i == 0 || cell.getLeft() > cells.getChildAt(i - 1).getRight());
            assertTrue(cell.getWidth() > 0 && cell.getHeight() > 0);
        }
    }

    @Test
    public void aTapOpensThePhotoScreenWithThatPhotoAndUpReturns() {
        Gallery51031 gallery = openGallery();
        cells(gallery).getChildAt(1).performClick();
        Intent opened = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery51031_Content.class.getName(), opened.getComponent().getClassName());
        // The tapped cell's index reaches the photo screen as the index_position extra; -1 is only
        // the fallback if the extra were missing.
        assertEquals(1, opened.getIntExtra("index_position", -1));

        Gallery51031_Content photoScreen = Robolectric.buildActivity(Gallery51031_Content.class, opened).setup().get();
        loadImages();
        ImageView photo = (ImageView) photoScreen.findViewById(R.id.photo);
        assertColourNear(0xFF2E7D32, colourOf(photo));
        // The 64x48 photo is shown as large as the screen allows, keeping its shape.
        assertEquals(photoScreen.getWindow().getDecorView().getWidth(), photo.getWidth());
        assertEquals(photo.getWidth() * 48 / 64, photo.getHeight(), 1);

        // Home-as-up must be on, and choosing the home item must finish the screen.
        assertTrue((photoScreen.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(photoScreen).clickMenuItem(android.R.id.home));
        assertTrue(photoScreen.isFinishing());
    }

    @Test
    public void aRatioAnchorThatNoAncestorCarriesLeavesThePhotoItsSpecSize() {
        // A parentId naming an id that no ancestor has makes the view ignore heightRatio. With
        // exact specs of 120 by 90 and ratio 0.5, the height stays 90 rather than becoming 60.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView photo = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentId, "@id/photo").addAttribute(R.attr.heightRatio, "0.5").build());
        screen.setContentView(photo);
        photo.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY));
        assertEquals(90, photo.getMeasuredHeight());
    }

    /** Long-presses the grid cell and picks the context-menu item of that title. */
    private static void pickFromContextMenu(Gallery51031 gallery, int cell, int title) {
        // A long press opens the context menu as an AlertDialog listing MenuItems. The item whose
        // title matches is clicked, and no match fails the test.
        assertTrue(cells(gallery).getChildAt(cell).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (gallery.getString(title).equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + gallery.getString(title));
    }

    private static byte[] read(InputStream in) throws Exception {
        // Reads the whole stream and always closes it.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void shareSendsAContentUriThatTheProviderOpensToThePhotosBytes() throws Exception {
        Gallery51031 gallery = openGallery();
        pickFromContextMenu(gallery, 2, R.string.photo_context_menu_share);
        // The share goes through a chooser wrapping ACTION_SEND with a content Uri in
        // EXTRA_STREAM. Cell 2 is the third photo, so the resolver must read photo3's exact asset
        // bytes from that Uri.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The share grants no permission, so the provider must be open to other apps.
        assertTrue(gallery.getPackageManager().resolveContentProvider(uri.getAuthority(), 0).exported);
        assertArrayEquals(read(gallery.getAssets().open("Gallery51031/gallery_6/photo3.jpg")),
                read(gallery.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void setAsWallpaperAsksForStorageThenCopiesThePhotoIntoPicturesAndOffersAttachData() throws Exception {
        // The media store as it is for this app (target 28, legacy storage), as the start has it
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Gallery51031 gallery = openGallery();
        pickFromContextMenu(gallery, 0, R.string.photo_context_menu_wallpaper);
        // The first pick must only request WRITE_EXTERNAL_STORAGE. The request's own activity
        // start is taken off the queue, and nothing else may have started yet.
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gallery).getNextStartedActivity().getAction());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // The permission is granted in the shadow and the result delivered by hand, as the
        // platform would after the user accepts.
        shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());

        // The offered Uri is the media store's row for the photo's copy in Pictures
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File copy = new File(pictures, "The Art of Public Speaking/wallpaper.jpg");
        assertArrayEquals(read(gallery.getAssets().open("Gallery51031/gallery_6/photo1.jpg")),
                Files.readAllBytes(copy.toPath()));
        // Querying by the DATA path finds the row the media store holds for the copy, and the
        // attach intent's data must be that row's content Uri.
        try (Cursor row = gallery.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {Images.Media._ID}, Images.Media.DATA + "=?", new String[] {copy.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0)), attach.getData());
        }
    }

    @Test
    public void theStorageRationaleRequestsOnlyOnOkAndARefusedRequestSetsNothing() {
        // With a rationale due, picking wallpaper shows an explanation dialog before any request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Gallery51031 gallery = openGallery();
        pickFromContextMenu(gallery, 1, R.string.photo_context_menu_wallpaper);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gallery.getString(R.string.file_save_permission_request), shadowOf(rationale).getMessage().toString());
        // Declining with the negative button must request nothing.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(gallery).getLastRequestedPermission());

        // The second pick's positive button leads to the request. Its activity start is removed so
        // the later null check sees only what follows the result.
        pickFromContextMenu(gallery, 1, R.string.photo_context_menu_wallpaper);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(gallery).getNextStartedActivity();

        // A denied result must start nothing, so no chooser appears.
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void theAssetProviderNamesAndSizesAnAssetAndRefusesAMissingOne() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri photo = Uri.parse("content://com.mivorio.dev180329.app414528.provider.FileAssetProvider/Gallery51031/gallery_6/photo2.jpg");
        // Querying the provider's Uri with a null projection yields OpenableColumns. The name is
        // the last path segment, and the size equals the asset's byte count.
        try (Cursor row = resolver.query(photo, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("photo2.jpg", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(read(RuntimeEnvironment.getApplication().getAssets().open("Gallery51031/gallery_6/photo2.jpg")).length,
                    row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Appending a segment gives a path under the photo's name that no asset has.
        Uri missing = Uri.withAppendedPath(photo, "none.jpg");
        // Opening it must throw FileNotFoundException with unable_to_open_file formatted with the
        // Uri; getting past openInputStream fails the test.
        try {
            resolver.openInputStream(missing);
            throw new AssertionError("opened " + missing);
        } catch (FileNotFoundException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }

    /**
     * Compares blue, green and red one byte at a time (shifts 0, 8 and 16), ignoring alpha, and
     * allows a difference of up to 7 per channel. For example, 0x90 against 0x96 passes, while
     * 0x90 against 0x98 fails.
     */
    private static void assertColourNear(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) < 8);
        }
    }
}
