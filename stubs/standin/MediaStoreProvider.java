/*
 * Stand-in for the device's media store (authority "media"); the device is not rebuilt here.
 * Whoever plays the device (the example, the tests) registers it for that authority and inserts
 * the rows. It keeps each volume ("external", "internal") in tables of its own in SQLite and runs
 * the caller's projection, selection, selection args and sort order as given, with the "limit"
 * query parameter ("offset,count") as the SQL limit:
 *   <volume>/file                                 files and folders: query, insert
 *   <volume>/images|video|audio/media/<id>        one file: query, openFile, thumbnail
 *   <volume>/video/thumbnails, images/thumbnails  the legacy thumbnail tables: query, insert
 * A thumbnail (asked for through openTypedAssetFile) is an image's own file, or the image file of
 * a video's row in the video thumbnails table; there is no video decoder here.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

public class MediaStoreProvider extends ContentProvider {

    private static final int FILES = 1;
    private static final int IMAGE = 2;
    private static final int VIDEO = 3;
    private static final int AUDIO = 4;
    private static final int VIDEO_THUMBNAILS = 5;
    private static final int IMAGE_THUMBNAILS = 6;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (String volume : new String[]{MediaStore.VOLUME_EXTERNAL, MediaStore.VOLUME_INTERNAL}) {
            MATCHER.addURI(MediaStore.AUTHORITY, volume + "/file", FILES);
            MATCHER.addURI(MediaStore.AUTHORITY, volume + "/images/media/#", IMAGE);
            MATCHER.addURI(MediaStore.AUTHORITY, volume + "/video/media/#", VIDEO);
            MATCHER.addURI(MediaStore.AUTHORITY, volume + "/audio/media/#", AUDIO);
            MATCHER.addURI(MediaStore.AUTHORITY, volume + "/video/thumbnails", VIDEO_THUMBNAILS);
            MATCHER.addURI(MediaStore.AUTHORITY, volume + "/images/thumbnails", IMAGE_THUMBNAILS);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String volume : new String[]{MediaStore.VOLUME_EXTERNAL, MediaStore.VOLUME_INTERNAL}) {
                    // Only these columns exist, so inserting any other column makes insertOrThrow
                    // fail, whereas the device's media store has many more.
                    db.execSQL("CREATE TABLE " + volume + "_files (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " _data TEXT, parent INTEGER, media_type INTEGER DEFAULT 0, mime_type TEXT,"
                            + " _display_name TEXT, title TEXT, width INTEGER, height INTEGER,"
                            + " orientation INTEGER, datetaken INTEGER, date_added INTEGER,"
                            + " date_modified INTEGER, _size INTEGER, duration INTEGER)");
                    db.execSQL("CREATE TABLE " + volume + "_video_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " video_id INTEGER, kind INTEGER, _data TEXT, width INTEGER, height INTEGER)");
                    db.execSQL("CREATE TABLE " + volume + "_images_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " image_id INTEGER, kind INTEGER, _data TEXT, width INTEGER, height INTEGER)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table that a matched URI reads: the volume's files, or one of its thumbnail tables. */
    private static String table(Uri uri, int match) {
        String volume = uri.getPathSegments().get(0);
        switch (match) {
            case VIDEO_THUMBNAILS:
                return volume + "_video_thumbnails";
            case IMAGE_THUMBNAILS:
                return volume + "_images_thumbnails";
            case -1:
                throw new IllegalArgumentException("Unknown URI " + uri);
            default:
                return volume + "_files";
        }
    }

    private static int mediaType(int match) {
        switch (match) {
            case IMAGE:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case VIDEO:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            default:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table(uri, match));
        if (match == IMAGE || match == VIDEO || match == AUDIO) {
            selection = "_id=? AND media_type=?" + (selection == null ? "" : " AND (" + selection + ")");
            String[] args = {uri.getLastPathSegment(), String.valueOf(mediaType(match))};
            if (selectionArgs != null) {
                args = Arrays.copyOf(args, 2 + selectionArgs.length);
                System.arraycopy(selectionArgs, 0, args, 2, selectionArgs.length);
            }
            selectionArgs = args;
        }
        return builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder, uri.getQueryParameter("limit"));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertOrThrow(table(uri, MATCHER.match(uri)), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    private static String firstData(Cursor cursor) {
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static ParcelFileDescriptor open(String path, Uri uri) throws FileNotFoundException {
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        if (match != IMAGE && match != VIDEO && match != AUDIO) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return open(firstData(query(uri, new String[]{"_data"}, null, null, null)), uri);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        ParcelFileDescriptor thumbnail;
        if (match == IMAGE) {
            // An image's thumbnail is its full file here, whatever size opts asks for; the
            // device's media store scales one down.
            thumbnail = openFile(uri, "r");
        } else if (match == VIDEO) {
            // A video's thumbnail comes only from its row in the thumbnail table; the device's
            // media store can also make one from the video itself.
            thumbnail = open(firstData(helper.getReadableDatabase().query(table(uri, VIDEO_THUMBNAILS), new String[]{"_data"},
                    "video_id=?", new String[]{uri.getLastPathSegment()}, null, null, "kind")), uri);
        } else {
            throw new FileNotFoundException("No thumbnail for " + uri);
        }
        return new AssetFileDescriptor(thumbnail, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, unlike the device's media store, which gives the MIME type of its
        // items.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws here, while the device's media store removes the matching rows;
        // the same holds for update below.
        throw new UnsupportedOperationException("The library deletes no rows");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The library updates no rows");
    }
}
