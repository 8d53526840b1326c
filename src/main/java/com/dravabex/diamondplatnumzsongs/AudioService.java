package com.dravabex.diamondplatnumzsongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of the playlist it is handed with a MediaPlayer. Clients bind it (onBind
 * returns a ServiceBinder) and drive it with the START, PLAY, PAUSE, STOP, PREV and NEXT actions;
 * it tells them what changed through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Playing, Paused, Stopped, Preparing
    }

    private static final String ACTION_PREFIX = "com.dravabex.diamondplatnumzsongs.audio.action.";
    private static final String BROADCAST_PREFIX = "com.dravabex.diamondplatnumzsongs.broadcast.";
    private static final String EXTRA_PREFIX = "com.dravabex.diamondplatnumzsongs.extra.";

    /**
     * The running service, so the playlist manager can hand it a reloaded playlist.
     */
    private static volatile AudioService instance;

    /**
     * The index a PLAY without one falls back to when the playlist has no current track, and the
     * track played once a playlist arrives while autoPlay is set.
     */
    public int startTrackIndex;
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True once the player has finished preparing its track.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    /* hand-over from the playlist manager (called on its worker thread) */

    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service == null || newPlaylist == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.takePlaylist(newPlaylist);
            }
        });
    }

    // a running service that plays the same playlist (or none) takes the reloaded one; the
    // current track keeps its place in it
    private void takePlaylist(Playlist newPlaylist) {
        if (instance != this || (playlist != null && !playlist.isSameAs(newPlaylist))) {
            return;
        }
        if (currentItem != null) {
            for (int i = 0, count = newPlaylist.size(); i < count; ++i) {
                if (AudioItem.isSameItem(currentItem, newPlaylist.getItem(i))) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
        }
        newPlaylist.playbackState = state;
        playlist = newPlaylist;
        if (autoPlay && playlist.canPlayIndex(startTrackIndex)) {
            autoPlay = false;
            playTrack(startTrackIndex);
        }
    }

    /* service */

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null && action.startsWith(ACTION_PREFIX)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                changeTrack(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                changeTrack(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        } else if ((ACTION_PREFIX + "START").equals(action)) {
            // a starter learns where the player is
            broadcastState();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /* actions */

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    // -1 plays the playlist's current track, or startTrackIndex when it has none; the paused
    // current track resumes, and the track already playing or preparing goes on
    private void play(int index) {
        if (playlist == null) {
            // nothing to play yet: the track is played once a playlist is handed over
            if (index >= 0) {
                startTrackIndex = index;
            }
            autoPlay = true;
            return;
        }
        if (index == -1) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startTrackIndex;
        }
        if (player != null && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            } else {
                broadcastState();
            }
            return;
        }
        playTrack(index);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared leaves the track paused
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    // prev and next: a loaded track is replaced by the new one, a stopped player only moves
    private void changeTrack(int index) {
        if (index == -1) {
            return;
        }
        if (state == PlaybackState.Stopped) {
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            // the screen redraws its list, and so the moved selection, on a state broadcast
            broadcastState();
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.source : item.source;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                // a file path, or the url of a file or a stream
                player.setDataSource(item.source);
            }
        } catch (IOException | IllegalArgumentException e) {
            failed();
            return;
        }
        setState(PlaybackState.Preparing);
        Intent text = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle());
        broadcast(text);
        player.prepareAsync();
    }

    // the track cannot be played: the player stops and the error follows the state, so the
    // error stays on the screen
    private void failed() {
        String title = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.source;
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_error_unable_to_play, title));
        broadcast(error);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /* player callbacks */

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // the playlist's repeat and shuffle modes choose the next track; past the end it stops
        int next = playlist != null ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next == -1) {
            stop();
        } else {
            playTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent position = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        position.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
        broadcast(position);
    }

    /* broadcasts */

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcastState();
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /* what clients read and set */

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, "" when there is none.
     */
    public String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * True while a track is loaded: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return player != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True unless the user has paused playback.
     */
    public boolean isActive() {
        return state != PlaybackState.Paused;
    }

    /**
     * True while the loaded track comes from the network.
     */
    public boolean isStreaming() {
        return hasTrack() && (currentItem.type == AudioItem.Type.STREAM || currentItem.type == AudioItem.Type.URL);
    }

    /**
     * The position in milliseconds, -1 while no track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The length in milliseconds, -1 while no track is prepared or when the track has none (a
     * live stream).
     */
    public int getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int msec) {
        if (prepared) {
            player.seekTo(msec);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
