// Stand-in for the TAS app's info provider (authority com.zalvovan.tas.provider), the maker's app
// that TasSdk looks for on the device: no registry serves it. Asked for its info (an insert on
// /info), it answers with the local port it serves the TAS expansion on, as the last path segment.
package com.zalvovan.tas.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class TasInfoProvider extends ContentProvider {
    /** The port the TAS app serves its expansion on ("/sdk"). */
    public volatile String port = "";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return "/info".equals(uri.getPath()) ? Uri.withAppendedPath(uri, port) : null;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
