/*
 * Connects a Unity app to Android's MediaStore and to image files cached in the app's private
 * storage. Query entry points build a SQL selection from media types, MIME types and a folder
 * path, and hand it to AndroidGalleryQueryHandler. Their callbacks serialize the rows and send
 * them to the Unity object AndroidGalleryManager through UnityPlayer.UnitySendMessage, with
 * "&div.;" between key and value, "&sep.;" between fields, "&arr.;" between records, and Base64
 * for paths and names. Thumbnail, full-image and 360-degree tile work runs on one shared executor
 * and reports file paths back the same way. Overloads without a Context take it from
 * UnityPlayer.currentActivity, so Unity must have set that activity first.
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
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

public class AndroidGalleryBridge {

	private static final String TAG = "AndroidGalleryBridge";
	/**
	 * The pool keeps one core thread, and any idle thread above the core is kept for
	 * KEEP_ALIVE_TIME in KEEP_ALIVE_TIME_UNIT, one second.
	 */
	private static final int CORE_POOL_SIZE = 1;
	private static final int MAXIMUM_POOL_SIZE = Runtime.getRuntime().availableProcessors();
	private static final int KEEP_ALIVE_TIME = 1;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	/**
	 * Shared by getImagePath, getTile360ImagePath, cropEachTiles, getThumbnailPath and
	 * getThumbnailBytes, and created by whichever of them runs first while it is still null.
	 */
	private static ThreadPoolExecutor mDownloadThreadPool;
	/**
	 * The queue is unbounded, and a ThreadPoolExecutor only adds threads past the core size when
	 * its queue refuses work. The download pool therefore runs one task at a time in submission
	 * order, and MAXIMUM_POOL_SIZE never comes into play.
	 */
	private static final BlockingQueue<Runnable> mDownloadWorkQueue = new LinkedBlockingQueue<Runnable>();
	private static ThreadPoolExecutor mQueryThreadPool;
	private static final BlockingQueue<Runnable> mQueryWorkQueue = new LinkedBlockingQueue<Runnable>();

	/**
	 * The authority for the media provider
	 */
	public static final String AUTHORITY = "media";

	private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

	public static final Uri EXTERNAL_CONTENT_URI = getContentUri("external");

	public static final String DATA = "_data";

	/**
	 * KIND and VIDEO_ID are column names in the video thumbnail table; queryMiniThumbnail filters
	 * on both.
	 */
	public static final String KIND = "kind";

	public static final String VIDEO_ID = "video_id";

	private final Uri videoSourceUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	private final Uri imageSourceUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	/**
	 * Every overload without a Context argument gets its context here, either this activity or its
	 * application context.
	 */
	public static Activity getCurrentActivity() {
		return UnityPlayer.currentActivity;
	}

	public static Context getApplicationContext() {
		return getCurrentActivity().getApplicationContext();
	}

	public static String getVersion() {
		return getVersionName(getApplicationContext());
	}

	/**
	 * Element 0 joins model, brand and device with the same "&sep.;" used in media records, as
	 * MODEL&sep.;BRAND&sep.;DEVICE. Element 1 is getVersionName, which is "" when the package
	 * lookup fails.
	 */
	public static String[] getDeciceInfo() {
		String[] device_info = new String[2];
		device_info[0] = Build.MODEL + "&sep.;" + Build.BRAND + "&sep.;" + Build.DEVICE;
		device_info[1] = getVersion();
		return device_info;
	}

	/**
	 * Decodes the image at a URI string for native code and flips it top to bottom through the
	 * two-argument getBitmapFromUri. Returns null when opening or decoding fails.
	 */
	public static Bitmap callbackFromC(String uri) {
		Uri fileUri = Uri.parse(uri);
		return getBitmapFromUri(getApplicationContext(), fileUri);
	}

	/**
	 * Returns 0 when the package manager cannot find this app's own package; the exception is only
	 * printed.
	 */
	public static int getVersionCode(Context context) {
		PackageManager pm = context.getPackageManager();
		int versionCode = 0;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Starts from "" so that a failed package lookup yields an empty string rather than null.
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e + "");
		}
		return versionName;
	}

	/**
	 * Fills in the application context and forwards every other argument unchanged.
	 */
	private static Cursor queryInternal(String volume, String[] projection, String selection, String[] selectionArgs, String sortOrder, int offset, int limit) {
		return queryInternal(getApplicationContext(), volume, projection, selection, selectionArgs, sortOrder, offset, limit);
	}

	/**
	 * Calls loadInBackground directly, so the query blocks the calling thread. A SecurityException
	 * from the provider is logged and becomes a null cursor, which the serializing query overload
	 * maps to a null array.
	 */
	private static Cursor queryInternal(Context context, String volume, String[] projection, String selection, String[] selectionArgs, String sortOrder, int offset, int limit) {
		Uri mBaseUri = MediaStore.Files.getContentUri(volume);
		CursorLoader cursorLoader = new CursorLoader(context, mBaseUri, projection, selection, selectionArgs, sortOrder);
		Cursor cursor = null;
		try {
			cursor = cursorLoader.loadInBackground();
		} catch (SecurityException error) {
			Log.e(TAG, "" + error);
		}
		return cursor;
	}

	private static String[] query(String volume, String[] projection, String selection, String[] selectionArgs, String sortOrder, int offset, int limit) {
		return query(getApplicationContext(), volume, projection, selection, selectionArgs, sortOrder, offset, limit);
	}

	/**
	 * Synchronous path: query the Files table of the volume, then serialize the cursor into one
	 * string per row.
	 */
	private static String[] query(Context context, String volume, String[] projection, String selection, String[] selectionArgs, String sortOrder, int offset, int limit) {
		Cursor cursor = queryInternal(context, volume, projection, selection, selectionArgs, sortOrder, offset, limit);
		return query(context, volume, cursor, offset, limit);
	}

	/**
	 * Serializes every row of the cursor into one record string and then closes the cursor. Each
	 * record opens with "_count&div.;N", where N is the cursor's total row count, then lists every
	 * column as key&div.;value joined by "&sep.;" with no trailing separator. A null cursor
	 * returns null, which the Unity callbacks send as an empty string. Reading width or height
	 * needs media_type in the projection, and the image size fallback also needs _id.
	 */
	private static String[] query(Context context, String volume, Cursor cursor, int offset, int limit) {
		if (cursor != null) {
			int columnCount = cursor.getColumnCount();
			// Sized from getCount, so the array has exactly one slot per row the cursor reports.
			String[] mediastores = new String[cursor.getCount()];
			StringBuilder stringBuilderRec;
			int count = 0;
			while (cursor.moveToNext()) {
				stringBuilderRec = new StringBuilder();
				// The total is repeated in every record so the receiver can read it from any
				// single record.
				stringBuilderRec.append(MediaStore.Files.FileColumns._COUNT).append("&div.;").append(cursor.getCount()).append("&sep.;");
				for (int i = 0; i < columnCount; i++) {
					String keys = cursor.getColumnName(i);
					stringBuilderRec.append(keys).append("&div.;");

					// Orientation is always written as 0 here; the real rotation is read
					// separately by getFileRotation or getThumbnailBytes.
					if (keys.equals(MediaStore.Files.FileColumns.ORIENTATION)) {
						stringBuilderRec.append(0);
					} else if (keys.equals(MediaStore.Files.FileColumns.DATE_TAKEN)) {
						// date_taken is stored in milliseconds, while date_added and date_modified
						// are in seconds. Dividing by 1000 puts all three in seconds, e.g.
						// 1234567000 becomes 1234567.
						stringBuilderRec.append(cursor.getLong(i) / 1000);
					} else if (keys.equals(MediaStore.Files.FileColumns.DATE_ADDED) || keys.equals(MediaStore.Files.FileColumns.DATE_MODIFIED)) {
						stringBuilderRec.append(cursor.getLong(i));
					} else if (keys.equals(MediaStore.Files.FileColumns.WIDTH)) {
						String value = cursor.getString(i);
						// getColumnIndex returns -1 when media_type is absent from the projection,
						// so width can only be requested together with media_type.
						int media_type = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
						// Images without a stored size are measured by decoding the bounds only
						if ((value == null || value.equals("0")) && media_type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
							int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
							Uri uri = Uri.parse(getUriWithAppendPath(imageId, media_type, volume));
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							try {
								// The item is opened read-only through the typed content URI from
								// getUriWithAppendPath. If opening throws IOException, the null or
								// "0" from the cursor is written unchanged.
								ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
								BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
								parcelFileDescriptor.close();
								value = String.valueOf(options.outWidth);
							} catch (IOException fe) {

							}
						}
						stringBuilderRec.append(value);
					} else if (keys.equals(MediaStore.Files.FileColumns.HEIGHT)) {
						// Same fallback as for width, reading outHeight instead. The header is
						// decoded a second time because the two columns are handled independently.
						String value = cursor.getString(i);
						int media_type = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
						if ((value == null || value.equals("0")) && media_type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
							int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
							Uri uri = Uri.parse(getUriWithAppendPath(imageId, media_type, volume));
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							try {
								ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
								BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
								parcelFileDescriptor.close();
								value = String.valueOf(options.outHeight);
							} catch (IOException fe) {

							}
						}
						stringBuilderRec.append(value);
					} else if (keys.equals(MediaStore.Files.FileColumns.DATA) || keys.equals(MediaStore.Files.FileColumns.DISPLAY_NAME) || keys.equals(MediaStore.Files.FileColumns.TITLE)) {
						// Base64 output uses only letters, digits, '+', '/', '=' and line breaks,
						// so a path or name containing '&' or ';' cannot be mistaken for a
						// separator. Base64.DEFAULT wraps lines, so each encoded value ends with a
						// newline.
						stringBuilderRec.append(get64Str(cursor.getString(i)));
					} else {
						stringBuilderRec.append(cursor.getString(i));
					}

					if (keys.equals(MediaStore.Files.FileColumns.DATA)) {
						// An extra is_directory field follows the _data field. It is checked
						// against the local filesystem, and a path that does not exist reports
						// false.
						stringBuilderRec.append("&sep.;").append("is_directory").append("&div.;").append(isDirectory(cursor.getString(i)));
					}

					if (i + 1 < columnCount) {
						stringBuilderRec.append("&sep.;");
					}
				}
				mediastores[count] = stringBuilderRec.toString();
				count++;
				// Stops once the array is full, so count never indexes past it.
				if (count >= mediastores.length) {
					break;
				}
			}
			cursor.close();
			return mediastores;
		}
		return null;
	}

	public static void getFilesMaxCount(String volume, String path, int[] media_types) {
		getFilesMaxCount(getCurrentActivity(), volume, path, media_types);
	}

	/**
	 * Counts matching rows asynchronously and returns at once; the count reaches Unity only
	 * through MediaNativeMaxCountCallback. The count is the number of rows the _id-only projection
	 * returns.
	 */
	public static void getFilesMaxCount(final Context context, String volume, String path, int[] media_types) {

		Uri mBaseUri = MediaStore.Files.getContentUri(volume).buildUpon().build();

		String[] projection = {MediaStore.Files.FileColumns._ID};

		StringBuilder mediaTypeSelection = new StringBuilder();
		// Each media type becomes one equality test joined by OR, e.g. {1, 3} gives "media_type=1
		// OR media_type=3". An empty array falls back to images or videos.
		int mediaTypeLength = media_types.length;
		if (mediaTypeLength > 0) {
			for (int i = 0; i < mediaTypeLength; i++) {
				mediaTypeSelection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(media_types[i]);
				if ((i + 1) < mediaTypeLength) {
					mediaTypeSelection.append(" OR ");
				}
			}
		} else {
			mediaTypeSelection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE).append(" OR ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}
		String mediaType = mediaTypeSelection.toString();

		String withFolderFilterSelection = "";
		// A non-empty path keeps only _data values that start with it. Each single quote is
		// doubled so it stays inside the SQL string literal, e.g. "/sdcard/DCIM/" gives
		// "(media_type=1 OR media_type=3) AND (_data like '/sdcard/DCIM/%')". The media-type part
		// is parenthesized so its ORs do not bind with the AND.
		if (path != null && !TextUtils.isEmpty(path)) {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
		} else {
			withFolderFilterSelection = mediaType;
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int count = 0;
				// A count query with an empty result reports 0.
				if (cursor != null) {
					cursor.moveToFirst();
					count = cursor.getCount();
					cursor.close();
				}
				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});
		// Selection args are null because this selection has no placeholders, and no order is
		// given since only the row count is used.
		mImagesHandler.query(context, mBaseUri, projection, withFolderFilterSelection, null, null);
	}

	public static void getFilesMaxCount(String volume, String path, int[] media_types, String[] mime_types) {
		getFilesMaxCount(getCurrentActivity(), volume, path, media_types, mime_types);
	}

	/**
	 * Same as the media-type count above, narrowed further by MIME type.
	 */
	public static void getFilesMaxCount(final Context context, String volume, String path, int[] media_types, String[] mime_types) {

		Uri mBaseUri = MediaStore.Files.getContentUri(volume).buildUpon().build();

		String[] projection = {MediaStore.Files.FileColumns._ID};

		StringBuilder mediaTypeSelection = new StringBuilder();
		int mediaTypeLength = media_types.length;
		if (mediaTypeLength > 0) {
			for (int i = 0; i < mediaTypeLength; i++) {
				mediaTypeSelection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(media_types[i]);
				if ((i + 1) < mediaTypeLength) {
					mediaTypeSelection.append(" OR ");
				}
			}
		} else {
			mediaTypeSelection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE).append(" OR ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}
		String mediaType = mediaTypeSelection.toString();

		StringBuilder mimeTypeSelection = new StringBuilder();
		int mimeTypeLength = mime_types.length;
		// One placeholder is generated per entry, so their count always equals mime_types.length,
		// e.g. {"image/png", "image/gif"} gives "mime_type=? OR mime_type=?".
		if (mimeTypeLength > 0) {
			for (int i = 0; i < mimeTypeLength; i++) {
				mimeTypeSelection.append(MediaStore.Files.FileColumns.MIME_TYPE).append("=?");
				if ((i + 1) < mimeTypeLength) {
					mimeTypeSelection.append(" OR ");
				}
			}
		} else {
			// Each MIME type given is bound as a parameter; with none, the filter defaults to the
			// two PDF types.
			mimeTypeSelection.append(MediaStore.Files.FileColumns.MIME_TYPE).append("=").append("'application/pdf'").append(" OR ").append(MediaStore.Files.FileColumns.MIME_TYPE).append("=").append("'application/x-pdf'");
		}
		String mimeType = mimeTypeSelection.toString();

		String withFolderFilterSelection = "";
		if (path != null && !TextUtils.isEmpty(path)) {
			// Three parenthesized groups are ANDed: media types, MIME types and the folder prefix.
			withFolderFilterSelection = "(" + mediaType + ") AND (" + mimeType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
		} else {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + mimeType + ")";
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int count = 0;
				if (cursor != null) {
					cursor.moveToFirst();
					count = cursor.getCount();
					cursor.close();
				}
				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});
		// mime_types doubles as the selection arguments. When it is empty the selection uses
		// literal PDF types with no placeholders, so the empty array still lines up.
		mImagesHandler.query(context, mBaseUri, projection, withFolderFilterSelection, mime_types, null);
	}

	public static void getFiles(String volume, String path, int[] media_types, String[] projection, String sortOrder, final int offset, final int limit) {
		getFiles(getApplicationContext(), volume, path, media_types, projection, sortOrder, offset, limit);
	}

	/**
	 * Lists one page of matching files asynchronously; the serialized rows reach Unity through
	 * MediaNativeCallback. The projection and sortOrder are passed through unchanged, so every
	 * column the caller names comes back as a field.
	 */
	public static void getFiles(final Context context, final String volume, String path, int[] media_types, String[] projection, String sortOrder, final int offset, final int limit) {

		StringBuilder mediaTypeSelection = new StringBuilder();
		int mediaTypeLength = media_types.length;
		if (mediaTypeLength > 0) {
			for (int i = 0; i < mediaTypeLength; i++) {
				mediaTypeSelection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(media_types[i]);
				if ((i + 1) < mediaTypeLength) {
					mediaTypeSelection.append(" OR ");
				}
			}
		} else {
			mediaTypeSelection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE).append(" OR ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}
		String mediaType = mediaTypeSelection.toString();

		String withFolderFilterSelection = "";
		if (path != null && !TextUtils.isEmpty(path)) {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
		} else {
			withFolderFilterSelection = mediaType;
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				// Serialization runs inside the callback before the joined records are sent,
				// including any bounds decoding for images without a stored size.
				MediaNativeCallback(query(context, volume, cursor, offset, limit));
			}
		});

		// The page is requested through the URI's query string, e.g. offset 40 and limit 20 give
		// "limit=40,20", which in SQLite LIMIT syntax skips 40 rows and returns 20 when the
		// provider applies it. encodedQuery passes the text as is.
		mImagesHandler.query(context, MediaStore.Files.getContentUri(volume).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, withFolderFilterSelection, null, sortOrder);
	}

	public static void getFiles(String volume, String path, int[] media_types, String[] mime_types, String[] projection, String sortOrder, final int offset, final int limit) {
		getFiles(getApplicationContext(), volume, path, media_types, mime_types, projection, sortOrder, offset, limit);
	}

	/**
	 * Paged listing with both media-type and MIME-type filters; mime_types binds the "?"
	 * placeholders as in the MIME-type count.
	 */
	public static void getFiles(final Context context, final String volume, String path, int[] media_types, String[] mime_types, String[] projection, String sortOrder, final int offset, final int limit) {

		StringBuilder mediaTypeSelection = new StringBuilder();
		int mediaTypeLength = media_types.length;
		if (mediaTypeLength > 0) {
			for (int i = 0; i < mediaTypeLength; i++) {
				mediaTypeSelection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(media_types[i]);
				if ((i + 1) < mediaTypeLength) {
					mediaTypeSelection.append(" OR ");
				}
			}
		} else {
			mediaTypeSelection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE).append(" OR ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}
		String mediaType = mediaTypeSelection.toString();

		StringBuilder mimeTypeSelection = new StringBuilder();
		int mimeTypeLength = mime_types.length;
		if (mimeTypeLength > 0) {
			for (int i = 0; i < mimeTypeLength; i++) {
				mimeTypeSelection.append(MediaStore.Files.FileColumns.MIME_TYPE).append("=?");
				if ((i + 1) < mimeTypeLength) {
					mimeTypeSelection.append(" OR ");
				}
			}
		} else {
			mimeTypeSelection.append(MediaStore.Files.FileColumns.MIME_TYPE).append("=").append("'application/pdf'").append(" OR ").append(MediaStore.Files.FileColumns.MIME_TYPE).append("=").append("'application/x-pdf'");
		}
		String mimeType = mimeTypeSelection.toString();

		String withFolderFilterSelection = "";
		if (path != null && !TextUtils.isEmpty(path)) {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + mimeType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
		} else {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + mimeType + ")";
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				MediaNativeCallback(query(context, volume, cursor, offset, limit));
			}
		});

		mImagesHandler.query(context, MediaStore.Files.getContentUri(volume).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, withFolderFilterSelection, mime_types, sortOrder);
	}

	public static void getImageAndVideoFilesMaxCount(String volume, String path) {
		getImageAndVideoFilesMaxCount(getCurrentActivity(), volume, path);
	}

	/**
	 * Counts images and videos, the same selection that getFilesMaxCount builds from an empty
	 * media_types array.
	 */
	public static void getImageAndVideoFilesMaxCount(final Context context, String volume, String path) {

		Uri mBaseUri = MediaStore.Files.getContentUri(volume).buildUpon().build();

		String[] projection = {MediaStore.Files.FileColumns._ID};

		String mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		String withFolderFilterSelection = "";
		if (path != null && !TextUtils.isEmpty(path)) {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
		} else {
			withFolderFilterSelection = mediaType;
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int count = 0;
				if (cursor != null) {
					cursor.moveToFirst();
					count = cursor.getCount();
					cursor.close();
				}
				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});
		mImagesHandler.query(context, mBaseUri, projection, withFolderFilterSelection, null, null);
	}

	public static void getImageAndVideoFiles(String volume, String path, String[] projection, String sortOrder, final int offset, final int limit) {
		getImageAndVideoFiles(getApplicationContext(), volume, path, projection, sortOrder, offset, limit);
	}

	/**
	 * Paged listing of images and videos, equivalent to getFiles with an empty media_types array.
	 */
	public static void getImageAndVideoFiles(final Context context, final String volume, String path, String[] projection, String sortOrder, final int offset, final int limit) {

		String mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		String withFolderFilterSelection = "";
		if (path != null && !TextUtils.isEmpty(path)) {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
		} else {
			withFolderFilterSelection = mediaType;
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				MediaNativeCallback(query(context, volume, cursor, offset, limit));
			}
		});

		mImagesHandler.query(context, MediaStore.Files.getContentUri(volume).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, withFolderFilterSelection, null, sortOrder);
	}

	public static void getImageAndVideoFilesByData(String volume, String path, String[] projection, String sortOrder, final int offset, final int limit) {
		getImageAndVideoFilesByData(getApplicationContext(), volume, path, projection, sortOrder, offset, limit);
	}

	/**
	 * Matches files by the end of their path rather than its start, because the pattern puts %
	 * before the text, e.g. path "b.jpg" matches "/a/b.jpg". Results go to
	 * MediaByDataNativeCallback so that Unity receives these replies apart from ordinary listings.
	 */
	public static void getImageAndVideoFilesByData(final Context context, final String volume, String path, String[] projection, String sortOrder, final int offset, final int limit) {

		String mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		String withFolderFilterSelection = "";
		if (path != null && !TextUtils.isEmpty(path)) {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '%" + path.replace("'", "''") + "')";
		} else {
			withFolderFilterSelection = mediaType;
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				MediaByDataNativeCallback(query(context, volume, cursor, offset, limit));
			}
		});

		mImagesHandler.query(context, MediaStore.Files.getContentUri(volume).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, withFolderFilterSelection, null, sortOrder);
	}

	public static void getImageFilesMaxCount(String volume, String path) {
		getImageFilesMaxCount(getCurrentActivity(), volume, path);
	}

	/**
	 * Unlike the counts above, this asks the provider for "count(*) AS count". That yields a
	 * single row whose first column is the total, read with getInt(0).
	 */
	public static void getImageFilesMaxCount(final Context context, String volume, String path) {

		Uri mBaseUri = MediaStore.Files.getContentUri(volume).buildUpon().build();

		String[] projection = {"count(*) AS count"};

		String mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		String withFolderFilterSelection = "";
		if (path != null && !TextUtils.isEmpty(path)) {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
		} else {
			withFolderFilterSelection = mediaType;
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int count = 0;
				if (cursor != null) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					cursor.close();
				}
				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});
		mImagesHandler.query(context, mBaseUri, projection, withFolderFilterSelection, null, null);
	}

	public static void getImageFiles(String volume, String path, String[] projection, String sortOrder, final int offset, final int limit) {
		getImageFiles(getApplicationContext(), volume, path, projection, sortOrder, offset, limit);
	}

	public static void getImageFiles(final Context context, final String volume, String path, String[] projection, String sortOrder, final int offset, final int limit) {

		String mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		String withFolderFilterSelection = "";
		if (path != null && !TextUtils.isEmpty(path)) {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
		} else {
			withFolderFilterSelection = mediaType;
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				MediaNativeCallback(query(context, volume, cursor, offset, limit));
			}
		});

		mImagesHandler.query(context, MediaStore.Files.getContentUri(volume).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, withFolderFilterSelection, null, sortOrder);
	}

	public static void getVideoFilesMaxCount(String volume, String path) {
		getVideoFilesMaxCount(getCurrentActivity(), volume, path);
	}

	/**
	 * Same count(*) approach as for images, restricted to videos.
	 */
	public static void getVideoFilesMaxCount(final Context context, String volume, String path) {

		Uri mBaseUri = MediaStore.Files.getContentUri(volume).buildUpon().build();

		String[] projection = {"count(*) AS count"};

		String mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		String withFolderFilterSelection = "";
		if (path != null && !TextUtils.isEmpty(path)) {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
		} else {
			withFolderFilterSelection = mediaType;
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int count = 0;
				if (cursor != null) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					cursor.close();
				}
				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});
		mImagesHandler.query(context, mBaseUri, projection, withFolderFilterSelection, null, null);
	}

	public static void getVideoFiles(String volume, String path, String[] projection, String sortOrder, final int offset, final int limit) {
		getVideoFiles(getApplicationContext(), volume, path, projection, sortOrder, offset, limit);
	}

	/**
	 * Paged listing of videos only, serialized and sent like getFiles.
	 */
	public static void getVideoFiles(final Context context, final String volume, String path, String[] projection, String sortOrder, final int offset, final int limit) {

		String mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		String withFolderFilterSelection = "";
		if (path != null && !TextUtils.isEmpty(path)) {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
		} else {
			withFolderFilterSelection = mediaType;
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				MediaNativeCallback(query(context, volume, cursor, offset, limit));
			}
		});

		mImagesHandler.query(context, MediaStore.Files.getContentUri(volume).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, withFolderFilterSelection, null, sortOrder);
	}

	public static void getAudioFilesMaxCount(String volume, String path) {
		getAudioFilesMaxCount(getCurrentActivity(), volume, path);
	}

	/**
	 * Same count(*) approach, restricted to audio.
	 */
	public static void getAudioFilesMaxCount(final Context context, String volume, String path) {

		Uri mBaseUri = MediaStore.Files.getContentUri(volume).buildUpon().build();

		String[] projection = {"count(*) AS count"};

		String mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
		String withFolderFilterSelection = "";
		if (path != null && !TextUtils.isEmpty(path)) {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
		} else {
			withFolderFilterSelection = mediaType;
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int count = 0;
				if (cursor != null) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					cursor.close();
				}
				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});
		mImagesHandler.query(context, mBaseUri, projection, withFolderFilterSelection, null, null);
	}

	public static void getAudioFiles(String volume, String path, String[] projection, String sortOrder, final int offset, final int limit) {
		getAudioFiles(getApplicationContext(), volume, path, projection, sortOrder, offset, limit);
	}

	/**
	 * Paged listing of audio files, serialized and sent like getFiles.
	 */
	public static void getAudioFiles(final Context context, final String volume, String path, String[] projection, String sortOrder, final int offset, final int limit) {

		String mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
		String withFolderFilterSelection = "";
		if (path != null && !TextUtils.isEmpty(path)) {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
		} else {
			withFolderFilterSelection = mediaType;
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				MediaNativeCallback(query(context, volume, cursor, offset, limit));
			}
		});

		mImagesHandler.query(context, MediaStore.Files.getContentUri(volume).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, withFolderFilterSelection, null, sortOrder);
	}

	public static void getPlaylistFilesMaxCount(String volume, String path) {
		getPlaylistFilesMaxCount(getCurrentActivity(), volume, path);
	}

	/**
	 * Same count(*) approach, restricted to playlists.
	 */
	public static void getPlaylistFilesMaxCount(final Context context, String volume, String path) {

		Uri mBaseUri = MediaStore.Files.getContentUri(volume).buildUpon().build();

		String[] projection = {"count(*) AS count"};

		String mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST;
		String withFolderFilterSelection = "";
		if (path != null && !TextUtils.isEmpty(path)) {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
		} else {
			withFolderFilterSelection = mediaType;
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int count = 0;
				if (cursor != null) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					cursor.close();
				}
				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});
		mImagesHandler.query(context, mBaseUri, projection, withFolderFilterSelection, null, null);
	}

	public static void getPlaylistFiles(String volume, String path, String[] projection, String sortOrder, final int offset, final int limit) {
		getPlaylistFiles(getApplicationContext(), volume, path, projection, sortOrder, offset, limit);
	}

	/**
	 * Paged listing of playlist entries, serialized and sent like getFiles.
	 */
	public static void getPlaylistFiles(final Context context, final String volume, String path, String[] projection, String sortOrder, final int offset, final int limit) {

		String mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST;
		String withFolderFilterSelection = "";
		if (path != null && !TextUtils.isEmpty(path)) {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
		} else {
			withFolderFilterSelection = mediaType;
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				MediaNativeCallback(query(context, volume, cursor, offset, limit));
			}
		});

		mImagesHandler.query(context, MediaStore.Files.getContentUri(volume).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, withFolderFilterSelection, null, sortOrder);
	}

	public static void getOtherFilesMaxCount(String volume, String path) {
		getOtherFilesMaxCount(getCurrentActivity(), volume, path);
	}

	/**
	 * Same count(*) approach for rows whose media_type equals MEDIA_TYPE_NONE, which are entries
	 * with no media type.
	 */
	public static void getOtherFilesMaxCount(final Context context, String volume, String path) {

		Uri mBaseUri = MediaStore.Files.getContentUri(volume).buildUpon().build();

		String[] projection = {"count(*) AS count"};

		String mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
		String withFolderFilterSelection = "";
		if (path != null && !TextUtils.isEmpty(path)) {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
		} else {
			withFolderFilterSelection = mediaType;
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int count = 0;
				if (cursor != null) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					cursor.close();
				}
				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});
		mImagesHandler.query(context, mBaseUri, projection, withFolderFilterSelection, null, null);
	}

	public static void getOtherFiles(String volume, String path, String[] projection, String sortOrder, final int offset, final int limit) {
		getOtherFiles(getApplicationContext(), volume, path, projection, sortOrder, offset, limit);
	}

	/**
	 * Paged listing of rows whose media_type is MEDIA_TYPE_NONE.
	 */
	public static void getOtherFiles(final Context context, final String volume, String path, String[] projection, String sortOrder, final int offset, final int limit) {

		String mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
		String withFolderFilterSelection = "";
		if (path != null && !TextUtils.isEmpty(path)) {
			withFolderFilterSelection = "(" + mediaType + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
		} else {
			withFolderFilterSelection = mediaType;
		}

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				MediaNativeCallback(query(context, volume, cursor, offset, limit));
			}
		});

		mImagesHandler.query(context, MediaStore.Files.getContentUri(volume).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, withFolderFilterSelection, null, sortOrder);
	}

	/**
	 * Uses images and videos as the media types.
	 */
	public static void getAllFoldersMaxCount(String volume, String path) {
		getAllFoldersMaxCount(getCurrentActivity(), volume, path, new int[]{MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO});
	}

	public static void getAllFoldersMaxCount(String volume, String path, int[] media_types) {
		getAllFoldersMaxCount(getCurrentActivity(), volume, path, media_types);
	}

	/**
	 * Counts folders rather than files. It fetches _id and parent for every matching file and
	 * counts distinct parent values with getDistinctedHashMap, filtering on media type only.
	 * Example: files in parents 2, 2 and 7 count as 2 folders.
	 */
	public static void getAllFoldersMaxCount(final Context context, String volume, String path, int[] media_types) {

		Uri mBaseUri = MediaStore.Files.getContentUri(volume).buildUpon().build();

		String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.PARENT};

		StringBuilder mediaTypeSelection = new StringBuilder();
		int mediaTypeLength = media_types.length;
		if (mediaTypeLength > 0) {
			for (int i = 0; i < mediaTypeLength; i++) {
				mediaTypeSelection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(media_types[i]);
				if ((i + 1) < mediaTypeLength) {
					mediaTypeSelection.append(" OR ");
				}
			}
		} else {
			mediaTypeSelection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE).append(" OR ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}
		String mediaType = mediaTypeSelection.toString();

		String withFolderFilterSelection = mediaType;

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int count = 0;
				if (cursor != null) {
					count = getDistinctedHashMap(cursor).size();
					cursor.close();
				}
				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});
		mImagesHandler.query(context, mBaseUri, projection, withFolderFilterSelection, null, null);
	}

	public static void getAllFoldersMaxCount(String volume, String path, int[] media_types, String[] mime_types) {
		getAllFoldersMaxCount(getCurrentActivity(), volume, path, media_types, mime_types);
	}

	/**
	 * Folder count with the MIME-type filter added; mime_types binds its placeholders as in the
	 * other MIME-type queries.
	 */
	public static void getAllFoldersMaxCount(final Context context, String volume, String path, int[] media_types, String[] mime_types) {

		Uri mBaseUri = MediaStore.Files.getContentUri(volume).buildUpon().build();

		String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.PARENT};

		StringBuilder mediaTypeSelection = new StringBuilder();
		int mediaTypeLength = media_types.length;
		if (mediaTypeLength > 0) {
			for (int i = 0; i < mediaTypeLength; i++) {
				mediaTypeSelection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(media_types[i]);
				if ((i + 1) < mediaTypeLength) {
					mediaTypeSelection.append(" OR ");
				}
			}
		} else {
			mediaTypeSelection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE).append(" OR ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}
		String mediaType = mediaTypeSelection.toString();

		StringBuilder mimeTypeSelection = new StringBuilder();
		int mimeTypeLength = mime_types.length;
		if (mimeTypeLength > 0) {
			for (int i = 0; i < mimeTypeLength; i++) {
				mimeTypeSelection.append(MediaStore.Files.FileColumns.MIME_TYPE).append("=?");
				if ((i + 1) < mimeTypeLength) {
					mimeTypeSelection.append(" OR ");
				}
			}
		} else {
			mimeTypeSelection.append(MediaStore.Files.FileColumns.MIME_TYPE).append("=").append("'application/pdf'").append(" OR ").append(MediaStore.Files.FileColumns.MIME_TYPE).append("=").append("'application/x-pdf'");
		}
		String mimeType = mimeTypeSelection.toString();

		String withFolderFilterSelection = "(" + mediaType + ") AND (" + mimeType + ")";

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int count = 0;
				if (cursor != null) {
					count = getDistinctedHashMap(cursor).size();
					cursor.close();
				}
				MediaNativeMaxCountCallback(String.valueOf(count));
			}
		});
		mImagesHandler.query(context, mBaseUri, projection, withFolderFilterSelection, mime_types, null);
	}

	/**
	 * Maps each distinct parent value to the _id of the first row with that parent, in cursor
	 * order, e.g. rows (10, parent 2), (11, parent 2), (12, parent 7) give {2=10, 7=12}. Both _id
	 * and parent must be in the projection, or getColumnIndexOrThrow throws. A null or empty
	 * cursor gives an empty map. The cursor is left past its last row and is closed by the
	 * callers.
	 */
	public static HashMap<String, String> getDistinctedHashMap(Cursor cursor) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		if (cursor != null && cursor.moveToFirst()) {
			int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
			int parentColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.PARENT);
			do {
				String id = cursor.getString(idColumn);
				String parentName = cursor.getString(parentColumn);
				if (!hashMap.containsKey(parentName)) {
					// Logs at error level once per first-seen parent.
					Log.e("getDistinctedHashMap", "id:" + id + " parentName:" + parentName);
					hashMap.put(parentName, id);
				}
			} while (cursor.moveToNext());
		}
		return hashMap;
	}

	public static void getAllFolders(String volume, String path, String[] projection, String sortOrder, final int offset, final int limit) {
		getAllFolders(getApplicationContext(), volume, path, projection, sortOrder, offset, limit);
	}

	public static void getAllFolders(String volume, String path, int[] media_types, String[] projection, String sortOrder, final int offset, final int limit) {
		getAllFolders(getApplicationContext(), volume, path, media_types, projection, sortOrder, offset, limit);
	}

	public static void getAllFolders(String volume, String path, int[] mediaTypes, String[] mime_types, String[] projection, String sortOrder, final int offset, final int limit) {
		getAllFolders(getApplicationContext(), volume, path, mediaTypes, mime_types, projection, sortOrder, offset, limit);
	}

	/**
	 * Uses images and videos as the media types.
	 */
	public static void getAllFolders(final Context context, final String volume, String path, String[] projection, String sortOrder, final int offset, final int limit) {

		getAllFolders(context, volume, path, new int[]{MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}, projection, sortOrder, offset, limit);

	}

	/**
	 * Lists folders in two stages. The outer query fetches _id and parent for one page of matching
	 * files, replacing whatever projection the caller passed. The callback then queries each
	 * distinct parent for its first file in sortOrder and describes the folder through that file.
	 * Paging applies to files, so a page of files can yield fewer folders than limit.
	 */
	public static void getAllFolders(final Context context, final String volume, String path, int[] media_types, String[] projection, String sortOrder, final int offset, final int limit) {

		StringBuilder mediaTypeSelection = new StringBuilder();
		int mediaTypeLength = media_types.length;
		if (mediaTypeLength > 0) {
			for (int i = 0; i < mediaTypeLength; i++) {
				mediaTypeSelection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(media_types[i]);
				if ((i + 1) < mediaTypeLength) {
					mediaTypeSelection.append(" OR ");
				}
			}
		} else {
			mediaTypeSelection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE).append(" OR ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}
		String mediaType = mediaTypeSelection.toString();

		String withFolderFilterSelection = mediaType;
		projection = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.PARENT};

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				String[] mediastores = null;
				if (cursor != null) {
					// Inner queries use the plain Files URI of the volume with no limit parameter,
					// and a null folderProjection asks for all columns.
					Uri mBaseUri = MediaStore.Files.getContentUri(volume);

					String[] folderProjection = null;
					HashMap<String, String> hashMap = getDistinctedHashMap(cursor);
					Iterator<String> iter = hashMap.keySet().iterator();
					mediastores = new String[hashMap.size()];

					int count = 0;
					// One entry per parent folder, described by its first file in sort order
					while (iter.hasNext()) {
						// Parent keys are parsed as integers, so the parent column must hold
						// numeric ids; a non-numeric or null key throws NumberFormatException
						// inside the callback.
						String parentSelection = "parent=" + Integer.valueOf(iter.next());

						// Appending " LIMIT 1" to the order clause makes the inner query return at
						// most one row, the folder's first file in sortOrder. Its selection tests
						// only parent, and each folder costs one blocking query on the callback's
						// thread.
						CursorLoader cursorLoader = new CursorLoader(context, mBaseUri, folderProjection, parentSelection, null, sortOrder + " LIMIT 1");
						Cursor innerCursor = null;
						try {
							// A refused load is swallowed, and that folder's slot then stays null.
							innerCursor = cursorLoader.loadInBackground();
						} catch (SecurityException error) {

						}
						if (innerCursor != null) {
							if (innerCursor.moveToFirst()) {

								String id = innerCursor.getString(innerCursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
								String data = innerCursor.getString(innerCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
								String _data = innerCursor.getString(innerCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
								int media_type = innerCursor.getInt(innerCursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));

								String[] splits = data.split("/");
								// The second-to-last path segment is the folder's own name, e.g.
								// "/storage/emulated/0/DCIM/Camera/a.jpg" gives "Camera".
								String folderName = splits[splits.length - 2];

								StringBuilder stringBuilderRec = new StringBuilder();
								stringBuilderRec.append(MediaStore.Files.FileColumns._ID).append("&div.;").append(innerCursor.getString(innerCursor.getColumnIndex(MediaStore.Files.FileColumns._ID))).append("&sep.;");
								// With LIMIT 1 the inner cursor holds at most one row, so _count
								// here is 1 rather than the number of files in the folder.
								stringBuilderRec.append(MediaStore.Files.FileColumns._COUNT).append("&div.;").append(innerCursor.getCount()).append("&sep.;");
								stringBuilderRec.append(MediaStore.Files.FileColumns.DATA).append("&div.;").append(get64Str(_data)).append("&sep.;");
								// media_type is written as MEDIA_TYPE_NONE so the receiver can
								// tell folder records from file records. The _id and _data fields
								// still belong to the folder's first file.
								stringBuilderRec.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("&div.;").append(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE).append("&sep.;");
								stringBuilderRec.append(MediaStore.Files.FileColumns.DISPLAY_NAME).append("&div.;").append(get64Str(folderName)).append("&sep.;");
								stringBuilderRec.append(MediaStore.Files.FileColumns.TITLE).append("&div.;").append(get64Str(folderName)).append("&sep.;");
								// is_directory is evaluated on the file's path, not the folder's.
								stringBuilderRec.append("is_directory").append("&div.;").append(isDirectory(_data));

								mediastores[count] = stringBuilderRec.toString();
							}
							innerCursor.close();
						}

						// count advances for every parent even when no record was built, so each
						// slot matches one map key. A skipped folder leaves a null entry, which
						// MediaNativeCallback appends as the text "null".
						count++;
					}
				}
				// mediastores is null only when the outer cursor is null, and MediaNativeCallback
				// then sends an empty string.
				MediaNativeCallback(mediastores);
			}
		});

		mImagesHandler.query(context, MediaStore.Files.getContentUri(volume).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, withFolderFilterSelection, null, sortOrder);
	}

	/**
	 * Folder listing with the MIME-type filter on the outer query only. The inner per-folder query
	 * tests parent alone, so the first file shown for a folder may have any media or MIME type.
	 */
	public static void getAllFolders(final Context context, final String volume, String path, int[] media_types, String[] mime_types, String[] projection, String sortOrder, final int offset, final int limit) {

		StringBuilder mediaTypeSelection = new StringBuilder();
		int mediaTypeLength = media_types.length;
		if (mediaTypeLength > 0) {
			for (int i = 0; i < mediaTypeLength; i++) {
				mediaTypeSelection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(media_types[i]);
				if ((i + 1) < mediaTypeLength) {
					mediaTypeSelection.append(" OR ");
				}
			}
		} else {
			mediaTypeSelection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE).append(" OR ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}
		String mediaType = mediaTypeSelection.toString();

		StringBuilder mimeTypeSelection = new StringBuilder();
		int mimeTypeLength = mime_types.length;
		if (mimeTypeLength > 0) {
			for (int i = 0; i < mimeTypeLength; i++) {
				mimeTypeSelection.append(MediaStore.Files.FileColumns.MIME_TYPE).append("=?");
				if ((i + 1) < mimeTypeLength) {
					mimeTypeSelection.append(" OR ");
				}
			}
		} else {
			mimeTypeSelection.append(MediaStore.Files.FileColumns.MIME_TYPE).append("=").append("'application/pdf'").append(" OR ").append(MediaStore.Files.FileColumns.MIME_TYPE).append("=").append("'application/x-pdf'");
		}
		String mimeType = mimeTypeSelection.toString();

		String withFolderFilterSelection = "(" + mediaType + ") AND (" + mimeType + ")";

		projection = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.PARENT};

		final AndroidGalleryQueryHandler mImagesHandler = new AndroidGalleryQueryHandler(context.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				String[] mediastores = null;
				if (cursor != null) {
					Uri mBaseUri = MediaStore.Files.getContentUri(volume);

					String[] folderProjection = null;
					HashMap<String, String> hashMap = getDistinctedHashMap(cursor);
					Iterator<String> iter = hashMap.keySet().iterator();
					mediastores = new String[hashMap.size()];

					int count = 0;
					while (iter.hasNext()) {
						String parentSelection = "parent=" + Integer.valueOf(iter.next());

						CursorLoader cursorLoader = new CursorLoader(context, mBaseUri, folderProjection, parentSelection, null, sortOrder + " LIMIT 1");
						Cursor innerCursor = null;
						try {
							innerCursor = cursorLoader.loadInBackground();
						} catch (SecurityException error) {

						}
						if (innerCursor != null) {
							if (innerCursor.moveToFirst()) {

								String id = innerCursor.getString(innerCursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
								String data = innerCursor.getString(innerCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
								String _data = innerCursor.getString(innerCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
								int media_type = innerCursor.getInt(innerCursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));

								String[] splits = data.split("/");
								String folderName = splits[splits.length - 2];

								StringBuilder stringBuilderRec = new StringBuilder();
								stringBuilderRec.append(MediaStore.Files.FileColumns._ID).append("&div.;").append(innerCursor.getString(innerCursor.getColumnIndex(MediaStore.Files.FileColumns._ID))).append("&sep.;");
								stringBuilderRec.append(MediaStore.Files.FileColumns._COUNT).append("&div.;").append(innerCursor.getCount()).append("&sep.;");
								stringBuilderRec.append(MediaStore.Files.FileColumns.DATA).append("&div.;").append(get64Str(_data)).append("&sep.;");
								stringBuilderRec.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("&div.;").append(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE).append("&sep.;");
								stringBuilderRec.append(MediaStore.Files.FileColumns.DISPLAY_NAME).append("&div.;").append(get64Str(folderName)).append("&sep.;");
								stringBuilderRec.append(MediaStore.Files.FileColumns.TITLE).append("&div.;").append(get64Str(folderName)).append("&sep.;");
								stringBuilderRec.append("is_directory").append("&div.;").append(isDirectory(_data));

								mediastores[count] = stringBuilderRec.toString();
							}
							innerCursor.close();
						}

						count++;
					}
				}
				MediaNativeCallback(mediastores);
			}
		});

		mImagesHandler.query(context, MediaStore.Files.getContentUri(volume).buildUpon().encodedQuery("limit=" + offset + "," + limit).build(), projection, withFolderFilterSelection, mime_types, sortOrder);
	}

	/**
	 * Encodes the string's bytes in the platform default charset, which is UTF-8 on Android, and
	 * returns the Base64 text; null stays null. The fallback branch returns the raw text
	 * unencoded.
	 */
	public static String get64Str(String text) {

		String rst = text;
		if (rst == null) {
			rst = null;
		} else {
			byte[] byteData = Base64.encode(text.getBytes(), Base64.DEFAULT);
			if (byteData != null) {
				try {
					rst = new String(byteData, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					rst = text;
				}
			}
		}
		return rst;
	}

	/**
	 * Byte-array variant used for PNG thumbnail data. It returns null, not raw data, if the
	 * encoded bytes cannot be turned into a string.
	 */
	public static String get64Str(byte[] byteData) {

		String rst;

		byte[] base64Data = Base64.encode(byteData, Base64.DEFAULT);
		if (base64Data == null) {
			rst = null;
		} else {
			try {
				rst = new String(base64Data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				rst = null;
			}
		}
		return rst;
	}

	/**
	 * Sends the count as text to the method of the same name on the Unity object
	 * AndroidGalleryManager; UnitySendMessage carries exactly one string argument.
	 */
	public static void MediaNativeMaxCountCallback(String maxCount) {
		Log.e("MediaNativeMax", maxCount);
		UnityPlayer.UnitySendMessage("AndroidGalleryManager", "MediaNativeMaxCountCallback", maxCount);
	}

	/**
	 * Joins records with "&arr.;" and no trailing separator, e.g. {"a", "b"} becomes "a&arr.;b". A
	 * null array sends "", and a null element appears as the text "null".
	 */
	public static void MediaNativeCallback(String[] mediastores) {
		StringBuilder stringBuilder = new StringBuilder();
		if (mediastores != null) {
			int mediastores_length = mediastores.length;
			for (int i = 0; i < mediastores_length; i++) {
				stringBuilder.append(mediastores[i]);
				if (i + 1 < mediastores_length) {
					stringBuilder.append("&arr.;");
				}
			}
		}
		Log.e("MediaNative", "" + (mediastores != null ? mediastores.length : 0));
		UnityPlayer.UnitySendMessage("AndroidGalleryManager", "MediaNativeCallback", stringBuilder.toString());
	}

	/**
	 * Same joining as MediaNativeCallback, delivered to a separate Unity method and not logged.
	 */
	public static void MediaByDataNativeCallback(String[] mediastores) {
		StringBuilder stringBuilder = new StringBuilder();
		if (mediastores != null) {
			int mediastores_length = mediastores.length;
			for (int i = 0; i < mediastores_length; i++) {
				stringBuilder.append(mediastores[i]);
				if (i + 1 < mediastores_length) {
					stringBuilder.append("&arr.;");
				}
			}
		}
		UnityPlayer.UnitySendMessage("AndroidGalleryManager", "MediaByDataNativeCallback", stringBuilder.toString());
	}

	/**
	 * path is the Base64 text from get64Str, or "" when the copy could not be made.
	 */
	public static void ImageNativeCallback(String path) {
		UnityPlayer.UnitySendMessage("AndroidGalleryManager", "ImageNativeCallback", path);
	}

	/**
	 * Used both by tile creation and by cropping; the argument is a Base64 folder path.
	 */
	public static void Tile360ImageNativeCallback(String path) {
		UnityPlayer.UnitySendMessage("AndroidGalleryManager", "Tile360ImageNativeCallback", path);
	}

	/**
	 * Batch form carrying one record per requested position, joined with "&arr.;".
	 */
	public static void ThumbNativeCallback(String[] thumbnails) {
		StringBuilder stringBuilder = new StringBuilder();
		if (thumbnails != null) {
			int thumbnails_length = thumbnails.length;
			for (int i = 0; i < thumbnails_length; i++) {
				stringBuilder.append(thumbnails[i]);
				if (i + 1 < thumbnails_length) {
					stringBuilder.append("&arr.;");
				}
			}
		}
		UnityPlayer.UnitySendMessage("AndroidGalleryManager", "ThumbNativeCallback", stringBuilder.toString());
	}

	/**
	 * Single-record form sent to the same Unity method; getThumbnailBytes calls it once per
	 * finished thumbnail.
	 */
	public static void ThumbNativeCallback(String thumbnail) {
		UnityPlayer.UnitySendMessage("AndroidGalleryManager", "ThumbNativeCallback", thumbnail);
	}

	public static byte[] getThumbnail(int imageId, int media_type, int kind, String volume) {
		return getThumbnail(getApplicationContext(), imageId, media_type, kind, volume);
	}

	/**
	 * Returns PNG bytes of a thumbnail, or null when none can be made. On API 29 and later,
	 * ContentResolver.loadThumbnail is asked for 200x200 from the item's typed URI and kind is
	 * ignored; earlier releases use the legacy Thumbnails API, with kind choosing the size. Any
	 * exception in the newer path, including one raised by a media type that getUriWithAppendPath
	 * maps to null, leaves the result null.
	 */
	public static byte[] getThumbnail(Context context, int imageId, int media_type, int kind, String volume) {

		Bitmap thumb = null;
		byte[] bytes = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		if (android.os.Build.VERSION_CODES.Q <= android.os.Build.VERSION.SDK_INT) {
			try {
				Uri uri = Uri.parse(getUriWithAppendPath(imageId, media_type, volume));
				thumb = context.getContentResolver().loadThumbnail(uri, new Size(200, 200), null);
			} catch (Exception e) {
			}
		} else {
			if (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == media_type) {
				thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), Long.valueOf(imageId), kind, options);
			} else {
				thumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Long.valueOf(imageId), kind, options);
			}
		}
		if (thumb != null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 does not change the output.
			thumb.compress(Bitmap.CompressFormat.PNG, 100, os);
			bytes = os.toByteArray();
			// The bitmap is recycled once its bytes are copied, so only the byte array leaves this
			// method.
			thumb.recycle();
			thumb = null;
			try {
				os.close();
				os = null;
			} catch (IOException e) {
			}
		}
		return bytes;
	}

	/**
	 * Builds the typed content URI of an item as text, e.g. image 42 on volume "external" gives
	 * the external images table URI with "/42" appended. Only the exact string
	 * MediaStore.VOLUME_EXTERNAL selects the external table; any other volume name goes to the
	 * internal one. Returns null for media types other than image, video and audio.
	 */
	public static String getUriWithAppendPath(int imageId, int media_type, String volume) {
		Uri uri = null;
		if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == media_type) {
			if (volume.equals(MediaStore.VOLUME_EXTERNAL)) {
				uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
			} else {
				uri = Uri.withAppendedPath(MediaStore.Images.Media.INTERNAL_CONTENT_URI, String.valueOf(imageId));
			}

			if (android.os.Build.VERSION_CODES.Q <= android.os.Build.VERSION.SDK_INT) {
				// On API 29 and later the URI is marked to include pending items, so media still
				// being written can be opened too.
				uri = MediaStore.setIncludePending(uri);
			}

			return uri.toString();
		} else if (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == media_type) {
			if (volume.equals(MediaStore.VOLUME_EXTERNAL)) {
				uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
			} else {
				uri = Uri.withAppendedPath(MediaStore.Video.Media.INTERNAL_CONTENT_URI, String.valueOf(imageId));
			}

			if (android.os.Build.VERSION_CODES.Q <= android.os.Build.VERSION.SDK_INT) {
				uri = MediaStore.setIncludePending(uri);
			}

			return uri.toString();
		} else if (MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO == media_type) {
			if (volume.equals(MediaStore.VOLUME_EXTERNAL)) {
				uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
			} else {
				uri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, String.valueOf(imageId));
			}

			if (android.os.Build.VERSION_CODES.Q <= android.os.Build.VERSION.SDK_INT) {
				uri = MediaStore.setIncludePending(uri);
			}

			return uri.toString();
		}
		return null;
	}

	/**
	 * Requests a legacy thumbnail and recycles it at once. The bitmap is never returned, so only
	 * whatever effect the getThumbnail call itself has remains.
	 */
	public static void makeThumbnail(Context context, int imageId, int media_type, int kind) {
		Bitmap thumb = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		if (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == media_type) {
			thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), Long.valueOf(imageId), kind, options);
		} else {
			thumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Long.valueOf(imageId), kind, options);
		}
		if (thumb != null) {
			thumb.recycle();
			thumb = null;
		}
	}

	/**
	 * Returns {path, width, height, "0"} for a PNG thumbnail cached as
	 * <filesDir>/thumbnails/<id>.png, creating it on first request, or null when no bitmap is
	 * obtained. The cache key is the id alone, so volume and media type do not separate cache
	 * entries. clearThumbnailsFileCache empties this folder.
	 */
	public static String[] makeThumbnailIntoLocal(Context context, int id, int type, int size, String volume) {
		File mediaFile = getOutputMediaFile(context, id, "thumbnails");

		String[] rst = null;
		boolean isExists = false;
		isExists = mediaFile.exists();
		// A cached thumbnail reports the size read from its file's header.
		if (isExists) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mediaFile.getAbsolutePath(), bounds);
			rst = new String[4];
			rst[0] = mediaFile.getAbsolutePath();
			rst[1] = "" + bounds.outWidth;
			rst[2] = "" + bounds.outHeight;
			// Thumbnails always report orientation 0 from this method.
			rst[3] = "0";
			try {
				Thread.sleep(10);
			} catch (Exception e) {

			}
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;

			Bitmap bitmap = null;
			if (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
				// API 29 and later ask loadThumbnail for 200x200 and ignore size; older releases
				// pass size to the legacy API as the thumbnail kind.
				if (android.os.Build.VERSION_CODES.Q <= android.os.Build.VERSION.SDK_INT) {
					Uri uri = null;
					if (volume.equals(MediaStore.VOLUME_EXTERNAL)) {
						uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else {
						uri = Uri.withAppendedPath(MediaStore.Video.Media.INTERNAL_CONTENT_URI, String.valueOf(id));
					}
					try {
						bitmap = context.getContentResolver().loadThumbnail(uri, new Size(200, 200), null);
					} catch (Exception e) {
					}
				} else {
					bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), Long.valueOf(id), size, options);
				}
			} else {
				if (android.os.Build.VERSION_CODES.Q <= android.os.Build.VERSION.SDK_INT) {
					Uri uri = null;
					if (volume.equals(MediaStore.VOLUME_EXTERNAL)) {
						uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else {
						uri = Uri.withAppendedPath(MediaStore.Images.Media.INTERNAL_CONTENT_URI, String.valueOf(id));
					}
					try {
						bitmap = context.getContentResolver().loadThumbnail(uri, new Size(200, 200), null);
					} catch (Exception e) {
					}
				} else {
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Long.valueOf(id), size, options);
				}
			}

			if (bitmap != null) {
				rst = new String[4];
				// Width and height come from the in-memory bitmap, the same image that was just
				// written to the file.
				rst[0] = storeImage(context, bitmap, mediaFile, Bitmap.CompressFormat.PNG);
				rst[1] = "" + bitmap.getWidth();
				rst[2] = "" + bitmap.getHeight();
				rst[3] = "0";
				bitmap.recycle();
				bitmap = null;
			}
		}

		return rst;
	}

	/**
	 * Copies a full image into <filesDir>/images/<id>.png and returns {path, width, height, "0"},
	 * or null when decoding fails. A cached copy echoes the width and height the caller passed,
	 * unmeasured, while a fresh copy reports the decoded bitmap's size. clearImagesFileCache
	 * empties this folder.
	 */
	public static String[] makeImageIntoLocal(final Context context, int id, String mimeType, int width, int height, String volume) {
		File mediaFile = getOutputMediaFile(context, id, "images");

		String[] rst = null;
		if (mediaFile.exists()) {
			rst = new String[4];
			rst[0] = mediaFile.getAbsolutePath();
			rst[1] = "" + width;
			rst[2] = "" + height;
			rst[3] = "0";
		} else {
			Uri imageUri = null;
			if (volume.equals(MediaStore.VOLUME_EXTERNAL)) {
				imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			} else {
				imageUri = Uri.withAppendedPath(MediaStore.Images.Media.INTERNAL_CONTENT_URI, String.valueOf(id));
			}

			// shouldReverse false keeps rows in decoded order, unlike the flipped bitmap that
			// callbackFromC returns.
			Bitmap bitmap = getBitmapFromUri(context, imageUri, false);
			if (bitmap != null) {
				Bitmap.CompressFormat format;
				// GIF and PNG sources are stored as lossless PNG; every other type becomes JPEG at
				// quality 100.
				if ("image/gif".equals(mimeType) || "image/png".equals(mimeType)) {
					format = Bitmap.CompressFormat.PNG;
				} else {
					format = Bitmap.CompressFormat.JPEG;
				}
				rst = new String[4];
				rst[0] = storeImage(context, bitmap, mediaFile, format);
				rst[1] = "" + bitmap.getWidth();
				rst[2] = "" + bitmap.getHeight();
				rst[3] = "0";
				bitmap.recycle();
				bitmap = null;
			}
		}
		return rst;
	}

	/**
	 * The 360 image is cut into 16 columns by 8 rows, 128 tiles in all.
	 */
	private static final int TILE_IMAGE_HORIZONTAL_COUNT = 16;
	private static final int TILE_IMAGE_VERTICAL_COUNT = 8;

	/**
	 * Cuts an image into 128 tiles stored as <filesDir>/tile360_<id>/M<b>T<n>.png, with block b
	 * from 1 to 8 and tile n from 1 to 16, and returns {folder, imageWidth, imageHeight, "0"}.
	 * Tile size comes from the caller's dimensions by integer division, so leftover pixels at the
	 * right and bottom are not covered: width 4100 gives 256-pixel columns covering 4096. Existing
	 * tiles are skipped, so a later call with another overlap keeps the old tiles. Any exception
	 * ends the work silently.
	 */
	public static String[] makeTile360ImageIntoLocal(final Context context, int id, String mimeType, int imageWidth, int imageHeight, String volume, int overlap) {
		Uri imageUri = null;
		if (volume.equals(MediaStore.VOLUME_EXTERNAL)) {
			imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		} else {
			imageUri = Uri.withAppendedPath(MediaStore.Images.Media.INTERNAL_CONTENT_URI, String.valueOf(id));
		}

		String[] positionNameArray = new String[]{"M1T", "M2T", "M3T", "M4T", "M5T", "M6T", "M7T", "M8T"};
		String tilefolder = "tile360_" + id;

		int imageWidthTile = imageWidth / TILE_IMAGE_HORIZONTAL_COUNT;
		int imageHeightTile = imageHeight / TILE_IMAGE_VERTICAL_COUNT;
		try {
			InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
			// A region decoder reads only the requested rectangle on each call, and this one
			// decoder serves all 128 tiles.
			BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(inputStream, true);
			// Each of the 8 blocks (two rows of four) holds a 4x4 grid of tiles; tiles are widened by overlap toward their neighbours
			for (int i = 0; i < positionNameArray.length; i++) {
				for (int j = 0; j < TILE_IMAGE_HORIZONTAL_COUNT; j++) {
					String positionName = positionNameArray[i];
					File mediaFile = null;
					mediaFile = getOutputMediaFile(context, tilefolder, positionName + (j + 1));
					if (!mediaFile.exists()) {
						// Blocks 0 to 3 lie side by side in the lower half of the image and blocks
						// 4 to 7 in the upper half. Within a block, j % 4 is the column and j / 4
						// the row counted from the block's bottom. Example: i = 0, j = 0 is the
						// image's bottom-left tile, spanning tile column 0 and tile row 7; i = 5,
						// j = 15 is tile column 7, tile row 0.
						int left = ((i % 4) * 4 + (j % 4)) * imageWidthTile;
						int top = ((1 - i / 4) * 4 + (3 - j / 4)) * imageHeightTile;
						int right = ((i % 4) * 4 + (j % 4) + 1) * imageWidthTile;
						int bottom = ((1 - i / 4) * 4 + (4 - j / 4)) * imageHeightTile;

						// Vertically, bottom-row tiles (lower blocks with j < 4) grow upward only,
						// top-row tiles (upper blocks with j > 11) grow downward only, and all
						// others grow both ways. With overlap 2 and 256-pixel tiles, tile i = 0, j
						// = 0 becomes left 0, top 1790, right 258, bottom 2048.
						if (i < 4 && j < 4) {
							top -= overlap;
						} else if (3 < i && 11 < j) {
							bottom += overlap;
						} else {
							top -= overlap;
							bottom += overlap;
						}
						// Horizontally, the image's first column (i % 4 == 0 and j % 4 == 0) grows
						// right only and its last column (i % 4 == 3 and j % 4 == 3) grows left
						// only, so the outer edges stay at the image border.
						if (i % 4 == 0 && j % 4 == 0) {
							right += overlap;
						} else if (i % 4 == 3 && j % 4 == 3) {
							left -= overlap;
						} else {
							left -= overlap;
							right += overlap;
						}

						Rect r = new Rect(left, top, right, bottom);
						Bitmap bitmap = bitmapRegionDecoder.decodeRegion(r, null);
						if (bitmap != null) {
							Bitmap.CompressFormat format;
							if ("image/gif".equals(mimeType) || "image/png".equals(mimeType)) {
								format = Bitmap.CompressFormat.PNG;
							} else {
								format = Bitmap.CompressFormat.JPEG;
							}
							// Tiles follow the same PNG-or-JPEG rule as makeImageIntoLocal, while
							// every file name ends in .png.
							storeImage(context, bitmap, mediaFile, format);
							bitmap.recycle();
							bitmap = null;
						}
					}
				}
			}
			bitmapRegionDecoder.recycle();
			bitmapRegionDecoder = null;
			inputStream.close();
		} catch (Exception e) {

		}
		// The folder path is returned whether or not every tile was written.
		return new String[]{(new File(context.getFilesDir() + "/" + tilefolder)).getAbsolutePath(), "" + imageWidth, "" + imageHeight, "0"};
	}

	/**
	 * Reads every tile in <filesDir>/tile360_<id>, trims the overlap pixels from the sides
	 * makeTile360ImageIntoLocal extended, and writes each result under the same name in
	 * <filesDir>/tile360_<id>_ai. overlap must equal the value used when the tiles were made, or
	 * the trimmed edges will not line up. Missing tiles are skipped, existing outputs are
	 * overwritten, and the returned size fields are "0".
	 */
	public static String[] cropTile360Image(final Context context, int id, String mimeType, int overlap) {
		String[] positionNameArray = new String[]{"M1T", "M2T", "M3T", "M4T", "M5T", "M6T", "M7T", "M8T"};
		String tilefolder = "tile360_" + id;
		String outputfolder = "tile360_" + id + "_ai";
		try {
			for (int i = 0; i < positionNameArray.length; i++) {
				for (int j = 0; j < TILE_IMAGE_HORIZONTAL_COUNT; j++) {
					String positionName = positionNameArray[i];
					File mediaFileForTile = getOutputMediaFile(context, tilefolder, positionName + (j + 1));
					if (mediaFileForTile.exists()) {
						InputStream inputStream = new FileInputStream(mediaFileForTile);
						BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(inputStream, true);
						// Bounds come from the stored tile itself, whatever tile size was used.
						// Example: a 258x258 tile with i = 0, j = 0 and overlap 2 is cut to left
						// 0, top 2, right 256, bottom 258, a 256x256 region.
						int imageWidthTile = bitmapRegionDecoder.getWidth();
						int imageHeightTile = bitmapRegionDecoder.getHeight();

						int left = 0;
						int top = 0;
						int right = imageWidthTile;
						int bottom = imageHeightTile;

						// Strip the overlap added in makeTile360ImageIntoLocal
						if (i < 4 && j < 4) {
							top += overlap;
						} else if (3 < i && 11 < j) {
							bottom -= overlap;
						} else {
							top += overlap;
							bottom -= overlap;
						}
						if (i % 4 == 0 && j % 4 == 0) {
							right -= overlap;
						} else if (i % 4 == 3 && j % 4 == 3) {
							left += overlap;
						} else {
							left += overlap;
							right -= overlap;
						}
						Rect rect = new Rect(left, top, right, bottom);
						Bitmap bitmap = bitmapRegionDecoder.decodeRegion(rect, null);
						File mediaFile = getOutputMediaFile(context, outputfolder, positionNameArray[i] + (j + 1));
						if (bitmap != null) {
							Bitmap.CompressFormat format;
							if ("image/gif".equals(mimeType) || "image/png".equals(mimeType)) {
								format = Bitmap.CompressFormat.PNG;
							} else {
								format = Bitmap.CompressFormat.JPEG;
							}
							storeImage(context, bitmap, mediaFile, format);
							bitmap.recycle();
							bitmap = null;
						}
						bitmapRegionDecoder.recycle();
						bitmapRegionDecoder = null;
						inputStream.close();
					}
				}
			}
		} catch (Exception e) {
		}

		return new String[]{(new File(context.getFilesDir() + "/" + outputfolder)).getAbsolutePath(), "0", "0", "0"};
	}

	/**
	 * Compresses at quality 100 into mediaFile and returns its absolute path. A null file returns
	 * null, while write errors are only logged and the path is returned anyway.
	 */
	private static String storeImage(Context context, Bitmap image, File mediaFile, Bitmap.CompressFormat format) {

		if (mediaFile == null) {
			Log.d(TAG, "Error creating media file, check storage permissions: ");
			return null;
		}

		try {
			FileOutputStream fos = new FileOutputStream(mediaFile);

			image.compress(format, 100, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			Log.d(TAG, "File not found: " + e.getMessage());
		} catch (IOException e) {
			Log.d(TAG, "Error accessing file: " + e.getMessage());
		}
		return mediaFile.getAbsolutePath();
	}

	/**
	 * Decoding through this overload flips the image vertically.
	 */
	private static Bitmap getBitmapFromUri(Context context, Uri fileUri) {
		return getBitmapFromUri(context, fileUri, true);
	}

	/**
	 * When shouldReverse is true, the decoded bitmap is flipped vertically. The options object built
	 * here is not passed to the decoder.
	 */
	private static Bitmap getBitmapFromUri(Context context, Uri fileUri, boolean shouldReverse) {
		// Logs every decode together with its URI and flip flag.
		Log.w("getBitmapFromUri", "uri:" + fileUri.toString() + " shouldReverse:" + shouldReverse);
		// Both SDK branches run the same steps: open a stream from the resolver, decode it
		// buffered, close it, then flip if asked.
		if (Build.VERSION_CODES.Q <= android.os.Build.VERSION.SDK_INT) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = false;
				InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
				// decodeStream returns null for data it cannot decode. With shouldReverse that
				// null reaches reverseImage, whose exception is caught below, so either way the
				// method returns null.
				Bitmap bitmapOut = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}

				if (shouldReverse) {
					return reverseImage(bitmapOut, 1, -1);
				} else {
					return bitmapOut;
				}
			} catch (Exception e) {
				Log.e("getBitmapFromUri", "" + e.toString());
				return null;
			}
		} else {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = false;
				InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
				Bitmap bitmapOut = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
				if (shouldReverse) {
					return reverseImage(bitmapOut, 1, -1);
				} else {
					return bitmapOut;
				}
			} catch (Exception e) {
				Log.e("getBitmapFromUri", "" + e.toString());
				return null;
			}
		}
	}

	/**
	 * Decodes the whole image, then copies rectangle r out of it with createBitmap and recycles
	 * the full bitmap. r must lie inside the decoded image, or createBitmap throws and the method
	 * returns null.
	 */
	private static Bitmap getBitmapFromUri(Context context, Uri fileUri, boolean shouldReverse, Rect r) {
		if (Build.VERSION_CODES.Q <= android.os.Build.VERSION.SDK_INT) {
			try {
				InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = false;
				Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
				Bitmap bitmapOut = Bitmap.createBitmap(bitmap, r.left, r.top, r.right - r.left, r.bottom - r.top);
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				if (shouldReverse) {
					return reverseImage(bitmapOut, 1, -1);
				} else {
					return bitmapOut;
				}
			} catch (Exception e) {
				Log.e("getBitmapFromUri", "" + e.toString());
				return null;
			}
		} else {
			try {
				InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = false;
				Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
				Bitmap bitmapOut = Bitmap.createBitmap(bitmap, r.left, r.top, r.right - r.left, r.bottom - r.top);
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				if (shouldReverse) {
					return reverseImage(bitmapOut, 1, -1);
				} else {
					return bitmapOut;
				}
			} catch (Exception e) {
				Log.e("getBitmapFromUri", "" + e.toString());
				return null;
			}
		}
	}

	/**
	 * preScale with x = 1 and y = -1 mirrors rows top to bottom, and createBitmap applies that
	 * matrix with filtering on. The input bitmap is recycled, so callers must use only the
	 * returned one.
	 */
	private static Bitmap reverseImage(Bitmap image, int x, int y) {
		Bitmap bitmapOut = null;
		Matrix matrixReverse = new Matrix();
		matrixReverse.preScale(x, y);
		bitmapOut = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrixReverse, true);
		image.recycle();
		image = null;
		return bitmapOut;
	}

	/**
	 * Returns the path <filesDir>/<folder>/<id>.png and creates the folder if needed, e.g. id 42
	 * in "thumbnails" gives <filesDir>/thumbnails/42.png. Returns null when the folder cannot be
	 * created; the file itself is not created.
	 */
	private static File getOutputMediaFile(Context context, int id, String folder) {
		File mediaStorageDir = new File(context.getFilesDir() + "/" + folder);
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}
		String fileName = id + ".png";
		return new File(mediaStorageDir.getPath() + File.separator + fileName);
	}

	/**
	 * Named variant used for tiles, e.g. folder "tile360_42" and name "M3T7" give
	 * <filesDir>/tile360_42/M3T7.png.
	 */
	private static File getOutputMediaFile(Context context, String folder, String name) {
		File mediaStorageDir = new File(context.getFilesDir() + "/" + folder);
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}
		String fileName = name + ".png";
		return new File(mediaStorageDir.getPath() + File.separator + fileName);
	}

	public static void clearThumbnailsFileCache() {
		clearFilesCache(getApplicationContext(), "thumbnails");
	}

	public static void clearImagesFileCache() {
		clearFilesCache(getApplicationContext(), "images");
	}

	/**
	 * Deletes the entries directly inside <filesDir>/<typeName> and keeps the folder itself;
	 * File.delete does not remove a non-empty subfolder. Tile folders sit beside these folders, so
	 * neither clear method touches them.
	 */
	public static void clearFilesCache(Context context, String typeName) {
		String path = context.getFilesDir() + "/" + typeName;
		File folder = new File(path);
		if (folder.isDirectory()) {
			String[] children = folder.list();
			for (int i = 0; i < children.length; i++) {
				new File(folder, children[i]).delete();
			}
		}
	}

	public static int getThumbnailAsTexture2D(int textureId, int imageId, int media_type, int kind, int maxWidth, int maxHeight) {
		return getThumbnailAsTexture2D(getApplicationContext(), textureId, imageId, media_type, kind, maxWidth, maxHeight);
	}

	/**
	 * Uploads a legacy thumbnail into an existing GL texture and returns textureId, or -1 when no
	 * thumbnail exists. GLES calls act on the context current on the calling thread, so this must
	 * run on the thread that owns Unity's GL context. Only mip level 0 is filled, with
	 * nearest-neighbour filtering, and the legacy Thumbnails API is used on every API level.
	 */
	public static int getThumbnailAsTexture2D(Context context, int textureId, int imageId, int media_type, int kind, int maxWidth, int maxHeight) {
		Bitmap thumb = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		if (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == media_type) {
			thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), Long.valueOf(imageId), kind, options);
		} else {
			thumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Long.valueOf(imageId), kind, options);
		}
		if (thumb != null) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, thumb, 0);
			thumb.recycle();
			thumb = null;

			return textureId;
		} else {
			Log.e(TAG, "textureId:-1");
			return -1;
		}
	}

	public static Uri getContentUri(String volumeName) {
		return Uri.parse(CONTENT_AUTHORITY_SLASH + volumeName + "/video/thumbnails");
	}


	public static void getImagePath(int id, String mimeType, int width, int height, String volume) {
		getImagePath(getApplicationContext(), id, mimeType, width, height, volume);
	}

	/**
	 * Queues makeImageIntoLocal on the download pool and reports through ImageNativeCallback with
	 * the Base64 local path, or "" when the image could not be decoded.
	 */
	public static void getImagePath(final Context context, final int id, final String mimeType, final int width, final int height, final String volume) {

		if (mDownloadThreadPool == null) {
			mDownloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDownloadWorkQueue);
		}
		mDownloadThreadPool.execute(new Runnable() {

			@Override
			public void run() {

				StringBuilder stringBuilder = new StringBuilder();

				String[] thumbnails = makeImageIntoLocal(context, id, mimeType, width, height, volume);
				stringBuilder.append(MediaStore.Files.FileColumns._ID).append("&div.;").append(id);
				// Only the path reaches Unity; the width and height in the result are not sent.
				String imagePath = thumbnails == null ? "" : get64Str(thumbnails[0]);
				ImageNativeCallback(imagePath);
			}
		});
	}

	public static void getTile360ImagePath(int id, String mimeType, int width, int height, String volume) {
		getTile360ImagePath(getApplicationContext(), id, mimeType, width, height, volume);
	}

	public static void getTile360ImagePath(int id, String mimeType, int width, int height, String volume, int overlap) {
		getTile360ImagePath(getApplicationContext(), id, mimeType, width, height, volume, overlap);
	}

	public static void getTile360ImagePath(final Context context, final int id, final String mimeType, final int width, final int height, final String volume) {
		getTile360ImagePath(context, id, mimeType, width, height, volume, 0);
	}

	/**
	 * Queues tile creation. makeTile360ImageIntoLocal always returns its folder, so the callback
	 * receives the Base64 folder path even when tiling stopped early.
	 */
	public static void getTile360ImagePath(final Context context, final int id, final String mimeType, final int width, final int height, final String volume, final int overlap) {

		if (mDownloadThreadPool == null) {
			mDownloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDownloadWorkQueue);
		}
		mDownloadThreadPool.execute(new Runnable() {

			@Override
			public void run() {

				String[] thumbnails = makeTile360ImageIntoLocal(context, id, mimeType, width, height, volume, overlap);
				StringBuilder stringBuilder = new StringBuilder();

				stringBuilder.append(MediaStore.Files.FileColumns._ID).append("&div.;").append(id);
				String imagePath = thumbnails == null ? "" : get64Str(thumbnails[0]);
				Tile360ImageNativeCallback(imagePath);
			}
		});
	}

	public static void cropEachTiles(int id, String mimeType, int overlap) {
		cropEachTiles(getApplicationContext(), id, mimeType, overlap);
	}

	/**
	 * Queues cropTile360Image. The download pool runs one task at a time in queue order, so a crop
	 * queued after getTile360ImagePath for the same id starts only after those tiles are written.
	 */
	public static void cropEachTiles(final Context context, final int id, final String mimeType, final int overlap) {

		if (mDownloadThreadPool == null) {
			mDownloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDownloadWorkQueue);
		}
		mDownloadThreadPool.execute(new Runnable() {

			@Override
			public void run() {

				String[] thumbnails = cropTile360Image(context, id, mimeType, overlap);
				StringBuilder stringBuilder = new StringBuilder();

				stringBuilder.append(MediaStore.Files.FileColumns._ID).append("&div.;").append(id);
				String thumbnail = thumbnails == null ? "" : get64Str(thumbnails[0]);
				Tile360ImageNativeCallback(thumbnail);
			}
		});
	}

	/**
	 * Overloads without a volume use MediaStore.VOLUME_EXTERNAL.
	 */
	public static void getThumbnailPath(int position, int id, int type, int kind) {
		getThumbnailPath(getApplicationContext(), position, id, type, kind, MediaStore.VOLUME_EXTERNAL);
	}

	public static void getThumbnailPath(int position, int id, int type, int kind, String volume) {
		getThumbnailPath(getApplicationContext(), position, id, type, kind, volume);
	}

	public static void getThumbnailPath(int[] positions, int[] ids, int[] types, int kind) {
		getThumbnailPath(getApplicationContext(), positions, ids, types, kind, MediaStore.VOLUME_EXTERNAL);
	}

	public static void getThumbnailPath(int[] positions, int[] ids, int[] types, int kind, String volume) {
		getThumbnailPath(getApplicationContext(), positions, ids, types, kind, volume);
	}

	/**
	 * Wraps one item in one-element arrays so single and batch requests share the batch code.
	 */
	public static void getThumbnailPath(final Context context, final int position, final int id, final int type, final int kind, final String volume) {
		getThumbnailPath(context, new int[]{position}, new int[]{id}, new int[]{type}, kind, volume);
	}

	/**
	 * Makes thumbnails for the parallel arrays positions, ids and types on the download pool and
	 * sends all records in one ThumbNativeCallback. The length of positions sets the count, so ids
	 * and types must be at least as long. Each record is position and _id, followed by the Base64
	 * path, width, height and orientation when a thumbnail was made, e.g.
	 * "position&div.;3&sep.;_id&div.;42&sep.;_data&div.;<Base64
	 * path>&sep.;width&div.;200&sep.;height&div.;150&sep.;orientation&div.;0".
	 */
	public static void getThumbnailPath(final Context context, final int[] positions, final int[] ids, final int[] types, final int kind, final String volume) {

		if (mDownloadThreadPool == null) {
			mDownloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDownloadWorkQueue);
		}
		mDownloadThreadPool.execute(new Runnable() {

			@Override
			public void run() {

				int size = positions.length;
				String[] thumbnails = new String[size];
				for (int i = 0; i < size; i++) {
					String[] thumbnail = makeThumbnailIntoLocal(context, ids[i], types[i], kind, volume);
					StringBuilder stringBuilderRec = new StringBuilder();
					stringBuilderRec.append("position").append("&div.;").append(positions[i]).append("&sep.;");
					stringBuilderRec.append(MediaStore.Images.Media._ID).append("&div.;").append(ids[i]);
					if (thumbnail != null) {
						stringBuilderRec.append("&sep.;");
						stringBuilderRec.append(MediaStore.Images.Media.DATA).append("&div.;").append(get64Str(thumbnail[0]));
						stringBuilderRec.append("&sep.;");
						stringBuilderRec.append(MediaStore.Images.Media.WIDTH).append("&div.;").append(thumbnail[1]);
						stringBuilderRec.append("&sep.;");
						stringBuilderRec.append(MediaStore.Images.Media.HEIGHT).append("&div.;").append(thumbnail[2]);
						stringBuilderRec.append("&sep.;");
						stringBuilderRec.append(MediaStore.Images.Media.ORIENTATION).append("&div.;").append(thumbnail[3]);
					}
					thumbnails[i] = stringBuilderRec.toString();
				}
				ThumbNativeCallback(thumbnails);
			}
		});
	}

	public static void getThumbnailBytes(int position, int id, int type, int kind, String volume) {
		getThumbnailBytes(getApplicationContext(), position, id, type, kind, volume);
	}

	/**
	 * Sends a thumbnail's PNG bytes inline instead of a file path. The record carries position,
	 * _id, the Base64 PNG under "_thumbdata", width, height and orientation. Nothing is sent when
	 * no thumbnail is obtained, so Unity gets no reply for that position.
	 */
	public static void getThumbnailBytes(final Context context, final int position, final int id, final int type, final int kind, final String volume) {

		if (mDownloadThreadPool == null) {
			mDownloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDownloadWorkQueue);
		}
		mDownloadThreadPool.execute(new Runnable() {

			@Override
			public void run() {

				Bitmap thumb = null;
				byte[] bytes = null;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = true;
				// Same source rule as getThumbnail: loadThumbnail at 200x200 on API 29 and later,
				// and the legacy API with kind before that.
				if (android.os.Build.VERSION_CODES.Q <= android.os.Build.VERSION.SDK_INT) {
					try {
						Uri uri = Uri.parse(getUriWithAppendPath(id, type, volume));
						thumb = context.getContentResolver().loadThumbnail(uri, new Size(200, 200), null);
					} catch (Exception e) {
					}
				} else {
					if (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
						thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), Long.valueOf(id), kind, options);
					} else {
						thumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Long.valueOf(id), kind, options);
					}
				}
				String[] thumbnail = null;
				if (thumb != null) {
					thumbnail = new String[4];
					thumbnail[1] = "" + thumb.getWidth();
					thumbnail[2] = "" + thumb.getHeight();
					thumbnail[3] = "0";
					// Only images read a rotation, from the MediaStore orientation column; videos
					// report 0.
					if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == type) {
						thumbnail[3] = String.valueOf(getRotationFromMediaStore(context, Uri.parse(getUriWithAppendPath(id, type, volume))));
					}

					ByteArrayOutputStream os = new ByteArrayOutputStream();
					thumb.compress(Bitmap.CompressFormat.PNG, 100, os);
					bytes = os.toByteArray();
					thumb.recycle();
					thumb = null;
					try {
						os.close();
						os = null;
					} catch (IOException e) {
					}
				}

				// bytes is set only inside the thumb != null branch, so thumbnail is always
				// allocated here.
				if (bytes != null) {

					thumbnail[0] = get64Str(bytes);

					StringBuilder stringBuilderRec = new StringBuilder();
					stringBuilderRec.append("position").append("&div.;").append(position).append("&sep.;");
					stringBuilderRec.append(MediaStore.Images.Media._ID).append("&div.;").append(id);
					stringBuilderRec.append("&sep.;");
					stringBuilderRec.append("_thumbdata").append("&div.;").append(thumbnail[0]);
					stringBuilderRec.append("&sep.;");
					stringBuilderRec.append(MediaStore.Images.Media.WIDTH).append("&div.;").append(thumbnail[1]);
					stringBuilderRec.append("&sep.;");
					stringBuilderRec.append(MediaStore.Images.Media.HEIGHT).append("&div.;").append(thumbnail[2]);
					stringBuilderRec.append("&sep.;");
					stringBuilderRec.append(MediaStore.Images.Media.ORIENTATION).append("&div.;").append(thumbnail[3]);

					ThumbNativeCallback(stringBuilderRec.toString());
				}
			}
		});
	}

	/**
	 * Reads an existing legacy thumbnail row instead of making one and returns {path, width,
	 * height, orientation}, or null when no row exists. Videos use queryMiniThumbnail on the video
	 * thumbnail table, and images use MediaStore.Images.Thumbnails.queryMiniThumbnail.
	 */
	public static String[] getThumbnailPathInternal(Context context, final int position, final int id, int type, int kind) {
		String[] thumbnail = null;
		Cursor thumbnailsCursor = null;
		if (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
			thumbnailsCursor = queryMiniThumbnail(context.getContentResolver(), id, kind, null);
			if (thumbnailsCursor != null && thumbnailsCursor.getCount() > 0) {
				thumbnail = new String[4];
				thumbnailsCursor.moveToFirst();
				thumbnail[0] = thumbnailsCursor.getString(thumbnailsCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
				thumbnail[1] = thumbnailsCursor.getString(thumbnailsCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.WIDTH));
				thumbnail[2] = thumbnailsCursor.getString(thumbnailsCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.HEIGHT));
				thumbnail[3] = "0";

				thumbnailsCursor.close();
				thumbnailsCursor = null;
			}
		} else {
			thumbnailsCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), id, kind, null);
			if (thumbnailsCursor != null && thumbnailsCursor.getCount() > 0) {
				thumbnail = new String[4];
				thumbnailsCursor.moveToFirst();
				thumbnail[0] = thumbnailsCursor.getString(thumbnailsCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
				thumbnail[1] = thumbnailsCursor.getString(thumbnailsCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.WIDTH));
				thumbnail[2] = thumbnailsCursor.getString(thumbnailsCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.HEIGHT));
				// Image orientation always comes from the external images table, whatever volume
				// the id belongs to.
				thumbnail[3] = String.valueOf(getRotationFromMediaStore(context, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)));

				thumbnailsCursor.close();
				thumbnailsCursor = null;
			}
		}

		return thumbnail;
	}

	/**
	 * Builds the selection by concatenating the numbers, e.g. id 7 and kind 1 give "video_id = 7
	 * AND kind = 1"; a null projection returns all columns.
	 */
	public static final Cursor queryMiniThumbnail(ContentResolver cr, long video_id, int kind, String[] projection) {

		return cr.query(EXTERNAL_CONTENT_URI, projection, VIDEO_ID + " = " + video_id + " AND " + KIND + " = " + kind, null, null);
	}

	/**
	 * Reads the EXIF orientation from the file named by photoUri.getPath(), so the URI's path must
	 * be a readable file path. Without an orientation tag it falls back to the MediaStore
	 * orientation column for the same URI, and an IOException leaves 0.
	 */
	public static int getImageRotation(Context context, Uri photoUri) {

		int rotationDegrees = 0;

		try {
			ExifInterface exif = new ExifInterface(photoUri.getPath());
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			if (exifOrientation == ExifInterface.ORIENTATION_UNDEFINED) {

				rotationDegrees = getRotationFromMediaStore(context, photoUri);
			} else {
				rotationDegrees = exifToDegrees(exifOrientation);
			}
		} catch (IOException e) {

		}

		return rotationDegrees;
	}

	public static int getFileRotation(String volume, int id, String path, int type) {
		return getFileRotation(getApplicationContext(), volume, id, path, type);
	}

	/**
	 * Images take rotation from the MediaStore orientation column of the chosen volume. Every
	 * other type reads the rotation metadata of the file at path through MediaMetadataRetriever.
	 */
	public static int getFileRotation(Context context, String volume, int id, String path, int type) {

		int rotationDegrees = 0;

		if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == type) {
			if (volume.equals(MediaStore.VOLUME_EXTERNAL)) {
				rotationDegrees = getRotationFromMediaStore(context, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
			} else {
				rotationDegrees = getRotationFromMediaStore(context, ContentUris.withAppendedId(MediaStore.Images.Media.INTERNAL_CONTENT_URI, id));
			}
		} else {
			rotationDegrees = getRotationFromMediaMetadataRetriever(path);
		}
		return rotationDegrees;
	}

	/**
	 * Returns the orientation column of the first row for photoUri, or 0 when the query yields no
	 * cursor.
	 */
	public static int getRotationFromMediaStore(Context context, Uri photoUri) {

		int rotationDegrees = 0;

		String[] columns = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
		Cursor cursor = context.getContentResolver().query(photoUri, columns, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();

			int orientationColumnIndex = cursor.getColumnIndex(columns[1]);
			rotationDegrees = cursor.getInt(orientationColumnIndex);
			cursor.close();
			cursor = null;
		}

		return rotationDegrees;
	}

	@SneakyThrows
	public static int getRotationFromMediaMetadataRetriever(String path) {
		int rotationDegrees = 0;

		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		try {
			mediaMetadataRetriever.setDataSource(path);
		} catch (RuntimeException e) {
			mediaMetadataRetriever.release();
			throw e;
		}
		try {
			// extractMetadata returns null when the key is absent; Integer.valueOf then throws,
			// and the catch turns that into 0.
			rotationDegrees = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
		} catch (Exception e) {

		}
		mediaMetadataRetriever.release();
		mediaMetadataRetriever = null;

		return rotationDegrees;
	}

	/**
	 * Checks the local filesystem, so a path that does not exist gives false.
	 */
	private static boolean isDirectory(String _data) {
		File file = new File(_data);
		return file.isDirectory();
	}

	/**
	 * Maps the three pure rotations to degrees; normal, undefined and mirrored orientations all
	 * give 0.
	 */
	private static int exifToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		} else {
			return 0;
		}
	}
}
