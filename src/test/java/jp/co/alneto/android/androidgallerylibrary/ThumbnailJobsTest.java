/*
 * Checks how each bridge class produces thumbnails for media-store rows, in five forms: PNG bytes
 * returned directly, Base64 PNG data sent in a ThumbNativeCallback message, cached PNG files under
 * the app's files directory, rows of the legacy thumbnail tables, and a GL texture id. Before each
 * test the external volume gets a 400x300 image with orientation 90 and a 96x72 thumbnail row. It
 * also gets a video with a 120x90 thumbnail row and a second video without one. Every check runs
 * once per class in BRIDGES against that data.
 */
package jp.co.alneto.android.androidgallerylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Thumbnails as PNG bytes, cached files, legacy lookups and a GL texture. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailJobsTest extends DeviceTestBase {

    /**
     * Media-type codes of the files table, as in MediaStore.Files.FileColumns: 1 for an image and
     * 3 for a video.
     */
    private static final int IMAGE = 1;
    private static final int VIDEO = 3;
    private static final int MINI = MediaStore.Images.Thumbnails.MINI_KIND;
    /**
     * Used as an id that none of the rows inserted below is expected to have, so lookups by it
     * find nothing.
     */
    private static final int MISSING = 999;

    private int image, video, videoWithoutThumbnail;
    private String videoThumbnail, imageThumbnail;

    /** A 400x300 image (left half and right half in two colours) and a video with a 120x90 thumbnail row. */
    @Before
    public void fillTheStore() throws Exception {
        // The orientation 90 on this row is what getThumbnailBytes and the legacy lookup report,
        // while getThumbnailPath reports 0 for the same image.
        image = (int) insert("external", "file", "_data", png("a.png", grid(400, 300, 2, 1)), "media_type", IMAGE,
                "mime_type", "image/png", "orientation", 90);
        video = (int) insert("external", "file", "_data", file("v.mp4").getPath(), "media_type", VIDEO, "mime_type", "video/mp4");
        // This video has no row in the video thumbnails table, so no thumbnail can be found for
        // it.
        videoWithoutThumbnail = (int) insert("external", "file", "_data", file("w.mp4").getPath(), "media_type", VIDEO);
        videoThumbnail = png("v.png", grid(120, 90, 1, 1));
        insert("external", "video/thumbnails", "video_id", video, "kind", MINI, "_data", videoThumbnail, "width", 120, "height", 90);
        imageThumbnail = png("a_thumb.png", grid(96, 72, 1, 1));
        insert("external", "images/thumbnails", "image_id", image, "kind", MINI, "_data", imageThumbnail, "width", 96, "height", 72);
    }

    /** The 200x150 thumbnail of the 400x300 image, its halves still in their colours. */
    private static void assertThumbnailOfTheImage(Bitmap thumbnail) {
        // Half the 400x300 source in each direction; width staying above height shows the pixels
        // are not turned by the row's orientation of 90.
        assertEquals(200, thumbnail.getWidth());
        assertEquals(150, thumbnail.getHeight());
        // x=40 and x=160 sit well inside the left and right halves, away from the seam at x=100
        // where scaling may blend the two colours.
        assertEquals(cellColour(0, 0), thumbnail.getPixel(40, 75));
        assertEquals(cellColour(1, 0), thumbnail.getPixel(160, 75));
    }

    @Test
    public void getThumbnailGivesPngBytes() throws Exception {
        for (Class<?> bridge : BRIDGES) {
            byte[] png = (byte[]) call(bridge, "getThumbnail", image, IMAGE, MINI, "external");
            assertThumbnailOfTheImage(BitmapFactory.decodeByteArray(png, 0, png.length));
            // An id with no row gives null rather than an exception.
            assertNull(call(bridge, "getThumbnail", MISSING, IMAGE, MINI, "external"));
        }
    }

    @Test
    public void getThumbnailBytesSendsThePngWithItsSizeAndTheImagesOrientation() throws Exception {
        BlockingQueue<Throwable> uncaught = new LinkedBlockingQueue<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // On a device, an exception that escapes a pool task ends the app.
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> uncaught.add(exception));
        try {
            for (Class<?> bridge : BRIDGES) {
                String gameObject = gameObject(bridge);
                // One task after the other: the items without a thumbnail send nothing before the next.
                call(bridge, "getThumbnailBytes", 3, image, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, MINI, "external");
                call(bridge, "getThumbnailBytes", 4, MISSING, IMAGE, MINI, "external");
                call(bridge, "getThumbnailBytes", 5, image, IMAGE, MINI, "external");
                Map<String, String> record = records(sent(gameObject, "ThumbNativeCallback")).get(0);
                assertEquals("5", record.get("position"));
                assertEquals(String.valueOf(image), record.get("_id"));
                // The PNG travels as Base64 text in the _thumbdata field.
                byte[] png = Base64.decode(record.get("_thumbdata"), Base64.DEFAULT);
                assertThumbnailOfTheImage(BitmapFactory.decodeByteArray(png, 0, png.length));
                assertEquals("200", record.get("width"));
                assertEquals("150", record.get("height"));
                assertEquals("90", record.get("orientation"));
            }
            // Waits up to 200 ms for any exception a worker thread let escape; null means none
            // arrived.
            assertNull(uncaught.poll(200, TimeUnit.MILLISECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void getThumbnailPathWritesThumbnailFilesAndAnswersLaterCallsFromThem() throws Exception {
        // Cached thumbnails are expected at thumbnails/<id>.png in the app's files directory.
        File cached = new File(activity.getFilesDir(), "thumbnails/" + image + ".png");
        for (Class<?> bridge : BRIDGES) {
            String gameObject = gameObject(bridge);
            // The batch form takes parallel arrays of positions, ids and media types and answers
            // in one message whose items are split by "&arr.;".
            call(bridge, "getThumbnailPath", new int[]{0, 1, 2}, new int[]{image, MISSING, video}, new int[]{IMAGE, IMAGE, VIDEO}, MINI);
            String[] items = sent(gameObject, "ThumbNativeCallback").split("&arr\\.;");
            // Fields are separated by "&sep.;" and names from values by "&div.;"; the path is
            // Base64-encoded and the orientation here is 0, not the row's 90.
            assertEquals("position&div.;0&sep.;_id&div.;" + image + "&sep.;_data&div.;" + base64(cached.getPath())
                    + "&sep.;width&div.;200&sep.;height&div.;150&sep.;orientation&div.;0", items[0]);
            assertThumbnailOfTheImage(BitmapFactory.decodeFile(cached.getPath()));
            // An item with no row gets only its position and id.
            assertEquals("position&div.;1&sep.;_id&div.;" + MISSING, items[1]);
            Map<String, String> ofVideo = records(items[2]).get(0);
            assertEquals("120x90", ofVideo.get("width") + "x" + ofVideo.get("height"));

            // The single-item form is answered from the file the batch call cached, with the same
            // path and the same 200x150 size.
            call(bridge, "getThumbnailPath", 3, image, IMAGE, MINI, "external");
            Map<String, String> again = records(sent(gameObject, "ThumbNativeCallback")).get(0);
            assertEquals(base64(cached.getPath()), again.get("_data"));
            assertEquals("200x150", again.get("width") + "x" + again.get("height"));

            call(bridge, "clearThumbnailsFileCache");
            assertFalse(cached.exists());
        }
    }

    @Test
    public void legacyLookupsReadTheThumbnailTables() throws Exception {
        for (Class<?> bridge : BRIDGES) {
            // The legacy lookup gives {path, width, height, orientation} as strings. Path and size
            // come from the thumbnail row; the orientation matches the files row, "0" for the
            // video that has none set and "90" for the image.
            assertArrayEquals(new String[]{videoThumbnail, "120", "90", "0"},
                    (String[]) call(bridge, "getThumbnailPathInternal", activity, 0, video, VIDEO, MINI));
            assertArrayEquals(new String[]{imageThumbnail, "96", "72", "90"},
                    (String[]) call(bridge, "getThumbnailPathInternal", activity, 0, image, IMAGE, MINI));
            // Null when the item has no thumbnail row, or none of the requested kind.
            assertNull(call(bridge, "getThumbnailPathInternal", activity, 0, videoWithoutThumbnail, VIDEO, MINI));
            assertNull(call(bridge, "getThumbnailPathInternal", activity, 0, video, VIDEO, MediaStore.Images.Thumbnails.MICRO_KIND));

            try (Cursor row = (Cursor) call(bridge, "queryMiniThumbnail", activity.getContentResolver(), (long) video, MINI, new String[]{"_data"})) {
                assertTrue(row.moveToFirst());
                assertEquals(videoThumbnail, row.getString(0));
            }

            call(bridge, "makeThumbnail", activity, image, IMAGE, MINI);
            // makeThumbnail leaves no file in the thumbnail cache.
            assertFalse(new File(activity.getFilesDir(), "thumbnails/" + image + ".png").exists());
        }
    }

    @Test
    public void getThumbnailAsTexture2DGivesTheTextureOnlyWhenTheThumbnailExists() throws Exception {
        for (Class<?> bridge : BRIDGES) {
            // The texture id passed in comes back when a thumbnail exists, and -1 when it does
            // not.
            assertEquals(7, call(bridge, "getThumbnailAsTexture2D", 7, image, IMAGE, MINI, 0, 0));
            assertEquals(8, call(bridge, "getThumbnailAsTexture2D", 8, video, VIDEO, MINI, 0, 0));
            assertEquals(-1, call(bridge, "getThumbnailAsTexture2D", 9, videoWithoutThumbnail, VIDEO, MINI, 0, 0));
        }
    }
}
