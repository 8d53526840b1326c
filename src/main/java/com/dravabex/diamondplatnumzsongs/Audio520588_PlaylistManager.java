/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * CANCEL is acted on in onStartCommand on the main thread. Each step records a
 * PlaylistManagerStatus in a volatile field and in SharedPreferences, so other components can
 * query progress through the static helpers without binding to the service. Results go out as
 * local broadcasts. A loaded or expanded playlist is kept in the static currentPlaylist and passed
 * to AudioService. Cancellation works through the cancelled flag and by marking the playlistFile
 * and playlistExpander objects that the worker is using.
 */
package com.dravabex.diamondplatnumzsongs;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio520588_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. It is set by a successful LOAD or EXPAND
     * and by setCurrentPlaylist, and it is the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
     * the write visible there. It is never cleared within an instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last setStatus value, used for the STATUS extra in broadcasts.
     */
    private volatile PlaylistManagerStatus status;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    private LocalBroadcastManager broadcastManager;

    public Audio520588_PlaylistManager() {
        super("Audio520588_PlaylistManager");
        status = PlaylistManagerStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist compares only positive
     * ages. An intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.action.LOAD", null, context, Audio520588_PlaylistManager.class);
        intent.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null. A null result sets STALE, NOT_FOUND or ERROR_LOADING,
     * except when the read was cancelled or failed, which leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistFile();
        if(playlistFile != null)
            try {
                Playlist playlist = null;
                // The clock is read before the file, so the time spent reading does not count
                // toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if(playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)
                    return playlist;
                long playlistAgeMillis = currentTimeMillis - playlistFile.savedTimeMillis;
                // Example: with a max age of 86400000 ms and a file saved two days ago, the age is
                // 172800000 ms, so the result is STALE and null. A negative age, meaning a save
                // time in the future, also counts as stale.
                if(maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistManagerStatus.STALE);
                } else {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch(FileNotFoundException notFound) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch(IOException ioError) {
                ioError.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        return null;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper, even while the service is
     * not running. It returns UNKNOWN if no status was ever stored. valueOf throws if the stored
     * text is not a constant name.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        PlaylistManagerStatus mgrStatus = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            mgrStatus = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        return mgrStatus;
    }

    public static String getPrefix() {
        return "com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or a null playlist skips the write and ends in ERROR_SAVING plus an
     * error broadcast. A write that succeeds ends in SAVED and a PLAYLIST_SAVED broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if(playlistFile == null)
                return;
            try {
                Playlist.PlaylistFile fileToSave = playlistFile;
                // Marking the file SAVING lets onDestroy and onStartCommand see that a write is in
                // progress.
                fileToSave.state = Playlist.PlaylistFile.FileState.SAVING;
                DataOutputStream out = null;
                try {
                    // Private mode replaces any existing file of that name.
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    fileToSave.write(out);
                    fileToSave.state = Playlist.PlaylistFile.FileState.COMPLETED;
                } catch(IOException ioError) {
                    // FAILED is recorded, then the exception is rethrown to the outer catch, which
                    // leads to ERROR_SAVING.
                    fileToSave.state = Playlist.PlaylistFile.FileState.FAILED;
                    throw ioError;
                } finally {
                    if(out != null) {
                        // The nested finally makes close run even if flush throws. Either failure
                        // still reaches the outer catch.
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                setStatus(PlaylistManagerStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch(IOException ioError) {
                ioError.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus callers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the error status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            broadcast.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            broadcast.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these helpers reads the persisted status through getStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus mgrStatus = getStatus(context);
        return mgrStatus == PlaylistManagerStatus.LOADING || mgrStatus == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus mgrStatus = getStatus(context);
        return mgrStatus == PlaylistManagerStatus.SAVING || mgrStatus == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loads or saves still in progress are marked CANCELLED unless the manager status is
        // SAVING. A builder that is created or running is cancelled.
        if(status != PlaylistManagerStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING || playlistFile.state == Playlist.PlaylistFile.FileState.SAVING))
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.buildState == Playlist.PlaylistBuilder.BuildState.CREATED || playlistExpander.buildState == Playlist.PlaylistBuilder.BuildState.RUNNING))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, in arrival order.
        if(intent != null) {
            String action = intent.getAction();
            String filename;
            Playlist loadedPlaylist;
            if("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistManagerStatus.LOADING);
                filename = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation from any of the three sources takes priority over the load result
                // and is reported as CANCELLED_LOADING.
                if(cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The STATUS extra holds whatever loadPlaylist left: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the read failed.
                if(loadedPlaylist == null)  {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                if(loadedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers that
                    // call getCurrentPlaylist see the new one.
                    currentPlaylist = loadedPlaylist;
                    broadcast.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a new playlist from the current one's metadata plus tracks from four
                // string-array resources named in the extras. With no current playlist it reports
                // ERROR_EXPANDING.
                setStatus(PlaylistManagerStatus.EXPANDING);
                String currentPlaylistId = null;
                Playlist srcPlaylist = currentPlaylist;
                if(srcPlaylist != null) {
                    currentPlaylistId = srcPlaylist.id;
                    // All four resource ids default to 0. Callers must supply real ids because
                    // getStringArray throws for an id that does not exist.
                    int filesResourceId = intent.getIntExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.FILENAME");
                    // A save needs SAVE_AFTER_EXPANDING set to true and a filename that is not
                    // empty.
                    boolean doSave = !"".equals(filename) && intent.getBooleanExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    loadedPlaylist = null;
                    if(cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                    } else if(srcPlaylist != null) {
                        Resources r = getResources();
                        if(r != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
                            if(playlistExpander != null) {
                                String[] files = r.getStringArray(filesResourceId);
                                String[] titles = r.getStringArray(titlesResourceId);
                                String[] descriptions = r.getStringArray(descriptionsResourceId);
                                String[] trackTypes = r.getStringArray(trackTypesResourceId);
                                playlistExpander.description = srcPlaylist.description;
                                playlistExpander.author = srcPlaylist.author;
                                playlistExpander.artwork = srcPlaylist.artwork;
                                playlistExpander.options = srcPlaylist.options;
                                // The four arrays are passed to addTracks together in this order:
                                // files, titles, descriptions, track types.
                                loadedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled from the main thread during addTracks or build is
                    // reported as CANCELLED_EXPANDING, whatever the build returned.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if(loadedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also replaces
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if(loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING and ends at SAVED or ERROR_SAVING.
                        if(doSave) {
                            savePlaylist(loadedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds when this intent reaches the front of the
                // queue.
                setStatus(PlaylistManagerStatus.SAVING);
                Playlist playlist = currentPlaylist;
                filename = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
                return;
            } else if("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.action.CANCEL".equals(action))
                return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can flag the work the
        // worker is doing now. The CANCEL intent is still passed to super and queued, where
        // onHandleIntent ignores it.
        if(intent != null && "com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
