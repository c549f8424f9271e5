package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Device stand-in (test side): the phone's legacy media store under the {@code media} authority,
 * which Robolectric leaves out (its own media store refuses {@code _data}). One SQLite table of
 * audio rows with the columns the app reads and writes; every volume name
 * ({@code external}, {@code internal}, ...) reaches the same table, as the app inserts through
 * {@code getContentUriForPath} and reads through {@code EXTERNAL_CONTENT_URI}.
 * URIs: {@code content://media/<volume>/audio/media} and {@code .../audio/media/<id>}.
 */
public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The table lives in memory, so every row is lost at shutdown, where a phone's media store
        // keeps its rows across restarts.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " _size INTEGER, mime_type TEXT, title TEXT, artist TEXT, artist_id INTEGER,"
                + " album TEXT, album_id INTEGER, year INTEGER, track INTEGER, duration INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, is_music INTEGER DEFAULT 0,"
                + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0)");
        return true;
    }

    /** Closes the database when the device shuts down. */
    @Override
    public void shutdown() {
        db.close();
    }

    /** The row id in the URI, -1 for the whole table; null when the URI is not an audio one. */
    private static Long rowId(Uri uri) {
        List<String> s = uri.getPathSegments();
        // Only audio/media paths are served; images, video, albums and artists give null or 0
        // here, where a phone's media store answers them.
        if (s.size() < 3 || !"audio".equals(s.get(1)) || !"media".equals(s.get(2))) {
            return null;
        }
        return s.size() > 3 ? Long.parseLong(s.get(3)) : -1L;
    }

    private static String where(Uri uri, String selection) {
        if (rowId(uri) < 0) {
            return selection;
        }
        return selection == null || selection.isEmpty() ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    /** The selection's arguments, then the URI's row id when it names one. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        long id = rowId(uri);
        if (id < 0) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>(selectionArgs == null ? List.of() : Arrays.asList(selectionArgs));
        args.add(String.valueOf(id));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (rowId(uri) == null) {
            return null;
        }
        Cursor cursor = db.query("audio", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** Fills what the phone's media store derives from {@code _data} when the caller leaves it out. */
    @Override
    public Uri insert(Uri uri, ContentValues given) {
        if (rowId(uri) == null) {
            return null;
        }
        ContentValues values = new ContentValues(given);
        String data = values.getAsString("_data");
        if (data != null) {
            File file = new File(data);
            String name = file.getName();
            putIfMissing(values, "_display_name", name);
            putIfMissing(values, "title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            putIfMissing(values, "mime_type", MediaScanner.mimeOf(data, null));
            if (!values.containsKey("_size")) {
                values.put("_size", file.length());
            }
            if (!values.containsKey("date_modified")) {
                values.put("date_modified", file.lastModified() / 1000);
            }
            putIfMissing(values, "album", file.getParentFile() == null ? "<unknown>" : file.getParentFile().getName());
        }
        putIfMissing(values, "artist", "<unknown>");
        if (!values.containsKey("date_added")) {
            values.put("date_added", System.currentTimeMillis() / 1000);
        }
        // These ids are hashes of the names, not rows of separate album and artist tables as in a
        // phone's legacy media store.
        values.put("album_id", Math.abs(String.valueOf(values.getAsString("album")).hashCode()));
        values.put("artist_id", Math.abs(String.valueOf(values.getAsString("artist")).hashCode()));
        // A second row for the same _data is refused, as the phone's store does: the app deletes
        // the old row first.
        long id = db.insert("audio", null, values);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    private static void putIfMissing(ContentValues values, String key, String value) {
        if (values.getAsString(key) == null) {
            values.put(key, value);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (rowId(uri) == null) {
            return 0;
        }
        int count = db.update("audio", values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (rowId(uri) == null) {
            return 0;
        }
        int count = db.delete("audio", where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        Long id = rowId(uri);
        if (id == null) {
            return null;
        }
        if (id < 0) {
            return "vnd.android.cursor.dir/audio";
        }
        return column(uri, "mime_type");
    }

    /** Opens the file of a row, as RingtoneManager does when it caches a new default sound. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String data = rowId(uri) == null || rowId(uri) < 0 ? null : column(uri, "_data");
        if (data == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
    }

    private String column(Uri uri, String column) {
        try (Cursor c = db.query("audio", new String[]{column}, where(uri, null), args(uri, null), null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
