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
 * The activity is the click listener for the player buttons and both listeners of the
 * PlaylistAdapter, so row taps and row context menus come back to onItemClick and
 * onCreateContextMenu here.
 */
public class Audio529423 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key must be identical on both
     * sides or the restored value falls back to null, false or 0.
     */
    private static final String STR_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STR_ARTIST = "TrackInfoArtist";
    private static final String STR_ALBUM = "TrackInfoAlbum";
    private static final String STR_YEAR = "TrackInfoYear";
    private static final String STR_TITLE = "TrackInfoTitle";
    private static final String STR_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STR_DESCRIPTION = "TrackInfoDescription";
    private static final String STR_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STR_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STR_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STR_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STR_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STR_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STR_STATUS_TEXT = "StatusText";
    /**
     * Ids for showDialog: onCreateDialog builds each dialog once, and onPrepareDialog refills it
     * or starts its work on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for every new result.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. showTrackInfo fills these, onPrepareDialog copies them
     * into the views, and onSaveInstanceState carries them across recreation so a reopened dialog
     * shows the same data.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    /**
     * Compared against a track path in isNewTrackPath and round-tripped through the saved state
     * bundle; being volatile, every read sees the latest write from any thread.
     */
    volatile String lastBadHtml;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoShoutcast;
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before
     * showDialog(DIALOG_GET_TRACK_INFO), and onPrepareDialog starts the fetch for it;
     * showTrackInfo, the dialog's cancel and onDestroy clear it. Saved as a parcelable so a
     * recreated activity fetches again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, if any; the progress dialog's cancel listener and onDestroy cancel it
     * with interruption.
     */
    TrackInfoTask trackInfoTask;
    private boolean retainingInstance;
    /**
     * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
     * then. Saved and restored so a recreation during loading keeps the item.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable: chooses between loading through the playlist manager and
     * building from resources in onCreate, and gates the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that the refresh spinner was requested before the menu existed;
     * onCreateOptionsMenu calls showRefreshButton again once refreshItem is known, which clears
     * the flag.
     */
    private boolean progressWhenReady;
    /**
     * Auto-play requests waiting for both a playlist and the service. autoPlayTrack holds a track
     * index or -1 for none and takes precedence; autoPlayPending means start from index 0.
     * Whichever of the service connection and refreshAdapter sees both first consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Refresh menu item, or null before the menu exists or after the item was removed;
     * showRefreshButton and hideRefreshButton check it before swapping its action view.
     */
    private MenuItem refreshItem;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it. Besides
     * restoring the dialog, it makes onCreate load the playlist with an age limit of 0 instead of
     * one day.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It is replaced by the service's own instance when both describe
     * the same playlist, so index and state changes made by the service appear here without
     * copying.
     */
    private Playlist playlist;
    private CacheLoader cacheItemHolder;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask syncTask;
    private View trackInfoView;
    private String statusText;
    /**
     * Created and registered in onStart, unregistered and set to null in onStop; the null checks
     * in onStart keep a receiver from being registered twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * View references filled by lazy lookups; onStop clears seekBar and titleView so the next
     * start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet set; onCreate replaces it with AppInfo.getAppNameResId, and the value is
     * passed to AppInfo.getName when building the fallback share text.
     */
    int accentColor = -1;
    /**
     * Default tints until applyThemeColor replaces them; normalTint colours the main controls and
     * selectedTint the shuffle and repeat indicators in their off state.
     */
    private int normalTint = -536870913;
    private int selectedTint = -536870913;
    private int toolbarColor;
    /**
     * Request code and track index carried across the permission dialogs, the system
     * write-settings screen and the runtime permission callback; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionGroup = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Kept apart from the values 1 to 3 so onActivityResult can recognise the return from the
     * write-settings screen; 1 to 3 serve both as internal action codes and as runtime permission
     * request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * One static helper shared by all instances, used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
    /**
     * bindRequested is set as soon as bindService is called, before the connection arrives; onStop
     * unbinds when either flag is set, so a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound = false;
    private boolean bindRequested = false;
    /**
     * Preference keys written by saveListPosition next to the list index.
     */
    private static final String STR_PLAYER_STATE = "playerState";
    private static final String STR_CURRENT_TRACK = "currentTrack";
    /**
     * Feature switches for the context menu and the share action; shareAsAction shows share
     * permanently in the action bar, otherwise the item is removed from the menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private static boolean enabled = true;
    /**
     * Binding callback for AudioService. On connect it reconciles the activity's and the service's
     * playlists, refreshes the player bar and runs any auto-play request that was waiting for the
     * service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // The player bar is refreshed before the paused check below, because refreshPlaybackUi
            // re-enables the controls and the blinker is stopped only afterwards.
            refreshPlaybackUi();
            if (audioService != null) {
                if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.stop();
                    }
                }
            }
            Playlist servicePlaylist;
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist receives this one without auto-play; when
                // both describe the same playlist the service's instance is adopted here and in
                // the adapter, so both sides share one index. A different playlist in the service
                // is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A specific track wins over a plain pending start. For example autoPlayTrack 4
                // plays index 4 and clears both requests; with autoPlayTrack -1 and
                // autoPlayPending true, index 0 is played.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Redrawn here because getShuffleMode and getRepeatMode can fall back to the service's
            // values, which only now are reachable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };

    /**
     * Binding callback for AudioCacheService; it is bound only by code outside this file, and
     * CacheSyncTask and the cache context actions use the result.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            // The current file is set before the merge call, so both calls act on the service in
            // that order.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio529423_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;

            cacheItemHolder = null;
        }

    };

    /**
     * Toggles the current time view on each tick: a visible view turns invisible and back,
     * flipping blinkVisible every time. hideCurrentTimeBlink stops it and forces the view visible.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    /**
     * Polls the service once a second. A position of -1 means no position and is shown as 0:00. It
     * reposts itself only while the service is playing, and it stops for good once seekBar is
     * null, which onStop ensures.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if(seekBar != null) {
                    int newPosition = audioService.getPosition();
                    if (newPosition == -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Analytics hooks from MivorioActivity: the title comes from the string resource and the type
     * is the fixed label Audio.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // get activity title from res
        return getString(R.string.Audio529423_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the share text for an item. With a title, available album, artist and year are
     * appended in brackets in that order, for example title Song, album Live, artist Band and no
     * year give "Song (Live, Band)"; a link item then gets a space and its uri. The result is
     * wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String ret = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the present fields are joined with ", ", so artist Band and year 1999
                // without an album give "Song (Band, 1999)", and a title alone stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    ret = trackTitle + " (";
                    if (hasAlbum) {
                        ret += album;
                        if (hasArtist) {
                            ret += ", " + artist;
                        }
                        if (hasYear) {
                            ret += ", " + year;
                        }
                    } else if (hasArtist) {
                        ret += artist;
                        if (hasYear) {
                            ret += ", " + year;
                        }
                    } else if (hasYear) {
                        ret += year;
                    }
                    ret += ")";
                } else {
                    ret = trackTitle;
                }
                if (item.hasLink()) {
                    if (ret.length() > 0) {
                        ret += " ";
                    }
                    ret += item.uri;
                }
            } else {
                // Without a title only the URL is used, whether or not the item counts as a link.
                // A null item gives an empty string. Only a non-empty result is wrapped in the
                // listening_to string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    ret = item.uri;
                }
            }
        }
        // An empty result is returned unwrapped so callers can detect it and substitute the
        // app-name text.
        if (ret.length() == 0) {
            return ret;
        }
        return getString(R.string.listening_to, ret);
    }

    /**
     * Receives playback broadcasts from AudioService and mirrors them into the player bar and the
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service holds another playlist, so playback
            // started elsewhere does not change this screen.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold an exact PlaybackState name; a missing or
                // unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button shows, and progress and time restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideCurrentTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // refreshPlaybackUi re-reads duration and position and restarts the
                    // once-a-second progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        hideCurrentTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                        break;
                    // Stopping clears the title, except when it already shows the no_track text,
                    // which stays.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideCurrentTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the whole list is redrawn so row indicators follow the
                // new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app969775.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.NOW_PLAYING_TEXT");
                // A null or empty now-playing text is replaced by the no_track string.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // While stopped, keep the title cleared unless it shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app969775.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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
            if ("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from Audio529423_PlaylistManager: loaded or expanded playlists replace the
     * current one, a failed load triggers an expansion, and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: afterwards the comparison would run
                // against the new object. True when the service has no playlist or holds this same
                // playlist.
                boolean restartAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Current modes are read first and written onto the new playlist, so a loaded
                // playlist keeps the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result leaves the current playlist and the whole UI unchanged.
                Playlist newPlaylist = Audio529423_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synced with the service before refreshAdapter so the list shows the
                    // service's current track in the new playlist.
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is written back at once; the expanded branch below skips
                    // this because the expand request already asks the manager to save afterwards.
                    savePlaylistToDisk();

                    if (restartAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist the tracks are rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, without the save and without the
                // paused-state check.
                boolean restartAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio529423_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (restartAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner ends here even when the manager returned no playlist.
                hideRefreshButton();
            } else if ("com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold an exact PlaylistStatus name; only ERROR_EXPANDING
                // has an effect, stopping the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for each playlist track with the cache settings and
     * the player's state on a background thread, returning a Boolean that is true when any entry
     * was changed, so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio529423 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean ret = false;

            if (playlist != null && activity.cacheService != null) {
                boolean autoCacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();

                // With the player service available the full reconciliation runs; without it only
                // the lock and downloaded states are checked, in the else branch further down.
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, an empty item stands in as
                        // current so no track matches and every playing or streaming entry is
                        // stopped below.
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass, so the cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                // A locked entry stays locked only while auto-caching is on and
                                // its file still exists; otherwise it is unlocked.
                                if (cacheItem.locked) {
                                    if (!(autoCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setLocked(path, false);
                                        ret = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setLocked(path, true);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    ret = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads start only when queueing is enabled and the
                                // item is cacheable and not live; entries still marked playing or
                                // streaming that are not the current track become STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Start this download
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    ret = true;
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    ret = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    ret = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service no item counts as current: locked entries with a
                    // file and auto-caching are skipped, and only downloaded entries are relocked
                    // or reset.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.locked) {
                                    if (autoCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setLocked(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setLocked(path, true);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                ret = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never touches the list; the result is always a Boolean because
            // doInBackground returns a boxed boolean.
            if (!isCancelled()) {
                if ((Boolean) result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * False for a null or empty name or when the cache service is not bound; otherwise the name is
     * turned into a path by the service and the file's existence is checked.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * A background colour of -1 means none, leaving the music controls with their layout colour;
     * the regular colour always goes through applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int regColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(regColor);
    }

    /**
     * With -1 the text colour of the toolbar theme is used, or the current normalTint when the
     * theme attribute is missing; any other value is taken as is.
     */
    private void applyThemeColor(int regColor) {
        if (regColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                normalTint = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
            }
        } else {
            normalTint = regColor;
        }

        // selectedTint starts equal to normalTint and becomes the theme's secondary text colour
        // when the toolbar theme resolves, with normalTint passed as fallback.
        selectedTint = normalTint;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            selectedTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeResId), normalTint);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(normalTint);
        }

        titleTextView = (TextView) findViewById(R.id.time_current);
        if (titleTextView != null) {
            titleTextView.setTextColor(normalTint);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in selectedTint; updateShuffleIndicator and
        // updateRepeatIndicator then set the tint that matches the mode.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        titleTextView = (TextView) findViewById(R.id.time_total);
        if (titleTextView != null) {
            titleTextView.setTextColor(normalTint);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in selectedTint, SHUFFLE keeps the current icon in
     * normalTint, and any other value falls back to the sequential look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = selectedTint;
                    break;
                case SHUFFLE:
                    tint = normalTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, redraws the indicator,
     * stores the mode under PLAYLIST_MODE and shows the message if one is given; the options menu
     * passes null, so only indicator taps show a toast.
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
        // The service's playlist is shuffled only when no local playlist exists or its order
        // differs from the local one, which covers the case where both are the same object.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Avoid shuffling the same playlist twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, and the stored name is what getShuffleMode reads on every
        // later call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in selectedTint, ONE_TRACK the repeat-one icon in normalTint,
     * ALL_TRACKS the repeat icon in normalTint; any other value falls back to the off look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int tint;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = selectedTint;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = normalTint;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = normalTint;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service learns the mode first, then the local playlist, the indicator and the
     * REPEAT_MODE preference; a toast appears only for a non-empty message.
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
     * Builds the options menu from the audio_list_options_menu resource, then shows or removes the
     * share and refresh items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist is expandable; its reference is stored
        // for the spinner, and a spinner requested before the menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu; items that leave handled false are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            // Menu choices pass no message, so unlike the indicator taps they change the mode
            // silently.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices are accepted only once a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The list position is saved first so restoreListPosition can scroll back to it when
            // the expanded playlist reaches refreshAdapter.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text comes from the service's now-playing text when it has a track, otherwise
            // from the local playlist's current item through describeItem, and finally from the
            // app name.
            case R.id.share:
                String text = "";

                // The no_track text is not shared; for example, now-playing text Song with a link
                // item gives listening_to with Song, a space and the item's uri.
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if(currentItem != null && currentItem.hasLink()) {
                        if (text.length() > 0) {
                            text = text + ' ';
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    String array = describeItem(currentItem);
                    text = array;
                }
                if(text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // Stopping goes through a start intent with the service's stop action rather than a
            // direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Checks the radio items matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem possibleShuffleItem = menu.findItem(R.id.shuffle_mode);
        if (possibleShuffleItem != null) {
            Menu subMenu = possibleShuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int selectedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        possibleShuffleItem = menu.findItem(R.id.repeat_mode);
        if (possibleShuffleItem != null) {
            Menu subMenu = possibleShuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the age limit in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.action.LOAD", null, this, Audio529423_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529423_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Starts rebuilding the playlist from the resource arrays in the manager service and shows the
     * spinner; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio529423_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio529423/playlist_969775_546104_529423";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The empty playlist with path, source, modes and owner is handed to the manager before
        // the intent is sent, so it is in place when the EXPAND request arrives.
        Audio529423_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids of the four parallel arrays: files, titles, descriptions and track types.
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529423_track_files);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529423_track_titles);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529423_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529423_track_types);

        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529423_playlist.json");
        // The manager saves after expanding, which is why the expanded branch of the receiver does
        // not save.
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshButton();
    }

    @Override
    protected void setContentView() {
        // get view from res
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the player controls, wires the buttons and list, restores saved state and picks how
     * the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio529423_activity_title);

        // setInflatedId(NO_ID) keeps the id the inflated layout's root already has; a null inflate
        // result hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are cached here; updatePlayPauseButtons looks them up again if they are still
        // null.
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

        ImageButton someButton = (ImageButton) findViewById(R.id.prev);
        if (someButton != null) {
            someButton.setOnClickListener(this);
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

        // setHasFixedSize tells RecyclerView that item changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }


        autoPlayPending = false;
        boolean restoringTrackInfo;
        // Restores the dialog fields and flags; a saved pending item counts as an open info
        // request even when the dialog itself was not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STR_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STR_LAST_BAD_7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STR_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STR_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STR_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STR_ARTIST);
            trackInfoYear = savedInstanceState.getString(STR_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STR_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STR_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STR_TRACK_INFO_SCROLL_Y, 0);

            // The saved title text is shown again right away, before any service broadcast
            // arrives.
            statusText = savedInstanceState.getString(STR_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STR_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STR_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STR_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }


        Intent intent = getIntent();
        // The intent's AutoPlayTrack extra is read only on a fresh start, so a rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // When the manager is already loading or expanding, no second request is sent; the
        // playlist arrives through the receiver registered in onStart, and only the flags and
        // spinner are restored here.
        if (!Audio529423_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529423_track_types, R.array.Audio529423_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Normally the saved playlist may be up to one day old, 24 * 60 * 60 * 1000 =
                // 86,400,000 ms; while a track info dialog is open or being restored the limit
                // passed is 0.
                long maxAge = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 24 * 60 * 60 * 1000;
                }

                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio529423/playlist_969775_546104_529423";
                builder = builder.fromResources(this,
                        R.array.Audio529423_track_files, R.array.Audio529423_track_titles, R.array.Audio529423_track_descriptions, R.array.Audio529423_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshAdapter();

            }
        } else {
            // Flags are recomputed only on a fresh start, since a recreated activity has them from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio529423_track_types, R.array.Audio529423_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio529423_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hook up volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into the layout here and again from onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme tints apply until onToolbarSwatchReady supplies real colours.
        applyThemeColor(-1);
    }

    /**
     * Creates each dialog once; showDialog reuses it until removeDialog, and onPrepareDialog fills
     * it before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // An indeterminate progress dialog; cancelling it stops the running fetch.
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Nothing happens when no task is set; otherwise the task, the pending
                        // item and the dialog are dropped, so the next request builds a fresh
                        // dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * On return to an expandable screen the manager's saved status decides: EXPANDED expands
     * again, SAVED reloads with the same one-day limit as onCreate (86400000 ms), other states do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio529423_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True only for a non-null path that differs from lastBadHtml; with lastBadHtml null any
     * non-null path counts as new.
     */
    private boolean isNewTrackPath(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs on every showDialog: fills the info dialog from the fields, or starts fetching info for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleView.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows heading, rule and text only when its value is non-empty;
                    // otherwise all three are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the newly set description has
                            // been laid out; it is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // With no pending item nothing is fetched; the else branch below closes the progress
            // dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                TrackInfoCallback listener = null;
                // Live items use StreamMetadataTask2 with the item's uri; its listener passes the
                // metadata straight to showTrackInfo.
                if (item.type.isLive()) {

                    // A path equal to lastBadHtml is not fetched; the dialog opens at once with
                    // empty metadata.
                    boolean isNew = isNewTrackPath(item.uri);

                    String url = item.uri;
                    if (isNew) {
                        pendingTrackInfoItem = item;

                        StreamMetadataTask2.Listener streamListener = new StreamMetadataTask2.Listener() {
                            @Override
                            public void onMetadata(TrackMetadata data) {
                                showTrackInfo(item, data);
                            }
                        };
                        StreamMetadataTask2 task = new StreamMetadataTask2(streamListener);
                        trackInfoTask = task;
                        task.execute(url);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Non-live items report through a TrackInfoCallbackImpl built with this
                    // activity and the item.
                    pendingTrackInfoItem = item;
                    listener = new TrackInfoCallbackImpl(this, item);
                    if (item.isAsset()) {
                        String url = item.uri;
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;


                        try {
                            // The asset path is prefixed with a non-empty playlist folder: folder
                            // tracks and uri song.mp3 open tracks/song.mp3, while a null or empty
                            // folder opens song.mp3.
                            AssetFileDescriptor afd = getAssets().openFd(playlist != null && playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + url : url);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        // Other non-live items are read from their uri by a StreamMetadataTask.
                        String url = item.uri;
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(url);
                    }


                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed and the failure toast is shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            showToast(getString(R.string.unable_to_get_track_info));
                        }
                    });
                }
            }
        }
    }

    /**
     * Takes a fetch result, possibly off the main thread, and shows it in the info dialog.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The request is cleared at once, so a later cancel or onDestroy does not act on a
        // finished task.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {

            final TrackMetadata aMetadata = metadata;
            final AudioItem theTrackInfoItem = item;
            // The dialog work is posted to uiHandler, created with the activity on the main
            // thread, so it always runs there.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String LINE_SEPARATOR = System.getProperty("line.separator");
                    String shoutcastInfo;
                    // Null or empty() metadata gives the plain title and no server block.
                    // Otherwise the title becomes, for example, "Title" + two line separators +
                    // the song title.
                    if (aMetadata != null && aMetadata != TrackMetadata.empty()) {
                        if (aMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = theTrackInfoItem.title + LINE_SEPARATOR + LINE_SEPARATOR + aMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = theTrackInfoItem.title;
                        }

                        // A non-zero status selects the online text, zero the offline text; each
                        // following line is separated by the system line separator, and the
                        // bitrate line ends without one.
                        shoutcastInfo = getString(aMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LINE_SEPARATOR;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, aMetadata.currentListeners, aMetadata.uniqueListeners) + LINE_SEPARATOR;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, aMetadata.peakListeners) + LINE_SEPARATOR;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, aMetadata.maxListeners) + LINE_SEPARATOR;
                        shoutcastInfo += getString(R.string.metadata_bitrate, aMetadata.bitrate);
                    } else {
                        trackInfoTitle = theTrackInfoItem.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are cleared so values from an earlier track never
                    // reach this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theTrackInfoItem.description;
                    trackInfoScrollY = 0;


                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackPath(theTrackInfoItem.uri);
                }
            });
        }
    }

    /** Ends the track info lookup: no task runs and no track waits for it. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** Nothing to redraw here: onPrepareDialog fills the dialog's views on every showDialog. */
    void updateTrackInfoViews() {
    }

    /** A new result opens the track info dialog scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }


    /**
     * Saves the dialog state and flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save current user input to state bundle
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STR_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STR_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(STR_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is taken from the live view only while the dialog is showing;
        // otherwise no value is written and onCreate uses 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {

                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STR_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(STR_TITLE, trackInfoTitle);
        outState.putString(STR_ALBUM, trackInfoAlbum);
        outState.putString(STR_ARTIST, trackInfoArtist);
        outState.putString(STR_YEAR, trackInfoYear);
        outState.putString(STR_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STR_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STR_START_PROGRESS, progressWhenReady);
        outState.putBoolean(STR_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STR_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STR_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private int lastRotation = -1;

    /**
     * The list position is saved on every pause so refreshAdapter can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Tears down what onStart set up, after saving the playlist and stopping the cache sync.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, since an expansion saves
        // by itself.
        if (playlistExpandable) {
            if (!Audio529423_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToDisk();
            }
        }

        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds also when only a bind was requested, and clears both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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

        // With titleView null, the next refreshPlaybackUi replaces the title with the service's
        // now-playing text.
        titleView = null;
        seekBar = null;

        // A spinner still running on stop is removed; onCreate shows it again if the manager is
        // still expanding.
        hideRefreshButton();
    }

    /**
     * Both time setters look their view up lazily and do nothing when the view is absent.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks the seek bar up if needed and resets bar and time text to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The playlist is handed to the manager before the SAVE intent is sent, so the save writes
     * this playlist to the JSON file.
     */
    private void savePlaylistToDisk() {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.action.SAVE", null, this, Audio529423_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529423_playlist.json");
        Audio529423_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives newPlaylist to the service while keeping the service's current track when both
     * describe the same playlist. A service playlist of another identity returns early and is left
     * untouched; with no service playlist the new one is simply set.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's playlist matches the current one the index is left as it is
                // and only the player state is copied.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it points at the service's current
                    // item. Otherwise that item is searched in the new playlist, first as an item
                    // and then by uri; for example a match at 5 makes 5 the new index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The text is kept in statusText, which is saved in the bundle and compared with no_track in
     * several places.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Makes position current, hands the playlist to the service and asks it to play that index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem currentItem;

        // The item is taken from the adapter; without an adapter or item nothing is played,
        // although the playlist's index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(position);
        } else {
            currentItem = null;
        }
        if (currentItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // The TRACK_INDEX extra tells the service which track to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping titleView makes refreshPlaybackUi put the service's now-playing text into
            // the title.
            titleView = null;
            // Not yet bound: the play intent is also used to bind, and the connection callback
            // then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service, or resets them when
     * the service plays nothing of this playlist.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, since onStop cleared the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's text replaces the title only when no title view is cached, the
                    // title is unset or shows no_track, so an error shown by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text;
                    int newPosition = audioService.getPosition();
                    // A position of -1 shows as 0 and 0:00; the total time is shown the same way
                    // with -1 as 0:00.
                    if (newPosition == -1) {
                        seekBar.setProgress(0);
                        text = "0:00";
                    } else {
                        seekBar.setProgress(newPosition);
                        text = TimeFormatter.format(newPosition);
                    }


                    setCurrentTimeText(text);

                    int totalTime = audioService.getDuration();
                    if (totalTime == -1) {
                        text = "0:00";
                    } else {
                        text = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(text);

                    // The updater runs only while playing; after a pause or stop the next refresh
                    // starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);

                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service plays this playlist; the
                // time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        String positionText;
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            positionText = TimeFormatter.format(progress);
                            setCurrentTimeText(positionText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideCurrentTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist, whatever its play state; false when either
     * side is missing.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this playlist. For example, playback of another screen's playlist still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shortCircuit = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shortCircuit) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)

            if (shortCircuit) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
    }

    /**
     * Does nothing unless both the blinker and the time view exist; then the blinking stops and
     * the time stays visible.
     */
    private void hideCurrentTimeBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the player service, registers the three receivers and refreshes the player bar on
     * every start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // START action with player type 0; BIND_AUTO_CREATE creates the service when it is not yet
        // running.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent serviceIntent = new Intent("com.mivorio.dev546104.app969775.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only when its field is null, matching the unregistering in
        // onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs at once, since the service may already be bound from earlier.
        refreshPlaybackUi();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons by sending actions to the service or, when the service plays
     * another playlist, by moving the local selection.
     */
    @Override
    public void onClick(View icon) {
        if (icon != null) {
            int id = icon.getId();
            // Play hands this playlist to the service and starts its current index, or 0 when no
            // playlist exists.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the local index moves and the list is redrawn, with nothing
                // played.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }


    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem selectedItem;
        if (playlist != null && playlist.isValidIndex(position)) {
            selectedItem = playlist.getItem(position);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(AUDIO_CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also depends on isPhoneIdle.
            if (ringtoneEnabled && isPhoneIdle()) {
                menu.add(AUDIO_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids decoded by onContextItemSelected; the action is chosen by group, the track by item
     * id.
     */
    private static final int AUDIO_CONTEXT_MENU_PLAY = 15;
    private static final int AUDIO_CONTEXT_MENU_INFO = 6;
    private static final int AUDIO_CONTEXT_MENU_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU_CACHE = 11;
    private static final int AUDIO_CONTEXT_MENU_CACHE_AND_PLAY = 14;
    private static final int AUDIO_CONTEXT_MENU_REDOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_MENU_CANCEL = 13;
    private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_RESTART = 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE = 19;

    /**
     * Dispatches context actions by group id, with the item id as the track position; position -1
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Only the pending item is set here; onPrepareDialog starts the fetch once the
                // progress dialog is shown.
                case AUDIO_CONTEXT_MENU_INFO:
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(position);
                        if (theItem != null) {
                            pendingTrackInfoItem = theItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Write-settings access is obtained first; the storage permission and the action
                // follow in handleRingtonePermission.
                case AUDIO_CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(REQUEST_SET_RINGTONE, position);
                        } else {
                            handleWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(REQUEST_SET_NOTIFICATION, position);
                        } else {
                            handleWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(REQUEST_SET_ALARM, position);
                        } else {
                            handleWriteSettingsPermission(REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                // describeItem supplies the text, with the app-name text when it is empty; a
                // missing item or playlist shows an error toast instead.
                case AUDIO_CONTEXT_MENU_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(position);
                            if (currentItem != null) {
                                String text = describeItem(currentItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {

                                int msgId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();

                            }
                        } else {
                            int msgId = R.string.error_no_playlist;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Requests a download of a cacheable, non-live track and passes along a
                // PendingIntent carrying the service play request for this position, with playlist
                // id, manager prefix, title and a nested PendingIntent for loading the saved
                // playlist.
                case AUDIO_CONTEXT_MENU_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLive()) {
                                    Intent intent = null;
                                    // Each PendingIntent gets a fresh request code from
                                    // IdGenerator, since PendingIntents differing only in extras
                                    // would otherwise be treated as the same one.
                                    int requestCode = IdGenerator.next();
                                    PendingIntent pi = null;

                                    Playlist thePlaylist = playlist;
                                    String trackTitle = audioItem.title;
                                    Intent audioServiceIntent = new Intent("com.mivorio.dev546104.app969775.audio.action.PLAY", null, this, AudioService.class);
                                    audioServiceIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", position);
                                    audioServiceIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                                    if (thePlaylist != null) {
                                        audioServiceIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID", thePlaylist.id);
                                    }
                                    audioServiceIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_MANAGER_PREFIX", Audio529423_PlaylistManager.getActionPrefix());
                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        audioServiceIntent.putExtra("com.mivorio.dev546104.app969775.extra.TITLE", trackTitle);
                                    }

                                    Intent loadIntent = Audio529423_PlaylistManager.createLoadIntent(this, "Audio529423_playlist.json");
                                    pi = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                    audioServiceIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_LOAD_INTENT", pi);

                                    pi = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);

                                    if (pi != null) {
                                        // A bound cache service takes the request directly;
                                        // otherwise a DOWNLOAD intent with auto-play and the same
                                        // PendingIntent starts the service.
                                        if (cacheService != null) {
                                            cacheService.requestDownload(audioItem.uri, false, true, pi);
                                        } else {
                                            intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", true);
                                            intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT", pi);
                                            startService(intent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }

                    break;
                }

                case AUDIO_CONTEXT_MENU_CACHE_AND_PLAY:
                case AUDIO_CONTEXT_MENU_PLAY:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the current track of the playlist the service holds;
                // other rows are ignored.
                case AUDIO_CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // The current track is rewound by the service and its cached progress reset; any
                // other track only has its cached progress reset, and only when the cache service
                // is bound.
                case AUDIO_CONTEXT_MENU_RESTART: {
                    boolean redrawList = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            redrawList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            redrawList = true;
                        }

                        if(redrawList) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Without a bound cache service the download is started by intent with auto-play
                // off.
                case AUDIO_CONTEXT_MENU_REDOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case AUDIO_CONTEXT_MENU_CANCEL:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // A bound cache service deletes directly; otherwise a DELETE intent is sent.
                case AUDIO_CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            Intent deleteIntent = null;
                            if(cacheService == null) {
                                deleteIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            if (deleteIntent != null) {
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Stores the pending action and asks the user to open the system write-settings screen; the
     * return is handled in onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void handleWriteSettingsPermission(final int requestCode, final int audioIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionGroup = audioIndex;
        int msgId = R.string.write_settings_permission_request;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app969775"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        // When the user comes back, onActivityResult() will be called.
                        break;
                    // Declining, or any other button, clears the pending action.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionGroup = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionGroup = -1;
            }
        };
        showPermissionDialog(getString(msgId), listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing
     * calls cancelListener.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Ensures the storage permission before setting a sound. Already granted, the action runs at
     * once and the pending values are cleared; otherwise they stay until
     * onRequestPermissionsResult.
     */
    private void handleRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionGroup = trackIndex;
        int audioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (audioPermission != PackageManager.PERMISSION_GRANTED) {
            boolean needExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When a rationale is due, an explanation dialog comes first and its OK button
            // requests the permission with the stored request code.
            if (needExplanation) {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio529423.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionGroup = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionGroup = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionGroup = -1;
                    }
                };

                showPermissionDialog(text, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {

            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
            // nothing.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionGroup = -1;
        }
    }

    /**
     * The result code is not used: the decision rests on checking canWriteSettings again after the
     * user returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {

            if (canWriteSettings()) {
                // The pending action resumes only when both values are still set, as a cancelled
                // dialog resets them to -1.
                if (pendingRequestCode != -1 && pendingPermissionGroup != -1) {
                    handleRingtonePermission(pendingRequestCode, pendingPermissionGroup);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionGroup = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * pendingPermissionGroup holds the track index saved before the request; a denied or empty
     * result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionGroup, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionGroup, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionGroup, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending values are cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingPermissionGroup = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, a
     * non-live track, and for ringtones isPhoneIdle; each failure shows its own toast, and success
     * starts SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem component = null;
                if (playlist.isValidIndex(trackIndex)) {
                    component = playlist.getItem(trackIndex);
                }
                if (component != null) {
                    if (component.type.isLive()) {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneIdle() && type == RingtoneManager.TYPE_RINGTONE) {
                            int msgId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        } else {
                            startRingtoneService(component, playlist.folder, type);
                        }
                    }
                } else {
                    int msgId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
            } else {
                int msgId = R.string.error_no_playlist;
                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below Android M write access is assumed; from M on it comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean ret;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * True when no TelephonyManager is available or its phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneIdle() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int msgId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(msgId);
    }

    /**
     * Passes the item, the playlist folder and the sound type to SetRingtoneService; its result is
     * broadcast to SetRingtoneReceiver.
     */
    private void startRingtoneService(AudioItem item, String folder, int type) {
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_FOLDER", folder);
        i.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_TYPE", type);
        startService(i);
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of the same toast; null
     * or empty messages are ignored.
     */
    private void showToast(String msg) {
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

    /**
     * Swaps the refresh item for a progress view; before the menu exists the request is kept in
     * progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any pending spinner request.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Creates the adapter on first use with this activity as all three listeners, otherwise points
     * it at the current playlist, then restores the scroll position.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529423));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play requests are consumed only when both playlist and service exist; otherwise
        // they wait for the service connection.
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean servicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist. For
                // example, paused on this playlist with autoPlayTrack 2, nothing is played but the
                // request is still cleared.
                boolean shouldStartPlaying = audioService.isStopped() || (audioService.isPaused() && !servicePlayingPlaylist);
                if (shouldStartPlaying) {
                    int startPosition = autoPlayTrack;
                    playTrackAt(startPosition);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean servicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldStartPlaying = audioService.isStopped() || (audioService.isPaused() && !servicePlayingPlaylist);
                if (shouldStartPlaying) {
                    int startPosition = 0;
                    playTrackAt(startPosition);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes; separate from the activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app969775.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL, or OFF for repeat below; valueOf throws when a stored name is not a
     * constant of the enum.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            ret = Playlist.ShuffleMode.valueOf(name);
        }
        return ret;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            ret = Playlist.RepeatMode.valueOf(name);
        }
        return ret;
    }

    /**
     * The stored preference wins; the playlist, the service and SEQUENTIAL are used only when
     * loadShufflePref returns null, which happens only when getPrefs does.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode ret = loadShufflePref();
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    ret = audioService.getShuffleMode();
                } else {
                    ret = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return ret;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode ret = loadRepeatModePref();
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    ret = audioService.getRepeatMode();
                } else {
                    ret = Playlist.RepeatMode.OFF;
                }
            }
        }
        return ret;
    }

    /**
     * Stores the first fully visible row, with the playlist's player state and current index, in
     * the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(STR_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STR_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A missing value scrolls to the top, index 0.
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
     * Lower-cases the type label and appends _event, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The content ad is loaded again into the same layout when the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected boolean isParentReachable() { return sharedHelper.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The task is cancelled and released before super.onDestroy, and the blinker stops so it no
     * longer touches the time view.
     */
    @Override
    public void onDestroy() {
        // We cancel the task before doing anything else.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        // The service reference is dropped; the binding itself was already released in onStop.
        audioService = null;
        super.onDestroy();
    }
}
