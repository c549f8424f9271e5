/*
 * Robolectric tests of the merge screen. Songs are made as tones by Tones.make and put into Music
 * through Device.putMusic, and the screen is reached from the home screen. Ticked songs then form
 * the merge list shown by MergeMusicFragment. tickFromHome stores that fragment's RecyclerView in
 * the list field, and rows, drag and tickRows read it, so those helpers only work after
 * tickFromHome in the same test. The order test checks the merged file itself, by its length and
 * by mean volumes that an external ffmpeg process measures, so ffmpeg has to be on the path.
 */
package com.android.mp3cutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.mp3cutter.R;
import com.android.mp3cutter.Tones;
import com.android.mp3cutter.dialogs.SaveDialog;
import com.android.mp3cutter.fragment.MergeMusicFragment;
import com.meldevex.mp3cutter.ringtone.activity.ResultActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class MergeAudioActivityTest {

    private Application app;
    /**
     * Set only by tickFromHome. Tests that use openMerge alone leave it null.
     */
    private RecyclerView list;

    @Rule
    public final TestRule device = Device.rule();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Puts a one-second tone of each name in Music and opens Merge from the home screen. */
    private void openMerge(String... names) throws Exception {
        for (String name : names) {
            // Each tone is made beside the storage folder and then handed to putMusic, so its file
            // name becomes its name in the list.
            Device.putMusic(Tones.make(new File(Device.storage().getParentFile(), name), 1));
        }
        Device.launch();
        Device.advance(5100);
        // Merge is tapped twice, as Cut is in the cut test, where the first tap asks for storage.
        Device.tap(app.getString(R.string.merge));
        Device.tap(app.getString(R.string.merge));
    }

    /**
     * Puts the songs (name, seconds, silent) in Music, opens Merge from the home screen, ticks them
     * in this order and goes on to the merge list.
     */
    private void tickFromHome(Object... songs) throws Exception {
        // The arguments are read in triples of name, seconds and silent. For example ("Beep.mp3",
        // 1, false, "Quiet.mp3", 2, true) makes two songs. A count that is not a multiple of three
        // runs past the end of the array, and wrong types fail the casts.
        for (int i = 0; i < songs.length; i += 3) {
            File song = new File(Device.storage().getParentFile(), (String) songs[i]);
            // volume=0 turns the tone into silence and volume=1 leaves it as made, which gives the
            // order test an audible and a silent song to tell apart.
            Device.putMusic(Tones.make(song, (Integer) songs[i + 1], "-af", "volume=" + ((Boolean) songs[i + 2] ? 0 : 1)));
        }
        // Called with no names, so openMerge adds no songs beyond those just put in Music.
        openMerge();
        for (int i = 0; i < songs.length; i += 3) {
            Device.tap((String) songs[i]);
        }
        // The button label carries the tick count. Six arguments give two songs, so the label ends
        // in "(2)".
        String merge = app.getString(R.string.merge_n) + "(" + songs.length / 3 + ")";
        assertTrue(Device.waitFor(() -> Device.texts().contains(merge), 3000));
        Device.tap(merge);
        Device.advance(600);
        // If no MergeMusicFragment is attached, list stays as it was, and the helpers that use it
        // fail.
        for (Fragment f : ((MergeAudioActivity) Device.activity()).getSupportFragmentManager().getFragments()) {
            if (f instanceof MergeMusicFragment) {
                list = f.getView().findViewById(R.id.rvMergeMusic);
            }
        }
    }

    /** The merge list's rows as shown: number and name. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives null for a row that is not laid out, so rows
            // only works while every row fits on screen.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows.add(((TextView) row.findViewById(R.id.tvNumber)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvSongName)).getText());
        }
        return rows;
    }

    /** Drags a row by one place, as ItemTouchHelper does while the finger passes the next row. */
    private void drag(int from, int to) {
        // ItemTouchHelper attaches itself as an item decoration. Its private callback is read from
        // decoration 0, which assumes the helper is the first decoration.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(list.getItemDecorationAt(0), "mCallback");
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(from);
        RecyclerView.ViewHolder target = list.findViewHolderForAdapterPosition(to);
        // onMove must accept the swap before onMoved is called with it, the same pair of calls
        // ItemTouchHelper makes, with zero drop coordinates.
        assertTrue(callback.onMove(list, dragged, target));
        // One call moves a row by one place only, so a move of two places takes two drag calls, as
        // in the drag test.
        callback.onMoved(list, dragged, from, target, to, 0, 0);
        Device.advance(500);
    }

    /** The mean volume (dB) of a stretch of a file, read by ffmpeg's volumedetect. */
    private static double meanVolume(File file, double from, double to) throws Exception {
        // atrim keeps the seconds from..to and volumedetect measures them. The null muxer writes
        // nothing. ffmpeg prints its statistics on stderr, so stderr is merged into the stream
        // read below.
        Process process = new ProcessBuilder("ffmpeg", "-hide_banner", "-i", file.getPath(), "-af",
                "atrim=" + from + ":" + to + ",volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe buffer cannot stall ffmpeg while the
        // test waits for it to exit.
        Matcher m = Pattern.compile("mean_volume: (\\S+) dB").matcher(new String(process.getInputStream().readAllBytes()));
        process.waitFor();
        // Fails if ffmpeg printed no mean_volume line, for example when the file could not be
        // read.
        assertTrue(m.find());
        return Double.parseDouble(m.group(1));
    }

    @Test
    public void mergesTheSongsInTheOrderOfTheMergeList() throws Exception {
        // Beep is 1 s and audible, Quiet is 2 s and silent.
        tickFromHome("Beep.mp3", 1, false, "Quiet.mp3", 2, true);
        assertEquals(List.of("1 Beep.mp3", "2 Quiet.mp3"), rows());
        // Dragging row 1 onto row 0 puts Quiet first, and the numbers are shown again from 1.
        drag(1, 0);
        assertEquals(List.of("1 Quiet.mp3", "2 Beep.mp3"), rows());
        Device.tap(app.getString(R.string.done) + "(2)");
        ((EditText) ((SaveDialog) Device.front()).findViewById(R.id.tvName)).setText("mix");
        Device.tap(app.getString(R.string.ok));
        Device.advance(600);

        assertTrue(Device.waitFor(() -> Device.activity() instanceof ResultActivity, 20000));
        // The file lands in the Ringtone folder under the name typed in the save dialog.
        File out = new File(Device.storage(), "MP3 Cutter/Ringtone/mix.mp3");
        assertEquals(out.getPath(), Device.activity().getIntent().getStringExtra("result_file"));
        Device.advance(1000);
        Device.back();
        // Back from the result lands on HomeActivity, so the merge screens were closed and only
        // one result screen was opened.
        assertTrue("one result screen, over home", Device.activity() instanceof HomeActivity);
        // 2 s of Quiet plus 1 s of Beep gives 3 s, within 0.15 s.
        assertEquals(3.0, Tones.duration(out), 0.15);
        // 0.2 to 1.8 s lies inside Quiet and 2.2 to 2.8 s inside Beep. The 0.2 s margins keep both
        // stretches away from the join at 2 s, so the check only passes if Quiet comes first.
        assertTrue("silence first", meanVolume(out, 0.2, 1.8) < -60);
        assertTrue("then the beep", meanVolume(out, 2.2, 2.8) > -30);
    }

    @Test
    public void untickingTheLastSongEmptiesTheMergeList() throws Exception {
        openMerge("A.mp3");
        Device.tap("A.mp3");
        // A second tap on the same song unticks it, so the count falls back to 0.
        Device.tap("A.mp3");
        assertTrue(Device.texts().contains(app.getString(R.string.merge_n) + "(0)"));
        for (Fragment f : ((MergeAudioActivity) Device.activity()).getSupportFragmentManager().getFragments()) {
            if (f instanceof MergeMusicFragment) {
                assertEquals(View.VISIBLE, f.getView().findViewById(R.id.textNoItem).getVisibility());
            }
        }
    }

    /** A file named just ".mp3" in the Zing MP3 folder is listed by an empty name, with a blank letter. */
    @Test
    public void aSongWithAnEmptyNameShowsABlankLetter() throws Exception {
        // Made straight in that folder under storage rather than through putMusic, so the screen
        // has to find it there.
        Tones.make(new File(Device.storage(), "Zing MP3/.mp3"), 1);
        openMerge("B.mp3");
        // The blank " " is the letter of the empty-named song, and "B" is the letter of B.mp3.
        assertTrue(Device.waitFor(() -> Device.texts().containsAll(List.of(" ", "B", "B.mp3")), 5000));
        Device.tap(" ");
        Device.tap("B.mp3");
        Device.tap(app.getString(R.string.merge_n) + "(2)");
        // On the merge list both rows carry their numbers 1 and 2 beside their letters.
        assertTrue(Device.waitFor(() -> Device.texts().containsAll(List.of("1", " ", "2", "B", "B.mp3")), 5000));
    }

    /** Taps the box of each of these rows of the merge list, then gives the boxes' states. */
    private List<Boolean> tickRows(int... rows) {
        for (int row : rows) {
            // The box view itself is tapped, because rows are told apart by position here, not by
            // text.
            Device.tap(list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.checkbox));
        }
        List<Boolean> ticked = new ArrayList<>();
        // The states are read over the laid-out children in child order, not by adapter position,
        // so all rows have to be on screen, as the seven in the add test are.
        for (int i = 0; i < list.getChildCount(); i++) {
            ticked.add(((CheckBox) list.getChildAt(i).findViewById(R.id.checkbox)).isChecked());
        }
        return ticked;
    }

    /** A song added with the picker leaves the ticked songs ticked, and the rows rebound report nothing. */
    @Test
    public void tickedSongsStayTickedWhenASongIsAdded() throws Exception {
        tickFromHome("A.mp3", 1, false, "B.mp3", 1, false, "C.mp3", 1, false, "D.mp3", 1, false,
                "E.mp3", 1, false, "F.mp3", 1, false);
        // G is made in the MP3 Cutter folder under storage, so the add picker can offer it.
        Tones.make(new File(Device.storage(), "MP3 Cutter/G.mp3"), 1);
        Device.tap(app.getString(R.string.select));
        // Ticks B and C, at rows 1 and 2.
        tickRows(1, 2);
        Device.tap(Device.activity().findViewById(R.id.ivAdd));
        Device.tap("G.mp3");
        // With no arguments tickRows only reads. The seven boxes after G is added show that B and
        // C are still ticked and that G came in unticked.
        assertEquals(List.of(false, true, true, false, false, false, false), tickRows());
        // Tapping rows 1 and 2 again unticks B and C. Delete then hides only if no other row still
        // counts as ticked.
        tickRows(1, 2);
        assertEquals(View.GONE, Device.activity().findViewById(R.id.ivDelete).getVisibility());
    }

    @Test
    public void aBoxTickedAfterADragSelectsItsOwnSong() throws Exception {
        tickFromHome("A.mp3", 1, false, "B.mp3", 1, false, "C.mp3", 1, false);
        Device.tap(app.getString(R.string.select));
        drag(0, 1);
        // A moves from 0 to 1 and then from 1 to 2, one place per call.
        drag(1, 2);
        assertEquals(List.of("1 B.mp3", "2 C.mp3", "3 A.mp3"), rows());
        // Position 2 now holds A, so the delete below removes A only if the box is tied to the
        // song it shows now.
        Device.tap(list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.checkbox));
        Device.tap(app.getString(R.string.delete));
        assertEquals(List.of("1 B.mp3", "2 C.mp3"), rows());
        // The done label follows the shorter list down to 2.
        assertTrue(Device.texts().contains(app.getString(R.string.done) + "(2)"));
    }

    /** Turned while open, the screen lists the songs again and a tapped one goes on the merge list. */
    @Test
    public void aTurnedScreenStillListsAndTicks() throws Exception {
        openMerge("A.mp3");
        // Turning the screen recreates the activity, so the tap below goes to the new instance and
        // its list.
        Device.rotate();
        Device.tap("A.mp3");
        // On failure the message shows every text on screen.
        assertTrue(Device.texts().toString(), Device.texts().contains(app.getString(R.string.merge_n) + "(1)"));
    }

    /** Back on the screen, the songs shown are sorted by the chosen key, by type here. */
    @Test
    public void aReturnKeepsTheSongsSortedByType() throws Exception {
        openMerge("Bell.wav");
        Device.tap(app.getString(R.string.sort));
        Device.tap(app.getString(R.string.sort_type));
        // A new song, found by a pull to refresh, and a search that shows both.
        Device.putMusic(Tones.make(new File(Device.storage().getParentFile(), "Beep.mp3"), 1));
        // The refresh listener is read from SwipeRefreshLayout's private field and called
        // directly, instead of replaying a pull gesture.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(Device.activity().findViewById(R.id.swipeLayout), "mListener");
        refresh.onRefresh();
        Device.idle();
        Device.tap(app.getString(R.string.search));
        ((EditText) Device.activity().findViewById(R.id.etSearch)).setText("be");
        Device.idle();
        // The user goes to another app and comes back.
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Device.idle();
        // Texts starting with "Be" are kept, which leaves out the lowercase "be" in the search
        // box. assertEquals then checks that both songs are still shown and in this order.
        assertEquals(List.of("Beep.mp3", "Bell.wav"), Device.texts().stream().filter(t -> t.startsWith("Be")).collect(Collectors.toList()));
    }
}
