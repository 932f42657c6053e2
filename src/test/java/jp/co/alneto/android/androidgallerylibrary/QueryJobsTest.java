/*
 * Checks the count and page queries of both bridge classes against one small store tree, calling
 * each through both() so the two answers must also agree. fillTheStore inserts a root folder with
 * subfolders A and B and a folder elsewhere, plus files of each media type. Only the PNGs are
 * written to disk; the other rows are paths only, so their sizes exist only where the row gives
 * them. Counts come back as a message's text, while pages are split by records() and reduced to
 * their _id order by ids(). The tests cover media type and MIME filters and their empty defaults,
 * as well as offset and limit, lookup by path ending and folder listings.
 */
package jp.co.alneto.android.androidgallerylibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Counts, pages of files, find by path, folders; through both classes. */
@RunWith(RobolectricTestRunner.class)
public class QueryJobsTest extends DeviceTestBase {

    private static final String EXT = "external";
    /**
     * The columns asked of page queries; records also carry _count and is_directory, as the
     * expected record below shows.
     */
    private static final String[] PROJECTION = {"_id", "_data", "media_type", "width", "height", "orientation", "datetaken"};
    private static final String COUNT = "MediaNativeMaxCountCallback";
    private static final String PAGE = "MediaNativeCallback";

    private String root;
    /**
     * Row ids: a, b and c are PNGs (c outside root), v is a video, s audio, l a playlist, t text
     * and d a PDF.
     */
    private long folderA, folderB, a, b, v, s, l, t, d, c;

    /** media/A holds two PNGs and a video, media/B audio, a playlist, a text and a PDF; elsewhere/ one PNG. */
    @Before
    public void fillTheStore() throws Exception {
        // file() creates media/ under the temporary folder; x only serves to get that folder's
        // path.
        root = file("media/x").getParent();
        long top = insert(EXT, "file", "_data", root, "parent", 0, "media_type", 0);
        folderA = insert(EXT, "file", "_data", root + "/A", "parent", top, "media_type", 0);
        folderB = insert(EXT, "file", "_data", root + "/B", "parent", top, "media_type", 0);
        // a is a 40x30 PNG whose row has orientation 90 and datetaken in milliseconds.
        a = insert(EXT, "file", "_data", png("media/A/a.png", grid(40, 30, 1, 1)), "parent", folderA, "media_type", 1,
                "mime_type", "image/png", "orientation", 90, "datetaken", 1500000000123L);
        // b's row gives width 0, while its file is 20x10.
        b = insert(EXT, "file", "_data", png("media/A/b.png", grid(20, 10, 1, 1)), "parent", folderA, "media_type", 1,
                "mime_type", "image/png", "width", 0);
        // v exists only as a row, so its size comes from the width and height given here.
        v = insert(EXT, "file", "_data", root + "/A/v.mp4", "parent", folderA, "media_type", 3,
                "mime_type", "video/mp4", "width", 64, "height", 48);
        s = insert(EXT, "file", "_data", root + "/B/s.mp3", "parent", folderB, "media_type", 2, "mime_type", "audio/mpeg");
        l = insert(EXT, "file", "_data", root + "/B/l.m3u", "parent", folderB, "media_type", 4, "mime_type", "audio/x-mpegurl");
        t = insert(EXT, "file", "_data", root + "/B/t.txt", "parent", folderB, "media_type", 0, "mime_type", "text/plain");
        d = insert(EXT, "file", "_data", root + "/B/d.pdf", "parent", folderB, "media_type", 0, "mime_type", "application/pdf");
        // This folder lies outside root, so c counts only where the path does not narrow to root.
        long elsewhere = insert(EXT, "file", "_data", file("elsewhere/x").getParent(), "parent", 0, "media_type", 0);
        c = insert(EXT, "file", "_data", png("elsewhere/c.png", grid(8, 8, 1, 1)), "parent", elsewhere, "media_type", 1, "mime_type", "image/png");
    }

    /**
     * The _id of each record, in message order.
     */
    private static List<Long> ids(String text) {
        List<Long> ids = new ArrayList<Long>();
        for (Map<String, String> record : records(text)) {
            ids.add(Long.valueOf(record.get("_id")));
        }
        return ids;
    }

