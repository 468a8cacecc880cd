/*
 * Stands in for the media store of the devices that this app targets (SDK 28, legacy storage),
 * which takes an image by its file path: an insert with DATA gives the file a new row id, and a
 * query by DATA finds that row. Only what Gallery51031.findOrInsertMediaUri calls. The host
 * registers it for MediaStore's authority (StartApp, GalleryTest), in place of Robolectric's own,
 * which refuses a path as devices from SDK 34 on do.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public final class MediaStoreProvider extends ContentProvider {
    /** The registered paths; a path's row id is its place in the list, counted from 1. */
    private final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The selection is DATA=?, its one argument the path; gives that path's row, if any. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // The selection text is ignored and selectionArgs[0] is taken as the path, so a query
        // without arguments throws, where the media store returns every row.
        int index = paths.indexOf(selectionArgs[0]);
        if (index >= 0) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                row.add(MediaStore.MediaColumns._ID.equals(column) ? (Object) (index + 1)
                        : MediaStore.MediaColumns.DATA.equals(column) ? paths.get(index) : null);
            }
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
        return ContentUris.withAppendedId(uri, paths.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
