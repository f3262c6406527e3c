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

/**
 * The activity listens for its own control buttons, for row clicks and for row context menus,
 * which is why refreshPlaylistView passes this activity to PlaylistAdapter three times.
 */
public class Audio529382 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Set once in the static block below; isParentReachable asks it whether the "material" parent
     * can be reached from this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * Filled in by playbackConnection and cleared in onDestroy. Every use checks it for null,
     * either directly or through isPlayingCurrentList, which is only true when it is set.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. When it is null, the cache actions in
     * onContextItemSelected send DOWNLOAD or DELETE intents to AudioCacheService instead of
     * calling it directly.
     */
    private AudioCacheService audioCacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * The list shown by this activity. In onServiceConnected it may be replaced by the service's
     * own instance when both describe the same playlist, and from then on the activity and the
     * service move one shared object.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheLoader playbackController;
    /**
     * Mirrors the text last put into the track title view, because setTrackTitleText stores every
     * message here. It is saved in instance state, and comparing it with the no_track string tells
     * updatePlayerControls and the receivers whether a real title is showing.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager. It
     * selects the load and expand path in onCreate and onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both the list and the service are ready, either
     * in refreshPlaylistView or in onServiceConnected, and then the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever of onServiceConnected and refreshPlaylistView runs first with a list and a service
     * consumes it and resets it to -1, so it is acted on once.
     */
    private int autoPlayTrack = -1;
    private boolean activityPaused;
    /**
     * Cancelled and dropped in onStop, so its loop stops at the next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created lazily by showToast and then reused, so each new message updates the same Toast
     * object.
     */
    private Toast toast = null;
    /**
     * Made when the activity is constructed, so it posts to the main thread; showTrackInfo and
     * onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item from the options menu, or null before the menu exists and when the item was
     * removed. showRefreshAction puts a spinner on it, or sets startProgressWhenReady when it is
     * still null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a spinner was asked for before the menu existed; onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable lists.
     */
    private boolean needRefreshAction;

    /**
     * These flags gate both the context menu entries added in onCreateContextMenu and the matching
     * branches in onContextItemSelected, and shareActionEnabled decides whether the share action
     * shows in the toolbar.
     */
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The track info fields below hold the dialog's contents. onSaveInstanceState saves them and
     * onCreate restores them, so a dialog that was open before a recreation shows the same text
     * afterwards.
     */
    boolean showingTrackInfo;
    /**
     * The inflated body of the track info dialog, created in onCreateDialog. onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. onPrepareDialog reapplies it after layout,
     * and prepareTrackInfoDialog and showTrackInfo reset it to 0 so new content opens at the top.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is set before the
     * progress dialog is shown and cleared by showTrackInfo, resetTrackInfo, the spinner's cancel
     * and onDestroy.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task, so cancelling the spinner or destroying the activity can stop it
     * with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track URI in isTrackChanged and saved under "LastBad7Html". Because it is
     * volatile, a write from any thread is seen by later reads on the UI thread.
     */
    volatile String lastBadHtml;

    static {
        // Runs once when the class is loaded, so every instance shares one checker.
        parentChecker = new ParentChecker();
    }

    private boolean cacheBound;

    /**
     * The binder is cast to ServiceBinder and the service is taken from its serviceReference. The
     * shared "audio_cache.dat" file is made current before the activity's own cache file is merged
     * and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio529382_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing playbackController here along with cacheBound means nothing keeps using a
            // controller tied to the lost service.
            cacheBound = false;
            playbackController = null;
        }
    };

    private boolean serviceBound;
    private boolean bindRequested;
    private int toolbarColor;

    /**
     * When the playback service connects, the UI is synced, the playlist is reconciled with the
     * service's own, and any pending auto-play is started.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Get a reference to the service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs first so the seek bar, times and buttons reflect the service's state before the
            // playlist is reconciled.
            updatePlayerControls();

            // A paused track of this list blinks its current time, just as the Paused broadcast
            // does in AudioServiceReceiver.
            if (audioService != null && isPlayingCurrentList()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Three outcomes: a service with no list, or an empty one, gets this list. When the
            // service holds the same playlist, the activity takes the service's instance and
            // points the adapter at it, so both move one object. When the service plays another
            // list, both lists are left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Give audioService the play list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // Set the playlist in the adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the intent wins over the pending first track. Both are
                // cleared, so auto-play happens at most once. For example, AutoPlayTrack 4 starts
                // row 4 even when autoPlayPending is true.
                if (autoPlayTrack >= 0) {
                    seekToTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    seekToTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs after the reconciliation because currentShuffleMode and currentRepeatMode can
            // fall back to the playlist's values, which may have just changed.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Builds the share text for a track. With a title it gives "Title (Artist, Album, Year)",
     * keeping only the non-empty parts, then adds the URI when the item has a web link. For
     * example, title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)".
     * Without a title the URI alone is used. A non-empty result is wrapped in the listening_to
     * string; an empty one, for example when item is null, is returned as it is.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";

                    if (haveArtist) {
                        nowPlaying += artist;

                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;

                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (item.hasLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        if (nowPlaying.length() == 0) {
            return nowPlaying;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The pending action code is 1 for ringtone, 2 for notification and 3 for alarm, matching the
     * context menu group ids. The target is the track index. -1 in both means nothing is pending.
     * The action code doubles as the permission request code, so onRequestPermissionsResult can
     * map it back.
     */
    private int pendingPermissionAction = -1;
    private int pendingPermissionTarget = -1;

    /**
     * Three paths. With the storage permission already granted, the sound is set at once. After an
     * earlier refusal, a rationale dialog is shown and its OK button asks again. Otherwise the
     * permission is requested directly. Both requests use the action code, 1 to 3, as the request
     * code, and the answer arrives in onRequestPermissionsResult.
     */
    private void requestRingtonePermission(final int ringtoneType, final int trackIndex) {
        this.pendingPermissionAction = ringtoneType;
        this.pendingPermissionTarget = trackIndex;

        String[] permissions =
        {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // If we already have permission, just do it.
        int res = ContextCompat.checkSelfPermission(this, permissions[0]);
        if (res != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending field is read when the button is pressed, so the
                                // request code is whatever action is pending at that moment,
                                // normally the ringtoneType passed in.
                                ActivityCompat.requestPermissions(Audio529382.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionAction);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel
                                pendingPermissionAction = -1;
                                pendingPermissionTarget = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingPermissionTarget = -1;
                    }
                };
                this.showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        } else {
            // Permission is granted, proceed with setting ringtone.
            switch (ringtoneType) {
                // The action codes differ from RingtoneManager's constants, where TYPE_ALARM is 4,
                // so they are translated here rather than passed through. For example, code 3
                // becomes TYPE_ALARM.
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Only the path that finishes at once clears the pending pair here. The other paths
            // clear it in onRequestPermissionsResult or in the dialog listeners.
            pendingPermissionAction = -1;
            pendingPermissionTarget = -1;
        }
    }

    // Asks the playlist manager to load the saved playlist, if it is not older than maxAgeMillis.
    private void loadPlaylist(long maxAgeMillis) {
        // The intent is addressed explicitly to the manager service. Its answer comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles,
        // and the latter starts an expansion.
        Intent loadIntent = new Intent("com.mivorio.dev546104.app969775.Audio529382.PlaylistManager.action.LOAD", null,
                Audio529382.this, Audio529382_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529382_playlist.json");

        loadIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Runs when a metadata task reports back, possibly with empty metadata. The task and item are
     * cleared first, so a later cancel of the spinner finds no task. The UI work is posted to the
     * main-thread handler, where the spinner is removed, the fields are filled and the info dialog
     * is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String shoutcast = "";
                    // == compares references, so this branch only catches the very object that
                    // TrackMetadata.empty() returns, besides null.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackTitle = item.title;
                    } else {
                        String eol = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // For example, a station titled "Radio X" playing "Tune" gives "Radio
                            // X", two line separators, then "Tune".
                            trackTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // Five lines: online or offline (any non-zero status counts as
                        // online), current and unique listeners, peak, maximum and bitrate. The
                        // last line has no trailing separator.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackShoutcast = shoutcast;
                    // Artist, album and year are blanked on every result, so onPrepareDialog hides
                    // those three sections for freshly fetched info.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isTrackChanged(item.uri);
                }
            });
        }
    }

    /** Ends the track info lookup: no task runs and no track waits for it. */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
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
     * In SHUFFLE mode the current icon is kept and only the active tint is applied. The other
     * modes reset the plain shuffle icon and tint it inactive. With SRC_IN the tint replaces the
     * icon's colour and keeps its alpha.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is set on the local list first and shuffled there. The service's list is shuffled
     * only when its order differs from the local one, so when the two fields hold the same shared
     * instance it is shuffled once, not twice. Then the indicator, the saved preference and an
     * optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            // Set new shuffle mode.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

        // Update shared prefs.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved by enum name, so savedShuffleMode can parse it back with valueOf. commit
                // writes synchronously, so the next currentShuffleMode call already sees it.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The menu's shuffle items pass null, so only the indicator button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The icon shows which repeat mode is on. OFF and unknown values are tinted inactive, and
     * ONE_TRACK and ALL_TRACKS active; the final SRC_IN filter sets the tint each time.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service takes the mode through its setter and the local list directly. The preference
     * key "REPEAT_MODE" is what savedRepeatMode reads, and it wins over both in currentRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Update shared prefs.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A list with this screen's path, source, current modes and owner is built and stored as the
     * manager's current playlist before the EXPAND intent is sent. The intent names the four
     * resource arrays to expand and asks for a save afterwards. The spinner shown here is hidden
     * on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev546104.app969775.Audio529382.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio529382_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio529382/playlist_969775_546104_529382";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Set saved playlist.
        Audio529382_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529382_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529382_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529382_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529382_track_types);
        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529382_playlist.json");

        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The adapter is created once and later only given the new list. Then the saved scroll
     * position is restored and any pending auto-play is tried. While the service is not bound,
     * auto-play is left for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Adapter doesn't exist yet.  So create a new one and set it.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529382));
        } else {
            // Adapter exists. Just update the playlist.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !playingCurrentList), because && binds
                // tighter than ||. A track already playing from this list is never restarted.
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrentList) {
                    seekToTrack(autoPlayTrack);
                }

                // Cleared even when the condition above held back the start, so a track already
                // playing from this list is not restarted later either.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrentList) {
                    seekToTrack(0);
                }
            } else {
                // Returning here leaves autoPlayPending untouched when nothing was requested.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionAction != -1 && this.pendingPermissionTarget != -1) {
                    this.requestRingtonePermission(pendingPermissionAction,
                            this.pendingPermissionTarget);
                }
            } else {
                // Ignore this request.
                this.pendingPermissionAction = -1;
                this.pendingPermissionTarget = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. When the service is not bound, the play, pause and stop
     * branches fall through without doing anything.
     */
    @Override
    public void onClick(View v) {
        int viewId;
        Intent videoIntent;
        if (v == null) {
            return;
        }
        viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service is given this list before the PLAY intent, so the index in the
                // intent refers to it. Without a list, index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                videoIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                videoIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                videoIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                startService(videoIntent);
                sendPlaybackBroadcast();
                getActivityTitleForAnalytics();
                return;
            }
        }
        if (viewId == R.id.pause) {
            if (audioService != null) {
                videoIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(videoIntent);
                return;
            }
        }
        if (viewId == R.id.stop) {
            if (audioService != null) {
                videoIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(videoIntent);
                return;
            }
        }
        // When the service plays this list, it moves to the previous track itself. Otherwise only
        // the local index moves and the rows are redrawn so the highlight follows, without
        // starting playback. The next button below works the same way.
        if (viewId == R.id.prev) {
            if (isPlayingCurrentList()) {
                videoIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(videoIntent);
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
            return;
        }

        if (viewId == R.id.next) {
            if (isPlayingCurrentList()) {
                videoIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(videoIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Tell the items to reload, so that indicator images get redrawn.
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so the button always switches between
            // the two modes.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (viewId == R.id.indicator_repeat) {
            // Cycle through off, one track and all tracks.
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * True only with both a service and a list and when the service's list is the same playlist,
     * so callers may use audioService without a further null check.
     */
    private boolean isPlayingCurrentList() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The local index is always moved. The item is looked up through the adapter, so this needs
     * refreshPlaylistView to have created it. Playback starts only when the adapter returns an
     * item and the service is bound.
     */
    private void seekToTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem playlistItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            playlistItem = (AudioItem) adapter.getItem(index);
        }

        if (playlistItem != null && audioService != null) {
            // Tell audio service to start the selected track.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent videoIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            videoIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", index);

            startService(videoIntent);

            // Tell to get new status and new text.
            trackTitleView = null;

            // When the service is not bound yet, it is bound with the same intent and
            // onServiceConnected refreshes the controls. Otherwise they are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(videoIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    @Override
    public void onItemClick(final int index) {
        // Negative indexes are ignored, so no track is seeked to.
        if (index < 0) {
            return;
        }

        seekToTrack(index);

        sendPlaybackBroadcast();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneIdle()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static String sendPlaybackBroadcast() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio529382_activity_title);

        // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
        // the stub. If inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);

            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();

            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton) this.findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton) this.findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        // Indicator view that toggles shuffle mode.
        ImageButton shuffleBtn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        // Indicator view that indicates repeat mode and toggles repeat mode.
        ImageButton repeatBtn = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // Set up playlist (RecyclerView).
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means unset. It is filled with AppInfo's app name resource id, which the share
        // fallback later passes to AppInfo.getName.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // These keys are the ones onSaveInstanceState writes. The status text is put back on
        // screen at once, before the service reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, because savedInstanceState is null
        // only then, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is busy with the list, nothing is built or loaded here. Only
        // the expandable flag and the refresh action are restored, and the spinner is shown if an
        // expansion is still running.
        boolean saved = Audio529382_PlaylistManager.isLoadingOrExpanding(this) ? true : false;
        // When the manager is idle, an expandable list is loaded, accepting a saved copy up to
        // 86400000 ms (one day) old. The age is 0 while track info is shown or pending. A plain
        // list is built from the resource arrays and shown right away.
        if (!saved) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio529382_track_types,
                    R.array.Audio529382_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Tell service to load playlist.
                long age = 86400000;
                if (showingTrackInfo || gettingTrackInfoItem != null) {
                    age = 0;
                }
                loadPlaylist(age);
            } else {
                // Just create the playlist now from the static list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio529382/playlist_969775_546104_529382";
                builder = builder.fromResources(this,
                        R.array.Audio529382_track_files,
                        R.array.Audio529382_track_titles,
                        R.array.Audio529382_track_descriptions,
                        R.array.Audio529382_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable check is still done, so the refresh action matches
            // the list type, while the running job's result arrives by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio529382_track_types,
                        R.array.Audio529382_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio529382_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The display's current rotation is kept in displayRotation.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Get display orientation.
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the colours from the toolbar theme until
        // onToolbarSwatchReady supplies an accent.
        applyThemeColor(-1);
    }

    /**
     * Ids for showDialog and removeDialog. Showing DIALOG_TRACK_INFO_PROGRESS is what starts the
     * metadata fetch, in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both OK and cancel clear the flag, so a recreated activity
                                    // does not reopen a dialog the user closed.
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
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the task and forgets the item. removeDialog drops
                // the managed instance, so the next showDialog builds a fresh one. The cleanup
                // only runs while a task is stored.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
        }

        return dialog;
    }

    /**
     * Reads the row index stored by saveListPosition from the activity's own preferences; 0, the
     * top, when nothing was saved yet.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * A named preference file shared by the repeat and shuffle mode keys.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app969775.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Lookup order: saved preference, then playlist, then service, then OFF. savedRepeatMode only
     * returns null when no preferences object is available, and otherwise it gives OFF for a
     * missing key.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode currentRepeatMode = savedRepeatMode();
        if (currentRepeatMode == null) {
            if (playlist != null) {
                currentRepeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    currentRepeatMode = audioService.getRepeatMode();
                } else {
                    currentRepeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return currentRepeatMode;
    }

    /**
     * Same order as currentRepeatMode: saved preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode currentShuffleMode = savedShuffleMode();
        if (currentShuffleMode == null) {
            if (playlist != null) {
                currentShuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    currentShuffleMode = audioService.getShuffleMode();
                } else {
                    currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return currentShuffleMode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Playlist.RepeatMode defaultValue = Playlist.RepeatMode.OFF;
            String value = prefs.getString("REPEAT_MODE", defaultValue.name());
            // valueOf throws IllegalArgumentException for a name that is not a mode. setRepeatMode
            // writes mode.name(), so values it stores parse back.
            Playlist.RepeatMode result = Playlist.RepeatMode.valueOf(value);
            return result;
        }

        return null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Playlist.ShuffleMode defaultValue = Playlist.ShuffleMode.SEQUENTIAL;
            String value = prefs.getString("PLAYLIST_MODE", defaultValue.name());
            Playlist.ShuffleMode result = Playlist.ShuffleMode.valueOf(value);
            return result;
        }

        return null;
    }

    /**
     * The first fully visible row is stored; -1, meaning no row is fully visible, becomes 0. The
     * player state name and the current index go into the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState",
                                playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Below Android M no user permission is needed, so the answer is true there.
     */
    private boolean canWriteSettings() {
        // From Android M on, writing settings needs permission from the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager, or any phone type, gives true.
     */
    private boolean isPhoneIdle() {
        TelephonyManager telephonyManager =
                (TelephonyManager)Audio529382.this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * setRingtone checks this first, because the ringtone is prepared on external storage.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    // Check if audio service is ready, and adjust the display based on state.
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Start the progress update if needed.
            if (audioService != null && isPlayingCurrentList()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed when the cached view was cleared, as seekToTrack and
                    // onStop do, or when no real title is showing.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        statusText = audioService.getNowPlayingText();
                        setTrackTitleText(statusText);
                    }

                    final int position = audioService.getPosition();
                    // The service reports -1 for an unknown position or duration, and it is shown
                    // as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The progress loop only starts while playing; progressRunnable then keeps
                    // rescheduling itself until playback stops.
                    if (audioService.isPlaying()) {
                        // Start the next progress update.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this list. The time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentList()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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

                updatePlayPauseButtons(audioService != null && audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Without a playing track of this list, the title falls back to no_track, blinking
                // stops and the rows are redrawn so no row shows as active.
                setTrackTitleText(getString(R.string.no_track));

                hideTrackStatus();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // A playing service counts only when it plays this list, so another list playing still
        // shows the Play button here.
        playing = playing && isPlayingCurrentList();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each tick toggles the current-time label between visible and invisible. It is started when
     * this list's track pauses and stopped by hideTrackStatus.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (Audio529382.this.timeCurrentView != null) {
                    Audio529382.this.timeCurrentView.setVisibility(
                            Audio529382.this.blinkVisible ?
                            View.VISIBLE :
                            View.INVISIBLE);
                    Audio529382.this.blinkVisible = !Audio529382.this.blinkVisible;
                }
            }
        });
    private boolean blinkVisible = false;

    /**
     * Updates the bar and time label once a second and reposts itself only while the service is
     * playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Audio529382.this.audioService != null) {
                if (Audio529382.this.seekBar != null) {
                    final int position = Audio529382.this.audioService.getPosition();
                    if (position != -1) {
                        Audio529382.this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio529382.this.seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Continue to update, but only if the track is still playing.
                    if (Audio529382.this.audioService.isPlaying()) {
                        Audio529382.this.seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stops the blinking and forces the label visible, so a pause that ends mid-blink cannot leave
     * the time hidden.
     */
    private void hideTrackStatus() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps statusText in step with the view, and looks the view up lazily because seekToTrack and
     * onStop clear the field.
     */
    private void setTrackTitleText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void setCurrentTimeText(String message) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(message);
        }
    }

    private void setTotalTimeText(String message) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(message);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                // Ringtone.
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs two steps. When the system write-settings right is
                    // missing, the user is first sent to that screen and onActivityResult
                    // continues with the storage permission; otherwise the storage step runs
                    // directly.
                    if (canWriteSettings()) {
                        this.requestRingtonePermission(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                // Notification sound.
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        this.requestRingtonePermission(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                // Alarm sound.
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        this.requestRingtonePermission(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: {
                // Share row.
                if (shareMenuEnabled) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            String nowPlaying = nowPlayingText(audio);

                            // Fall back to the theme name.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(Audio529382.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio529382.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                // Track info.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        // The item must be stored before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to choose and start the fetch.
                        gettingTrackInfoItem = audio;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            case 12: {
                // Add to play cache.
                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(index);
                    // Only cacheable, non-live items are downloaded. A bound cache service is
                    // called directly, and the break inside skips the intent path; otherwise a
                    // DOWNLOAD intent with AUTOPLAY false is sent.
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLive()) {
                        // Download via the cache service.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.download(audioItem.uri);
                            break;
                        }
                        Audio529382.this.startService(intent);
                    }
                }

                break;
            }
            case 11: {
                // Play from cache.
                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLive()) {
                        // Each PendingIntent gets a fresh IdGenerator request code, so the play
                        // and reload intents are not merged with earlier PendingIntents that share
                        // a code and an equal intent.
                        final int requestCode = IdGenerator.next();
                        Playlist savedList = playlist;
                        int savedTrackIndex = index;

                        final String trackTitle = audioItem.title;

                        Intent videoIntent =
                                new Intent("com.mivorio.dev546104.app969775.audio.action.PLAY", null,
                                Audio529382.this, AudioService.class);
                        videoIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX",
                                savedTrackIndex);
                        videoIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE",
                                0);

                        if (savedList != null) {
                            videoIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID",
                                    savedList.id);
                        }
                        videoIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio529382_PlaylistManager.getActionPrefix());

                        // Provide track title, so that user isn't left with
                        // no track indication.
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            videoIntent.putExtra("com.mivorio.dev546104.app969775.extra.TITLE", trackTitle);
                        }

                        // The play intent carries a PendingIntent that reloads this screen's saved
                        // playlist, along with the playlist id and the manager's action prefix.
                        Intent loadIntent = Audio529382_PlaylistManager.createLoadIntent(
                                this, "Audio529382_playlist.json");
                        videoIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0));

                        final PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode, videoIntent, 0);

                        if (autoPlayIntent == null) {
                            Toast.makeText(Audio529382.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        // Queue or download and then play.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri, false, true, autoPlayIntent);
                        }
                        sendPlaybackBroadcast();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }
            case 13: {
                // Cancel the download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play the track.
                seekToTrack(index);
                sendPlaybackBroadcast();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset act on the service only when the row is the current
                    // track of this list in the service; other rows are left alone.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;

                        audioService.setAutoPlay(false);

                        intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;

                        audioService.setAutoPlay(false);

                        intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                // Reset
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;

                        audioService.setAutoPlay(false);

                        // Resetting the current track rewinds playback and clears its cached
                        // progress. For any other row only the cached progress is cleared, and
                        // only when the cache service is bound. Rows are redrawn only when
                        // something changed.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            refresh = true;
                        }
                    }
                }

                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            case 19: {
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(index);
                    if (audioItem != null) {
                        // A bound cache service deletes directly and the break skips the intent;
                        // otherwise a DELETE intent goes to AudioCacheService.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            break;
                        }
                        Audio529382.this.startService(intent);
                    }
                }

                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * -1 until onCreate fills it with the app name resource id used by the share fallback.
     */
    int themeColor = -1;

    /**
     * Stores the pending action, then explains why the system write-settings screen is needed. OK
     * opens that screen for this package with request code 50, which onActivityResult handles;
     * Cancel, back or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        this.pendingPermissionAction = ringtoneType;
        this.pendingPermissionTarget = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app969775"));
                        Audio529382.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel
                        pendingPermissionAction = -1;
                        pendingPermissionTarget = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionAction = -1;
                pendingPermissionTarget = -1;
            }
        };
        this.showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Turns a RingtoneManager type into its label for the error toasts. Any other value throws
     * IllegalArgumentException; the callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int messageId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                messageId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                messageId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                messageId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(messageId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529382_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Checks run in order: external storage mounted, list present, index valid and item found, not
     * a live stream, and for the ringtone type isPhoneIdle. Each failure shows its own toast. Only
     * when all pass is SetRingtoneService started with the item, the list's folder and the type.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio529382.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    Toast.makeText(Audio529382.this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (!isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio529382.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Create intent for SetRingtoneService, add extras for item, folder and type, and start it.
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_ITEM", audioItem);
                    service.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(service);
                }
            } else {
                Toast.makeText(Audio529382.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(Audio529382.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Uses the shared static checker with the "material" key.
     */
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the playback service's local broadcasts. Every event is dropped unless the service
     * plays this activity's list, so another list's events never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events unless this activity's playlist is the one playing.
            if (!Audio529382.this.isPlayingCurrentList()) {
                return;
            }

            if ("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be one of the PlaybackState names; a missing or
                // unknown value throws.
                AudioService.PlaybackState trackState =
                        AudioService.PlaybackState.valueOf(stateStr);

                switch (trackState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the Pause button and rewinds the bar, so the
                        // controls react before playback actually starts.
                        Audio529382.this.updatePlayPauseButtons(true);
                        Audio529382.this.hideTrackStatus();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The bar may have been cleared by onStop, so it is looked up again before
                        // rewinding.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        Audio529382.this.updatePlayPauseButtons(false);
                        Audio529382.this.hideTrackStatus();

                        // A real title is blanked on stop, while the no_track text stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        // The full refresh also restarts the one-second progress loop, which ended
                        // when playback last paused or stopped.
                        Audio529382.this.updatePlayerControls();
                        Audio529382.this.updatePlayPauseButtons(true);
                        Audio529382.this.hideTrackStatus();
                        break;
                    }
                    case Paused: {
                        Audio529382.this.updatePlayPauseButtons(false);
                        if (Audio529382.this.blinkTimer != null) {
                            Audio529382.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows, so each row's playing or paused marker
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text that arrives while the service is
                // stopped and a title is already shown is blanked instead. For example, text
                // "Song" in the Stopped state with title "Old" on screen leaves the title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app969775.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's answers: a loaded or expanded list replaces the current one,
     * a missing saved list starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app969775.Audio529382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares with the old list: true
                // when the service has no list or is playing the old one.
                boolean playingCurrentList = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The current modes are read before the swap and copied onto the loaded list, so
                // the saved file cannot change the user's shuffle or repeat setting.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio529382_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    // Stores the list with the modes just applied, through the manager's SAVE
                    // action.
                    savePlaylist();

                    // Handed over again here for a service that had no list or played the old one,
                    // even when applyPlaylistToService returned early.
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerControls();

                    // Resumes blinking when the reloaded list's track is paused in the service.
                    if (audioService != null) {
                        if (isPlayingCurrentList()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app969775.Audio529382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist.
                startPlaylistExpand();
            } else if ("com.mivorio.dev546104.app969775.Audio529382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentList = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Replace the playlist.
                Playlist loadedPlaylist = Audio529382_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same steps as PLAYLIST_LOADED, but without a save here, because the expand
                    // request already asked the manager to save afterwards.
                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev546104.app969775.Audio529382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app969775.Audio529382.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusStr = intent.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null) {
                    // valueOf needs a PlaylistStatus name. Only ERROR_EXPANDING needs handling
                    // here, to end the spinner started by startPlaylistExpand.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
                    switch (playlistStatus) {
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

    // Hands the new playlist to the audio service, keeping the current track where possible.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Without a service or a new list nothing happens, and a service without a list simply
        // receives the new one. Both callers set the playlist field to the new list first, so the
        // match below compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches((Object) playlist)) {
                    // The service is playing some other playlist, so it is left alone and does not
                    // receive this one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the service's item at that index is its
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item, then by URI. For example, index -1 with the current item at row
                    // 5 of the new list gives 5. The index is applied only when valid.
                    int newListIndex = servicePlaylist.getCurrentIndex();
                    // If current track equals current track in list, keep it.
                    if (newListIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(newListIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newListIndex = newPlaylist.indexOf(audioItem);
                            if (newListIndex == -1) {
                                newListIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            newListIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newListIndex)) {
                        newPlaylist.setCurrentIndex(newListIndex);
                    }
                }

                // The new list takes on the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The list is stored as the manager's current playlist before the SAVE intent, with the same
     * file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent =  new Intent("com.mivorio.dev546104.app969775.Audio529382.PlaylistManager.action.SAVE",
                null, Audio529382.this, Audio529382_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529382_playlist.json");
        Audio529382_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the cache's
     * path for it.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Brings the cache service's per-track entries in line with the cache settings and with what
     * the service is playing, on a worker thread. The audio field must be set before execute.
     * onPostExecute redraws the rows on the UI thread when anything changed and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio529382 audio;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean playlistChanged = false;

            if (audio.playlist != null && audio.audioCacheService != null) {
                boolean removeAfterPlay = CacheSettings.isCacheEnabled();
                boolean downloadInBackground = CacheSettings.isQueueEnabled();

                if (audio.audioService != null) {
                    boolean playingCurrentList = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem currentTrack = playingCurrentList ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = audio.playlist.size();
                    // The loop checks isCancelled each pass, so cancel(true) in onStop stops it at
                    // the next track.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem pendingTrack = audio.playlist.getItem(i);
                        if (pendingTrack == null) {
                            continue;
                        }

                        String url = pendingTrack.uri;
                        // When the service plays another list, currentTrack is AudioItem.empty(),
                        // and the current-track update below needs playingCurrentList as well.
                        boolean pendingIsCurrentTrack = pendingTrack.matches(currentTrack);

                        if (audio.audioCacheService.hasItem(url)) {
                            CacheItem item = audio.audioCacheService.getCacheItem(url);
                            // Locked entries stay locked only with remove-after-play on and the
                            // file still present. A DOWNLOADED entry becomes locked under that
                            // same condition, and otherwise falls back to NONE.
                            if (item.locked) {
                                if (!(removeAfterPlay && audio.isCachedFileAvailable(item.fileName))) {
                                    audio.audioCacheService.setLocked(url, false);
                                    playlistChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (removeAfterPlay && audio.isCachedFileAvailable(item.fileName)) {
                                    audio.audioCacheService.setLocked(url, true);
                                } else {
                                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }

                            CacheItem.CacheState pendingStatus = item.state;
                            // QUEUED entries are downloaded only when background queueing is
                            // enabled and the track is cacheable and not live.
                            if (downloadInBackground && pendingStatus == CacheItem.CacheState.QUEUED) {
                                if (pendingTrack.isCacheable() &&
                                        !pendingTrack.type.isLive()) {
                                    audio.audioCacheService.download(pendingTrack.uri);
                                }
                            } else if ((pendingStatus == CacheItem.CacheState.PLAYING ||
                                    pendingStatus == CacheItem.CacheState.STREAMING) &&
                                    (!playingCurrentList || !pendingIsCurrentTrack)) {
                                // Item is not the current track of the playing list, so reset its status.
                                audio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                playlistChanged = true;
                            }
                        }

                        // The current track's entry is set from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and left as it is when stopped.
                        if (playingCurrentList && pendingIsCurrentTrack) {
                            // Update status.
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                playlistChanged = true;
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // audioService is not active, so the current track is unknown.
                    int trackCount = audio.playlist.size();
                    // With no service there is no current track, so only the lock and DOWNLOADED
                    // rules run, and every entry they touch counts as a change.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem pendingTrack = audio.playlist.getItem(i);
                        if (pendingTrack == null) {
                            continue;
                        }

                        String url = pendingTrack.uri;
                        if (!audio.audioCacheService.hasItem(url)) {
                            continue;
                        }
                        CacheItem item = audio.audioCacheService.getCacheItem(url);
                        if (item.locked) {
                            if (removeAfterPlay && audio.isCachedFileAvailable(item.fileName)) {
                                continue;
                            }
                            audio.audioCacheService.setLocked(url, false);
                        } else {
                            if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (removeAfterPlay && audio.isCachedFileAvailable(item.fileName)) {
                                audio.audioCacheService.setLocked(url, true);
                            } else {
                                audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        playlistChanged = true;
                    }
                }
            }

            return playlistChanged;
        }

        @Override
        protected void onPostExecute(Boolean playlistChanged) {
            if (!this.isCancelled() && playlistChanged) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() { }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Save stuff using activity instance state.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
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

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Writes the scroll position and the player state while the activity can still be reached.
        saveListPosition();

        activityPaused = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // A restored dialog that the user had already closed is left unfilled.
                if (!showingTrackInfo) {
                    break;
                }

                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows track_has_no_title. Each section below
                        // hides its heading, divider and text together when its value is empty.
                        titleText.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist == null || trackArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum == null || trackAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear == null || trackYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast == null || trackShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription == null || trackDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling earlier would be limited by the old content
                                // height. It only runs when there is a description to show.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem busyTrackInfoItem = gettingTrackInfoItem;
                // With no item, for example after a restore without one, the spinner removes
                // itself through the handler instead of fetching, and a toast says so.
                if (busyTrackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Audio529382$19(this));
                    }
                    break;
                }

                // Live streams are queried only when their URI differs from lastBadHtml; otherwise
                // the dialog opens at once with just the title and description, since empty
                // metadata takes the title-only path in showTrackInfo.
                if (busyTrackInfoItem.type.isLive()) {
                    if (isTrackChanged(busyTrackInfoItem.uri)) {
                        // Remember the item being queried, so a recreated dialog can still get its info.
                        gettingTrackInfoItem = busyTrackInfoItem;

                        StreamMetadataTask2.DownloadListener2 listener = new Audio529382$16(this, busyTrackInfoItem);
                        StreamMetadataTask2 asyncTask =
                                new StreamMetadataTask2(listener);
                        trackInfoTask = asyncTask;
                        asyncTask.execute(busyTrackInfoItem.uri);
                    } else {
                        showTrackInfo(busyTrackInfoItem, TrackMetadata.empty());
                    }
                    break;
                }

                gettingTrackInfoItem = busyTrackInfoItem;

                TrackInfoCallback listener = new Audio529382$17(this, busyTrackInfoItem);

                // Assets are opened from the playlist's asset folder. For example, folder "sounds"
                // and URI "a.mp3" give "sounds/a.mp3", and a null or empty folder uses the URI as
                // it is.
                if (busyTrackInfoItem.isAsset()) {
                    // Asset, so read it from the playlist's asset folder.
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        String sourceFilename = busyTrackInfoItem.uri;
                        String assetsSubfolder = playlist != null ? playlist.folder : null;
                        String path = sourceFilename;
                        if (assetsSubfolder != null && !"".equals(assetsSubfolder)) {
                            path = assetsSubfolder + "/" + sourceFilename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetTask.execute(afd);
                    } catch (IOException ioe) {
                        // When the asset cannot be opened, the spinner is replaced by the track's
                        // title and description.
                        ioe.printStackTrace();
                        // The task and item are cleared before posting, so cancelling the spinner
                        // afterwards has nothing to stop.
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio529382$18(this, busyTrackInfoItem));
                        }
                    }
                    break;
                }

                // Every other item is fetched by StreamMetadataTask from its URI; the task is
                // stored so the spinner's cancel can stop it.
                StreamMetadataTask streamTask =
                        new StreamMetadataTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(busyTrackInfoItem.uri);
                break;
            }
        }
    }

    /**
     * A null URI counts as unchanged, and so does one equal to lastBadHtml.
     */
    private boolean isTrackChanged(String other) {
        return other != null && !other.equals(lastBadHtml);
    }

    /**
     * Starting colours, replaced by applyThemeColor in onCreate and whenever the toolbar swatch
     * arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int displayRotation = -1;

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            // Set the player control bar color.
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(accentColor);
    }

    /**
     * With accent -1 the active colour is the toolbar theme's text colour, and it keeps its
     * previous value when there is no such theme. The inactive colour is that style's secondary
     * text colour, with the active colour as the fallback argument, or the active colour itself
     * without a theme.
     */
    private void applyThemeColor(int accentColor) {
        if (accentColor == -1) {
            // Take the control color from the toolbar theme, if there is one.
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, resId));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }

        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, resId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Both indicators are tinted inactive here, whatever their mode;
            // updateShuffleIndicator and updateRepeatIndicator apply the mode colour on their next
            // call.
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With the item present the spinner goes up at once; otherwise the request is remembered. For
     * example, onCreate sets the flag, then onCreateOptionsMenu calls this again, shows the
     * spinner and clears the flag.
     */
    private void showRefreshAction() {
        boolean startProgress;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgress = false;
        } else {
            startProgress = true;
        }
        startProgressWhenReady = startProgress;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode option.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMode = shuffleItem.getSubMenu();
            if (shuffleMode != null) {
                int shuffleOptionId = currentShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleOption = shuffleMode.findItem(shuffleOptionId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }

        // Check the current repeat mode option.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatmode = repeatItem.getSubMenu();
            if (repeatmode != null) {
                int repeatOptionId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatOptionId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem repeatOption = repeatmode.findItem(repeatOptionId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share: {
                String nowPlaying = "";

                // While the service has a track, its now-playing text and link are shared, even
                // when that track belongs to another list. Otherwise the local current item is
                // shared, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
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
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = nowPlayingText(audioItem);
                }

                // Fall back to the theme name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                }

                // Show share dialog.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat entries count as handled only when a playlist exists.
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshPlaylistView returns to
                // it when the new list arrives.
                saveListPosition();
                startPlaylistExpand();

                sendPlaybackBroadcast();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog by back goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty text is ignored. The reused toast replaces its text and is shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionAction = -1;
        pendingPermissionTarget = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio529382_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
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
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev546104.app969775.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.Audio529382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529382.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs even before the service connects, so the controls start in the no-track state and
        // are refreshed again in onServiceConnected.
        updatePlayerControls();
    }

    /**
     * Mirrors onStart: saves an unsaved expandable list, cancels the cache sync, unbinds and
     * unregisters the receivers. bindRequested is reset when a bound or pending binding is released.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An unsaved expandable list is saved here, but not while the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio529382_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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
        // The view references are dropped, so the next calls look them up again and
        // updatePlayerControls rewrites the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
}