    @Test
    public void countsMatchingFiles() throws Exception {
        // Media types 1 and 3 under root: a, b and v.
        assertEquals("3", both(COUNT, "getFilesMaxCount", EXT, root, new int[]{1, 3}));
        assertEquals("2", both(COUNT, "getFilesMaxCount", EXT, root, new int[]{1}, new String[]{"image/png"}));
        assertEquals("3", both(COUNT, "getImageAndVideoFilesMaxCount", EXT, root));
        assertEquals("2", both(COUNT, "getImageFilesMaxCount", EXT, root));
        assertEquals("1", both(COUNT, "getVideoFilesMaxCount", EXT, root));
        assertEquals("1", both(COUNT, "getAudioFilesMaxCount", EXT, root));
        assertEquals("1", both(COUNT, "getPlaylistFilesMaxCount", EXT, root));
        // Five rows under root have media_type 0: the root row itself, A, B, t and d.
        assertEquals("5", both(COUNT, "getOtherFilesMaxCount", EXT, root));
    }

    @Test
    public void emptyMediaTypesMeanImagesAndVideosAndAnEmptyPathCountsEverywhere() throws Exception {
        // No media types counts as images and videos (a, b, v); an empty path also takes in c,
        // giving 4.
        assertEquals("3", both(COUNT, "getFilesMaxCount", EXT, root, new int[0]));
        assertEquals("4", both(COUNT, "getFilesMaxCount", EXT, "", new int[0]));
        assertEquals("3", both(COUNT, "getImageFilesMaxCount", EXT, ""));
        assertEquals(Arrays.asList(a, b, v), ids(both(PAGE, "getFiles", EXT, root, new int[0], PROJECTION, "_id ASC", 0, 10)));
    }

    @Test
    public void emptyMimeTypesMeanPdf() throws Exception {
        // Media type 0 with an empty MIME list matches d only, not t.
        assertEquals("1", both(COUNT, "getFilesMaxCount", EXT, root, new int[]{0}, new String[0]));
        assertEquals(Arrays.asList(d), ids(both(PAGE, "getFiles", EXT, root, new int[]{0}, new String[0], PROJECTION, "_id ASC", 0, 10)));
    }

    @Test
    public void pageRecordsCarryTheProjectionWithMeasuredSizesAndDatesInSeconds() throws Exception {
        String text = both(PAGE, "getImageFiles", EXT, root, PROJECTION, "_id ASC", 0, 10);
        List<Map<String, String>> records = records(text);
        assertEquals(2, records.size());
        // _count is the number of records in the page, _data is in Base64, width and height are
        // measured from the file (40x30), and datetaken 1500000000123 ms comes back as 1500000000
        // s.
        assertEquals("_count&div.;2&sep.;_id&div.;" + a + "&sep.;_data&div.;" + base64(root + "/A/a.png")
                + "&sep.;is_directory&div.;false&sep.;media_type&div.;1&sep.;width&div.;40&sep.;height&div.;30"
                + "&sep.;orientation&div.;0&sep.;datetaken&div.;1500000000", text.split("&arr\\.;")[0]);
        // The row's width 0 gives way to the PNG's measured 20 x 10.
        assertEquals(Arrays.asList(String.valueOf(b), "20", "10"),
                Arrays.asList(records.get(1).get("_id"), records.get(1).get("width"), records.get(1).get("height")));

        Map<String, String> video = records(both(PAGE, "getVideoFiles", EXT, root, PROJECTION, null, 0, 10)).get(0);
        // v has no file, so its 64x48 comes from the row.
        assertEquals(Arrays.asList(String.valueOf(v), "64", "48"), Arrays.asList(video.get("_id"), video.get("width"), video.get("height")));
        assertEquals(Arrays.asList(s, l), ids(both(PAGE, "getFiles", EXT, root, new int[]{2, 4}, PROJECTION, "_id ASC", 0, 10)));
        assertEquals(Arrays.asList(t), ids(both(PAGE, "getFiles", EXT, root, new int[]{0}, new String[]{"text/plain"}, PROJECTION, "_id ASC", 0, 10)));
        assertEquals(Arrays.asList(v, b, a), ids(both(PAGE, "getImageAndVideoFiles", EXT, root, PROJECTION, "_id DESC", 0, 10)));
        assertEquals(Arrays.asList(s), ids(both(PAGE, "getAudioFiles", EXT, root, PROJECTION, null, 0, 10)));
        assertEquals(Arrays.asList(l), ids(both(PAGE, "getPlaylistFiles", EXT, root, PROJECTION, null, 0, 10)));
        // With a trailing slash the root row drops out, leaving four of the five rows counted
        // above.
        assertEquals(Arrays.asList(folderA, folderB, t, d), ids(both(PAGE, "getOtherFiles", EXT, root + "/", PROJECTION, "_id ASC", 0, 10)));

        // The open-file count around a second image page shows any file that measuring left open.
        int open = openFiles();
        both(PAGE, "getImageFiles", EXT, root, PROJECTION, "_id ASC", 0, 10);
        assertEquals("files left open by measuring images", open, openFiles());
    }

