/*
 * Checks how the image jobs of both bridge classes handle one 64x32 PNG of 16 by 8 cells, each 4x4
 * pixels and coloured cellColour(column, row). The jobs copy it whole into app storage, cut it
 * into one-cell tiles with and without overlap, crop the overlap off again and return a bitmap
 * flipped top to bottom. fillTheStore writes the PNG once and inserts two rows for that same file,
 * one with a PNG and one with a JPEG MIME type, so a test can tell which one decides the output
 * format. assertCells maps tile pixels back to the cells they must come from.
 */
package jp.co.alneto.android.androidgallerylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;

/** Full images copied into app storage, 360 tiles, the native loader's bitmap. */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest extends DeviceTestBase {

    private static final String TILE = "Tile360ImageNativeCallback";

    private String source;
    /**
     * Row ids are kept as int so they box to Integer, the only wrapper that call matches to an int
     * parameter.
     */
    private int png, jpeg;

    /** A 64x32 image of 16 by 8 cells of 4x4 pixels, each cell in its own colour. */
    @Before
    public void fillTheStore() throws Exception {
        // Each cell is 64/16 = 4 pixels wide and 32/8 = 4 high, so image pixel (x, y) lies in cell
        // (x/4, y/4).
        source = png("pano.png", grid(64, 32, 16, 8));
        png = (int) insert("external", "file", "_data", source, "media_type", 1, "mime_type", "image/png");
        // The same file as the PNG row; only the MIME type differs.
        jpeg = (int) insert("external", "file", "_data", source, "media_type", 1, "mime_type", "image/jpeg");
    }

    private File filesDir(String path) {
        return new File(activity.getFilesDir(), path);
    }

    /** The tile holds the cell in its own colour at each given (x, y, column, row). */
    private static void assertCells(File tile, int width, int height, int... xyColumnRow) {
        Bitmap bitmap = BitmapFactory.decodeFile(tile.getPath());
        assertEquals(tile.getName(), width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
        // Each check takes four ints: the tile pixel's x and y, then the column and row of the
        // cell whose colour it must hold.
        for (int i = 0; i < xyColumnRow.length; i += 4) {
            assertEquals(tile.getName(), cellColour(xyColumnRow[i + 2], xyColumnRow[i + 3]), bitmap.getPixel(xyColumnRow[i], xyColumnRow[i + 1]));
        }
    }

    @Test
    public void getImagePathCopiesTheWholeImageIntoAppStorage() throws Exception {
        File copy = filesDir("images/" + png + ".png");
        for (Class<?> bridge : BRIDGES) {
            String gameObject = gameObject(bridge);
            call(bridge, "getImagePath", png, "image/png", 64, 32, "external");
            // The message text is the Base64 of the copy's path.
            assertEquals(base64(copy.getPath()), sent(gameObject, "ImageNativeCallback"));
            // Corners and one inner pixel: (63, 31) lies in cell (15, 7), and (21, 9) in (21/4,
            // 9/4) = (5, 2).
            assertCells(copy, 64, 32, 0, 0, 0, 0, 63, 31, 15, 7, 21, 9, 5, 2);

            call(bridge, "getImagePath", jpeg, "image/jpeg", 64, 32, "external");
            sent(gameObject, "ImageNativeCallback");
            byte[] start = new byte[2];
            try (FileInputStream in = new FileInputStream(filesDir("images/" + jpeg + ".png"))) {
                in.read(start);
            }
            // The copy's name ends in .png, yet its first bytes are the JPEG start-of-image
            // marker, so the output format follows the row's MIME type.
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, start);

            call(bridge, "clearImagesFileCache");
            // The copy is gone after clearing, so the next class in the loop has to make it again.
            assertFalse(copy.exists());
        }
    }

    @Test
    public void getImagePathAnswersFromTheCopyAndSendsNothingForAnUnknownId() throws Exception {
        AndroidGalleryBridge.getImagePath(png, "image/png", 64, 32, "external");
        String path = sent(BRIDGE, "ImageNativeCallback");
        // With the source deleted, both classes must still answer with the first path, so the
        // answer comes from the copy.
        new File(source).delete();
        assertEquals(path, both("ImageNativeCallback", "getImagePath", png, "image/png", 64, 32, "external"));
        // An id with no row still brings a message, with empty text.
        assertEquals("", both("ImageNativeCallback", "getImagePath", 999, "image/png", 64, 32, "external"));
    }

    @Test
    public void getTile360ImagePathCutsSixteenColumnsByEightRows() throws Exception {
        AndroidGalleryBridge.getTile360ImagePath(png, "image/png", 64, 32, "external");
        File folder = filesDir("tile360_" + png);
        assertEquals(base64(folder.getPath()), sent(BRIDGE, TILE));
        // One 4x4 tile per cell: 16 x 8 = 128, in 8 blocks of 16.
        assertEquals(128, folder.list().length);
        // Blocks M1 to M4 run left to right over the lower half, M5 to M8 over the upper half;
        // within a block, tiles T1 to T16 run left to right from its bottom row up.
        assertCells(new File(folder, "M1T1.png"), 4, 4, 0, 0, 0, 7, 3, 3, 0, 7);
        assertCells(new File(folder, "M1T4.png"), 4, 4, 0, 0, 3, 7);
        assertCells(new File(folder, "M1T13.png"), 4, 4, 0, 0, 0, 4);
        assertCells(new File(folder, "M4T4.png"), 4, 4, 0, 0, 15, 7);
        assertCells(new File(folder, "M5T1.png"), 4, 4, 0, 0, 0, 3);
        // M7 covers columns 8 to 11 of the upper half; T6 is the second tile of the second row
        // from the bottom, so column 9, row 3 - 1 = 2.
        assertCells(new File(folder, "M7T6.png"), 4, 4, 0, 0, 9, 2);
        assertCells(new File(folder, "M8T16.png"), 4, 4, 0, 0, 15, 0, 3, 3, 15, 0);
    }

    @Test
    public void overlapWidensTilesTowardsTheirNeighboursOnlyAndCropEachTilesCutsItOff() throws Exception {
        AndroidGalleryBridge.getTile360ImagePath(png, "image/png", 64, 32, "external", 1);
        File folder = filesDir("tile360_" + png);
        assertEquals(base64(folder.getPath()), sent(BRIDGE, TILE));
        // The bottom-left corner grows up and right only; an inner tile grows on all four sides.
        assertCells(new File(folder, "M1T1.png"), 5, 5, 0, 4, 0, 7, 4, 0, 1, 6);
        // M1T6 is cell (1, 6) widened one pixel on each side to image columns 3..8 and rows
        // 23..28: its (0, 0) is image (3, 23) in cell (0, 5), and (5, 5) is (8, 28) in cell (2,
        // 7).
        assertCells(new File(folder, "M1T6.png"), 6, 6, 0, 0, 0, 5, 1, 1, 1, 6, 5, 5, 2, 7);
        // The top-right corner grows left and down only: its pixel (0, 4) is image (59, 4), which
        // lies in cell (14, 1).
        assertCells(new File(folder, "M8T16.png"), 5, 5, 0, 4, 14, 1, 4, 0, 15, 0);

        // Counted before cropping, so any file the crop leaves open shows up as a difference
        // afterwards.
        int open = openFiles();
        AndroidGalleryBridge.cropEachTiles(png, "image/png", 1);
        // Cropped tiles go to a folder of their own, the tile folder's name with _ai added.
        File cropped = filesDir("tile360_" + png + "_ai");
        assertEquals(base64(cropped.getPath()), sent(BRIDGE, TILE));
        assertEquals("files left open by cropping", open, openFiles());
        assertEquals(128, cropped.list().length);
        assertCells(new File(cropped, "M1T1.png"), 4, 4, 0, 0, 0, 7, 3, 3, 0, 7);
        assertCells(new File(cropped, "M1T6.png"), 4, 4, 0, 0, 1, 6, 3, 3, 1, 6);
        assertCells(new File(cropped, "M8T16.png"), 4, 4, 0, 0, 15, 0, 3, 3, 15, 0);
    }

    @Test
    public void callbackFromCGivesTheImageFlippedTopToBottom() throws Exception {
        for (Class<?> bridge : BRIDGES) {
            // The argument is the row's content URI as text; callbackFromC returns the decoded
            // bitmap.
            Bitmap bitmap = (Bitmap) call(bridge, "callbackFromC", "content://media/external/images/media/" + png);
            assertEquals(64, bitmap.getWidth());
            assertEquals(32, bitmap.getHeight());
            assertEquals(cellColour(0, 7), bitmap.getPixel(0, 0));
            assertEquals(cellColour(15, 0), bitmap.getPixel(63, 31));
            // Image row 31 - 9 = 22 ends up at row 9, so the pixel comes from cell (21/4, 22/4) =
            // (5, 5).
            assertEquals(cellColour(5, 5), bitmap.getPixel(21, 9));
        }
    }
}
