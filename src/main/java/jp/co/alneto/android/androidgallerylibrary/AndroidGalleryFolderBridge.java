/*
 * Bridges the Android MediaStore to a Unity player. It builds media_type, MIME and path-prefix
 * selections and runs them on the Files table through AndroidGalleryQueryHandler. Each result is
 * flattened into text of "name&div.;value" pairs joined by "&sep.;", with records joined by
 * "&arr.;", and sent with UnityPlayer.UnitySendMessage instead of being returned. Thumbnails and
 * full images are loaded through the legacy Thumbnails API below Android Q and through
 * ContentResolver.loadThumbnail from Q onward. They can be cached as files under the app's files
 * directory, uploaded into an OpenGL texture, or sent as base64 PNG bytes. File and thumbnail work
 * runs on one lazily created static executor, while count and listing results arrive through
 * query-handler callbacks.
 */
package jp.co.alneto.android.androidgallerylibrary;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Size;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * Every method is static and context-free overloads fetch the context from the Unity activity.
 * Callers therefore need no instance, but they do need a running Unity activity before any
 * context-free overload is called.
 */
public class AndroidGalleryFolderBridge {

    /**
     * Log tag shared by most log calls. Some methods log under their own method name instead.
     */
    private static final String TAG = "AndroidGalleryBridge";
    private static final String CONTENT_AUTHORITY_SLASH = "content://" + MediaStore.AUTHORITY + "/";

    /**
     * Column names of the video thumbnails table, used to build the selection string in
     * queryMiniThumbnail.
     */
    public static final String KIND = "kind";
    /**
     * Raw "_data" column name, read by getThumbnailPathInternal to get a thumbnail's file path.
     */
    public static final String DATA = "_data";
    public static final String VIDEO_ID = "video_id";
    public static final String AUTHORITY = "media";

    private final Uri videoSourceUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private final Uri imageSourceUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    // Video thumbnails content URI of the external volume
    public static final Uri EXTERNAL_CONTENT_URI;

    static {
        // The native library is loaded first, during class initialization. If loading fails, the
        // error escapes the initializer and the class cannot be used at all, so every bridge call
        // fails.
        System.loadLibrary("imageloader");
        EXTERNAL_CONTENT_URI = getContentUri("external");
    }

    /**
     * Created on first use by getImagePath, getThumbnailPath or getThumbnailBytes and then shared
     * by all three, so their tasks compete for the same worker.
     */
    private static ThreadPoolExecutor mDownloadThreadPool;
    private static final int CORE_POOL_SIZE = 1;
    /**
     * Upper bound of threads, equal to the processor count. With the unbounded queue below the
     * executor never grows past the core size, so this bound is not reached.
     */
    private static final int MAXIMUM_POOL_SIZE = Runtime.getRuntime().availableProcessors();
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Unbounded queue for the download executor. ThreadPoolExecutor only adds threads beyond the
     * core size when the queue rejects a task, so with one core thread every submitted task runs
     * one at a time in submission order.
     */
    private static final BlockingQueue<Runnable> mDownloadWorkQueue =
            new LinkedBlockingQueue<Runnable>();

    private static ThreadPoolExecutor mQueryThreadPool;
    private static final BlockingQueue<Runnable> mQueryWorkQueue =
            new LinkedBlockingQueue<Runnable>();

    /**
     * Derived from the Unity activity each call. If UnityPlayer.currentActivity is still null,
     * this throws a NullPointerException.
     */
    public static Context getApplicationContext() {
        return getCurrentActivity().getApplicationContext();
    }

