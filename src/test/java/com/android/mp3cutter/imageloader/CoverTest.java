package com.android.mp3cutter.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mp3cutter.R;
import com.android.mp3cutter.Tones;
import com.android.mp3cutter.model.AudioTrack;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.ModelLoader;

import device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoverTest {

    @Rule
    public final TestRule device = Device.rule();

    /**
     * The list asks Glide, set up by the app's module, for each track's embedded picture
     * and shows it; a file without one shows the first letter or digit of its title, upper case,
     * on the letter shape tinted with the track's colour.
     */
    @Test
    public void rowShowsEmbeddedPictureElseTintedLetter() throws Exception {
        File root = new File(Device.storage(), "MP3 Cutter");
        Tones.make(new File(root, "Music/intro.mp3"), 1, "-metadata", "title=(01) intro");
        Tones.make(new File(root, "Alarm/wake.mp3"), 1, "-metadata", "title=wake up");
        Tones.make(new File(root, "Notification/red.mp3"), 1, "-f", "lavfi", "-i",
                "color=c=red:s=64x64:d=0.04,format=rgb24", "-map", "0", "-map", "1", "-disposition:v", "attached_pic");
        Device.launch();
        Device.advance(5100);
        Device.tap("My Studio");
        Device.tap("My Studio");
        Activity studio = Device.activity();

        assertTrue(Glide.with(studio) instanceof GlideRequests);
        List<AudioTrack> tracks = ReflectionHelpers.getField(studio, "displayedSongs");
        List<ModelLoader<AudioTrack, ?>> loaders =
                Glide.get(studio).getRegistry().getModelLoaders(tracks.get(0));
        assertTrue(loaders.get(0) instanceof AudioCoverLoader);

        RecyclerView list = studio.findViewById(R.id.rvStudio);
        // Glide answers from its own threads.
        assertTrue(Device.waitFor(() -> list.getChildCount() == 3
                && ((TextView) list.getChildAt(0).findViewById(R.id.thumbLetter)).length() > 0
                && ((ImageView) list.getChildAt(1).findViewById(R.id.thumbImage)).getDrawable() != null
                && ((TextView) list.getChildAt(2).findViewById(R.id.thumbLetter)).length() > 0, 5000));
        // By name: "(01) intro", red.mp3 (no title), "wake up".
        View covered = list.getChildAt(1);
        assertEquals(View.INVISIBLE, covered.findViewById(R.id.thumbLetter).getVisibility());
        assertEquals(View.VISIBLE, covered.findViewById(R.id.thumbImage).getVisibility());
        Drawable picture = ((ImageView) covered.findViewById(R.id.thumbImage)).getDrawable();
        assertEquals(Color.RED, ((BitmapDrawable) picture).getBitmap().getPixel(32, 32));
        String[] letters = {"0", "W"};
        for (int i = 0; i < 3; i += 2) {
            View row = list.getChildAt(i);
            TextView letter = row.findViewById(R.id.thumbLetter);
            assertEquals(letters[i / 2], letter.getText().toString());
            assertEquals(View.VISIBLE, letter.getVisibility());
            assertEquals(View.INVISIBLE, row.findViewById(R.id.thumbImage).getVisibility());
            Drawable shape = letter.getBackground();
            assertEquals(R.drawable.thumb_letter_shape, shadowOf(shape).getCreatedFromResId());
            assertEquals(new PorterDuffColorFilter(tracks.get(i).getColor(), PorterDuff.Mode.SRC_ATOP),
                    shape.getColorFilter());
        }
    }

    /** Opened again, the list's new tracks find their covers in Glide's memory, by key. */
    @Test
    public void coverComesFromMemoryWhenTheListOpensAgain() throws Exception {
        Tones.make(new File(Device.storage(), "MP3 Cutter/Notification/red.mp3"), 1, "-f", "lavfi", "-i",
                "color=c=red:s=64x64:d=0.04,format=rgb24", "-map", "0", "-map", "1", "-disposition:v", "attached_pic");
        Device.launch();
        Device.advance(5100);
        Object[] covers = new Object[2];
        for (int i = 0; i < 2; i++) {
            Device.tap("My Studio");
            Device.tap("My Studio");
            ImageView image = Device.activity().findViewById(R.id.thumbImage);
            assertTrue(Device.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 5000));
            covers[i] = ((BitmapDrawable) image.getDrawable()).getBitmap();
            Device.back();
        }
        assertSame(covers[0], covers[1]);
    }

    /** A file without a title tag (a cut MP3 has none) is listed by its file name and letter. */
    @Test
    public void untitledFileShowsItsFileName() throws Exception {
        Tones.make(new File(Device.storage(), "MP3 Cutter/Ringtone/plain.mp3"), 1);
        Device.launch();
        Device.advance(5100);
        Device.tap("My Studio");
        Device.tap("My Studio");
        assertTrue(Device.waitFor(() -> Device.texts().containsAll(Arrays.asList("P", "plain.mp3")), 5000));
    }
}
