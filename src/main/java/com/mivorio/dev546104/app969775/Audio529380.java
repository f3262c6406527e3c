/*
 * Lists a playlist of audio tracks and drives playback through a bound AudioService, with play,
 * pause, previous, next, shuffle and repeat controls plus a seek bar. The playlist is built
 * straight from resource arrays, or, when expandable, loaded or expanded by
 * Audio529380_PlaylistManager, which hands it back through its static shared playlist and a local
 * broadcast caught by PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers, and onStop undoes both, so service broadcasts reach the controls only between the
 * two. Shuffle and repeat modes persist in shared preferences, and context-menu actions set
 * sounds, share, show track info or drive the cache service.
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

import com.mivorio.dev546104.app969775.AudioService.PlaybackState;
import com.mivorio.dev546104.app969775.Playlist.AdvanceReason;
import com.mivorio.dev546104.app969775.Playlist.PlaylistSource;
import com.mivorio.dev546104.app969775.Playlist.RepeatMode;
import com.mivorio.dev546104.app969775.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener, so the control buttons and
 * the PlaylistAdapter rows created in refreshList all report back to onClick, onItemClick and
 * onCreateContextMenu here.
 */
public class Audio529380 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Resolved in onCreate through AppInfo.getAppNameResId only while it is still -1; both share
     * paths pass it to AppInfo.getName for their fallback text when there is nothing else to
     * share.
     */
    int appId = -1;
    /**
     * Sound type waiting on a permission round trip, 1 ringtone, 2 notification, 3 alarm, with -1
     * meaning nothing is pending. It doubles as the runtime permission request code, and every
     * path that ends a request sets it back to -1 together with pendingItemIndex.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track that should become a sound once permissions allow; set and
     * cleared in step with permissionRequestCode.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused for each later message, so that message's
     * text is swapped onto the same toast.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next, the title and both time labels, and for an active
     * shuffle or repeat indicator; applyColors sets it from an explicit color or the toolbar
     * theme.
     */
    private int normalColor = -536870913;
    /**
     * Tint for an inactive shuffle or repeat indicator; applyColors always reassigns it, first to
     * normalColor and then to the toolbar theme's secondary text color when that theme resolves.
     */
    private int accentColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation, and updatePlayerUi and the receivers compare it with the
     * no_track string to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * serviceBound is set by the connection callback and serviceBinding as soon as bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both, so each start gets one binding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three receivers are non-null only between onStart and onStop; the null checks in
     * onStart keep each from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers receivers with it and before onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Each flag gates both the context-menu entry and the handler branch for its action, so
     * turning one off removes the entry and ignores a stale selection.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private int swatchColor;
    /**
     * Flipped on every blink tick; the view is set visible when it is true and invisible when it
     * is false, then the value inverts for the next tick.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper;
     * showTrackInfo and the dialog error paths use it to defer dialog work until the current call
     * returns.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the window manager's default display when one is available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start.
     * onServiceConnected or refreshList, whichever first has both a playlist and a service,
     * consumes it and sets it back to -1 so the track starts once.
     */
    private int autoPlayTrack = -1;
    /**
     * Cancelled and cleared in onStop so its loop ends at the next item check.
     */
    private CacheSyncTask cacheSyncTask;
    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it from the
     * view while the dialog shows, and onPrepareDialog scrolls back to it after setting the
     * description.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold the track info dialog's contents. showTrackInfo fills them,
     * onSaveInstanceState saves them, and onPrepareDialog draws from them, so a recreated dialog
     * shows the same text without another fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. onContextItemSelected sets it before showDialog(3),
     * onPrepareDialog reads it to start the task, and showTrackInfo, resetTrackInfo or a cancel
     * clears it. It is saved as a parcelable so a restored activity still knows which item was
     * pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is meant to be on screen; showTrackInfo sets it, the OK
     * button and cancel clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Compared with item URIs by isNewHtml; live items whose URI equals it get empty metadata
     * instead of a fetch. Being volatile, a write from one thread is seen by later reads on any
     * other.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource playlist needs the PlaylistManager to expand it. It decides whether
     * onCreate loads from file, whether onStop saves, and whether onRestart re-syncs with the
     * manager.
     */
    private boolean playlistIsExpandable;
    /**
     * When set and no autoPlayTrack is given, onServiceConnected or refreshList plays track 0 and
     * clears it; onCreate starts it false.
     */
    private boolean autoPlayPending;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false on every onPause.
     */
    private boolean retainingInstance;
    // Adapters and list views
    protected RecyclerView recyclerView;
    /**
     * Shared with the recycler view; saveListPosition reads its first fully visible row and
     * restoreListPosition scrolls it back there.
     */
    protected LinearLayoutManager layoutManager;
    // Action bar stuff
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before refreshItem existed; onCreateOptionsMenu starts
     * it once the item is found, and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; only an expandable playlist sets it.
     */
    private boolean needRefreshAction;
    // Controls
    private SeekBar seekBar;
    /**
     * These views are found lazily by their setters, so null here only means not looked up yet or
     * cleared by onStop or playTrack.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Looked up lazily; setPlayPauseVisible always makes one of the two visible and the other
     * gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Services
    private Playlist currentPlaylist;
    /**
     * Set from the binder on connect and nulled in onDestroy, not on disconnect or unbind. Most
     * callers check it for null first or go through isPlayingCurrent, which does.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection; when it is null the download and delete actions fall back to
     * starting AudioCacheService with an intent, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Connection for AudioService, bound in onStart and in playTrack. On connect it refreshes the
     * player, restarts the blink when paused, reconciles our playlist with the service's, performs
     * any pending autoplay and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the running service, which is read out directly
            // rather than through a remote interface.
            ServiceBinder typedBinder = (ServiceBinder) binder;
            audioService = (AudioService) typedBinder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it reflects the service as it
            // stood at connection time.
            updatePlayerUi();
            // A paused service holding our playlist makes the current time blink, the same as a
            // Paused state broadcast does.
            if (audioService != null && isPlayingCurrent()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // If we have a list, send it to the audio service. However, if the audio service already
            // has a list, and it is the same list, we preserve it since it might have been shuffled.
            if (currentPlaylist != null && audioService != null) {
                // A service with no list, or an empty one, takes ours; its retry count is reset
                // and autoplay turned off so nothing starts just because a list arrived.
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // If the service already holds the same list, adopt the service's copy.
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted object so the rows show the
                        // service's order and current index.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter)adapter).setPlaylist(playlist);
                        }
                    }
                }
                // Start playback when appropriate
                if (autoPlayTrack >= 0) {
                    // playTrack reads the item from the adapter at this index, so the adapter must
                    // already hold the list; the index is cleared afterwards so the track starts
                    // only once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Show the current shuffle and repeat modes.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // later null checks still pass.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    /**
     * Connection for AudioCacheService; on connect it sets the cache's current file to
     * audio_cache.dat and passes Audio529380_cache.dat to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder typedBinder = (ServiceBinder) binder;
            // Reads the service out of the binder the same way audioConnection does.
            audioCacheService = (AudioCacheService) typedBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio529380_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    // Timers and timed updates
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Reads the position once and, while the service reports playing, reschedules itself on the
     * seek bar 1000 ms later. Once playback stops or the bar or service is gone the chain ends,
     * and updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar still gets -1, which SeekBar
                    // clamps to 0, and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar queues the runnable on the UI thread that owns
                        // the view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, subtitle)" with only the parts present, plus the URL when the
     * item is shareable, all wrapped in the listening_to string. Example: title "Song", artist
     * "A", no album, subtitle "S", shareable URL u gives "Song (A, S) u". With no title, only the
     * URL is used. With neither, or for a null item, the empty text is returned without the
     * listening_to string.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                // The item's year field is what fills the subtitle slot inside the parentheses.
                String subtitle = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                nowPlaying = title;
                if (hasArtist || hasAlbum || hasSubtitle) {
                    // Append the available details in parentheses
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", ";
                            nowPlaying += album;
                        }
                        if (hasSubtitle) {
                            nowPlaying += ", ";
                            nowPlaying += subtitle;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasSubtitle) {
                            nowPlaying += ", ";
                            nowPlaying += subtitle;
                        }
                    }
                    else if (hasSubtitle) {
                        nowPlaying += subtitle;
                    }
                    nowPlaying += ")";
                }
                // The link is appended only after a title; the untitled branch below uses the URI
                // on its own.
                if (audioItem.hasLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
                else {
                    nowPlaying = "";
                }
            }
        }
        // listening_to wraps the text into a sentence. An empty result skips it so callers can
        // test for length zero and substitute the app name.
        String message = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
        return message;
    }

    /**
     * Stores the sound type and track index, then runs setAsSound at once if
     * WRITE_EXTERNAL_STORAGE is granted, or requests it, first with a confirm dialog when Android
     * says a rationale should be shown. The type is the request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private void handleStoragePermission(int type, int pendingItemIndex) {
        permissionRequestCode = type;
        this.pendingItemIndex = pendingItemIndex;
        if (ContextCompat.checkSelfPermission(Audio529380.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio529380.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // pressed, which still holds the type stored above.
                                        ActivityCompat.requestPermissions(Audio529380.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending state so a later
                                        // onActivityResult cannot replay this request.
                                        permissionRequestCode = -1;
                                        Audio529380.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                Audio529380.this.pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(Audio529380.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permissions have already been granted, so continue processing.
            switch (type) {
                // Types outside 1 to 3 fall to the default and do nothing, though the pending
                // state below is reset all the same.
                case 1:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset to invalid so we won't try again
            permissionRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks Audio529380_PlaylistManager to load the saved Audio529380_playlist.json, passing
     * preserveMillis as the max age extra. The answer comes back as a PLAYLIST_LOADED broadcast,
     * which adopts the list, or PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long preserveMillis) {
        Intent launchIntent = new Intent("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.action.LOAD", null,
                this, Audio529380_PlaylistManager.class);
        long preserveTime = preserveMillis;
        launchIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529380_playlist.json");
        launchIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS", preserveTime);
        startService(launchIntent);
    }

    /**
     * Receives a fetched result: the pending task and item are cleared at once, and the handler
     * then removes the progress dialog, fills the track info fields and opens dialog 2. Null
     * metadata or the instance TrackMetadata.empty() returns yields only the item title, no
     * listener statistics.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata meta) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by reference, so only the very object empty() returns counts as
                    // empty here.
                    if (meta != null && meta != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (meta.getSongTitle().length() > 0) {
                            // With a song title in the metadata the dialog title becomes the item
                            // title, a blank line and the song title; for item "Radio" and song
                            // "Tune" that is Radio on the first line and Tune on the third.
                            trackInfoTitle = audioItem.title + newline + newline + meta.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines, each from its own string resource: online or offline status,
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, meta.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, meta.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, meta.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections for results shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Each new result opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /** Ends the track info lookup: no task runs and no item waits for it. */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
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
     * Uses normalColor while shuffling and accentColor otherwise. Only the SEQUENTIAL and default
     * cases reset the drawable, so SHUFFLE keeps whichever icon is already set.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        Resources r = getResources();
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: // Not active
                    shuffleIndicator.setImageDrawable(r.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE: // Active
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(r.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's, updates the indicator, stores the
     * mode under PLAYLIST_MODE and shows the toast when one is given. Our copy is shuffled first;
     * the service's list is then shuffled only if its order now differs from ours, or if we have
     * no list.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    // We only shuffle if we are playing a different list from our copy
                    if (!playlist.hasSameOrder(currentPlaylist)) {
                        playlist.shuffle();
                    }
                }
                else {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in accentColor; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, both ending in normalColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        Resources r = getResources();
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: // Not active
                    repeatIndicator.setImageDrawable(r.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK: // Repeat one
                    repeatIndicator.setImageDrawable(r.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS: // Repeat all
                    repeatIndicator.setImageDrawable(r.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(r.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service takes the mode through setRepeatMode rather than on its playlist
     * object. The mode is stored under REPEAT_MODE, so resolveRepeatMode returns it from then on.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        // Always set in audio service.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Set in our playlist if available.
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
     * listener covers the dialog being cancelled, such as by the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows pause only when the playing state is asked for and our playlist is the service's;
     * otherwise play shows. So a service playing another list still leaves the play button here.
     */
    private void setPlayPauseVisible(boolean forPlaying) {
        boolean showPlaying = forPlaying && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks whether a file
     * exists at the path the cache service gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. A null URL returns false.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Stores the pending sound request and asks for confirmation; on OK it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from the stored fields.
     */
    private void requestWriteSettings(int type, int pendingItemIndex) {
        permissionRequestCode = type;
        this.pendingItemIndex = pendingItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen for this app in
                                // particular.
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app969775"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                Audio529380.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        Audio529380.this.pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a newly loaded or expanded playlist to the service, carrying over the service's
     * current track and player state. When the service's list matches neither currentPlaylist nor
     * the same playlist as the new one, it returns early and the service keeps its list. A service
     * with no list simply receives the new one.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches((Object) currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when its item there equals the
                    // service's current item; otherwise that item is looked up in the new list,
                    // first as an item and then by its URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // untouched.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied even when the lists matched, so the new list reports the service's
                // playback state.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * A null or empty message shows nothing.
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
     * -1 means no explicit color: normalColor then comes from the toolbar theme's text color and
     * stays as it was if the theme attribute does not resolve. accentColor starts as normalColor
     * and becomes the theme's secondary text color when the theme resolves. The colors are then
     * applied to every control that exists.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // No explicit color, so take it from the toolbar theme.
                Context themeRes = ThemeUtils.obtainStyle(this, theme);
                normalColor = ThemeUtils.getTextColor(themeRes);
            }
        }
        else {
            normalColor = color;
        }
        accentColor = normalColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themeRes = ThemeUtils.obtainStyle(this, theme);
            accentColor = ThemeUtils.getSecondaryTextColor(themeRes, normalColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        // Current time
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Total time
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not live, and for a ringtone that the device has a phone; the first
     * failure shows a long toast naming the sound type. Passing all, it starts SetRingtoneService
     * with the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            // Storage is not available. Unable to write the ringtone.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
        else {
            if (currentPlaylist != null) {
                // An invalid index gives null here, and so the could-not-get-item toast rather
                // than an exception.
                AudioItem audioItem = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // We will not attempt to set live streams.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // We will not attempt to set a ringtone on a device without a phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent launchIntent = new Intent(this, SetRingtoneService.class);
                        launchIntent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_ITEM", audioItem);
                        launchIntent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        launchIntent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(launchIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Marks the index as current in our list, then, only if the adapter has an item there and the
     * service is known, gives the whole list to the service and sends its play action with the
     * index. When not bound it binds with the same intent so onServiceConnected refreshes the UI;
     * otherwise updatePlayerUi does it at once.
     */
    private void playTrack(final int position) {
        // Set current index for future reference
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        // Try to find the specified track. If we find it, play it. This is a sanity check.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter's item decides whether anything is sent; no item means only the current
        // index above changed.
        AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter)adapter).getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Set the entire list so that we can skip to prev/next
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the cached view makes the next updatePlayerUi take the service's
                // now-playing text as the title.
                trackTitleView     = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }
            }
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Turns a RingtoneManager type into its label for the error toasts. Any other type throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
     */
    private String getTypeLabel(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view is missing, so the title survives to be saved and
     * compared later.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Builds an empty automatic playlist with the current shuffle and repeat modes, hands it to
     * Audio529380_PlaylistManager through the static shared slot, and asks the manager to fill it
     * from the four track resource arrays and save it afterwards. PLAYLIST_EXPANDED, or an ERROR
     * broadcast with status ERROR_EXPANDING, stops the animation started here.
     */
    private void expandPlaylist() {
        Intent launchIntent = new Intent("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio529380_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio529380/playlist_969775_546104_529380";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist playlist = builder.build();
        // The intent carries only resource ids, a flag and the file name; the playlist object
        // itself travels through this static slot.
        Audio529380_PlaylistManager.setSharedPlaylist(playlist);
        launchIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio529380_track_files);
        launchIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio529380_track_titles);
        launchIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio529380_track_descriptions);
        launchIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio529380_track_types);
        launchIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529380_playlist.json");
        launchIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(launchIntent);
        // Show appropriate feedback to user
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in currentPlaylist, restores the
     * saved scroll position, then settles any pending autoplay. Autoplay starts only when the
     * service is stopped, or paused on another playlist, and the pending request is cleared either
     * way; with the service paused on this same list, for example, nothing plays and autoPlayTrack
     * still returns to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_audio529380);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Playlist is new and we specified which track to play
                boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file, unlike the per-activity getPreferences file that holds the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app969775.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist and service fallbacks apply only when savedRepeatMode returns null, which
     * happens only for null preferences, since a missing key already yields OFF.
     */
    private RepeatMode resolveRepeatMode() {
        RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * As with repeat, a missing key yields SEQUENTIAL, so the fallbacks apply only to null
     * preferences.
     */
    private ShuffleMode resolveShuffleMode() {
        ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored text is an enum name written by setRepeatMode, and valueOf turns it back into the
     * mode.
     */
    private RepeatMode savedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, written by setShuffleMode from the enum name, with SEQUENTIAL as the
     * default.
     */
    private ShuffleMode savedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored under listIndex in this activity's own preferences, or to row 0
     * when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is, together with the playlist's
     * player state and current index, in this activity's own preferences. Called on every pause
     * and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as ours, whether it is playing, paused or
     * stopped; most UI updates and all service broadcasts are gated on it.
     */
    private boolean isPlayingCurrent() {
        boolean isPlaying = false;
        // If our playlist is the one playing in the service, then obviously we are playing
        if (audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
            isPlaying = true;
        }
        return isPlaying;
    }

    /**
     * Before API 23 there is no runtime check and the result is true; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and fails this check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Puts the refresh_progress layout into the refresh item, or, before the menu exists, records
     * the request so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean waitForReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        else {
            waitForReady = true;
        }
        this.startProgressWhenActionReady = waitForReady;
    }

    /**
     * Restores the plain refresh item and drops any deferred request, so a menu created later does
     * not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Looks up the seek bar on every call and does nothing without it. When our playlist is the
     * service's it enables seeking, sets the maximum to the duration, fills position and times,
     * keeps the progress poll going while playing and shows play or pause. Otherwise it resets the
     * controls to the no_track state, stops the blink and redraws the rows.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached or
                    // no real title is shown, so a title set by an error broadcast is kept;
                    // playTrack clears the cached view to force this after starting a track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only drags by the user seek,
                // and only while our list is the service's, though the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts currentPlaylist in the manager's static shared slot and asks it to write
     * Audio529380_playlist.json; the PLAYLIST_SAVED broadcast that follows is ignored here.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.action.SAVE", null, this,
                Audio529380_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529380_playlist.json");
        Audio529380_PlaylistManager.setSharedPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Acts only once currentTimeView has been looked up, then stops the timer and forces the time
     * visible.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Listeners

    @Override
    public void onClick(View v) {
        // Play gives our whole list to the service and starts at our current index, or 0 without a
        // list. Previous and next go through the service only when it holds our list, and
        // otherwise just move our own index and redraw. Shuffle toggles, and repeat cycles OFF,
        // ONE_TRACK, ALL_TRACKS, back to OFF, each from the resolved current mode.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The list is handed over before the play intent, so the index sent below
                    // refers to this list.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int initialTrackIndex = (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", initialTrackIndex);
                    playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    // Event
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // isPlayingCurrent is true only with a service present, so audioService is
                // non-null inside this branch.
                if (isPlayingCurrent()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (currentPlaylist != null) {
                    // If it's not the current playlist, just move from the current spot.
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (currentPlaylist != null) {
                    // If it's not the current playlist, just move from the current spot.
                    currentPlaylist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = resolveShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id the action that
        // onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        Playlist playlist = currentPlaylist;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row's item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu) {
                // Devices without a phone get no option to set a ringtone.
                if (hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // getItemId holds the row index from onCreateContextMenu and getGroupId selects the
        // action; an id of -1 or an unknown group goes to the superclass.
        boolean handled = false;
        int contextMenuIndex = item.getItemId();
        if (contextMenuIndex != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 6:
                    // Track info
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(contextMenuIndex);
                        if (audioItem != null) {
                            // The item must be stored before showDialog(3), since onPrepareDialog
                            // reads it to start the metadata fetch.
                            this.gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Ringtone
                    if (showRingtoneMenu) {
                        // Write-settings access is checked first; when the system screen returns,
                        // onActivityResult continues into the storage check with the same type and
                        // index.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, contextMenuIndex);
                        }
                        else {
                            requestWriteSettings(1, contextMenuIndex);
                        }
                    }
                    break;
                case 2:
                    // Notification
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, contextMenuIndex);
                        }
                        else {
                            requestWriteSettings(2, contextMenuIndex);
                        }
                    }
                    break;
                case 3:
                    // Alarm
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, contextMenuIndex);
                        }
                        else {
                            requestWriteSettings(3, contextMenuIndex);
                        }
                    }
                    break;
                case 4: {
                    if (showShareMenu) {
                        Intent sendIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(contextMenuIndex);
                            if (audioItem != null) {
                                String nowPlaying;
                                nowPlaying = nowPlayingText(audioItem);
                                // An item with neither title nor URI shares listening to the app
                                // name instead.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // Error handling above will display message, and we will not try to share.
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Download and play builds a play intent for AudioService with the index, playlist
                // id, manager prefix, title and a pending intent that reloads the playlist file,
                // wraps it as a PendingIntent, and hands that to the cache service as the action
                // to fire. Without a bound cache service the same request goes out as a DOWNLOAD
                // intent with autoplay set.
                case 11: {
                    // Download and play
                    AudioItem audioItem = (currentPlaylist != null) ? currentPlaylist.getItem(contextMenuIndex) : null;
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so it
                            // is not matched to an earlier one whose intent differs only in
                            // extras.
                            int next = IdGenerator.next();
                            Intent playIntent = null;
                            playIntent = new Intent("com.mivorio.dev546104.app969775.audio.action.PLAY", null, Audio529380.this, AudioService.class);
                            int initialTrackIndex = contextMenuIndex;
                            playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", initialTrackIndex);
                            playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_MANAGER_PREFIX", Audio529380_PlaylistManager.getActionPrefix());
                            // Playlist title, used primarily for streams
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TITLE", title);
                            }
                            // Lets the service reload the playlist from file when needed
                            Intent loadIntent = Audio529380_PlaylistManager.createLoadIntent(this, "Audio529380_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent,
                                    0);
                            playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, next,
                                    playIntent,
                                    0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                // Event
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download
                    AudioItem audioItem = (currentPlaylist != null) ? currentPlaylist.getItem(contextMenuIndex) : null;
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel download
                    AudioItem audioItem = (currentPlaylist != null && audioCacheService != null) ? currentPlaylist.getItem(contextMenuIndex) : null;
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }
                // Both groups play the row through playTrack, exactly as a tap on it does.
                case 14:
                case 15: {
                    // Play
                    playTrack(contextMenuIndex);
                    // Event
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause, only when playing the current list
                    boolean isCurrentPlaylist = (audioService != null
                            && currentPlaylist != null
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(contextMenuIndex));
                    // Acts only when the row is the current index of our list in the service, so
                    // choosing it on any other row does nothing.
                    if (audioService != null && isCurrentPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    // Stop, only when playing the current list
                    boolean isCurrentPlaylist = (audioService != null
                            && currentPlaylist != null
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(contextMenuIndex));
                    if (audioService != null && isCurrentPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Reset rewinds to 0 when the row is the current track of our list in the service,
                // and zeroes the cached progress for the row's URI whenever the cache service is
                // bound. Rows redraw only when one of those happened.
                case 18: {
                    // Reset
                    boolean stopped = false;
                    if (audioService != null && currentPlaylist != null) {
                        boolean isCurrentPlaylist = (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(contextMenuIndex));
                        if (isCurrentPlaylist) {
                            stopped = true;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getItemUri(contextMenuIndex), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            stopped = true;
                            audioCacheService.setProgress(currentPlaylist.getItemUri(contextMenuIndex), 0);
                        }
                        if (stopped) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete
                    AudioItem audioItem = (currentPlaylist != null) ? currentPlaylist.getItem(contextMenuIndex) : null;
                    if (audioItem != null) {
                        // Without a bound cache service the delete is sent to AudioCacheService as
                        // an intent instead.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529380_activity_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the write-settings screen opened by requestWriteSettings. canWriteSettings
        // decides, not resultCode; if access is now granted the pending sound request goes on to
        // the storage check, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(permissionRequestCode, pendingItemIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls, builds or requests the playlist and applies default colors; binding
        // and receiver registration wait for onStart.
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio529380_activity_title);
        // Music Controls (optional layout)
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is optional; once inflated, its controls are found by id below like the rest.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout instead of one set on
            // the stub.
            viewStub.setInflatedId(ViewStub.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }
        // Local flag, separate from the field of the same name, recording whether a saved fetch
        // was restored; it helps choose the max age passed to loadPlaylist below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html must stay the same as the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                gettingTrackInfo = true;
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
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreating the activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading, no new request is sent and its broadcast delivers
        // the list; a running expansion gets its refresh animation back.
        if (Audio529380_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // Computed only on a fresh start; after recreation the values restored from the
                // bundle are kept.
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio529380_track_types, R.array.Audio529380_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio529380_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio529380_track_types, R.array.Audio529380_track_files);
            if (playlistIsExpandable) {
                // We don't offer refresh if it is not expandable.
                needRefreshAction = true;
                // Max age drops to 0 when a track info dialog is showing or a fetch for one was
                // restored.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0;
                loadPlaylist(maxAge);
            }
            else {
                // Build the playlist from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio529380/playlist_969775_546104_529380";
                builder = builder.fromResources(this, R.array.Audio529380_track_files,
                        R.array.Audio529380_track_titles,
                        R.array.Audio529380_track_descriptions,
                        R.array.Audio529380_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                // A list built from resources is ready at once, so refreshList runs here rather
                // than waiting for a broadcast.
                currentPlaylist = builder.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // At this point, we DON'T have toolbar color applied, so we go with our default.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown during a fetch; cancelling it cancels the
        // task and removes the dialog so the next showDialog(3) builds a fresh one. Dialog 2 is
        // the track info, whose inflated view is kept for onPrepareDialog and onSaveInstanceState.
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            case 3: {
                ProgressDialog pd;
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The task is cancelled with interruption before the pending item is
                        // cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "Ok"
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps share as an always-visible action or removes it, keeps or removes refresh
        // according to needRefreshAction, and starts a deferred refresh animation now that
        // refreshItem exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch, stops the blink and drops the service reference before the
        // superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so after setShuffleMode they also reach the
        // superclass; repeat items count as handled only with a playlist. Share takes the
        // service's now-playing text and link, else our selected item, else the app name.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                // Event
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem serviceAudioItem = audioService.getCurrentItem();
                    if (serviceAudioItem != null && serviceAudioItem.hasLink()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += serviceAudioItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // Service is not playing. Use selected item instead.
                    nowPlaying = nowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getName(Audio529380.this, appId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                // Returns directly, so share never reaches the superclass.
                return true;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        // The scroll position is saved each time the activity leaves the foreground.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 fills the title and the artist, album, year, shoutcast and description
        // sections, hiding each empty one along with its heading and divider. Dialog 3 starts the
        // fetch for gettingTrackInfo: a stream task for live items, an asset task for packaged
        // files, and a URL task otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Artist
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
                }
                else {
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
                // Album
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
                }
                else {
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
                // Year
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
                }
                else {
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
                // Shoutcast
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
                }
                else {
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
                // Description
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
                            // The scroll is posted so it runs after the new description text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
                break;
            case 3:
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // A live stream whose URL equals lastBadHtml is not fetched. Empty
                        // metadata is shown at once instead.
                        if (isNewHtml(audioItem.uri)) {
                            this.gettingTrackInfo = audioItem;
                            StreamMetadataTask2.DownloadListener2 listener = new Audio529380$16(this, audioItem);
                            StreamMetadataTask2 task = new StreamMetadataTask2(listener);
                            this.trackInfoTask = task;
                            String[] params = new String[]{audioItem.uri};
                            task.execute(params);
                        }
                        else {
                            TrackMetadata meta = TrackMetadata.empty();
                            showTrackInfo(audioItem, meta);
                        }
                    }
                    else {
                        this.gettingTrackInfo = audioItem;
                        TrackInfoCallback listener = new Audio529380$17(this, audioItem);
                        // Packaged files are opened as an AssetFileDescriptor and read by
                        // AssetMetadataTask.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
                            this.trackInfoTask = metadataTask;
                            try {
                                String filename = audioItem.uri;

                                // if playlist has a folder, get files from that folder
                                if (currentPlaylist != null && currentPlaylist.folder != null
                                        && !"".equals(currentPlaylist.folder)) {
                                    // A playlist folder prefixes the name; folder "music" and URI
                                    // "a.mp3" open "music/a.mp3".
                                    filename = currentPlaylist.folder + "/" + filename;
                                }

                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leads to the catch below.
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                metadataTask.execute(fd);
                            }
                            catch (IOException e) {
                                // On a failed asset open, the pending task and item are cleared
                                // and the track's title and description are shown.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio529380$18(this, audioItem));
                                }
                            }
                        }
                        else {
                            // Fetch the metadata from the URL
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            this.trackInfoTask = task;
                            String[] params = new String[]{audioItem.uri};
                            task.execute(params);
                        }
                    }
                }
                else {
                    // With no pending item, for example after a restore that saved none, the
                    // progress dialog is removed through the handler, after onPrepareDialog has
                    // returned, and a toast says the track info could not be got.
                    if (handler != null) {
                        handler.post(new Audio529380$19(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the resolved shuffle and repeat modes, so each
        // time the menu opens it shows the stored preferences.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(resolveShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (resolveRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from handleStoragePermission; a grant runs
        // setAsSound with the stored index, a denial does nothing. The pending state is reset
        // afterwards in every case, unknown codes included.
        switch (requestCode) {
            case 1: // Ringtone
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Reset to invalid so we won't try again
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, re-syncs with the manager's last status: EXPANDED starts a
        // new expansion and SAVED a reload; any other status does nothing.
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio529380_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long preserveMillis = 86400000L;
                loadPlaylist(preserveMillis);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track info state so onCreate can restore the dialog contents and the pending
        // item, plus the refresh flags and the shown title.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The offset is read from the live view only while the dialog shows; otherwise the
                // key is not written and onCreate falls back to 0.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the service unless already bound or binding, registers the three local receivers,
        // then refreshes the player UI; onStop reverses each of these steps.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // bindService does not call the service's onStartCommand, so this action reaches the
            // service only through the intent handed to its onBind.
            Intent startIntent = new Intent("com.mivorio.dev546104.app969775.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.ERROR");
            // An intent with no categories still matches a filter that lists DEFAULT, so
            // broadcasts sent without categories are received.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Ringtone messages
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Playlist messages
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // If audioService is still null here this shows the no_track state, and onServiceConnected
        // refreshes it once bound.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache sync, unbinds, unregisters the receivers and clears cached views.
        super.onStop();
        if (playlistIsExpandable) {
            if (!Audio529380_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding when bound or still binding. Both flags are reset so that onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so setTrackTitle and updatePlayerUi look the views up again after the next
        // start.
        trackTitleView     = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int alternateColor) {
        // -1 means no swatch, so the controls keep their background, but colors are still
        // reapplied from alternateColor, where -1 again means take them from the toolbar theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(alternateColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR from the
         * service to the controls; TRACK_CHANGED is accepted and changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                // Ignore messages unless our own playlist is the one playing.
                return;
            }
            if ("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the state extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                    // Preparing shows the pause button, the service's now-playing text and a
                    // zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    // Paused starts the blink; Preparing, Playing and Stopped stop it.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlink();
                        // After a stop the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev546104.app969775.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the field. A missing or empty text becomes no_track; with the
                // service stopped and a real title shown, the new text is replaced by an empty
                // title.
                String statusText = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        // Once playback has stopped, clear the old title.
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (Audio529380.this.statusText != null && !Audio529380.this.statusText.equals(getString(R.string.no_track))) {
                                statusText = "";
                            }
                        }
                    }
                }
                setTrackTitle(statusText);
            }
            else if ("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev546104.app969775.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED adopt the shared playlist with the stored modes, NOT_LOADED
            // starts an expansion, and an ERROR with status ERROR_EXPANDING stops the refresh
            // animation.
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service has no list
                // or has our old one, and then the service is switched to the new list below;
                // false leaves a different list playing.
                boolean isSameAsOursBeforeLoad = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist playlist = Audio529380_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    // The loaded list is written straight back to file.
                    savePlaylistToFile();
                    // If we're playing a different list, leave that one untouched. If we're playing
                    // our old list, we will change it to the new list.
                    if (isSameAsOursBeforeLoad) {
                        // The flag is false without a service, so audioService is non-null here.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    // A paused service holding our list makes the time blink again, as on connect.
                    if (audioService != null && isPlayingCurrent()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAsOursBeforeExpand = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist playlist = Audio529380_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (isSameAsOursBeforeExpand) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing
            }
            else if ("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus p = PlaylistStatus.valueOf(status);
                    switch (p) {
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

    // Tasks

    final class CacheSyncTask extends AsyncTask {

        Audio529380 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks every playlist item on the background thread and reconciles its cache record.
            // A locked item is unlocked unless caching is on and its file exists; an unlocked
            // DOWNLOADED item is locked when both hold, else reset to NONE. With the service known
            // it also downloads QUEUED items, stops stale PLAYING or STREAMING records and marks
            // our current track PLAYING, STREAMING or PAUSED. Returns whether any record changed.
            boolean changed = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When our list is not the service's, AudioItem.empty() stands in as the
                    // current item.
                    AudioItem audioItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.currentPlaylist.size();
                    for (int i = 0; i < n; ++i) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // walk at the next item.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(audioItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.locked) {
                                    // Unlock unless caching is enabled and the cached file still exists
                                    boolean lock = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (!lock) {
                                        activity.audioCacheService.setLocked(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean lock = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                        if (lock) {
                                            activity.audioCacheService.setLocked(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Stop items that are not the current track of the current playlist
                                    if (!isPlaying || !isCurrent) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Runs even when the URL had no cache record.
                            if (isPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // Streaming
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        // Playing
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Audio service not bound; only the lock state is synced.
                    int n = activity.currentPlaylist.size();
                    for (int i = 0; i < n; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.locked) {
                                    // Unlock unless caching is enabled and the cached file still exists
                                    boolean lock = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (!lock) {
                                        activity.audioCacheService.setLocked(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean lock = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                        if (lock) {
                                            activity.audioCacheService.setLocked(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list alone; otherwise rows redraw only when the
            // background walk changed a record.
            if (!this.isCancelled()) {
                // A null result counts as no change.
                boolean changed = (result != null) ? (Boolean)result : false;
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter;
                        adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
