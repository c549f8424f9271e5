/*
 * Cuts a time range out of one audio file and saves it as a new file registered with the
 * MediaStore. The constructor reads the source's tags through FileMetadata and decodes it with
 * SoundFile, keeping the sample rate and samples per frame that secondsToFrames needs to turn
 * seconds into frame indices. cutAndSave picks a free name in a folder chosen by outputType,
 * writes the frame range on a worker thread and posts the outcome to the Handler made in the
 * constructor, so the MediaStore insert, toasts and dialogs run on the constructing thread. On
 * success the listener receives the output path; on failure showError counts the error and may
 * show a dialog.
 */
package com.android.mp3cutter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.android.mp3cutter.callback.StringListener;
import com.android.mp3cutter.soundfile.SoundFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioCutter {
    /**
     * Samples in one decoded frame, read from soundFile in the constructor; 1 when
     * SoundFile.create returns null, and left at 0 when the source is missing or decoding throws.
     */
    private int samplesPerFrame;


    /**
     * Rounds to the nearest frame: at 44100 Hz with 1152 samples per frame, 2.0 s gives 88200 /
     * 1152 = 76.56, plus 0.5 is 77.06, truncated to frame 77.
     */
    public int secondsToFrames(double sec) {
        return (int) (((1.0 * sec * sampleRate) / samplesPerFrame) + 0.5);
    }

    private SoundFile soundFile;
    private int sampleRate;


    /**
     * Used for toasts, dialogs, preferences and the content resolver; loadFileInfo casts it to
     * Activity, so any other Context makes the constructor throw ClassCastException.
     */
    Context context;


    // INFORMATION ABOUT THE SOURCE AUDIO FILE
    private String sourcePath;
    private File sourceFile;
    private String extension;
    private String year;
    private String artist;
    private String album;
    private int bitrate;
    private String title;
    private Handler handler;

    /**
     * Chooses the output folder and the MediaStore flag: 0 music, 1 alarm, 2 notification, 3
     * ringtone. Any other value saves in the Music folder with none of the four flags set.
     */
    private int outputType;

    private Resources resources;
    private ProgressDialog progressDialog;
    /**
     * Receives the saved file's path after the MediaStore insert; the constructor installs a
     * no-op, so it is set even if setListener is never called.
     */
    StringListener listener;

    public void setListener(StringListener listener) {
        this.listener = listener;
    }

    public AudioCutter(Context context, String sourcePath, Resources resources) {
        this.context = context;
        this.resources = resources;
        listener = new StringListener() {
            @Override
            public void onString(String path) {

            }
        };
        File file = new File(sourcePath);

        // sourcePath must be assigned before loadFileInfo, which reads it to build sourceFile, the
        // extension and the metadata.
        this.sourcePath = sourcePath;
        loadFileInfo();
        if (file.exists()) {
            SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
                @Override
                public boolean reportProgress(double v) {
                    return true;
                }
            };
            try {
                soundFile = SoundFile.create(sourcePath, listener);
                // A null SoundFile falls back to 44100 Hz and one sample per frame, keeping the
                // divisor in secondsToFrames non-zero.
                sampleRate = soundFile != null ? soundFile.getSampleRate() : 44100;
                samplesPerFrame = soundFile != null ? soundFile.getSamplesPerFrame() : 1;
            } catch (IOException e) {
                e.printStackTrace();
                // On a read failure soundFile stays null, sampleRate becomes 128 and
                // samplesPerFrame keeps its default of 0.
                sampleRate = 128;
            }
        } else {
            Toast.makeText(context, "Input File isn't exist", Toast.LENGTH_SHORT).show();
        }



        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCancelable(true);
        // A Handler made with no arguments binds to the calling thread's Looper, so the
        // constructor must run on a thread that has one; the worker in cutAndSave posts back
        // through it.
        handler = new Handler();
    }

    /**
     * Tries title+extension, then title1+extension, title2+extension and so on up to
     * title99+extension; e.g. with clip.mp3 and clip1.mp3 already present it returns
     * .../clip2.mp3. Returns null when all 100 candidates exist.
     */
    private String buildOutputPath(CharSequence title, String extension) {
        File parentFile;
        switch (outputType) {
            case 0:
                parentFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MP3 Cutter/Music");
                break;
            case 1:
                parentFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MP3 Cutter/Alarm");
                break;
            case 2:
                parentFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MP3 Cutter/Notification");
                break;
            case 3:
                parentFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MP3 Cutter/Ringtone");
                break;
            default:
                parentFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MP3 Cutter/Music");
                break;
        }
        if (!parentFile.exists())
            parentFile.mkdirs();
        String parentDir = parentFile.getAbsolutePath();
        String path = null;
        int count = 0;
        final int maxCount = 100;
        title = title.toString();
        // find the first numbered name that cannot be opened, i.e. does not exist yet
        while (count < maxCount) {
            String result;
            if (count > 0)
                result = parentDir + "/" + title + count + extension;
            else
                result = parentDir + "/" + title + extension;
            // Any exception while opening counts as free, not only a missing file, so an existing
            // file that cannot be read also ends the search.
            try {
                RandomAccessFile file = new RandomAccessFile(new File(result), "r");
                file.close();
            } catch (Exception e) {
                path = result;
                break;
            }
            count++;
        }
        return path;
    }

    /**
     * The result keeps the dot: "/a/song.mp3" gives ".mp3". A path with no dot makes lastIndexOf
     * return -1 and substring throw.
     */
    private String getExtension(String path) {
        return path.substring(path.lastIndexOf('.'), path.length());
    }

    private void loadFileInfo() {
        sourceFile = new File(sourcePath);
        extension = getExtension(sourcePath);
        FileMetadata metadata = new FileMetadata((Activity) context, sourcePath);
        year = metadata.year;
        artist = metadata.artist;
        album = metadata.album;
        bitrate = metadata.bitrate;
        title = metadata.title;
    }

    /**
     * Every call adds one to "error_count" in the default shared preferences, then reads
     * "err_server_allowed": 1 shows showAlert, whose title is failure when an exception is passed
     * and success when it is null; 2 shows a fixed failure dialog with the message; any other
     * value, including the default 0, shows nothing.
     */
    private void showError(CharSequence errorCode, CharSequence errorMessage, Exception exception) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int err_count = pref.getInt("error_count", 0);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putInt("error_count", err_count + 1);
        prefEditor.commit();
        int err_server_allowed = pref.getInt("err_server_allowed", 0);
        if (err_server_allowed == 1) {
            showAlert(exception, errorMessage);
        } else if (err_server_allowed == 2) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void saveToMediaStore(CharSequence title, String outPath, File outFile, int duration) {
        // Output of 512 bytes or less is deleted and reported as too small; nothing is inserted,
        // counted or passed to the listener.
        if (outFile.length() <= 512) {
            outFile.delete();
            new AlertDialog.Builder(context)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(R.string.alert_ok_button, null)
                    .setCancelable(false)
                    .show();
            return;
        }

        long fileSize = outFile.length();
        // The artist column gets the app's string resource, not the artist tag read from the
        // source.
        String artistName = resources.getText(R.string.artist_name) + "";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, outPath);
        values.put(MediaStore.MediaColumns.TITLE, title.toString());
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        // substring(1) drops the dot and toLowerCase folds case, e.g. ".MP3" becomes "mp3"; an
        // extension the MIME map does not know stores a null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase()));
        values.put(MediaStore.Audio.Media.ARTIST, artistName);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, outputType == 3);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, outputType == 2);
        values.put(MediaStore.Audio.Media.IS_ALARM, outputType == 1);
        values.put(MediaStore.Audio.Media.IS_MUSIC, outputType == 0);

        // Chooses the internal or external audio table from where outPath lies.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(outPath);

        context.getContentResolver().insert(uri, values);

        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            int count = pref.getInt("success_count", 0);
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putInt("success_count", count + 1);
            prefEditor.commit();
        }

        Toast.makeText(context, R.string.save_success_message, Toast.LENGTH_SHORT).show();
        listener.onString(outPath);

    }

    private void showAlert(Exception e, CharSequence message) {
        CharSequence title;
        if (e != null) {
            title = resources.getText(R.string.alert_title_failure);
        } else {
            title = resources.getText(R.string.alert_title_success);
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * outputType is read twice per cut: in buildOutputPath when cutAndSave starts and again in
     * saveToMediaStore on the Handler thread, so changing it between those points gives a folder
     * and flags that disagree.
     */
    public void setOutputType(int outputType) {
        this.outputType = outputType;
    }

    /**
     * Cut section of file from startTime to endTime and output to outPath file
     *
     * @param title     name of the output file
     * @param startTime time from start of audio file in seconds
     * @param endTime   time from start of audio file in seconds
     */
    public void cutAndSave(final CharSequence title, double startTime, double endTime) {
        // buildOutputPath returns null when all 100 names exist; the worker's new File(outPath) is
        // then built on the caller's thread while the Thread is created, and throws
        // NullPointerException.
        final String outPath = buildOutputPath(title, extension);

        final int startPos = secondsToFrames(startTime);
        final int endPos = secondsToFrames(endTime);
        // Rounded seconds for the MediaStore row: 12.3 to 15.0 s gives (int)(2.7 + 0.5) = 3.
        final int duration = (int) (endTime - startTime + 0.5);

        new Thread() {
            final File outFile = new File(outPath);

            public void run() {
                try {
                    // Writes endPos - startPos frames from startPos: 2.0 to 5.0 s at 44100 Hz and
                    // 1152 samples per frame gives frames 77 to 191, so 114 frames.
                    soundFile.writeFile(outFile, startPos, endPos - startPos);
                    SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
                        @Override
                        public boolean reportProgress(double v) {
                            return true;
                        }
                    };
                    // The decoded copy is not kept; an exception while reading the new file back
                    // sends control to the failure branch, which deletes it.
                    SoundFile.create(outPath, listener);

                } catch (final Exception e) {
                    outFile.delete();
                    progressDialog.dismiss();
                    final CharSequence message;
                    final Exception exception;
                    // Only this exact message maps to the no-space text and a null exception;
                    // every other failure passes the exception on.
                    if ("No space left on device".equals(e.getMessage())) {
                        message = resources.getText(R.string.no_space_error);
                        exception = null;
                    } else {
                        message = resources.getText(R.string.write_error);
                        exception = e;
                    }
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showError("WriteError", message, exception);
                        }
                    };
                    handler.post(runnable);

                    return;
                }
                progressDialog.dismiss();

                Runnable runnable = new Runnable() {
                    public void run() {
                        saveToMediaStore(title, outPath, outFile, duration);
                    }
                };
                // The MediaStore insert, toast and listener call run on the Handler's thread only
                // after the write and read-back succeed.
                handler.post(runnable);
            }
        }.start();

    }


}
