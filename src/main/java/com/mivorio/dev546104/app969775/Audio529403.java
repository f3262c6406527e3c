/*
 * Runs a single screen that lists a playlist of audio tracks and controls their playback. It binds
 * to AudioService for playback and to AudioCacheService for cached copies, and mirrors the
 * service's state in a control strip (play/pause, previous/next, seek bar, times, shuffle and
 * repeat indicators). The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded and expanded by Audio529403_PlaylistManager, which replies through local
 * broadcasts that PlaylistManagerReceiver handles. Shuffle and repeat modes are stored in shared
 * preferences and pushed into both the local playlist and the service's copy. Call order: onCreate
 * builds the views and starts the playlist source, onStart binds the audio service and registers
 * the receivers, and the service connection then hands over the playlist and plays any pending
 * track; onStop reverses the binding and registration.
 */
package com.mivorio.dev546104.app969775;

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

public class Audio529403 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static ParentChecker shared by every instance of this activity; the only use in this class
     * is isParentReachable, which asks it about this activity with the key "material".
     */
    private static ParentChecker parentResolver;

    static {
        parentResolver = new ParentChecker();
        enabled = true;
    }

    private static boolean enabled;

    /**
     * Starts as STREAM in the constructor and is replaced in every onStart by the value from
     * PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType;

    /**
     * -1 means not yet set; onCreate replaces -1 with the value of AppInfo.getAppNameResId, and
     * the field is later passed to AppInfo.getName when share text falls back to the app name.
     */
    int accentColor;
    private int toolbarColor;
    /**
     * Ringtone request waiting on a permission step: the code is 1 (ringtone), 2 (notification
     * sound) or 3 (alarm sound) and doubles as the runtime-permission request code, and -1 means
     * none. It stays set across dialogs and the settings screen and is reset to -1 once the
     * request finishes or is declined.
     */
    private int pendingRequestCode;
    /**
     * Playlist row for the pending ringtone request, -1 when none; read back by
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingTrackIndex;

    /**
     * When true, track 0 is played once both the playlist and the bound service are available;
     * each attempt clears it, so it fires at most once. onCreate sets it to false.
     */
    private boolean shouldAutoPlay;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These five flags gate the ringtone, notification, alarm and share context-menu entries and
     * the share options item; the constructor turns all of them on.
     */
    private boolean showRingtoneAction;
    private boolean showNotificationAction;
    private boolean showAlarmAction;
    private boolean showShareAction;
    private boolean showShareMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Other code
     * compares it with R.string.no_track to decide whether the title may be overwritten or
     * cleared, and it is saved under "StatusText".
     */
    private String currentStatusText;

    /**
     * Flips on each blink tick; its value decides whether that tick shows or hides the current
     * time.
     */
    private boolean timeVisible;
    /**
     * Handler bound to the looper of the thread that constructs the activity; track-info results
     * are posted through it so dialog work runs on that thread.
     */
    private final Handler handler;
    /**
     * Reads the position from the service and reposts itself every 1000 ms while the service
     * reports playing.
     */
    private Runnable progressUpdater;
    /**
     * Refresh action item; null until onCreateOptionsMenu keeps it, and null again when
     * needRefreshAction removes the item.
     */
    private MenuItem refreshMenuItem;

    private Toast toast;

    /**
     * True when the track resource arrays describe an expandable playlist; decides whether onStop
     * saves and onRestart reloads the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; restored from saved state so a recreated
     * activity keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh spinner made before the menu existed;
     * onCreateOptionsMenu honours it and hideRefreshAction clears it.
     */
    private boolean progressWhenReady;

    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, -1 when none; used once and then
     * reset to -1.
     */
    private int autoPlayTrack;

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * True while the audio service connection is up; set in onServiceConnected and cleared on
     * disconnect or in onStop.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * True from bindService until onStop; onStart binds only when neither this nor serviceBound is
     * set, so a second onStart does not bind twice.
     */
    private boolean serviceBinding;
    /**
     * Display rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation;

    /**
     * Background pass that brings the cache service's records for each playlist row in line with
     * the files on disk and with what the audio service is playing. The activity field must be
     * assigned before execute, since doInBackground dereferences it without a check. onPostExecute
     * redraws the list only when something changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio529403 activity;

        @Override
        protected final Object doInBackground(Object[] arr) {
            // Becomes true when any cache record is locked, unlocked, re-stated or given a play
            // state; returned so onPostExecute knows whether to redraw.
            boolean updated = false;

            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
                // Both settings are read once per run, so a change made during the pass takes
                // effect on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheDownloads = CacheSettings.isQueueEnabled();

                if (this.activity.audioService != null) {
                    AudioItem currentTrack;
                    CacheItem.CacheState queueStatus;

                    // Play state matters only when the service plays this same playlist; otherwise
                    // AudioItem.empty() stands in for the current track so that matches() finds no
                    // current row.
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    if (samePlaylist) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per row so that cancel(true) from onStop ends the loop early;
                        // records already changed stay changed.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.matches(currentTrack);
                            // Rows with no cache record skip reconciliation but can still get a
                            // play state from the block below.
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A locked record keeps its lock only while caching is on and its
                                // cached file exists. Example: caching turned off leaves exists
                                // false, so the record is unlocked and updated becomes true.
                                if (cacheItem.locked) {
                                    boolean exists = false;
                                    if ((cacheEnabled) && (this.activity.audioCacheService != null)) {
                                        String path = cacheItem.fileName;
                                        if (path != null && path.length() > 0) {
                                            String cachedPath = this.activity.audioCacheService.getCachedPath(path);
                                            File cachedFile = new File(cachedPath);
                                            exists = cachedFile.exists();
                                        }
                                    }
                                    if (!exists) {
                                        this.activity.audioCacheService.setLocked(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // An unlocked DOWNLOADED record is locked when its file exists
                                    // and reset to NONE when it does not; either way the row
                                    // changes, so updated is set.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if ((cacheEnabled) && (this.activity.audioCacheService != null)) {
                                            String path = cacheItem.fileName;
                                            if (path != null && path.length() > 0) {
                                                String cachedPath = this.activity.audioCacheService.getCachedPath(path);
                                                File cachedFile = new File(cachedPath);
                                                exists = cachedFile.exists();
                                            }
                                        }
                                        if (exists) {
                                            this.activity.audioCacheService.setLocked(uri, true);
                                        } else {
                                            this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                // The state comes from the cacheItem fetched at the top of this
                                // row, before the calls above.
                                queueStatus = cacheItem.state;
                                // A QUEUED record starts downloading only when the download queue
                                // is enabled, the item is cacheable and it is not a live stream.
                                if ((cacheDownloads) && (queueStatus == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLive()) {
                                            this.activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if ((queueStatus == CacheItem.CacheState.PLAYING) || (queueStatus == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record on a row the service is not
                                    // currently playing is stale, so it is marked STOPPED.
                                    if ((!samePlaylist) || (!current)) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current row gets its state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; other service states
                            // leave the record as it is.
                            if ((samePlaylist) && (current)) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound only the lock and DOWNLOADED checks run; no play
                    // states are written and queued downloads are not started.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    boolean exists = false;
                                    if (cacheEnabled) {
                                        if (this.activity.audioCacheService != null) {
                                            String path = cacheItem.fileName;
                                            if (path != null && path.length() > 0) {
                                                String cachedPath = this.activity.audioCacheService.getCachedPath(path);
                                                File cachedFile = new File(cachedPath);
                                                exists = cachedFile.exists();
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        this.activity.audioCacheService.setLocked(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheEnabled) {
                                        if (this.activity.audioCacheService != null) {
                                            String path = cacheItem.fileName;
                                            if (path != null && path.length() > 0) {
                                                String cachedPath = this.activity.audioCacheService.getCachedPath(path);
                                                File cachedFile = new File(cachedPath);
                                                exists = cachedFile.exists();
                                            }
                                        }
                                    }
                                    if (exists) {
                                        this.activity.audioCacheService.setLocked(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean in every path, so the cast and unboxing hold.
            Boolean bool = (Boolean) result;
            if (!isCancelled()) {
                // The adapter is redrawn only when the pass changed a record and the list view
                // exists.
                if ((bool) && (this.activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private Audio529403.CacheSyncTask syncTask;


    /**
     * Tint for controls and for indicators whose mode is on; recomputed by applyToolbarTheme from
     * the toolbar theme or the swatch colour.
     */
    private int activeColor;
    /**
     * Tint for indicators whose mode is off; applyToolbarTheme derives it from the theme's
     * secondary text colour, falling back to activeColor.
     */
    private int inactiveColor;


    /**
     * True while track info dialog 2 is showing; its OK button and cancel clear it. It survives
     * recreation, and when set on create the playlist is loaded with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; saved from the live view in onSaveInstanceState and
     * reapplied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the content of dialog 2; each section is hidden when its string is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose track info is being fetched. Context-menu group 6 sets it before showDialog(3),
     * onPrepareDialog starts the fetch for it, and it is saved as "GettingTrackInfo" so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * volatile so a write from another thread is seen by the thread that reads it; compared with a
     * track uri by isNewBadHtml and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private SeekBar seekBar;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingConnection;

    /**
     * Runs the blink runnable while playback is paused; showCurrentTime and onDestroy stop it.
     */
    private BlinkTimer blinkTimer;

    /**
     * Only fields and callback objects are set up here; no views exist yet, so every view is
     * looked up later and null-checked.
     */
    public Audio529403() {
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.showRingtoneAction = true;
        this.showNotificationAction = true;
        this.showAlarmAction = true;
        this.showShareAction = true;
        this.showShareMenuItem = true;
        this.timeVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The service reference comes out of the binder's serviceReference. Every later use
                // below checks audioService for null, so a null result just skips the playlist
                // hand-off and autoplay.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                // Only the bound flag is set here; serviceBinding keeps its value until onStop.
                serviceBound = true;

                // Redrawn at once so the seek bar, buttons, times and title reflect whatever the
                // service is already doing.
                refreshPlaybackUi();

                // If playback is currently paused, start blinking the time
                if ((audioService != null) && (isPlayingCurrentPlaylist())
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                if ((playlist != null) && (audioService != null)) {
                    // Either hand our playlist to the service or adopt the service's copy of it
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service has no playlist, or an empty one, it takes ours, with
                    // retryCount 0 and auto-play off, so nothing starts playing yet.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds the same playlist, the activity adopts
                        // the service's instance so both share one object (order and current
                        // index), and the adapter is switched to it. A different playlist in the
                        // service is left alone.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // A track from the launch intent takes priority over the play-from-start
                    // request, and both are cleared. Example: AutoPlayTrack 3 plays row 3 and sets
                    // autoPlayTrack to -1 and shouldAutoPlay to false.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        shouldAutoPlay = false;
                    } else {
                        if (shouldAutoPlay) {
                            playTrack(0);
                            shouldAutoPlay = false;
                        }
                    }
                }

                // Indicators are redrawn from the stored preferences, which take precedence over
                // the playlist's and the service's modes.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag drops; the audioService reference is kept until onDestroy.
                serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The cache service reference comes out of the binder in the same way as the audio
                // service's.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;

                // The shared cache file is selected first, and then mergeAndDelete is called with
                // the activity-specific file name.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio529403_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                pendingConnection = null;
            }
        };
        // Each tick applies the current timeVisible value and then flips it, so successive ticks
        // alternate the time between visible and invisible.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (timeVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    timeVisible = !timeVisible;
                }
            }
        });
        // Keeps the seek bar and current time in step with playback. It is started by
        // refreshPlaybackUi and stops by itself once the service is no longer playing.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getPosition();
                        // A position of -1 means the service has none; the bar still receives -1,
                        // which ProgressBar clamps to its minimum, and the text shows "0:00".
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Rescheduled only while playing, so pausing or stopping ends the loop
                            // without an explicit removal.
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text. For example, title "Song", album "A", no artist and year "1999" gives
     * "Song (A, 1999)", followed by a space and the uri when hasLink() is true. An empty title uses
     * the uri alone. A non-empty result is passed through R.string.listening_to; an empty one is
     * returned as an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String nowPlaying = item.title;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                // Title not provided; use url if there is one
                final String url = item.uri;
                if (url != null && !url.isEmpty()) {
                    result = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && !album.isEmpty();
                boolean hasArtist = artist != null && !artist.isEmpty();
                boolean hasYear = year != null && !year.isEmpty();

                // The bracket is added only when at least one of album, artist and year is
                // present. Example: artist "B" and year "2001" with no album gives "Song (B,
                // 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        // Later parts get ", " only after an earlier one, so no leading comma
                        // appears whichever parts are missing.
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // A linked item gets its uri after a space; the length check skips the space if
                // the text were empty.
                if (item.hasLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }

                result = nowPlaying;
            }
        }
        // An empty result skips formatting so that callers can detect it and fall back to share
        // text built from the app name.
        if (result.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Sets a ringtone, notification sound or alarm sound (type 1, 2 or 3) from a playlist row once
     * WRITE_EXTERNAL_STORAGE is held. Without the permission it either shows a rationale dialog
     * first or asks at once; the answer arrives in onRequestPermissionsResult, whose request code
     * is this type. The pending fields carry the request across those steps.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        // Granted permission goes straight to setRingtoneFromItem in the else branch below.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK asks the system with the stored type as request code; Cancel or
                            // any other button drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio529403.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code is the type itself, so onRequestPermissionsResult's cases 1, 2
                // and 3 map it back to the right RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

            }
        } else {
            // Types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
            // value sets nothing.
            switch (type) {
                case 1: {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request completed here, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio529403_PlaylistManager to load the saved playlist file with the given maximum age
     * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. Callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.action.LOAD",
                null, this, Audio529403_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529403_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the result of a metadata fetch for item ad. The task and pending item are cleared
     * at once, and the rest is posted to the handler, which closes progress dialog 3, fills the
     * track info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem ad, final TrackMetadata metadata) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        // Posting moves the dialog work to the handler's looper thread whatever thread calls this
        // method.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String metaInfo;
                    // Null, or the very object returned by TrackMetadata.empty(), counts as no
                    // metadata: the title is kept alone and the stream section left empty.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        // The stream's current song follows the item title after a blank line.
                        // Example: "Radio X" and "Song A" give "Radio X", an empty line, then
                        // "Song A".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = ad.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = ad.title;
                        }

                        int resId;
                        // A non-zero status value selects the online status text.
                        if (metadata.status != 0) {
                            resId = R.string.metadata_status_online;
                        } else {
                            resId = R.string.metadata_status_offline;
                        }
                        metaInfo = getString(resId);
                        // Each statistic is a formatted string resource on its own line, built
                        // with the platform line separator.
                        metaInfo += nl
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        metaInfo += nl
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        metaInfo += nl
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        metaInfo += nl
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = ad.title;
                        metaInfo = "";
                    }
                    // Artist, album and year are cleared in both branches, so dialog 2 hides those
                    // sections for this result.
                    trackInfoShoutcast = metaInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ad.description;
                    // A new result opens at the top, and the flag makes onPrepareDialog fill the
                    // views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(ad.uri);
                }
            });
        }
    }

    /** Ends the track info lookup: no task runs and no track waits for it. */
    void resetTrackInfo() {
        this.metadataTask = null;
        this.pendingTrackItem = null;
    }

    /** Nothing to redraw here: onPrepareDialog fills the dialog's views on every showDialog. */
    void updateTrackInfoViews() {
    }

    /** A new result opens the track info dialog scrolled to the top. */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE only changes the tint to activeColor and keeps the current drawable; SEQUENTIAL and
     * any other mode reset the shuffle drawable with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode under "PLAYLIST_MODE" and shows message when it is non-empty.
     * Turning shuffle on reorders the local playlist at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist may be the same object as the local one (adopted on connection)
        // or a separate copy.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's copy is reshuffled only when its order differs from the local
                    // one; with no local playlist it is always reshuffled.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so that loadShuffleModePref can read it back with
                // valueOf; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the repeat indicator: ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain
     * repeat drawable, both with activeColor; OFF and any other mode use the plain drawable with
     * inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator, stores
     * it under "REPEAT_MODE" and shows message when non-empty; a null service or playlist is
     * skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both OK and Cancel are wired to okClickListener, so that listener tells them apart by its
     * which argument; back or a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing and holds this activity's playlist;
     * otherwise the play button shows. Example: the service playing another playlist leaves play
     * visible even with isPlaying true.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; with lastBadHtml null, any
     * non-null url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * One Toast is created and reused, so a quick series of messages replaces the text instead of
     * queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(Audio529403.this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Explains why changing system settings is needed. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes the pending ringtone
     * request; Cancel or dismissing drops it.
     */
    private void requestWriteSettingsPermission(int type, final int index) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = index;
        final String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app969775"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service on its
     * current track. If the service holds a different playlist, nothing changes. If the service
     * holds the same playlist but not the same contents, its current item is located in the new
     * playlist. The service's playback state is copied in, and the new playlist replaces the
     * service's.
     */
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's playlist still matches the local one, the index lookup below
                // is skipped.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    // Find the service's current item in the updated playlist
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is rechecked against its current item; when they
                    // disagree or the index is -1, the item is searched for in the updated list,
                    // first as an item and then by its uri. Example: the current track moved from
                    // row 2 to row 5 in the new list, so indexOf gives 5.
                    if (servicePlaylistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem itemToFind = audioService.getCurrentItem();
                        if (itemToFind != null) {
                            servicePlaylistIndex = updatedPlaylist.indexOf(itemToFind);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = updatedPlaylist.indexOf(itemToFind.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index not found stays -1 and fails isValidIndex, so the updated playlist
                    // keeps its own current index.
                    if (updatedPlaylist.isValidIndex(servicePlaylistIndex)) {
                        updatedPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The service's playback state is copied so that saveListPosition later stores it
                // with the playlist.
                updatedPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service has no playlist at all, which then takes the updated
            // one directly.
            audioService.setPlaylist(updatedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this one.
     */
    private void setTotalTime(String stringValue) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(stringValue);
        }
    }

    /**
     * Before API 23 no runtime check exists for writing system settings, so true is returned; from
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        boolean writable = Settings.System.canWrite(this);
        return writable;
    }

    /**
     * Computes activeColor and inactiveColor and tints the controls with them. -1 means take the
     * text colour of the toolbar theme attribute; if that attribute does not resolve, activeColor
     * keeps its previous value.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeId));
            }
        } else {
            this.activeColor = color;
        }

        // inactiveColor starts equal to activeColor and is replaced below only when the toolbar
        // theme resolves.
        this.inactiveColor = this.activeColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeId), this.activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlayingText = (TextView) findViewById(R.id.track_title);
        if (nowPlayingText != null) {
            nowPlayingText.setTextColor(this.activeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid row, a non-live item
     * and, for ringtones only, telephony. Each failure shows a long toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through the RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // getRingtoneTypeName accepts only the three RingtoneManager types; the callers here pass
        // nothing else.
        if (item.type.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Notification and alarm sounds are allowed on devices without a phone radio; only the
        // ringtone is refused there.
        if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // The item goes into the intent as an extra, so SetRingtoneService works from this
        // snapshot of it.
        Intent service = new Intent(this, SetRingtoneService.class);
        service.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_TYPE", type);
        startService(service);
    }

    private void setCurrentTime(String current) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(current);
        }
    }

    /**
     * Selects a row and asks the service to play it. The local current index is set even when
     * nothing else can happen. Playback needs both a row item from the adapter and a bound
     * service; the service then gets this playlist with retries reset and autoplay off, and a play
     * intent carrying the row index. recyclerView must already exist.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so an index the adapter cannot resolve gives null and
        // skips playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }

        // Without a service the method stops after selecting the row.
        if ((item != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // When not bound, the play intent is also used to bind; otherwise the UI is redrawn at
            // once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds "audio_event": "Audio" lower-cased plus "_event"; the callers in this class discard
     * the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return result;
    }


    /**
     * The text is stored even when the view is not found, so later comparisons and
     * onSaveInstanceState still see it.
     */
    private void setTrackTitle(String title) {
        this.currentStatusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            result = (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Asks Audio529403_PlaylistManager to expand the playlist from the track resource arrays and
     * save the result to the playlist file. A template playlist is handed over through the
     * manager's static setter before the service starts. The refresh spinner shows until
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio529403_PlaylistManager.class);

        // The template carries path, source, the stored shuffle and repeat modes and this class
        // name as owner, but no tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio529403/playlist_969775_546104_529403";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Must happen before startService so that the manager finds this template when the intent
        // arrives.
        Audio529403_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529403_track_files);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529403_track_titles);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529403_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529403_track_types);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529403_playlist.json");
        // Asks the manager to write the expanded playlist to the file, so the PLAYLIST_EXPANDED
        // branch does not save it again.
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * Points the list at the current playlist, restores the saved scroll position and then starts
     * any pending automatic playback. Needs recyclerView; without it nothing happens.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio529403));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Restores the first visible row saved in onPause or before a refresh.
        restoreListPosition();

        if ((this.playlist != null) && (this.audioService != null)) {
            boolean samePlaylist;

            // A track from the launch intent is played only if the service is stopped, or paused
            // on a different playlist. In every case the request is dropped afterwards, so it
            // never fires twice.
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    playTrack(this.autoPlayTrack);
                } else if ((this.audioService.isPaused()) && (!samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no pending request at all, it returns here and the flags stay as they are.
                if (!this.shouldAutoPlay) {
                    return;
                }
                // The play-from-start request follows the same rule: play row 0 only if the
                // service is stopped, or paused on another playlist.
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    playTrack(0);
                } else if ((this.audioService.isPaused()) && (!samePlaylist)) {
                    playTrack(0);
                }
            }
            this.shouldAutoPlay = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; list position and player state
     * go to the activity's own getPreferences store instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app969775.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored preference first, then the local playlist, then the service, then OFF. Because
     * loadRepeatModePref passes OFF as default, the fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatModePref();
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleModePref();
        if (result == null) {
            if (this.playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * A stored name not in RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String id = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(id);
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String id = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(id);
        }
        return result;
    }

    /**
     * Scrolls to the row saved under "listIndex", or to row 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, in the activity's private preferences. Nothing is stored
     * before the layout manager exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int topRow = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topRow == RecyclerView.NO_POSITION) {
                topRow = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topRow);

                    // Player state and current track are written only when a playlist exists; the
                    // row is written regardless.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise isSamePlaylist decides
     * against the service's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = (playlist.isSamePlaylist(servicePlaylist));
        }
        return result;
    }

    /**
     * Replaces the refresh item with the progress layout.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        } else {
            // Before the menu exists the request is remembered, and onCreateOptionsMenu calls this
            // method again.
            this.progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Redraws the playback strip from the service. When the service holds this playlist, the seek
     * bar is enabled, range, position, times and title come from the service, a seek listener is
     * attached and the progress loop starts if playing. Otherwise the strip is reset to zeros with
     * the no-track title and the list is redrawn. Nothing happens when the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {

            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                this.seekBar.setEnabled(true);

                // Without a track only the progress is reset; times and title keep their values.
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view is cached, no
                    // text was ever set, or the title shows the no-track text, so an error message
                    // shown there survives.
                    if ((this.trackTitleView == null) || (this.currentStatusText == null) || (this.currentStatusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeText;
                    // A position of -1 shows as 0 on the bar and "0:00"; a duration of -1 likewise
                    // shows "0:00" as total time.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);

                    // Starts the self-rescheduling progress loop one second from now.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is attached on each call; it reads the current audioService
                // field when it fires.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar dp, int progress, boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from the progress loop
                        // arrive with fromUser false and so do not feed back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar dp) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar dp) {
                    }
                });

                // Buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // This playlist is not the service's, so seeking is disabled and blinking stops
                // through showCurrentTime.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Saves the current playlist through Audio529403_PlaylistManager to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.action.SAVE",
                null, this, Audio529403_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME",
                "Audio529403_playlist.json");
        // The playlist is handed over statically before the SAVE intent starts the service, so the
        // manager finds it when the intent arrives.
        Audio529403_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }


    /**
     * Stops the blink and forces the time visible; does nothing while currentTimeView has not yet
     * been looked up by setCurrentTime.
     */
    private void showCurrentTime() {
        if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Handles the playlist manager's replies: a loaded playlist replaces the local one, a failed
     * load starts an expansion, an expanded playlist replaces the local one and hides the spinner,
     * and an expansion error hides the spinner. The PLAYLIST_SAVED action in the filter reaches
     * none of these branches.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old local playlist before it is replaced; a service without
                // a playlist counts as matching, while no service at all does not.
                boolean playlistAndAudioServiceMatch = true;
                if (audioService == null) {
                    playlistAndAudioServiceMatch = false;
                } else {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null) {
                        if (!audioServicePlaylist.isSamePlaylist(playlist)) {
                            playlistAndAudioServiceMatch = false;
                        }
                    }
                }
                // Read before the replacement so that the loaded playlist takes the stored modes
                // rather than those saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded playlist over through its static getter; null
                // leaves everything unchanged.
                Playlist updated = Audio529403_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service is synced first, then the list is redrawn
                    // (which may start a pending autoplay), and then the playlist is saved back.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // If the service was on this playlist, it receives the new instance, with
                    // retryCount reset to 0.
                    if (playlistAndAudioServiceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();

                    // If the service is paused on this playlist, the time starts blinking again.
                    if (audioService != null) {
                        if ((isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                if ("com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                    boolean playlistAndAudioServiceMatch = true;
                    if (audioService == null) {
                        playlistAndAudioServiceMatch = false;
                    } else {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (audioServicePlaylist != null) {
                            if (!audioServicePlaylist.isSamePlaylist(playlist)) {
                                playlistAndAudioServiceMatch = false;
                            }
                        }
                    }
                    // Same steps as the loaded case, except that the playlist is not saved here
                    // (the manager was asked to save after expanding) and the playback strip is
                    // not redrawn.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    Playlist updated = Audio529403_PlaylistManager.getCurrentPlaylist();
                    if (updated != null) {
                        playlist = updated;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());

                        if (playlistAndAudioServiceMatch) {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                        }
                    }

                    // The spinner is hidden even when the manager returned no playlist.
                    hideRefreshAction();
                } else if ("com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status is a PlaylistStatus name; only ERROR_EXPANDING has an effect,
                    // hiding the spinner. A name outside the enum makes valueOf throw.
                    String statusText = intent.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS");
                    if (statusText != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                        switch (status) {
                            case ERROR_EXPANDING: {
                                hideRefreshAction();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's two broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The action decides success: RINGTONE_SET gives true and ERROR gives false; nothing
            // in this class reads it afterwards.
            final boolean success;
            if ("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET".equals(action)) {
                success = true;
            } else if ("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR".equals(action)) {
                success = false;
            }
        }
    }

    /**
     * Mirrors audio service broadcasts in the playback strip: state changes, position, now-playing
     * text and errors. Every broadcast is ignored while the service holds another playlist, so
     * another list's playback never disturbs this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked once for every action.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's text as title, switches to the pause button,
                    // stops the blink and resets progress to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // onStop clears seekBar, so it is looked up again before resetting.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();

                        // The title is blanked after a stop unless it already shows the no-track
                        // text.
                        if ((currentStatusText != null) && (!currentStatusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // refreshPlaybackUi restarts the progress loop, and the pause button and
                    // steady time follow.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    }

                    // Paused switches to the play button and blinks the current time until
                    // playback resumes or stops.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the list so that rows reflect the current track and
                // its state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast, 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app969775.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text; non-empty text is blanked while the
                // service is stopped and the title shows something other than no-track, matching
                // what the Stopped branch does.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (currentStatusText != null) &&
                        (!currentStatusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev546104.app969775.broadcast.ERROR".equals(action)) {
                final String errorText = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Receiver type with an empty onReceive.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A tap on a list row plays it.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        Audio529403.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529403_activity_title);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == 50) {
            // With the setting now granted, the pending request resumes through
            // setRingtoneWithPermission, which next checks the storage permission; without it the
            // request is dropped.
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, result);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Dispatches taps on the strip's controls by view id. Play, pause and stop go to the service
     * as intents; previous and next go to the service when it holds this playlist and otherwise
     * only move the local selection; the two indicators change the shuffle or repeat mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play gives the service this playlist with retries reset and starts at the local
                // current index.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Index 0 is used when there is no local playlist.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Audio529403.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        // Off this playlist, previous and next only move the local current row and
                        // redraw, so that the next play starts there.
                        if (id == R.id.prev) {
                            if (isPlayingCurrentPlaylist()) {
                                Intent intent = new Intent(audioService.getPrevAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_no_playlist,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingCurrentPlaylist()) {
                                    Intent intent = new Intent(audioService.getNextAction(),
                                            null, this, audioService.getClass());
                                    startService(intent);
                                } else {
                                    if (playlist != null) {
                                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_no_playlist,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            } else {
                                // Shuffle toggles between SEQUENTIAL and SHUFFLE and confirms with
                                // a toast.
                                if (id == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode mode = this.getShuffleMode();
                                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                                getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                                getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
                                    // OFF, with a toast each time.
                                    if (id == R.id.indicator_repeat) {
                                        Playlist.RepeatMode mode = this.getRepeatMode();
                                        switch (mode) {
                                            case OFF: {
                                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                        getString(R.string.repeating_current_song));
                                                break;
                                            }
                                            case ONE_TRACK: {
                                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                        getString(R.string.repeating_all_songs));
                                                break;
                                            }
                                            case ALL_TRACKS: {
                                                this.setRepeatMode(Playlist.RepeatMode.OFF,
                                                        getString(R.string.repeat_is_off));
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a row's context menu with the row position as item id and the action as group id: 6
     * track info (only for a present item), 1 ringtone (only with telephony), 2 notification
     * sound, 3 alarm sound, 4 share; each of the last four also needs its show flag.
     * onContextItemSelected decodes these two ids.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no header or entries.
        if ((this.playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Both the flag and a phone radio are needed, matching the telephony check in
            // setRingtoneFromItem.
            if (this.showRingtoneAction && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the action chosen from a row's context menu. The item id carries the row position and
     * the group id the action; groups 11 to 19 cover cache and per-row playback actions. Unknown
     * groups and item id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean processed = true;

        int position = menuItem.getItemId();
        // Items with id -1 carry no row and are left to super.
        if (position == -1) {
            processed = super.onContextItemSelected(menuItem);
        } else {
            AudioItem item;

            // Groups 1 to 3 share one path: if system settings may be written, ask for storage
            // permission next; otherwise first ask to open the settings screen.
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (this.showRingtoneAction) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.showNotificationAction) {
                        if (canWriteSettings()) {
                            this.setRingtoneWithPermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.showAlarmAction) {
                        if (canWriteSettings()) {
                            this.setRingtoneWithPermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // Share uses the row's formatted text, falling back to "listening to" with the app
                // name when that text is empty; errors show a toast and send nothing.
                case 4: {
                    if (this.showShareAction) {
                        String shareText;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(position);
                            if (track != null) {
                                shareText = getNowPlayingText(track);
                                if (shareText.length() == 0) {
                                    String appName = AppInfo.getName(this, accentColor);
                                    shareText = getString(R.string.listening_to, appName);
                                }
                            } else {
                                shareText = null;
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            shareText = null;
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareText != null) {

                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Group 11 downloads the row and plays it when done. The play request is wrapped
                // in a PendingIntent carrying the row index, playlist id, playlist manager prefix,
                // title and a nested PendingIntent that reloads the playlist file.
                case 11: {
                    if (this.playlist == null) {
                        break;
                    }
                    item = this.playlist.getItem(position);
                    // Missing, non-cacheable and live items are skipped without a message.
                    if ((item == null) || (!item.isCacheable()) || (item.type.isLive())) {
                        break;
                    }

                    // Two separate IdGenerator.next() values are used. PendingIntents that differ
                    // only in extras are matched by Android, and with flags 0 the existing one is
                    // kept with its old extras. A fresh request code per call keeps each autoplay
                    // target distinct.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = this.playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.mivorio.dev546104.app969775.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio529403_PlaylistManager.getActionPrefix());
                    // The title extra is added only when the title is non-empty.
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TITLE", title);
                    }
                    // Passed inside the play intent; its PendingIntent gets a request code of its
                    // own.
                    Intent loadIntent = Audio529403_PlaylistManager.createLoadIntent(this, "Audio529403_playlist.json");
                    playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // getService can return null, in which case nothing is downloaded and a toast
                    // explains.
                    if (autoplayIntent == null) {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                        break;
                    }

                    // A bound cache service is called directly; otherwise the same request goes
                    // out as a DOWNLOAD intent, which also starts the service.
                    if (audioCacheService != null) {
                        audioCacheService.requestDownload(item.uri, false, true, autoplayIntent);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(intent);
                    }

                    Audio529403.getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Group 12 downloads without autoplay, by direct call when bound and by DOWNLOAD
                // intent otherwise.
                case 12: {
                    if (this.playlist == null) {
                        break;
                    }
                    item = this.playlist.getItem(position);
                    if ((item == null) || (!item.isCacheable()) || (item.type.isLive())) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    break;
                }
                // Group 13 cancels a download and needs the bound cache service; without it
                // nothing happens.
                case 13: {
                    if ((this.playlist == null) || (this.audioCacheService == null)) {
                        break;
                    }
                    item = this.playlist.getItem(position);
                    if (item == null) {
                        break;
                    }
                    this.audioCacheService.cancelDownload(item.uri);
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    this.playTrack(position);

                    Audio529403.getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Group 16 pauses and group 17 stops, but only for the row that is current in the
                // service's copy of this playlist.
                case 16: {
                    if ((this.audioService == null) || (this.playlist == null)) {
                        break;
                    }
                    boolean ok = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Any other row is ignored, so a menu opened on another row cannot pause or
                    // stop the playing track.
                    if ((!ok) || (!this.playlist.isCurrentIndex(position))) {
                        break;
                    }
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                    break;
                }
                // Stop passes the same checks as pause, then resets retries and autoplay before
                // sending the stop action.
                case 17: {
                    if ((this.audioService == null) || (this.playlist == null)) {
                        break;
                    }
                    boolean ok = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if ((!ok) || (!this.playlist.isCurrentIndex(position))) {
                        break;
                    }
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                    break;
                }
                // Group 18 restarts a row: the current playing row seeks to 0 and has its stored
                // progress reset; any other row only has its stored progress reset, which needs
                // the cache service.
                case 18: {
                    if ((this.audioService == null) || (this.playlist == null)) {
                        break;
                    }
                    boolean updateList = false;

                    // The uri comes from getItemUri(position) on the local playlist.
                    if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                        }
                        updateList = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                        updateList = true;
                    }
                    // The list is redrawn only when something was reset.
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Group 19 deletes the row's cached file, by direct call when bound and by DELETE
                // intent otherwise.
                case 19: {
                    if (this.playlist == null) {
                        break;
                    }
                    item = this.playlist.getItem(position);
                    if (item == null) {
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                    break;
                }
                // Group 6 records the row and opens progress dialog 3, whose onPrepareDialog
                // starts the metadata fetch for that row.
                case 6: {
                    if (this.playlist == null) {
                        break;
                    }
                    item = this.playlist.getItem(position);
                    if (item == null) {
                        break;
                    }

                    // Must be set before showDialog(3), because onPrepareDialog reads it.
                    this.pendingTrackItem = item;
                    showDialog(3);
                    break;
                }
                default: {
                    processed = super.onContextItemSelected(menuItem);
                }
            }
        }
        return processed;
    }


    /**
     * Builds the screen and chooses the playlist source. Controls are inflated and wired to this
     * activity, saved dialog and status state is restored, and a launch track is read only on a
     * fresh start. The playlist then comes from a load or expansion already running, from a new
     * load of the saved file, or directly from the resource arrays. Volume keys, ads, rotation and
     * colours are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Audio529403 that = this;

        // Receivers are registered and unregistered through this manager in onStart and onStop.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(that);

        setToolbarTitle(R.string.Audio529403_activity_title);

        // The controls layout is inflated into the stub's place.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout declares instead of giving it the stub's
            // inflated id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields; the other controls are only wired for
        // clicks.
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set List Controls
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; later code calls recyclerView without a null
        // check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(that);
        this.recyclerView.setLayoutManager(that.layoutManager);

        // A -1 accent is replaced with the value of AppInfo.getAppNameResId.
        if (this.accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(that);
        }

        boolean startedInstrumentation;
        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was under way; that forces a fresh
            // playlist load (maximum age 0) below.
            startedInstrumentation = (this.pendingTrackItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.currentStatusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once so that the strip does not flash empty.
            if (this.currentStatusText != null) {
                setTrackTitle(this.currentStatusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            startedInstrumentation = false;
        }

        Intent incomingIntent = getIntent();
        // Read only on a fresh start, so rotating the screen does not replay the launch track.
        if (incomingIntent != null && savedInstanceState == null) {
            autoPlayTrack = incomingIntent.getIntExtra("AutoPlayTrack", -1);
            incomingIntent.getBooleanExtra("fromNotification", false);
        }
        // Play-from-start is never requested on creation; only the launch extra can start
        // playback.
        this.shouldAutoPlay = false;

        // If the manager is already loading or expanding, no second request goes out and its
        // broadcast delivers the playlist. The flags are computed only on a fresh start and
        // otherwise come from saved state.
        if (Audio529403_PlaylistManager.isLoadingOrExpanding(that)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(that,
                        R.array.Audio529403_track_types,
                        R.array.Audio529403_track_files);
                this.playlistExpandable = needRefreshAction;
            }
            // The spinner is shown only while the manager is expanding, not while it is loading.
            if (Audio529403_PlaylistManager.isExpanding(that)) {
                this.showRefreshAction();
            }
        } else {
            // Expandable playlists come from the saved file through the manager; others are built
            // in place from the resource arrays.
            this.playlistExpandable = Playlist.isExpandable(that,
                    R.array.Audio529403_track_types,
                    R.array.Audio529403_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long age;
                // The maximum age is 0 while track info is showing or was being fetched, and
                // 86400000 ms (24 hours) otherwise.
                if ((this.showingTrackInfo) || (startedInstrumentation)) {
                    age = 0;
                } else {
                    age = 86400000L;
                }
                loadPlaylist(age);
            } else {
                // The same path as in expandPlaylist, so both sources describe the same playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(that);
                builder.path = "Audio529403/playlist_969775_546104_529403";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(that,
                        R.array.Audio529403_track_files,
                        R.array.Audio529403_track_titles,
                        R.array.Audio529403_track_descriptions,
                        R.array.Audio529403_track_types);

                // Built playlists take the stored modes and this class as owner, as in
                // expandPlaylist.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = that.getShuffleMode();
                tracksBuilder.repeatMode = that.getRepeatMode();
                tracksBuilder.ownerClassName = that.getClass().getName();

                this.playlist = tracksBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(that, (LinearLayout) findViewById(R.id.contentAdLayout));
        // getDefaultDisplay is called without a check on the WindowManager; only the Display is
        // null-checked.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display dp2 = wm.getDefaultDisplay();
        if (dp2 != null) {
            int rotation = dp2.getRotation();
            this.displayRotation = rotation;
        }
        // -1 makes applyToolbarTheme take colours from the toolbar theme; onToolbarSwatchReady may
        // apply a swatch colour later.
        applyToolbarTheme(-1);
    }


    /**
     * Creates the managed dialogs: 2 shows track info and 3 is the progress dialog of a metadata
     * fetch; other ids go to super. Their contents are filled in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Audio529403.this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            // Cancelling the progress dialog stops the fetch and removes the dialog so that it is
            // created again on the next showDialog(3).
            case 3: {
                ProgressDialog dialogObject = new ProgressDialog(Audio529403.this);
                dialogObject.setMessage(getString(R.string.getting_track_info));
                dialogObject.setIndeterminate(true);
                // This listener acts only while a task exists; with metadataTask null the dialog
                // is just dismissed.
                dialogObject.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = dialogObject;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }


    /**
     * Inflates the options menu: the share item is forced into the action bar or removed, and the
     * refresh item is kept only when needRefreshAction is set, with any pending spinner applied.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // setShowAsAction runs twice on the same item; the second pass also sets the share icon.
        if (this.showShareMenuItem) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping the item in refreshMenuItem lets showRefreshAction and hideRefreshAction swap
        // its action view later.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels a running metadata fetch, stops the blink and drops the service reference before
     * super.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Unbinding already happened in onStop; here only the reference is dropped.
        audioService = null;
        super.onDestroy();
    }


    /**
     * Handles options items; any item not processed here also goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            // The scroll position is saved before the expansion so that the rebuilt list returns
            // to it.
            case R.id.refresh: {
                processed = true;
                saveListPosition();
                expandPlaylist();

                Audio529403.getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // This item shows the no-current-track toast in every case.
            case R.id.goto_current_track: {
                processed = true;
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                break;
            }
            // The shuffle items leave processed false, so super also sees them after the mode
            // changes.
            case R.id.shuffle_mode_off: {
                processed = false;
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                processed = false;
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(mode, null);
                break;
            }
            // The repeat items act, and count as processed, only when a playlist exists.
            case R.id.repeat_mode_off: {
                processed = (playlist != null);
                if (processed) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(mode, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                processed = (playlist != null);
                if (processed) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                processed = (playlist != null);
                if (processed) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(mode, null);
                }
                break;
            }
            // Share text comes from the service when it has a track, otherwise from the local
            // current row, and falls back to "listening to" with the app name.
            case R.id.share: {
                processed = true;

                String nowPlaying = "";
                // The service's text is used unless it is empty or the no-track text, and a linked
                // current item adds its uri after a space.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.hasLink()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += playingItem.uri;
                        }
                    }
                } else {
                    // Without a service track, the local current row is used only when the
                    // playlist has a current index.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = getNowPlayingText(currentItem);
                    }
                }
                // An empty result, from either source, falls back to the app name.
                if (nowPlaying.length() == 0) {
                    String appName = AppInfo.getName(this, accentColor);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                break;
            }
            // Stop sends the service's stop action; without a service nothing happens, but the
            // item still counts as processed.
            case R.id.stop: {
                processed = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                processed = false;

        }
        // Unprocessed items, including the shuffle ones, are passed on to super.
        return processed || super.onOptionsItemSelected(item);
    }


    /**
     * The list position is saved on each pause so that refreshList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Fills dialogs before each show: dialog 2 gets its sections from the track info fields, and
     * dialog 3 starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Skipped unless the dialog is meant to be showing and its view exists.
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {

                    TextView titleText;
                    View artistHeader;
                    View artistLine;
                    TextView artistText;
                    View albumHeader;
                    View albumLine;
                    TextView albumText;
                    View yearHeader;
                    View yearLine;
                    TextView yearText;
                    View shoutcastHeader;
                    View shoutcastLine;
                    TextView shoutcastText;
                    View descriptionHeader;
                    View descriptionLine;
                    TextView descriptionText;
                    final ScrollView scrollView;

                    titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        final String title;
                        // A null or empty title shows the no-title text.
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                            title = this.trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section (heading, divider line and text) is shown only when its string
                    // is non-empty and otherwise removed with GONE; the same pattern repeats for
                    // album, year, stream info and description.
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    albumHeader = this.trackInfoView.findViewById(R.id.album_heading);
                    albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    yearHeader = this.trackInfoView.findViewById(R.id.year_heading);
                    yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    shoutcastHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    descriptionHeader = this.trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is restored only when a description is shown, and it is
                            // posted so that it runs after layout has measured the new text.
                            scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // Starts the fetch that matches the item: stream metadata for live items, asset
                // metadata for asset files and stream metadata by uri for everything else. Each
                // listener receives this activity and the item, and a null item is handled by a
                // posted runnable.
                final AudioItem ad = this.pendingTrackItem;
                if (ad != null) {
                    // Live items use StreamMetadataTask2.
                    if (ad.type.isLive()) {
                        // A live uri equal to lastBadHtml gets empty metadata at once without a
                        // network fetch.
                        if (!isNewBadHtml(ad.uri)) {
                            TrackMetadata metadata = TrackMetadata.empty();
                            showTrackInfo(ad, metadata);
                            break;
                        }
                        this.pendingTrackItem = ad;
                        StreamMetadataTask2.DownloadListener2 listener = new Audio529403$16(this, ad);
                        StreamMetadataTask2 task = new StreamMetadataTask2(listener);
                        this.metadataTask = task;
                        String url = ad.uri;
                        task.execute(new String[]{url});
                    } else {
                        // Non-live items use a TrackInfoCallback listener built for this activity
                        // and item.
                        this.pendingTrackItem = ad;
                        TrackInfoCallback listener = new Audio529403$17(this, ad);
                        // Asset items are opened from the app's assets and read through a file
                        // descriptor.
                        if (ad.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            this.metadataTask = task;
                            try {
                                String filename = ad.uri;
                                // A non-empty playlist folder prefixes the asset name. Example:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null) {
                                    if (!"".equals(folder)) {
                                        filename = folder + "/" + filename;
                                    }
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.metadataTask = null;
                                this.pendingTrackItem = null;

                                if (this.handler != null) {
                                    this.handler.post(new Audio529403$18(this, ad));
                                }
                            }
                        } else {
                            // Non-asset items are fetched from their uri.
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            this.metadataTask = task;
                            String url = ad.uri;
                            task.execute(new String[]{url});
                        }
                    }
                } else {
                    // With no pending item, a runnable for this activity is posted instead.
                    if (this.handler != null) {
                        this.handler.post(new Audio529403$19(this));
                    }
                }
                break;
            }
        }
    }


    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; an unknown repeat
     * mode checks the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                final MenuItem checkMe;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkMe = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkMe = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkMe != null) {
                    checkMe.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                final MenuItem checkMe;
                int id;
                // Each repeat mode maps to its menu item id.
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                    }
                }
                checkMe = repeatMenu.findItem(id);

                if (checkMe != null) {
                    checkMe.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type used in setRingtoneWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Granted permission sets the sound type for the pending row; denial or an empty result
        // does nothing; other codes go to super.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared for every request code, granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }


    /**
     * Brings an expandable playlist up to date when the user returns; nothing happens for other
     * playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {

            AdManager.onActivityRestart();
            PlaylistStatus status =
                    Audio529403_PlaylistManager.readStatus(this);
            // An EXPANDED status expands again, and a SAVED status reloads the file with a maximum
            // age of 24 hours; any other status leaves the playlist as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves the dialog, track info, menu and title state that onCreate reads back under the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate reads 0.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = (scrollView.getScrollY());
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.currentStatusText);
    }

    /**
     * Binds the audio service if needed, registers the service, ringtone and playlist receivers
     * once each, and redraws the strip.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed preference applies after returning to the screen.
        this.playerType = PodcastPreferences.getPlayerType(this);


        // The START intent creates the service if needed; onServiceConnected then hands over the
        // playlist.
        if ((!serviceBound) && (!serviceBinding)) {
            Intent serviceIntent;
            serviceBinding = true;
            serviceIntent = new Intent("com.mivorio.dev546104.app969775.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // A null receiver field means not registered; onStop unregisters and clears it, so each
        // start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // Registered through LocalBroadcastManager, so only broadcasts sent through the local
            // manager in this process arrive.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The filter lists five manager actions; PlaylistManagerReceiver acts on four of them.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Redraws at once, before the service connects, so that the strip starts from a consistent
        // state.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: the expandable playlist is saved unless the manager is busy, the cache pass
     * is cancelled, the service is unbound, receivers are unregistered, cached views are dropped
     * and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, so a second write does not
        // overlap the running one.
        if (playlistExpandable) {
            if (!Audio529403_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interrupt stops the cache pass between rows; onPostExecute then skips
        // the redraw.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds also when a bind is still pending, and resets both flags so that the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and refreshPlaybackUi look them up again
        // after restart.
        this.trackTitleView = null;
        this.seekBar = null;

        // Clears the refresh spinner and any pending spinner request.
        hideRefreshAction();
    }

    /**
     * Applies colours taken from the toolbar image: the muted colour becomes the strip's
     * background unless it is -1, and the accent colour goes to applyToolbarTheme, where -1 again
     * means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int accentColor) {
        // The controls are looked up as a LinearLayout by R.id.music_controls, the id the inflated
        // layout keeps.
        if (mutedColor != -1) {
            this.toolbarColor = mutedColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        // Tints the controls and both indicators again with the new colours.
        applyToolbarTheme(accentColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies this screen's layout through the no-argument setContentView hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