    /**
     * Returns Unity's static current activity. The count overloads pass this activity itself as
     * the context, while the listing overloads pass its application context.
     */
    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }


    /**
     * Returns the host app's versionName, or "" when the package lookup fails.
     */
    public static String getVersion() {
        return getVersionName(getApplicationContext());
    }

    /**
     * Returns two strings: model, brand and device joined with "&sep.;" in that order, then the
     * app version name.
     */
    public static String[] getDeciceInfo() {
        String[] deviceInfo = new String[2];
        deviceInfo[0] = android.os.Build.MODEL+ "&sep.;" +
                android.os.Build.BRAND + "&sep.;" +
                android.os.Build.DEVICE;
        deviceInfo[1] = getVersion();
        return deviceInfo;
    }

    /**
     * Decodes the image at the given URI string with the vertical flip applied (getBitmapFromUri's
     * default). It returns null when opening or decoding fails.
     */
    public static Bitmap callbackFromC(String uri) {
        Bitmap bm = getBitmapFromUri(getApplicationContext(), Uri.parse(uri));
        return bm;
    }

    /**
     * versionCode:バージョンコード
     * @param ctx
     * @return versionCode
     */
    public static int getVersionCode(Context ctx) {
        // Looks up the calling app's own package. If the lookup throws NameNotFoundException, the
        // stack trace is printed and 0 is returned.
        PackageManager pm = ctx.getPackageManager();
        int versionCode = 0;

        try {
            PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;

    }

    /**
     * versionName:バージョン名
     * @param ctx
     * @return versionName
     */
    public static String getVersionName(Context ctx) {
        // Starts as "" so a failed package lookup still yields a non-null string. The failure is
        // only logged.
        String versionName = "";
        PackageManager pm = ctx.getPackageManager();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "" + e);
        }

        return versionName;
    }

    /**
     * Convenience overload that supplies the application context.
     */
    private static Cursor queryInternal(String database, String[] PROJECTION, String selection, String[] selectionArgs, String sort, int offset, int limit) {
        return queryInternal(getApplicationContext(), database, PROJECTION, selection, selectionArgs, sort, offset, limit);
    }
    /**
     * Runs the query synchronously on the calling thread. CursorLoader.loadInBackground executes
     * it directly instead of scheduling a loader, so this must not be called on the UI thread for
     * large tables.
     */
    private static Cursor queryInternal(Context context, String database, String[] PROJECTION, String selection, String[] selectionArgs, String sort, int offset, int limit) {
        Cursor cursor = null;

        // The database argument is a MediaStore volume name such as "external" or "internal",
        // turned into that volume's Files URI.
        Uri uri = MediaStore.Files.getContentUri(database);

        CursorLoader cursorLoader = new CursorLoader(context, uri, PROJECTION, selection, selectionArgs, sort);

        try {
            cursor = cursorLoader.loadInBackground();
        } catch (SecurityException e) {
            // A missing storage permission surfaces as SecurityException, which is logged, and
            // null is returned. Callers must treat a null cursor as "no access".
            Log.e(TAG, "" + e);
        }
        return cursor;
    }
    /**
     * Return MediaStore query cursor info
     * @param PROJECTION
     * @param selection
     * @param selectionArgs
     * @param sort
     * @param offset
     * @param limit
     * @return
     */
    private static String[] query(String database,String[] PROJECTION, String selection, String[] selectionArgs, String sort, int offset, int limit) {
        // Overload that supplies the application context. The synchronous path ends in the same
        // row formatter as the asynchronous listing callbacks.
        return query(getApplicationContext(), database, PROJECTION, selection, selectionArgs, sort, offset, limit);
    }
    /**
     * Runs queryInternal and hands its cursor, possibly null, to the formatter below, which closes
     * it.
     */
    private static String[] query(Context context, String database,String[] PROJECTION, String selection, String[] selectionArgs, String sort, int offset, int limit) {
        String[] files;
        Cursor cursor = queryInternal(context, database, PROJECTION, selection, selectionArgs, sort, offset, limit);
        files = query(context, database, cursor, offset, limit);
        return files;
    }

    /**
     * Turns every cursor row into one text record and closes the cursor. For a 2-row result with
     * projection [_id, _data], row 1 becomes
     * "_count&div.;2&sep.;_id&div.;17&sep.;_data&div.;<base64 path>&sep.;is_directory&div.;false".
     * A null cursor returns null, which MediaNativeCallback sends as an empty string.
     */
    private static String[] query(Context context, String database,Cursor cursor, int offset, int limit){
        String[] files = null;
        if(cursor != null) {
            //カラム数
            int columnCount = cursor.getColumnCount();
            // The array is sized to the cursor's full row count, so one slot exists per row in the
            // page the provider returned.
            int fileCount = cursor.getCount();
            files = new String[fileCount];
            int index = 0;

            while(cursor.moveToNext()){
                StringBuilder sb = new StringBuilder();
                // Each record starts with the total row count of the cursor, repeated in every
                // record, so the receiver can read the page size from any single row.
                sb.append("_count");
                sb.append("&div.;");
                sb.append(cursor.getCount());
                sb.append("&sep.;");
                for (int i = 0; i < columnCount; i++) {
                    String column =cursor.getColumnName(i);
                    sb.append(column);
                    sb.append("&div.;");

                    // The stored orientation value is never read. Every row reports 0 here, and
                    // rotation must be fetched separately through getFileRotation.
                    if (column.equals(MediaStore.MediaColumns.ORIENTATION)) {
                        //動画now:0 写真now:null
                        sb.append(0);
                    } else if (column.equals(MediaStore.MediaColumns.DATE_TAKEN)) {
                        // DATE_TAKEN is stored in milliseconds and is divided down to seconds so
                        // all date fields share one unit, e.g. 123456789 ms becomes 123456.
                        long dateTaken = cursor.getLong(i);
                        sb.append(dateTaken / 1000);
                    } else if (column.equals(MediaStore.MediaColumns.DATE_ADDED) ||
                            column.equals(MediaStore.MediaColumns.DATE_MODIFIED)) {
                        // DATE_ADDED and DATE_MODIFIED are already in seconds and pass through
                        // unchanged.
                        long date = cursor.getLong(i);
                        sb.append(date);
                    } else if(column.equals(MediaStore.MediaColumns.WIDTH)) {
                        // Some image rows have no stored width. For an image whose width is null
                        // or "0", the file's header is decoded to read the real width instead.
                        String width = cursor.getString(i);
                        // Reads media_type by column name, so this fallback relies on media_type
                        // and _id being part of the caller's projection whenever width is
                        // requested.
                        int type = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
                        if((width == null || width.equals("0"))
                            && type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                            // Builds the per-type content URI (with pending items included on Q
                            // and later) because the file is opened through the resolver, not by
                            // path.
                            String imagePath = getUriWithAppendPath(imageId, type, database);
                            Uri imageUri = Uri.parse(imagePath);
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            // Bounds-only decoding reads the header without allocating pixels, so
                            // measuring a large photo costs no bitmap memory.
                            o.inJustDecodeBounds = true;
                            try {
                                ParcelFileDescriptor parcelFileDescriptor =
                                        context.getContentResolver().openFileDescriptor(imageUri, "r");
                                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, o);
                                // The descriptor is closed right after decoding. An IOException
                                // from opening it skips the assignment and leaves the stored width
                                // in place.
                                parcelFileDescriptor.close();
                                // BitmapFactory sets outWidth to -1 when it cannot decode the
                                // header, so an unreadable file reports "-1" rather than "0".
                                width = String.valueOf(o.outWidth);
                            } catch (IOException e) {
                            }
                        }
                        sb.append(width);
                    } else if(column.equals(MediaStore.MediaColumns.HEIGHT)) {
                        // Same fallback as width, reading outHeight instead. Each dimension opens
                        // and decodes the file separately, so a row missing both costs two reads.
                        String height = cursor.getString(i);
                        int type = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
                        if((height == null || height.equals("0"))
                                && type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                            String imagePath = getUriWithAppendPath(imageId, type, database);
                            Uri imageUri = Uri.parse(imagePath);
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            o.inJustDecodeBounds = true;
                            try {
                                ParcelFileDescriptor parcelFileDescriptor =
                                        context.getContentResolver().openFileDescriptor(imageUri, "r");
                                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, o);
                                parcelFileDescriptor.close();
                                height = String.valueOf(o.outHeight);
                            } catch (IOException e) {
                            }
                        }
                        sb.append(height);
                    } else if(
                            column.equals(MediaStore.MediaColumns.DATA)||
                                    column.equals(MediaStore.MediaColumns.DISPLAY_NAME)||
                                    column.equals(MediaStore.MediaColumns.TITLE)){
                        // Path, display name and title are base64-encoded. The base64 alphabet has
                        // no '&' or ';', so these free-text values can never contain the "&div.;"
                        // or "&sep.;" separators. A null value stays null and is appended as the
                        // text "null".
                        sb.append(get64Str(cursor.getString(i)));
                        if(column.equals(MediaStore.MediaColumns.DATA)) {
                            // After the _data column an extra is_directory pair is inserted, so
                            // one projection column can yield two name/value pairs.
                            sb.append("&sep.;");
                            sb.append("is_directory");
                            sb.append("&div.;");
                            // The check goes against the local file system at the stored path, so
                            // it is false when the path does not exist or cannot be seen by this
                            // app.
                            sb.append(isDirectory(cursor.getString(i)));
                        }

                    } else {
                        // Any other column is appended as raw text; StringBuilder writes a SQL
                        // NULL as the four letters "null".
                        sb.append(cursor.getString(i));
                    }

                    // The separator goes only between columns, so a record never ends with
                    // "&sep.;".
                    if(i+1 < columnCount) {
                        sb.append("&sep.;");
                    }
                }

                files[index] = sb.toString();
                ++index;

                // Stops once every slot is filled, so the loop cannot write past the array even if
                // the cursor yields more rows than it counted.
                if(index >= fileCount) {
                    break;
                }
            }
            // The formatter owns the cursor and closes it here. Callers must not use the cursor
            // after passing it in.
            cursor.close();
        }
        return files;
    }

    /**
     * Uses the activity, not its application context, as the query context.
     */
    public static void getFilesMaxCount(String database,String parentFolderPathPrefix, int[] mediaTypes){
        getFilesMaxCount(getCurrentActivity(), database, parentFolderPathPrefix, mediaTypes);
    }

    /**
     * Counts matching files by fetching only _id and taking the row count, then reports the number
     * to Unity through MediaNativeMaxCountCallback. Nothing is returned to the caller.
     */
    public static void getFilesMaxCount(Context context, String database,String parentFolderPathPrefix, int[] mediaTypes) {
        Uri queryUri = MediaStore.Files.getContentUri(database).buildUpon().build();
        //ｶﾗﾑﾞ
        final String [] PROJECTION = new String[] {
                MediaStore.Files.FileColumns._ID
        };

        String selection;
        StringBuilder sb = new StringBuilder();
        // mediaTypes must not be null because its length is read directly. An empty array falls
        // back to images plus videos.
        int count = mediaTypes.length;
        if (count > 0) {
            // Builds an OR chain of media_type tests, e.g. [1, 3] gives "media_type=1 OR
            // media_type=3" (image and video).
            for (int i = 0; i < count; i++) {
                sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
                sb.append("=");
                sb.append(mediaTypes[i]);

                if (i+1 < count) {
                    sb.append(" OR ");
                }
            }
            selection = sb.toString();
        } else {
            // Default filter when no media types are given: images or videos.
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        // Wrapping the OR chain in parentheses keeps AND from binding only to its last term. A
        // prefix "/a/DCIM" yields "(… ) AND (_data like '/a/DCIM%')", matching every path that
        // starts with those characters.
        if(parentFolderPathPrefix != null && !TextUtils.isEmpty(parentFolderPathPrefix)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + parentFolderPathPrefix + "%')";
        }
        //BG処理
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int files = 0;
                // This counts rows of an _ID-only projection. An empty or null cursor reports 0.
                if(cursor != null) {
                    cursor.moveToFirst();
                    files = cursor.getCount();
                    cursor.close();
                }
                //結果を送信
                MediaNativeMaxCountCallback(String.valueOf(files));
            }
        });
        // No selection arguments are needed because the media types are written into the selection
        // as numbers. No sort is given because only the count is used.
        queryHandler.query(context, queryUri, PROJECTION, selection, null, null);
    }

    /**
     * Activity-based overload of the MIME-filtered count.
     */
    public static void getFilesMaxCount(String database,String parentFolderPathPrefix, int[] mediaTypes,String [] mimeTypes){
        getFilesMaxCount(getCurrentActivity(), database, parentFolderPathPrefix, mediaTypes, mimeTypes);
    }

    /**
     * Like the media-type count, but also requires the MIME type to match. Both arrays must be
     * non-null.
     */
    public static void getFilesMaxCount(Context context, String database,String parentFolderPathPrefix, int[] mediaTypes,String [] mimeTypes) {
        Uri queryUri = MediaStore.Files.getContentUri(database).buildUpon().build();
        //ｶﾗﾑﾞ
        final String [] PROJECTION = new String[] {
                MediaStore.Files.FileColumns._ID
        };

        String selection;
        String selectionMimeType = "";
        StringBuilder sb = new StringBuilder();
        StringBuilder sbMimeType = new StringBuilder();
        int count = mediaTypes.length;
        // An empty mimeTypes array switches to a fixed PDF-only MIME filter below.
        int countMimeTypes = mimeTypes.length;
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
                sb.append("=");
                sb.append(mediaTypes[i]);

                if (i+1 < count) {
                    sb.append(" OR ");
                }
            }
            selection = sb.toString();
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        // Writes one "mime_type=?" placeholder per entry. The placeholder count then equals
        // mimeTypes.length, which is required because the same array is bound as selection
        // arguments.
        if (countMimeTypes > 0) {
            for (int i = 0; i < countMimeTypes; i++) {
                sbMimeType.append(MediaStore.Files.FileColumns.MIME_TYPE);
                // Each MIME value is bound as a parameter.
                sbMimeType.append("=?");

                if (i+1 < countMimeTypes) {
                    sbMimeType.append(" OR ");
                }
            }
            selectionMimeType = sbMimeType.toString();
        } else {
            // Default filter matching the two common PDF MIME types as literals. With no
            // placeholders, the empty mimeTypes array passed as arguments still matches.
            selectionMimeType = MediaStore.Files.FileColumns.MIME_TYPE
                    + "=" + "'application/pdf'"
                    + " OR "
                    + MediaStore.Files.FileColumns.MIME_TYPE
                    + "=" + "'application/x-pdf'";
        }

        // The three conditions are ANDed. A row therefore has to pass both the media_type test and
        // the MIME test, and the path prefix when one is given.
        if(parentFolderPathPrefix != null && !TextUtils.isEmpty(parentFolderPathPrefix)) {
            selection = "(" + selection + ") AND (" + selectionMimeType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + parentFolderPathPrefix + "%')";
        } else {
            selection = "(" + selection + ") AND (" + selectionMimeType + ")";
        }
        //BG処理
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int files = 0;
                if(cursor != null) {
                    cursor.moveToFirst();
                    files = cursor.getCount();
                    cursor.close();
                }
                //結果を送信
                MediaNativeMaxCountCallback(String.valueOf(files));
            }
        });
        // mimeTypes is bound to the "?" placeholders in order.
        queryHandler.query(context, queryUri, PROJECTION, selection, mimeTypes, null);
    }

    /**
     * Application-context overload of the media-type listing.
     */
    public static void getFiles(String database,String parentFolderPathPrefix, int[] mediaTypes, String [] PROJECTION,
                                String sort, final int offset, final int limit) {
        getFiles(getApplicationContext(), database, parentFolderPathPrefix, mediaTypes, PROJECTION,
                sort, offset, limit);
    }

    /**
     * Lists one page of files matching the media types and optional path prefix. The formatted
     * records are delivered to Unity through MediaNativeCallback.
     */
    public static void getFiles(Context context, String database,String parentFolderPathPrefix, int[] mediaTypes, String [] PROJECTION,
                                String sort, final int offset, final int limit) {

        //条件ｾｯﾄ
        String selection;
        StringBuilder sb = new StringBuilder();
        // Same media-type rules as the count: null throws, empty means images plus videos.
        int count = mediaTypes.length;
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
                sb.append("=");
                sb.append(mediaTypes[i]);

                if (i+1 < count) {
                    sb.append(" OR ");
                }
            }
            selection = sb.toString();
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        if(parentFolderPathPrefix != null && !TextUtils.isEmpty(parentFolderPathPrefix)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + parentFolderPathPrefix + "%')";
        }
        //ｸｴﾘ
        Uri queryUri = MediaStore.Files.getContentUri(database)
                .buildUpon()
                .encodedQuery("limit=" + offset + "," + limit)
                .build();

        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                // Runs the shared formatter on the delivered cursor, which closes it. A null
                // cursor yields an empty message.
                MediaNativeCallback(query(context, database,cursor, offset, limit));
            }
        });
        // PROJECTION and sort come straight from the caller. If width or height is requested,
        // include media_type and _id so the formatter's size fallback can run.
        queryHandler.query(context, queryUri, PROJECTION, selection, null, sort);
    }

    /**
     * Application-context overload of the MIME-filtered listing.
     */
    public static void getFiles(String database,String parentFolderPathPrefix, int[] mediaTypes,String [] mimeTypes,String [] PROJECTION,
                                String sort, final int offset, final int limit) {
        getFiles(getApplicationContext(), database, parentFolderPathPrefix, mediaTypes, mimeTypes, PROJECTION, sort, offset, limit);
    }

    /**
     * Paged listing with both media-type and MIME filters. It builds the same combined selection
     * as the MIME-filtered count and binds mimeTypes to the placeholders.
     */
    public static void getFiles(Context context, String database,String parentFolderPathPrefix, int[] mediaTypes,String [] mimeTypes,String [] PROJECTION,
                                String sort, final int offset, final int limit) {

        //条件ｾｯﾄ
        String selection;
        String selectionMimeTypes;
        StringBuilder sb = new StringBuilder();
        int count = mediaTypes.length;
        int mimeTypeCount = mimeTypes.length;
        StringBuilder sbMimeTypes = new StringBuilder();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
                sb.append("=");
                sb.append(mediaTypes[i]);

                if (i+1 < count) {
                    sb.append(" OR ");
                }
            }
            selection = sb.toString();
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        // One placeholder per MIME entry, so the argument array and placeholders always line up.
        if (mimeTypeCount > 0) {
            for(int i = 0;i < mimeTypeCount;i++) {
                sbMimeTypes.append(MediaStore.Files.FileColumns.MIME_TYPE);
                sbMimeTypes.append("=?");

                if (i+1 < mimeTypeCount) {
                    sbMimeTypes.append(" OR ");
                }
            }
            selectionMimeTypes = sbMimeTypes.toString();
        } else {
            // Falls back to the two PDF literals when no MIME types are given.
            selectionMimeTypes = MediaStore.Files.FileColumns.MIME_TYPE
                    + "=" + "'application/pdf'"
                    + " OR "
                    + MediaStore.Files.FileColumns.MIME_TYPE
                    + "=" + "'application/x-pdf'";
        }
        if(parentFolderPathPrefix != null && !TextUtils.isEmpty(parentFolderPathPrefix)) {
            selection = "(" + selection + ") AND (" + selectionMimeTypes + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + parentFolderPathPrefix + "%')";
        } else {
            selection = "(" + selection + ") AND (" + selectionMimeTypes + ")";
        }
        //ｸｴﾘ
        Uri queryUri = MediaStore.Files.getContentUri(database)
                .buildUpon()
                .encodedQuery("limit=" + offset + "," + limit)
                .build();

        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                MediaNativeCallback(query(context, database,cursor, offset, limit));
            }
        });
        // Passing mimeTypes as arguments is what fills the "?" placeholders built above.
        queryHandler.query(context, queryUri, PROJECTION, selection, mimeTypes, sort);
    }

    /**
     * Activity-based overload of the image-and-video count.
     */
    public static void getImageAndVideoFilesMaxCount(String database,String parentFolderPathPrefix){
        getImageAndVideoFilesMaxCount(getCurrentActivity(), database, parentFolderPathPrefix);
    }

    /**
     * Counts images and videos with a single aggregate instead of fetching rows. The result
     * reaches Unity through MediaNativeMaxCountCallback.
     */
    public static void getImageAndVideoFilesMaxCount(Context context, String database,String parentFolderPathPrefix){

        Uri queryUri = MediaStore.Files.getContentUri(database).buildUpon().build();
        //ｶﾗﾑﾞ
        final String [] PROJECTION = new String[] {
                "count(*) AS count",
        };

        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        if(parentFolderPathPrefix != null && !TextUtils.isEmpty(parentFolderPathPrefix)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + parentFolderPathPrefix + "%')";
        }
        //BG処理
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int count = 0;
                if(cursor != null) {
                    cursor.moveToFirst();
                    // Reads that single aggregate value from column 0. A null cursor, e.g. after a
                    // permission failure, reports 0.
                    count = cursor.getInt(0);
                    cursor.close();
                }
                //結果を送信
                MediaNativeMaxCountCallback(String.valueOf(count));
            }
        });
        queryHandler.query(context, queryUri, PROJECTION, selection, null, null);
    }

    /**
     * Application-context overload of the image-and-video listing.
     */
    public static void getImageAndVideoFiles(String database,String parentFolderPathPrefix, String [] PROJECTION,
                                             String sort, final int offset, final int limit) {
        getImageAndVideoFiles(getApplicationContext(), database, parentFolderPathPrefix, PROJECTION,
                sort, offset, limit);
    }

    /**
     * Paged image-and-video listing with a fixed selection, formatted by the shared row formatter
     * and sent through MediaNativeCallback.
     */
    public static void getImageAndVideoFiles(Context context, String database,String parentFolderPathPrefix, String [] PROJECTION,
                                             String sort, final int offset, final int limit) {

        //条件ｾｯﾄ
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        if(parentFolderPathPrefix != null && !TextUtils.isEmpty(parentFolderPathPrefix)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + parentFolderPathPrefix + "%')";
        }
        //ｸｴﾘ
        Uri queryUri = MediaStore.Files.getContentUri(database)
                .buildUpon()
                .encodedQuery("limit=" + offset + "," + limit)
                .build();
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                MediaNativeCallback(query(context, database,cursor, offset, limit));
            }
        });
        // The caller's sort orders the rows before the offset and limit in the URI pick the page.
        queryHandler.query(context, queryUri, PROJECTION, selection, null, sort);
    }

    /**
     * Application-context overload of the lookup by path ending.
     */
    public static void getImageAndVideoFilesByData(String database,String data, String [] PROJECTION,
                                                   String sort, final int offset, final int limit) {
        getImageAndVideoFilesByData(getApplicationContext(), database, data, PROJECTION, sort, offset, limit);
    }

    /**
     * Finds images and videos whose stored path ends with the given text and sends the formatted
     * page to Unity.
     */
    public static void getImageAndVideoFilesByData(Context context, String database,String data, String [] PROJECTION,
                                                   String sort, final int offset, final int limit) {

        //条件ｾｯﾄ
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        if(data != null && !TextUtils.isEmpty(data)) {
            // The wildcard sits in front, so this is a suffix match, e.g. data "Camera/a.jpg"
            // matches "/x/DCIM/Camera/a.jpg".
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '%" + data + "')";
        }
        //ｸｴﾘ
        Uri queryUri = MediaStore.Files.getContentUri(database)
                .buildUpon()
                .encodedQuery("limit=" + offset + "," + limit)
                .build();
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                // Results go to the separate MediaByDataNativeCallback Unity method, so they can
                // be told apart from ordinary listing pages.
                MediaByDataNativeCallback(query(context, database,cursor, offset, limit));
            }
        });
        queryHandler.query(context, queryUri, PROJECTION, selection, null, sort);
    }

    /**
     * Activity-based overload of the image count.
     */
    public static void getImageFilesMaxCount(String database,String parentFolderPathPrefix){
        getImageFilesMaxCount(getCurrentActivity(), database, parentFolderPathPrefix);
    }

    /**
     * Counts images only, with the same aggregate projection and prefix rule as the
     * image-and-video count.
     */
    public static void getImageFilesMaxCount(Context context, String database,String parentFolderPathPrefix){

        Uri queryUri = MediaStore.Files.getContentUri(database).buildUpon().build();
        //ｶﾗﾑﾞ
        final String [] PROJECTION = new String[] {
                "count(*) AS count",
        };

        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

        if(parentFolderPathPrefix != null && !TextUtils.isEmpty(parentFolderPathPrefix)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + parentFolderPathPrefix + "%')";
        }
        //BG処理
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int count = 0;
                if(cursor != null) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                    cursor.close();
                }
                //結果を送信
                MediaNativeMaxCountCallback(String.valueOf(count));
            }
        });
        queryHandler.query(context, queryUri, PROJECTION, selection, null, null);
    }
    /**
     * Application-context overload of the image listing.
     */
    public static void getImageFiles(String database,String parentFolderPathPrefix, String [] PROJECTION,
                                     String sort, final int offset, final int limit) {
        getImageFiles(getApplicationContext(), database, parentFolderPathPrefix, PROJECTION,
                sort, offset, limit);
    }

    /**
     * Paged image-only listing, formatted and sent through MediaNativeCallback.
     */
    public static void getImageFiles(Context context, String database,String parentFolderPathPrefix, String [] PROJECTION,
                                     String sort, final int offset, final int limit) {

        //条件ｾｯﾄ
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

        if(parentFolderPathPrefix != null && !TextUtils.isEmpty(parentFolderPathPrefix)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + parentFolderPathPrefix + "%')";
        }
        //ｸｴﾘ
        Uri queryUri = MediaStore.Files.getContentUri(database)
                .buildUpon()
                .encodedQuery("limit=" + offset + "," + limit)
                .build();
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                MediaNativeCallback(query(context, database,cursor, offset, limit));
            }
        });
        queryHandler.query(context, queryUri, PROJECTION, selection, null, sort);
    }

    /**
     * Activity-based overload of the video count.
     */
    public static void getVideoFilesMaxCount(String database,String parentFolderPathPrefix){
        getVideoFilesMaxCount(getCurrentActivity(), database, parentFolderPathPrefix);
    }

    /**
     * Counts videos only, using the same aggregate approach.
     */
    public static void getVideoFilesMaxCount(Context context, String database,String parentFolderPathPrefix){

        Uri queryUri = MediaStore.Files.getContentUri(database).buildUpon().build();
        //ｶﾗﾑﾞ
        final String [] PROJECTION = new String[] {
                "count(*) AS count",
        };

        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        if(parentFolderPathPrefix != null && !TextUtils.isEmpty(parentFolderPathPrefix)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + parentFolderPathPrefix + "%')";
        }
        //BG処理
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int count = 0;
                if(cursor != null) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                    cursor.close();
                }
                //結果を送信
                MediaNativeMaxCountCallback(String.valueOf(count));
            }
        });
        queryHandler.query(context, queryUri, PROJECTION, selection, null, null);
    }
    /**
     * Application-context overload of the video listing.
     */
    public static void getVideoFiles(String database,String parentFolderPathPrefix, String [] PROJECTION,
                                     String sort, final int offset, final int limit) {
        getVideoFiles(getApplicationContext(), database, parentFolderPathPrefix, PROJECTION,
                sort, offset, limit);
    }

    /**
     * Paged video-only listing, formatted and sent through MediaNativeCallback.
     */
    public static void getVideoFiles(Context context, String database,String parentFolderPathPrefix, String [] PROJECTION,
                                     String sort, final int offset, final int limit) {

        //条件ｾｯﾄ
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        if(parentFolderPathPrefix != null && !TextUtils.isEmpty(parentFolderPathPrefix)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + parentFolderPathPrefix + "%')";
        }
        //ｸｴﾘ
        Uri queryUri = MediaStore.Files.getContentUri(database)
                .buildUpon()
                .encodedQuery("limit=" + offset + "," + limit)
                .build();
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                MediaNativeCallback(query(context, database,cursor, offset, limit));
            }
        });
        queryHandler.query(context, queryUri, PROJECTION, selection, null, sort);
    }

    /**
     * Activity-based overload of the audio count.
     */
    public static void getAudioFilesMaxCount(String database,String parentFolderPathPrefix){
        getAudioFilesMaxCount(getCurrentActivity(), database, parentFolderPathPrefix);
    }

    /**
     * Counts audio files only, using the same aggregate approach.
     */
    public static void getAudioFilesMaxCount(Context context, String database,String parentFolderPathPrefix){

        Uri queryUri = MediaStore.Files.getContentUri(database).buildUpon().build();
        //ｶﾗﾑﾞ
        final String [] PROJECTION = new String[] {
                "count(*) AS count",
        };

        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;

        if(parentFolderPathPrefix != null && !TextUtils.isEmpty(parentFolderPathPrefix)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + parentFolderPathPrefix + "%')";
        }
        //BG処理
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int count = 0;
                if(cursor != null) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                    cursor.close();
                }
                //結果を送信
                MediaNativeMaxCountCallback(String.valueOf(count));
            }
        });
        queryHandler.query(context, queryUri, PROJECTION, selection, null, null);
    }

    /**
     * Application-context overload of the audio listing.
     */
    public static void getAudioFiles(String database, String parentFolderPathPrefix, String [] PROJECTION, String sort, final int offset, final int limit) {
        getAudioFiles(getApplicationContext(), database, parentFolderPathPrefix, PROJECTION,
                sort, offset, limit);
    }

    /**
     * Paged audio-only listing. Width, height and date handling in the formatter still apply to
     * whatever columns the caller projects.
     */
    public static void getAudioFiles(Context context, String database, String parentFolderPathPrefix, String [] PROJECTION, String sort, final int offset, final int limit) {

        //条件ｾｯﾄ
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;

        if(parentFolderPathPrefix != null && !TextUtils.isEmpty(parentFolderPathPrefix)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + parentFolderPathPrefix + "%')";
        }
        //ｸｴﾘ
        Uri queryUri = MediaStore.Files.getContentUri(database)
                .buildUpon()
                .encodedQuery("limit=" + offset + "," + limit)
                .build();
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                MediaNativeCallback(query(context, database,cursor, offset, limit));
            }
        });
        queryHandler.query(context, queryUri, PROJECTION, selection, null, sort);
    }

    /**
     * Activity-based overload of the playlist count.
     */
    public static void getPlaylistFilesMaxCount(String database,String parentFolderPathPrefix){
        getPlaylistFilesMaxCount(getCurrentActivity(), database, parentFolderPathPrefix);
    }

    /**
     * Counts playlist rows, those with media_type equal to MEDIA_TYPE_PLAYLIST.
     */
    public static void getPlaylistFilesMaxCount(Context context, String database,String parentFolderPathPrefix){

        Uri queryUri = MediaStore.Files.getContentUri(database).buildUpon().build();
        //カラム
        final String [] PROJECTION = new String[] {
                "count(*) AS count",
        };

        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST;

        if(parentFolderPathPrefix != null && !TextUtils.isEmpty(parentFolderPathPrefix)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + parentFolderPathPrefix + "%')";
        }
        //BG処理
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int count = 0;
                if(cursor != null) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                    cursor.close();
                }
                //結果を送信
                MediaNativeMaxCountCallback(String.valueOf(count));
            }
        });
        queryHandler.query(context, queryUri, PROJECTION, selection, null, null);
    }

    /**
     * Application-context overload of the playlist listing.
     */
    public static void getPlaylistFiles(String database,String parentFolderPathPrefix, String [] PROJECTION, String sort, final int offset, final int limit) {
        getPlaylistFiles(getApplicationContext(), database, parentFolderPathPrefix, PROJECTION, sort, offset, limit);
    }

    /**
     * Paged playlist listing, formatted and sent through MediaNativeCallback.
     */
    public static void getPlaylistFiles(Context context, String database,String parentFolderPathPrefix, String [] PROJECTION, String sort, final int offset, final int limit) {

        //条件ｾｯﾄ
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST;

        if(parentFolderPathPrefix != null && !TextUtils.isEmpty(parentFolderPathPrefix)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + parentFolderPathPrefix + "%')";
        }
        //ｸｴﾘ
        Uri queryUri = MediaStore.Files.getContentUri(database)
                .buildUpon()
                .encodedQuery("limit=" + offset + "," + limit)
                .build();
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                MediaNativeCallback(query(context, database,cursor, offset, limit));
            }
        });
        queryHandler.query(context, queryUri, PROJECTION, selection, null, sort);
    }

    /**
     * Activity-based overload of the count of rows without a media type.
     */
    public static void getOtherFilesMaxCount(String database,String parentFolderPathPrefix){
        getOtherFilesMaxCount(getCurrentActivity(), database, parentFolderPathPrefix);
    }

    /**
     * Counts Files-table rows whose media_type is MEDIA_TYPE_NONE, i.e. rows the provider did not
     * classify as image, video, audio or playlist.
     */
    public static void getOtherFilesMaxCount(Context context, String database,String parentFolderPathPrefix){

        Uri queryUri = MediaStore.Files.getContentUri(database).buildUpon().build();
        //ｶﾗﾑﾞ
        final String [] PROJECTION = new String[] {
                "count(*) AS count",
        };

        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        if(parentFolderPathPrefix != null && !TextUtils.isEmpty(parentFolderPathPrefix)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + parentFolderPathPrefix + "%')";
        }
        //BG処理
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int count = 0;
                if(cursor != null) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                    cursor.close();
                }
                //結果を送信
                MediaNativeMaxCountCallback(String.valueOf(count));
            }
        });
        queryHandler.query(context, queryUri, PROJECTION, selection, null, null);
    }

    /**
     * Application-context overload of the listing of rows without a media type.
     */
    public static void getOtherFiles(String database,String parentFolderPathPrefix, String [] PROJECTION,
                                     String sort, final int offset, final int limit) {
        getOtherFiles(getApplicationContext(), database, parentFolderPathPrefix, PROJECTION,
                sort, offset, limit);
    }

    /**
     * Paged listing of MEDIA_TYPE_NONE rows, formatted and sent through MediaNativeCallback.
     */
    public static void getOtherFiles(Context context, String database,String parentFolderPathPrefix, String [] PROJECTION,
                                     String sort, final int offset, final int limit) {

        //条件ｾｯﾄ
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;

        if(parentFolderPathPrefix != null && !TextUtils.isEmpty(parentFolderPathPrefix)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + parentFolderPathPrefix + "%')";
        }
        //ｸｴﾘ
        Uri queryUri = MediaStore.Files.getContentUri(database)
                .buildUpon()
                .encodedQuery("limit=" + offset + "," + limit)
                .build();
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                MediaNativeCallback(query(context, database,cursor, offset, limit));
            }
        });
        queryHandler.query(context, queryUri, PROJECTION, selection, null, sort);
    }

    /**
     * Activity-based overload that counts folders holding images or videos.
     */
    public static void getAllFoldersMaxCount(String database,String parentFolderPathPrefix) {
        getAllFoldersMaxCount(getCurrentActivity(), database, parentFolderPathPrefix, new int[]{
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        });
    }

    /**
     * Activity-based overload with caller-chosen media types.
     */
    public static void getAllFoldersMaxCount(String database,String parentFolderPathPrefix, int[] mediaTypes) {
        getAllFoldersMaxCount(getCurrentActivity(),database,parentFolderPathPrefix,mediaTypes);
    }

    /**
     * Counts folders by fetching _id and parent for every matching file and counting distinct
     * parents. For rows (5, parent 2), (6, parent 2), (7, parent 9) the answer is 2. Every
     * matching row is read, so the cost grows with file count, not folder count.
     */
    public static void getAllFoldersMaxCount(Context context, String database,String parentFolderPathPrefix, int[] mediaTypes) {
        Uri queryUri = MediaStore.Files.getContentUri(database).buildUpon().build();

        final String[] PROJECTION = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.PARENT
        };

        String selection;
        StringBuilder sb = new StringBuilder();
        int sbCount = mediaTypes.length;
        if (sbCount > 0) {
            for (int i = 0; i < sbCount; i++) {
                sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
                sb.append("=");
                sb.append(mediaTypes[i]);

                if (i+1 < sbCount) {
                    //複数OR検索の場合はORを挟む
                    sb.append(" OR ");
                }
            }
            selection = sb.toString();
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        // The grouping happens in Java through getDistinctedHashMap rather than in SQL.
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int files = 0;
                if (cursor != null) {
                    // number of distinct parent folders
                    files = getDistinctedHashMap(cursor).size();
                    cursor.close();
                }
                MediaNativeMaxCountCallback(String.valueOf(files));
            }
        });
        queryHandler.query(context, queryUri, PROJECTION, selection, null, null);
    }

    /**
     * Activity-based overload of the MIME-filtered folder count.
     */
    public static void getAllFoldersMaxCount(String database,String parentFolderPathPrefix, int[] mediaTypes, String [] mimeTypes) {
        getAllFoldersMaxCount(getCurrentActivity(), database, parentFolderPathPrefix, mediaTypes, mimeTypes);
    }

    /**
     * Counts distinct parent folders of files passing both media-type and MIME filters.
     */
    public static void getAllFoldersMaxCount(Context context, String database,String parentFolderPathPrefix, int[] mediaTypes,String [] mimeTypes) {
        Uri queryUri = MediaStore.Files.getContentUri(database).buildUpon().build();
        StringBuilder sbType = new StringBuilder();
        int sbCount = mediaTypes.length;
        StringBuilder sbMimeType = new StringBuilder();
        int mimeTypeCount = mimeTypes.length;
        final String[] PROJECTION = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.PARENT
        };

        String selection;
        String selectionMimeType;
        if (sbCount > 0) {
            for (int i = 0; i < sbCount; i++) {
                sbType.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
                sbType.append("=");
                sbType.append(mediaTypes[i]);

                if (i+1 < sbCount) {
                    //複数OR検索の場合はORを挟む
                    sbType.append(" OR ");
                }
            }
            selection = sbType.toString();
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        if(mimeTypeCount > 0) {
            for (int i = 0;i < mimeTypeCount;i++) {
                sbMimeType.append(MediaStore.Files.FileColumns.MIME_TYPE);
                sbMimeType.append("=?");

                if(i+1 < mimeTypeCount) {
                    sbMimeType.append(" OR ");
                }
            }
            selectionMimeType = sbMimeType.toString();
        } else {
            selectionMimeType = MediaStore.Files.FileColumns.MIME_TYPE
                    + "=" + "'application/pdf'"
                    + " OR "
                    + MediaStore.Files.FileColumns.MIME_TYPE
                    + "=" + "'application/x-pdf'";
        }
        // Both groups are parenthesised so each OR chain is evaluated on its own before the AND.
        String selectionConcat = "(" + selection + ") AND (" + selectionMimeType + ")";
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int files = 0;
                if (cursor != null) {
                    // number of distinct parent folders
                    files = getDistinctedHashMap(cursor).size();
                    cursor.close();
                }
                MediaNativeMaxCountCallback(String.valueOf(files));
            }
        });
        // mimeTypes fills the MIME placeholders, or is empty when the PDF literals are used.
        queryHandler.query(context, queryUri, PROJECTION, selectionConcat, mimeTypes, null);
    }

    /**
     * Groups rows by parent id, keeping the _id of the first row seen for each parent. The
     * cursor's sort decides which child represents a folder. A null or empty cursor gives an empty
     * map.
     */
    public static HashMap<String, String> getDistinctedHashMap(Cursor cursor){
        HashMap<String, String> map = new HashMap<String, String>();
        if (cursor != null) {
            // moveToFirst rewinds the cursor, so a cursor already moved by a caller is still read
            // from its first row.
            if(cursor.moveToFirst()){
                // Throws IllegalArgumentException if the projection lacks _id or parent, which is
                // why the folder queries always project both.
                int idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                int parentColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.PARENT);

                do {
                    String id = cursor.getString(idColumnIndex);
                    String parentName = cursor.getString(parentColumnIndex);

                    if (!map.containsKey(parentName)) {
                        // Logs every newly seen parent at error level, so large libraries produce
                        // one log line per folder.
                        Log.e("getDistinctedHashMap","id:"+ id +" parentName:"+parentName);
                        map.put(parentName, id);
                    }
                } while (cursor.moveToNext());
            }
        }
        return map;
    }

    /**
     * Folder listing with the default image and video types, using the application context.
     */
    public static void getAllFolders(String database,String parentFolderPathPrefix, String [] mimeType,String sort,final int offset, final int limit) {
        getAllFolders(getApplicationContext(), database, parentFolderPathPrefix, mimeType, sort, offset, limit);
    }


    /**
     * Application-context overload taking explicit media and MIME types.
     */
    public static void getAllFolders(String database,String parentFolderPathPrefix, int [] mediaTypes, String [] mimeTypes, String sort,final int offset, final int limit) {
        getAllFolders(getApplicationContext(), database, parentFolderPathPrefix, mediaTypes, mimeTypes,sort, offset, limit);
    }

    /**
     * Application-context overload that forwards a caller projection to the variant with the
     * mimeTypes filter.
     */
    public static void getAllFolders(String database,String parentFolderPathPrefix, int[] mediaTypes, String [] mimeType, String [] PROJECTION_FOLDER,String sort,final int offset, final int limit) {
        getAllFolders(getApplicationContext(), database, parentFolderPathPrefix, mediaTypes, mimeType, PROJECTION_FOLDER, sort, offset, limit);
    }

    /**
     * Supplies images and videos as the default media types.
     */
    public static void getAllFolders(Context context, String database,String parentFolderPathPrefix, String [] mimeType,String sort,final int offset, final int limit){
        getAllFolders(context,database,parentFolderPathPrefix,new int[]{
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO},mimeType,sort,offset,limit);
    }

    /**
     * Lists folders. The paged main query finds the distinct parents; then, for each parent, a
     * second blocking query fetches the first child by sort. mimeTypes and parentFolderPathPrefix
     * are not used in the selection.
     */
    public static void getAllFolders(Context context, String database,String parentFolderPathPrefix, int[] mediaTypes, String [] mimeTypes,String sort,final int offset, final int limit){
        StringBuilder sb = new StringBuilder();
        // mediaTypes must be non-null. An empty array falls back to images plus videos.
        int sbCount = mediaTypes.length;
        final String [] PROJECTION = new String []{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.PARENT,
        };

        String selection;

        if (sbCount > 0) {
            for (int i = 0; i < sbCount; i++) {
                sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
                sb.append("=");
                sb.append(mediaTypes[i]);

                if (i+1 < sbCount) {
                    //複数OR検索の場合はORを挟む
                    sb.append(" OR ");
                }
            }
            selection = sb.toString();
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        // The callback issues one extra query per folder, so its run time grows with the number of
        // distinct parents on the page.
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                String[] files = null;
                if(cursor != null ) {
                    HashMap<String, String> map = getDistinctedHashMap(cursor);
                    // One slot per distinct parent. Slots are filled in HashMap key order, not in
                    // the main query's sort order.
                    files = new String[map.size()];
                    String folderSelection;
                    CursorLoader cursorLoader;
                    int index = 0;
                    for (String parentId : map.keySet()) {
                        // Parses the parent id as an integer and selects every file directly
                        // inside that folder.
                        folderSelection = MediaStore.Files.FileColumns.PARENT
                                + "=" + Integer.valueOf(parentId);
                        Uri uri = MediaStore.Files.getContentUri(database);
                        // The second query projects all columns and appends " LIMIT 1" to sort.
                        // The caller's sort must therefore be a non-empty ORDER BY clause, and it
                        // picks the folder's cover file.
                        cursorLoader = new CursorLoader(context, uri, null, folderSelection, null, sort + " LIMIT " + 1);

                        Cursor orderByIdCursor = null;
                        try {
                            // Runs synchronously inside the callback. A SecurityException leaves
                            // the cursor null and that folder's slot empty.
                            orderByIdCursor = cursorLoader.loadInBackground();
                        } catch (SecurityException e) {
                        }
                        if (orderByIdCursor != null) {
                            if (orderByIdCursor.moveToFirst()) {
                                String id = orderByIdCursor.getString(orderByIdCursor.getColumnIndex(PROJECTION[0]));
                                // getColumnIndexOrThrow here means a provider that omits _data
                                // fails loudly instead of returning a wrong index.
                                String _data = orderByIdCursor.getString(orderByIdCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                                //親ﾌｫﾙﾀは1枚目の画像or動画をﾘﾄﾝ
                                String data = orderByIdCursor.getString(orderByIdCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                                int mediaType = orderByIdCursor.getInt(orderByIdCursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));

                                // The folder name is the second-to-last path segment, e.g.
                                // "/a/DCIM/Camera/x.jpg" splits into ["", "a", "DCIM", "Camera",
                                // "x.jpg"] and gives "Camera".
                                String[] parts = _data.split("/");
                                String parentFolderName = parts[parts.length - 2];

                                StringBuilder sb = new StringBuilder();
                                // A folder record looks like "_id&div.;<cover
                                // id>&sep.;_count&div.;1&sep.;_data&div.;<b64 cover
                                // path>&sep.;media_type&div.;0&sep.;_display_name&div.;<b64
                                // name>&sep.;title&div.;<b64 name>&sep.;is_directory&div.;false".
                                sb.append("_id");
                                sb.append("&div.;");
                                sb.append(orderByIdCursor.getString(orderByIdCursor.getColumnIndex(PROJECTION[0])));
                                sb.append("&sep.;");
                                sb.append("_count");
                                sb.append("&div.;");
                                // Row count of the one-row cover query, so it is 1 when the
                                // provider honours the LIMIT. It is not the number of files in the
                                // folder.
                                sb.append(orderByIdCursor.getCount());
                                sb.append("&sep.;");
                                sb.append("_data");
                                sb.append("&div.;");
                                sb.append(get64Str(data));
                                sb.append("&sep.;");
                                sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
                                sb.append("&div.;");
                                // media_type is written as MEDIA_TYPE_NONE (0) so the receiver can
                                // tell folder records from file records, whatever the cover's own
                                // type is.
                                sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
                                sb.append("&sep.;");
                                sb.append(MediaStore.MediaColumns.DISPLAY_NAME);
                                sb.append("&div.;");
                                // Display name and title both carry the base64 folder name,
                                // encoded the same way as file names in ordinary records.
                                sb.append(get64Str(parentFolderName));
                                sb.append("&sep.;");
                                sb.append(MediaStore.MediaColumns.TITLE);
                                sb.append("&div.;");
                                sb.append(get64Str(parentFolderName));
                                sb.append("&sep.;");
                                sb.append("is_directory");
                                sb.append("&div.;");
                                // Checks the cover file's path, not the folder's, so this reports
                                // whether the cover entry itself is a directory.
                                sb.append(isDirectory(data));

                                files[index] = sb.toString();
                            }
                            orderByIdCursor.close();
                        }
                        // The index advances even when the folder query returned nothing, so a
                        // failed folder leaves a null slot at its position.
                        index++;
                    }
                }
                // Null slots are appended as the text "null" by MediaNativeCallback, and a null
                // cursor sends an empty string.
                MediaNativeCallback(files);
            }
        });
        // Offset and limit page the file rows of the main query, not the folders. A page of 50
        // files can therefore collapse to only a few folders.
        queryHandler.query(context, MediaStore.Files.getContentUri(database).buildUpon()
                .encodedQuery("limit=" + offset + "," + limit)
                .build(), PROJECTION, selection, null, sort);
    }

    /**
     * Like the previous folder listing, but the main query also applies the MIME filter with
     * mimeTypes bound as arguments. The main projection is the local _id and parent pair.
     */
    public static void getAllFolders(Context context, String database,String parentFolderPathPrefix, int[] mediaTypes,String [] mimeTypes, String [] PROJECTION,String sort,final int offset, final int limit){
        StringBuilder sb = new StringBuilder();
        int sbCount = mediaTypes.length;
        StringBuilder sbMimeType = new StringBuilder();
        int mimeTypesCount = mimeTypes.length;
        // Only _id and parent are needed for grouping, and getDistinctedHashMap requires exactly
        // these two.
        final String [] PROJECTION_FOLDER = new String []{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.PARENT,
        };

        String selection;
        String selectionMimeType;

        if (sbCount > 0) {
            for (int i = 0; i < sbCount; i++) {
                sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
                sb.append("=");
                sb.append(mediaTypes[i]);

                if (i+1 < sbCount) {
                    //複数OR検索の場合はORを挟む
                    sb.append(" OR ");
                }
            }
            selection = sb.toString();
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        // One "?" per MIME type so the bound arguments match. An empty array uses the PDF
        // literals.
        if (mimeTypesCount > 0) {
            for (int i = 0; i < mimeTypesCount; i++) {
                sbMimeType.append(MediaStore.Files.FileColumns.MIME_TYPE);
                sbMimeType.append("=?");

                if(i+1 < mimeTypesCount) {
                    sbMimeType.append(" OR ");
                }
            }
            selectionMimeType = sbMimeType.toString();
        } else {
            selectionMimeType = MediaStore.Files.FileColumns.MIME_TYPE
                    + "=" + "'application/pdf'"
                    + " OR "
                    + MediaStore.Files.FileColumns.MIME_TYPE
                    + "=" + "'application/x-pdf'";
        }

        // The media-type and MIME chains are ANDed, each inside its own parentheses.
        String selectionConcat = "(" + selection + ") AND (" + selectionMimeType + ")";
        AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                String[] files = null;
                if (cursor != null) {
                    HashMap<String, String> map = getDistinctedHashMap(cursor);
                    // Sized to the distinct parents and filled in HashMap key order.
                    files = new String[map.size()];
                    String folderSelection;
                    CursorLoader cursorLoader;

                    int index = 0;
                    for (String parentId: map.keySet()) {
                        folderSelection = MediaStore.Files.FileColumns.PARENT
                                + "=" + Integer.valueOf(parentId);
                        Uri uri = MediaStore.Files.getContentUri(database);

                        // Same per-folder cover query as the other variant: all columns, caller
                        // sort plus " LIMIT 1". The sort must not be null.
                        cursorLoader = new CursorLoader(context, uri, null, folderSelection, null, sort + " LIMIT " + 1);

                        Cursor orderByIdCursor = null;
                        try {
                            orderByIdCursor = cursorLoader.loadInBackground();
                        } catch (SecurityException e) {
                        }
                        if(orderByIdCursor != null) {
                            if (orderByIdCursor.moveToFirst()) {
                                String id = orderByIdCursor.getString(orderByIdCursor.getColumnIndex(PROJECTION_FOLDER[0]));
                                String _data = orderByIdCursor.getString(orderByIdCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                                //親ﾌｫﾙﾀは1枚目の画像or動画をﾘﾄﾝ
                                String data = orderByIdCursor.getString(orderByIdCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                                int mediaType = orderByIdCursor.getInt(orderByIdCursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));

                                String [] parts = _data.split("/");

                                // Second-to-last segment of the cover path, taken as the folder
                                // name.
                                String parentFolderName = parts[parts.length - 2];

                                // The record is built field for field like the other folder
                                // variant, so the Unity side parses both the same way.
                                StringBuilder sb = new StringBuilder();
                                sb.append("_id");
                                sb.append("&div.;");
                                sb.append(orderByIdCursor.getString(orderByIdCursor.getColumnIndex(PROJECTION_FOLDER[0])));
                                sb.append("&sep.;");
                                sb.append("_count");
                                sb.append("&div.;");
                                sb.append(orderByIdCursor.getCount());
                                sb.append("&sep.;");
                                sb.append("_data");
                                sb.append("&div.;");
                                sb.append(get64Str(data));
                                sb.append("&sep.;");
                                sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
                                sb.append("&div.;");
                                sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
                                sb.append("&sep.;");
                                sb.append(MediaStore.MediaColumns.DISPLAY_NAME);
                                sb.append("&div.;");
                                sb.append(get64Str(parentFolderName));
                                sb.append("&sep.;");
                                sb.append(MediaStore.MediaColumns.TITLE);
                                sb.append("&div.;");
                                sb.append(get64Str(parentFolderName));
                                sb.append("&sep.;");
                                sb.append("is_directory");
                                sb.append("&div.;");
                                sb.append(isDirectory(data));
                                files[index] = sb.toString();
                            }
                            orderByIdCursor.close();
                        }
                        // Advanced unconditionally, so a folder whose cover query failed leaves a
                        // null slot.
                        index++;
                    }
                }
                MediaNativeCallback(files);
            }
        });
        // The MIME types fill the placeholders of the main query only. The per-folder cover
        // queries filter by parent alone.
        queryHandler.query(context, MediaStore.Files.getContentUri(database).buildUpon()
                .encodedQuery("limit=" + offset + "," + limit)
                .build(), PROJECTION_FOLDER, selectionConcat, mimeTypes, sort);

    }

    /**
     * Base64-encodes text for the record format, e.g. "ab" becomes "YWI=" followed by a newline,
     * since DEFAULT flags wrap lines and end with a newline. Null input returns null so the caller
     * appends "null".
     */
    public static String get64Str(String str){
        if(str == null){
            return null;
        }
        // getBytes uses the platform default charset, so the receiver must decode the bytes with
        // that same charset.
        byte[] asciiStr = str.getBytes();
        byte[] encStr = Base64.encode(asciiStr, Base64.DEFAULT);

        // If the encoder gave no bytes or the UTF-8 decoding failed, the unencoded text is
        // returned instead.
        if(encStr == null) {
            return str;
        }
        try {
            return new String(encStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    /**
     * Base64-encodes raw bytes, e.g. a PNG thumbnail, with the same DEFAULT flags and
     * newline-wrapped output. It returns null when encoding yields nothing or UTF-8 is
     * unavailable.
     */
    public static String get64Str(byte[] img){
        byte[] b64Bytes = Base64.encode(img, Base64.DEFAULT);
        if(b64Bytes == null){
            return null;
        } else {
            try {
                String b64Data = new String(b64Bytes, "UTF-8");
                return b64Data;
            } catch (UnsupportedEncodingException e) {
            }
        }
        return null;
    }

    /**
     * Sends a count as text to the fixed Unity object's MediaNativeMaxCountCallback method. Unity
     * delivers the message asynchronously on its own side.
     */
    public static void MediaNativeMaxCountCallback(String data){
        UnityPlayer.UnitySendMessage("AndroidGalleryFolderManager", "MediaNativeMaxCountCallback", data);
    }

    /**
     * Joins records with "&arr.;" between them, e.g. ["a", "b"] becomes "a&arr.;b". A null array
     * sends "" and a null element becomes "null".
     */
    public static void MediaNativeCallback(String [] datas){
        StringBuilder sb = new StringBuilder();
        if(datas != null) {
            int count = datas.length;
            int i = 0;
            for(String data:datas){
                sb.append(data);

                if(i+1 < count) {
                    sb.append("&arr.;");
                }

                i++;
            }
        }
        UnityPlayer.UnitySendMessage("AndroidGalleryFolderManager", "MediaNativeCallback", sb.toString());
    }

    /**
     * Same joining as MediaNativeCallback but aimed at the MediaByDataNativeCallback method, so
     * lookups by path arrive apart from listing pages.
     */
    public static void MediaByDataNativeCallback(String [] datas){
        StringBuilder sb = new StringBuilder();
        if(datas != null) {
            int count = datas.length;
            int i = 0;
            for(String data:datas){
                sb.append(data);

                if(i+1 < count) {
                    sb.append("&arr.;");
                }

                i++;
            }
        }
        UnityPlayer.UnitySendMessage("AndroidGalleryFolderManager", "MediaByDataNativeCallback", sb.toString());
    }

    /**
     * Sends a single string, a base64 cached image path or "", to ImageNativeCallback.
     */
    public static void ImageNativeCallback(String data){
        UnityPlayer.UnitySendMessage("AndroidGalleryFolderManager", "ImageNativeCallback", data);
    }

    /**
     * Joins per-thumbnail records with "&arr.;" and sends them in one message to
     * ThumbNativeCallback.
     */
    public static void ThumbNativeCallback(String [] datas){
        StringBuilder sb = new StringBuilder();
        if(datas != null) {
            int count = datas.length;
            int i = 0;
            for (String data:datas) {
                sb.append(data);

                if (i + 1 < count) {
                    sb.append("&arr.;");
                }

                i++;
            }
        }
        UnityPlayer.UnitySendMessage("AndroidGalleryFolderManager", "ThumbNativeCallback", sb.toString());
    }

    /**
     * Sends one pre-built record to the same ThumbNativeCallback method, so that method receives
     * both joined lists and single records.
     */
    public static void ThumbNativeCallback(String datas){
        UnityPlayer.UnitySendMessage("AndroidGalleryFolderManager", "ThumbNativeCallback", datas);
    }


    /**
     * Application-context overload that returns PNG thumbnail bytes or null.
     */
    public static byte[] getThumbnail(final int id, int type, final int kind,String database) {
        return getThumbnail(getApplicationContext(),id, type, kind, database);
    }

    /**
     * サムネイル画像を取得
     * @param type Image/Video判定.
     * @param kind MINI_KIND or MICRO_KIND
     */
    public static byte[] getThumbnail(Context context,final int id, int type, final int kind,String database) {

        // Returns a PNG-encoded thumbnail or null. On Q and later the requested kind plays no part
        // and a 200x200 bound is used; before Q the legacy Thumbnails API uses kind.
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        if(Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT){
            // Builds the per-type content URI. For a type other than image, video or audio it is
            // null, Uri.parse then throws, the catch swallows it, and the method returns null.
            String imagePath = getUriWithAppendPath(id, type, database);
            try {
                Uri imageUri = Uri.parse(imagePath);
                // loadThumbnail scales into a 200x200 bound, so the bitmap may be smaller than
                // that on one side to keep the aspect ratio.
                bitmap = context.getContentResolver().loadThumbnail(imageUri, new Size(200,200), null);
            }catch (Exception e) {
            }
        }else {
            // Before Q, video ids use the video thumbnail table and every other type is treated as
            // an image id.
            if(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                        context.getContentResolver(),
                        Long.valueOf(id),
                        kind,
                        options);
            } else {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                        context.getContentResolver(),
                        Long.valueOf(id),
                        kind,
                        options);
            }
        }
        byte[] imgBytes = null;
        if(bitmap != null) {
            // PNG is lossless, so the quality argument of 100 has no effect. The stream is closed
            // after its bytes are copied out.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            //compress(画像形式,品質,出力先)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            imgBytes = stream.toByteArray();
            // Recycled once the bytes are copied, since only the encoded bytes leave this method.
            bitmap.recycle();
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        return imgBytes;
    }

    public static String getUriWithAppendPath(final int id, int type, String database) {
        if(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == type) {
            // Only the exact string "external" picks the external volume. Any other value,
            // "internal" included, picks the internal one, and a null database throws.
            if(database.equals("external")){
                Uri fileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

                //.Pending対応
                if(Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                    // setIncludePending adds a query parameter so items still marked pending can
                    // be opened through this URI too.
                    fileUri = MediaStore.setIncludePending(fileUri);
                }

                return fileUri.toString();
            }else{
                Uri fileUri = Uri.withAppendedPath(MediaStore.Images.Media.INTERNAL_CONTENT_URI, String.valueOf(id));

                //.Pending対応
                if(Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                    fileUri = MediaStore.setIncludePending(fileUri);
                }

                return fileUri.toString();
            }

        } else if(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
            if(database.equals("external")){
                Uri fileUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

                //.Pending対応
                if(Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                    fileUri = MediaStore.setIncludePending(fileUri);
                }

                return fileUri.toString();
            }else{
                Uri fileUri = Uri.withAppendedPath(MediaStore.Video.Media.INTERNAL_CONTENT_URI, String.valueOf(id));

                //.Pending対応
                if(Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                    fileUri = MediaStore.setIncludePending(fileUri);
                }

                return fileUri.toString();
            }

        } else if(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO == type) {
            if(database.equals("external")){
                Uri fileUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

                //.Pending対応
                if(Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                    fileUri = MediaStore.setIncludePending(fileUri);
                }

                return fileUri.toString();
            }else{
                Uri fileUri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, String.valueOf(id));

                //.Pending対応
                if(Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                    fileUri = MediaStore.setIncludePending(fileUri);
                }

                return fileUri.toString();
            }
        }
        // Any other media type, e.g. MEDIA_TYPE_NONE or MEDIA_TYPE_PLAYLIST, yields null, and
        // callers parsing it get an exception or no thumbnail.
        return null;
    }

    /**
     * サムネイル画像を生成
     * @param type Image/Video判定.
     * @param kind MINI_KIND or MICRO_KIND
     */
    public static void makeThumbnail(Context context, final int id, int type, final int kind) {
        // Asks the legacy Thumbnails API for the thumbnail of one id and recycles the result at
        // once. Nothing is returned or stored.
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        if(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                    context.getContentResolver(),
                    Long.valueOf(id),
                    kind,
                    options);
        } else {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                    context.getContentResolver(),
                    Long.valueOf(id),
                    kind,
                    options);
        }

        if(bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Returns {path, width, height, "0"} for a thumbnail cached as a PNG under the app's files
     * directory, creating it on first request. It returns null when no bitmap could be loaded.
     */
    public static String [] makeThumbnailIntoLocal(Context context,final int id, int type, final int kind,String database) {
        Bitmap bitmap = null;
        String path = null;
        File file = null;
        String [] imageInfo = null;

        // The cache file is "thumbnails/<id>.png", named from id alone, so type and database do
        // not take part in the cache key.
        file = getOutputMediaFile(context,id, "thumbnails");

        //update CacheThumbnail
        if(file.exists()){
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Bounds-only decode reads the cached PNG's dimensions without loading its pixels.
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            imageInfo = new String[4];
            imageInfo[0] = file.getAbsolutePath();
            imageInfo[1] = String.valueOf(bounds.outWidth);
            imageInfo[2] = String.valueOf(bounds.outHeight);
            imageInfo[3] = String.valueOf(0);

            try {
                // Pauses 10 ms on every cache hit before returning, and an interrupt is ignored.
                Thread.sleep(10);
            }catch (Exception e) {
            }

            return imageInfo;
        }
            //makeThumbnail
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            // Before Q the legacy API is used with kind; from Q on, loadThumbnail is used with a
            // 200x200 bound on the plain media URI, without the pending parameter.
            if(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
                if(Build.VERSION_CODES.Q > Build.VERSION.SDK_INT){
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                            context.getContentResolver(),
                            Long.valueOf(id),
                            kind,
                            options);
                }else{
                    Uri fileUri;
                    if(database.equals("external")){
                        fileUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    }else{
                        fileUri = Uri.withAppendedPath(MediaStore.Video.Media.INTERNAL_CONTENT_URI, String.valueOf(id));
                    }
                    try {
                        // Any failure, such as a missing row or a permission error, is swallowed
                        // and leaves bitmap null, so the method returns null.
                        bitmap = context.getContentResolver().loadThumbnail(fileUri, new Size(200,200), null);
                    }catch (Exception e) {
                    }
                }

            } else {
                if(Build.VERSION_CODES.Q > Build.VERSION.SDK_INT) {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                            context.getContentResolver(),
                            Long.valueOf(id),
                            kind,
                            options);
                }else{
                    Uri fileUri;
                    if(database.equals("external")){
                        fileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    }else{
                        fileUri = Uri.withAppendedPath(MediaStore.Images.Media.INTERNAL_CONTENT_URI, String.valueOf(id));
                    }
                    try {
                        bitmap = context.getContentResolver().loadThumbnail(fileUri, new Size(200,200), null);
                    }catch (Exception e) {
                    }
                }
            }

            //cacheThumbnail
            if(bitmap != null) {
                //fileCache
                path = storeImage(context, bitmap, file,Bitmap.CompressFormat.PNG);
                // Width and height come from the bitmap just stored, read before the recycle call
                // below, which would invalidate it.
                imageInfo = new String[4];
                imageInfo[0] = path;
                imageInfo[1] = String.valueOf(bitmap.getWidth());
                imageInfo[2] = String.valueOf(bitmap.getHeight());
                imageInfo[3] = String.valueOf(0);
                bitmap.recycle();
            }

        return imageInfo;
    }

    /**
     * オリジナルファイルを取得
     */
    public static String [] makeImageIntoLocal(
        Context context,final int id, String mimeType, int width, int height, String database) {
        // Returns {path, width, height, "0"} for a full-size copy of an image cached under
        // "images/<id>.png", or null when the image cannot be decoded.
        Bitmap bitmap = null;
        String path = null;
        File file = null;
        String [] imageInfo = null;

        file = getOutputMediaFile(context,id, "images");

        // On a cache hit, the width and height reported are the caller's arguments, not measured
        // from the file.
        if(file.exists()){
            imageInfo = new String[4];
            imageInfo[0] = file.getAbsolutePath();
            imageInfo[1] = String.valueOf(width);
            imageInfo[2] = String.valueOf(height);
            imageInfo[3] = String.valueOf(0);

            return imageInfo;
        }

        Uri fileUri;
        if(database.equals("external")){
            fileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }else{
            fileUri = Uri.withAppendedPath(MediaStore.Images.Media.INTERNAL_CONTENT_URI, String.valueOf(id));
        }
        // Decoded without the vertical flip, so the cached copy keeps the image's own row order.
        bitmap = getBitmapFromUri(context, fileUri,false);
        if(bitmap != null) {
            //fileCache
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            // Only GIF and PNG sources are stored as PNG. Every other MIME type, null included, is
            // stored as JPEG at quality 100.
            if("image/gif".equals(mimeType) || "image/png".equals(mimeType)) {
                format = Bitmap.CompressFormat.PNG;
            } else {
                format = Bitmap.CompressFormat.JPEG;
            }
            path = storeImage(context, bitmap, file,format);
            imageInfo = new String[4];
            imageInfo[0] = path;
            // The reported size is that of the decoded bitmap, which may differ from the caller's
            // width and height.
            imageInfo[1] = String.valueOf(bitmap.getWidth());
            imageInfo[2] = String.valueOf(bitmap.getHeight());
            imageInfo[3] = String.valueOf(0);
            bitmap.recycle();
        }
        return imageInfo;
    }

    /**
     * Writes the bitmap to the given file and returns its absolute path. A null file logs and
     * returns null.
     */
    private static String storeImage(Context context, Bitmap image,File pictureFile, Bitmap.CompressFormat compressFormat) {
        if (pictureFile == null) {
            Log.d(TAG,"Error creating media file, check storage permissions: ");
            return null;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // Quality 100 gives the highest JPEG quality, and PNG output is lossless whatever the
            // quality value.
            image.compress(compressFormat, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
        // Write errors are only logged, so the path is returned whether or not the file was
        // written completely.
        return pictureFile.getAbsolutePath();
    }

    /**
     * Default decode path with the vertical flip applied, used by callbackFromC.
     */
    private static Bitmap getBitmapFromUri(Context context, Uri uri) {
        return getBitmapFromUri(context,uri,true);
    }

    /**
     * When shouldReverse is true, the decoded bitmap is flipped vertically, as the native loader
     * expects.
     */
    private static Bitmap getBitmapFromUri(Context context, Uri uri, boolean shouldReverse) {
        if(Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = false;

                // Opens the content through the resolver, so content URIs work without a
                // file-system path.
                InputStream input = context.getContentResolver().openInputStream(uri);
                // decodeStream returns null for undecodable data. When flipping is requested, that
                // null then fails inside reverseImage and is caught below as an exception.
                Bitmap myBitmap = BitmapFactory.decodeStream(new BufferedInputStream(input));
                if(input != null) {
                    input.close();
                }
                if(shouldReverse) {
                    // The flipped copy replaces the decoded bitmap, which reverseImage recycles.
                    return reverseImage(myBitmap, 1, -1);
                }
                return myBitmap;

            } catch (Exception e) {
                // Any failure, missing file, permission or decode, is logged and turned into a
                // null result.
                Log.e("getBitmapFromUri", ""+e.toString());
                return null;
            }
        } else {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = false;

                InputStream input= context.getContentResolver().openInputStream(uri);
                Bitmap myBitmap= BitmapFactory.decodeStream(new BufferedInputStream(input));
                if(input != null) {
                    input.close();
                }
                if(shouldReverse) {
                    return reverseImage(myBitmap, 1, -1);
                }
                return myBitmap;

            } catch (Exception e) {
                Log.e("getBitmapFromUri", ""+e.toString());
                return null;
            }
        }
    }

    //左右反転画像
    private static Bitmap reverseImage(Bitmap bitmap,int scaleX,int scaleY){
        //Matrixは座標を回転,平行移動するために使用するクラス
        Matrix matrix = new Matrix();
        // A scale of (1, -1) mirrors top to bottom, so the first pixel row becomes the last. A
        // scale of (-1, 1) would mirror left to right instead.
        matrix.preScale(scaleX, scaleY);

        // createBitmap applies the matrix to the whole source with filtering on and returns a new
        // bitmap.
        Bitmap newBitmap = Bitmap.createBitmap(
                bitmap,
                0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix,
                true);
        // The source is recycled, so callers must use only the returned bitmap afterwards.
        bitmap.recycle();
        return newBitmap;
    }

    //ImageCacheDir作成
    private static File getOutputMediaFile(Context context, final int id, String typeName){
        // Builds "<files dir>/<typeName>" and creates it when missing. It returns null if the
        // directory cannot be created.
        File mediaStorageDir = new File(context.getFilesDir() + "/" + typeName);
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }
        String ext = ".png";
        // The cached file name is the id with a ".png" ending, e.g. id 42 gives "42.png", whatever
        // format is later written into it.
        String fileName = String.valueOf(id) + ext;
        File file = new File(mediaStorageDir.getPath() + File.separator + fileName);
        return file;
    }


    /**
     * Deletes cached thumbnails so the next request regenerates them.
     */
    public static void clearThumbnailsFileCache() {
        clearFilesCache(getApplicationContext(), "thumbnails");
    }

    /**
     * Deletes cached full-size image copies.
     */
    public static void clearImagesFileCache() {
        clearFilesCache(getApplicationContext(), "images");
    }

    /**
     * Deletes the direct children of "<files dir>/<typeName>" and keeps the directory itself.
     * Nothing happens if the path is not a directory.
     */
    public static void clearFilesCache(Context context,String typeName){
        File file = new File(context.getFilesDir() + "/" + typeName);
        if (file.isDirectory()){
            String[] children = file.list();
            // Only the top level is walked. A non-empty subdirectory would not be removed, because
            // File.delete fails on it.
            for (int i = 0; i < children.length; i++) {
                new File(file, children[i]).delete();
            }
        }
    }

    //==============================================================================================
    public static int getThumbnailAsTexture2D(final int textureId, final int id, int type, final int kind,int reqWidth, int reqHeight) {
        // Application-context overload of the texture upload.
        return getThumbnailAsTexture2D(getApplicationContext(),textureId,id,type,kind,reqWidth,reqHeight);
    }

    /**
     * Loads a legacy thumbnail on every Android version and uploads it into an existing GL
     * texture. It returns textureId on success or -1 when no bitmap was loaded. The GLES calls
     * need a current GL context on the calling thread.
     */
    public static int getThumbnailAsTexture2D(Context context,final int textureId, final int id, int type, final int kind,int reqWidth, int reqHeight) {
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        // Video ids use the video thumbnail table and every other type uses the image thumbnail
        // table.
        if(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                    context.getContentResolver(),
                    Long.valueOf(id),
                    kind,
                    options);
        } else {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                    context.getContentResolver(),
                    Long.valueOf(id),
                    kind,
                    options);
        }

        if(bitmap != null) {
            //GPU処理
            // テクスチャをOpenGLにバインドする
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // フィルター設定
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
            // Nearest filtering is set for both minification and magnification, so no mipmaps are
            // needed and the texture is complete at level 0.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_NEAREST);
            /**
             * 既存のテクスチャに対して画像を割り当て
             * 引数<target> テクスチャターゲットを限定する(GL_TEXTURE_2D)
             * 引数<level> 詳細レベル番号 0が基本イメージレベルを示す
             * 引数<Bitmap> android標準のbitmapクラス
             * 引数<border> 境界の幅 必ず0
             * */
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // texImage2D copies the pixels into GL, so the bitmap can be recycled right after the
            // upload.
            bitmap.recycle();
            return textureId;
        }
        // The returned -1 tells the caller that no texture data was uploaded.
        Log.e(TAG, "textureId:" + String.valueOf(-1));
        return -1;
    }

    public static Uri getContentUri (String volumeName) {
        return Uri.parse(CONTENT_AUTHORITY_SLASH + volumeName + "/video" + "/thumbnails");
    }

    /**
     * Application-context overload of getImagePath.
     */
    public static void getImagePath(int id, String mime, int width, int height, String database) {
        getImagePath(getApplicationContext(), id, mime, width, height, database);
    }

    /**
     * Caches a full-size copy of image id on the download executor and reports the result to Unity
     * later. The method itself returns at once.
     */
    public static void getImagePath(Context context,
        final int id, final String mime, final int width, final int height, final String database) {
        // The shared executor is created on first use by whichever of the three submitting methods
        // runs first.
        if (mDownloadThreadPool == null) {
            mDownloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE,
                    MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDownloadWorkQueue);
        }
        mDownloadThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                // Runs on the executor's single worker, so image copies queue behind any thumbnail
                // tasks already submitted.
                String[] makeInfo = makeImageIntoLocal(context, id, mime, width, height, database);

                //send
                StringBuilder sb = new StringBuilder();
                sb.append("_id");
                sb.append("&div.;");
                sb.append(id);

                // Sends the base64 cached path, or "" when the image could not be decoded.
                ImageNativeCallback(makeInfo != null ? get64Str(makeInfo[0]) : "");
            }
        });
    }


    /**
     * Single-thumbnail overload that defaults the volume to "external".
     */
    public static void getThumbnailPath(int position, int id, int type, int kind) {
        getThumbnailPath(getApplicationContext(), position, id, type, kind, "external");
    }
    /**
     * Single-thumbnail overload with an explicit volume.
     */
    public static void getThumbnailPath(int position, int id, int type, int kind, String database) {
        getThumbnailPath(getApplicationContext(), position, id, type, kind, database);
    }

    /**
     * Batch overload that defaults the volume to "external".
     */
    public static void getThumbnailPath(int[] positions, int[] ids, int[] types, int kind) {
        getThumbnailPath(getApplicationContext(), positions, ids, types, kind, "external");
    }
    /**
     * Batch overload with an explicit volume.
     */
    public static void getThumbnailPath(int[] positions, int[] ids, int[] types, int kind, String database) {
        getThumbnailPath(getApplicationContext(), positions, ids, types, kind, database);
    }

    /**
     * Wraps one request in one-element arrays so single and batch requests share one code path.
     */
    public static void getThumbnailPath(Context context, final int position, final int id, final int type, final int kind, String database) {
        getThumbnailPath(context, new int[]{position}, new int[]{id}, new int[]{type},kind, database);
    }
    /**
     * サムネイル画像を取得
     * @param types Image/Video判定.
     * @param kind MINI_KIND or MICRO_KIND
     */
    public static void getThumbnailPath(Context context, final int [] positions, final int[] ids, final int[] types, final int kind, String database) {
        // Uses the same lazily created executor as getImagePath and getThumbnailBytes.
        if (mDownloadThreadPool == null) {
            mDownloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE,
                    MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDownloadWorkQueue);
        }
        mDownloadThreadPool.execute(new Runnable() {

            @Override
            public void run() {

                // positions sets the batch size, so ids and types must be at least as long.
                int count = positions.length;
                String results[] = new String[count];

                for (int i = 0; i < count; i++) {
                    // Each item hits the cache or creates a thumbnail in turn, so one slow item
                    // delays the whole batch message.
                    String [] thumbInfo = makeThumbnailIntoLocal(context, ids[i], types[i], kind, database);

                    //send
                    StringBuilder sb = new StringBuilder();
                    // A record looks like "position&div.;3&sep.;_id&div.;42&sep.;_data&div.;<b64
                    // path>&sep.;width&div.;96&sep.;height&div.;96&sep.;orientation&div.;0".
                    sb.append("position");
                    sb.append("&div.;");
                    sb.append(positions[i]);
                    sb.append("&sep.;");
                    sb.append("_id");
                    sb.append("&div.;");
                    sb.append(ids[i]);

                    // When no thumbnail could be made, the record carries only position and _id,
                    // which lets the receiver spot failures.
                    if(thumbInfo != null) {
                        sb.append("&sep.;");
                        sb.append("_data");
                        sb.append("&div.;");
                        sb.append(get64Str(thumbInfo[0]));
                        sb.append("&sep.;");
                        sb.append("width");
                        sb.append("&div.;");
                        sb.append(thumbInfo[1]);
                        sb.append("&sep.;");
                        sb.append("height");
                        sb.append("&div.;");
                        sb.append(thumbInfo[2]);
                        sb.append("&sep.;");
                        sb.append("orientation");
                        sb.append("&div.;");
                        sb.append(thumbInfo[3]);

                    }

                    results[i] = sb.toString();
                }

                // The whole batch goes out as one "&arr.;"-joined message once every item is done.
                ThumbNativeCallback(results);
            }
        });
    }


    /**
     * Application-context overload of getThumbnailBytes.
     */
    public static void getThumbnailBytes(int position, int id, int type, int kind, String database) {
        getThumbnailBytes(getApplicationContext(), position, id, type, kind, database);
    }

    /**
     * Loads one thumbnail on the download executor and sends its PNG bytes, base64-encoded, to
     * Unity together with size and orientation.
     */
    public static void getThumbnailBytes(Context context, final int position, final int id, final int type, final int kind, String database) {
        if (mDownloadThreadPool == null) {
            mDownloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE,
                    MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDownloadWorkQueue);
        }
        mDownloadThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                Bitmap bitmap = null;

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;

                // Chooses the source the same way as getThumbnail: loadThumbnail at 200x200 on Q
                // and later, the legacy API with kind before that.
                if(Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT){
                    String imagePath = getUriWithAppendPath(id, type, database);
                    try {
                        Uri imageUri = Uri.parse(imagePath);
                        // Failures, including a null URI for an unsupported type, are swallowed
                        // and leave bitmap null, so no message is sent.
                        bitmap = context.getContentResolver().loadThumbnail(imageUri, new Size(200,200), null);
                    }catch (Exception e) {
                    }
                }else {
                    if(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
                        bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                                context.getContentResolver(),
                                Long.valueOf(id),
                                kind,
                                options);
                    } else {
                        bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                                context.getContentResolver(),
                                Long.valueOf(id),
                                kind,
                                options);
                    }
                }

                // Slots are {base64 PNG, width, height, orientation}, filled only when a bitmap
                // was loaded.
                String [] thumbInfo = new String[4];
                byte[] imgBytes = null;
                if (bitmap != null) {
                    // Dimensions are read before recycle, which would make the bitmap unusable.
                    thumbInfo[1] = String.valueOf(bitmap.getWidth());
                    thumbInfo[2] = String.valueOf(bitmap.getHeight());
                    // An image is given the stored MediaStore orientation. Other types report 0.
                    thumbInfo[3] = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == type ? String.valueOf(getRotationFromMediaStore(context, Uri.parse(getUriWithAppendPath(id, type, database)))) : String.valueOf(0);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    //compress(画像形式,品質,出力先)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                    // The PNG bytes are copied out before the bitmap is recycled and the stream
                    // closed.
                    imgBytes = stream.toByteArray();
                    bitmap.recycle();
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }

                // Nothing is sent when no bitmap was produced, so the receiver gets no reply at
                // all for a failed thumbnail.
                if(imgBytes != null) {
                    thumbInfo[0] = get64Str(imgBytes);

                    StringBuilder sb = new StringBuilder();
                    sb.append("position");
                    sb.append("&div.;");
                    sb.append(position);
                    sb.append("&sep.;");
                    sb.append("_id");
                    sb.append("&div.;");
                    sb.append(id);
                    sb.append("&sep.;");
                    // _thumbdata holds the image itself as base64 PNG, whereas getThumbnailPath
                    // sends a file path under _data.
                    sb.append("_thumbdata");
                    sb.append("&div.;");
                    sb.append(thumbInfo[0]);
                    sb.append("&sep.;");
                    sb.append("width");
                    sb.append("&div.;");
                    sb.append(thumbInfo[1]);
                    sb.append("&sep.;");
                    sb.append("height");
                    sb.append("&div.;");
                    sb.append(thumbInfo[2]);
                    sb.append("&sep.;");
                    sb.append("orientation");
                    sb.append("&div.;");
                    sb.append(thumbInfo[3]);

                    // Each thumbnail is sent as its own message, unlike the batched path-based
                    // variant.
                    ThumbNativeCallback(sb.toString());
                }
            }
        });
    }

    /**
     * サムネイル画像を取得
     * @param position リスト位置.
     * @param type Image/Video判定.
     * @param kind MINI_KIND or MICRO_KIND
     */
    public static String[] getThumbnailPathInternal(Context context, final int position, final int id, final int type, final int kind) {
        // Reads a stored thumbnail's path and size from the legacy thumbnail tables and returns
        // {path, width, height, orientation}. It returns null when no row matches.
        Cursor cursor = null;
        String [] imageInfo = null;
        if(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
            // Video thumbnails are looked up with this class's own query on the video thumbnails
            // table by video_id and kind.
            cursor = queryMiniThumbnail(context.getContentResolver(), id, kind, null);
            if(cursor != null && cursor.getCount() > 0) {
                imageInfo = new String[4];
                //最初のｶｰｿﾙ位置へ
                cursor.moveToFirst();
                // Width and height come from the thumbnail row. DATA is the raw "_data" column
                // holding the thumbnail file path.
                imageInfo[0] = cursor.getString(cursor.getColumnIndexOrThrow(DATA));
                imageInfo[1] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH));
                imageInfo[2] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT));
                imageInfo[3] = String.valueOf(0);
                cursor.close();
            }
        }else {
            // Image thumbnails use the platform's queryMiniThumbnail with the same id and kind.
            cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), id, kind, null);
            if(cursor != null && cursor.getCount() > 0) {
                imageInfo = new String[4];
                //最初のｶｰｿﾙ位置へ
                cursor.moveToFirst();
                imageInfo[0] = cursor.getString(cursor.getColumnIndexOrThrow(DATA));
                imageInfo[1] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH));
                imageInfo[2] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT));
                // Orientation is read from the external images volume for the given id.
                imageInfo[3] = String.valueOf(getRotationFromMediaStore(context, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)));
                cursor.close();
            }
        }

        return imageInfo;
    }

    /**
     * Queries the video thumbnails table for one video and kind, e.g. id 42 and kind 1 give the
     * selection "video_id = 42 AND kind = 1".
     */
    public static final Cursor queryMiniThumbnail(ContentResolver cr, long videoId, int kind, String[] projection) {
        return cr.query(EXTERNAL_CONTENT_URI,
                projection, VIDEO_ID + " = " + videoId + " AND " + KIND + " = " + kind, null, null);
    }

    /**
     * 画像の回転方向を取得する
     *
     * @param context  アプリケーションコンテキスト
     * @param imageUri 画像ファイルの URI
     * @return 画像の回転方向（0, 90, 180, 270）
     */
    @SuppressWarnings("unused")
    public static int getImageRotation(Context context, Uri imageUri) {
        // Reads the EXIF orientation from the file at the URI's path component and converts it to
        // degrees.
        try {
            final ExifInterface exif = new ExifInterface(imageUri.getPath());
            final int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED
            );
            // An undefined EXIF orientation defers to the orientation column stored in MediaStore.
            if (orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                // EXIF 情報から画像の回転方向の取得に失敗した場合は、
                // MediaStore からの取得を試みる。
                return getRotationFromMediaStore(context, imageUri);
            } else {
                return exifToDegrees(orientation);
            }
        } catch (IOException e) {
            // An unreadable file reports 0 degrees instead of propagating the error.
            return 0;
        }
    }


    /**
     * Application-context overload of getFileRotation.
     */
    public static int getFileRotation(String database,int id, String path, int type){
        return getFileRotation(getApplicationContext(),database,id,path,type);
    }

    /**
     * Returns rotation in degrees: images by id from MediaStore's orientation column, every other
     * type from the video metadata of the file at path.
     */
    public static int getFileRotation(Context context,String database,int id, String path, int type){
        int mediaType = type;
        //画像の場合
        if(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == mediaType){
            // "external" picks the external images volume. Any other database value uses the
            // internal one.
            if(database.equals("external")){
            return getRotationFromMediaStore(context, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
            }else{
            return getRotationFromMediaStore(context, ContentUris.withAppendedId(MediaStore.Images.Media.INTERNAL_CONTENT_URI, id));
            }
        } else {
            //動画の場合
            return getRotationFromMediaMetadataRetriever(path);
        }
    }

    /**
     * MediaStore から画像の回転方向を取得する
     *
     * @param context  アプリケーションコンテキスト
     * @param imageUri 画像ファイルの URI
     * @return 画像の回転方向
     */
    public static int getRotationFromMediaStore(Context context, Uri imageUri) {
        // Queries the row at imageUri for its orientation column. A null cursor gives 0.
        final String[] columnNames = new String[]{
                (MediaStore.Images.Media.DATA),
                (MediaStore.Images.Media.ORIENTATION),
        };
        final Cursor cursor = context.getContentResolver().query(
                imageUri, columnNames, null, null, null);
        if (cursor == null) {
            return 0;
        }
        // moveToFirst positions on the single expected row before the column is read.
        cursor.moveToFirst();

        final int orientationColumnIndex =cursor.getColumnIndex(columnNames[1]);
        // MediaStore stores this column in degrees already (0, 90, 180 or 270), so no EXIF
        // conversion is needed.
        final int rotation = cursor.getInt(orientationColumnIndex);
        cursor.close();

        return rotation;
    }


    /**
     * MediaMetadataRetriever から動画の回転方向を取得する
     *
     * @param path 動画のファイルパス
     * @return 動画の回転方向
     */
    @SneakyThrows
    public static int getRotationFromMediaMetadataRetriever(String path) {
        // Reads the rotation tag of a video file. @SneakyThrows lets checked exceptions pass
        // through without a throws clause.
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // If the path cannot be opened, the retriever is released before the exception is
            // rethrown, so its native resources are not kept.
            retriever.setDataSource(path);
        } catch (RuntimeException e) {
            retriever.release();
            throw e;
        }
        Integer rotation = 0;
        try {
            // The tag is text such as "90". A missing tag yields null, Integer.valueOf throws
            // NumberFormatException, and the catch leaves the rotation at 0.
            rotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch(Exception e) {
        }
        // Released on the normal path too, once the value has been read.
        retriever.release();

        return rotation;
    }
    /**
     * Returns true only when the path exists on the local file system and is a directory. A
     * missing path gives false.
     */
    private static boolean isDirectory(String pathName) {
        boolean isDirectory = false;
        File file = new File(pathName);
        if(file != null) {
            if(file.isDirectory()) {
                isDirectory = true;
            }
        }
        return isDirectory;
    }
    /**
     * 画像の回転方向を示す ExifInterface の EXIF_ORIENTATION_* の値を
     * 回転方向の角度（0, 90, 180, 270）に変換する
     *
     * @param orientation 画像の回転方向を示す ExifInterface の EXIF_ORIENTATION_* の値
     * @return 画像の回転方向
     */
    private static int exifToDegrees(int orientation) {
        // Maps the three pure rotation EXIF values to degrees. Every other value, normal and the
        // mirrored or transposed ones included, becomes 0.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }
}
