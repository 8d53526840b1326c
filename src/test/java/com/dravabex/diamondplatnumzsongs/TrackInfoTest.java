/*
 * Exercises the track info dialog and the share action of Audio520588 through real row
 * long-presses, against asset tracks, a live stream served by ShoutcastStandIn on localhost, and
 * Robolectric's fake media metadata. Info is fetched by an AsyncTask whose work runs inline while
 * its result is posted to the main looper, so a test sees the progress dialog first and the info
 * dialog only after idling. ManagedDialogs and the Framework reflector send managed dialog calls
 * to Android's own Activity code, so a shown dialog is restored after recreation. The last test
 * calls StreamInfoTask.parseStatusPage directly with bad pages.
 */
package com.dravabex.diamondplatnumzsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dravabex.diamondplatnumzsongs.stubs.ShoutcastStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Android's own managed dialogs: Robolectric's ShadowActivity keeps its own map instead, whose
     * removeDialog does not dismiss, whose showDialog prepares a dialog only once, and which is not
     * saved with the activity's state.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Each override forwards to the real Activity method through Framework; a plain call on
         * realActivity would land back in this shadow.
         */
        @Implementation
        protected void showDialog(int id) {
            reflector(Framework.class, realActivity).showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    /**
     * Kept so theInfoDialogSurvivesRecreation can recreate the activity; activity must be read
     * from it again afterwards.
     */
    private ActivityController<Audio520588> controller;
    private Audio520588 activity;
    /**
     * Set by startServer and stopped in tearDown, so a test that fails midway still frees the
     * port.
     */
    private ShoutcastStandIn server;

    @Before
    public void setUp() {
        AppHost.prepare();
        // a task's work runs at once on execute; its result still arrives through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(Audio520588.class).setup();
        activity = controller.get();
        AppHost.runServices();
    }

    @After
    public void tearDown() throws IOException {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the stream's server stand-in on port (0: a free one) and points the stream track at it. */
    private String startServer(int port) throws IOException {
        // The stream test expects this title and the figure 50 back in the dialog.
        server = new ShoutcastStandIn(port, "Tone, live", 50);
        server.start();
        // getPort gives the bound port, which differs from the argument when it is 0; item 2
        // becomes a stream track at that URL.
        String url = "http://localhost:" + server.getPort() + "/stream";
        setItem(2, url, "Live Radio", "The live stream", AudioItem.Type.STREAM, null);
        return url;
    }

    private void setItem(int index, String source, String title, String description, AudioItem.Type type,
                         String artist) {
        // Replaces the entry at index in the playlist of the AudioService obtained from AppHost,
        // so later menus and dialogs use the new item.
        AudioItem.Builder item = new AudioItem.Builder();
        item.source = source;
        item.title = title;
        item.description = description;
        item.type = type;
        item.artist = artist;
        AppHost.service(AudioService.class).getPlaylist().items.set(index, item.build());
    }

    private View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out at 480 by 800 before the holder is looked up. An index outside that area has no
        // holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row and picks the context menu's entry of that group. */
    private void longPress(int index, int group) {
        // Unlike a direct onCreateItemContextMenu call, createContextMenu on the row goes through
        // the view's own context-menu path. fail names the group when no entry matches.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no context menu entry of group " + group);
    }

    /** Track info on a row: the progress dialog shows, then gives way to the info dialog. */
    private Dialog trackInfo(int index) {
        // Group 6 is track info.
        longPress(index, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog shows at once because only the task's result is queued. Idling the
        // looper delivers it, which dismisses the progress dialog and shows the info dialog.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /** The text of a section of the info dialog, null while it is hidden. */
    private static String text(Dialog dialog, int id) {
        // A section counts only when VISIBLE; GONE and INVISIBLE both read as null.
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String shared() {
        // getNextStartedActivity takes the intent off the queue, so each share is read once; the
        // shared text is the EXTRA_TEXT extra.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String shareInMenu() {
        shadowOf(activity).clickMenuItem(R.id.share);
        return shared();
    }

    @Test
    public void streamTrackInfoShowsTheServersTitleAndFigures() throws IOException {
        String url = startServer(0);
        // Opening the stream and reading one byte makes this connection a listener, giving the
        // "Listeners: 1" and "Peak listeners: 1" lines while the try block keeps it open.
        try (InputStream listener = new URL(url).openStream()) {
            listener.read();
            Dialog dialog = trackInfo(2);

            // The server's title follows the item title after a blank line; the artist section
            // stays hidden because the stream item has no artist.
            assertEquals("Live Radio\n\nTone, live", text(dialog, R.id.title_text));
            assertEquals("Stream is online\nListeners: 1 of 50\nPeak listeners: 1\nMax listeners: 50\n"
                    + "Bitrate: 64 kbps", text(dialog, R.id.shoutcast_text));
            assertEquals("The live stream", text(dialog, R.id.description_text));
            assertNull(text(dialog, R.id.artist_text));
        }
    }

    @Test
    public void aServerThatIsDownGivesTitleAndDescriptionAndIsNotAskedAgain() throws IOException {
        String url = startServer(0);
        // The port is kept so the restarted server answers on the same URL that lastBadHtmlUrl
        // holds.
        int port = server.getPort();
        server.stop();
        Dialog dialog = trackInfo(2);

        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("The live stream", text(dialog, R.id.description_text));
        // A failed fetch records the URL in lastBadHtmlUrl, and the dialog drops the server
        // section.
        assertEquals(url, activity.lastBadHtmlUrl);

        // the server is back, yet the screen does not ask it for that url again
        startServer(port);
        dialog = trackInfo(2);
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void assetTrackInfoShowsTitleDescriptionAndMetadata() {
        // Track 0 has no registered metadata, so its title section holds only the title and the
        // figures section is hidden.
        Dialog dialog = trackInfo(0);
        assertEquals("Song One", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("The first song", text(dialog, R.id.description_text));

        // an asset with embedded metadata
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every file descriptor maps to the key "asset", so this metadata is returned for track
        // 1's asset. Artist and year join the title after a blank line, and a bitrate of 128000
        // shows as 128 kbps.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        dialog = trackInfo(1);
        assertEquals("Song Two\n\nThe Band\n2019", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("\nBitrate: 128 kbps"));
        assertEquals("The second song", text(dialog, R.id.description_text));
    }

    @Test
    public void theInfoDialogSurvivesRecreation() {
        Dialog before = trackInfo(0);
        // recreate saves and restores the activity's state, which with ManagedDialogs includes
        // Android's managed dialog record. The old dialog is dismissed, and after idling a new one
        // is rebuilt with the same sections.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog after = ShadowDialog.getLatestDialog();
        assertFalse(before.isShowing());
        assertTrue(after.isShowing());
        assertEquals("Song One", text(after, R.id.title_text));
        assertEquals("The first song", text(after, R.id.description_text));
    }

    @Test
    public void shareOnATrackSendsListeningTo() {
        // Group 4 is share. A track without an artist gives "Listening to", the title and the
        // source; an artist is added in parentheses after the title.
        longPress(0, 4);
        assertEquals("Listening to Song One track_one.wav", shared());

        setItem(1, "track_two.wav", "Song Two", "", AudioItem.Type.ASSET, "The Band");
        longPress(1, 4);
        assertEquals("Listening to Song Two (The Band) track_two.wav", shared());
    }

    @Test
    public void shareInTheMenuTakesThePlayingTrackElseTheCurrentItemElseTheAppName() {
        // With nothing playing and no current item, the app name is shared. Clicking row 1 plays
        // it, and the shared text has no artist; after stop, the current item is shared with its
        // artist.
        assertEquals("Listening to Diamond Platnumz Songs", shareInMenu());

        setItem(1, "track_two.wav", "Song Two", "", AudioItem.Type.ASSET, "The Band");
        row(1).performClick();
        AppHost.runServices();
        assertEquals("Listening to Song Two track_two.wav", shareInMenu());

        shadowOf(activity).clickMenuItem(R.id.stop);
        AppHost.runServices();
        assertEquals("Listening to Song Two (The Band) track_two.wav", shareInMenu());
    }

    @Test
    public void aStatusPageThatIsShortMalformedOrEmptyGivesNoData() {
        // A six-field page is short, a non-number field is malformed, and an empty page has no
        // fields. assertSame requires each to return the same PlaylistResult.empty() instance.
        assertSame(PlaylistResult.empty(), StreamInfoTask.parseStatusPage("<body>3,1,5,50,4,64</body>"));
        assertSame(PlaylistResult.empty(), StreamInfoTask.parseStatusPage("<body>3,1,five,50,4,64,Song</body>"));
        assertSame(PlaylistResult.empty(), StreamInfoTask.parseStatusPage(""));
    }
}
