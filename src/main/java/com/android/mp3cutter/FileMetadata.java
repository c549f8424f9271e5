/*
 * Reads the year, artist, album, title and bitrate of one file in the constructor and keeps them
 * in public fields; the retriever lives only for that call.
 */
package com.android.mp3cutter;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file, read once with MediaMetadataRetriever. A tag the file lacks stays
 * null, and bitrate (bits per second) stays 0 when it is missing. A file that cannot be opened
 * leaves every field at its default.
 */
public class FileMetadata {

    public String year;
    public String artist;
    public String album;
    public String title;
    public int bitrate;

    public FileMetadata(Activity activity, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String rate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (rate != null) {
                // Non-numeric text throws NumberFormatException, which is caught below: bitrate
                // stays 0 while the tags read before it are kept.
                bitrate = Integer.parseInt(rate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs in finally, so the retriever is released after a failed read too.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
