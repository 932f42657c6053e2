import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import jp.co.alneto.android.androidgallerylibrary.DeviceTestBase;

/**
 * Plays Unity's and the device's part for a session of calls, under Robolectric. It
 * sets UnityPlayer.currentActivity, registers the media store stand-in, inserts a row for the
 * folder given and for each folder and file under it (an image with its EXIF orientation, as the
 * media scanner records it), then calls public static methods of AndroidGalleryBridge or
 * AndroidGalleryFolderBridge by name, one after the other in the one app, as Unity's CallStatic
 * does, and prints what comes back and the message that Unity receives (the UnityPlayer stand-in
 * prints it). At the end it copies the app's files folder to target/example-files.
 * Run by example/run, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryExample extends DeviceTestBase {

    /** media_type and mime_type by extension; anything else is media_type 0 with no MIME type. */
    private static final String[][] TYPES = {
            {"jpg", "1", "image/jpeg"}, {"jpeg", "1", "image/jpeg"}, {"png", "1", "image/png"},
            {"gif", "1", "image/gif"}, {"webp", "1", "image/webp"}, {"bmp", "1", "image/bmp"},
            {"mp3", "2", "audio/mpeg"}, {"m4a", "2", "audio/mp4"}, {"wav", "2", "audio/x-wav"},
            {"ogg", "2", "audio/ogg"}, {"mp4", "3", "video/mp4"}, {"3gp", "3", "video/3gpp"},
            {"webm", "3", "video/webm"}, {"mkv", "3", "video/x-matroska"},
            {"m3u", "4", "audio/x-mpegurl"}, {"pls", "4", "audio/x-scpls"},
            {"pdf", "0", "application/pdf"}, {"txt", "0", "text/plain"}};

    @Test
    public void run() throws Exception {
        // Unclosed resources would be reported with a stack trace each; the example shows messages only.
        dalvik.system.CloseGuard.setEnabled(false);
        insertTree(new File(System.getProperty("example.folder")), 0);
        // One word a line; a line "--" parts two calls.
        List<String> call = new ArrayList<String>();
        // Appending "\n--" plays the last call even when the text does not end with "--". Limit -1
        // keeps empty lines, so an empty line is an empty word.
        for (String word : (System.getProperty("example.call") + "\n--").split("\n", -1)) {
            if (!word.equals("--")) {
                call.add(word);
            } else {
                play(call.toArray(new String[0]));
                call.clear();
            }
        }
        keepFiles();
    }

    /** Calls CLASS METHOD ARGUMENT... and prints what it returns, or waits for its message. */
    private void play(String[] call) throws Exception {
        // Clears messages so one left from an earlier call is not taken as this call's.
        UnityPlayer.messages.clear();
        Class<?> bridge = Class.forName("jp.co.alneto.android.androidgallerylibrary." + call[0]);
        String[] args = new String[call.length - 2];
        System.arraycopy(call, 2, args, 0, args.length);

        Object[] values = null;
        Method method = null;
        // The first static method whose name and count fit and whose every word converts is
        // chosen. Same-named overloads are tried in getMethods order.
        for (Method candidate : bridge.getMethods()) {
            // values is reassigned for each candidate tried. The break right after a match keeps
            // the converted arguments of the chosen method.
            if (Modifier.isStatic(candidate.getModifiers()) && candidate.getName().equals(call[1])
                    && candidate.getParameterCount() == args.length
                    && (values = convert(candidate.getParameterTypes(), args)) != null) {
                method = candidate;
                break;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("No " + call[0] + "." + call[1] + " takes those arguments");
        }
        Object result = method.invoke(null, values);
        // Methods that return nothing answer by a message to Unity, so the play waits up to five
        // seconds for it.
        if (method.getReturnType() != void.class) {
            System.out.println("returned: " + describe(result));
        } else if (nextMessage(5000) == null) {
            System.out.println("(no message)");
        }
    }

    /** Copies the app's files folder to target/example-files, emptied first. */
    private void keepFiles() throws IOException {
        Path from = activity.getFilesDir().toPath();
        Path to = Paths.get("target", "example-files");
        if (Files.exists(to)) {
            try (Stream<Path> old = Files.walk(to)) {
                // Reverse order puts children before their parents, e.g. "a/b" before "a". A
                // folder can only be deleted once it is empty.
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // Files.walk gives the folder before what it holds, so each target folder exists before
        // its files. Copying a folder creates it empty, and its contents come as their own paths.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // No REPLACE_EXISTING is given, so this relies on the target having been emptied
                // above.
                Files.copy(path, to.resolve(from.relativize(path).toString()));
            }
        }
    }

    private void insertTree(File file, long parent) throws IOException {
        String name = file.getName();
        // A name without a dot takes the whole name, e.g. "README" gives "readme", which matches
        // no type. Locale.ROOT makes "IMG.JPG" match "jpg" under any default locale.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mediaType = "0";
        String mimeType = null;
        for (String[] type : TYPES) {
            // Folders keep media_type 0 and no MIME type, even when their name has an extension.
            if (file.isFile() && type[0].equals(extension)) {
                mediaType = type[1];
                mimeType = type[2];
            }
        }
        Integer orientation = null;
        if (mediaType.equals("1")) {
            int exif = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            // Only the three rotations map to degrees. A missing tag or any flip gives 0.
            orientation = exif == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : exif == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : exif == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        }
        // Dates go from milliseconds to seconds, e.g. 1500000000123 gives 1500000000. title drops
        // only the last extension, so "a.tar.gz" gives "a.tar".
        long id = insert(MediaStore.VOLUME_EXTERNAL, "file", "_data", file.getAbsolutePath(), "parent", parent,
                "media_type", mediaType, "mime_type", mimeType, "_display_name", name,
                "title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name,
                "date_added", file.lastModified() / 1000, "date_modified", file.lastModified() / 1000,
                "_size", file.length(), "orientation", orientation);
        // listFiles gives null for a plain file, which ends the recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                insertTree(child, id);
            }
        }
    }

    /**
     * The arguments typed as the parameters ask, or null where one does not fit: int or long "12",
     * int[] "[1,3]", String[] "[_id,_data]", "activity" for the Activity as a Context or for its
     * ContentResolver, Uri its text, String any other text, and "null" for null.
     */
    private Object[] convert(Class<?>[] types, String[] args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            boolean list = arg.startsWith("[") && arg.endsWith("]");
            // "[]" gives no items, where splitting "" would give one empty item. Limit -1 keeps
            // empty items, e.g. "[a,]" gives {"a", ""}.
            String[] items = !list || arg.length() == 2 ? new String[0] : arg.substring(1, arg.length() - 1).split(",", -1);
            try {
                if (types[i] == int.class) {
                    values[i] = Integer.parseInt(arg);
                } else if (types[i] == long.class) {
                    values[i] = Long.parseLong(arg);
                } else if (arg.equals("activity") && types[i].isInstance(activity)) {
                    values[i] = activity;
                } else if (arg.equals("activity") && types[i] == ContentResolver.class) {
                    values[i] = activity.getContentResolver();
                } else if (types[i] != String.class && types[i] != String[].class && types[i] != int[].class
                        && types[i] != Uri.class) {
                    return null;
                } else if (arg.equals("null")) {
                    values[i] = null;
                } else if (types[i] == Uri.class) {
                    values[i] = Uri.parse(arg);
                } else if (types[i] == String.class && !list) {
                    values[i] = arg;
                } else if (types[i] == String[].class && list) {
                    values[i] = items;
                } else if (types[i] == int[].class && list) {
                    int[] numbers = new int[items.length];
                    for (int j = 0; j < items.length; j++) {
                        // Trimming accepts "[1, 3]" as well as "[1,3]".
                        numbers[j] = Integer.parseInt(items[j].trim());
                    }
                    values[i] = numbers;
                } else {
                    return null;
                }
            } catch (NumberFormatException notANumber) {
                // A word that is not a number rejects this candidate, so the next overload is
                // tried.
                return null;
            }
        }
        return values;
    }

    private static String describe(Object result) {
        // byte[] is checked before other arrays so that its bytes are not listed one per line.
        if (result instanceof byte[]) {
            return "byte[" + ((byte[]) result).length + "]";
        } else if (result instanceof Bitmap) {
            return "Bitmap " + ((Bitmap) result).getWidth() + "x" + ((Bitmap) result).getHeight();
        } else if (result != null && result.getClass().isArray()) {
            StringBuilder text = new StringBuilder(Array.getLength(result) + " elements");
            for (int i = 0; i < Array.getLength(result); i++) {
                text.append("\n  [").append(i).append("] ").append(Array.get(result, i));
            }
            return text.toString();
        } else if (result instanceof Cursor) {
            // The cursor is read to its end and closed here, so it cannot be read again
            // afterwards.
            Cursor cursor = (Cursor) result;
            StringBuilder text = new StringBuilder(cursor.getCount() + " rows");
            while (cursor.moveToNext()) {
                text.append("\n  [").append(cursor.getPosition()).append("]");
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    text.append(' ').append(cursor.getColumnName(column)).append('=').append(cursor.getString(column));
                }
            }
            cursor.close();
            return text.toString();
        }
        return String.valueOf(result);
    }
}
