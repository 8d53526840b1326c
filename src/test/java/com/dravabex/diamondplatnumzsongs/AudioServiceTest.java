/*
 * Drives AudioService in Robolectric in two ways: through the Audio520588 screen, by tapping its
 * rows, buttons and menu entries, and directly, by handing action intents to onStartCommand. setUp
 * calls AppHost.prepare and then takes the AudioService from AppHost, so every helper and
 * assertion in a test works on that one service object. The screen helpers run AppHost.runServices
 * after each user action, before anything is read. elapse advances the main looper's clock so that
 * playback time, track ends and timers run. The later tests build small Playlist objects with the
 * builder and check the service's state rules without any screen.
 */
package com.dravabex.diamondplatnumzsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravabex.diamondplatnumzsongs.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Key given to every list that playlist() builds; the list under the key "Other/list" in the
     * last test differs from it, and the service refuses that list.
     */
    private static final String KEY = "Audio520588/playlist_960141_683406_520588";
    /**
     * Extra name under which send() puts the track index of an action.
     */
    private static final String TRACK_INDEX = "com.dravabex.diamondplatnumzsongs.extra.TRACK_INDEX";

    /**
     * Fetched once in setUp and used by both the screen tests and the direct-intent tests.
     */
    private AudioService service;
    private Audio520588 activity;
    /**
     * Set by launch(); the launch-intent test destroys the screen through this controller before
     * it launches again.
     */
    private ActivityController<Audio520588> screen;

    @Before
    public void setUp() {
        AppHost.prepare();
        // The same instance is asserted on for the whole test, even after the screen is destroyed
        // and launched again.
        service = AppHost.service(AudioService.class);
    }

    /* the screen */

    private void launch(Intent intent) {
        // setup() takes the activity through create, start and resume with the given intent, which
        // is null for a plain launch; runServices follows before the test reads any state.
        screen = Robolectric.buildActivity(Audio520588.class, intent).setup();
        activity = screen.get();
        AppHost.runServices();
    }

    /**
     * Measures and lays out the list 480 px wide and the given height with exact specs, so the
     * RecyclerView creates view holders for the rows that fit; tests call it again after a change
     * so that rows rebind.
     */
    private RecyclerView layOut(int height) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private View row(int index) {
        // At 800 px the list lays out the rows the tests reach; for a position that was not laid
        // out the holder is null and this line throws NullPointerException.
        return layOut(800).findViewHolderForAdapterPosition(index).itemView;
    }

    private void tap(View view) {
        view.performClick();
        AppHost.runServices();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        AppHost.runServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    // the clock moves a few ms while the looper runs
    private void assertResumedAt(int pausedAt) {
        int position = service.getPosition();
        // Accepts from pausedAt up to 99 ms past it; paused at 1000, any reading from 1000 to 1099
        // passes, while 999 or 1100 fails.
        assertTrue(position + " after " + pausedAt, position >= pausedAt && position < pausedAt + 100);
    }

    private static void elapse(long millis) {
        // idleFor moves the paused main looper's clock forward by millis and runs every message
        // due in that span, which is how timers, blinks and track ends happen here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tappingATrackPlaysItAndShowsIt() {
        launch(null);
        tap(row(1));

        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Song Two", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals("0:03", text(R.id.time_total));
        // row() lays the list out again, so both rows show their state after the tap; only the
        // playing row is selected.
        assertTrue(row(1).isSelected());
        assertFalse(row(0).isSelected());
        elapse(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        launch(null);
        tap(row(0));
        elapse(1000);
        tap(activity.findViewById(R.id.pause));
        // Read right after the pause, so that the resume check measures from the frozen position
        // and not from a later clock.
        int pausedAt = service.getPosition();

        assertEquals(PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Once paused, the current-time label toggles every 500 ms: hidden at 500, shown at 1000,
        // hidden at 1500; tapping play must show it again even though the blink left it hidden.
        elapse(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        elapse(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        elapse(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        tap(activity.findViewById(R.id.play));
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertResumedAt(pausedAt);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    @Test
    public void nextAndPrevChangeTheTrackWhilePlaying() {
        launch(null);
        tap(row(0));

        tap(activity.findViewById(R.id.next));
        assertEquals("Song Two", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getPlaybackState());

        tap(activity.findViewById(R.id.prev));
        // From index 1, the first prev lands on 0 and the second wraps to the last row, 2, the
        // streamed "Live Radio", which keeps playing.
        tap(activity.findViewById(R.id.prev));
        assertEquals("Live Radio", text(R.id.track_title));
        assertTrue(service.isStreaming());
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void stopInTheMenuStopsAndResetsTheTime() {
        launch(null);
        tap(row(0));
        // 2500 ms shows as 0:02, so the label counts whole seconds rounded down.
        elapse(2500);
        assertEquals("0:02", text(R.id.time_current));

        // Stop drops the track entirely, and the time label and seek bar go back to zero instead
        // of holding the last position.
        menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(service.hasTrack());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRowOrSaysNoneIsPlaying() {
        launch(null);
        // With nothing played yet, the entry only toasts; the reset clears that toast, so the
        // final assertNull sees only toasts raised after it.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        tap(row(2));
        // the list keeps one row's height in the window's own layout passes
        RecyclerView list = activity.findViewById(R.id.recycler);
        LinearLayout.LayoutParams oneRow = (LinearLayout.LayoutParams) list.getLayoutParams();
        // Weight 0 with a fixed 48 px height keeps the list one row tall in the window's own
        // layout passes too, so those passes agree with layOut(48).
        oneRow.weight = 0;
        oneRow.height = 48;
        // Starting from the top with one row visible, row 0 is the last visible row, which proves
        // that row 2 is off screen before the menu acts.
        list.scrollToPosition(0);
        layOut(48);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        assertEquals(0, rows.findLastVisibleItemPosition());
        menu(R.id.goto_current_track);
        // The scroll the menu asked for is applied on the next layout pass; row 2 then comes first
        // and no toast was raised.
        layOut(48);
        assertEquals(2, rows.findFirstVisibleItemPosition());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch(null);
        tap(row(0));
        SeekBar bar = activity.findViewById(R.id.seekbar);

        // Calls the listener as a user drag would, with fromUser true, at 2000 ms; playback keeps
        // running, so values are compared in tenths of a second, and anything from 2000 to 2099
        // gives 20.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        AppHost.runServices();
        assertEquals(20, service.getPosition() / 100);
        assertEquals(20, bar.getProgress() / 100);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void aTrackEndMovesOnByTheRepeatMode() {
        launch(null);
        // Repeat-all is set before the last row, 2, is played, so when that track ends, after
        // TRACK_MILLIS plus a 100 ms margin, playback wraps to row 0 and keeps going.
        menu(R.id.repeat_mode_all);
        tap(row(2));

        elapse(AppHost.TRACK_MILLIS + 100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Song One", text(R.id.track_title));
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void aLaunchIntentPlaysItsTrackOnAFreshInstallAndFromTheSavedList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio520588.class);
        // AutoPlayTrack names the row to start; the first launch has no saved list yet, and the
        // second reads the one written when the first screen was destroyed.
        launch(new Intent(intent).putExtra("AutoPlayTrack", 1));

        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Song Two", service.getTrackTitle());
        assertEquals("Song Two", text(R.id.track_title));

        menu(R.id.stop);
        // Stopping, destroying the screen and running services leaves the list saved in
        // Audio520588_playlist.json in the app's files dir, which the second launch then uses.
        screen.pause().stop().destroy();
        AppHost.runServices();
        assertTrue(activity.getFileStreamPath("Audio520588_playlist.json").exists());
        launch(new Intent(intent).putExtra("AutoPlayTrack", 2));
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Live Radio", text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheErrorAsTitle() {
        launch(null);
        AudioItem.Builder missing = new AudioItem.Builder();
        missing.source = "missing.wav";
        missing.title = "Lost Song";
        missing.type = AudioItem.Type.ASSET;
        // Replaces row 0 in the service's own list before the tap, so the tap tries an asset that
        // cannot be opened; the player stays Stopped and shows the error text as the title.
        service.getPlaylist().items.set(0, missing.build());
        tap(row(0));

        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Unable to play Lost Song", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    /* the service's rules */

    private static Playlist playlist(String... titles) {
        // A title of "One" maps to track_one.wav and any other title to track_two.wav; every type
        // is ASSET, and the titles also fill the third array, so a reordered list keeps each title
        // tied to its file.
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = titles[i].equals("One") ? "track_one.wav" : "track_two.wav";
            types[i] = "ASSET";
        }
        return new Playlist.PlaylistBuilder(KEY, "test").addTracks(files, titles, titles, types).build();
    }

    /**
     * Calls onStartCommand directly with flags 0 and start id 1, then idles the looper so that
     * work the service posts runs, without moving the clock.
     */
    private void send(String action, Integer index) {
        Intent intent = new Intent(action);
        if (index != null) {
            intent.putExtra(TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachActionActsByTheState() {
        // Walks one list through each action in turn; how each action acts depends on the state
        // the previous one left.
        Playlist list = playlist("One", "Two");
        service.setPlaylist(list);
        service.startTrackIndex = 1;

        // PAUSE with no track is ignored, and the player stays Stopped.
        send(service.getPauseAction(), null);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        // no current track: PLAY without an index plays startTrackIndex
        send(service.getPlayAction(), null);
        assertEquals("Two", service.getTrackTitle());
        // The list's own playbackState follows the service's state.
        assertEquals(PlaybackState.Playing, list.playbackState);
        elapse(1000);
        send(service.getPauseAction(), null);
        int pausedAt = service.getPosition();
        elapse(1000);
        assertTrue(service.isPaused());
        assertFalse(service.isActive());
        // -1 resumes the current track where it was paused
        send(service.getPlayAction(), -1);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertResumedAt(pausedAt);

        send(service.getStopAction(), null);
        assertEquals(-1, service.getPosition());
        // After a stop, both position and duration read -1, since no track is loaded.
        assertEquals(-1, service.getDuration());
        assertFalse(service.hasTrack());
        // a stopped player only moves on NEXT
        send(service.getNextAction(), null);
        // NEXT from index 1 of the two-track list wraps to 0 but does not start playback.
        assertEquals(0, list.getCurrentIndex());
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());

        // pausing while preparing keeps the prepared track paused
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        // Sent without idling, so the track is still Preparing when PAUSE arrives; once
        // preparation finishes, track 0, "One", stays paused with its full duration known.
        assertEquals(PlaybackState.Preparing, service.getPlaybackState());
        send(service.getPauseAction(), null);
        assertEquals(PlaybackState.Paused, service.getPlaybackState());
        assertEquals(AppHost.TRACK_MILLIS, service.getDuration());
        assertEquals("One", service.getTrackTitle());
    }

    @Test
    public void aTrackEndRepeatsAdvancesOrStops() {
        // With T as TRACK_MILLIS: ONE_TRACK restarts "Two", so after T + 500 it is 500 ms into its
        // second play; ALL_TRACKS lets it end after T - 500 more and wraps to "One"; OFF moves
        // from "One" to "Two" and then stops at the end of the last row, leaving the index at 1.
        service.setPlaylist(playlist("One", "Two"));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        elapse(AppHost.TRACK_MILLIS + 500);
        assertEquals("Two", service.getTrackTitle());
        assertEquals(500, service.getPosition());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        elapse(AppHost.TRACK_MILLIS);
        assertEquals("One", service.getTrackTitle());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        elapse(AppHost.TRACK_MILLIS);
        assertEquals("Two", service.getTrackTitle());
        elapse(AppHost.TRACK_MILLIS);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aReloadedPlaylistReachesTheServiceOnlyWhenItIsTheSame() {
        // PLAY before any playlist waits for one
        send(service.getPlayAction(), 1);
        // PLAY with index 1 arrives before any list, so the player stays Stopped until
        // onPlaylistLoaded posts a list, and then plays that index.
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        Playlist first = playlist("One", "Two");
        AudioService.onPlaylistLoaded(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, service.getPlaylist());
        assertEquals("Two", service.getTrackTitle());

        // The reloaded list swaps the titles, so the playing "Two" (track_two.wav) now sits at
        // index 0; the service adopts the list, moves the current index there and carries the
        // Playing state onto it.
        Playlist reloaded = playlist("Two", "One");
        AudioService.onPlaylistExpanded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(0, reloaded.getCurrentIndex());
        assertEquals(PlaybackState.Playing, reloaded.playbackState);

        Playlist other = new Playlist.PlaylistBuilder("Other/list", "other")
                .addTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"ASSET"}).build();
        // A list under a different key is not taken: the service keeps its own list and goes on
        // playing.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(other, service.getPlaylist());
        assertTrue(service.isPlaying());
    }
}
