package jp.co.alneto.android.androidgallerylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.MediaStoreProvider;

/** Plays Unity's and the device's part: the current Activity and the media store stand-in. */
public abstract class DeviceTestBase {

    protected static final String BRIDGE = "AndroidGalleryManager";
    protected static final String FOLDER_BRIDGE = "AndroidGalleryFolderManager";
    protected static final Class<?>[] BRIDGES = {AndroidGalleryBridge.class, AndroidGalleryFolderBridge.class};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Activity activity;

    @Before
    public void startAsUnity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // A message left from an earlier test would be taken as this test's.
        UnityPlayer.messages.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Inserts a row into content://media/<volume>/<table> and gives its _id. */
    protected long insert(String volume, String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Takes pairs of name and value. Values are stored as text, and null is stored as NULL.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            if (columnsAndValues[i + 1] == null) {
                values.putNull((String) columnsAndValues[i]);
            } else {
                values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
            }
        }
        Uri uri = activity.getContentResolver().insert(Uri.parse("content://media/" + volume + "/" + table), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Waits up to the given time for the next message Unity would receive, idling the main looper
     * meanwhile, and gives it as {gameObject, method, text}, or null when none came.
     */
    protected static String[] nextMessage(long millis) throws InterruptedException {
        // Polls in 20 ms steps, e.g. at most 250 for 5000. Idling lets work posted to the main
        // looper run, and the idle time itself is not counted.
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            String[] message = UnityPlayer.messages.poll(20, TimeUnit.MILLISECONDS);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /** The text of the next message, which must come within a few seconds, to the given receiver. */
    protected static String sent(String gameObject, String method) throws InterruptedException {
        String[] message = nextMessage(5000);
        assertNotNull("no message came for " + method, message);
        // Compared as one string so a failure shows both receiver and method.
        assertEquals(gameObject + "." + method, message[0] + "." + message[1]);
        return message[2];
    }

    /**
     * Calls the public static method of both classes by name, as Unity does, and gives the text
     * of the message that each sends to its GameObject, which must be the same.
     */
    protected static String both(String callback, String method, Object... args) throws Exception {
        String text = null;
        for (Class<?> bridge : BRIDGES) {
            call(bridge, method, args);
            String answer = sent(gameObject(bridge), callback);
            if (text != null) {
                assertEquals(method + " through both classes", text, answer);
            }
            text = answer;
        }
        return text;
    }

    /** The GameObject that the class answers. */
    protected static String gameObject(Class<?> bridge) {
        return bridge == AndroidGalleryBridge.class ? BRIDGE : FOLDER_BRIDGE;
    }

    protected static Object call(Class<?> bridge, String method, Object... args) throws Exception {
        for (Method candidate : bridge.getMethods()) {
            Class<?>[] types = candidate.getParameterTypes();
            boolean fits = candidate.getName().equals(method) && types.length == args.length;
            for (int i = 0; fits && i < args.length; i++) {
                // Arguments arrive boxed, so a primitive parameter fits only its own wrapper: int
                // takes Integer but not Long. null fits any reference parameter.
                fits = types[i].isPrimitive() ? MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])
                        : args[i] == null || types[i].isInstance(args[i]);
            }
            if (fits) {
                // The receiver is null, so only static methods can be called this way.
                return candidate.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(bridge.getSimpleName() + "." + method);
    }

    /** The records of a message, each as its fields in order. */
    protected static List<Map<String, String>> records(String text) {
        List<Map<String, String>> records = new ArrayList<Map<String, String>>();
        // "&arr.;" parts records, "&sep.;" parts fields and "&div.;" parts a name from its value.
        // Dots are escaped for the regex. Empty text means no records.
        for (String record : text.isEmpty() ? new String[0] : text.split("&arr\\.;")) {
            Map<String, String> fields = new LinkedHashMap<String, String>();
            for (String field : record.split("&sep\\.;")) {
                // Limit 2 keeps any later "&div.;" inside the value.
                String[] nameAndValue = field.split("&div\\.;", 2);
                fields.put(nameAndValue[0], nameAndValue[1]);
            }
            records.add(fields);
        }
        return records;
    }

    /** How many files the process holds open. */
    protected static int openFiles() {
        return new File("/proc/self/fd").list().length;
    }

    protected static String base64(String text) {
        // Base64.DEFAULT wraps lines and ends with a newline. Expected texts built with this carry
        // that newline too.
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    /** A bitmap of columns by rows cells, each in its own colour, cellColour(column, row). */
    protected static Bitmap grid(int width, int height, int columns, int rows) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                paint.setColor(cellColour(column, row));
                // Integer edges leave no gaps even when width does not divide evenly. For example,
                // 64 pixels in 16 columns puts column 3 at x 12 to 16.
                canvas.drawRect(column * width / columns, row * height / rows,
                        (column + 1) * width / columns, (row + 1) * height / rows, paint);
            }
        }
        return bitmap;
    }

    protected static int cellColour(int column, int row) {
        // Colours stay distinct for up to 16 columns and 8 rows, e.g. cellColour(15, 7) is
        // rgb(240, 224, 200).
        return Color.rgb(column * 16, row * 32, 200);
    }

    /** Writes the bitmap as PNG to the path under the test's folder, and gives the file's path. */
    protected String png(String path, Bitmap bitmap) throws IOException {
        File png = file(path);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so pixels read back in their exact cell colour.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png.getPath();
    }

    protected File file(String path) {
        File file = new File(tmp.getRoot(), path);
        // Only the parent folders are created, not the file itself.
        file.getParentFile().mkdirs();
        return file;
    }
}
