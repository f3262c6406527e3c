/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with an
 * AudioCacheService bound for downloads and cache records. The playlist is built straight from
 * resource arrays, or, when those arrays call for expansion, a playlist manager service loads,
 * expands and saves it and reports back by local broadcasts to PlaylistManagerReceiver. The
 * player's state, position, now-playing text and errors arrive at AudioServiceReceiver, which
 * keeps the seek bar, time labels, title and play/pause buttons in step. onStart binds the player
 * and registers the receivers; onStop saves the playlist, unbinds and unregisters them. Shuffle
 * and repeat modes are stored in shared preferences and copied into both the activity's playlist
 * and the service's. A per-track context menu sets ringtone, notification or alarm sounds after a
 * write-settings and storage permission flow, shares the track, or opens a track info dialog
 * filled by background metadata tasks.
 */
package com.mivorio.dev546104.app969775;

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

public class Audio529377 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * When true, the first track is played once both the playlist and the bound service are
     * available, in onServiceConnected or refreshList, whichever runs first; either one clears it
     * after trying.
     */
    private boolean autoPlayPending;
    /**
     * Read in onCreateOptionsMenu: true pins the share item to the toolbar with its icon, false
     * removes the item from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Remembers which ringtone action waits on a permission dialog or the system settings screen;
     * -1 means nothing is pending. Every path that finishes or abandons the request resets it to
     * -1, together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track that the pending ringtone action applies to; -1 when nothing
     * is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra on a fresh start, -1 when
     * none was given. It is consumed by whichever of onServiceConnected and refreshList first sees
     * both a playlist and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Player type preference, reread in onStart because the user can change it in the settings
     * while this activity is stopped.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the shown one instead
     * of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Colour for the shuffle and repeat indicators; the start value is replaced by applyColors,
     * which onCreate calls.
     */
    private int tintColor = -536870913;
    /**
     * Colour for the transport buttons and time labels, and for the shuffle and repeat indicators
     * while a mode is active; set by applyColors.
     */
    private int accentColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is asked, before the connection arrives, so onStart does not bind
     * a second time; onStop unbinds when this or serviceBound is set.
     */
    private boolean serviceBinding = false;
    /**
     * Background of the music controls bar, taken from the toolbar swatch when one is given.
     */
    private int toolbarColor;

    /**
     * The refresh menu item, or null before the options menu exists or when needRefresh removed
     * the item; startRefreshAnimation puts a spinner on it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a spinner was asked for before refreshItem existed; onCreateOptionsMenu
     * starts it then, and it is saved across recreation.
     */
    private boolean progressWhenReady;

    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Vertical scroll of the track info dialog, saved from the live view in onSaveInstanceState
     * and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by the track info dialog. onPrepareDialog copies them into the views on
     * every show, and they are saved and restored with the instance state so the dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog shows; onPrepareDialog starts
     * the lookup for it and it is saved as a Parcelable so a recreated activity can fetch it
     * again.
     */
    AudioItem pendingItem;
    /**
     * The metadata task now running, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml reports false for a URI equal to this value, so a live item with that URI gets
     * empty metadata instead of a new download. Declared volatile so a write from another thread
     * is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Root of the inflated track info layout, kept so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be up; cleared by its OK button or by
     * cancelling. It decides whether onPrepareDialog fills the views and, after a restore, whether
     * the playlist is loaded with a zero maximum age.
     */
    boolean showingTrackInfo;

    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Used to save the first fully visible row on pause and to scroll back to it when the list is
     * refreshed.
     */
    protected LinearLayoutManager layoutManager;
    private static boolean defaultEnabled = true;
    /**
     * Each of these flags gates both adding its context menu entry and acting on it when selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It selects the
     * load path in onCreate, whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedConfig;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Storage permission request codes. startRingtoneAction and onRequestPermissionsResult switch
     * on these values to choose the ringtone type.
     */
    private static final int READ_EXT_FOR_RINGTONE = 1;
    private static final int READ_EXT_FOR_NOTIFICATION = 2;
    private static final int READ_EXT_FOR_ALARM = 3;

    int appNameRes = -1;

    /**
     * These carry the same values as the storage request codes above. onActivityResult passes
     * pendingRequestCode on to startRingtoneAction, so WRITE_SETTINGS_FOR_ALARM (3) is handled
     * there as READ_EXT_FOR_ALARM (3); changing one set without the other breaks that resume.
     */
    private static final int WRITE_SETTINGS_FOR_RINGTONE = 1;
    private static final int WRITE_SETTINGS_FOR_NOTIFICATION = 2;
    private static final int WRITE_SETTINGS_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; maximum age passed to the manager when loading the
     * saved playlist file.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * File the playlist manager loads from, saves to and saves into after expanding.
     */
    private static final String PLAYLIST_FILENAME = "Audio529377_playlist.json";
    /**
     * Bound player; null until onServiceConnected and again after onDestroy, so every use checks
     * it first.
     */
    private AudioService playerService;
    private AudioServiceReceiver playerReceiver;
    /**
     * Bound cache service. Where it is null, the cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager: the receivers here get only broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;

    /**
     * Cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask syncTask;
    /**
     * The playlist shown in the list. It can be replaced by a manager broadcast or by the
     * service's own instance when both carry the same playlist ID.
     */
    private Playlist playlist;
    /**
     * Created with the activity on the main thread, so posted runnables run there; showTrackInfo
     * and onPrepareDialog use it to do dialog work from task callbacks and after the current
     * prepare pass.
     */
    private final Handler handler = new Handler();
    /**
     * On connecting, the activity and the service agree on one playlist: an empty service gets the
     * activity's playlist, and a service holding the same playlist ID lends its instance to the
     * activity. Any requested autoplay then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder hands out the service through serviceReference; the null checks below
            // cover a reference that yields no service.
            playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Called first so the seek bar, times, title and buttons reflect the service before
            // the playlist decisions below.
            refreshPlayerUi();

            // A service paused on this activity's playlist makes the current time blink, just as a
            // Paused broadcast would.
            if (playerService != null && isPlaylistPlaying() &&
                    playerService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && playerService != null) {
                Playlist playerPlaylist = playerService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    // The service has no playlist.
                    // Set the activity's playlist in the service.
                    playerService.setPlaylist(playlist);
                    // Handing over a playlist also clears the service's retry count and turns its
                    // autoplay off.
                    playerService.retryCount = 0;
                    playerService.setAutoPlay(false);
                } else {
                    // A service holding a different playlist ID is left alone, so the activity
                    // does not take over another screen's playback.
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        // The service has a playlist with the same playlist ID.
                        // Adopt the service's playlist.
                        playlist = playerPlaylist;
                        playerService.retryCount = 0;
                        playerService.setAutoPlay(false);
                        // The adapter must show the adopted instance, otherwise its rows would not
                        // reflect the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // Autoplay runs only after the playlist decisions above, so playTrack hands the
                // service the playlist the activity ended up with.
                if (autoPlayTrack >= 0) {
                    // Play the track that was requested when the activity was launched.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // No track index was given, so play the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Initialize the shuffle and repeat icons
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; playerService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    private CacheLoader serviceHandle;
    /**
     * The cache service is told which cache file is current before anything from the activity's
     * own cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");

            // Move any data from the activity's own cache file into the current one.
            cacheService.mergeAndDelete("Audio529377_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears serviceHandle on disconnect; cacheService keeps its reference.
            serviceHandle = null;
        }
    };

    /**
     * Next visibility for the current time label; toggled on each blink tick.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick shows or hides the current time label and flips blinkVisible, so the label
     * alternates while paused; the tick rate is set inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs a ringtone, notification or alarm action once the storage write permission is held.
     * Without it, either a rationale dialog or the system prompt is shown and
     * onRequestPermissionsResult finishes the job with pendingTrackIndex. With it, setRingtone
     * runs at once and the pending values are cleared. requestCode must be one of the three
     * storage codes; any other value does nothing but clear the pending state.
     */
    private void startRingtoneAction(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode rather than the argument, since the
                                // dialog answer can come after the fields changed.
                                ActivityCompat.requestPermissions(Audio529377.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            // Declining, like cancelling below, drops the pending request so a
                            // later answer cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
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
                // No rationale is needed, so the system prompt is shown directly; its result
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case READ_EXT_FOR_RINGTONE: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case READ_EXT_FOR_NOTIFICATION: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case READ_EXT_FOR_ALARM: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the user to allow changes to system settings, then opens the system screen for this
     * package. onActivityResult receives REQUEST_SYSTEM_SETTINGS and, if writing is now allowed,
     * resumes with startRingtoneAction using the pending code and track. Declining or cancelling
     * clears the pending state.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app969775"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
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
    }

    /**
     * Starts the playlist manager with a LOAD request for PLAYLIST_FILENAME and the given maximum
     * age. PlaylistManagerReceiver handles its LOADED and NOT_LOADED broadcasts, expanding from
     * resources in the NOT_LOADED case.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.action.LOAD", null, this,
                Audio529377_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);

    }

    /**
     * Called with a finished lookup. The task state is cleared at once; the dialog work is posted
     * to the handler so it runs on the main thread. The progress dialog is removed, the info
     * fields are filled, and TRACK_INFO_DIALOG is shown. Example: item title "Radio" with song
     * title "Tune" gives "Radio", two line separators, then "Tune"; an empty song title leaves
     * just "Radio".
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // An identity check against the shared empty instance: both null and that
                    // instance take the plain branch.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                        // Stream status, listener counts, peak, maximum and bitrate go one per
                        // line into the shoutcast section.
                        StringBuilder sb = new StringBuilder()
                                .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Ends the track info lookup: no task runs and no item waits for it. */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Nothing to redraw here: onPrepareDialog refills the dialog's views from the fields on every
     * showDialog.
     */
    void updateTrackInfoViews() {
    }

    /** A new result opens the track info dialog scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }


    /**
     * SEQUENTIAL shows the shuffle icon in the plain tint, and SHUFFLE keeps the current drawable
     * in the accent colour. Any other value falls to the default, which sets the plain icon and
     * tint and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = tintColor;
                    break;
                }
                case SHUFFLE: {
                    tint = accentColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Writes the mode into both the activity's playlist and the service's playlist, updates the
     * icon, stores it under "PLAYLIST_MODE" and shows message when it is not empty. When
     * shuffling, the activity's list is shuffled first; the service's list is shuffled only if its
     * order now differs, so when both fields hold one instance it is shuffled once.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = playerService != null ? playerService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !playerPlaylist.hasSameOrder(playlist)) {
                    playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by name, so getSavedShuffleMode can read it back with valueOf.
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                edit.commit();
            }
        }
        // The options menu passes null, so only the shuffle indicator button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the plain tint, ONE_TRACK the repeat-one icon in the accent
     * colour, and ALL_TRACKS the repeat icon in the accent colour. The default branch sets the
     * plain icon and tint and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tint;
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = tintColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = accentColor;
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity's playlist, updates the icon and
     * stores the mode under "REPEAT_MODE"; message, when not empty, becomes a toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which value; the cancel
     * listener covers back and outside taps, which press neither button.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when playerActive and the service holds this activity's
     * playlist; otherwise the play button shows. Buttons are looked up again whenever the cached
     * references are null.
     */
    private void updatePlayPauseButtons(boolean playerActive) {
        boolean showPlayer = playerActive && isPlaylistPlaying();
        // Show/hide play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayer) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise checks that the
     * path the cache service gives for the name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * False for a null URI or one equal to lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Gives newPlaylist to the service and copies the service's state into it. If the service
     * holds a playlist that does not match the activity's playlist and has another playlist ID,
     * nothing changes, so other playback is kept. With the same ID, the index is carried over: the
     * service's index if it still points at the service's current item, otherwise that item's
     * position in newPlaylist found by item and then by URI. Example: the service is on index 3
     * but its current track is row 5 in newPlaylist, so newPlaylist's index becomes 5.
     */
    private void adoptPlayerState(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist playerPlaylist = playerService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.checkConsistency();
                if (!playerPlaylist.matches((Object) playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = playerPlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(playlistIndex), playerService.getCurrentItem())) {
                        AudioItem playerItem = playerService.getCurrentItem();
                        if (playerItem != null) {
                            playlistIndex = newPlaylist.indexOf(playerItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOf(playerItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range is not applied, leaving newPlaylist's own
                    // index.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // Adopt the player state
                newPlaylist.playerState = playerService.getState();
            }
            // Reached both when the service had no playlist and when the state was adopted; the
            // retry count is cleared with the handover.
            playerService.setPlaylist(newPlaylist);
            playerService.retryCount = 0;
        }
    }

    /**
     * Also used by the Stopped broadcast, and it finds the seek bar again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Receives the player's local broadcasts and updates the controls. Every action is ignored
     * unless the service holds this activity's playlist, so another screen's playback does not
     * change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only react while this activity's playlist is the one in the service.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or names no state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is being prepared: its title is shown, the pause button appears
                    // and the time goes back to 0:00.
                    case Preparing: {
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no-track text is left in place; any other title is cleared once
                        // playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // refreshPlayerUi also sets the duration and, while playing, schedules
                        // progressUpdater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Blinking the current time marks the pause until Playing, Preparing or
                    // Stopped stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Redrawn on every state change so the rows show the current track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position goes straight into the seek bar, whose maximum refreshPlayerUi sets
                    // from the service's duration, so both share one unit.
                    int position = intent.getIntExtra("com.mivorio.dev546104.app969775.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While the service is stopped, any title
                // other than that string is cleared instead of showing the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (playerService != null &&
                        playerService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do; the title is updated by the now playing text broadcast.
            } else if ("com.mivorio.dev546104.app969775.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app969775.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. On LOADED or EXPANDED it takes the manager's current
     * playlist, keeps the present shuffle and repeat modes, adopts the service's state and
     * redraws. NOT_LOADED starts an expansion; an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service is synced when it has no
                // playlist or holds the old one by ID.
                boolean sync = false;
                if (playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist))) {
                    sync = true;
                }

                // Keep the current modes instead of the ones loaded from file.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // Adopt the playlist that has been loaded
                Playlist tempList = Audio529377_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshList so the adapter shows the index taken from the
                    // service.
                    adoptPlayerState(playlist);

                    refreshList();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // Writes the adopted playlist, with its modes and state, back through the
                    // manager.
                    savePlaylist();
                    if (sync) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                    refreshPlayerUi();

                    // A paused service resumes the blinking time after the reload, as in
                    // onServiceConnected.
                    if (playerService != null && isPlaylistPlaying() &&
                            playerService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = false;
                if (playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist))) {
                    sync = true;
                }

                // Keep the current modes instead of the ones from the expanded playlist.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // Adopt the playlist if the expansion resulted in
                // a valid playlist.
                Playlist tempList = Audio529377_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlayerState(playlist);

                    refreshList();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (sync) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                }
                // Stops the spinner whether or not the expansion produced a playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // Enum.valueOf throws if the status text names no PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Builds "title (album, artist, year) uri", leaving out empty parts. Example: title "Song",
     * album "A" and year "1999" give "Song (A, 1999)" followed by the URI when the item has one.
     * Without a title the URI alone is used. A non-empty result passes through listening_to; an
     * empty one is returned as is.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            // Items without a title fall through to the URI-only branch below.
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parts join with ", " inside one pair of parentheses: artist "B" and year "2001"
                // without an album give " (B, 2001)".
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveArtist) {
                        title = title + artist;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The URI is added only when the item reports a link.
                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                desc = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                desc = item.uri;
            }
        }
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
    }


    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other type; the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(resId);
    }

    /**
     * The text last shown as the track title. It is compared with the no-track string to decide
     * whether to clear or replace the title, and saved so a recreated activity shows it again.
     */
    private String statusText;

    /**
     * Also records the text in statusText, and finds the title view again if the cached one was
     * dropped.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Puts an empty playlist shell, with this activity's path, modes and owner class, into the
     * manager's static slot, then asks the manager to fill it from the four resource arrays and
     * save it to PLAYLIST_FILENAME. The spinner starts here; PLAYLIST_EXPANDED or ERROR stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Audio529377_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio529377/playlist_969775_546104_529377";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The shell is in the static slot before the service starts, so it is there when the
        // EXPAND intent is handled.
        Audio529377_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529377_track_files);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529377_track_titles);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529377_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529377_track_types);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Builds the adapter on first use and later only swaps its playlist, then scrolls to the saved
     * row. A requested autoplay runs only if the service is stopped, or paused on a different
     * playlist; while it plays something else the request is dropped, but the flags are cleared
     * either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio529377));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                // Play the requested track if the service is stopped, or
                // paused on a different playlist.
                boolean playlistsMatch = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // No track index was given, so play the first track.
                boolean playlistsMatch = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Modes live in this named file; list position and player state go to the activity's own
     * getPreferences store instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app969775.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored mode first, then the playlist's, then the service's, then OFF. getSavedRepeatMode
     * returns OFF when nothing is stored, so the later fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                // Get the mode from the current playlist
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                // Get the mode from the player
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as the repeat mode, ending in SEQUENTIAL; a missing key already reads as
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                // Get the mode from the playlist
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                // Get the mode from the player
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            // valueOf throws if the stored text names no mode.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Defaults to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, along with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Keep track of playlist state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist with this activity's playlist ID, whether or not
     * audio is sounding.
     */
    private boolean isPlaylistPlaying() {
        return playerService != null && playlist != null &&
                playlist.isSamePlaylist(playerService.getPlaylist());
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Before API 23 the write-settings permission is granted with installation, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    /**
     * True when there is no TelephonyManager or the device reports any phone radio type; only
     * PHONE_TYPE_NONE gives false, and that hides and refuses the ringtone action.
     */
    private boolean isGsmPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * With the menu item present, its action view becomes a progress spinner; otherwise the
     * request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean start = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            start = false;
        }
        progressWhenReady = start;
    }

    /**
     * Also drops any request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Syncs every control with the service. Without a service holding this playlist, the seek bar
     * is disabled, the times reset, the title shows the no-track text and blinking stops.
     * Otherwise the seek bar gets the duration and position, the title is set if it is empty or
     * shows no-track, progress updates are scheduled while playing, and dragging the seek bar
     * seeks the service.
     */
    private void refreshPlayerUi() {
        // Looked up each call because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService == null || !isPlaylistPlaying()) {
                // Disable the SeekBar if there is no player item.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (playerService.hasTrack()) {
                seekBar.setMax(playerService.getDuration());
                // A real title already shown, for example a restored one, is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(playerService.getNowPlayingText());
                }

                String currentTime = "0:00";
                int currentPosition = playerService.getPosition();
                // -1 means the service has no position yet.
                if (currentPosition != -1) {
                    // Set the progress on the seek bar
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.format(currentPosition);
                } else {
                    // Reset the progress on the seek bar.
                    seekBar.setProgress(0);
                }
                setCurrentTime(currentTime);

                String totalTime;

                int duration = playerService.getDuration();
                // -1 means the duration is not known yet.
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                } else {
                    // We do not have the media duration yet.
                    totalTime = "0:00";
                }
                setTotalTime(totalTime);

                if (playerService.isPlaying()) {
                    // Playback is in progress.
                    // Start updating the progress indicator.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Reset the SeekBar
                seekBar.setProgress(0);
            }
            // onProgressChanged also fires for setProgress calls from this code; fromUser is false
            // for those, so only user drags seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar sb) {
                }

                @Override
                public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    if (fromUser && playerService != null) {
                        // Seek to the user-selected position
                        if (isPlaylistPlaying()) {
                            playerService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            // Show/hide play and pause buttons
            boolean playerActive = playerService.isPlaying();
            updatePlayPauseButtons(playerActive);
        }
    }

    /**
     * Updates the seek bar and current time once a second, reposting itself after each run while
     * the service is playing; it stops once playback stops or the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService == null) {
                return;
            }
            if (seekBar != null) {
                String currentTime = "0:00";
                int currentPosition = playerService.getPosition();
                if (currentPosition != -1) {
                    // Set the progress on the seek bar
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.format(currentPosition);
                } else {
                    // -1 goes to setProgress, which ProgressBar clamps into its range, so the bar
                    // shows 0 and the label "0:00".
                    seekBar.setProgress(currentPosition);
                }
                setCurrentTime(currentTime);

                if (playerService.isPlaying()) {
                    // Continue updating the progress indicator.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The playlist goes into the manager's static slot before the SAVE request starts, so the
     * manager saves this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.action.SAVE", null,
                this, Audio529377_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio529377_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Making the label visible ends the blinking in its shown state rather than leaving it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the playlist's index to position, hands the playlist to the service and starts it with
     * the play action and the index. Nothing is sent if the adapter has no item at position or no
     * service is bound. If the service is not bound, it is bound with the same intent and
     * onServiceConnected refreshes the UI; otherwise the UI refreshes here.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(position);
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(playerService.getPlayAction(), null,
                    this, playerService.getClass());
            intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached view makes setTrackTitle look it up again.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid position, a track
     * that is not live, and a phone radio for the ringtone type. Each failure shows a long toast;
     * passing all of them starts SetRingtoneService with the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions, which the adapter can report when a row has no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track position as its item ID and the action as its group ID: 1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 track info. Track info is offered only when
     * the item exists, and the ringtone entry only on devices with a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && isGsmPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }



    /**
     * Reads the position from the item ID and dispatches on the group ID; -1 or an unknown group
     * goes to the superclass. Handled groups return true even when their checks stop the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is needed before the storage permission, so
                        // without it the request detours through the system settings screen.
                        if (canWriteSettings()) {
                            startRingtoneAction(READ_EXT_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettings(WRITE_SETTINGS_FOR_RINGTONE, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneAction(READ_EXT_FOR_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(WRITE_SETTINGS_FOR_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneAction(READ_EXT_FOR_ALARM, position);
                        } else {
                            requestWriteSettings(WRITE_SETTINGS_FOR_ALARM, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        int resId = 0;
                        intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String desc = describeItem(shareItem);
                                // With nothing to describe, the share text names the app.
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            resId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the lookup.
                            pendingItem = selected;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }
                // Downloads a cacheable, non-live track and plays it when done. The play intent
                // carries the index, playlist ID, manager prefix, title and a pending LOAD intent
                // for the playlist file, and is wrapped in a PendingIntent with a fresh request
                // code so it does not replace another pending play. The cache service gets it
                // directly when bound, otherwise through a DOWNLOAD intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selected.title;
                            Intent playIntent = new Intent("com.mivorio.dev546104.app969775.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio529377_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio529377_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent shows the unable-to-start toast instead.
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(selected.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", selected.uri);
                                    serviceIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same download without autoplay.
                case 12: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(selected.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop (next group) act only when the row is the service's current track
                // in this activity's playlist.
                case 16: {
                    if (playerService != null && playlist != null &&
                            playlist.isSamePlaylist(playerService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        playerService.retryCount = 0;
                        playerService.setAutoPlay(false);
                        intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (playerService != null && playlist != null &&
                            playlist.isSamePlaylist(playerService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        playerService.retryCount = 0;
                        playerService.setAutoPlay(false);
                        intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Rewinds to the start: the service seeks to 0 when the row is its current track,
                // and the cache's saved progress for the URI is zeroed whether playing or not. The
                // list redraws only if something was reset.
                case 18: {
                    boolean requested = false;
                    if (playerService != null && playlist != null) {
                        if (playlist.isSamePlaylist(playerService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            playerService.retryCount = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            requested = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            requested = true;
                        }
                        if (requested) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file directly or through a DELETE intent when the cache
                // service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", selected.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(selected.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529377_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * bg of -1 means no background colour, leaving the controls bar as it is; text is passed on to
     * applyColors, where -1 selects the theme's colours.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int text) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(text);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the system settings screen, the pending ringtone action resumes only if writing is now
     * allowed and both pending values are set; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startRingtoneAction(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list, restores the track info and menu state after recreation, and
     * takes an autoplay index from a fresh launch. If the manager is idle, an expandable playlist
     * is loaded from file and any other is built from the resource arrays; if it is busy, its
     * broadcasts later deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio529377_activity_title);

        // Inflate the music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own ID.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Lookups are skipped when the field is already set.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        boolean hasTrackInfo = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; used when a share has no track text.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        // Restores the dialog fields, title and menu flags; a restored pendingItem marks that a
        // lookup was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(("TrackInfoDescription"));
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");


            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only on a fresh start, so recreating the activity does not replay the launch track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Overwrites any earlier value, so autoplay here depends on autoPlayTrack only.
        autoPlayPending = false;

        if (!Audio529377_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529377_track_types, R.array.Audio529377_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Get a saved playlist from file.
                // Load it with a one-day maximum age, or with a zero
                // maximum age when track info is being shown or fetched.
                boolean immediateConfig = showingTrackInfo || hasTrackInfo;
                loadPlaylist(immediateConfig ? 0L : ONE_DAY_MILLISECS);
            } else {
                // Load the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio529377/playlist_969775_546104_529377";
                builder = builder.fromResources(this, R.array.Audio529377_track_files, R.array.Audio529377_track_titles,
                        R.array.Audio529377_track_descriptions, R.array.Audio529377_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start works them out
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio529377_track_types, R.array.Audio529377_track_files);
                needRefresh = playlistExpandable;
            }

            // The manager is loading or expanding a playlist.
            // Start the expansion animation if necessary
            if (Audio529377_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }


        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure any layout containing a child AdView.
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);


        // Rotation at creation, kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors use the toolbar theme's colours until a swatch arrives.
        applyColors(-1);
    }


    /**
     * Each dialog is built once per ID and reused until removeDialog; onPrepareDialog refills it
     * on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case (TRACK_INFO_DIALOG) : {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept so onPrepareDialog and onSaveInstanceState can reach the layout's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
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
                        });
                dialog = builder.create();

                break;
            }

            case (GETTING_TRACK_INFO_DIALOG) : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next request builds a
                // fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio529377.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * The share item is kept as an always-visible action or removed, and the refresh item is kept
     * only for expandable playlists; a spinner requested earlier starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle items leave handled false, so the item is also passed to the superclass; the
     * repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // Saves the row first, so the rebuilt list returns to the same place.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Shares the service's now-playing text plus the current item's link when the service
            // has a track; otherwise describes the playlist's current item; with neither, names
            // the app.
            case R.id.share: {
                String desc = "";
                if (playerService != null && playerService.hasTrack()) {
                    String title = playerService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = playerService.getCurrentItem();
                    if (playingItem != null && playingItem.hasLink()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    desc = describeItem(currentItem);
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null,
                            this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets accentColor from the given colour, or from the toolbar theme's text colour when it is
     * -1, and derives tintColor from the theme's secondary text colour. Accent goes to the play,
     * pause, previous and next buttons and to the title and time labels; tint goes to the shuffle
     * and repeat indicators. If the theme attribute does not resolve, -1 leaves accentColor and
     * tintColor at their earlier values.
     */
    private void applyColors(int htmlColor) {
        if (htmlColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                htmlColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
                accentColor = htmlColor;
            }
        } else {
            accentColor = htmlColor;
        }

        tintColor = accentColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeResId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Configure any layout containing a child AdView.
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }


    /**
     * Cancels any running lookup and the blinking, and drops the service reference so late
     * callbacks find none.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        playerService = null;

        super.onDestroy();
    }




    @Override
    public void onPause() {
        super.onPause();

        // Saves the list row and player state each time the activity leaves the foreground.
        saveListPosition();

        retainedConfig = false;
    }

    /**
     * TRACK_INFO_DIALOG copies the info fields into its views; each of the five sections shows its
     * heading, divider and text only when its field is non-empty. GETTING_TRACK_INFO_DIALOG starts
     * the lookup for pendingItem, choosing a task by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG : {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the no-title text.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog's layout, when the
                                // content height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case GETTING_TRACK_INFO_DIALOG : {
                final AudioItem pending = pendingItem;
                if (pending != null) {
                    // Live items are looked up with StreamMetadataTask2 unless isNewHtml rejects
                    // the URI, in which case empty metadata is shown at once.
                    if (pending.type.isLive()) {
                        if (isNewHtml(pending.uri)) {
                            pendingItem = pending;
                            TrackInfoDownloadListener onComplete = new TrackInfoDownloadListener(this, pending);
                            StreamMetadataTask2 task = new StreamMetadataTask2(onComplete);
                            infoTask = task;
                            task.execute(pending.uri);
                            return;
                        }
                        showTrackInfo(pending, TrackMetadata.empty());
                        return;
                    }
                    pendingItem = pending;
                    TrackInfoLoadedCallback onComplete = new TrackInfoLoadedCallback(this, pending);
                    // Assets are opened from the playlist folder: folder "music" and URI "a.mp3"
                    // open "music/a.mp3"; a null or empty folder uses the URI alone.
                    if (pending.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(onComplete);
                        infoTask = task;
                        try {
                            String fullFilename = pending.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fullFilename = folder + "/" + fullFilename;
                            }
                            task.execute(getAssets().openFd(fullFilename));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            // A failed open ends the lookup, and the empty result is posted so it
                            // runs after this prepare call returns.
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoTask(this, pending));
                            }
                            return;
                        }
                    }
                    // Any other item, neither live nor an asset, is read from its URI.
                    StreamMetadataTask task = new StreamMetadataTask(onComplete);
                    infoTask = task;
                    task.execute(pending.uri);
                } else {
                    // There is no item to fetch, for example after a restore without one. The
                    // dialog is removed on a later pass, after this prepare call returns, and a
                    // toast says the track info could not be got.
                    if (handler != null) {
                        handler.post(new UnableToGetTrackInfoTask(this));
                    }
                }
                break;
            }
        }
    }


    /**
     * Checks the submenu items matching the current shuffle and repeat modes; any repeat mode
     * other than the two listed checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                boolean sequential = (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                int itemResId = sequential ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int itemResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemResId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemResId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                item = submenu.findItem(itemResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant for one of the three storage codes runs setRingtone for pendingTrackIndex; a denial
     * does nothing. The pending values are cleared after every result, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_EXT_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case READ_EXT_FOR_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case READ_EXT_FOR_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expandable playlists are refreshed by the manager's last status: EXPANDED expands again,
     * SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio529377_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup, dialog text, scroll and menu flags for onCreate to restore; the
     * scroll is read from the live view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString(("TrackInfoDescription"), trackInfoDescription);


        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }



    /**
     * Binds the player with a START intent if no bind is under way, registers the three local
     * receivers if they are not yet registered, and syncs the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the current preference, because it can change in the settings page
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev546104.app969775.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (playerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                broadcastManager.registerReceiver(playerReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist if the manager is not already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if the manager is not running
        if (playlistExpandable && !Audio529377_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so the next lookups find the views again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the control bar buttons. Play hands the activity's playlist to the service and
     * starts its current index; pause and stop forward to the service. Previous and next go to the
     * service when it holds this playlist, otherwise they just move the local cursor and redraw
     * the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play: {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;

                    Intent intent = new Intent(playerService.getPlayAction(), null,
                            this, playerService.getClass());
                    // With no playlist, index 0 is sent.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getPauseAction(), null,
                            this, playerService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null,
                            this, playerService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(playerService.getPrevAction(), null,
                            this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(playerService.getNextAction(), null,
                            this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
                // with a toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each new mode.
                switch (repeatMode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Reconciles each playlist item with its cache record in the background and reports whether
     * anything changed. activity must be assigned before execute, since doInBackground reads it
     * without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio529377 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean itemsUpdated = false;
            if (currentPlaylist != null &&
                    activity.cacheService != null) {
                // Verify that all cache items marked as pinned still exist,
                // and bring queued and playing items up to date.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();

                // With a service, the service's current item gets its state mirrored, and cache
                // records still marked PLAYING or STREAMING for any other track become STOPPED.
                if (activity.playerService != null) {
                    boolean playerActive = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in, so no row
                    // counts as current.
                    AudioItem currentItem = playerActive ? activity.playerService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.cacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            // Example: a pinned item whose file is gone is unpinned; a DOWNLOADED
                            // item with its file present is pinned, and without it its status
                            // becomes NONE.
                            if (cacheItem.locked) {
                                // Unpin the item if its cached file is not available.
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setLocked(itemUri, false);
                                    itemsUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Pin a downloaded item if its cached file exists, otherwise clear its status.
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setLocked(itemUri, true);
                                } else {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                itemsUpdated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED items are downloaded only when the queue setting is on and
                            // the item is cacheable and not live.
                            if (queueEnabled
                                    && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!playerActive || !isCurrentItem)) {
                                // This item is no longer being played.
                                activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                itemsUpdated = true;
                            }
                        }
                        // Playing is marked STREAMING or PLAYING depending on the service; paused
                        // is marked PAUSED; any other state leaves the record alone.
                        if (playerActive && isCurrentItem) {
                            // Mirror the player's state on the current track.
                            if (activity.playerService.isPlaying()) {
                                if (activity.playerService.isStreaming()) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                itemsUpdated = true;
                            } else if (activity.playerService.isPaused()) {
                                activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                itemsUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinning rules apply; items needing no change are
                    // skipped with continue so they do not count as updated.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        if (activity.cacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            if (cacheItem.locked) {
                                // Unpin the item if its cached file is not available.
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setLocked(itemUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // Pin a downloaded item if its cached file exists, otherwise clear its status.
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setLocked(itemUri, true);
                                } else {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            itemsUpdated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // Returned as a Boolean through the untyped AsyncTask result.
            return itemsUpdated;
        }

        /**
         * Redraws the list only when the task was not cancelled and at least one record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsUpdated = (Boolean) result;
            if (!isCancelled() && itemsUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
