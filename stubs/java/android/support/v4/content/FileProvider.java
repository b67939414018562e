/*
 * Stand-in for android.support.v4.content.FileProvider (support-v4 r7 has no such class; the later
 * support libraries are not served). A ContentProvider that shares files by content Uri, with one
 * simple root mapping instead of the library's XML path list (meta-data
 * android.support.FILE_PROVIDER_PATHS is not read): getUriForFile gives
 * content://<authority>/root/<absolute path of the file>, and the provider serves that file back
 * (openFile in the asked mode, query for its display name and size, and also for its path in
 * the "_data" column, which the library does not give, getType from its extension, delete). The manifest entry should say exported="false" and grantUriPermissions="true", as the
 * library demands; this stand-in does not check it.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileProvider extends ContentProvider {

    private static final String ROOT = "root";

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + ROOT + Uri.encode(path, "/")).build();
    }

    private static File getFileForUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty() || !ROOT.equals(segments.get(0))) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        StringBuilder path = new StringBuilder();
        for (String segment : segments.subList(1, segments.size())) {
            path.append('/').append(segment);
        }
        return new File(path.toString());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file = getFileForUri(uri);
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(OpenableColumns.DISPLAY_NAME);
                values.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns.add(OpenableColumns.SIZE);
                values.add(file.length());
            } else if (MediaStore.MediaColumns.DATA.equals(column)) {
                columns.add(MediaStore.MediaColumns.DATA);
                values.add(file.getPath());
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
        cursor.addRow(values.toArray());
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = getFileForUri(uri).getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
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
        return getFileForUri(uri).delete() ? 1 : 0;
    }
}
