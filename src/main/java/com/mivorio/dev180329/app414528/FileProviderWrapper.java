/*
 * Extends the support-library FileProvider unchanged, under its own class name.
 */
package com.mivorio.dev180329.app414528;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
