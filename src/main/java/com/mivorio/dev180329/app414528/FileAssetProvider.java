/*
 * Exposes the app's packaged assets through a content provider, so a caller can open or query an
 * asset by a URI whose path is the asset path. openAssetFile and openTypedAssetFile map the URI
 * path to an asset and return its descriptor, turning any IOException into a FileNotFoundException
 * with a localized message. query reports one row of metadata for the same path, with a size
 * column only when the asset's length could be read. Every file is labelled image/jpeg, and
 * insert, update and delete change nothing.
 */
package com.mivorio.dev180329.app414528;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    private AssetManager assetManager;

    /**
     * Formats a string resource from the application context with the URI as its argument.
     */
    private static String buildErrorMessage(Uri uri) {
        return MivorioApplication.getAppContext().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Fixed type for every URI, whatever the asset actually holds.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Drops the leading '/', so a URI path of /img/a.jpg opens the asset img/a.jpg.
        String filePath = uri.getPath().substring(1);
        if (filePath != null) {
            try {
                return assetManager.openFd(filePath);
            } catch (IOException ex) {
                // reported as FileNotFoundException below
            }
        }
        throw new FileNotFoundException(buildErrorMessage(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // openAssetFile is overridden and does not call this, so asset reads don't pass through
        // here.
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Same lookup as openAssetFile; the MIME filter and options are not consulted.
        String filePath = uri.getPath().substring(1);
        if (filePath != null) {
            try {
                return assetManager.openFd(filePath);
            } catch (IOException ex) {
                // reported as FileNotFoundException below
            }
        }
        throw new FileNotFoundException(buildErrorMessage(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String filePath = uri.getPath().substring(1);
        // Stays 0 when the asset can't be opened, which also picks the three-column layout below.
        long fileLength = 0L;
        if (filePath != null) {
            try {
                // Opened only to read its length, then closed right away.
                AssetFileDescriptor descriptor = assetManager.openFd(filePath);
                if (descriptor != null) {
                    fileLength = descriptor.getLength();
                    try {
                        descriptor.close();
                    } catch (IOException ex) {
                        // closing failure does not affect the reported size
                    }
                }
            } catch (IOException ex) {
                // unknown asset: size stays 0
            }
        }

        // the size column is only reported when the length is known
        String[] columns = fileLength == 0L ? new String[] {
            OpenableColumns.DISPLAY_NAME,
            "mime_type",
            "_data"
        } : new String[] {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
            "mime_type",
            "_data"
        };
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        // Values follow the column order chosen above: for a 2048-byte asset the row is name,
        // 2048, image/jpeg, name, where name is the URI's last path segment.
        matrixCursor.addRow(fileLength == 0L ? new Object[] {
            uri.getLastPathSegment(),
            "image/jpeg",
            uri.getLastPathSegment()
        } : new Object[] {
            uri.getLastPathSegment(),
            fileLength,
            "image/jpeg",
            uri.getLastPathSegment()
        });
        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
