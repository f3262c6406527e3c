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

/**
 * Lists the audio tracks of this section and plays them through {@link AudioService}. A track can
 * also be shared, or set as ringtone, notification sound or alarm sound.
 */
public class Audio529400 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Fixed category string handed to the base activity for analytics; getEventName derives its
     * "audio_event" name from the same word, so both change together.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529400_activity_title);
    }

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" key with this activity as context.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * The parent class names come from the activity_000_classes string array resource, not from
     * code, so the navigation parent is changed in resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Starting tint for the control icons; applyToolbarColor replaces both values at the end of
     * onCreate and again in onToolbarSwatchReady, and updateShuffleIcon and updateRepeatIcon read
     * them to tint the mode indicators.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-cases the fixed word and appends a suffix, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Maps a RingtoneManager type to the text used in setTrackAsSound's error toasts; any other
     * value throws IllegalArgumentException, so callers may pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: "+soundType);
        }
        return getString(resId);
    }
    /**
     * Registered in onStart for the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR actions and unregistered in onStop. Every broadcast is dropped while
     * the service plays some other playlist, so another screen's playback never moves these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylistTrack()) {
                return;
            }
            if ("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a state name the enum lacks and
                // NullPointerException when the extra is missing, so the service must always send
                // a valid PlaybackState name.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
                switch (audioState) {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        startTextBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused restarts the blink timer so the current time flashes; the
                        // Playing, Stopped and Preparing branches call startTextBlink, which stops
                        // the flashing and leaves the time visible.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast after a restart looks the
                        // view up again before resetting it to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTextBlink();
                        // Only a real track title is blanked; when the no_track placeholder is
                        // showing it stays, so the bar never goes empty for a list that never
                        // played.
                        if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear track title
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button at
                        // once, before the service reports Playing, and zeroes position and time
                        // for the new track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTextBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                }
                // After any state change the whole list is redrawn so each row's playing or paused
                // indicator follows the service; recyclerView is set in onCreate before any
                // receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED".equals(action)) {
                if ( seekBar != null ) {
                    // The position uses the same units as the seek bar maximum, which
                    // refreshPlayerUi sets from getDuration, so it can be applied to the bar
                    // without scaling; a missing extra moves the bar to 0.
                    int pos = intent.getIntExtra("com.mivorio.dev546104.app969775.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string. A non-empty text that arrives
                // while the service is stopped and a real title is showing becomes "", so the
                // Stopped branch's blank title is not overwritten by a late update.
                if (nowPlaying==null || nowPlaying.length()==0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService!=null && audioService.getState()== AudioService.PlaybackState.Stopped
                        && statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                    // Stopped, so the track text stays blank
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignored on the list screen
            } else if ("com.mivorio.dev546104.app969775.broadcast.ERROR".equals(action)) {
                // An error text replaces the track title and is recorded in statusText; a
                // broadcast without a message leaves the title alone.
                String message = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE");
                if ( message != null ) {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService
     * broadcasts after setTrackAsSound starts it, and unregistered in onStop; both actions are
     * accepted and no UI change follows.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET".equals(action)
                    || "com.mivorio.dev546104.app969775.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }
    /**
     * Receives the playlist manager's outcome for the LOAD, EXPAND and SAVE intents this activity
     * sends. The loaded or expanded playlist is read from the manager's static current playlist,
     * not from the intent, so the manager must set it before broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app969775.Audio529400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get the existing repeat and shuffle settings and apply them
                // to the new playlist
                boolean isRefresh = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist));
                // isRefresh was computed against the old playlist field before it is replaced. The
                // modes are read now too, because getShuffleMode and getRepeatMode can fall back
                // on the playlist field, and they are copied onto the new playlist so a reload
                // keeps the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio529400_PlaylistManager.getCurrentPlaylist();
                // A broadcast with no playlist held by the manager changes nothing, not even the
                // list.
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList so the new playlist already
                    // carries the service's current index and player state when the adapter draws
                    // it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded path saves here; the expanded path relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends, so a loaded list is
                    // written back through the manager.
                    savePlaylist();
                    if ( isRefresh ) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    // Redrawing the controls stops the blink through startTextBlink, so a paused
                    // track needs the timer restarted afterwards to keep its time flashing.
                    if (audioService != null && isPlayingPlaylistTrack() && audioService.getState()== AudioService.PlaybackState.Paused) {
                        if (blinkTimer!=null) blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev546104.app969775.Audio529400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app969775.Audio529400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get the existing repeat and shuffle settings and apply them
                // to the new playlist
                boolean isRefresh = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same hand-over as the loaded case, but with no save, no refreshPlayerUi and no
                // blink restart; the refresh spinner is stopped whether or not the manager held a
                // playlist.
                Playlist loadedPlaylist = Audio529400_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if ( isRefresh ) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stop the refresh animation
                stopRefreshProgress();
            } else if ("com.mivorio.dev546104.app969775.Audio529400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev546104.app969775.Audio529400.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop the refresh animation
                String statusName = intent.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING stops the spinner; other statuses leave the UI as is.
                // valueOf throws for a status name the enum lacks.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do in the list screen.
        }
    }
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation, and several methods compare it with the no_track string to tell
     * whether a real title is showing.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * serviceBound is set on connection, serviceBindRequested as soon as bindService is called;
     * onStop unbinds when either is set, so a bind still waiting for its connection is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * True when the track resources can be expanded by the playlist manager. It chooses the load
     * path over the resource build in onCreate, is saved in instance state, and gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList plays track 0 and clears it; onCreate
     * starts it at false.
     */
    private boolean refreshPending;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Receive broadcasts within the app
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated only when dialog 2 is first created; onPrepareDialog fills its child views and
     * onSaveInstanceState reads its scroll offset, both skipping when it is still null.
     */
    private View trackInfoView;
    /**
     * -1 means not yet filled; onCreate sets it from AppInfo.getAppNameResId, and the share
     * actions pass it to AppInfo.getName for the fallback text.
     */
    int themeColor = -1;
    // Request code of the set-as-sound operation that waits for a permission
    private int pendingPermissionType = -1;
    // Position of the track to set as ringtone, notification sound or alarm sound
    // once the permission is granted
    private int pendingPermissionTrack = -1;
    /**
     * Replaced with PodcastPreferences.getPlayerType in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so quick mode changes update the text
     * of a single toast.
     */
    private Toast toast = null;

    /**
     * These flags decide which sound and share entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped on every BlinkTimer tick; it holds the visibility the next tick will apply.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;

    /**
     * Created while the activity is constructed on the main thread, so runnables that metadata
     * task callbacks post here run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Holds the display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Connection for the player bound in onStart and playTrack. On connection it reconciles the
     * activity's playlist with the service's copy and runs any play request that was waiting for
     * the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder is a ServiceBinder holding a reference to the service; later code checks
            // audioService against null before use.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed first so they reflect the service state before the
            // playlist hand-over below.
            refreshPlayerUi();
            // Make sure the Now Playing display is correct
            if ( audioService!=null && isPlayingPlaylistTrack() && audioService.getState()== AudioService.PlaybackState.Paused) {
                if ( blinkTimer!=null ) blinkTimer.start();
            }
            // Register the playlist with the service, or take over the service's copy
            // if it holds the same playlist
            if ( playlist!=null && audioService!=null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's playlist
                // with auto-play off, so binding alone starts no playback.
                if ( servicePlaylist==null || servicePlaylist.size()==0 ) {
                    // No playlist in service: pass the loaded playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if ( playlist.isSamePlaylist(servicePlaylist) ) {
                    // When the service already plays an equivalent playlist, the activity adopts
                    // the service's instance so current index and player state are shared, and the
                    // adapter is pointed at that same object.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    // Refresh adapter
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if ( adapter!=null ) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A play request from the launching intent or refreshPending had to wait for the
                // service; it runs here once and is cleared, so a later reconnection does not
                // replay it. Both need a non-null playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Make sure the shuffle and repeat indicators are correct
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so code
            // that checks it for null can still call it.
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service is given "audio_cache.dat" as its current file and this
     * section's own cache file name for mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio529400_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops the cache loader.
            cacheLoader = null;
        }
    };
    private CacheLoader cacheLoader;

    /**
     * True while dialog 2 is open; its OK button and cancel clear it. It is saved across
     * recreation, and onCreate uses it to load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog: read in onSaveInstanceState, restored in
     * onPrepareDialog, reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by showTrackInfo and saved in instance state;
     * onPrepareDialog hides a section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set true when the activity hands over a non-configuration instance and false in each
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * onStop cancels and drops a running sync task.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu starts the spinner when it sees this flag. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each tick toggles the current time's visibility. Starting from blinkVisible false: tick 1
     * hides the time and sets the flag, tick 2 shows it and clears the flag, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView!=null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Item whose track info is being fetched
    AudioItem pendingInfoItem;
    /**
     * The running metadata task; cancelled by dialog 3's cancel and in onDestroy, and cleared once
     * showTrackInfo or resetTrackInfo ends the lookup.
     */
    TrackInfoTask infoTask;
    // The most recent bad HTML we've seen
    volatile String lastBadHtml;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no automatic play is
     * waiting.
     */
    private int autoPlayTrack = -1;
    /**
     * The activity's playlist, shared with the adapter and, when equivalent, the same instance the
     * service plays.
     */
    private Playlist playlist;

    /**
     * Creates the two managed dialogs: 2 shows track info, 3 shows progress while metadata is
     * fetched. Any other id goes to the base activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Get the layout for the pop-up view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both the OK button and a cancel clear showingTrackInfo, so a later recreation
                // does not reopen the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Cancelling the progress dialog cancels the running task, forgets the pending
                // item and removes dialog 3, so the next showDialog(3) builds it again through
                // onCreateDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /** Returns true if the URL is not the last one known to have returned bad HTML. */
    private boolean isNewBadHtml(final String html) {
        // True when the URL is non-null and differs from lastBadHtml. With lastBadHtml null any
        // non-null URL passes; a null URL always gives false.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every display of a managed dialog, so dialog 2 is refilled from the saved
        // fields and dialog 3 starts a new lookup each time it is shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled while the info is not meant to show or the view was never
                // inflated.
                if ( !showingTrackInfo || trackInfoView==null ) break;
                TextView titleText = ((TextView)trackInfoView.findViewById(R.id.title_text));
                if ( titleText!=null ) {
                    // An empty or missing title falls back to the track_has_no_title text instead
                    // of hiding the title.
                    if ( trackInfoTitle!=null && trackInfoTitle.length()>0 ) titleText.setText(trackInfoTitle);
                    else titleText.setText(getString(R.string.track_has_no_title));
                }
                // Each of the five sections below follows the same rule: heading, separator line
                // and text are shown together only when the value is non-empty, and all three are
                // GONE otherwise. showTrackInfo sets artist, album and year to "", so those three
                // stay hidden.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = ((TextView)trackInfoView.findViewById(R.id.artist_text));
                if ( trackInfoArtist!=null && trackInfoArtist.length()>0 ) {
                    if ( heading != null ) heading.setVisibility(View.VISIBLE);
                    if ( line != null ) line.setVisibility(View.VISIBLE);
                    if ( artistText!=null ) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( heading != null ) heading.setVisibility(View.GONE);
                    if ( line != null ) line.setVisibility(View.GONE);
                    if ( artistText!=null ) artistText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = ((TextView)trackInfoView.findViewById(R.id.album_text));
                if ( trackInfoAlbum!=null && trackInfoAlbum.length()>0 ) {
                    if ( heading != null ) heading.setVisibility(View.VISIBLE);
                    if ( line != null ) line.setVisibility(View.VISIBLE);
                    if ( albumText!=null ) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( heading != null ) heading.setVisibility(View.GONE);
                    if ( line != null ) line.setVisibility(View.GONE);
                    if ( albumText!=null ) albumText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = ((TextView)trackInfoView.findViewById(R.id.year_text));
                if ( trackInfoYear!=null && trackInfoYear.length()>0 ) {
                    if ( heading != null ) heading.setVisibility(View.VISIBLE);
                    if ( line != null ) line.setVisibility(View.VISIBLE);
                    if ( yearText!=null ) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( heading != null ) heading.setVisibility(View.GONE);
                    if ( line != null ) line.setVisibility(View.GONE);
                    if ( yearText!=null ) yearText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
                if ( trackInfoShoutcast!=null && trackInfoShoutcast.length()>0 ) {
                    if ( heading != null ) heading.setVisibility(View.VISIBLE);
                    if ( line != null ) line.setVisibility(View.VISIBLE);
                    if ( shoutcastText!=null ) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( heading != null ) heading.setVisibility(View.GONE);
                    if ( line != null ) line.setVisibility(View.GONE);
                    if ( shoutcastText!=null ) shoutcastText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = ((TextView)trackInfoView.findViewById(R.id.description_text));
                if ( trackInfoDescription!=null && trackInfoDescription.length()>0 ) {
                    if ( heading != null ) heading.setVisibility(View.VISIBLE);
                    if ( line != null ) line.setVisibility(View.VISIBLE);
                    if ( descriptionText!=null ) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has been laid out;
                        // before that the ScrollView has no content height to scroll into.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView!=null ) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ( heading != null ) heading.setVisibility(View.GONE);
                    if ( line != null ) line.setVisibility(View.GONE);
                    if ( descriptionText!=null ) descriptionText.setVisibility(View.GONE);
                }
                break;
            case 3:
                // Dialog 3 does its work here rather than in onCreateDialog, so each showDialog(3)
                // starts a fresh lookup for pendingInfoItem.
                final AudioItem infoItem = pendingInfoItem;
                if ( infoItem!=null ) {
                    // Decide which type to use
                    if ( infoItem.type.isLive() ) {
                        // Make sure not to get trapped by repeated bad HTML
                        String nextUrl = infoItem.uri;
                        // A live item gets a new task only if its URL differs from lastBadHtml;
                        // otherwise empty metadata is shown at once, so a known bad URL is not
                        // fetched again.
                        if ( isNewBadHtml(nextUrl) ) {
                            pendingInfoItem = infoItem;
                            StreamMetadataTask2 task = new StreamMetadataTask2(new TrackMetadataListener(this, infoItem));
                            infoTask = task;
                            task.execute(nextUrl);
                        } else {
                            showTrackInfo(infoItem, TrackMetadata.empty());
                        }
                    } else {
                        // For non-live items the pending item is set again and the lookup depends
                        // on where the file lives: a bundled asset or a remote URI.
                        pendingInfoItem = infoItem;
                        // Launch background request for metadata
                        TrackInfoCallback callbacks = new ShowTrackInfoCallback(this, infoItem);
                        if (infoItem.isAsset()) {
                            // Local file - use a background task to get the metadata
                            AssetMetadataTask task = new AssetMetadataTask(callbacks);
                            infoTask = task;
                            try {
                                String filename = infoItem.uri;
                                // A non-empty playlist folder is prefixed to the asset name:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if ( folder != null && !"".equals(folder) ) {
                                    filename = folder+"/"+filename;
                                }
                                // AssetManager.openFd throws an IOException when the asset cannot
                                // be opened as a file descriptor, which leads to the catch block
                                // below.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                                task.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                // For a missing asset the dialog still closes, through
                                // ShowTrackInfoRunnable, which shows title and description only.
                                if (uiHandler != null) {
                                    uiHandler.post(new ShowTrackInfoRunnable(this, infoItem));
                                }
                            }
                        } else {
                            // Remote file
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callbacks);
                            infoTask = streamMetadataTask;
                            streamMetadataTask.execute(infoItem.uri);
                        }
                    }
                }
                else {
                    // With no item to fetch, the dialog is removed, with a toast, once the
                    // current prepare pass has returned.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Called with a lookup result, possibly off the UI thread. It ends the lookup at once, then on
     * the UI thread removes dialog 3, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // With no metadata only the item title is used and the statistics text is "",
                    // which hides that section.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // With item title "Station" and song title "News", the title becomes
                        // "Station", an empty line, then "News"; an empty song title leaves just
                        // "Station".
                        trackInfoTitle = trackMetadata.getSongTitle().length()>0 ? item.title + newLine + newLine + trackMetadata.getSongTitle() : item.title;
                        // Any non-zero status counts as online. The five lines are joined
                        // with the platform line separator.
                        trackInfoShoutcast = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    // Artist, album and year are never taken from metadata here, so their sections
                    // stay hidden; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top and is marked showing before showDialog(2),
                    // since onPrepareDialog fills nothing unless showingTrackInfo is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Ends the track info lookup: no task runs and no track waits for it. */
    void resetTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /** Nothing to redraw here: onPrepareDialog fills the dialog's views on every showDialog. */
    void updateTrackInfoViews() {
    }

    /** A new result opens the track info dialog scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position is handed to playTrack.
        if ( position < 0 ) return;
        playTrack(position);
        // Event name and title used for analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's copy, updates the
     * icon and stores the mode so later getShuffleMode calls return it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reorders the activity's list right away.
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService!=null ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is shuffled separately only when there is no activity playlist or
            // hasSameOrder reports that the two orders differ.
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist==null || (!servicePlaylist.hasSameOrder(playlist))) )
                servicePlaylist.shuffle();
        }
        // If new mode is SHUFFLE, and servicePlaylist is different from playlist, then
        // shuffle the servicePlaylist too
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                // Stored under PLAYLIST_MODE in the audio preference file; getShuffleMode reads
                // this value first, so it wins over the modes held by the playlists. commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ( toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service takes the mode first, then the activity's playlist, the icon, and the
        // REPEAT_MODE preference that getRepeatMode reads first.
        if ( audioService != null ) audioService.setRepeatMode(repeatMode);
        if ( playlist != null ) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ( toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    /**
     * SHUFFLE only changes the tint, keeping the current drawable; every other mode also resets
     * the drawable to the plain shuffle icon and uses the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * OFF uses the inactive color; ALL_TRACKS and ONE_TRACK use the active color, ONE_TRACK with
     * the repeat-one drawable. For ALL_TRACKS the last setColorFilter call decides the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio529400_activity_title);

        // The music controls are inflated from a ViewStub; if inflation returns nothing, the stub
        // is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other controls are only given this activity as click listener.
        if ( playButton == null ) playButton = findViewById(R.id.play);
        if ( playButton != null ) playButton.setOnClickListener(this);
        if ( pauseButton == null ) pauseButton = findViewById(R.id.pause);
        if ( pauseButton != null ) pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if ( prevButton != null ) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if ( nextButton != null ) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if ( shuffleButton != null ) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if ( repeatButton != null ) repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler: it is used without a null check here and in the
        // receivers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( themeColor == -1 ) themeColor = AppInfo.getAppNameResId(this);

        boolean isRefresh;
        // On recreation the dialog and lookup state is restored first; isRefresh becomes true when
        // the info dialog was showing or a lookup was pending, and then loadPlaylist is called
        // with 0 as the maximum age instead of 86400000.
        if (savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isRefresh = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) isRefresh = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores statusText again and writes it into the title view when it
            // can be found.
            if (statusText != null) setTrackTitle(statusText);
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =  savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isRefresh = false;
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreating the activity does not repeat
        // the automatic play.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the manager is already loading or expanding, no new request is sent; the broadcast
        // for the running one reaches playlistManagerReceiver after onStart registers it.
        if (!(Audio529400_PlaylistManager.isLoadingOrExpanding(this))) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529400_track_types, R.array.Audio529400_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist from the playlist manager. This runs asynchronously, so on completion
                // the playlistManagerReceiver has to do the remaining refresh work.
                loadPlaylist(!showingTrackInfo && !isRefresh ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built here from the track resource arrays with the
                // saved modes, and shown at once without the playlist manager.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio529400/playlist_969775_546104_529400";	// Set the cache prefix
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Audio529400_track_files, R.array.Audio529400_track_titles, R.array.Audio529400_track_descriptions, R.array.Audio529400_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                // Put up the new track list on the UI
                refreshList();
            }
        } else {
            // On recreation the restored flags stand; on a fresh start both flags are recomputed
            // from the resources.
            if ( savedInstanceState==null ) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio529400_track_types, R.array.Audio529400_track_files);
            }
            // Shows the spinner for an expansion already in progress; if the menu item does not
            // exist yet, the request is remembered in progressActive.
            if (Audio529400_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Needed to control the music volume from the hardware volume button
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into the layout's ad container; onDelayedAdLoad repeats this.
        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
        int rotation;
        // Records the rotation of the default display in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            rotation = display.getRotation();
            displayRotation = rotation;
        }

        // -1 makes applyToolbarColor take the icon color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }
    /**
     * Keys written here match the ones onCreate reads; the pending info item is saved only when a
     * lookup is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( pendingInfoItem!=null ) outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last value is not written.
        if (showingTrackInfo && trackInfoView!=null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A primary color of -1 leaves the controls background unchanged; the contrasting color is
     * passed on, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contrastingColor) {
        if ( primaryColor != -1 ) {
            toolbarColor = primaryColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if ( layout != null )
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(contrastingColor);
    }
    private int toolbarColor;

    /**
     * Sets the colors of the music control icons and texts.
     * @param color a color, or -1 to use the color from the toolbar theme
     */
    private void applyToolbarColor(int color) {
        // Example: with color -1 and a toolbar_theme attribute that resolves to 0, activeIconColor
        // keeps its previous value; a given color is used as is.
        if ( color == -1 ) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if ( toolbarTheme != 0 ) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                this.activeIconColor = color;
            }
        } else {
            this.activeIconColor = color;
        }
        // The inactive color starts equal to the active one and becomes the theme's secondary text
        // color when a toolbar theme exists.
        this.inactiveIconColor = this.activeIconColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if ( toolbarTheme != 0 ) {
            this.inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), this.activeIconColor);
        }
        // Play, pause, prev, next and the texts take the active color, while shuffle and repeat
        // start with the inactive one; updateShuffleIcon and updateRepeatIcon later re-tint those
        // two for the current mode.
        ImageView play = (ImageView)findViewById(R.id.play);
        if ( play != null ) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if ( pause != null ) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if ( trackTitle != null ) {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if ( currentTime != null ) {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if ( prev != null ) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if ( next != null ) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if ( indicatorShuffle != null ) {
            indicatorShuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if ( indicatorRepeat != null ) {
            indicatorRepeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if ( totalTime != null ) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A delayed ad request reloads the content ad into the same container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
    }

    /**
     * Handles the music control buttons; prev and next behave differently depending on whether the
     * service is playing this playlist.
     */
    @Override
    public void onClick(View v) {
        if ( v == null ) return;
        switch (v.getId()) {
            case R.id.play:
                // Play hands the activity's playlist to the service and starts it at the
                // playlist's current index, or 0 without a playlist, with player type 0. Without a
                // connected service the click does nothing.
                if ( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    // Use current track index if there is a playlist, or first track otherwise
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistTrackIndex = playlist !=null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", playlistTrackIndex);
                    playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    // Event name and title used for analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Pause and stop are sent as intents to the service's own class; both need a connected
            // service.
            case R.id.pause:
                if ( audioService != null )
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            case R.id.stop:
                if ( audioService != null )
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            // While this playlist plays, the service moves to the previous track; otherwise only
            // the local current index moves and the list is redrawn, with no playback.
            case R.id.prev:
                if (isPlayingPlaylistTrack()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if ( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Next mirrors prev: the service advances while this playlist plays, otherwise the
            // playlist advances locally with reason MANUAL.
            case R.id.next:
                if (isPlayingPlaylistTrack()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if ( playlist != null ) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button
                // cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
                break;
        }
    }

    /**
     * The group id of each entry selects the action and the item id carries the track position,
     * which onContextItemSelected uses to find the track. An invalid position adds nothing; the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6/*infoGroupId*/, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1/*ringtoneGroupId*/, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2/*notificationGroupId*/, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3/*alarmGroupId*/, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4/*shareGroupId*/, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no track, so it goes straight to the base activity.
        if ( id != -1 ) {
            switch ( item.getGroupId() ) {
                // Sound entries first need WRITE_SETTINGS; with it, setSoundWithPermission
                // continues with the storage permission, without it the user is sent to the system
                // settings screen first.
                case 1/*ringtoneGroupId*/:
                    if ( !ringtoneAllowed ) break;
                    if (canWriteSettings()) setSoundWithPermission(1, id);
                    else requestWriteSettingsAndSet(1, id);
                    break;
                case 2/*notificationGroupId*/:
                    if ( !notificationSoundAllowed ) break;
                    if (canWriteSettings()) setSoundWithPermission(2, id);
                    else requestWriteSettingsAndSet(2, id);
                    break;
                case 3/*alarmGroupId*/:
                    if ( !alarmSoundAllowed ) break;
                    if (canWriteSettings()) setSoundWithPermission(3, id);
                    else requestWriteSettingsAndSet(3, id);
                    break;
                case 4/*shareGroupId*/:
                    if ( !shareAllowed ) break;
                    Intent intent;
                    // Sharing builds text from the selected track, falling back to the
                    // listening_to text with the app name when the track gives nothing.
                    if ( playlist!=null ) {
                        AudioItem audioItem = playlist.getItem(id);
                        if ( audioItem != null ) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent!=null) {
                        startActivity(intent);
                    }
                    break;
                case 6/*infoGroupId*/:
                    // pendingInfoItem must be set before showDialog(3), because onPrepareDialog
                    // reads it to start the lookup.
                    if ( playlist!=null ) {
                        AudioItem infoItem = playlist.getItem(id);
                        if ( infoItem != null ) {
                            pendingInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-and-play builds a play PendingIntent, carrying a nested PendingIntent
                // that reloads the playlist, and hands it to the cache service, which sends it
                // when the download allows playback. Live and non-cacheable tracks are skipped.
                case 11/*downloadAndPlayGroupId*/:
                    if ( playlist!=null ) {
                        AudioItem audioItem = playlist.getItem(id);
                        if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive() ) {
                            // Separate IdGenerator request codes keep the play and load
                            // PendingIntents distinct, since PendingIntents with the same request
                            // code and matching intents would be treated as one.
                            int playRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String extraPlaylistTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev546104.app969775.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist!= null) playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_MANAGER_PREFIX", Audio529400_PlaylistManager.getActionPrefix());
                            if ( extraPlaylistTitle != null && !extraPlaylistTitle.isEmpty() )
                                playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TITLE", extraPlaylistTitle);
                            Intent loadIntent = Audio529400_PlaylistManager.createLoadIntent(this, "Audio529400_playlist.json");
                            playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // The play intent is sent once the download allows playback
                                if (audioCacheService != null) {
                                    // With the cache service connected the request goes through a
                                    // direct call; otherwise a DOWNLOAD intent starts the service
                                    // with the same URI, autoplay flag and play intent.
                                    audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                // Event name and title used for analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without playback, by direct call when connected or by a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12/*downloadGroupId*/:
                    if ( playlist!=null ) {
                        AudioItem audioItem = playlist.getItem(id);
                        if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive() ) {
                            // Add entry to cache queue
                            if ( audioCacheService==null ) {
                                Intent cacheIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13/*cancelDownloadGroupId*/:
                    // Cancelling needs a connected cache service; otherwise the entry does
                    // nothing.
                    if ( playlist!=null && audioCacheService!=null ) {
                        AudioItem audioItem = playlist.getItem(id);
                        if ( audioItem != null ) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both play groups play the track at the given position through playTrack.
                case 14/*playGroupId*/:
                case 15/*playGroupId*/:
                    playTrack(id);
                    // Event name and title used for analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16/*pauseGroupId*/:
                    // Pause and stop act only when the service plays this playlist and the
                    // selected row is its current track, so the menu cannot pause another track.
                    if ( audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id) ) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17/*stopGroupId*/:
                    if ( audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id) ) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the playing track, rewinding seeks the service to 0 and resets the saved
                // cache progress; for any other track only the saved progress is reset, which
                // needs the cache service. The list is redrawn only when something changed.
                case 18/*rewindGroupId*/:
                    if ( audioService!=null && playlist!=null ) {
                        boolean adapterChanged = false;
                        if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id) ) {
                            adapterChanged = true;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService!=null) audioCacheService.setProgress(playlist.getItemUri(id), 0);
                        } else if (audioCacheService!=null) {
                            adapterChanged = true;
                            audioCacheService.setProgress(playlist.getItemUri(id), 0);
                        }
                        if ( adapterChanged ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file by direct call when the cache service is connected,
                // otherwise by a DELETE intent.
                case 19/*deleteCacheGroupId*/:
                    if ( playlist!=null ) {
                        AudioItem audioItem = playlist.getItem(id);
                        if ( audioItem != null ) {
                            if ( audioCacheService!=null ) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base activity; every handled group returns true
                    // below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529400.PlaylistManager.action.SAVE", null, this, Audio529400_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529400_playlist.json");
        Audio529400_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service. If the service plays an equivalent playlist,
     * its current track and player state are carried over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ( audioService!=null && newPlaylist!=null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist!=null ) {
                Playlist.checkConsistency();
                // When the service's playlist does not match the old activity playlist and is not
                // the same playlist as the new one, the service keeps its own playlist and nothing
                // else happens.
                if ( !servicePlaylist.matches(playlist) ) {
                    if ( !servicePlaylist.isSamePlaylist(newPlaylist) ) return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is recomputed when it is -1 or the item there is not the service's
                    // current item: first by item, then by URI, else -1. An invalid index leaves
                    // the new playlist's own current index.
                    if ( index==-1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem!=null ) {
                            index = newPlaylist.indexOf(currentItem);
                            if ( index==-1 ) index = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex(index) ) newPlaylist.setCurrentIndex(index);
                }
                // Copying the player state lets the list show the playing or paused track right
                // after the hand-over.
                newPlaylist.playerState = audioService.getState();
            }
            // This also runs when the service had no playlist, so the new playlist is installed
            // there too.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Build up a string describing the given track, to be shared.
     * @param audioItem the track to describe
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // For example, title "Song", album "Best", no artist and year "1999" give "Song (Best,
        // 1999)". A shareable item adds a space and its file name. A non-empty result is wrapped
        // in listening_to; an empty one is returned as is.
        String nowPlaying = "";
        if ( audioItem != null ) {
            String title = audioItem.title;
            if ( title != null && title.length() > 0 ) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean albumIsGood = album!=null && album.length()>0;
                boolean artistIsGood = artist!=null && artist.length()>0;
                boolean yearIsGood = year!=null && year.length()>0;
                // Only the parts present are joined with ", ": title "Song", artist "Band" and
                // year "2001" with no album give "Song (Band, 2001)"; with none of the three the
                // title stands alone.
                if ( albumIsGood || artistIsGood || yearIsGood ) {
                    nowPlaying = title +" (";
                    if ( albumIsGood ) {
                        nowPlaying += album;
                        if ( artistIsGood ) {
                            nowPlaying += ", "+artist;
                            if ( yearIsGood ) {
                                nowPlaying += ", "+year;
                            }
                        } else if ( yearIsGood ) {
                            nowPlaying += ", "+year;
                        }
                    } else if ( artistIsGood ) {
                        nowPlaying += artist;
                        if ( yearIsGood ) {
                            nowPlaying += ", "+year;
                        }
                    } else if ( yearIsGood ) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // A linked item gets a space and its URI appended to the title text.
                if ( audioItem.hasLink() ) {
                    if ( nowPlaying.length() > 0 ) nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            } else {
                // With no title the URI alone is used: uri "a.mp3" becomes the listening_to text
                // wrapped around "a.mp3"; an empty URI leaves the result "".
                String fileName = audioItem.uri;
                if ( fileName != null && fileName.length() > 0 ) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        if ( nowPlaying.length() > 0 ) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }
        return nowPlaying;
    }
    /**
     * Sets the track as ringtone (request code 1), notification sound (2) or alarm sound (3),
     * asking for the external storage permission first if it has not been granted.
     */
    private void setSoundWithPermission(int requestCode, int id) {
        // The request is parked before any dialog or permission request, so the rationale dialog
        // and onRequestPermissionsResult know which sound and track to set. The request code 1, 2
        // or 3 doubles as the permission request code.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = id;
        if ( android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            // When an explanation is due, a confirm dialog comes first; OK requests the permission
            // and Cancel, or dismissing, forgets the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio529400.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No explanation is needed, we just go ahead and request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With the permission already granted, the sound is set at once and the parked request
            // is cleared.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Prompt the user to enable the {@link android.Manifest.permission#WRITE_SETTINGS} permission
     * for an operation that requires it, such as setting the current
     * ringtone, notification sound, or alarm sound.
     * <p>
     * The dialog's confirm button launches {@link Settings#ACTION_MANAGE_WRITE_SETTINGS}. The
     * dialog's cancel button and cancel action cancel the pending operation.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int trackId) {
        // The parked request survives the trip to the system settings screen; request code 50
        // brings the result back to onActivityResult.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app969775"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the result is true; from
     * M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: // Returning from the write settings screen
                // On return from the settings screen the whole setSoundWithPermission path runs
                // again with the parked values, so the storage permission is still checked;
                // without the grant the request is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Each code sets the parked track as the matching sound only if the first result
                // is a grant; a denial sets nothing and shows nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Regardless of outcome, the pending operation is done.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * One listener serves both buttons; the which argument tells OK from Cancel, and
     * cancelListener handles dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Sets the given track as the current ringtone, notification sound, or alarm sound
     * through {@link SetRingtoneService}.
     *
     * @param type one of {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION},
     *             or {@link RingtoneManager#TYPE_ALARM}.
     */
    private void setTrackAsSound(int trackId, int type) {
        // Checks run in order: mounted storage, a playlist, a valid index, a non-live track, and
        // telephony for ringtones; each failure shows a toast and stops. Success starts
        // SetRingtoneService with the item, playlist folder and type.
        boolean canWrite = isStorageMounted();
        if ( !canWrite ) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if ( playlist==null ) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem;
        audioItem = playlist.isValidIndex(trackId) ? playlist.getItem(trackId) : null;
        if ( audioItem == null ) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if ( audioItem.type.isLive() ) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if ( !hasTelephony() && type==RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    /** Returns <tt>true</tt> if the device has a telephone, false otherwise. */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; otherwise any phone type but
        // PHONE_TYPE_NONE does.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm==null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only or absent external storage gives false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested keeps a second onStart from binding again before the first
        // connection arrives.
        if ( !serviceBound && !serviceBindRequested ) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent playerService = new Intent("com.mivorio.dev546104.app969775.audio.action.START", null, this, AudioService.class);
            playerService.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
            bindService(playerService, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null; onStop nulls them after unregistering, so each
        // onStart registers exactly one of each.
        if ( audioServiceReceiver==null ) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev546104.app969775.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if ( setRingtoneReceiver == null ) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }
        if ( playlistManagerReceiver == null ) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev546104.app969775.Audio529400.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.mivorio.dev546104.app969775.Audio529400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.mivorio.dev546104.app969775.Audio529400.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.mivorio.dev546104.app969775.Audio529400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.mivorio.dev546104.app969775.Audio529400.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
        }
        // Until onServiceConnected runs, audioService may still be null and this shows the
        // no_track state; the connection callback refreshes the controls again.
        refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Each pause stores the list position and the playlist's player state and current track.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist unless the playlist manager is already saving or expanding it
        if ( Audio529400.this.playlistExpandable && !Audio529400_PlaylistManager.isSavingOrExpanding(this) ) {
            // An expandable playlist is saved only when the manager is not already saving or
            // expanding, so a running write is not raced by a second one.
            savePlaylist();
        }
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            // Unbinding also covers a bind still waiting for its connection, and both flags are
            // cleared so onStart can bind again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if ( audioServiceReceiver != null)	{
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null)	{
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null)	{
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookup finds them fresh; the spinner is stopped and
        // its pending flag cleared.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /** Updates the seek bar, the times, the track title and the play/pause buttons from the service state. */
    private void refreshPlayerUi() {
        // The seek bar is looked up on every refresh, and nothing is updated when the layout lacks
        // it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            // The service counts as playing this playlist whenever it holds the same playlist,
            // whether playing, paused or stopped.
            if ( audioService!=null && isPlayingPlaylistTrack() ) {
                // Audio service is playing this playlist
                seekBar.setEnabled(true);
                if ( audioService.hasTrack() ) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, nothing is recorded or
                    // the no_track placeholder shows, so an error or blank title set by a receiver
                    // is kept otherwise.
                    if ( titleView==null || statusText==null || statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    // A position of -1 means none is known, shown as 0 and "0:00"; a duration of
                    // -1 likewise shows "0:00" as total.
                    if ( pos != -1 ) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if ( total != -1 ) setTotalTime(TimeFormatter.format(total));
                    else setTotalTime("0:00");
                    if (audioService.isPlaying()) {
                        // While the service plays, progressUpdater is posted on the seek bar to
                        // run one second later and keep the bar moving.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it holds this playlist; the current time
                // text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylistTrack()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Audio service isn't playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTextBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service plays and stops once it does not. A
     * position of -1 is passed to the seek bar, which ProgressBar clamps to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the position of the list and the playlist state in the activity's preferences.
     */
    private void saveListPosition() {
        // Example: with no row fully visible, findFirstCompletelyVisibleItemPosition gives -1 and
        // index 0 is stored. getPreferences(0) is this activity's private preference file.
        if (layoutManager == null) return;
        // No item may be completely visible yet, in which case -1 is returned.
        int recyclerPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (recyclerPosition == -1) recyclerPosition = 0;
        SharedPreferences settings = this.getPreferences(0);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putInt("listIndex", recyclerPosition);
        if ( playlist!=null ) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }
    /**
     * Restores the track-list position saved by {@link #saveListPosition()}.
     */
    private void restoreListPosition() {
        // Scrolls to the index stored by saveListPosition, 0 when none; refreshList calls this
        // every time it shows a playlist.
        SharedPreferences settings = this.getPreferences(0);
        if (settings == null) return ;
        int recyclerPosition = settings.getInt("listIndex", 0);
        if ( layoutManager != null ) layoutManager.scrollToPosition(recyclerPosition);
    }
    /**
     * Get the shuffle mode from the shared preference file, else from the activity's
     * {@link Playlist}, else from the service. Defaults to
     * {@link Playlist.ShuffleMode#SEQUENTIAL} if nothing is available.
     * @return the desired shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Because loadSavedShuffleMode returns SEQUENTIAL whenever the preference file exists but
        // lacks the key, the playlist and service fallbacks are reached only when
        // getAppPreferences returns null.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if ( shuffleMode == null )
            if ( playlist != null ) shuffleMode = playlist.shuffleMode;
            else if ( audioService!=null ) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }
    /**
     * Get the repeat mode from the shared preference file, else from the activity's
     * {@link Playlist}, else from the service. Defaults to
     * {@link Playlist.RepeatMode#OFF} if nothing is available.
     * @return the desired repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, a preference file without REPEAT_MODE yields OFF, so the fallbacks
        // apply only when getAppPreferences returns null.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if ( repeatMode == null )
            if ( playlist != null ) repeatMode = playlist.repeatMode;
            else if ( audioService!=null ) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }
    /**
     * Get the shuffle mode from the shared preference file; returns {@link Playlist.ShuffleMode#SEQUENTIAL} if not found
     *
     * @return the shuffle mode, or null if there is no preference file
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
           // Enum valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
           // name.
           return Playlist.ShuffleMode.valueOf(prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ));
        } else {
            return null;
        }
    }
    /**
     * Get the repeat mode from the shared preference file; returns {@link Playlist.RepeatMode#OFF} if not found
     *
     * @return the repeat mode, or null if there is no preference file
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
           // Throws IllegalArgumentException if the stored text is not a RepeatMode name.
           return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    /** Get the shared preference file of the audio activities */
    private SharedPreferences getAppPreferences() {
        // A named, private preference file; every activity that opens this name shares the stored
        // shuffle and repeat modes.
        return this.getSharedPreferences("com.mivorio.dev546104.app969775.AudioActivity", Context.MODE_PRIVATE);
    }

    private void playTrack(int trackIndex) {
        // The current index moves even when nothing plays; playback needs an item at that adapter
        // position and a connected service.
        if ( playlist!=null ) playlist.setCurrentIndex(trackIndex);
        // Play only a valid item, and only when the service is connected
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter!=null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ( item != null ) {
            if ( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                // Play the clicked item
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // The title view is dropped so refreshPlayerUi or setTrackTitle look it up again.
                titleView = null;
                if ( !serviceBound ) {
                    serviceBindRequested = true;
                    // A lost connection is restored with the play intent; the connection callback
                    // then refreshes the controls, otherwise they are refreshed directly.
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }
    /**
     * Display the current playback position.
     * @param text the text to show.
     */
    private void setCurrentTime(String text) {
        // The view is looked up once and cached; calls made before the layout has it do nothing.
        if ( currentTimeView == null ) currentTimeView = (TextView)findViewById(R.id.time_current);
        if ( currentTimeView != null ) currentTimeView.setText(text);
    }
    /**
     * Display the total length of the track.
     * @param text the text to show.
     */
    private void setTotalTime(String text) {
        if ( totalTimeView == null ) totalTimeView = (TextView)findViewById(R.id.time_total);
        if ( totalTimeView != null ) totalTimeView.setText(text);
    }
    private void setTrackTitle(String text) {
        // statusText is recorded even when the title view cannot be found, so saved state and
        // later comparisons still see the text.
        this.statusText = text;
        if ( titleView == null ) titleView = (TextView)findViewById(R.id.track_title);
        if ( titleView != null ) titleView.setText(text);
    }
    private void showToast(String message) {
        if ( message == null || message.length() <= 0 ) return;
        if ( toast == null ) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
    /** Shows the pause button and hides the play button while this playlist plays, and the reverse otherwise */
    private void updatePlayPauseButtons(boolean makePauseVisible) {
        // Pause shows only if asked for and the service holds this playlist: with the service
        // playing another list, the play button stays visible.
        makePauseVisible = makePauseVisible && isPlayingPlaylistTrack();
        if ( playButton == null ) playButton = (ImageButton)findViewById(R.id.play);
        if ( playButton != null ) {
            if ( makePauseVisible ) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if ( pauseButton == null ) pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( pauseButton != null ) {
            if ( makePauseVisible ) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }
    private boolean isPlayingPlaylistTrack() {
        // Checks only that the service holds the same playlist as this activity; playback state is
        // not considered.
        return audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-expand or reload the playlist depending on the playlist manager's last status
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio529400_PlaylistManager.readStatus(this);
            if ( playlistStatus==PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( playlistStatus==PlaylistStatus.SAVED ) {
                // Load the playlist from the playlist manager. This runs asynchronously, so on completion
                // the playlistManagerReceiver has to do the remaining refresh work.
                loadPlaylist(86400000L);
            }
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The load runs in the manager; PLAYLIST_LOADED delivers the result, while
        // PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist. onCreate passes 0 as maximum
        // age when restoring dialog or lookup state.
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529400.PlaylistManager.action.LOAD", null, this, Audio529400_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529400_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources, passing the
     * current repeat and shuffle settings, and starts the refresh progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529400.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio529400_PlaylistManager.class);
        // An empty playlist with path, source, modes and owner is set as the manager's current
        // playlist before the EXPAND intent starts it, along with the four track resource array
        // ids.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio529400/playlist_969775_546104_529400";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio529400_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529400_track_files);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529400_track_titles);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529400_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529400_track_types);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529400_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts right after the request; PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status stops it.
        startRefreshProgress();
    }

    /**
     * Display the current playlist in the list, creating the adapter if needed, and start
     * a pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        // The adapter is created once and afterwards only given the new playlist, so rows keep
        // their views; the list position is restored in both cases.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529400);
            recyclerView.setAdapter(adapter);
        } else {
            // Refresh the adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play needs both a playlist and a connected service; otherwise onServiceConnected
        // handles it later.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isRefresh = playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist());
            // The track is played only when the service is stopped, or paused on another playlist.
            // Example: service paused on this same playlist, autoPlayTrack 2; nothing plays and
            // the request is discarded.
            if ( audioService.isStopped() || (audioService.isPaused() && !isRefresh) ) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (refreshPending) {
            boolean isRefresh = playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isRefresh)) {
                playTrack(0);
            }
        }
        refreshPending = false;
    }

    private void startRefreshProgress() {
        // Without a menu item yet, the request is remembered so onCreateOptionsMenu can start the
        // spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }
    private void startTextBlink() {
        // Stops the blinking and leaves the current time visible; before the time view is first
        // found nothing changes.
        if ( blinkTimer!=null && currentTimeView!=null ) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item, when allowed, is always shown in the bar with the share icon; the
        // refresh item is kept only when needRefreshAction is set, and a remembered spinner
        // request is applied to it.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu option matching the current shuffle and repeat modes each time the
        // menu opens; an unknown repeat mode checks "off".
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int optionResourceId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleOptionMenuItem = shuffleSubMenu.findItem(optionResourceId);
                if (shuffleOptionMenuItem != null) {
                    shuffleOptionMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int optionResourceId;
                switch (repeatMode) {
                    case OFF:
                        optionResourceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        optionResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionResourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        optionResourceId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatOptionMenuItem = repeatSubMenu.findItem(optionResourceId);
                if (repeatOptionMenuItem != null) {
                    repeatOptionMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
            {
                handled = true;
                String nowPlaying = "";
                // With a track loaded in the service, the share text is built from the service's
                // now-playing text and the current item's link; otherwise it comes from the
                // activity's current item.
                if ( audioService!=null && audioService.hasTrack() ) {
                    String track = audioService.getNowPlayingText();
                    if (track!=null && track.length() > 0 && !track.equals(getString(R.string.no_track)) ) {
                        nowPlaying = getString(R.string.listening_to, track);
                    }
                    AudioItem listeningTo = audioService.getCurrentItem();
                    if (listeningTo!=null && listeningTo.hasLink() ) {
                        if ( nowPlaying.length() > 0 ) nowPlaying += " ";
                        nowPlaying += listeningTo.uri;
                    }
                } else if ( playlist!=null && playlist.getCurrentIndex()!= -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text falls back to the listening_to string with the app name, so the
                // share intent never carries empty text.
                if ( nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                break;
            }
            case R.id.refresh:
                handled = true;
                // The list position is stored before expanding, so refreshList can scroll back to
                // it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                // Event name and title used for analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            }
            // The shuffle options leave handled false, so the base activity also receives these
            // selections.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat options act only with a playlist; otherwise they fall through to the base
                // activity.
                if ( playlist!=null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist!=null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if ( playlist!=null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override public void onDestroy() {
        // A running metadata task is cancelled and the blink timer stopped; dropping the service
        // reference makes late callbacks see no service.
        if ( infoTask!= null ) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        if ( blinkTimer != null ) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Syncs the cache states of the playlist's tracks with the cached files and with the
     * player service's state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio529400 activity;
        /**
         * @param params not used
         * @return true if one or more cache entries changed state, false otherwise.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            // Without a playlist or a connected cache service nothing is checked and false is
            // returned.
            if ( activity.playlist!=null && activity.audioCacheService!=null ) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isQueueEnabled();
                boolean playerRunning = activity.audioService!=null;
                boolean serviceIsPlaying;
                AudioItem streamingTrack;
                if ( playerRunning ) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    serviceIsPlaying = activity.playlist.isSamePlaylist(servicePlaylist);
                    // streamingTrack is the service's current item while it plays this playlist,
                    // AudioItem.empty() while it plays another, and null with no service.
                    streamingTrack = serviceIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                } else {
                    serviceIsPlaying = false;
                    streamingTrack = null;
                }
                int playlistSize = activity.playlist.size();
                for (int counter=0; counter<playlistSize && !isCancelled(); counter++) {
                    AudioItem audioItem = activity.playlist.getItem(counter);
                    if (audioItem ==null) continue;
                    String trackUrl = audioItem.uri;
                    // A track counts as on the service's list only when it matches the service's
                    // current item.
                    boolean isTrackOnServicePlaylist = playerRunning && audioItem.matches(streamingTrack);
                    boolean exists;
                    if ( activity.audioCacheService.hasItem(trackUrl) ) {
                        CacheItem cachedItem = activity.audioCacheService.getCacheItem(trackUrl);
                        // A locked entry stays locked only while caching is enabled and its file
                        // exists; otherwise it is unlocked and the change recorded.
                        if ( cachedItem.locked ) {
                            exists = cachingEnabled && activity.audioCacheService!=null && cachedItem.fileName!=null && cachedItem.fileName.length()>0 && (new File(activity.audioCacheService.getCachedPath(cachedItem.fileName))).exists();
                            if ( !exists ) {
                                // The cached file is gone
                                activity.audioCacheService.setLocked(trackUrl, false);
                                cacheChanged = true;
                            }
                        } else {
                            // A downloaded, unlocked entry is locked when its file exists and
                            // reset to NONE when not; either way the list must redraw.
                            if ( cachedItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                exists = cachingEnabled && activity.audioCacheService!=null && cachedItem.fileName!=null && cachedItem.fileName.length()>0 && (new File(activity.audioCacheService.getCachedPath(cachedItem.fileName))).exists();
                                if ( exists ) {
                                    activity.audioCacheService.setLocked(trackUrl, true);
                                } else {
                                    // Marked as downloaded but the file is not there
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                        if ( playerRunning ) {
                            CacheItem.CacheState cacheState = cachedItem.state;
                            // Queued entries start downloading while the player runs and
                            // auto-download is enabled, unless the track is live or not cacheable.
                            if ( autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED ) {
                                if ( audioItem.isCacheable() && !audioItem.type.isLive() ) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING ) {
                                // An entry still marked playing or streaming whose track the
                                // service is no longer on is set to STOPPED.
                                if ( !serviceIsPlaying || !isTrackOnServicePlaylist ) {
                                    // The track is no longer playing
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                    // Mirror the player state of the current track
                    if ( serviceIsPlaying && isTrackOnServicePlaylist ) {
                        if ( activity.audioService.isPlaying() ) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                            }
                            cacheChanged = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                            cacheChanged = true;
                        }
                    }
                }
            }
            // Boxed as Boolean because the raw AsyncTask passes an Object to onPostExecute.
            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list redraws only for a task that was not cancelled and reported a change.
            if ( !isCancelled() && ((Boolean)result).booleanValue() && activity.recyclerView!=null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
