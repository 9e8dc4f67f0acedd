/* Stand-in for the device's media store (authority "media"), not part of the app; see the class comment. */
package com.tellevel.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Stand-in for the device's media store (the system MediaProvider, authority "media"), which is
 * not there under Robolectric. Written for this project, not part of the app: tests and the start
 * register it with Robolectric.setupContentProvider(MediaStoreStandIn.class, "media") and fill it
 * with scan(folder); it is never in the manifest.
 *
 * Like the media store it keeps one row per file and folder in an SQLite table ("files", in
 * memory) and serves content://media/<volume>/video/media, .../images/media and .../file, with or
 * without a row id. Queries take selection, arguments, sort order and the "distinct" parameter as
 * given. Deleting a row deletes its file (or empty folder) too. The scanner is never running.
 */
public class MediaStoreStandIn extends ContentProvider {
    private static final int VIDEO = 1;
    private static final int VIDEO_ID = 2;
    private static final int IMAGES = 3;
    private static final int IMAGES_ID = 4;
    private static final int FILES = 5;
    private static final int FILES_ID = 6;
    private static final int SCANNER = 7;

    // MediaStore.Files.FileColumns.MEDIA_TYPE values
    private static final int MEDIA_TYPE_NONE = 0;
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 3;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Before the "*" volumes: UriMatcher takes the first child that matches a segment.
        URI_MATCHER.addURI("media", "none/media_scanner", SCANNER);
        URI_MATCHER.addURI("media", "*/video/media", VIDEO);
        URI_MATCHER.addURI("media", "*/video/media/#", VIDEO_ID);
        URI_MATCHER.addURI("media", "*/images/media", IMAGES);
        URI_MATCHER.addURI("media", "*/images/media/#", IMAGES_ID);
        URI_MATCHER.addURI("media", "*/file", FILES);
        URI_MATCHER.addURI("media", "*/file/#", FILES_ID);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, title TEXT, _size INTEGER, mime_type TEXT, media_type INTEGER,"
                + " bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, duration INTEGER, bookmark INTEGER,"
                + " mini_thumb_magic INTEGER, orientation INTEGER)");
        return true;
    }

    /**
     * Adds a row for each file and folder under folder, all the way down. MIME type from the extension,
     * bucket from the parent folder (id: hash of its lower-case path, name: its name), dates
     * from the file's last modification.
     */
    public void scan(File folder) {
        File[] files = folder.listFiles();
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String mime = file.isDirectory() || dot < 0 ? null
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("_display_name", name);
            values.put("title", dot < 0 ? name : name.substring(0, dot));
            values.put("_size", file.length());
            values.put("mime_type", mime);
            values.put("media_type", mime == null ? MEDIA_TYPE_NONE
                    : mime.startsWith("video/") ? MEDIA_TYPE_VIDEO
                    : mime.startsWith("image/") ? MEDIA_TYPE_IMAGE : MEDIA_TYPE_NONE);
            values.put("bucket_id", folder.getAbsolutePath().toLowerCase().hashCode());
            values.put("bucket_display_name", folder.getName());
            values.put("date_added", file.lastModified() / 1000);
            values.put("date_modified", file.lastModified() / 1000);
            values.put("datetaken", file.lastModified());
            mDb.insert("files", null, values);
            if (file.isDirectory()) {
                scan(file);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (URI_MATCHER.match(uri) == SCANNER) {
            // no volume is being scanned
            return new MatrixCursor(projection);
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("files");
        qb.setDistinct(uri.getQueryParameter("distinct") != null);
        return qb.query(mDb, projection, where(uri, selection), whereArgs(uri, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        String[] args = whereArgs(uri, selectionArgs);
        Cursor c = mDb.query("files", new String[] {"_data"}, where, args, null, null, null);
        while (c.moveToNext()) {
            new File(c.getString(0)).delete();
        }
        c.close();
        return mDb.delete("files", where, args);
    }

    // The uri's media type and row id go in front of the caller's selection, as parameters.
    private static String where(Uri uri, String selection) {
        int match = URI_MATCHER.match(uri);
        String where = match == FILES || match == FILES_ID ? null : "media_type = ?";
        if (match == VIDEO_ID || match == IMAGES_ID || match == FILES_ID) {
            where = DatabaseUtils.concatenateWhere(where, "_id = ?");
        }
        return DatabaseUtils.concatenateWhere(where, selection);
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        String[] args = match == VIDEO || match == VIDEO_ID ? new String[] {"" + MEDIA_TYPE_VIDEO}
                : match == IMAGES || match == IMAGES_ID ? new String[] {"" + MEDIA_TYPE_IMAGE}
                : new String[0];
        if (match == VIDEO_ID || match == IMAGES_ID || match == FILES_ID) {
            args = DatabaseUtils.appendSelectionArgs(args, new String[] {uri.getLastPathSegment()});
        }
        return selectionArgs == null ? args : DatabaseUtils.appendSelectionArgs(args, selectionArgs);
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
