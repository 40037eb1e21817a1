package com.velrorio.yicfjmmy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the device's media provider, which the Robolectric host lacks: an app targeting
 * SDK 22 that starts the camera with a file:// EXTRA_OUTPUT has it turned into a media content
 * URI by Intent.migrateExtraStreamToClipData (MediaStore.scanFile). This answers that call with a
 * content URI and remembers which file it stands for, so the test's "camera" writes the file.
 */
public class HostMediaStore extends ContentProvider {

    private static final Map<Uri, File> FILES = new HashMap<>();

    public static void install() {
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
    }

    /** The file a camera writes for the given EXTRA_OUTPUT. */
    public static File file(Uri output) {
        File f = FILES.get(output);
        return f != null ? f : new File(output.getPath());
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = Uri.parse("content://media/external/images/media/" + (FILES.size() + 1));
        FILES.put(uri, new File(arg));
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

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
