package com.talmebex.music.smratdev;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets, cached downloads or remote streams.
 * Started with the PLAY, PAUSE, STOP, PREV and NEXT actions and bound by the screen; reports its
 * state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.talmebex.music.smratdev.audio.action.";
    private static final String EXTRA_PREFIX = "com.talmebex.music.smratdev.extra.";
    private static final String BROADCAST_PREFIX = "com.talmebex.music.smratdev.broadcast.";

    /** The running instance, which the playlist manager's static callbacks reach. */
    private static AudioService instance;

    public int playerType;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean previewMode;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /** A PLAY waiting for its playlist to be loaded (the cache-and-play case). */
    private Intent pendingPlay;

    /*------------------*
     * Service lifecycle *
     *------------------*/

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if ((playlist != null) && (playlist.size() > 0)) {
                moveTo(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (playlist.isValidIndex(index)) {
                    moveTo(index);
                }
            }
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

    /*---------*
     * Actions *
     *---------*/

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

    /**
     * Handles PLAY. A request naming a playlist the service doesn't hold sends the load intent it
     * carries and waits for onPlaylistLoaded. PLAY on the loaded current track resumes it.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlay = null;
            }
            return;
        }
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if ((player != null) && playlist.isCurrentIndex(index) && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            // The track is already loaded: resume it when paused, leave it alone otherwise
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    /**
     * Loads the track at index into a new player and prepares it asynchronously; onPrepared
     * starts it.
     */
    private void playTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                AudioCacheMap m = AudioCacheService.getCache("audio_cache.dat");
                if ((m != null) && m.isCached(currentItem.uri) && new File(m.getPath(currentItem.uri)).exists()) {
                    player.setDataSource(m.getPath(currentItem.uri));
                } else {
                    streaming = true;
                    player.setDataSource(currentItem.uri);
                }
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
            return;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    /**
     * Plays the track PREV or NEXT moved to; with nothing loaded the move only changes the
     * selection, and the repeated Stopped state makes the screen redraw its list.
     */
    private void moveTo(int index) {
        if (state == PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        } else {
            playTrack(index);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops on a track that can't be played and reports it; the ERROR follows the Stopped state so
     * the screen keeps showing the message.
     */
    private void fail() {
        String title = (currentItem != null) ? currentItem.title : "";
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    /*-----------------------*
     * MediaPlayer listeners *
     *-----------------------*/

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist's repeat mode decides what follows: the same track, the next one (wrapping
     * round for ALL_TRACKS) or a stop after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = (playlist != null) ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if ((playlist != null) && playlist.isValidIndex(index)) {
            playTrack(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /*-------*
     * State *
     *-------*/

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True when nothing is loaded: stopped or never started. */
    public boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlayerReady() {
        return (player != null) && prepared;
    }

    public boolean isStreaming() {
        return (player != null) && streaming;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPlayerReady() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is prepared. */
    public int getDuration() {
        return isPlayerReady() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPlayerReady()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    /*----------*
     * Playlist *
     *----------*/

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** The item loaded into the player, null when none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    /** Called by the playlist manager (on its worker thread) with a freshly loaded playlist. */
    static void onPlaylistLoaded(Playlist p) {
        handOver(p);
    }

    /** Called by the playlist manager (on its worker thread) with an expanded playlist. */
    static void onPlaylistExpanded(Playlist p) {
        handOver(p);
    }

    /**
     * On the main thread, gives the running instance the playlist when it holds one with the same
     * id (keeping the loaded track current) or waits for it to play a pending PLAY. An empty
     * playlist counts as none.
     */
    private static void handOver(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if ((service == null) || (p == null) || (p.size() == 0)) {
                    return;
                }
                Intent play = service.pendingPlay;
                boolean pending = (play != null) && ObjectUtils.equal(p.id, play.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"));
                if (!pending && !p.isSamePlaylist(service.playlist)) {
                    return;
                }
                if (service.currentItem != null) {
                    for (int i = 0; i < p.size(); i++) {
                        if (AudioItem.isSameItem(service.currentItem, p.getItem(i))) {
                            p.setCurrentIndex(i);
                            break;
                        }
                    }
                }
                service.setPlaylist(p);
                if (pending) {
                    service.pendingPlay = null;
                    service.play(play);
                }
            }
        });
    }
}
