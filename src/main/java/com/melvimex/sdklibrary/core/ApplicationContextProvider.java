/*
 * A content provider that holds no data. Queries, type lookups, inserts, updates and deletes all
 * return null, zero or an empty Uri. Its only job is to publish itself in a static field when the
 * platform creates it.
 */
package com.melvimex.sdklibrary.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public final class ApplicationContextProvider extends ContentProvider {
    public static ApplicationContextProvider instance;

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return Uri.EMPTY;
    }

    @Override
    public final boolean onCreate() {
        // Other code, such as MainActivity.onCreate, reads instance.getContext(), and instance
        // stays null until this runs.
        instance = this;
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
