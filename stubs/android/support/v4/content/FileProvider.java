/*
 * Stands in for android.support.v4.content.FileProvider (support library, not served here). The app only
 * subclasses it (FileProviderWrapper) and declares that in the manifest; nothing asks it for a file URI
 * (no getUriForFile) and no file paths are configured, so no URI names a file: an open fails (the
 * platform default) and a query or delete finds nothing. Like the real one it refuses inserts and updates.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Unlike the library, the manifest entry is not checked for being unexported and granting URI
 * permissions.
 */
public class FileProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
