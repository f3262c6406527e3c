/*
 * Runs a music-player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback, uses AudioCacheService for downloads, and keeps the transport controls, seek bar and
 * title in step with the service through local broadcasts. In onCreate the playlist is either
 * built straight from resource arrays or requested from Audio529367_PlaylistManager, and a manager
 * result arrives through PlaylistManagerReceiver, which adopts it, syncs the service and redraws
 * the adapter. onStart binds the service and registers the receivers, and onStop reverses both, so
 * service-driven updates only flow between those two calls. Shuffle and repeat modes live in
 * shared preferences and are copied into the activity's playlist and the service. Context-menu
 * actions set ringtones after write-settings and storage permission steps, share track text,
 * manage cached downloads and open a track-info dialog filled by background metadata tasks.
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
import android.graphics.drawable.Drawable;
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

/**
 * Besides being the activity, it is the click listener for every control in the strip and the
 * adapter's item-click and context-menu listener. Row taps therefore come back through onItemClick
 * and long presses through onCreateContextMenu(ContextMenu, int).
 */
public class Audio529367
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    public Audio529367() {
    }

    private static boolean enabledFlag = true;

    /**
     * Static, so all instances share one checker; isParentReachable asks it about the "material"
     * parent key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last non-default swatch color from onToolbarSwatchReady; it becomes the background of the
     * music controls.
     */
    private int toolbarColor;

    /**
     * Mirror of the text last passed to setTrackTitle. It is saved in instance state, and several
     * paths compare it with the no_track string to decide whether the title may be replaced or
     * cleared.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and set back to null in onDestroy. It is null
     * until the first bind completes, which is why most paths check it before use.
     */
    private AudioService audioService;

    /**
     * Each receiver is registered in onStart only when its field is null and is unregistered and
     * nulled in onStop, so one registration is alive at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;

    /**
     * When this is null, the download and delete actions fall back to starting AudioCacheService
     * with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate. All three receivers are registered through it, so they only hear
     * broadcasts sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop so its background loop stops when the screen leaves view.
     */
    private CacheSyncTask cacheTask;

    // Content view of the track info dialog
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track-info ScrollView. onSaveInstanceState reads it from the
     * live view and onPrepareDialog reapplies it with a posted scrollTo, so the dialog reopens at
     * the same place after rotation.
     */
    int trackInfoScrollY;
    /**
     * Fields shown by dialog 2. onPrepareDialog hides the heading, divider and text of any field
     * that is null or empty. showTrackInfo sets artist, album and year to empty strings, so those
     * rows stay hidden for the results it writes.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details dialog 3 is fetching. It is saved as a parcelable so a lookup interrupted
     * by rotation starts again, and it is cleared when a result arrives, the lookup fails or the
     * progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfo and resetTrackInfo only drop the reference.
     */
    TrackInfoTask currentTask;
    /**
     * Declared volatile, so a value written on one thread is seen by the others. isNewBadHtml
     * compares a live stream URI with it to decide whether stream metadata is fetched or empty
     * metadata is shown at once.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * gates loading in onCreate, reloading in onRestart and saving in onStop, and it survives
     * rotation in instance state.
     */
    private boolean playlistExpandable;

    /**
     * When set, track 0 starts once both the service and the playlist are present.
     * onServiceConnected and refreshAdapter clear it after acting.
     */
    private boolean autoPlayPending;

    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean configRetained;

    /**
     * Assigned in onCreate. Several later paths call recyclerView.getAdapter() without a null
     * check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action captured in onCreateOptionsMenu. It is null before the menu exists or when
     * the action was removed, and startRefreshAnimation then records the request instead of
     * showing a spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner requested before the menu existed. onCreateOptionsMenu replays it, and
     * the flag is carried across rotation in instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh entry in the options menu. Only the expandable-playlist paths in onCreate
     * set it.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel listeners clear it,
     * onPrepareDialog only fills views while it is set, and instance state carries it across
     * rotation.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown by the adapter. It is replaced when the manager broadcasts a loaded or
     * expanded list, and after onServiceConnected it may be the same object the service holds.
     */
    private Playlist playlist;

    private CacheLoader cacheObserver;

    /**
     * The control views are looked up lazily and cached. onStop drops titleView and seekBar, and
     * playTrack drops titleView, so the next use finds them again in the current layout.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * -1 means not yet set. onCreate fills it from AppInfo.getAppNameResId, and both share paths
     * pass it to AppInfo.getName for the fallback text.
     */
    int themeColor = -1;

    // Ringtone type code (1 = ringtone, 2 = notification, 3 = alarm), also used as permission request code
    private int permissionRequestCode = -1;
    /**
     * Track picked for a ringtone action while a permission step is outstanding; -1 means none.
     * Every outcome (grant, denial, dismissed rationale, return from settings) puts this field and
     * permissionRequestCode back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is created on first use and reused, so successive messages from showToast replace
     * the text of the same toast.
     */
    private Toast toast = null;

    /**
     * Starting tints, replaced by applyToolbarColors from the toolbar theme or swatch. normalTint
     * colors the buttons and time and title texts; activeTint colors the shuffle and repeat
     * indicators in their off state.
     */
    private int normalTint = 0xDFFFFFFF;
    private int activeTint = 0xDFFFFFFF;

    // Service is bound
    private boolean serviceBound = false;

    // Bind is pending
    private boolean bindRequested = false;

    /**
     * Switches for the context and options menu entries. The selection handlers test them again,
     * so turning one off also disables an entry that is already open.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;

    /**
     * Flipped on each blinker tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    // Set if playback should be started automatically when the service is bound
    private int pendingAutoPlayTrack = -1;

    // Handle service connection/disconnection
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs when the bind completes. It stores the service, refreshes the controls, restarts
        // the pause blink, reconciles the playlists and then starts any pending auto-play. The
        // sync must come before playTrack, because playTrack hands the activity's playlist to the
        // service.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; the cast assumes
            // serviceConnection is only used to bind AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // This runs before the playlist sync below, so isCurrentPlaylist inside it compares
            // with whatever list the service held when the bind completed.
            updateSeekBar();

            // Restart blinking if the player is paused
            if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Make sure the playlist is synced up in the service
            if (playlist != null && audioService != null) {
                // If the service already holds an equivalent playlist, the activity adopts that
                // instance so both share one current index and player state. Otherwise the
                // activity's list is given to the service. An empty service list counts as none.
                Playlist sp = audioService.getPlaylist();
                if (sp != null && sp.size() != 0) {

                    // Use the playlist from the service if equivalent to the activity one
                    if (playlist.isSamePlaylist(sp)) {
                        // The adapter gets the service's instance too, so row highlighting follows
                        // the service's object rather than the one built in onCreate.
                        playlist = sp;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else {

                    // Service has no playlist, so set it
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play now?
                if (pendingAutoPlayTrack >= 0) {
                    // A track from the launching intent wins over autoPlayPending. Both are
                    // cleared afterwards so a later rebind (onStop, then onStart) does not start
                    // playback again.
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Set indicators
            updateShuffleIndicator(getShuffleMode());
            // The indicators are redrawn from getShuffleMode and getRepeatMode. These read
            // preferences first, so the saved modes take precedence over the playlist's own
            // fields.
            updateRepeatIndicator(getRepeatMode());
        }

        // The framework calls this when the connection is lost, not on unbindService. Only the
        // flag is cleared, and onStart reads that flag to decide whether to bind again.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };

    /**
     * When the connection comes up, it sets the cache service's current data file and calls
     * mergeAndDelete with this screen's own cache file name. When the connection drops, it clears
     * cacheBound and cacheObserver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The same ServiceBinder shape as the audio service: the cast assumes this connection
            // is only bound to AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio529367_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheObserver = null;
        }

    };

    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows the label if blinkVisible was set and hides it otherwise, then flips the
        // flag, so two ticks make one on-off cycle. resetBlink stops it and forces the label
        // visible.
        @Override
        public final void run() {
            if (Audio529367.this.currentTimeView != null) {
                if (blinkVisible) {
                    Audio529367.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio529367.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling poll posted on the seek bar. Every 1000 ms it copies the service position
     * into the bar and the time label, but only while the service reports playing. Pause or stop
     * ends the loop without removeCallbacks, and updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int currentPosition = audioService.getPosition();
            // -1 means the service has no position; the label then falls back to 0:00 instead of
            // formatting -1.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            // Rescheduling is decided after the update, so the final position is still drawn on
            // the tick where playback has just stopped.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds share text for an item: the title, then the non-empty values of artist, album and
     * year in parentheses, then the URI when the item has a link. Without a title the URI is used
     * alone. For example, title "Song", artist "A", no album, year "1999" and no link give "Song
     * (A, 1999)", which is wrapped by listening_to. An empty result comes back as "" so callers
     * can put in the app-name default.
     */
    private String buildNowPlayingText(AudioItem item) {
        String context = "";
        if (item != null) {
            String itemText = item.title;
            if (itemText != null && itemText.length() > 0) {
                String lead = item.artist;
                String lyricist = item.album;
                String composer = item.year;

                boolean hasLead = lead != null && lead.length() > 0;
                boolean hasLyricist = lyricist != null && lyricist.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;

                String titleStr = itemText;
                // The nested branches place ", " only between parts that exist, so no leading or
                // trailing comma can appear. Only album "B" gives "Song (B)", and album "B" with
                // year "C" gives "Song (B, C)".
                if (hasLead || hasLyricist || hasComposer) {
                    titleStr += " (";
                    if (hasLead) {
                        titleStr += lead;
                        if (hasLyricist) {
                            titleStr += ", " + lyricist;
                        }
                        if (hasComposer) {
                            titleStr += ", " + composer;
                        }
                    } else if (hasLyricist) {
                        titleStr += lyricist;
                        if (hasComposer) {
                            titleStr += ", " + composer;
                        }
                    } else if (hasComposer) {
                        titleStr += composer;
                    }
                    titleStr += ")";
                }

                if (item.hasLink()) {
                    // The title text and the link are joined by a single space, e.g. "Song (A)"
                    // followed by a space and the item's URI.
                    context = (titleStr.length() > 0 ? titleStr + " " : titleStr) + item.uri;
                } else {
                    context = titleStr;
                }
            } else {
                // Untitled items fall back to the bare URI. An item with neither title nor URI, or
                // a null item, gives "".
                String streamUri = item.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    context = item.uri;
                }
            }
        }
        // Only a non-empty context string is passed through the listening_to format.
        return context.length() > 0 ? getString(R.string.listening_to, context) : context;
    }

    /**
     * Storage step of the ringtone chain. requestCode 1, 2 or 3 doubles as the permission request
     * code and selects ringtone, notification or alarm. The code and track are stored first so the
     * rationale dialog and onRequestPermissionsResult can use them. With the permission already
     * granted it calls setRingtone at once and clears both. Callers reach this only once
     * canWriteSettings is true.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale appears only when the user has declined before. OK issues the real
                // request with the stored code; Cancel or dismissal clears the pending state so a
                // later grant cannot act on a stale track.
                showOptionsDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio529367.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returning here leaves the code and track stored until the dialog, and then the
                // permission callback, resolve them.
                return;
            }
            // The answer arrives in onRequestPermissionsResult under the same 1-3 code, which maps
            // it back to the ringtone type.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Reached only with the permission granted; codes other than 1-3 do nothing but still
        // clear the pending state.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Does not need request
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. The outcome comes back to PlaylistManagerReceiver: PLAYLIST_LOADED adopts the
     * list and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529367.PlaylistManager.action.LOAD", null, this,
                Audio529367_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529367_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Result sink for the metadata lookups. It ends the lookup state at once, then on the main
     * thread closes progress dialog 3, fills the trackInfo fields and opens dialog 2, whose views
     * onPrepareDialog builds from those fields. Because the work is posted through handler, it can
     * be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcastText;
                    // Stream statistics are listed only for metadata other than null and the
                    // TrackMetadata.empty() instance; otherwise the dialog shows just the item
                    // title and the statistics section stays hidden.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineFeed = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line,
                        // giving the item title, two line separators, then the song title.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineFeed + lineFeed + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Each statistics line is one formatted resource string joined by the
                        // platform line separator. Status 0 reads as offline and any other value
                        // as online.
                        shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += lineFeed + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)});
                        shoutcastText += lineFeed + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)});
                        shoutcastText += lineFeed + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)});
                        shoutcastText += lineFeed + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result always opens scrolled to the top; only a restored dialog uses
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Ends the track info lookup: no task runs and no item is pending.
    void resetTrackInfo() {
        currentTask = null;
        pendingTrackItem = null;
    }

    // The views of dialog 2 are filled in onPrepareDialog, so there is nothing to refresh here.
    void updateTrackInfoViews() {
    }

    // A new result opens dialog 2 at the top.
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Repaints the shuffle button. SEQUENTIAL, and any unexpected value, set the shuffle icon in
     * activeTint. SHUFFLE only changes the tint to normalTint and keeps the icon already set. A
     * missing view is ignored, so this is harmless before the controls are inflated.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            Drawable drawable;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicatorView.setImageDrawable(drawable);
                    indicatorView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicatorView.setImageDrawable(drawable);
                    indicatorView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a mode to the activity's list, the service's list, the indicator and preferences, in
     * that order. Choosing SHUFFLE always reshuffles the activity's list. The service's list is
     * reshuffled only when there is no activity list or hasSameOrder reports a different order
     * from it.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist player = null;
        if (audioService != null) {
            player = audioService.getPlaylist();
        }
        // The service's playlist object is edited directly here, unlike repeat, which goes through
        // audioService.setRepeatMode.
        if (player != null) {
            player.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle;
                if (playlist != null) {
                    reshuffle = !player.hasSameOrder(playlist);
                } else {
                    reshuffle = true;
                }
                if (reshuffle) {
                    player.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so the mode is stored before the toast appears. The menu
        // paths pass a null msg and stay silent, while the indicator button passes a message.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF uses the plain repeat icon in activeTint, ONE_TRACK the repeat-one icon in normalTint,
     * and ALL_TRACKS the plain icon in normalTint. Without a view nothing happens.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            Drawable drawable;
            switch (repeatMode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicatorView.setImageDrawable(drawable);
                    indicatorView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicatorView.setImageDrawable(drawable);
                    indicatorView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicatorView.setImageDrawable(drawable);
                    // Two color filters are set in a row; the second call replaces the first, so
                    // ALL_TRACKS is drawn in normalTint.
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicatorView.setImageDrawable(drawable);
                    indicatorView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service through setRepeatMode, then into the activity's playlist and
     * preferences, and the indicator is redrawn. A message is toasted only when one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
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
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). Back or an outside touch goes to cancelListener instead, so callers pass
     * both in order to clear pending state on every exit.
     */
    private void showOptionsDialog(String str, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(str)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the caller says the service is
     * playing and the service holds this screen's list, so playback started from another screen
     * leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && isCurrentPlaylist()) {
            showPause = true;
        }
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
     * True only when the cache service is present, the name is non-empty and a file exists at the
     * path the service maps the name to. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI never counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Settings step of the ringtone chain, used when the app may not change system settings. It
     * stores the type and track, explains the need, and on OK opens the system write-settings
     * screen for this package with request code 50. onActivityResult continues to
     * requestRingtonePermission once canWriteSettings holds.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen for this app only, instead of
                        // the list of all apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app969775"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        };
        showOptionsDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Keeps the player's playlist in step with a newly loaded one
    private void syncPlayerPlaylist(Playlist loaded) {
        // The sync happens only with a service and a loaded list. When the service's list does not
        // match the activity's but is the same playlist as the loaded one, the loaded copy takes
        // over the service's position. For example, if the service's index 4 no longer holds the
        // playing item X and the loaded list has X at 2, the loaded index becomes 2.
        if (audioService != null && loaded != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {

                // Make sure the state constants are synced
                Playlist.checkConsistency();

                if (!sp.matches(playlist)) {
                    if (!sp.isSamePlaylist(loaded)) {
                        // A different playlist in the service is left alone: returning here skips
                        // setPlaylist below, so another screen's playback is not replaced.
                        return;
                    }
                    // The service's index is kept only if it still points at the playing item.
                    // Otherwise the item is looked up in the loaded list, first as an item and
                    // then by URI. If both lookups give -1, the index fails isValidIndex and the
                    // loaded list's index is not changed.
                    int trackIndex = sp.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(sp.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem pi = audioService.getCurrentItem();
                        if (pi != null) {
                            trackIndex = loaded.indexOf(pi);
                            if (trackIndex == -1) {
                                trackIndex = loaded.indexOf(pi.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(trackIndex)) {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }

                // Sync the current player state
                loaded.playerState = audioService.getState();
            }
            // Past the early return, the loaded object always replaces the service's list. Its
            // player state was copied only when the service already had a list.
            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty text shows nothing, so callers may pass optional messages without checking
     * them.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * A bestColor of -1 means there is no swatch color: normalTint then comes from the toolbar
     * theme's text color, or stays as it was when there is no theme. activeTint is derived from
     * normalTint afterwards, so the order matters. Every control is then recolored, the indicators
     * with activeTint and the rest with normalTint.
     */
    private void applyToolbarColors(int bestColor) {
        if (bestColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                bestColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                this.normalTint = bestColor;
            }
        } else {
            this.normalTint = bestColor;
        }

        // activeTint starts as a copy of normalTint and becomes getSecondaryTextColor's result when a
        // toolbar theme exists. Despite its name, the indicators use it to draw the off state.
        this.activeTint = this.normalTint;
        // The theme is resolved again because the first lookup runs only in the -1 branch, and
        // activeTint needs it for swatch colors too.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), this.normalTint);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.normalTint);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.normalTint);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.normalTint);
        }
    }

    /**
     * Runs its checks in order: external storage mounted, a playlist, a valid index with an item,
     * not a live stream, and for TYPE_RINGTONE a phone radio. Each failure shows a long toast and
     * stops. On success the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // getRingtoneTypeName throws for anything but the three RingtoneManager
                        // types, so type must be one of them on every path that can reach a toast.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are allowed without one.
                    if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The folder is sent with the item so the service can find the track's file.
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_ITEM", audioItem);
                    i.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Marks the index current in the activity's list and looks up the row item through the
     * adapter. With an item and a service, it hands the list to the service and sends a play
     * intent carrying the index. If the activity is not bound, it binds with that same intent, and
     * updateSeekBar then runs from onServiceConnected instead of here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // start with the selected track
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;

            // bindRequested is set before binding so onStart does not issue a second bind while
            // this one is pending.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * The expression evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException with the value in its message.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                break;
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * The text is stored in statusText even when the view is missing, so the value saved in
     * instance state stays current.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Builds a playlist description with the screen's path, AUTOMATIC source, the current modes
     * and this class as owner, and registers it as the manager's current playlist. It then sends
     * EXPAND with the four resource array ids. SAVE_AFTER_EXPANDING and the same JSON file name
     * that loadPlaylist reads are passed along. The spinner starts now and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529367.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio529367_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio529367/playlist_969775_546104_529367";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio529367_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529367_track_files);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529367_track_titles);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529367_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529367_track_types);

        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529367_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or swaps the playlist into the existing one, then restores
     * the saved scroll position. With a service and a list, it handles auto-play: the requested
     * track plays only when the service is stopped, or paused on another list, so playback of this
     * list is not interrupted. The same test guards autoPlayPending with track 0.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529367));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                // The requested track is cleared whether or not it played, so it can fire at most
                // once.
                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * REPEAT_MODE and PLAYLIST_MODE share this named file. restoreListPosition and
     * saveListPosition use getPreferences, which is a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app969775.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first, then the playlist, then the service, then OFF.
     * getSavedRepeatMode returns OFF by default rather than null whenever prefs exist, so the
     * later fallbacks apply only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when the layout manager reports -1 because no
     * row is fully visible. When there is a playlist, it also stores the player state name and
     * current track. It runs on every pause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Shared test for whether the service holds this screen's playlist. The playback receiver
     * drops every broadcast while it is false, and the controls treat the service as idle.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23, changing system settings needs a user grant that Settings.System.canWrite
     * reports. Earlier versions have no such grant, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE reports
     * none. That hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasCellular() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh action with the refresh_progress layout when the menu item exists.
     * Otherwise it records the request in startProgressWhenReady for onCreateOptionsMenu to
     * replay.
     */
    private void startRefreshAnimation() {
        boolean pendingAnimation = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pendingAnimation = false;
        }
        startProgressWhenReady = pendingAnimation;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the whole control strip in line with the service. When the service holds this list,
     * it enables seeking, sets the maximum to the duration, shows the position and total times,
     * refreshes a missing or "no track" title, and starts the 1000 ms progress loop while playing.
     * Otherwise it resets everything to 0:00 and no_track and redraws the rows. The seek bar is
     * looked up on every call, so it finds the view again after onStop nulls it.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text is set, or the text is still the no_track placeholder, so an
                    // error message shown by the receiver is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String str = "0:00";
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        str = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(str);

                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call. Only drags by the user seek, and only
                // when this list is the service's, but the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the activity's playlist with the manager and asks it to write the JSON file. It
     * runs after a load and from onStop.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529367.PlaylistManager.action.SAVE", null, this,
                Audio529367_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529367_playlist.json");
        Audio529367_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and forces the label visible, so it is never left hidden midway through a
     * cycle.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row tap: negative indexes are ignored and any other index starts that track through
     * playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the track index, which onContextItemSelected
     * decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also needs
     * a phone radio. Without a playlist or with an invalid index the menu stays empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackInfo = playlist.getItem(trackIndex);
            if (trackInfo != null) {
                menu.setHeaderTitle(trackInfo.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneAction && hasCellular()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529367_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether the parent identified by "material" can be reached from this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen. The result code is not used;
     * canWriteSettings is checked directly. With the grant now present and a ringtone request
     * pending, the chain moves on to the storage step; otherwise the pending state is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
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
     * Dispatches the control strip. Play gives the service the activity's playlist and starts at
     * its current index; pause and stop only send service actions. Previous and next go through
     * the service when it holds this list, and otherwise move the activity list's position locally
     * and redraw. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each change with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Intent i;
        int id = v.getId();

        // Play/Pause/Stop
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                // start with the current track
                i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the play intent asks for index 0.
                i.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                startService(i);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }

        // Prev/Next
        else if (id == R.id.prev) {
            // When another list is playing, pressing previous only moves the highlight in this
            // list; nothing is sent to the service.
            if (isCurrentPlaylist()) {
                i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(i);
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
        } else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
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
        }

        // Click shuffle indicator
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle always switches between
            // exactly these two.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            // Click repeat indicator
        } else if (id == R.id.indicator_repeat) {
            // One press moves to the next repeat mode and announces it, e.g. ONE_TRACK becomes
            // ALL_TRACKS with the repeating_all_songs toast.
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
                default:
                    break;
            }
        }
    }

    /**
     * Decodes the entries from onCreateContextMenu plus groups 11-19 for cache and playback
     * actions. The item id is the track index, and -1 falls through to the superclass. Groups 1-3
     * check canWriteSettings: with the grant they go to requestRingtonePermission, without it to
     * requestWriteSettingsPermission, both keyed by the same 1-3 code.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                AudioItem trackItem;
                switch (groupId) {
                    // Ringtone/sound
                    case 1:
                        if (showRingtoneAction) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;

                    case 2:
                        if (showNotificationAction) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;

                    case 3:
                        if (showAlarmAction) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;

                    // Share
                    case 4:
                        // Sharing a track sends plain text through ACTION_SEND. A missing playlist
                        // or item shows a toast and starts no activity.
                        if (showShareAction) {
                            Intent intent = null;
                            if (playlist != null) {
                                trackItem = playlist.getItem(index);
                                if (trackItem != null) {
                                    String nowPlayingText = buildNowPlayingText(trackItem);
                                    // A track that yields no text is shared as listening_to with
                                    // the app name.
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                                    }
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    // Download and play
                    case 11:
                        if (playlist != null) {
                            trackItem = playlist.getItem(index);
                            if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {

                                // Build play intent and pass it to the cache service for execution when download completes
                                int requestCode = IdGenerator.next();
                                Playlist p = playlist;
                                String itemName = trackItem.title;

                                // Besides the track index, the play intent carries the playlist
                                // id, the manager prefix, an optional title, and a PendingIntent
                                // for loading the saved playlist file. The cache service fires it
                                // when the download completes.
                                Intent i = new Intent("com.mivorio.dev546104.app969775.audio.action.PLAY", null, this, AudioService.class);
                                i.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", index);
                                i.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                                if (p != null) {
                                    i.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID", p.id);
                                }
                                i.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_MANAGER_PREFIX", Audio529367_PlaylistManager.getPrefix());
                                if (itemName != null && !itemName.isEmpty()) {
                                    i.putExtra("com.mivorio.dev546104.app969775.extra.TITLE", itemName);
                                }

                                // Intent to load the playlist from storage
                                Intent loadIntent = Audio529367_PlaylistManager.createLoadIntent(this, "Audio529367_playlist.json");
                                // The load intent is wrapped so the receiver of the play intent
                                // can send it later under this app's identity.
                                i.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent playIntent = PendingIntent.getService(this, requestCode, i, 0);
                                if (playIntent != null) {
                                    // A connected cache service takes the request directly.
                                    // Otherwise the same request goes out as a DOWNLOAD intent
                                    // with AUTOPLAY set and the play PendingIntent attached.
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(trackItem.uri, false, true, playIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", trackItem.uri);
                                        intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Download
                    case 12:
                        // Plain download uses the same cacheable and not-live checks as
                        // download-and-play, with AUTOPLAY false and no play intent.
                        if (playlist != null) {
                            trackItem = playlist.getItem(index);
                            if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.download(trackItem.uri);
                                }
                            }
                        }
                        break;

                    // Cancelling works only through a connected cache service; unlike download and
                    // delete, there is no intent fallback.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.uri);
                            }
                        }
                        break;

                    // Play audio
                    case 14:
                    // Both entries start the track the same way a row tap does.
                    case 15:
                        playTrack(index);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause (16) and stop (17) act only on the track currently playing from this
                    // list; for any other row they do nothing.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;

                    // Restarts a track from the beginning. For the current track of this list it
                    // seeks the service to 0 and zeroes the saved cache progress; for other tracks
                    // only the cache progress is zeroed. The rows redraw only when one of these
                    // happened.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean handled = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(index), 0);
                                }
                                handled = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                                handled = true;
                            }
                            if (handled) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Delete cached file
                    case 19:
                        // Deleting a cached file uses the service directly when connected, and
                        // otherwise sends a DELETE intent carrying the track URI.
                        if (playlist != null) {
                            trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", trackItem.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteCachedFile(trackItem.uri);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info
                AudioItem trackInfo = playlist.getItem(index);
                // The item is stored before showDialog(3) because onPrepareDialog reads
                // pendingTrackItem to choose and start the metadata task.
                if (trackInfo != null) {
                    pendingTrackItem = trackInfo;
                    showDialog(3);
                }
            }
            // Every group handled in this method, including those whose conditions failed, returns
            // true so the superclass never sees it.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Controls are inflated and wired before any playlist work, because refreshAdapter and
     * setTrackTitle look the views up. Instance state then restores the dialog and refresh state.
     * The launching intent's AutoPlayTrack is read only on a fresh start, so rotation does not
     * replay it. Finally the playlist is loaded through the manager, built from resources, or left
     * to a manager run already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio529367_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Passing -1 (no id) leaves the inflated layout with its own root id instead of giving
            // it a replacement.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Every key read here is written under the same name in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running at save time counts as restoring track info, which changes
            // the load age chosen below.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh start reads the intent's AutoPlayTrack, so recreation after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent. That run's
        // broadcast updates this activity when it arrives, and only the spinner is restarted for
        // an expansion.
        if (!Audio529367_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529367_track_types, R.array.Audio529367_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day. A max age of 0 is passed while track info is showing or
                // being fetched.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio529367/playlist_969775_546104_529367";
                // A list that needs no expansion is built straight from the four resource arrays,
                // with the current modes, and shown at once.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio529367_track_files,
                        R.array.Audio529367_track_titles,
                        R.array.Audio529367_track_descriptions,
                        R.array.Audio529367_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability here; after rotation the restored flags
            // are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio529367_track_types,
                        R.array.Audio529367_track_files);
            }
            if (Audio529367_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 means there is no swatch color yet, so the tints come from the toolbar theme until
        // onToolbarSwatchReady provides one.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info view, inflated once and refilled by onPrepareDialog each time it
     * is shown. Dialog 3 is an indeterminate progress dialog whose cancel stops the running
     * lookup. Because showTrackInfo calls removeDialog(3), the next showDialog(3) builds a fresh
     * progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // The listener acts only while a task exists. After showTrackInfo has
                        // cleared currentTask, cancelling does nothing.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar with its icon, or removed when disabled. Refresh stays
     * only while needRefreshAction is set, and capturing refreshMenuItem lets a spinner requested
     * earlier show now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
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
        // A refresh that began before the menu existed shows its spinner here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the running metadata task, stops the blinker and drops the service reference before
     * the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the list position first so
     * refreshAdapter can restore it after expansion. Repeat entries need a playlist. Share prefers
     * the service's now-playing text plus a link, then the activity's current item, then the app
     * name. The shuffle entries are not marked handled, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }

        // Repeat
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }

        // Share
        else if (id == R.id.share) {
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
                String str = audioService.getNowPlayingText();
                // The service's no_track placeholder is not shared as a title; only the link, if
                // any, is sent.
                if (str != null && str.length() > 0 && !str.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, str);
                }

                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.hasLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += trackItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
            }

            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(i);
            handled = true;
        }

        // Shuffle
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }

        // An unhandled item, or one whose condition failed (such as repeat without a playlist), is
        // passed to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so it survives both leaving the screen and
     * rotation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    /**
     * For dialog 2, each optional section (artist, album, year, stream statistics, description)
     * follows one rule: heading, divider and text are shown with the text when it is non-empty and
     * hidden otherwise, and an empty title shows track_has_no_title. For dialog 3, it starts the
     * lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll to saved position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; before the text is
                            // measured the ScrollView has no room to move.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use StreamMetadataTask2 unless their URI equals lastBadHtml, in which
            // case empty metadata is shown straight away. Assets are read through an
            // AssetFileDescriptor. Anything else goes to StreamMetadataTask with the URI. Each
            // task reports through a callback object built from this activity and the item.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamMetadataTask2 metadataTask = new StreamMetadataTask2(new Audio529367$16(this, item));
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoCallback tagCallbacks = new Audio529367$17(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagCallbacks);
                    currentTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Folder "music" with file "a.mp3" gives "music/a.mp3"; a null or empty
                        // folder leaves the file name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the lookup state is cleared and a
                        // runnable built from this activity and the item is posted to the main
                        // thread.
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio529367$18(this, item));
                        }
                        return;
                    }
                }
                StreamMetadataTask streamTask = new StreamMetadataTask(tagCallbacks);
                currentTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, a runnable built from this activity is posted instead of
            // starting a task.
            if (handler != null) {
                handler.post(new Audio529367$19(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown. Any
     * repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = null;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1-3 are this activity's ringtone requests, and the track comes from pendingTrackIndex
     * stored before the request. A denial, or an empty result when the prompt is interrupted, does
     * nothing. The pending state is cleared in every case, including other codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is rechecked on return. An EXPANDED manager status starts a new
     * expansion, SAVED reloads with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio529367_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view here, the only place it is captured.
     * Every other value is written as stored, and null strings are allowed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is written only while the dialog is showing, so onCreate otherwise reads the
        // default 0.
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
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent and BIND_AUTO_CREATE unless a bind exists or is
     * pending. It then registers any receiver that is not yet registered and refreshes the
     * controls. onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev546104.app969775.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.Audio529367.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529367.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529367.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers and drops cached views so onStart finds them
     * again. The spinner is stopped too, since it cannot be tracked while the receivers are gone.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio529367_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that is still pending is also unbound, and bindRequested is cleared so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A color of -1 leaves the controls' background alone. bestColor is passed on, where -1 again
     * means the toolbar theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bestColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bestColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the activity's, keeps the
     * modes now in effect, syncs the service and redraws, and is handed to the service when the
     * service had no list or the same one. A loaded list is then saved and the controls refreshed.
     * A list that could not be loaded is expanded from resources instead. Expansion and
     * ERROR_EXPANDING stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app969775.Audio529367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the player is using this activity's playlist
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the playlist is replaced, so the new list takes the
                // saved modes, or the old list's when nothing is saved.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pm = Audio529367_PlaylistManager.getCurrentPlaylist();
                if (pm != null) {
                    playlist = pm;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // Whatever the name suggests, the flag is true whenever the service had no
                    // list or the same one, not only during playback.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // Restart blinking if the player is paused
                    if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev546104.app969775.Audio529367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.mivorio.dev546104.app969775.Audio529367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Whether the player is using this activity's playlist
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pm = Audio529367_PlaylistManager.getCurrentPlaylist();
                if (pm != null) {
                    playlist = pm;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.mivorio.dev546104.app969775.Audio529367.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app969775.Audio529367.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws if the status text is not one of its names; only
                // ERROR_EXPANDING changes anything here.
                String statusString = intent.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
        }

    }

    /**
     * Applies playback broadcasts to the controls, but only while the service holds this screen's
     * list; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The check runs before any action is examined, so even error messages for another
            // list do not replace this title.
            if (!isCurrentPlaylist()) {
                return;
            }

            // Player state changed
            if ("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED".equals(action)) {

                String sPlayerState = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(sPlayerState)) {
                    // Preparing already shows pause and zeroes the bar. Playing then resyncs
                    // everything through updateSeekBar, which restarts the progress loop. Paused
                    // starts the blink. Stopped clears the bar and blanks the title unless it
                    // already reads no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // Clear the status text unless it is "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change so each track's row reflects the new
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app969775.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the player is stopped, a real title is
                // blanked instead unless no_track is already showing, matching the Stopped case
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app969775.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }

        }
    }

    // Brings the cache states of the playlist tracks up to date
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        /**
         * The task reads this activity's fields from its background thread; doInBackground
         * dereferences the field, so it must be set before execute.
         */
        Audio529367 activity;

        /**
         * Walks the tracks the cache service knows and brings each CacheItem in line with the
         * files. Locked entries are unlocked when caching is off or the file is gone; DOWNLOADED
         * entries are locked if the file exists and reset to NONE if not. With a player, QUEUED
         * entries download when queueing is on, PLAYING or STREAMING entries that are not current
         * become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. It returns
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean hadChange = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isQueueEnabled();

                if (activity.audioService != null) {

                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Current track if in the current playlist
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Outside this list, currentItem is AudioItem.empty(), and the isPlaylist
                    // checks below keep tracks of a list the player is not using from gaining play
                    // states.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String trackUri = track.uri;
                        boolean current = track.matches(currentItem);

                        if (activity.audioCacheService.hasItem(trackUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                            // For example, a locked item whose file was deleted fails
                            // isCachedFileAvailable, so it is unlocked and the redraw flag is set.
                            if (cacheItem.locked) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setLocked(trackUri, false);
                                    hadChange = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setLocked(trackUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                hadChange = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads start here only when queueing is enabled, and never
                            // for live or non-cacheable tracks.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (track.isCacheable() && !track.type.isLive()) {
                                    activity.audioCacheService.download(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylist || !current)) {
                                activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                hadChange = true;
                            }
                        }

                        // The current track's state follows the player: streaming playback gives
                        // STREAMING, local playback PLAYING, paused PAUSED. A stopped player
                        // leaves the state as the checks above set it.
                        if (isPlaylist && current) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                }
                                hadChange = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                hadChange = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only lock and download state are reconciled; play states
                    // stay as they are. isCancelled is checked before each track, so a cancel from
                    // onStop ends the loop early.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String trackUri = track.uri;
                        if (activity.audioCacheService.hasItem(trackUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                            if (cacheItem.locked) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setLocked(trackUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setLocked(trackUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                            }
                            hadChange = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return hadChange;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the task was not cancelled and
         * doInBackground reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
