/*
 * Checks that each class in BRIDGES reports a media item's rotation in degrees, taken from three
 * sources. The first source is the orientation column of a media-store row on the named volume.
 * The second is a video's rotation metadata, registered with Robolectric's shadow
 * MediaMetadataRetriever. The third is the EXIF orientation tag of a JPEG that the jpeg helper
 * writes to a real file. The store rows and video metadata are set up once before the loop and
 * shared by every class.
 */
package jp.co.alneto.android.androidgallerylibrary;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

/** Rotation from the media store, from EXIF, and from the video's metadata. */
@RunWith(RobolectricTestRunner.class)
public class RotationTest extends DeviceTestBase {

    /** A JPEG file, with the given EXIF orientation unless it is null. */
    private Uri jpeg(String name, String exifOrientation) throws Exception {
        File jpeg = file(name);
        // ExifInterface edits an existing JPEG, so the image is written and the stream closed
        // before the tag is set.
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            grid(8, 8, 1, 1).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (exifOrientation != null) {
            ExifInterface exif = new ExifInterface(jpeg.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation);
            // Without saveAttributes the new tag would stay in the ExifInterface object only, and
            // the file would keep no orientation.
            exif.saveAttributes();
        }
        return Uri.fromFile(jpeg);
    }

    @Test
    public void getFileRotationReadsAnImagesRowOnItsVolumeAndAVideosMetadata() throws Exception {
        int external = (int) insert("external", "file", "_data", "/e.jpg", "media_type", 1, "orientation", 90);
        // Each volume keeps its own table, so this row and the external one can share an id; only
        // the volume argument tells 90 from 180.
        int internal = (int) insert("internal", "file", "_data", "/i.jpg", "media_type", 1, "orientation", 180);
        ShadowMediaMetadataRetriever.addMetadata("/v.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "270");
        ShadowMediaMetadataRetriever.addMetadata("/w.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        for (Class<?> bridge : BRIDGES) {
            assertEquals(90, call(bridge, "getFileRotation", "external", external, "/e.jpg", 1));
            assertEquals(180, call(bridge, "getFileRotation", "internal", internal, "/i.jpg", 1));
            // Ids 7 and 8 match no inserted row, yet with media type 3 the expected values follow
            // the path's metadata: 270 from /v.mp4, and 0 from /w.mp4, which has a duration but no
            // rotation key.
            assertEquals(270, call(bridge, "getFileRotation", "external", 7, "/v.mp4", 3));
            assertEquals(0, call(bridge, "getFileRotation", "external", 8, "/w.mp4", 3));
            assertEquals(270, call(bridge, "getRotationFromMediaMetadataRetriever", "/v.mp4"));
            assertEquals(90, call(bridge, "getRotationFromMediaStore", activity, Uri.parse("content://media/external/images/media/" + external)));
        }
    }

    @Test
    public void getImageRotationReadsTheExifOrientationOfAJpeg() throws Exception {
        // EXIF orientation codes 6, 3 and 8 mean rotate 90, 180 and 270 degrees clockwise,
        // matching the file names.
        Uri rotated90 = jpeg("90.jpg", "6");
        Uri rotated180 = jpeg("180.jpg", "3");
        Uri rotated270 = jpeg("270.jpg", "8");
        Uri plain = jpeg("plain.jpg", null);
        for (Class<?> bridge : BRIDGES) {
            assertEquals(90, call(bridge, "getImageRotation", activity, rotated90));
            assertEquals(180, call(bridge, "getImageRotation", activity, rotated180));
            assertEquals(270, call(bridge, "getImageRotation", activity, rotated270));
            assertEquals(0, call(bridge, "getImageRotation", activity, plain));
        }
    }
}