    @Test
    public void offsetAndLimitChooseThePage() throws Exception {
        // Over a, b, v, offset 1 and limit 1 give b alone, and _count is 1, the records in this
        // page, not 3.
        String text = both(PAGE, "getImageAndVideoFiles", EXT, root, PROJECTION, "_id ASC", 1, 1);
        assertEquals(Arrays.asList(b), ids(text));
        assertEquals("1", records(text).get(0).get("_count"));
        // Offset 5 lies past both images, so the message text is empty.
        assertEquals("", both(PAGE, "getImageFiles", EXT, root, PROJECTION, "_id ASC", 5, 10));
    }

    @Test
    public void findsImagesAndVideosByTheEndOfTheirPath() throws Exception {
        // Matching is on the path's end, and not limited to root: "/b.png" finds only b, while
        // ".png" also finds c elsewhere.
        assertEquals(Arrays.asList(b), ids(both("MediaByDataNativeCallback", "getImageAndVideoFilesByData", EXT, "/b.png", PROJECTION, "_id ASC", 0, 10)));
        assertEquals(Arrays.asList(a, b, c), ids(both("MediaByDataNativeCallback", "getImageAndVideoFilesByData", EXT, ".png", PROJECTION, "_id ASC", 0, 10)));
    }

    @Test
    public void countsTheFoldersThatHoldMatchingFiles() throws Exception {
        // Two folders, A and the folder of c, as the listing below shows.
        assertEquals("2", both(COUNT, "getAllFoldersMaxCount", EXT, root));
        // Only B holds audio or playlists.
        assertEquals("1", both(COUNT, "getAllFoldersMaxCount", EXT, root, new int[]{2, 4}));
        assertEquals("1", both(COUNT, "getAllFoldersMaxCount", EXT, root, new int[]{0}, new String[]{"text/plain"}));
    }

    @Test
    public void listsEachFolderByItsFirstFileAndItsName() throws Exception {
        // The expected record for A carries its file a's id and path, the folder's name as display
        // name and title in Base64, and media_type 0.
        Map<String, String> folderOfA = new HashMap<String, String>();
        folderOfA.put("_id", String.valueOf(a));
        folderOfA.put("_count", "1");
        folderOfA.put("_data", base64(root + "/A/a.png"));
        folderOfA.put("media_type", "0");
        folderOfA.put("_display_name", base64("A"));
        folderOfA.put("title", base64("A"));
        folderOfA.put("is_directory", "false");

        List<Map<String, String>> folders = records(both(PAGE, "getAllFolders", EXT, root, new String[0], "_id ASC", 0, 10));
        assertEquals(2, folders.size());
        // Takes whichever record is not c's folder, so the check holds in either order.
        assertEquals(folderOfA, folders.get(0).get("_id").equals(String.valueOf(c)) ? folders.get(1) : folders.get(0));
        // Folder records keep this key order.
        assertEquals(Arrays.asList("_id", "_count", "_data", "media_type", "_display_name", "title", "is_directory"),
                new ArrayList<String>(folders.get(0).keySet()));

        // Only B holds audio; under _id DESC its record carries d's id.
        assertEquals(Arrays.asList(d), ids(both(PAGE, "getAllFolders", EXT, root, new int[]{2}, new String[0], "_id DESC", 0, 10)));
        assertEquals(Arrays.asList(d), ids(both(PAGE, "getAllFolders", EXT, root, new int[]{0}, new String[]{"text/plain"}, PROJECTION, "_id DESC", 0, 10)));
    }
}
