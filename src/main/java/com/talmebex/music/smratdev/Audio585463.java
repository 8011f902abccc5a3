/*
 * Drives a music screen that lists one playlist in a RecyclerView and controls playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks.
 * onCreate either builds the playlist from resource arrays or asks Audio585463_PlaylistManager to
 * load or expand it. onStart binds both services and registers local broadcast receivers, and
 * onStop saves the playlist, cancels the cache sync task, unbinds and unregisters. Service
 * connections and receivers write into the shared fields playlist, audioService and cacheService,
 * and refreshPlaybackUi redraws the seek bar, times, title and play/pause buttons from them. Menu
 * choices become service intents, a two-step permission flow for ringtones, or a background
 * metadata fetch shown in the track-info dialog.
 */
package com.talmebex.music.smratdev;

import android.Manifest;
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
 * Implements View.OnClickListener for the player control buttons and the two TrackListAdapter
 * listener interfaces, so list rows report clicks and context-menu creation straight back to this
 * activity instead of through separate listener objects.
 */
public class Audio585463 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

    /*-------------*
     * Inner Types *
     *-------------*/

    /**
     * Broadcast receiver for AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // BroadcastReceiver:onReceive
        @Override
        public void onReceive(Context context, Intent intent) {

            // The action picks the branch below, and each branch reads only the extras that belong
            // to its action.
            String action = intent.getAction();

            // Don't do anything if playlist/audio service are not initialized
            if (!isPlaylistActive()) {
                // isPlaylistActive needs a connected service, a playlist, and the service playing
                // this same playlist, so broadcasts about another screen's playback never change
                // these controls.
                return;
            }

            // Get playback state from extra data
            if ("com.talmebex.music.smratdev.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.talmebex.music.smratdev.extra.STATE");
                // valueOf throws on a missing or unknown state name, so the service must always
                // put a valid PlaybackState constant name in this extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title comes straight from the service's
                            // now-playing text rather than waiting for a NOW_PLAYING_TEXT_CHANGED
                            // broadcast.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true); // May still be playing, but play button should go away during this interval
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // A new track starts from the beginning, so the readout and seek bar are
                        // reset before any position broadcast arrives.
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // onStop nulls seekBar, so a Stopped broadcast right after a restart
                            // has to look the view up again before resetting it.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked on stop, but the no_track text is left alone, so
                        // a stopped player that had no track keeps showing that message.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi also sets the seek bar maximum and schedules
                        // progressRunnable, which keeps the position moving between broadcasts.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing starts the blinker, which toggles the current-time view so the
                        // paused position flashes; Playing and Preparing call stopBlinking to end
                        // it.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Current track changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.talmebex.music.smratdev.broadcast.POSITION_CHANGED".equals(action)) {
                // Audio position in period has changed
                if (seekBar != null) {
                    // A missing extra gives 0; the same millisecond value drives both the seek bar
                    // and the text readout, for example 65000 shown through TimeFormatter.
                    int seekPosition = intent.getIntExtra("com.talmebex.music.smratdev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("com.talmebex.music.smratdev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text has changed
                String newTitle = intent.getStringExtra("com.talmebex.music.smratdev.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string, so the title view
                // never goes blank from this broadcast alone.
                if ((newTitle == null) || (newTitle.length() == 0)) {
                    newTitle = getString(R.string.no_track);
                } else {
                    // When the service is stopped, a real title is replaced by an empty one,
                    // matching the Stopped branch above; if the view currently shows no_track, the
                    // incoming title is shown instead.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            newTitle = "";
                        }
                    }
                }
                setTrackTitle(newTitle);
            } else if ("com.talmebex.music.smratdev.broadcast.ERROR".equals(action)) {
                // Playback error
                String errorMsg = intent.getStringExtra("com.talmebex.music.smratdev.extra.ERROR_MESSAGE");
                // A missing error message leaves the current title in place; otherwise the error
                // text takes the title's place until the next title change.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // BroadcastReceiver:onReceive
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the Audio585463_PlaylistManager broadcasts registered in onStart; PLAYLIST_SAVED is
     * in that filter but has no branch here, so it changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // BroadcastReceiver:onReceive
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talmebex.music.smratdev.Audio585463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been loaded
                boolean needsSync = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read from preferences before the swap, so the loaded playlist
                // takes the user's current repeat and shuffle choices rather than the ones stored
                // in its file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static current playlist; when that
                // is null nothing is applied and the list keeps its old contents.
                Playlist pl = Audio585463_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the new playlist's current index to the track the service is playing
                    // and passes the playlist to the service, before the adapter is given the new
                    // instance.
                    syncListPositionAndPlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    // Writes the playlist straight back through the manager so the stored file
                    // carries the modes just applied.
                    savePlaylist();
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        // The same player type value 0 is given to the service everywhere this
                        // activity hands it a playlist.
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    // A playlist reloaded while the service is paused on it resumes the blinking
                    // time, which refreshPlaybackUi does not start by itself.
                    if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.talmebex.music.smratdev.Audio585463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not loaded - create it from the resource file
                expandPlaylist();
            } else if ("com.talmebex.music.smratdev.Audio585463.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist has been expanded
                boolean needsSync = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio585463_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncListPositionAndPlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh progress started by
                // expandPlaylist always ends when expansion reports in.
                stopRefreshProgress();
            } else if ("com.talmebex.music.smratdev.Audio585463.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error loading, expanding, or saving the playlist
                String statusString = intent.getStringExtra("com.talmebex.music.smratdev.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name, so the manager must send a
                    // PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only expansion shows refresh progress, so only its error needs to
                            // collapse the action view; load and save errors leave the screen as
                            // it is.
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        // BroadcastReceiver:onReceive
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results are not shown to the user
        }
    }

    /**
     * Display a message to the user.
     *
     * @param message The message to display.
     */
    private void showToast(String message) {
        // Null or empty messages are dropped, and one Toast is reused so quick successive messages
        // replace each other instead of queueing.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Background pass started each time the cache service connects; it brings each playlist item's
     * cache entry in line with the files on external storage and, when the audio service is bound,
     * with the current playback state, and returns whether any entry changed so the list is
     * redrawn once at the end.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by cacheConnection right after construction and before execute; doInBackground
         * reads every field it needs through this reference.
         */
        Audio585463 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean result = false;
            // With no playlist or no cache service nothing is checked and the result stays false,
            // so no redraw follows.
            if ((playlist != null) && (this.activity.cacheService != null)) {
                // Determine if external storage is mounted. If not, cached files can't exist in the file system
                String storageState = Environment.getExternalStorageState();
                boolean externalStorageMounted;
                // A read-only mount still counts as mounted, because the pass only needs to see
                // whether cached files exist, not write them.
                if (!Environment.MEDIA_MOUNTED.equals(storageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    externalStorageMounted = false;
                } else {
                    externalStorageMounted = true;
                }

                // Queued downloads are started only on Wi-Fi
                boolean autoDownloadEnabled = NetworkUtils.isWifiConnected();

                if (this.activity.audioService != null) {
                    // Get current track
                    boolean isPlaylistActive = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaylistActive) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // Loop through all tracks and synchronize cache state with playlist state
                    int trackCount = this.activity.playlist.size();
                    // isCancelled is checked on each step, so the cancel call in onStop ends the
                    // loop early.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Check whether the item is the current item
                            boolean isCurrentItem;
                            // URIs are normalized and compared ignoring case, so two spellings of
                            // the same track still match; a null URI on either side never matches.
                            if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null)) {
                                isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrentItem = false;
                            }

                            // Get the state of the item
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // The cached file must still be in the file system
                                    if (!(externalStorageMounted && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemMerged(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (externalStorageMounted && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemMerged(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    result = true;
                                }

                                // Queued items start downloading only on Wi-Fi and only when
                                // remote and not a live stream; an item still marked PLAYING or
                                // STREAMING that is not the service's current item is set back to
                                // STOPPED.
                                CacheItem.CacheItemState state = cacheItem.state;
                                if (autoDownloadEnabled && (state == CacheItem.CacheItemState.QUEUED)) {
                                    // Auto-download is enabled and the item is queued for download
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) &&
                                        (!isPlaylistActive || !isCurrentItem)) {
                                    // The item isn't playing anymore, change play state to stopped
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    result = true;
                                }
                            }

                            // If the item is the currently playing item, set play state to playing, streaming, or paused
                            if (isPlaylistActive && isCurrentItem) {
                                // The current item takes STREAMING, PLAYING or PAUSED from the
                                // service; in any other service state continue skips the update
                                // and leaves result as it was.
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.PLAYING);
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.PAUSED);
                                } else {
                                    continue;
                                }

                                result = true;
                            }
                        }
                    }
                } else {
                    // Loop through all tracks and synchronize cache state with playlist state
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Get state of the item
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (externalStorageMounted && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        // A merged item whose file still exists needs no change,
                                        // so it does not set result.
                                        continue;
                                    }
                                    this.activity.cacheService.setItemMerged(uri, false);
                                } else {
                                    // Items in any state other than DOWNLOADED need no file check
                                    // here.
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageMounted && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemMerged(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            // The raw AsyncTask type works with Object, so the flag is boxed here and cast back in
            // onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean shouldRefresh = (Boolean) o;
            // The list is redrawn only when some cache entry changed, and not after a cancel,
            // which keeps a full redraw from following every pass.
            if (!isCancelled() && shouldRefresh && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handle a click on a track in the list
     *
     * @param position zero-based index of the selected track.
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as -1 from a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Create a context menu for a track in the list
     *
     * @param menu     The menu that contains the menu items.
     * @param position The zero-based index of the selected track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty, so no action can run against a missing track.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        // Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneAction) {
            // The ringtone entry appears only on devices reporting a phone type; notification and
            // alarm entries need no telephony.
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (showNotificationAction) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmAction) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareItem) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Posted on the handler when track info cannot be obtained: it removes progress dialog 3 and
     * shows a long error toast.
     */
    private final class UnableToGetInfoTask implements Runnable {
        Audio585463 activity;

        public UnableToGetInfoTask(Audio585463 activity) {
            this.activity = activity;
        }

        public void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used when an asset file cannot be opened: it fills the track-info fields from the item's own
     * title, artist, album, year and description, with no fetched metadata, and opens dialog 2.
     */
    final class ShowTrackDialogTask implements Runnable {
        Audio585463 activity;
        AudioItem item;

        public ShowTrackDialogTask(Audio585463 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void run() {
            this.activity.removeDialog(3);
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoArtist = this.item.artist;
            this.activity.trackInfoAlbum = this.item.album;
            this.activity.trackInfoYear = this.item.year;
            this.activity.trackInfoDescription = this.item.description;
            // A newly shown track starts its description at the top instead of at the previous
            // dialog's scroll offset.
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Callback given to AssetInfoTask and UrlInfoTask from onPrepareDialog; it remembers the item
     * it was made for so a late result can be matched against the item still pending.
     */
    final class AudioMetadataCallback implements MetadataCallback {
        // Properties
        private Audio585463 activity;
        private AudioItem item;

        // Constructor
        public AudioMetadataCallback(Audio585463 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void metadataFetched(MetadataItem mi) {
            // A result for an item other than the one now pending is dropped, since the user has
            // moved on; the pending fields are still cleared.
            if ((this.activity.pendingItem != null) && (this.item != this.activity.pendingItem)) {
                // The user has cancelled the pending item and clicked on another one, so don't show the info
                this.activity.pendingTask = null;
                this.activity.pendingItem = null;
                return;
            }

            this.activity.pendingTask = null;
            this.activity.pendingItem = null;

            // A null result counts as failure and is reported through UnableToGetInfoTask on the
            // handler.
            if (mi == null) {
                handler.post(new UnableToGetInfoTask(this.activity));
                return;
            }

            // The dialog text comes from the item itself; the fetched MetadataItem only decides
            // between showing the dialog and showing the failure toast.
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoArtist = this.item.artist;
            this.activity.trackInfoAlbum = this.item.album;
            this.activity.trackInfoYear = this.item.year;
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;

            // The progress dialog is removed before the info dialog opens, so the two never show
            // together.
            this.activity.removeDialog(3);
            this.activity.showDialog(2);
        }
    }

    /**
     * Callback for ShoutcastFetchTask on live streams; it forwards the result to showTrackInfo,
     * which posts its UI work to the handler.
     */
    final class AudioLoadCallback implements ShoutcastCallback {
        // Properties
        private Audio585463 activity;
        private AudioItem item;

        // Constructor
        public AudioLoadCallback(Audio585463 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void shoutcastFetched(ShoutcastInfo shoutcastInfo) {
            activity.showTrackInfo(item, shoutcastInfo);
        }

    }

    /*--------------*
     * Static Items *
     *--------------*/

    // Flag indicating enabled/disabled state
    private static boolean enabled = true;

    // Parent-reachability checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Always yields audio_event, built by lowercasing the literal.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /*------------------*
     * Member Variables *
     *------------------*/
    private int autoPlayTrack = -1;
    int activityIndex = -1;  // The zero-based index (within R.array.activity_000_classes) of the entry corresponding to this activity. Set in onCreate.
    private int pendingRingtoneType = -1; // The ringtone type pending, awaiting the outcome of a permissions request
    private int pendingItemIndex = -1; // The item index pending, awaiting the result of a permissions request
    /**
     * Background colour from onToolbarSwatchReady, also painted onto the music controls layout.
     */
    private int toolbarColor; // Toolbar color
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //Toast object for displaying transient messages
    private Toast toast = null;

    /**
     * Defaults only; applyToolbarColors in onCreate and onToolbarSwatchReady replace both colours
     * from the toolbar theme or swatch.
     */
    private int primaryColor = 0xDFFFFFFF; // Color of controls on the toolbar
    private int accentColor = 0xDFFFFFFF; // Color to use for inactive shuffle and repeat indicators

    // String to hold the now-playing title shown in the controls
    private String statusText;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bindService call made
     * before that, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Created with the activity, so posted runnables such as UnableToGetInfoTask run on the thread
     * that created the activity, the UI thread.
     */
    private final Handler handler = new Handler();

    // Context menu items
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareItem = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar or is removed.
     */
    private boolean showShareAction = true;

    // User interface elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Set only when the options menu keeps the refresh item; startRefreshProgress uses it to show
     * progress, or sets startProgressWhenReady when the menu does not exist yet.
     */
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // User interface state
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists; it keeps the refresh item in the options menu and survives
     * recreation through saved state.
     */
    private boolean needRefreshAction;

    // Track info dialog
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Services
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * The metadata fetch in flight and the item it is for; the callbacks, the progress dialog's
     * cancel and showTrackInfo clear them.
     */
    MetadataTask pendingTask;
    AudioItem pendingItem;
    /**
     * URI of the last stream whose info fetch gave nothing; isNewHtml compares against it so that
     * stream is not fetched again, and it is kept across recreation.
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * When true, track 0 is played once both the service and the playlist are present; onCreate
     * sets it false.
     */
    private boolean autoPlayPending;
    /**
     * From Playlist.isExpandable; it decides between a manager load and a resource build in
     * onCreate, and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private CacheListener pendingInfoLoad;
    /**
     * Local broadcasts stay inside this process, and the receivers are registered and unregistered
     * through this same manager.
     */
    private LocalBroadcastManager bManager;

    // Services
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Set flags and set audio service object
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update UI
            refreshPlaybackUi();

            // Blink the current time while paused
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A service with a non-empty playlist equal to ours makes the activity adopt the
            // service's instance, so both share one current index; a service with no or an empty
            // playlist is given ours; a service playing another non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if ((pl != null) && (pl.size() != 0)) {
                    // Use the service playlist if it is the same as ours
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.playerType = 0;
                        audioService.setPreviewMode(false);

                        // Notify the adapter so it will pick up the playlist instance change
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // The audio service doesn't have a playlist - set it to our current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPreviewMode(false);
                }

                // An AutoPlayTrack extra is played once the service is connected; resetting it to
                // -1 stops a reconnection from starting the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat mode indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService still refers to the old instance until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cacheBound flag is also set in onStart before the connection arrives, so this
            // assignment repeats it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set the main cache and load it if needed
            String mainCacheName = "audio_cache.dat";
            if (mainCacheName.length() > 0) {
                // With no cache loaded, the main cache is loaded; with another file loaded, an
                // unnamed one is switched with true, while a named one is first saved and
                // registered, then switched with false.
                if (cacheService.currentCache != null) {
                    if (!mainCacheName.equals(cacheService.currentFile)) {
                        if ((cacheService.currentFile == null) || (cacheService.currentFile.length() <= 0)) {
                            cacheService.switchCache(mainCacheName, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFile);
                            AudioCacheService.registerCache(cacheService.currentFile, null);
                            cacheService.switchCache(mainCacheName, false);
                        }
                    }
                } else {
                    cacheService.switchCache(mainCacheName, false);
                }
            }

            // If the activity's own cache is present, merge it into the main cache and delete it
            String activityCacheName = "Audio585463_cache.dat";
            // The activity's own cache file is merged into the main cache and deleted by
            // AudioCacheLoader, unless it is marked not found or is itself the file currently
            // loaded.
            if ((activityCacheName.length() > 0) && !AudioCacheService.isNotFound(cacheService, activityCacheName)
                    && !activityCacheName.equals(cacheService.currentFile)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.music.player.extra.FILENAME", activityCacheName);
                intent.putExtra("com.example.music.player.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // Bring the items' cache states in line with the files and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio585463.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingInfoLoad = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress runnable
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Get current playback position
                    int currentPosition = audioService.getCurrentPosition();

                    // Update seek bar and current position readout
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(formatTime(currentPosition));
                    } else {
                        // An unknown position of -1 is shown as 0:00 in the readout.
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // If the player is playing, queue a callback.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title with any artist, album and year in parentheses,
     * plus the URI when it is shareable, all wrapped in R.string.listening_to. For example, title
     * Song, artist A, no album and year 1999 give Song (A, 1999); album B alone gives Song (B).
     * With no title the URI is used alone, and with neither the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Append the available details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable URI is appended after one space, giving the title then the URI;
                // otherwise the text is just the title with its details.
                text = item.hasShareableUri() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // An empty result lets callers fall back to the activity title for the share text.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Step two of the ringtone flow after write-settings access: the ringtone type 1, 2 or 3 also
     * serves as the permission request code, which onRequestPermissionsResult maps back to the
     * RingtoneManager type.
     */
    private void ensureStoragePermission(int ringtoneType, int itemIndex) {
        // Remember the requested action so it can be performed once permission is granted
        pendingRingtoneType = ringtoneType;

        // Save index of track
        pendingItemIndex = itemIndex;

        // Make sure we have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the system asks for an explanation first, so a dialog asks
            // the user before the request is made again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User clicked OK, so request the permission
                                ActivityCompat.requestPermissions(Audio585463.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button clears the pending action, so a later
                                // permission result cannot set a tone for a stale track.
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(text, clickListener, cancelListener);
            } else {
                // No rationale needed: the system dialog is shown directly and its answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // The permission is already granted, so perform the action directly
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the direct action so no later permission result can repeat it.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Step one of the ringtone flow: the user is asked before being sent to the system
     * write-settings screen, and onActivityResult continues to ensureStoragePermission on return.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;

        // Save index of track
        pendingItemIndex = itemIndex;

        // Show a rationale and only open the system settings screen if the OK button is clicked
        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User clicked OK, so request the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app instead of a list
                        // of all apps.
                        intent.setData(Uri.parse("package:com.talmebex.music.smratdev"));
                        // Request code 50 is the one onActivityResult waits for.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(text, clickListener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
                    ensureStoragePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share the click listener, which tells them apart by the which value; a back
     * press or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, clickListener);
        // Cancel button uses the same click listener
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of the play and pause buttons is visible afterwards, and the views are looked up
     * again when onStop or a first call left them null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Don't display the pause button if the player isn't playing this playlist
        boolean showPause;
        // A playing service on another playlist still shows play here, so this screen never offers
        // to pause someone else's playback.
        if (isPlaying && isPlaylistActive()) {
            showPause = true;
        } else {
            showPause = false;
        }

        // Show/hide play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show/hide pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False with no cache service or an empty name; otherwise the service turns the name into a
     * full path and the file system is checked.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Format a time string.
     *
     * @param timeInMilliseconds The time to format in milliseconds.
     * @return Formatted time string.
     */
    private static String formatTime(int timeInMilliseconds) {
        // Millisecond input; TimeFormatter turns 65000 into the text shown in the current and
        // total time views.
        return TimeFormatter.format(timeInMilliseconds);
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * The running flag keeps repeated calls from posting the blink runnable twice.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing while the current-time view is still unresolved; otherwise it removes the
     * pending blink and forces the view visible so a hidden phase does not stick after playback
     * resumes.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * statusText mirrors the shown title and is what the receivers and refreshPlaybackUi compare
     * against the no_track string.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True only when this playlist is the one the service is playing; each control that talks to
     * the service for this list checks it.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Reads REPEAT_MODE with OFF as its default, and valueOf throws on a stored name that is not a
     * constant; the playlist, then the service, then OFF are used only when no preferences object
     * comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Applies the mode to the service and the activity playlist, redraws the indicator, stores the
     * name with a synchronous commit, and shows the message when it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update audio service and playlist
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update indicator
        updateRepeatIndicator(repeatMode);

        // Update preference
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }

        // Show message (if any)
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * OFF tints with the accent colour, ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS
     * ends with the primary colour because the filter set at the end replaces the theme-colour
     * filter set in its case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup order as getRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as its
     * default; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getModePreferences();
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

    /**
     * A new shuffle order is made for the activity playlist and then given to the service playlist
     * when sizes agree: with 10 items on both the order is copied and both shuffle alike, while 10
     * against 12 makes the service shuffle on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // If shuffling, create a new shuffle order
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        } else {
            pl = null;
        }
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse our shuffle order if it fits the service playlist, otherwise shuffle the service playlist
                boolean reorderListValid = false;
                if ((playlist != null) && (playlist.shuffleOrder != null)
                        && ((pl.items == null) || (pl.items.size() == 0) || (playlist.shuffleOrder.size() == pl.items.size()))) {
                    pl.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    reorderListValid = true;
                }
                if (!reorderListValid) {
                    pl.shuffle();
                }
            }
        }

        // Update indicator
        updateShuffleIndicator(shuffleMode);

        // Update preference
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Show message (if any)
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon with the accent tint; SHUFFLE keeps the current icon
     * and tints it with the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Loads the saved playlist if it is not older than the given age.
     */
    private void loadPlaylist(long maxFileTimeMs) {
        // The age limit travels as MAX_AGE_MILLISECS; the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
        Intent intentPlaylist = new Intent("com.talmebex.music.smratdev.Audio585463.PlaylistManager.action.LOAD", null, this, Audio585463_PlaylistManager.class);
        intentPlaylist.putExtra("com.talmebex.music.smratdev.PlaylistManager.extra.FILENAME", "Audio585463_playlist.json");
        intentPlaylist.putExtra("com.talmebex.music.smratdev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileTimeMs);
        startService(intentPlaylist);
    }

    /**
     * Show the track info dialog for a stream, using the Shoutcast information if available.
     *
     * @param mediaItem AudioItem to be shown.
     */
    void showTrackInfo(final AudioItem mediaItem, final ShoutcastInfo result) {
        // Clearing the pending fields first marks the fetch as finished even if the handler post
        // below does not run.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Get shoutcast information as appropriate and format it
                    String shoutcastString;
                    // Compared by identity with ShoutcastInfo.empty(), so only a real fetch result
                    // adds stream details.
                    if ((result != null) && (result != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is shown under the item title after two line
                        // breaks.
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? mediaItem.title + lineSeparator + lineSeparator + result.getSongTitle() : mediaItem.title;
                        // The stream details are five lines: online or offline status, current and
                        // unique listeners, peak, maximum, and bitrate.
                        shoutcastString = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = mediaItem.title;
                        shoutcastString = "";
                    }

                    // Prepare track information dialog
                    trackInfoShoutcast = shoutcastString;
                    // Streams have no artist, album or year, so those sections are emptied and
                    // refreshTrackInfoViews hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = mediaItem.description;

                    // Reset scroll Y and show dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A stream that gave no information is not asked again.
                    if ((shoutcastString.length() == 0) && isNewHtml(mediaItem.uri)) {
                        lastBadHtml = mediaItem.uri;
                    }
                }
            });
        }
    }

    /**
     * A null URI never counts as new, so streams without a URI are not fetched.
     */
    private boolean isNewHtml(String urlToCheck) {
        boolean isNewHtml = ((urlToCheck != null) && !urlToCheck.equals(lastBadHtml));
        return isNewHtml;
    }

    /**
     * Assumes telephony when no TelephonyManager is returned; only a reported PHONE_TYPE_NONE
     * turns it off.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Gives the service newPlaylist while keeping its playing track current in it, unless the
     * service holds a different playlist, in which case nothing changes.
     */
    private void syncListPositionAndPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = playlist;

                // Check whether the service already holds an equal playlist
                boolean same = true;
                // The playlists count as the same when they are one object, or when name, id,
                // owner, folder, modes, source, items and shuffle order are all equal.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if (!same) {
                    // A different playlist in the service returns early, so another screen's
                    // playback keeps its own playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the playing item in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the playing item;
                    // otherwise the item is searched in newPlaylist by equals and then by URI
                    // ignoring case, for example a stale index 3 leading to a match found at 5.
                    if ((index == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if ((currentItem != null) && (newPlaylist.items != null)) {
                            int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++) {
                                if (currentItem.equals(newPlaylist.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                            if ((index == -1) && (currentItem.uri != null)) {
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 after a failed search leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's current state is copied so the list can show play state without
                // asking the service.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, so a first-time service gets
            // newPlaylist here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * A colour of -1 means derive it from the toolbar theme's primary text colour; the accent
     * colour for the shuffle and repeat indicators comes from the theme's secondary text colour,
     * or equals the primary colour when no toolbar theme exists.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, telephony
     * for ringtones; each failure shows its own toast and the first success hands the item to
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.talmebex.music.smratdev.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.talmebex.music.smratdev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.talmebex.music.smratdev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Play the selected item.
     *
     * @param index The zero-based index of the selected item.
     */
    private void playTrack(int index) {
        // The index is set on the activity playlist first, so the service receives a playlist
        // already pointing at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item is read from the adapter's playlist, so a click on a row the adapter does not
        // hold plays nothing.
        AudioItem item = (adapter != null) ? ((adapter.playlist != null) ? adapter.playlist.getItem(index) : null) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPreviewMode(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talmebex.music.smratdev.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulled so setTrackTitle looks the view up again instead of writing to a stale one.
            trackTitleView = null;
            // When not yet bound, the play intent also binds the service, and the UI is refreshed
            // later from onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Before the options menu exists, refreshItem is null, so the request is remembered and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request so a menu created later does not show stale progress.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    private void setupAdapter() {
        // Verify adapter is created and bound to RecyclerView
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later just given the new playlist instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        // The position saved by savePlaybackState is restored, defaulting to the top of the list.
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay the requested track, or track zero if autoplay is pending
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is idle or paused on another playlist, so
                // it never interrupts something already playing.
                if (audioService.isIdle() || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Gets the shared preferences holding the audio playback modes.
     */
    private SharedPreferences getModePreferences() {
        // Holds REPEAT_MODE and PLAYLIST_MODE, read and written through getRepeatMode,
        // setRepeatMode, getShuffleMode and setShuffleMode.
        return getSharedPreferences("com.talmebex.music.smratdev.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Launches a task to refresh the playlist from its source.
     */
    private void expandPlaylist() {
        // Uses the application context so the manager does not hold on to this activity instance.
        Intent intent = new Intent("com.talmebex.music.smratdev.Audio585463.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio585463_PlaylistManager.class);

        // Playlist constants
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio585463/playlist_1024269_872899_585463";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The empty playlist shell with current modes is handed over before the service starts;
        // the manager fills it from the resource arrays and broadcasts PLAYLIST_EXPANDED.
        Audio585463_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set Intent extras
        intent.putExtra("com.talmebex.music.smratdev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585463_track_files);
        intent.putExtra("com.talmebex.music.smratdev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585463_track_titles);
        intent.putExtra("com.talmebex.music.smratdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585463_track_descriptions);
        intent.putExtra("com.talmebex.music.smratdev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585463_track_types);
        intent.putExtra("com.talmebex.music.smratdev.PlaylistManager.extra.FILENAME", "Audio585463_playlist.json");
        intent.putExtra("com.talmebex.music.smratdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or onStop ends it.
        startRefreshProgress();
    }

    /**
     * Handles clicks on the player controls.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored; otherwise the view id picks the control.
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // User clicked Play button
            if (audioService != null) {
                // Pressing play always gives the service this playlist, taking playback over from
                // any other screen.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current track, or track 0 when there is no playlist.
                playIntent.putExtra("com.talmebex.music.smratdev.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.talmebex.music.smratdev.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // User clicked Pause button
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            // User clicked Stop button
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // User clicked Prev button
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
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
            // User clicked Next button
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggle the shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Get the current repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycle the repeat mode
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle context menu item selections.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position, as set in onCreateTrackContextMenu; -1 goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneAction) {
                    // Set the selected item as the ringtone
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (showNotificationAction) {
                    // Set the selected item as the notification sound
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (showAlarmAction) {
                    // Set the selected item as the alarm sound
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (showShareItem) {
                    // Share the selected item
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            String nowPlaying = buildNowPlayingText(ai);

                            // If no text was found, use the activity title
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Save the item so the metadata can be fetched when the progress dialog is prepared
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11: {
                // Download the item to the cache and play it when the download is complete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // Two request codes from RequestCodes.next keep the play and load pending
                        // intents distinct so one does not overwrite the other.
                        int cacheNowRequestCode = RequestCodes.next();
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.talmebex.music.smratdev.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.talmebex.music.smratdev.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.talmebex.music.smratdev.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.talmebex.music.smratdev.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.talmebex.music.smratdev.extra.PLAYLIST_MANAGER_PREFIX", Audio585463_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.talmebex.music.smratdev.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio585463_PlaylistManager.createLoadIntent(this, "Audio585463_playlist.json");
                        // The service gets a pending intent that loads this screen's saved
                        // playlist file.
                        playIntent.putExtra("com.talmebex.music.smratdev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, cacheNowRequestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            // Download the file to the cache and start playback when done
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadCacheAutoplayIntent = new Intent("com.example.music.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadCacheAutoplayIntent.putExtra("com.example.music.player.extra.FROM_URI", audioItem.uri);
                            downloadCacheAutoplayIntent.putExtra("com.example.music.player.extra.AUTOPLAY", true);
                            downloadCacheAutoplayIntent.putExtra("com.example.music.player.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadCacheAutoplayIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                // Download the selected item to the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // When bound, the download is queued in the service; otherwise a download
                        // intent without autoplay is sent.
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadFileIntent = new Intent("com.example.music.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadFileIntent.putExtra("com.example.music.player.extra.FROM_URI", audioItem.uri);
                        downloadFileIntent.putExtra("com.example.music.player.extra.AUTOPLAY", false);
                        startService(downloadFileIntent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                // Cancel download of the selected item (if it's queued for download or downloading)
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String uriString = audioItem.uri;
                        // Only queued or downloading items can be cancelled; the cancel intent
                        // carries the URI, a timestamp and the current cache file name.
                        if ((cacheService.currentCache != null) && (uriString != null) && (uriString.length() > 0)) {
                            CacheItem.CacheItemState itemState = cacheService.currentCache.getState(uriString);
                            if ((itemState == CacheItem.CacheItemState.QUEUED) || (itemState == CacheItem.CacheItemState.DOWNLOADING)) {
                                Intent cancelIntent = new Intent("com.example.music.player.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.example.music.player.extra.FROM_URI", uriString);
                                cancelIntent.putExtra("com.example.music.player.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.example.music.player.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            }
            // Both groups play the item at the selected position, just like a row click.
            case 14:
            case 15:
                // Play item
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: {
                // Pause the currently playing track
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setPreviewMode(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case 17: {
                // Stop the currently playing track
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setPreviewMode(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            case 18: {
                // Rewind the item to the start
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // For the current track of the active playlist the service seeks to 0 and the
                    // stored position is reset; for any other track only the stored position is
                    // reset, when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setPreviewMode(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Delete the cached file of the selected item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // When bound the cache service deletes the cached copy; otherwise a delete
                        // intent is sent to it.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteFileIntent = new Intent("com.example.music.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteFileIntent.putExtra("com.example.music.player.extra.FROM_URI", audioItem.uri);
                        startService(deleteFileIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops saved state from reopening the dialog
                                // after the user closed it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                // Progress dialog while the track metadata is retrieved
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog cancels the fetch and clears the pending
                        // item, so a late result is ignored and no info dialog opens.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Initialize the contents of the Activity's standard options menu when the menu is first created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu from XML resource
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action in the toolbar, or remove it
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show or remove the refresh action
        if (needRefreshAction) {
            // A progress request made before the menu existed is replayed now that the refresh
            // item is available.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Update the Activity's standard options menu before it is displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select the correct shuffle mode menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                // The submenu checks the shuffle item matching the stored mode, off for SEQUENTIAL
                // and on for anything else.
                MenuItem shuffleModeItem = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        // Select the correct repeat mode menu item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat submenu defaults to the off item and checks single or all for the
                // other modes.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(menuItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle options menu item selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // Save state and refresh the playlist
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items count as handled only when a playlist exists; otherwise the
                // superclass gets the selection.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.share: {
                // Share the current track or the currently-selected track
                String nowPlaying = "";
                // While the player is ready, the share text is the now-playing text, left out when
                // it is the no_track string, followed by the current item's URI when shareable.
                if ((audioService != null) && audioService.isPlayerReady()) {
                    // Share the now-playing text
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if ((currentTrackTitle != null) && (currentTrackTitle.length() > 0) && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentTrackTitle);
                    }

                    // Add the URI
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Share the selected item
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If no text was found, use the activity title
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            // The shuffle items apply the mode and then report not consumed, so the superclass
            // also receives the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }

        // Consume the selection if it was handled, otherwise check super class
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancel any metadata task in progress
        stopTrackInfoLoading();
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save playback state
        savePlaybackState();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is recreated for a configuration change.
        retainingInstance = false;
    }

    private void savePlaybackState() {
        // Nothing is saved until the list has its layout manager.
        if (layoutManager != null) {
            // Get the scroll position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so the top of the list is saved instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save in shared preferences
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor preferenceEditor = settings.edit();
                if (preferenceEditor != null) {
                    preferenceEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and current index are stored next to the scroll
                        // position in the activity's private preferences.
                        preferenceEditor.putString("playerState", playlist.playerState.name());
                        preferenceEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferenceEditor.commit();
                }
            }
        }
    }

    private boolean retainingInstance;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            refreshTrackInfoViews();
        } else if (id == 3) {
            // Start retrieving the metadata of the pending item
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream info, except for the URI recorded in lastBadHtml,
                // whose info is shown at once with the empty result.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        // Fetch the Shoutcast information and keep the task so it can be cancelled
                        pendingItem = item;
                        AudioLoadCallback infoCallback = new AudioLoadCallback(this, item);
                        ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(infoCallback);
                        pendingTask = shoutcastTask;
                        // The task is kept in pendingTask so cancelling the progress dialog or
                        // onDestroy can stop it.
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Show the track info without trying to get a shoutcast connection
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                // One callback serves both the asset and the URL tasks.
                AudioMetadataCallback metadataCallback = new AudioMetadataCallback(this, item);

                // If the item is a local file (in the assets folder)
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                    pendingTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        String assetFolder = (playlist != null) ? playlist.folder : null;
                        // The playlist folder is put in front of the asset path when it is not
                        // empty, so folder music and uri a.mp3 open music/a.mp3.
                        String path = ((assetFolder != null) && !"".equals(assetFolder)) ? assetFolder + "/" + assetPath : assetPath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still shows the item's own details
                        // through ShowTrackDialogTask instead of an error.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new ShowTrackDialogTask(Audio585463.this, item));
                        }
                        return;
                    }
                }

                // The item is a URL, load it
                UrlInfoTask urlTask = new UrlInfoTask(metadataCallback);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the failure toast is posted.
            if (this.handler != null) {
                this.handler.post(new UnableToGetInfoTask(Audio585463.this));
            }
        }
    }

    /**
     * Fills the track info dialog's views from the track info fields.
     */
    void refreshTrackInfoViews() {
        // Fill in the track info dialog
        if (showingTrackInfo && (trackInfoView != null)) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title string instead of a blank heading.
                String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleText.setText(title);
            }

            // Set artist
            View headingView;
            View headingLineView;
            TextView textView;

            headingView = trackInfoView.findViewById(R.id.artist_heading);
            headingLineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            String s = trackInfoArtist;
            if ((s != null) && (s.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (headingLineView != null) {
                    headingLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(s);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (headingLineView != null) {
                    headingLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Set album
            headingView = trackInfoView.findViewById(R.id.album_heading);
            headingLineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            s = trackInfoAlbum;
            if ((s != null) && (s.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (headingLineView != null) {
                    headingLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(s);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (headingLineView != null) {
                    headingLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Set year
            headingView = trackInfoView.findViewById(R.id.year_heading);
            headingLineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            s = trackInfoYear;
            if ((s != null) && (s.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (headingLineView != null) {
                    headingLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(s);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (headingLineView != null) {
                    headingLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Set shoutcast information
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            headingLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            s = trackInfoShoutcast;
            if ((s != null) && (s.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (headingLineView != null) {
                    headingLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(s);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (headingLineView != null) {
                    headingLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Set description
            headingView = trackInfoView.findViewById(R.id.description_heading);
            headingLineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            s = trackInfoDescription;
            if ((s != null) && (s.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (headingLineView != null) {
                    headingLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(s);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (headingLineView != null) {
                    headingLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Resets the track info dialog's scroll position, for a newly shown track.
     */
    void prepareTrackInfoDialog() {
        // Clears only the scroll offset; the text fields stay until the next track fills them.
        trackInfoScrollY = 0;
    }

    /**
     * Cancels the metadata task in progress, if any.
     */
    void stopTrackInfoLoading() {
        // Cancels the task but leaves pendingItem, which onDestroy clears itself.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types used by ensureStoragePermission, so each
        // grant sets the matching kind of tone for the pending track.
        switch (requestCode) {
            case 1:
                // If the permissions request was cancelled, the result array is empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes handed to the superclass, so no action can
        // run twice.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Lets lifecycle code tell a configuration change apart from a real stop.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // Restarting reloads an expandable playlist according to the status the manager stored.
        super.onRestart();

        // Reload the playlist for the activity
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus expandResult = Audio585463_PlaylistManager.readStatus(this);
            // An EXPANDED status expands again from the resources; SAVED loads the saved file if
            // it is under a day old, 24 × 60 × 60 × 1000 = 86400000 ms; any other status changes
            // nothing.
            if (expandResult == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (expandResult == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is less than a day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The pending item, bad-stream URI, dialog fields, progress flags and title are saved so
        // onCreate can rebuild the dialog, reload and show the same title.
        super.onSaveInstanceState(savedInstanceState);

        // Save state for pending dialogs
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // Capture the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The current scroll offset of the open dialog is captured so
                // refreshTrackInfoViews can restore it.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: controls are inflated and listeners attached before state is
        // restored, and the playlist is loaded or built before colours are applied.
        super.onCreate(savedInstanceState);

        // Save broadcast manager for later use
        bManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585463_activity_title);

        // Show player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated from the stub; a failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Add click listener for Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Add click listener for Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Add click listener for Prev button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Add click listener for Next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Add click listener for shuffle indicator
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // Add click listener for repeat indicator
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // Configure the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are of fixed size, and the layout manager is kept in a field for scroll saving and
        // restoring.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get index of this activity in the list of activities
        if (activityIndex == -1) {
            // Entries are class names relative to the package: com.talmebex.music.smratdev. plus
            // Audio585463 matches this class. The index stays -1 if no entry matches.
            String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String fqcnPrefix = getPackageName() + ".";
            int n = activityNames.length;
            for (int i = 0; i < n; i++) {
                String fqcn = fqcnPrefix + activityNames[i];
                if (className.equals(fqcn)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Restore saved state
        boolean savedStateWaitingForRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedStateWaitingForRefresh = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once; refreshPlaybackUi keeps it until both the service
            // and the playlist are back.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get info from intent extras if supplied
        Intent parentIntent = getIntent();
        if (parentIntent != null) {
            // A track index from the launching intent is played once the service connects; -1
            // means no autoplay.
            autoPlayTrack = parentIntent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // Load playlist and populate the list
        if (!Audio585463_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist if it is less than a day old, or always reload it when restored dialog state needs it
                long maxFileAge = 86400000L;
                // A restored open dialog or pending fetch passes an age limit of 0 instead of a
                // day.
                if (showingTrackInfo || savedStateWaitingForRefresh) {
                    maxFileAge = 0L;
                }
                loadPlaylist(maxFileAge);
            } else {
                // Create the playlist from the resources file
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio585463/playlist_1024269_872899_585463";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources r = getResources();
                builder.setTracks(r.getStringArray(R.array.Audio585463_track_files), r.getStringArray(R.array.Audio585463_track_titles), r.getStringArray(R.array.Audio585463_track_descriptions), r.getStringArray(R.array.Audio585463_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Populate list
                setupAdapter();
            }
        } else {
            // The playlist manager is already working on the playlist
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this);
                playlistExpandable = isExpandable;
                needRefreshAction = isExpandable;
            }

            // An expansion already running shows progress so the user sees it continue after
            // recreation.
            if (Audio585463_PlaylistManager.isExpanding(this)) {
                // Playlist is expanding, so show progress
                startRefreshProgress();
            }
        }

        // Set the media volume to control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout placeholder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, placeholder);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the control colours from the toolbar theme until onToolbarSwatchReady
        // supplies a real colour.
        applyToolbarColors(-1);
    }

    private int displayRotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585463_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The static checker is shared by all instances, and material is the key it is asked
        // about.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background colour of -1 leaves the controls' background as it is, but the foreground
        // colour is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Initialize interface and service bindings when starting.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Binding is skipped while a bind is already in progress, so repeated starts create only
        // one connection.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service if it is not bound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action binds with player type 0, matching what the rest of the activity
            // passes.
            Intent i = new Intent("com.talmebex.music.smratdev.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.talmebex.music.smratdev.extra.PLAYER_TYPE", 0);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service if it is not bound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Set at once, so that onStop unbinds even before the connection arrives.
            cacheBound = true;
        }

        // Create AudioServiceReceiver if needed and register the receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talmebex.music.smratdev.broadcast.STATE_CHANGED");
            filter.addAction("com.talmebex.music.smratdev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talmebex.music.smratdev.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED has no branch in AudioServiceReceiver, so only the other four actions
            // change the screen.
            filter.addAction("com.talmebex.music.smratdev.broadcast.TRACK_CHANGED");
            filter.addAction("com.talmebex.music.smratdev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver and register for local broadcasts
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                bManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Create ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talmebex.music.smratdev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talmebex.music.smratdev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                bManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create playlist receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talmebex.music.smratdev.Audio585463.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talmebex.music.smratdev.Audio585463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talmebex.music.smratdev.Audio585463.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talmebex.music.smratdev.Audio585463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talmebex.music.smratdev.Audio585463.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                bManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the UI to reflect the current state
        refreshPlaybackUi();
    }

    /**
     * Release bindings when stopping.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless it is already being saved
        if (playlistExpandable && !Audio585463_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync task if it's running
        if (cacheSyncTask != null) {
            // Cancelling stops the loop in doInBackground and skips its list redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release audio service, also while its bind is still in progress
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Release cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Release audio receiver
        if (audioReceiver != null) {
            // Each receiver is unregistered and set to null so the next onStart registers a fresh
            // one.
            bManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Release ringtone receiver
        if (ringtoneReceiver != null) {
            bManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Release playlist manager receiver
        if (playlistReceiver != null) {
            bManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Null view member variables to force them to be resolved next time they're used
        trackTitleView = null;
        seekBar = null;

        // Progress is collapsed because the menu item may be gone when the activity returns.
        stopRefreshProgress();
    }

    /**
     * The manager reads the static current playlist, so it is set before the SAVE intent starts
     * the service.
     */
    private void savePlaylist() {
        // Save the playlist
        Intent intent = new Intent("com.talmebex.music.smratdev.Audio585463.PlaylistManager.action.SAVE", null, this, Audio585463_PlaylistManager.class);
        intent.putExtra("com.talmebex.music.smratdev.PlaylistManager.extra.FILENAME", "Audio585463_playlist.json");
        Audio585463_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the user interface to reflect the current state of the Audio service and playlist.
     */
    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistActive()) {
                // Make sure seek bar is enabled and set its maximum value
                seekBar.setEnabled(true);
                // Until the player is ready there is no duration, so only the progress is reset
                // and the time texts are left unchanged.
                if (audioService.isPlayerReady()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update track readout
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set current playback time
                    int currentTime = audioService.getCurrentPosition();
                    String text;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        text = formatTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    int currentTotalTime = audioService.getDuration();
                    // An unknown total of -1 is shown as 0:00.
                    setTotalTime((currentTotalTime != -1) ? formatTime(currentTotalTime) : "0:00");

                    // Keep the seek bar updated while playing
                    if (audioService.isPlaying()) {
                        // Each refresh while playing posts another progressRunnable, which then
                        // reposts itself each second.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every refresh and reads the activity fields when
                // called, not values captured here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // OnSeekBarChangeListener:onProgressChanged
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // If user touched the progress bar, change the position of the audio
                        if (fromUser && (audioService != null)) {
                            // Dragging seeks only when this playlist is the one playing, but the
                            // readout follows the thumb either way.
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The buttons follow the live service state, not the last broadcast received.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Reset the controls
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            // A title restored from saved state stays until the service and the playlist are back.
            if ((statusText == null) || ((audioService != null) && (playlist != null))) {
                setTrackTitle(getString(R.string.no_track));
            }
            stopBlinking();

            // Rows are redrawn so no track in this list still appears to be playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts false, so the first blink run hides the current time and the next one shows it.
     */
    private boolean blinkVisible = false;
}
