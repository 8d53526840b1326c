/*
 * Runs an audio playlist screen that binds to AudioService for playback and to AudioCacheService
 * for download and cache records, and mirrors their state in a row of playback controls, a seek
 * bar and a RecyclerView list. The playlist either comes from a saved file through
 * Audio520588_PlaylistManager, which is driven by LOAD, EXPAND and SAVE intents and answers with
 * local broadcasts, or is built directly in onCreate from four parallel string-array resources.
 * Receivers registered in onStart and removed in onStop feed service state, position, now-playing
 * text and playlist-manager results back into the UI. Shuffle and repeat modes live in a
 * shared-preferences file and are pushed onto both this activity's playlist and the service's
 * playlist when they change. Context-menu actions start services for ringtones, downloads and
 * playback, and the ringtone path chains write-settings and storage permission prompts through
 * pendingRequestType and pendingRequestTrack.
 */
package com.dravabex.diamondplatnumzsongs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter sends taps and long presses on rows back into this
 * activity, where the row position is used as the playlist index.
 */
public class Audio520588 extends AndromoActivity
        implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /* inner classes, interfaces, enums */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the five AudioService broadcasts registered in onStart. The early return below
         * comes before every branch, so no broadcast changes these controls unless the service is
         * playing this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dravabex.diamondplatnumzsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =  intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.STATE");
                intent.getIntExtra("com.dravabex.diamondplatnumzsongs.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names a value the enum does not
                // have. Only Playing, Paused, Stopped and Preparing change the UI, and any other
                // state goes to default but still redraws the list below.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        // stopBlinking cancels the paused-state blink and makes the current
                        // time visible again. Per-second position updates come from progressTicker
                        // and POSITION_CHANGED.
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // The current time blinks while paused, and stopBlinking ends the
                        // blink on the next state change.
                        startBlinking();
                        break;

                    case Stopped:
                        // onStop clears seekBar, so a Stopped broadcast that arrives after a
                        // restart looks the view up again before rewinding it.
                        if (seekBar == null) {
                            seekBar = Audio520588.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it holds real text. If it already shows
                        // the no-track placeholder or was never set, it is left alone, so a
                        // placeholder written by refreshPlaybackUi survives a stop.
                        if (statusText != null && !statusText.equals(Audio520588.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Preparing shows the service's title at once and shows the pause button,
                        // so the controls look active before playback actually starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // Every STATE_CHANGED, including states that reach default, ends by redrawing the
                // whole list. recyclerView is not null-checked here because onCreate assigns it
                // before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dravabex.diamondplatnumzsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar's max comes from audioService.getDuration() in
                    // refreshPlaybackUi, so this position is read in the service's own units. A
                    // missing extra reads as 0 and rewinds the bar and the time label.
                    int msec = intent.getIntExtra("com.dravabex.diamondplatnumzsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                }
            } else if ("com.dravabex.diamondplatnumzsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text becomes the no-track placeholder, so the
                // label is never left blank by this broadcast.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // if service is stopped, but has metadata, hide it
                    if (audioService != null) {
                        // When the service is stopped but still sends metadata, real text is
                        // replaced with an empty string. The label is blanked only if it is not
                        // already showing the placeholder, which matches the Stopped case above.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(Audio520588.this.getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.dravabex.diamondplatnumzsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.dravabex.diamondplatnumzsongs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.ERROR_MESSAGE");
                // A missing error message leaves the current label unchanged instead of clearing
                // it.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both SetRingtoneService result actions are matched and then dropped. Registering this
         * receiver in onStart has no visible effect on the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dravabex.diamondplatnumzsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.dravabex.diamondplatnumzsongs.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the replies to the LOAD, SAVE and EXPAND requests sent to
         * Audio520588_PlaylistManager. The resulting playlist is not carried in the intent; it is
         * read from the manager's static getCurrentPlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before playlist is replaced, because isSameAs compares the
                // service against the old playlist. It is also true when the service holds no
                // playlist at all, so an idle service adopts the loaded one.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read now, from preferences or else from the old playlist, and
                // written onto the loaded playlist, so the user's latest shuffle and repeat choice
                // wins over whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // get the loaded playlist
                Playlist loadedPlaylist = Audio520588_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // reapply repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and playback state over to the freshly
                    // loaded object and hands the object to the service, so the list highlights
                    // the track that is actually playing.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saving straight after a load writes the reapplied modes back to the playlist
                    // file.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start the paused blink, so it is started here
                    // again when the service is sitting paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // load the playlist from the current app resources
                loadPlaylistFromResources();
            } else if ("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as PLAYLIST_LOADED but neither saves nor refreshes the
                // playback controls. The EXPAND request built by loadPlaylistFromResources already
                // sets SAVE_AFTER_EXPANDING.
                boolean wasPlaying = audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // get the expanded playlist
                Playlist loadedPlaylist = Audio520588_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // reapply repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                // This runs after expanding whether or not a playlist came back, and it clears
                // refreshSpinnerPending.
                hideRefreshSpinner();
            } else if ("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name comes from the manager's ERROR broadcast. A missing extra skips
                // the switch, so the refresh spinner keeps spinning in that case.
                String statusName =  intent.getStringExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not in PlaylistManagerStatus. Only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    protected class RequestType {
        /**
         * These three codes are both the switch keys in requestStoragePermission and the request
         * codes given to ActivityCompat.requestPermissions. onRequestPermissionsResult sends any
         * other code to the base class.
         */
        final static int SET_AS_RINGTONE = 1;
        final static int SET_AS_NOTIFICATION = 2;
        final static int SET_AS_ALARM = 3;
    }

    /**
     * Reconciles the cache service's records with the files on storage and with current playback,
     * off the UI thread. startCacheSync must set activity before execute, and onStop cancels the
     * task. Because it reads activity fields from a worker thread, it only ever acts on the
     * playlist object that was current when it read it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /* data */
        Audio520588 activity;

        /* functions */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void ... params) {
            boolean refreshRequired = false;

            // Both the playlist and the bound cache service are needed. Without either, the task
            // returns false and changes nothing, which is why startCacheSync is called both when
            // the cache binds and when the playlist is shown.
            if (activity.playlist != null && activity.audioCacheService != null) {

                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts as available, because the checks below only test
                // whether cached files exist.
                boolean externalStorageAvailable =
                        Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

                // are downloads allowed?
                boolean downloadOnThisConnection = ConnectivityUtils.isDownloadAllowed();

                if (activity.audioService != null) {

                    // When the service is on a different playlist, audioServiceItem is the empty
                    // item. currentItem can then only be true if the empty item has a source that
                    // matches, so playback states are normally left alone.
                    final boolean wasPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioServiceItem = wasPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.emptyItem();

                    for (int i = 0, count = activity.playlist.size(); i < count; ++i) {
                        // break if cancelled
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String from = item.source;
                        // Matches the service's current track by normalized URL, compared ignoring
                        // case, so two spellings of the same address still count as the playing
                        // row.
                        boolean currentItem = audioServiceItem != null && item.source != null &&
                                audioServiceItem.source != null &&
                                AudioItem.normalizeUrl(item.source).
                                        equalsIgnoreCase(AudioItem.normalizeUrl(audioServiceItem.source));
                        // Only sources that the cache service reports through isDownloading are
                        // reconciled, and getItem is expected to return a record for each of them.
                        if (activity.audioCacheService.isDownloading(from)) {
                            CacheItem c = activity.audioCacheService.getItem(from);
                            // Example: a record flagged cached whose file was deleted, or whose
                            // storage is unmounted, is marked uncached and the list is refreshed.
                            // A DOWNLOADED record that is not flagged cached is marked cached if
                            // its file exists, and otherwise reset to NONE.
                            if (c.cached) {
                                // if file is not found on storage, set cached status to false
                                boolean found = externalStorageAvailable && activity.isCachedFileAvailable(c.filename);
                                if (!found) {
                                    activity.audioCacheService.setCached(from, false);
                                    refreshRequired = true;
                                }
                            } else if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                // if file is found on storage, set cached status to true
                                boolean found = externalStorageAvailable && activity.isCachedFileAvailable(c.filename);
                                if (found) {
                                    activity.audioCacheService.setCached(from, true);
                                } else {
                                    activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                }
                                refreshRequired = true;
                            }

                            // The state is read from the record after the calls above, so a record
                            // just reset to NONE takes neither branch below.
                            CacheItem.CacheState state = c.state;
                            // A QUEUED download restarts only on an allowed connection, and only
                            // for downloadable items that are not live streams, because streams
                            // have no file to fetch.
                            if (downloadOnThisConnection && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isStream()) {
                                    // restart the download
                                    activity.audioCacheService.download(item.source);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    !(wasPlaying && currentItem)) {
                                activity.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                refreshRequired = true;
                            }
                        }
                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused. In any other state continue
                        // leaves the record as it was, which is safe because this is the last step
                        // of the loop.
                        if (wasPlaying && currentItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(from, newState);
                            refreshRequired = true;
                        }
                    }
                } else {
                    // Without the audio service only the file-versus-record reconciliation runs.
                    // QUEUED restarts and playback states are not touched.
                    for (int i = 0, count = activity.playlist.size(); i < count; ++i) {
                        // break if cancelled
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String from = item.source;
                        if (activity.audioCacheService.isDownloading(from)) {
                            CacheItem c = activity.audioCacheService.getItem(from);
                            // Written with early continue, this branch has the same outcome as the
                            // one above. A cached record with its file present, or an uncached
                            // record not in DOWNLOADED, needs no change and does not trigger a
                            // refresh.
                            if (c.cached) {
                                // if file is not found on storage, set cached status to false
                                boolean found = externalStorageAvailable && activity.isCachedFileAvailable(c.filename);
                                if (found) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(from, false);
                            } else {
                                if (c.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // if file is found on storage, set cached status to true
                                boolean found = externalStorageAvailable && activity.isCachedFileAvailable(c.filename);
                                if (found) {
                                    activity.audioCacheService.setCached(from, true);
                                } else {
                                    activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                }
                            }
                            refreshRequired = true;
                        }
                    }
                }
            }
            return refreshRequired;
        }

        @Override
        protected final void onPostExecute(Boolean refreshRequired) {
            // break if cancelled
            if (isCancelled()) {
                return;
            }

            if (refreshRequired) {
                // refresh the playlist
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    protected static class DialogIds {
        /**
         * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
         * TRACK_INFO shows the details and GET_TRACK_INFO is the progress dialog shown while they
         * are fetched.
         */
        static final int TRACK_INFO = 2;
        static final int GET_TRACK_INFO = 3;
    }

    /* data */

    private static boolean enabled = true;
    /**
     * Shared by all instances of this activity. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The track whose info is being fetched. It is saved in the bundle, so after a restart
     * onPrepareDialog starts the fetch again for the same track.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by onTrackInfoReady.
     */
    TrackInfoTask pendingTask;
    /**
     * The last stream URL whose info request came back empty. isNewErrorPage skips a second
     * request for it, and the value is kept in the saved state.
     */
    volatile String lastBadHtmlUrl;
    /**
     * The scroll offset of the track-info dialog, read live in onSaveInstanceState and reapplied
     * in onPrepareDialog once the view has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings are filled by fillTrackInfo, shown by onPrepareDialog and carried
     * across restarts through the bundle. An empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when a saved playlist file exists. Only then does onStop save the playlist and
     * onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the playlist and the service are available. It
     * is consumed by onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only while the refresh item is kept, so the spinner can be
     * attached to it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu applies it, and
     * hideRefreshSpinner clears it.
     */
    private boolean refreshSpinnerPending;
    /**
     * Decides whether the refresh item stays in the options menu. It is true when a saved playlist
     * exists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. It is cleared by OK or cancel, saved across
     * restarts, and forces a fresh playlist load when set at creation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusHolder cacheStatusHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors the track label's text. setTrackTitle keeps it even when the view is missing, so it
     * can be saved and restored, and several checks compare it with the no-track placeholder.
     */
    private String statusText;
    /**
     * The pending ringtone request type and track index; -1 means no request is pending. They are
     * kept in fields rather than locals so they survive the trip to the system write-settings
     * screen and the permission dialog.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * One toast is reused, so quickly toggling modes replaces the message instead of queuing
     * several.
     */
    private Toast toast = null;
    /**
     * Tints for icons and text. applyToolbarColors replaces them in onCreate and again when the
     * toolbar swatch is ready; the shuffle and repeat indicators use them to show on and off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * -1 means not set yet. onCreate replaces it with the theme's default accent, whose name is
     * the fallback share text.
     */
    int accentColor = -1;
    /**
     * Set from bindService's return value in onStart and cleared on unbind or disconnect, so
     * onStop only unbinds a connection that exists.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so onStart does not bind twice while onServiceConnected
     * is still pending, and onStop still unbinds that pending connection.
     */
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the context menu and the options menu. All start true and gate both
     * building the menus and handling their selections.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the next blink step applies: true makes the time visible, false hides it.
     */
    private boolean titleBlinkState = false;
    /**
     * Created on the thread that builds the activity, so the runnables posted by onTrackInfoReady
     * and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    private PlayerType playerType = PlayerType.STREAM;
    private int displayRotation = -1;
    /**
     * The track index from the AutoPlayTrack extra; -1 means none. It is played once, either when
     * the service connects or when the playlist view is refreshed, and then reset.
     */
    private int autoPlayIndex = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private int toolbarColor;

    /**
     * Adopts the bound AudioService. It redraws the controls and then reconciles the two
     * playlists: an empty service takes this activity's playlist, a service already on an equal
     * playlist lends this activity its own instance, and a service on a different playlist is left
     * alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // Later steps test audioService for null before using it, so a binder whose reference
            // yields nothing leaves the screen in its idle state.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // restart blinking indicator, if necessary
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // get playlist from audio service
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service is given this activity's playlist without auto-play, so binding
                // never starts sound on its own.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Sharing the service's instance means index and state changes made by the
                        // service show up directly in this list.
                        playlist = audioServicePlaylist;
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // An explicit index from the launch intent takes precedence over the generic
                // auto-play flag, and both are consumed here so refreshPlaylistView does not play
                // the track again.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Adopts the bound cache service, points it at the shared cache file, merges the old
     * per-activity cache file into it, and then starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // set current file on cache service
            AudioCacheService cacheService = audioCacheService;
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                // If the service already holds a map for another file, that map is registered and
                // saved under its own name before switching, so its records are not lost. With no
                // map loaded, the new file is set without saving anything.
                if (cacheService.cacheMap != null) {
                    if (!filename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0) {
                            // save current file before setting a new one
                            AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.setCurrentFile(filename, false);
                        } else {
                            // if there is no current file, just set the new one
                            cacheService.setCurrentFile(filename, true);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(filename, false);
                }
            }

            // merge and delete the old cache file for this activity
            String oldFilename = "Audio520588_cache.dat";
            // The old file is merged and deleted by the AudioCacheLoader service only when it
            // exists and is not the file now in use, so a second bind does not merge it again.
            if (oldFilename.length() > 0 && !AudioCacheService.isNotFound(cacheService, oldFilename) &&
                    !oldFilename.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME", oldFilename);
                intent.putExtra("com.dravabex.diamondplatnumzsongs.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The cache service is now available, so reconciliation can run if a playlist is
            // already present.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Cleared together with the binding flag when the service connection drops.
            cacheStatusHolder = null;
        }
    };

    // toggles the visibility of the current time while paused
    private DelayedRunner blinkRunner = new DelayedRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    // updates the seek bar and current time once a second while playing
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none. The label then shows 0:00 instead
                // of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    /* functions */

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the class names of parent screens from a string-array resource for the base
        // activity's navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parent checker, passing the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio520588_activity_title);
    }

    private static String getEventName() {
        // Returns "audio_event": "Audio".toLowerCase() gives "audio", to which "_event" is
        // appended.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the activity title (displayed in toolbar)
        setToolbarTitle(R.string.Audio520588_activity_title);

        // resolve the stub for the music control toolbar
        ViewStub stub = findViewById(R.id.music_controls);
        // NO_ID means the stub does not override the inflated root's id, so the root keeps
        // whatever id the music_controls layout gives it. onToolbarSwatchReady looks that root up
        // later by R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // get play button, add click listener
        if (playButton == null) {
            // The null test lets the same lazy lookup used by updatePlayPauseButtons share this
            // field, and every control is wired only if the layout contains it.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // get pause button, add click listener
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // get prev button, add click listener
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // get next button, add click listener
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // get shuffle indicator, add click listener
        ImageButton shuffleIndicatorButton = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        // get repeat indicator, add click listener
        ImageButton repeatIndicatorButton = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // get playlist widget (recycler view)
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without a null check from here on, so the audio_main layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // ensure accent color is set
        if (accentColor == -1) {
            // Must run before any share action, because the accent name is the share text's
            // fallback.
            accentColor = ThemeHelper.getDefaultAccent(this);
        }

        Intent intent;

        // if state was restored, get state from bundle
        boolean trackInfoRequested;
        // The keys read here must match those written in onSaveInstanceState, or the restored
        // dialog and spinner state is silently lost.
        if (savedInstanceState != null) {
            // restore showing info flag
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            // restore last "bad html" url
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");
            // restore pending track
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrack means the info progress dialog was in flight. That counts as
            // requesting track info and forces an immediate playlist load below.
            if (pendingTrack != null) {
                trackInfoRequested = true;
            }
            // restore track info strings from bundle
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // restore status text on current track label
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores a spinner request made before the menu existed, so the spinner reappears
            // once onCreateOptionsMenu runs.
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        // read intent extras
        intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play. The index is consumed by onServiceConnected or
            // refreshPlaylistView, whichever runs first with both a playlist and a service.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is still loading or expanding, no new request is sent; its pending
        // broadcast delivers the playlist. On a fresh start the refresh action appears only if a
        // saved playlist exists.
        if (Audio520588_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio520588_PlaylistManager.isExpanding(this)) {
                // Sets refreshSpinnerPending while the menu is not built yet, and
                // onCreateOptionsMenu applies it later.
                showRefreshSpinner();
            }
        } else {
            // Example: the maximum age is 0 when the info dialog is showing or was requested, so
            // the playlist always reloads, and otherwise AlarmManager.INTERVAL_DAY, so a file
            // younger than one day is used as it is. The reply arrives as PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // don't reload a playlist younger than a day, unless track info is requested
                boolean forceLoad = showingTrackInfo || trackInfoRequested;
                // load the playlist on worker thread
                long maxAgeMillis = forceLoad ? 0 : AlarmManager.INTERVAL_DAY;
                loadPlaylist(maxAgeMillis);
            } else {
                // With no saved file, the playlist is built synchronously from four parallel
                // resource arrays under this fixed key, which loadPlaylistFromResources also uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio520588/playlist_960141_683406_520588";
                builder.buildState = Playlist.PlaylistBuilder.BuildState.PENDING;
                // add resources to the builder
                Resources r = getResources();
                String[] files = r.getStringArray(R.array.Audio520588_track_files);
                String[] titles = r.getStringArray(R.array.Audio520588_track_titles);
                String[] descriptions = r.getStringArray(R.array.Audio520588_track_descriptions);
                String[] trackTypes = r.getStringArray(R.array.Audio520588_track_types);
                builder.items = null;
                builder.buildState = Playlist.PlaylistBuilder.BuildState.PENDING;
                addItems: {
                    // All four arrays must have the same length. If they don't, items stays null,
                    // yet the timestamp and the COMPLETE state are still set, which gives an empty
                    // playlist.
                    if (files != null && titles != null && descriptions != null && trackTypes != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == trackTypes.length) {
                        builder.items = new ArrayList<>(files.length);
                        for (int i = 0; i < files.length; i++) {
                            // A build marked CANCELLED breaks out of the whole labelled block,
                            // skipping the timestamp and the COMPLETE state as well as the
                            // remaining items.
                            if (builder.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                                break addItems;
                            }
                            // valueOf throws for a type name in the track_types array that
                            // AudioItem.Type does not define.
                            AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.source = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.buildState = Playlist.PlaylistBuilder.BuildState.COMPLETE;
                }
                // set additional properties on the builder
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerId = this.getClass().getName();
                // create the playlist
                playlist = builder.build();
                // refresh the recycler view with the playlist
                refreshPlaylistView();
            }
        }

        // let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load a banner ad
        AdLoader.load(this, findViewById(R.id.contentAdLayout));

        // store the rotation of the default display
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation of the default display at creation is kept in displayRotation.
            this.displayRotation = display.getRotation();
        }

        // -1 asks for the theme's toolbar text color until onToolbarSwatchReady supplies real
        // colors.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        // The base activity calls this hook to apply the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textTitleColor) {
        // -1 means the swatch had no vibrant color, so the controls keep their background and only
        // the text and icon tints are updated.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code matches the one used by requestWriteSettingsPermission. The grant is
        // checked again with canWriteSettings instead of being read from resultCode; on success
        // the saved request continues to the storage-permission step, and otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onItemSelected(int which) {
        // A negative position, which adapters report for rows that no longer exist, is ignored.
        if (which < 0) {
            return;
        }
        playTrackAt(which);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // show share as action, else remove it
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // keep the refresh action only if needed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        ProgressDialog progressDialog;
        switch (id) {
            case DialogIds.TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();

            case DialogIds.GET_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the running fetch. The dialog is
                // removed rather than dismissed, so the next showDialog builds it fresh and
                // onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DialogIds.GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps a late result from posting dialogs to a destroyed activity.
        // audioService is dropped because it is valid only while this activity is bound.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        TextView labelView;
        View titleView;
        View borderView;
        if (id == DialogIds.TRACK_INFO) {
            // A dialog restored after the user closed it, or before its view exists, is left
            // unfilled.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(titleText);
            }

            titleView = trackInfoView.findViewById(R.id.artist_heading);
            borderView = trackInfoView.findViewById(R.id.artist_line);
            labelView = trackInfoView.findViewById(R.id.artist_text);
            // Each optional section shows its heading, divider and text only when its value is
            // non-empty. fillTrackInfo sets artist, album and year to "", so those sections stay
            // hidden for tracks opened here.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (titleView != null) {
                    titleView.setVisibility(View.VISIBLE);
                }
                if (borderView != null) {
                    borderView.setVisibility(View.VISIBLE);
                }
                if (labelView != null) {
                    labelView.setText(trackInfoArtist);
                    labelView.setVisibility(View.VISIBLE);
                }
            } else {
                if (titleView != null) {
                    titleView.setVisibility(View.GONE);
                }
                if (borderView != null) {
                    borderView.setVisibility(View.GONE);
                }
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
            }

            titleView = trackInfoView.findViewById(R.id.album_heading);
            borderView = trackInfoView.findViewById(R.id.album_line);
            labelView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (titleView != null) {
                    titleView.setVisibility(View.VISIBLE);
                }
                if (borderView != null) {
                    borderView.setVisibility(View.VISIBLE);
                }
                if (labelView != null) {
                    labelView.setText(trackInfoAlbum);
                    labelView.setVisibility(View.VISIBLE);
                }
            } else {
                if (titleView != null) {
                    titleView.setVisibility(View.GONE);
                }
                if (borderView != null) {
                    borderView.setVisibility(View.GONE);
                }
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
            }

            titleView = trackInfoView.findViewById(R.id.year_heading);
            borderView = trackInfoView.findViewById(R.id.year_line);
            labelView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (titleView != null) {
                    titleView.setVisibility(View.VISIBLE);
                }
                if (borderView != null) {
                    borderView.setVisibility(View.VISIBLE);
                }
                if (labelView != null) {
                    labelView.setText(trackInfoYear);
                    labelView.setVisibility(View.VISIBLE);
                }
            } else {
                if (titleView != null) {
                    titleView.setVisibility(View.GONE);
                }
                if (borderView != null) {
                    borderView.setVisibility(View.GONE);
                }
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
            }

            titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
            borderView = trackInfoView.findViewById(R.id.shoutcast_line);
            labelView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (titleView != null) {
                    titleView.setVisibility(View.VISIBLE);
                }
                if (borderView != null) {
                    borderView.setVisibility(View.VISIBLE);
                }
                if (labelView != null) {
                    labelView.setText(trackInfoShoutcast);
                    labelView.setVisibility(View.VISIBLE);
                }
            } else {
                if (titleView != null) {
                    titleView.setVisibility(View.GONE);
                }
                if (borderView != null) {
                    borderView.setVisibility(View.GONE);
                }
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
            }

            titleView = trackInfoView.findViewById(R.id.description_heading);
            borderView = trackInfoView.findViewById(R.id.description_line);
            labelView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (titleView != null) {
                    titleView.setVisibility(View.VISIBLE);
                }
                if (borderView != null) {
                    borderView.setVisibility(View.VISIBLE);
                }
                if (labelView != null) {
                    labelView.setText(trackInfoDescription);
                    labelView.setVisibility(View.VISIBLE);
                    // restore the scroll position
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog's layout pass. Before
                        // that, the content has no height and scrollTo would be lost.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (titleView != null) {
                    titleView.setVisibility(View.GONE);
                }
                if (borderView != null) {
                    borderView.setVisibility(View.GONE);
                }
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
            }
            return;
        }
        if (id != DialogIds.GET_TRACK_INFO) {
            return;
        }
        final AudioItem track = pendingTrack;
        // With no track to fetch, the dialog is removed in a posted runnable rather than in the
        // middle of its own prepare call.
        if (track == null) {
            if (handler != null) {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DialogIds.GET_TRACK_INFO);
                    }
                };
                handler.post(run);
            }
            return;

        }
        // A stream is queried for its info unless its URL is the last one that came back empty. In
        // that case the dialog shows straight away with the empty result, so only title and
        // description appear.
        if (track.type.isStream()) {
            if (isNewErrorPage(track.source)) {
                pendingTrack = track;
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public void onResult(PlaylistResult result) {
                        // remember the url, so that it is not requested again
                        if (result == null || result == PlaylistResult.empty()) {
                            lastBadHtmlUrl = track.source;
                        }
                        onTrackInfoReady(track, result);
                    }
                };
                StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                pendingTask = streamInfoTask;
                streamInfoTask.execute(new String[]{track.source});
            } else {
                onTrackInfoReady(track, PlaylistResult.empty());
            }
        } else {
            pendingTrack = track;
            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                @Override
                public void onResult(PlaylistResult result) {
                    onTrackInfoReady(track, result);
                }
            };
            // Asset paths are resolved against the playlist folder. Example: folder "music" and
            // source "a.mp3" open "music/a.mp3", while a null or empty folder opens "a.mp3" as it
            // is.
            if (track.isAsset()) {
                AssetLoadTask assetsLoadTask = new AssetLoadTask(callback);
                pendingTask = assetsLoadTask;
                try {
                    String itemSource = track.source;
                    String folder = playlist.folder;
                    String path = folder != null && !"".equals(folder) ? folder + "/" + itemSource : itemSource;
                    assetsLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                } catch (IOException e) {
                    e.printStackTrace();
                    pendingTask = null;
                    pendingTrack = null;
                    if (handler != null) {
                        Runnable run = new Runnable() {
                            @Override
                            public void run() {
                                // show the track info that is available without the file
                                removeDialog(DialogIds.GET_TRACK_INFO);
                                fillTrackInfo(track, null);
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DialogIds.TRACK_INFO);
                            }
                        };
                        handler.post(run);
                    }
                }
            } else {
                // Tracks that are neither streams nor assets are read from their source string by
                // FileLoadTask.
                FileLoadTask fileLoadTask = new FileLoadTask(callback);
                pendingTask = fileLoadTask;
                fileLoadTask.execute(new String[]{track.source});
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat changes need a playlist. Without one, the item falls through to the base
            // class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.goto_current_track) {
            // Scrolls only when the service is on this playlist and has a track. Otherwise a toast
            // explains that there is no current track.
            if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            // save playback state
            savePlaybackState();
            loadPlaylistFromResources();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.share) {
            // initialize the now-playing text
            String nowPlayingText = "";
            // if audio service has a track, use it to get the title and source
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasSource()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.source;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            // fall back to the default string if there is no current content
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, ThemeHelper.getAccentName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
        }

        // if not handled, call base method
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position and playback state available to
        // refreshPlaylistView when the screen returns.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update the shuffle menu selection
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleSelection = shuffleSubMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSelection != null) {
                    shuffleSelection.setChecked(true);
                }
            }
        }
        // update the repeat menu selection
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatSubMenu = repeatModeMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatSelection = repeatSubMenu.findItem(repeatModeId);
                if (repeatSelection != null) {
                    repeatSelection.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the RequestType value. A grant finishes the saved request for
        // pendingRequestTrack, a denial does nothing, and the pending fields are reset for every
        // code, including those passed to the base class.
        switch (requestCode) {
            case RequestType.SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RequestType.SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RequestType.SET_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistManagerStatus state = Audio520588_PlaylistManager.getStatus(this);
            if (state == PlaylistManagerStatus.EXPANDED) {
                loadPlaylistFromResources();
                return;
            }
            if (state == PlaylistManagerStatus.SAVED) {
                // load the playlist on worker thread
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // call base implementation to save bundle properties
        super.onSaveInstanceState(savedState);

        // save pending track as parcelable
        if (pendingTrack != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // save last bad html
        savedState.putString("LastBad7Html", lastBadHtmlUrl);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // save scroll position
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // save track info
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        // save flag for enabled state of refresh menu
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // save status text on current track label
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind the service if it is not already active
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dravabex.diamondplatnumzsongs.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dravabex.diamondplatnumzsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind is attempted on every start, and cacheBound records whether it succeeded
        // so onStop unbinds only in that case.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop nulls the
        // fields, so every start registers exactly one fresh receiver of each kind.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dravabex.diamondplatnumzsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dravabex.diamondplatnumzsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dravabex.diamondplatnumzsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dravabex.diamondplatnumzsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dravabex.diamondplatnumzsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dravabex.diamondplatnumzsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dravabex.diamondplatnumzsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // update controls for current state
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio520588_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // stop sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unbind from the audio service, also when the connection is still pending
        if (serviceBound || serviceBindRequested) {
            // A pending bind has already registered the connection, so it must be unbound too or
            // the connection leaks.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so that the lazy lookups in setTrackTitle and refreshPlaybackUi find the views
        // again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Clears refreshSpinnerPending while the activity is stopped.
        hideRefreshSpinner();
    }

    /* private functions */

    // hands the service's position in its current playlist over to the new playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkInitialized();
                Playlist current = playlist;
                boolean samePlaylist = true;
                // The playlists count as the same when they are the same object, or when all ten
                // compared fields are equal. In that case only the playback state is copied, and
                // the new playlist keeps its own current index.
                if (current != audioServicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.areEqual(audioServicePlaylist.key, current.key)
                                || !ObjectUtils.areEqual(audioServicePlaylist.ownerId, current.ownerId)
                                || !ObjectUtils.areEqual(audioServicePlaylist.updateMode, current.updateMode)
                                || !ObjectUtils.areEqual(audioServicePlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(audioServicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.areEqual(audioServicePlaylist.label, current.label)
                                || !ObjectUtils.areEqual(audioServicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(audioServicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.areEqual(audioServicePlaylist.items, current.items)
                                || !ObjectUtils.areEqual(audioServicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise the item is searched for in the new playlist, first
                    // by equals and then by source compared ignoring case; example: a current item
                    // with source "A.mp3" matches a new item with source "a.mp3" at position 2,
                    // giving index 2.
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.isSameItem(
                                    audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        currentIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // match by item to find which item to set current
                            if (newPlaylist.items != null && currentItem != null) {
                                for (int i = 0, count = newPlaylist.items.size(); i < count; ++i) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                            // if not found, match by url to find which item to set current
                            if (currentIndex == -1) {
                                String currentUrl = currentItem.source;
                                if (newPlaylist.items != null && currentUrl != null) {
                                    for (int i = 0, count = newPlaylist.items.size(); i < count; ++i) {
                                        if (currentUrl.equalsIgnoreCase(newPlaylist.items.get(i).source)) {
                                            currentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When no match is found, currentIndex stays -1 and the new playlist keeps its
                    // own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // preserve playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached both after the sync and when the service had no playlist, so the service
            // then always points at the new object and starts from track index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * The task callback may run off the UI thread, so the pending fields are cleared at once and
     * the dialog swap is posted to the handler, which was created on the UI thread.
     */
    private void onTrackInfoReady(final AudioItem track, final PlaylistResult result) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            // run the following code on the UI thread
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogIds.GET_TRACK_INFO);
                    fillTrackInfo(track, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogIds.TRACK_INFO);
                    isNewErrorPage(track.source);
                }
            };
            handler.post(run);
        }
    }

    private void fillTrackInfo(AudioItem item, PlaylistResult playlistResult) {
        String str;
        // The empty result is compared by reference against the shared PlaylistResult.empty()
        // instance. With real data the title gets the stream description appended after a blank
        // line, and five status lines fill the stream section.
        if (playlistResult != null && playlistResult != PlaylistResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (playlistResult.getDescription().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + playlistResult.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            // get the shoutcast values
            str = getString(
                    playlistResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSep +
                    getString(R.string.metadata_current_listeners,
                            playlistResult.currentListeners, playlistResult.listenerLimit) +
                    lineSep +
                    getString(R.string.metadata_peak_listeners,
                            playlistResult.peakListeners) +
                    lineSep +
                    getString(R.string.metadata_max_listeners,
                            playlistResult.maxListeners) +
                    lineSep +
                    getString(R.string.metadata_bitrate,
                            playlistResult.bitrate);
        } else {
            trackInfoTitle = item.title;
            str = "";
        }
        trackInfoShoutcast = str;
        // These three are emptied for every track, so the artist, album and year sections stay
        // hidden in the info dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setter before the service
        // starts, so the SAVE request writes this object. The reply arrives as PLAYLIST_SAVED.
        Intent intent = new Intent("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.action.SAVE",
                null, this, Audio520588_PlaylistManager.class);
        intent.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.FILENAME", "Audio520588_playlist.json");
        Audio520588_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dravabex.diamondplatnumzsongs.extra.TRACK_INDEX", pos);
                intent.putExtra("com.dravabex.diamondplatnumzsongs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // if not playing, handle click here
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // if not playing, handle click here
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast naming the new
            // one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with
            // a toast at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int category = item.getGroupId();
            if (category == 6) { // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isStream();
                        pendingTrack = audioItem;
                        // showDialog leads to onPrepareDialog, which reads pendingTrack and starts
                        // the fetch.
                        showDialog(DialogIds.GET_TRACK_INFO);
                    }
                }
                return true;
            }
            Intent intent = null;
            switch (category) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        // Setting a ringtone needs both grants. Write-settings comes first through
                        // the system screen, and on return onActivityResult continues to the
                        // storage permission.
                        if (canWriteSettings()) {
                            requestStoragePermission(RequestType.SET_AS_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(RequestType.SET_AS_RINGTONE, index);
                        }
                        return true;
                    }
                    break;

                case 2: // Notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RequestType.SET_AS_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(RequestType.SET_AS_NOTIFICATION, index);
                        }
                        return true;
                    }
                    break;

                case 3: // Alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RequestType.SET_AS_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(RequestType.SET_AS_ALARM, index);
                        }
                        return true;
                    }
                    break;

                case 4: // Share
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // fall back to the default string if there is no current content
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ThemeHelper.getAccentName(this, accentColor));
                                }
                                // create the sharing activity intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            // Two separate request codes keep the play PendingIntent and the
                            // playlist-load PendingIntent apart, because PendingIntents that
                            // differ only in extras would otherwise be treated as the same one.
                            int requestCode = DownloadRequestCodes.nextCode();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dravabex.diamondplatnumzsongs.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.PLAYLIST_ID",
                                        playlist.ownerId);
                            }
                            playIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio520588_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.TITLE", title);
                            }
                            Intent playlistIntent = Audio520588_PlaylistManager.createLoadIntent(this,
                                    "Audio520588_playlist.json");
                            playIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, DownloadRequestCodes.nextCode(), playlistIntent, 0));
                            // the pending intent plays the item after download
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // The bound cache service is called directly. Without a binding,
                                // the same download is requested by intent together with the
                                // auto-play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.source, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dravabex.diamondplatnumzsongs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FROM_URI",
                                            audioItem.source);
                                    downloadIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // A null PendingIntent still consumes the click but shows an error
                            // toast.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;

                case 12: // download for offline playback
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            // The offline download goes to the bound service when there is one,
                            // and otherwise is requested through an intent with auto-play off.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.source);
                                return true;
                            }
                            intent = new Intent("com.dravabex.diamondplatnumzsongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FROM_URI", audioItem.source);
                            intent.putExtra("com.dravabex.diamondplatnumzsongs.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String source = audioItem.source;
                            // Only QUEUED or DOWNLOADING sources can be cancelled. The cancel
                            // request names the cache file in use so the downloader updates the
                            // right records.
                            if (cacheService.cacheMap != null && source != null && source.length() > 0) {
                                CacheItem.CacheState state = cacheService.cacheMap.getState(source);
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.dravabex.diamondplatnumzsongs.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FROM_URI", source);
                                    cancelIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                case 14:
                case 15: // play
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16: // pause
                    // Pause and stop act only when the service is on this playlist and the index
                    // is playable. Otherwise they break out and return true without doing
                    // anything.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(index)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(index)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case 18: // rewind to beginning
                    // On the service's own playlist the player seeks to 0 and the cached progress
                    // is reset. On another playlist only the cached progress is reset, and the
                    // list is redrawn either way.
                    if (audioService != null && playlist != null) {
                        boolean refreshRequired = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(index)) {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemSource(index), 0);
                            }
                            refreshRequired = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemSource(index), 0);
                            refreshRequired = true;
                        }
                        if (refreshRequired) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19: // delete offline file
                    // The offline file is deleted through the bound cache service when there is
                    // one, and otherwise through a DELETE intent naming the source.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.source);
                                return true;
                            }
                            intent = new Intent("com.dravabex.diamondplatnumzsongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FROM_URI", audioItem.source);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    // call base method for unhandled action
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        // call base method for unhandled action
        return super.onContextItemSelected(item);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and the item exist, that
     * the item is not a live stream, and for ringtones that the device has telephony. Each failure
     * shows a toast; otherwise SetRingtoneService does the work with the item, folder and type.
     */
    private void setAsRingtone(final int itemIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone needs telephony. Notification and alarm sounds can
                    // still be set on devices without it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).
                                show();
                        return;
                    }
                    // start intent service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dravabex.diamondplatnumzsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dravabex.diamondplatnumzsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dravabex.diamondplatnumzsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used for android 6.0 permissions.
     *
     * @return true if can write settings.
     */
    private boolean canWriteSettings() {
        // Below Android 6.0 the WRITE_SETTINGS permission is granted at install time, so no
        // runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony being present. Only a reported phone type
        // of NONE disables the ringtone option.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item is not built yet, the request is kept in refreshSpinnerPending for
     * onCreateOptionsMenu to apply.
     */
    private void showRefreshSpinner() {
        // Clearing the pending flag once the spinner is applied keeps onCreateOptionsMenu from
        // applying it a second time.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinnerPending = false;
        } else {
            // apply when the menu item becomes available
            refreshSpinnerPending = true;
        }
    }

    private void hideRefreshSpinner() {
        // Also clears a request that never reached the menu, so a spinner asked for before the
        // menu existed does not appear after the work is done.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinnerPending = false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service is on this playlist.
        // Playback of another playlist always shows the play button here.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        // Views are looked up lazily and the result is cached. A missing view makes the call do
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String titleText) {
        // statusText is updated before the view check, so the text is still saved and restored
        // when the label view does not exist.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file unless it is older than maxAgeMillis.
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.action.LOAD",
                null, this, Audio520588_PlaylistManager.class);
        // add filename of playlist and the maximum age in milliseconds
        intent.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.FILENAME", "Audio520588_playlist.json");
        intent.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void loadPlaylistFromResources() {
        // Gives the manager an item-less template playlist with the fixed key, owner and current
        // modes, plus the four resource ids to fill it from. The spinner runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        Intent intent = new Intent("com.dravabex.diamondplatnumzsongs.Audio520588.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio520588_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio520588/playlist_960141_683406_520588";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerId = this.getClass().getName();
        Audio520588_PlaylistManager.setCurrentPlaylist(builder.build());
        // add resources to be used for expanding the playlist
        intent.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio520588_track_files);
        intent.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio520588_track_titles);
        intent.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio520588_track_descriptions);
        intent.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio520588_track_types);
        intent.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.FILENAME",
                "Audio520588_playlist.json");
        // enable the save-after-expanding flag
        intent.putExtra("com.dravabex.diamondplatnumzsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private boolean isPlayingCurrentPlaylist() {
        // Identity is decided by Playlist.isSameAs, not by reference, so a reloaded copy of this
        // playlist still counts as current.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void refreshPlaybackUi() {
        // seekBar is looked up on every call because onStop clears it. Without a seek bar nothing
        // is updated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // For an idle service or another screen's playlist, the controls are set to an inactive
        // state: disabled bar, 0:00 times, the no-track label, no blinking.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            // if playlist is not playing on current activity, set disabled values and return
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service title replaces the label only when it is unset or shows the placeholder,
            // so now-playing text already received from broadcasts is kept.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(Audio520588.this.getString(R.string.no_track))) {
                setTrackTitle(audioService.getTrackTitle());
            }
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            // A duration of -1 means the service does not know it, so the total shows 0:00.
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            // While playing, the ticker takes over the updates between POSITION_CHANGED
            // broadcasts.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTicker, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // make the seek bar thumb draggable
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        });
        // set the correct visibility for play and pause buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void startBlinking() {
        // The running flag keeps a second call from posting the blink twice.
        if (blinkRunner != null) {
            if (!blinkRunner.running) {
                blinkRunner.handler.postDelayed(blinkRunner.runnable, blinkRunner.delayMillis);
                blinkRunner.running = true;
            }
        }
    }

    private void stopBlinking() {
        // With currentTimeView not yet looked up, nothing is cancelled and the running flag is
        // left as it was.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.handler.removeCallbacks(blinkRunner.runnable);
            blinkRunner.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean isCachedFileAvailable(String filename) {
        // A cached entry is available only with the cache service bound, a non-empty file name,
        // and the file present at the service's path for that name.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getPath(filename)).exists();
    }

    private SharedPreferences getPrefs() {
        // Modes live in this named file, which is separate from the activity-private preferences
        // that savePlaybackState uses for the list position.
        return getSharedPreferences("com.dravabex.diamondplatnumzsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Any type other than the three RingtoneManager types throws, so callers must pass only
        // those.
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    private boolean isNewErrorPage(String trackUrl) {
        // Example: if lastBadHtmlUrl is "u1", then "u1" returns false and its request is skipped,
        // while "u2" returns true. A null URL always returns false.
        return trackUrl != null && !trackUrl.equals(lastBadHtmlUrl);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored enum name is read with OFF as the default. valueOf throws for a stored name
        // the enum does not define. Without a preferences object the mode comes from the playlist,
        // then from the service, and finally OFF.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the
        // default.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL uses the shuffle icon tinted with secondaryColor. SHUFFLE keeps the current
        // icon and tints it with primaryColor, so the tint alone tells the two states apart.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Shuffling the activity playlist creates a new order. SEQUENTIAL only changes the mode
        // and leaves any old order in place.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // reuse the shuffle order of this activity's playlist, if it fits
                boolean orderCopied = false;
                if (playlist != null && playlist.shuffleOrder != null
                        && (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == audioServicePlaylist.items.size())) {
                    audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so the next getShuffleMode call already sees the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the repeat icon and
        // differ only in the final tint, secondaryColor for OFF and primaryColor for ALL_TRACKS.
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeColors.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the playlist, the indicator and the preferences, so the
        // next start reads it back through getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void applyToolbarColors(int color) {
        // -1 asks for the toolbar theme's text color. If the theme attribute is missing,
        // primaryColor keeps its previous value. secondaryColor is derived from primaryColor
        // through the same theme, or equals it when there is no theme.
        if (color == -1) {
            int themeResId = ThemeColors.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeColors.getTextColor(ThemeColors.wrap(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeColors.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeColors.getSecondaryTextColor(ThemeColors.wrap(this, themeResId), primaryColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    private void playTrackAt(int index) {
        // The item is fetched through the adapter's playlist, so playback needs an attached
        // adapter and a bound service. Otherwise only the selection moves.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dravabex.diamondplatnumzsongs.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // Before the binding completes, the play intent itself is used to bind, and
            // onServiceConnected redraws the controls in place of refreshPlaybackUi.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void savePlaybackState() {
        // The first fully visible row is saved, or 0 when no row is fully visible, together with
        // the playlist's playback state and current index, in the activity-private preferences.
        if (layoutManager != null) {
            // save vertical scroll position
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reconciles the cache records with the playlist; it needs both the playlist and the bound
     * cache service, so it runs when either arrives.
     */
    private void startCacheSync() {
        // A new task is built on each call, because an AsyncTask can be executed only once.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void refreshPlaylistView() {
        // Starts a cache sync, attaches or updates the adapter, scrolls to the saved row, and then
        // handles pending auto-play.
        if (recyclerView == null) {
            return;
        }
        startCacheSync();
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            // adapter is already instantiated, give it the playlist again
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // if there is a track to autoplay, do it now
        if (playlist != null && audioService != null) {
            // Example: with autoPlayIndex 3, track 3 plays if the service is active, or if it is
            // paused on a different playlist. The index is cleared either way, so it plays at most
            // once.
            if (autoPlayIndex >= 0) {
                boolean newPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && newPlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean newPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && newPlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // format: {title} ({album}, {artist}, {year}) {source}
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (audioItem.hasSource()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.source;
                } else {
                    text = title;
                }
            } else {
                // track title is null or empty
                String source = audioItem.source;
                if (source != null && source.length() > 0) {
                    text = audioItem.source;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, okClickListener).
                setNegativeButton(android.R.string.cancel, okClickListener).
                setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showToast(String msg) {
        // Empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
        // Stores the request, then asks for confirmation before opening the system write-settings
        // screen for this package. onActivityResult continues with the same request code;
        // declining or cancelling clears the pending request.
        pendingRequestType = requestType;
        pendingRequestTrack = itemIndex;

        // show a rationale dialog for the permission request
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @SuppressLint("InlinedApi")
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dravabex.diamondplatnumzsongs"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };
        showConfirmDialog(message, okClickListener, cancelListener);
    }

    private void requestStoragePermission(final int requestType, final int itemIndex) {
        // Already granted requests finish at once. Otherwise a rationale dialog is shown when
        // Android asks for one, and the system prompt follows; its answer arrives in
        // onRequestPermissionsResult under the RequestType code.
        pendingRequestType = requestType;
        pendingRequestTrack = itemIndex;

        // check for permission
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int checkSelfPermission = ContextCompat.checkSelfPermission(this, permission);

        // if denied, show a rationale if necessary, then request permission
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // show a rationale dialog for the permission request
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending type is read again at click time and used as the
                                // request code, which matches the cases in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio520588.this,
                                        new String[]{permission}, pendingRequestType);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showConfirmDialog(message, okClickListener, cancelListener);
            } else {
                // the request type is used as the request code
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestType);
            }
            return;
        }

        // previously granted, complete request
        switch (requestType) {
            case RequestType.SET_AS_RINGTONE:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case RequestType.SET_AS_NOTIFICATION:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case RequestType.SET_AS_ALARM:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }
}
