/*
 * Tests Playlist and Audio520588_PlaylistManager, both through the Audio520588 screen and by
 * calling them directly. The manager runs on intents whose action and extra names are built from
 * the A and P prefixes, and it answers with local broadcasts. recordBroadcasts collects those
 * broadcasts in arrival order, and names() shortens them, so a test can compare sequences such as
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED on a first start. Saved lists pass
 * through Audio520588_playlist.json by way of Playlist.PlaylistFile. The later tests exercise
 * advance, previous and shuffle on lists from build(), and the builder's handling of bad input.
 */
package com.dravabex.diamondplatnumzsongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * File that the screen saves its list to, and that the tests read back or overwrite.
     */
    private static final String FILE = "Audio520588_playlist.json";
    private static final String KEY = "Audio520588/playlist_960141_683406_520588";
    /**
     * Prefix of the manager's extra names; STATUS, FILENAME and MAX_AGE_MILLISECS follow it.
     */
    private static final String P = "com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.";
    /**
     * Prefix of the manager's action and broadcast names; without its last dot, it is also the
     * name of the SharedPreferences file the refresh test edits.
     */
    private static final String A = "com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller that start() builds; tearDown destroys each one unless a test already
     * removed and destroyed it.
     */
    private final List<ActivityController<Audio520588>> screens = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void setUp() {
        AppHost.prepare();
        // Clears the manager's static current list, so a list from one test cannot carry into the
        // next; the error-path test needs no current list at all.
        Audio520588_PlaylistManager.setCurrentPlaylist(null);
    }

    /** LocalBroadcastManager outlives a test: unregister what this test registered. */
    @After
    public void tearDown() {
        for (ActivityController<Audio520588> c : screens) {
            // Each screen is taken down in lifecycle order: pause, stop, destroy.
            c.pause().stop().destroy();
        }
        for (BroadcastReceiver r : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Audio520588 start() {
        ActivityController<Audio520588> c = Robolectric.buildActivity(Audio520588.class).setup();
        screens.add(c);
        // Services run before the activity is returned, so the screen's list is loaded, or built
        // and saved, by the time the test reads it.
        AppHost.runServices();
        return c.get();
    }

    private static RecyclerView list(Audio520588 a) {
        RecyclerView rv = a.findViewById(R.id.recycler);
        // 1600 px is tall enough to lay out all three rows as children, so getChildAt reaches row
        // 2.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    private static Playlist playlistOf(Audio520588 a) {
        // The adapter's playlist is the list the screen shows, read after a fresh layout.
        return ((PlaylistAdapter) list(a).getAdapter()).playlist;
    }

    private static Menu menu(Audio520588 a) {
        Menu m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        // Prepare runs after create, so the checked states reflect the current repeat and shuffle
        // modes.
        a.onPrepareOptionsMenu(m);
        return m;
    }

    private void runManager(Intent i) {
        // The service is created, but onHandleIntent is called on the test thread, so its work is
        // done when the call returns; idle() then delivers the broadcasts it sent.
        Robolectric.buildService(Audio520588_PlaylistManager.class, i).create().get().onHandleIntent(i);
        idle();
    }

    private List<Intent> recordBroadcasts() {
        final List<Intent> got = new ArrayList<>();
        IntentFilter f = new IntentFilter();
        // One filter takes all five manager broadcasts.
        for (String s : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            f.addAction(A + "broadcast." + s);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        // Kept so that tearDown can unregister it.
        receivers.add(r);
        LocalBroadcastManager.getInstance(app).registerReceiver(r, f);
        return got;
    }

    private static Playlist build(int n, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        // Tracks are t0.wav, t1.wav and so on, with titles T0, T1 and so on, all of type ASSET; n
        // of 0 gives an empty list.
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            types[i] = "ASSET";
        }
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(KEY, "Songs");
        b.repeatMode = repeat;
        b.shuffleMode = shuffle;
        return b.addTracks(files, titles, titles, types).build();
    }

    private void savePlaylistFile(Playlist pl) throws Exception {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            // Writes in the same PlaylistFile format that the screen and the manager read.
            new Playlist.PlaylistFile(pl).write(out);
        }
    }

    @Test
    public void listShowsEveryTrackAndTapAndLongPressReachTheScreen() {
        // Tapping row 1 makes it current, and pausing marks that row with the platform pause icon
        // while row 0's mark stays hidden; the context menu for row 2 takes the track title as its
        // header, and its first entry's id is 2, the row's position.
        Audio520588 a = start();
        RecyclerView rv = list(a);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Song One", ((TextView) rv.getChildAt(0).findViewById(R.id.playlist_item_title)).getText());
        assertEquals("Live Radio", ((TextView) rv.getChildAt(2).findViewById(R.id.playlist_item_title)).getText());

        rv.getChildAt(1).performClick();
        AppHost.runServices();
        assertEquals(1, playlistOf(a).getCurrentIndex());
        a.findViewById(R.id.pause).performClick();
        AppHost.runServices();
        assertEquals(AudioService.PlaybackState.Paused, playlistOf(a).playbackState);
        // Laid out again so that the rows rebind with the paused state.
        rv = list(a);
        ImageView mark = rv.getChildAt(1).findViewById(R.id.playlist_item_state);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, rv.getChildAt(0).findViewById(R.id.playlist_item_state).getVisibility());

        ContextMenuBuilder cm = new ContextMenuBuilder(a);
        rv.getChildAt(2).createContextMenu(cm);
        assertEquals("Live Radio", cm.getHeaderTitle());
        assertEquals(2, cm.getItem(0).getItemId());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetModesThatSurviveRestart() {
        Audio520588 a = start();
        View shuffle = a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        // The filter while shuffle is off, kept to show that turning shuffle on changes it.
        Object offFilter = ((ImageView) shuffle).getColorFilter();
        shuffle.performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(offFilter, ((ImageView) shuffle).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlistOf(a).shuffleMode);
        // The shuffle order covers all three tracks, with no index repeated.
        assertEquals(3, new HashSet<>(playlistOf(a).shuffleOrder).size());
        assertTrue(menu(a).findItem(R.id.shuffle_mode_on).isChecked());

        // Each repeat tap moves one mode on from OFF: current song, then all songs, then off
        // again; only the first of these shows the repeat-one icon.
        String[] toasts = {"repeating_current_song", "repeating_all_songs", "repeat_is_off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(a.getString(a.getResources().getIdentifier(toasts[i], "string", a.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        assertEquals(Playlist.RepeatMode.OFF, playlistOf(a).repeatMode);

        Menu m = menu(a);
        a.onOptionsItemSelected(m.findItem(R.id.repeat_mode_all));
        a.onOptionsItemSelected(m.findItem(R.id.shuffle_mode_off));
        assertTrue(menu(a).findItem(R.id.repeat_mode_all).isChecked());

        // Destroying the screen and starting it again proves that the modes chosen from the menu
        // were saved and loaded back.
        screens.remove(0).pause().stop().destroy();
        Audio520588 again = start();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlistOf(again).repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlistOf(again).shuffleMode);
        m = menu(again);
        assertTrue(m.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(m.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void prevAndNextMoveTheSelectionWhenNothingPlays() {
        Audio520588 a = start();
        a.findViewById(R.id.next).performClick();
        a.findViewById(R.id.next).performClick();
        AppHost.runServices();
        assertEquals(1, playlistOf(a).getCurrentIndex());
        a.findViewById(R.id.prev).performClick();
        // Services run only after both taps; from index 1, the two prev taps wrap past 0 to the
        // last row, 2.
        a.findViewById(R.id.prev).performClick();
        AppHost.runServices();
        assertEquals(2, playlistOf(a).getCurrentIndex());
    }

    /** The broadcasts received since the last call, by name. */
    private static List<String> names(List<Intent> got) {
        List<String> names = new ArrayList<>();
        for (Intent i : got) {
            // Strips A plus "broadcast.", leaving names such as PLAYLIST_SAVED.
            names.add(i.getAction().substring((A + "broadcast.").length()));
        }
        // Clears the list, so the next call returns only broadcasts received after this one.
        got.clear();
        return names;
    }

    @Test
    public void firstStartBuildsAndSavesTheListThenLaterStartsLoadItAndRefreshRebuildsIt() throws Exception {
        List<Intent> got = recordBroadcasts();
        Audio520588 a = start(); // no file yet: LOAD, EXPAND, SAVE
        // The first broadcast's STATUS says why loading failed: there is no file yet.
        assertEquals("NOT_FOUND", got.get(0).getStringExtra(P + "STATUS"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(got));
        assertEquals(PlaylistManagerStatus.SAVED, Audio520588_PlaylistManager.getStatus(a));
        assertEquals(3, list(a).getAdapter().getItemCount());
        assertNotNull(menu(a).findItem(R.id.refresh));

        list(a).getChildAt(1).performClick();
        AppHost.runServices();
        screens.remove(0).pause().stop().destroy();
        AppHost.runServices(); // leaving the screen saves the list
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), names(got));
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        // Reading the file back shows that the saved list kept the tapped row 1 as current.
        f.read(app, FILE);
        assertEquals(1, new Playlist(f, app).getCurrentIndex());

        a = start();
        // With the file present, the second start loads it and then saves.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), names(got));
        assertEquals(KEY, playlistOf(a).folder);
        Menu m = menu(a);
        a.onOptionsItemSelected(m.findItem(R.id.refresh));
        // While the refresh runs, its menu entry shows an action view, which is removed once the
        // EXPANDED and SAVED broadcasts have come.
        assertNotNull(m.findItem(R.id.refresh).getActionView());
        AppHost.runServices(); // EXPAND, then SAVE
        assertNull(m.findItem(R.id.refresh).getActionView());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(got));
        assertEquals(3, list(a).getAdapter().getItemCount());

        // Refresh, then leave while the manager expands: the player takes the rebuilt list
        a.onOptionsItemSelected(m.findItem(R.id.refresh));
        // Forces the stored STATUS to EXPANDING just before the screen is destroyed; afterwards
        // the AudioService still holds the rebuilt three-track list with row 1 current.
        app.getSharedPreferences(A.substring(0, A.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        screens.remove(0).pause().stop().destroy();
        AppHost.runServices();
        Playlist playing = AppHost.service(AudioService.class).getPlaylist();
        assertEquals(3, playing.size());
        assertEquals(1, playing.getCurrentIndex());
    }

    @Test
    public void managerErrorPathsBroadcastTheirStatus() throws Exception {
        List<Intent> got = recordBroadcasts();
        // no current playlist (NOT_LOADED makes any screen still listening set one: it goes last)
        runManager(new Intent(A + "action.EXPAND"));
        runManager(new Intent(A + "action.SAVE").putExtra(P + "FILENAME", FILE));
        runManager(new Intent(A + "action.LOAD"));
        runManager(new Intent(A + "action.LOAD").putExtra(P + "FILENAME", "missing.json"));
        String[][] expected = {{"ERROR", "ERROR_EXPANDING"}, {"ERROR", "ERROR_SAVING"},
                {"ERROR", "ERROR_LOADING"}, {"PLAYLIST_NOT_LOADED", "NOT_FOUND"}};
        assertEquals(expected.length, got.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(A + "broadcast." + expected[i][0], got.get(i).getAction());
            assertEquals(expected[i][1], got.get(i).getStringExtra(P + "STATUS"));
        }

        // a saved file that holds garbage: the screen rebuilds the list and saves over it
        got.clear();
        // Overwrites the saved file with bytes that are not a playlist.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        Audio520588 a = start();
        // Loading fails as ERROR_LOADING inside PLAYLIST_NOT_LOADED; the screen then expands and
        // saves a readable three-track file over it.
        assertEquals("ERROR_LOADING", got.get(0).getStringExtra(P + "STATUS"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(got));
        assertEquals(3, list(a).getAdapter().getItemCount());
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.read(app, FILE);
        assertEquals(3, new Playlist(f, app).size());
    }

    @Test
    public void advanceAndPreviousFollowRepeatModeSequentially() {
        // Three tracks with repeat OFF: a completed last track returns -1 and leaves the index at
        // 2, while a manual advance wraps 2 to 0 and previous wraps 0 back to 2. ONE_TRACK repeats
        // only on completion, so a manual advance still moves 2 to 0. ALL_TRACKS wraps a completed
        // last track to 0, but an empty list gives -1 even then.
        Playlist p = build(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(0, p.advance(Playlist.AdvanceReason.COMPLETED));
        p.setCurrentIndex(2);
        assertEquals(-1, p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.previous());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, build(0, Playlist.RepeatMode.ALL_TRACKS, null).advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInShuffleOrder() {
        Playlist p = build(6, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        p.setCurrentIndex(4);
        // shuffle() puts the current track, 4, first in shuffleOrder, and completed advances then
        // follow that order through positions 1 to 5.
        p.shuffle();
        assertEquals(Integer.valueOf(4), p.shuffleOrder.get(0));
        HashSet<Integer> seen = new HashSet<>();
        seen.add(4);
        for (int i = 1; i < 6; i++) {
            assertEquals(p.shuffleOrder.get(i).intValue(), p.advance(Playlist.AdvanceReason.COMPLETED));
            seen.add(p.getCurrentIndex());
        }
        assertEquals(6, seen.size());
        // After the sixth track, repeat OFF ends with -1 and the index stays on the last shuffled
        // track, so previous returns the entry before it in shuffleOrder.
        assertEquals(-1, p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(p.shuffleOrder.get(4).intValue(), p.previous());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, the first advance goes from shuffleOrder[4] to shuffleOrder[5], and
        // the next wraps round to shuffleOrder[0], which is 4.
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(4, p.advance(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void fileRoundTripsAndOldCopyIsStale() throws Exception {
        // A ONE_TRACK, SHUFFLE list with row 1 current is written and read back; each checked
        // field must match, and the read must end in the COMPLETED state.
        Playlist p = build(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SHUFFLE);
        p.setCurrentIndex(1);
        savePlaylistFile(p);
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.read(app, FILE);
        Playlist q = new Playlist(f, app);
        assertEquals(Playlist.PlaylistFile.FileState.COMPLETED, f.state);
        assertTrue(q.isSameAs(p));
        assertEquals(p.items, q.items);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, q.repeatMode);
        assertEquals(1, q.getCurrentIndex());
        assertEquals(KEY, q.folder);
        try {
            // Reading a file that does not exist throws FileNotFoundException.
            new Playlist.PlaylistFile().read(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved time back by 2 × 86400000 ms, two days, against the one-day
        // MAX_AGE_MILLISECS of the next LOAD, so that load reports STALE.
        json.put("savedTimeMillis", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        List<Intent> got = recordBroadcasts();
        runManager(new Intent(A + "action.LOAD").putExtra(P + "FILENAME", FILE).putExtra(P + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("STALE", got.get(0).getStringExtra(P + "STATUS"));
        // The intent from createLoadIntent loads the same two-day-old file and broadcasts
        // PLAYLIST_LOADED.
        runManager(Audio520588_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(A + "broadcast.PLAYLIST_LOADED", got.get(1).getAction());
    }

    @Test
    public void builderWithMismatchedArraysGivesAnEmptyPlaylist() {
        // The titles array has one entry against two in each of the others, so build gives an
        // empty list, on which index 0 is invalid and advance returns -1.
        Playlist p = new Playlist.PlaylistBuilder(KEY, "x")
                .addTracks(new String[]{"a", "b"}, new String[]{"A"}, new String[]{"d", "e"}, new String[]{"ASSET", "ASSET"})
                .build();
        assertEquals(0, p.size());
        assertFalse(p.isValidIndex(0));
        assertEquals(-1, p.advance(Playlist.AdvanceReason.MANUAL));
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder(KEY, "x");
        // After cancel(), build returns null even for consistent empty arrays.
        cancelled.cancel();
        assertNull(cancelled.addTracks(new String[0], new String[0], new String[0], new String[0]).build());
    }
}
