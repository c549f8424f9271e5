/*
 * Builds and orders the audio track lists shown to the user. LoadSongsTask, an AsyncTask, shows a
 * progress dialog, then in the background queries the MediaStore for music rows and keeps those
 * with a supported extension, an accepted location and a source that MediaMetadataRetriever can
 * open; when the default folder allows, it adds files scanned directly from one folder, sorts
 * everything by title and hands the list to the SongListListener on the main thread. sortSongs
 * reorders a copy of such a list by a sort code, formatDecimal rounds a number to a set count of
 * decimals, and getSdCardPath finds the SD card root that the location filter uses.
 */
package com.android.mp3cutter;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

import com.android.mp3cutter.callbacks.SongListListener;
import com.android.mp3cutter.model.AudioTrack;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class MediaUtils {

    Context context;

    public MediaUtils(Context context) {
        this.context = context;
    }

    /**
     * Scales, rounds half up and scales back: 3.14159 with 2 gives 314.159, rounded to 314, then
     * "3.14"; trailing zeros vanish, so 2.5 with 2 gives "2.5". A negative decimal throws
     * IllegalArgumentException.
     */
    public static String formatDecimal(double number, int decimal) {
        if (decimal < 0) {
            throw new IllegalArgumentException();
        }
        long pow = (long) Math.pow(10, decimal);
        number *= pow;
        long round = Math.round(number);
        return String.valueOf(((double) round) / pow);
    }

    /**
     * Returns the SD card's root path, or null when none is found; the detection rule depends on
     * the API level.
     */
    public static String getSdCardPath(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            File[] listFile = new File("/storage").listFiles();
            // On API 23 and above, the first entry under /storage other than "emulated" and
            // "self" (the internal storage and its alias) is taken as the SD card.
            if (listFile != null) {
                for (File file : listFile) {
                    if (!file.getName().equals("emulated") && !file.getName().equals("self"))
                        return file.getAbsolutePath();
                }
            }
            // Also reached when /storage cannot be listed or holds only the two skipped entries.
            return null;
        } else {
            // file path of internal memory
            File root = Environment.getExternalStorageDirectory();
            // different paths of external memory
            File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
            // file path of SD card
            if (dirs.length > 1) {
                // Null entries, which stand for volumes that are not available, are skipped. Any
                // other dir whose path does not contain the internal storage path is the card, and
                // only its first two path components are kept, e.g.
                // "/storage/card/Android/data/app/files" gives "/storage/card".
                for (File file : dirs) {
                    if (file != null && !file.getAbsolutePath().contains(root.getAbsolutePath())) {
                        String[] filePath = file.getAbsolutePath().split("/");
                        return "/" + filePath[1] + "/" + filePath[2];
                    }
                }
            }
            return null;
        }

    }

    /**
     * Sorts a copy, so the caller's list is unchanged; an unrecognised code returns the copy in
     * its original order, and a null code throws NullPointerException at the switch.
     */
    public ArrayList<AudioTrack> sortSongs(final ArrayList<AudioTrack> songs, String sortCode) {
        ArrayList<AudioTrack> list = new ArrayList<>();
        list.addAll(songs);
        Comparator<AudioTrack> comparator = null;
        switch (sortCode) {
            case "sort_date":
                comparator = new Comparator<AudioTrack>() {
                    @Override
                    public int compare(AudioTrack o1, AudioTrack o2) {
                        // Ascending, oldest first; Long.signum turns the long difference into -1,
                        // 0 or 1, where casting it to int could lose its sign.
                        return Long.signum(o1.getDate() - o2.getDate());
                    }
                };
                break;
            case "sort_name":
                comparator = new Comparator<AudioTrack>() {
                    @Override
                    public int compare(AudioTrack o1, AudioTrack o2) {
                        String s1 = null, s2;
                        // Titles are compared case-insensitively when both are present. Otherwise
                        // both tracks fall back to their display name.
                        if (o1.getTitle() != null && o2.getTitle() != null) {
                            s1 = o1.getTitle().toLowerCase();
                            s2 = o2.getTitle();
                        } else {
                            s1 = o1.getDisplayName().toLowerCase();
                            s2 = o2.getDisplayName();
                        }
                        // Only s2 is lowercased here, s1 having been lowercased above, so both
                        // sides compare in lower case.
                        return s1.compareTo(s2.toLowerCase());
                    }
                };
                break;
            case "sort_size":
                comparator = new Comparator<AudioTrack>() {
                    @Override
                    public int compare(AudioTrack o1, AudioTrack o2) {
                        int result;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            long a = o1.getSize();
                            long b = o2.getSize();
                            // Ascending by size; comparing rather than subtracting keeps large
                            // sizes from overflowing the int result. Both branches give the same
                            // -1, 0 or 1.
                            result = a < b ? -1 : a == b ? 0 : 1;
                        } else {
                            if (o1.getSize() == o2.getSize()) {
                                result = 0;
                            } else if (o1.getSize() > o2.getSize()) {
                                result = 1;
                            } else {
                                result = -1;
                            }
                        }


                        return result;
                    }
                };
                break;
            case "sort_type":
                comparator = new Comparator<AudioTrack>() {
                    @Override
                    public int compare(AudioTrack o1, AudioTrack o2) {
                        // Orders by type. loadSongs fills it with the MIME type for
                        // MediaStore rows and with the extension (e.g. ".mp3") for scanned files,
                        // so the two groups sort apart.
                        return o1.getType().compareTo(o2.getType());
                    }
                };
                break;
        }
        // comparator stays null for any code other than the four cases above.
        if (comparator != null) {
            Collections.sort(list, comparator);
        }
        return list;
    }

    /**
     * Loads the track list off the main thread and hands it to the callback on the main thread,
     * with progressDialog shown meanwhile.
     */
    public static class LoadSongsTask extends AsyncTask<Void, Void, ArrayList<AudioTrack>> {
        Context context;
        public ProgressDialog progressDialog;
        SongListListener callback;

        public LoadSongsTask(Context context, SongListListener callback) {
            this.callback = callback;
            this.context = context;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
        }

        /**
         * On API 21 and above, reads st_atime through libcore's lstat by reflection, and returns 0
         * on any reflection failure. Older versions return lastModified. st_atime counts seconds,
         * so it is returned in milliseconds, the unit of lastModified.
         */
        long getLastAccessTime(File file) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Class<?> libCore = Class.forName("libcore.io.Libcore");
                    Field os = libCore.getDeclaredField("os");
                    if (!os.isAccessible())
                        os.setAccessible(true);
                    Object libcoreOs = os.get(null);
                    Method lstat = libcoreOs.getClass().getMethod("lstat", String.class);
                    Object stat = lstat.invoke(libcoreOs, file.getAbsolutePath());
                    Field atime = stat.getClass().getDeclaredField("st_atime");
                    if (!atime.isAccessible())
                        atime.setAccessible(true);
                    return atime.getLong(stat) * 1000;

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                // Reached only after one of the five caught reflection exceptions; unchecked
                // exceptions thrown by the reflective calls propagate to the caller.
                return 0;
            } else {
                return file.lastModified();
            }
        }

        /**
         * Combines two sources: MediaStore rows that pass the filters below, then, for some
         * default folders, a direct scan of one folder; the merged list is sorted by title before
         * returning.
         */
        ArrayList<AudioTrack> loadSongs() {
            ArrayList<AudioTrack> list = new ArrayList<>();
            String currentDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            // init runs on every load, binding the singleton to this context's preferences before
            // the reads below.
            AppPreferences.INSTANCE.init(context);
            // The default folder falls back to the external storage root, so by default every
            // MediaStore track under it passes the folder test.
            String defaultFolder = AppPreferences.INSTANCE.getString("default_folder_pre", Environment.getExternalStorageDirectory().getAbsolutePath());
            boolean sdcard = AppPreferences.INSTANCE.getBoolean("sdcard_pre", false);
            String sdCardPath = getSdCardPath(context);
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentResolver contentResolver = context.getContentResolver();
            // Only rows flagged as music; they come back ordered by title, though the final sort
            // reorders them anyway.
            String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0";
            Cursor cursor = contentResolver.query(uri, null, selection, null, MediaStore.Audio.Media.TITLE + " ASC");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    AudioTrack track = new AudioTrack();
                    String display_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    // Each kept track gets an opaque random colour; a fresh Random is created for
                    // every row.
                    Random rnd = new Random();
                    int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
                    if (sdcard) {
                        // The non-short-circuit | evaluates all five tests; matching is
                        // case-sensitive, so a path ending ".MP3" is skipped.
                        if (path.endsWith(".mp3") | path.endsWith(".wav") | path.endsWith(".flac") | path.endsWith(".aac") | path.endsWith(".m4a")) {
                            // With the SD card option on, tracks anywhere on the SD card, if
                            // there is one, are accepted as well as those in the default folder.
                            if (path.contains(defaultFolder) || (sdCardPath != null && path.contains(sdCardPath))) {
                                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                                boolean error = true;
                                // The track is kept only if the retriever can open the path; a
                                // throwing setDataSource leaves error true and the row is dropped.
                                try {
                                    metadataRetriever.setDataSource(path);
                                    error = false;
                                    metadataRetriever.release();
                                } catch (Exception e) {
                                }
                                if (!error) {
                                    track.setColor(color);
                                    track.setDuration(duration);
                                    track.setUniqueKey(path);
                                    track.setDisplayName(display_name);
                                    // In this branch the date is the last-modified time; the
                                    // branch without the SD card option uses getLastAccessTime, so
                                    // "sort_date" orders by different clocks depending on the
                                    // preference.
                                    track.setDate(new File(path).lastModified());
                                    track.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                                    track.setSize(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)));
                                    track.setType(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));
                                    list.add(track);
                                }
                            }
                        }
                    } else {
                        if (path.endsWith(".mp3") | path.endsWith(".wav") | path.endsWith(".flac") | path.endsWith(".aac") | path.endsWith(".m4a")) {
                            // Without the SD card option only paths containing the default folder
                            // are accepted; contains matches it anywhere in the path, not only as
                            // a prefix.
                            if (path.contains(defaultFolder)) {
                                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                                boolean error = true;
                                try {
                                    metadataRetriever.setDataSource(path);
                                    error = false;
                                    metadataRetriever.release();
                                } catch (Exception e) {
                                }
                                if (!error) {
                                    track.setColor(color);
                                    track.setDuration(duration);
                                    track.setUniqueKey(path);
                                    track.setDisplayName(display_name);
                                    track.setDate(getLastAccessTime(new File(path)));
                                    track.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                                    // Integer.parseInt throws NumberFormatException on a null or
                                    // non-numeric SIZE value, which propagates out of loadSongs.
                                    track.setSize(Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE))));
                                    track.setType(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));
                                    list.add(track);
                                }
                            }
                        }
                    }

                }
            }
            // cursor is null when the query fails; otherwise it is closed once the loop is done.
            if (cursor != null)
                cursor.close();
            // A fixed subfolder of the external storage root is scanned directly, but only when
            // the default folder is that subfolder or the root itself.
            File folder = new File(currentDir + "/" + "Zing MP3");
            if (defaultFolder.equals(folder.getAbsolutePath()) || defaultFolder.equals(currentDir)) {
                File listFile[] = folder.listFiles();
                // One retriever serves every file and is released once after the loop, so each
                // setDataSource replaces the previous source.
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                if (listFile != null) {
                    // Every entry is tried, with no extension filter; anything setDataSource
                    // rejects is skipped.
                    for (File file : listFile) {
                        boolean error = true;
                        try {
                            mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
                            error = false;
                        } catch (Exception e) {

                        }
                        if (!error) {
                            AudioTrack track = new AudioTrack();
                            Random rnd = new Random();
                            int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
                            track.setColor(color);
                            // extractMetadata returns null for a missing tag; a null title makes
                            // the final sort fall back to display names for that comparison.
                            String title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            String currentPath = file.getAbsolutePath();
                            track.setTitle(title);
                            track.setDuration(duration);
                            track.setUniqueKey(currentPath);
                            // Size comes from the file length in bytes, not from the MediaStore.
                            track.setSize(file.length());
                            // Drops the extension, e.g. ".../song.mp3" gives "song" and ".mp3", and
                            // ".../song.flac" gives "song"; a name without a dot stays whole.
                            int dot = file.getName().contains(".") ? currentPath.lastIndexOf(".") : currentPath.length();
                            track.setDisplayName(currentPath.substring(currentPath.lastIndexOf("/") + 1, dot));
                            // The type keeps the dot, e.g. ".mp3", and is empty when the name has
                            // no dot.
                            track.setType(currentPath.substring(dot));
                            // A failed reflective read gives 0, which places the track first under
                            // "sort_date".
                            track.setDate(getLastAccessTime(file));
                            list.add(track);

                        }
                    }
                }
                try {
                    // Released once even when the folder could not be listed and no file was
                    // tried.
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                }

            }
            // The final order is case-insensitive by title, falling back to the display name. This
            // is the same rule as "sort_name".
            Collections.sort(list, new Comparator<AudioTrack>() {
                @Override
                public int compare(AudioTrack o1, AudioTrack o2) {
                    String s1 = null, s2;
                    if (o1.getTitle() != null && o2.getTitle() != null) {
                        s1 = o1.getTitle().toLowerCase();
                        s2 = o2.getTitle();
                    } else {
                        s1 = o1.getDisplayName().toLowerCase();
                        s2 = o2.getDisplayName();
                    }
                    return s1.compareTo(s2.toLowerCase());
                }
            });
            return list;
        }

        /**
         * Loads synchronously on whatever thread calls it; doInBackground calls it on the
         * AsyncTask worker thread.
         */
        protected ArrayList<AudioTrack> runInBackground(final Void... params) {
            return loadSongs();
        }

        /**
         * Runs on the main thread through onPostExecute: the callback gets the list before the
         * progress dialog is dismissed.
         */
        protected void deliverResult(ArrayList<AudioTrack> result) {
            super.onPostExecute(result);
            callback.updateSongs(result);
            progressDialog.dismiss();
        }

        @Override
        protected ArrayList<AudioTrack> doInBackground(Void... voids) {
            return runInBackground(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<AudioTrack> audioTracks) {
            deliverResult(audioTracks);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown on the main thread before loadSongs starts in the background.
            progressDialog.show();
        }
    }
}
