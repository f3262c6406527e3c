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

/**
 * Implements the button listener and the adapter's row-click and context-menu callbacks, so
 * PlaylistAdapter reports row taps and long presses back here by track index.
 */
public class Audio529388 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    private static boolean debugEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529388_activity_title);
    }

    /**
     * Lower-cases the fixed prefix and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static ParentChecker with the key "material", so every instance of
     * this activity gets the same answer for the same key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Candidate parent activities come from the resource array rather than from code, so they can
     * be changed without touching this class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Reconciles the cache service's entries with the playlist and the player off the main thread.
     * It returns Boolean true when any entry was changed, and onPostExecute then redraws the list.
     * The activity field must be assigned before execute, because doInBackground dereferences it
     * straight away.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio529388 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes the task's result; it is set whenever a cache entry is pinned, unpinned,
            // reset or given a new status.
            boolean updated = false;
            Playlist playlist = activity.playlist;
            // With no playlist or no connected cache service there is nothing to reconcile, and
            // the task returns false so no redraw happens.
            if (playlist != null && activity.cacheService != null) {
                AudioCacheService acs = activity.cacheService;
                // wifiOnly decides whether a pinned or downloaded entry may stay pinned, and
                // transferOverCellular decides whether queued entries are downloaded again; both
                // are read once per run so the whole loop sees one consistent setting.
                boolean wifiOnly = CacheSettings.isCacheEnabled();
                boolean transferOverCellular = CacheSettings.isQueueEnabled();
                // With a player service connected the loop also mirrors playback state into the
                // cache; without one only the pin rules are applied.
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds a different playlist the empty item is used. Each
                    // later use is also guarded by isPlaylistPlaying, so the outcome does not
                    // depend on how the empty item compares.
                    AudioItem audibleItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The cancel check lets cancel(true) from onStop end a long loop between items
                    // instead of after the whole playlist.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isAudibleItem = item.matches(audibleItem);
                            // Items with no entry in the cache service skip the pin and download
                            // rules, but may still get a playback status below.
                            if (acs.hasItem(uri)) {
                                CacheItem cacheItem = acs.getCacheItem(uri);
                                // A pinned entry stays pinned only while the keep setting is
                                // on and its cached file is still on disk. In any other case it is
                                // unpinned.
                                if (cacheItem.locked) {
                                    if (!(wifiOnly && activity.cachedFileExists(cacheItem.fileName))) {
                                        acs.setLocked(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiOnly && activity.cachedFileExists(cacheItem.fileName)) {
                                        acs.setLocked(uri, true);
                                    } else {
                                        acs.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again while auto-download is
                                // on. Only remote items that are not live streams can be
                                // downloaded.
                                if (transferOverCellular && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        acs.download(item.uri);
                                    }
                                }
                                // A download that is playing or streaming is stopped once another track is audible.
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !isAudibleItem))
                                {
                                    acs.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // Runs whether or not the uri had a cache entry, so the audible
                            // track's row can show its live status. Playing gives STREAMING or
                            // PLAYING, and paused gives PAUSED.
                            if (isPlaylistPlaying && isAudibleItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) { state = CacheItem.CacheState.STREAMING; }
                                    else { state = CacheItem.CacheState.PLAYING; }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A service that is neither playing nor paused, such as
                                        // one that is stopped or preparing, leaves the item's
                                        // status as it was.
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                acs.setStatus(uri, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Same pin rules as the branch above, without any playback status, because no
                    // player is connected to say which track is audible.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (acs.hasItem(uri)) {
                                CacheItem cacheItem = acs.getCacheItem(uri);
                                // A pinned entry whose file exists while the keep setting is on is
                                // left alone and does not count as an update.
                                if (cacheItem.locked) {
                                    if (wifiOnly && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    acs.setLocked(uri, false);
                                } else {
                                    // Entries that are neither pinned nor fully downloaded are not
                                    // touched when no player is connected.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiOnly && activity.cachedFileExists(cacheItem.fileName)) {
                                        acs.setLocked(uri, true);
                                    } else {
                                        acs.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a pin change or a reset to NONE, because
                                // every other path above ends in continue.
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        /**
         * Uses a full notifyDataSetChanged because any number of rows may have changed. A
         * cancelled task skips the redraw so a stopped activity does not touch its list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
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

    /**
     * Returns false for a missing cache service and for a null or empty name. Otherwise it asks
     * the service for the full path of the name and checks that the file is on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Builds the share text for one track and wraps it in R.string.listening_to. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A shareable uri is then
     * added after a space. A track with no title falls back to its uri alone. An empty text is
     * returned unwrapped.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Add artist, album and year in parentheses after the title.
                String artist = item.artist;
                boolean haveArtist = (artist != null && artist.length() > 0);
                String album = item.album;
                boolean haveAlbum = (album != null && album.length() > 0);
                String year = item.year;
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                // The link is added only on the titled path; a track with no title already uses
                // its uri as the whole text.
                if (item.hasLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result is returned as is, so callers can see that nothing was built and fall
        // back to the app name.
        if (text.length() == 0) {
            return text;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Type 1 is ringtone, 2 notification and 3 alarm. The pair is stored first so the permission
     * callbacks can finish the job later, and the type doubles as the permission request code,
     * which onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingSoundType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before requesting it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingSoundType still holds the type set on entry, so the
                                    // request code matches a case in onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio529388.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingSoundType);
                                    break;
                                default:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Storage access is already granted, so the sound is set at once. A type outside 1 to
            // 3 does nothing, and the pending pair is cleared in either case.
            switch(type) {
                case 1: setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);break;
                case 2: setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);break;
                case 3: setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons, so it has to tell them apart by the which
     * value. Dismissing with back or a tap outside goes to cancelHandler instead, and each handler
     * clears the pending pair itself.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler,
                                          DialogInterface.OnCancelListener cancelHandler)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();

    }

    /**
     * Only the MEDIA_MOUNTED state counts. A read-only mount, for example, makes setSoundFromTrack
     * refuse with the no-storage message.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Compares only the playlist identity: it stays true while the service is paused or stopped on
     * this playlist, and is false when the service holds another list or no service is bound.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Key under which saveListPosition stores the playlist's player state name.
     */
    protected static final String PLAYER_STATE_KEY = "playerState";

    /**
     * -1 means unset; onCreate then fills it from AppInfo.getAppNameResId, and the share code
     * passes it to AppInfo.getName for the fallback text.
     */
    int accentColor = -1;

    private View trackInfoView;
    private int toolbarColor;
    /**
     * Scroll offset of the track info dialog. It is read from the live view in onSaveInstanceState
     * and applied again when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Set when the info dialog is shown and cleared by its OK button or by cancel. onPrepareDialog
     * fills the dialog only while it is true, and onCreate uses it to load the playlist with a
     * zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Track whose metadata is being fetched. It is saved as a Parcelable so a fetch interrupted by
     * recreation is known afterwards, and it is cleared when a result or an error arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Type and track waiting for a permission or settings result; -1 in both means nothing is
     * pending, and onActivityResult needs both set before it retries.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Uri of the last live stream whose metadata fetch returned null. isNewBadPage checks it so
     * the same stream is not fetched again, and it is kept in the saved state.
     */
    volatile String lastBadHtml;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    protected LinearLayoutManager layoutManager;
    private Playlist playlist;


    // Objects related to media control buttons
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both icon colors start as the same translucent white and are replaced by theme or toolbar
     * colors in applyThemeColors.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    protected RecyclerView recyclerView;
    /**
     * These flags decide which context menu entries are added, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the options menu keeps its refresh action; it is true for expandable playlists and
     * kept across recreation.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It switches
     * onCreate, onStop and onRestart to the file-based flow.
     */
    private boolean playlistExpandable;
    private boolean showShareAction = true;
    private MenuItem refreshMenuItem;
    /**
     * On connect it takes the service from the binder, names "audio_cache.dat" as the current file
     * and then has the service merge and delete the per-activity file. It should be called in that
     * order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio529388_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackCallback = null;
        }
    };
    /**
     * On connect it refreshes the controls, shares one playlist object with the service, applies
     * any requested autoplay and redraws the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;

            updateMediaControls();

            // Start blinking if our playlist is paused in the service.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                // If the service has a playlist that matches ours, use the service's playlist.
                Playlist serviceList = audioService.getPlaylist();

                // If the service already holds a non-empty list that is ours, the activity adopts
                // the service's object so both see the same index and state. If the service holds
                // nothing, it is given ours. A different non-empty list in the service is left
                // alone.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;

                        // The retry counter is reset and autoplay is turned off so the adopted
                        // list does not start playing on its own.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // Relies on recyclerView having been set in onCreate before any binding
                        // completes.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit index from the launch intent wins over the pending flag. Both are
                // cleared so a later reconnect does not replay. For example, AutoPlayTrack 3 plays
                // index 3 once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are redrawn from the saved preferences, which may differ from what the service
            // holds.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private boolean serviceBound;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private CacheLoader playbackCallback;

    private int lastRotation = -1;

    private String statusText;
    private boolean serviceBinding;
    private boolean blinkOn = false;
    private int autoPlayTrack = -1;
    private boolean autoPlayPending = false;
    private boolean configRetained;


    /**
     * A Runnable that updates the progress bar at the
     * bottom of the screen while it is playing music
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * The seek bar is looked up again on every call because onStop clears it. The ours-playing
     * branch fills duration, position and title and wires seeking; the other branch resets
     * everything to the no-track state.
     */
    private void updateMediaControls()
    {
        // Update the seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when the view is not cached, no status is
                    // recorded, or it shows "no track", so newer text from broadcasts is not
                    // overwritten. playTrackAt clears the view to force this update.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }

                    int pos = audioService.getPosition();
                    String timeText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    // Duration is read again for the label, and -1 shows "0:00", the same way an
                    // unknown position does.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    // Starts the once-a-second progress loop; without it the bar would only move
                    // on POSITION_CHANGED broadcasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call. User drags seek the service only while
                // it holds our playlist, but the time label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                String positionText = TimeFormatter.format(progress);
                                setCurrentTimeText(positionText);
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
                boolean playing;
                playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // A full redraw clears any playing or paused marking from rows once another
                // playlist or none is active.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so Runnables posted from task callbacks run
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Blinks the current time text while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON no older than maxAge milliseconds. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and
     * the not-loaded case falls through to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev546104.app969775.Audio529388.PlaylistManager.action.LOAD",
                null, this, Audio529388_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529388_playlist.json");
        loadIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The first call creates the adapter and later calls swap the playlist in. Then the saved
     * scroll position is restored and any requested autoplay is applied.
     */
    private void refreshTrackList() {

        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio529388));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the previous position the user was at.
        restoreListPosition();

        // Start playing specific item from playlist, if requested.
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // active playback is not interrupted. The index is cleared even when nothing plays:
            // with another playlist playing, AutoPlayTrack 2 is dropped.
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no autoplay requested it returns here, before autoPlayPending is reset.
                if (!autoPlayPending) return;
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The stored preference wins, and it falls back to SEQUENTIAL when nothing is stored. The
     * playlist and service values are used only when no preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result != null) return result;
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
     * name, so the key must only ever be written with name().
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result != null) return result;
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same pattern as the shuffle lookup, with OFF as the stored default.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * One named, private preferences file holds both PLAYLIST_MODE and REPEAT_MODE, separate from
     * the activity's own getPreferences file used for the list position.
     */
    private SharedPreferences getSettingsPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev546104.app969775.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    // Play the item the user selected.
    @Override
    public void onItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) return;
        playTrackAt(index);
        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index even if nothing plays. It then checks through the adapter
     * that a row exists, and only with a bound service does it hand over the playlist and start
     * playback at that index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Verify there is an item to play at this position ...
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        // If so, start up the playback service.
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The action and target class come from the service itself, so the intent reaches
            // whichever service class is bound.
            Intent startService = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startService.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", index);
            startService(startService);

            // Force the title to update
            trackTitleView = null;

            // If no binding exists yet, binding lets onServiceConnected refresh the controls;
            // otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startService, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateMediaControls();
            }
        }
    }


    // Called from buttons in the play control widget
    @Override
    public void onClick(View v)
    {
        Intent intent;
        Playlist.RepeatMode repeatMode;
        String message;

        if (v != null) {
            switch (v.getId()) {
                case R.id.play:

                    if (audioService == null) {
                        return;
                    }

                    audioService.setPlaylist(playlist);

                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int index;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }
                    intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", index);
                    int playerType = 0;
                    intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", playerType);
                    startService(intent);

                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();

                    break;
                case R.id.pause:
                    if (audioService == null) {
                        return;
                    }

                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                    break;
                case R.id.stop:
                    if (audioService == null) {
                        return;
                    }

                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                    break;
                case R.id.next:

                    // If the service holds our playlist it moves to the next track itself.
                    // Otherwise the local playlist advances and the list is redrawn to show the
                    // new current row, and with no playlist a toast is shown.
                    if (isCurrentPlaylistPlaying()) {
                        intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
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
                case R.id.prev:

                    if (isCurrentPlaylistPlaying()) {
                        intent = new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());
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
                case R.id.indicator_shuffle:

                    // Toggles between two modes: SEQUENTIAL becomes SHUFFLE and any other mode
                    // becomes SEQUENTIAL, with a toast naming the new state.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    applyShuffleMode(shuffleMode, message);
                    break;
                case R.id.indicator_repeat:

                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step applies,
                    // persists and announces the new mode.
                    repeatMode = getRepeatMode();

                    switch(repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            applyRepeatMode(repeatMode, message);

                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            applyRepeatMode(repeatMode, message);

                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            applyRepeatMode(repeatMode, message);

                            break;
                        default:
                    }
                    break;
            }
        }
    }


    /**
     * Encodes the action in the group id and the track index in the item id; onContextItemSelected
     * decodes the same numbers, so the two must change together. An invalid index adds no entries
     * at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        // Set the context menu title and the sound menu items.
        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, since setSoundFromTrack refuses a ringtone
        // without it.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    // True unless the device reports that it has no phone radio.
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Splits a context menu choice into a track index (item id) and an action (group id). Group
     * ids 11 to 19 are handled here as well, though onCreateContextMenu only adds 1 to 6.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();

        // An item id of -1 cannot be a track index, so such items go to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent;

        switch (groupId) {

            // Cases 1 to 3 need permission to write system settings first. When it is missing, a
            // dialog sends the user to the settings screen and onActivityResult resumes the
            // pending request. A disabled feature breaks out and still reports the item as
            // handled.
            case 1: // Set as ringtone.
                if (!ringtoneEnabled) break;
                if (canWriteSystemSettings()) {
                    setSoundWithPermission(1, trackIndex);
                } else {
                    requestWriteSettingsWithDialog(1, trackIndex);
                }
                break;

            case 2: // Set as notification sound.
                if (!notificationEnabled) break;
                if (canWriteSystemSettings()) {
                    setSoundWithPermission(2, trackIndex);
                } else {
                    requestWriteSettingsWithDialog(2, trackIndex);
                }
                break;

            case 3: // Set as alarm sound.
                if (!alarmEnabled) break;
                if (canWriteSystemSettings()) {
                    setSoundWithPermission(3, trackIndex);
                } else {
                    requestWriteSettingsWithDialog(3, trackIndex);
                }
                break;

            case 4: // Share
                if (!shareEnabled) break;
                Intent sendIntent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // An item whose text comes out empty is shared as the app name wrapped in
                        // the listening-to string.
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) text = getString(R.string.listening_to,
                                AppInfo.getName(this, accentColor));
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;

            case 6: // Get track information
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Storing the item before showDialog matters: onPrepareDialog reads
                        // pendingTrackItem to start the metadata fetch behind the progress dialog.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_TRACKINFO_PROGRESS);
                    }
                }
                break;

            // Only downloadable non-live items qualify. A PendingIntent for the service's PLAY
            // action carries the index, playlist id, manager prefix, an optional title and a
            // pending load intent, so the service can reload the playlist and play once the
            // download finishes.
            case 11: // Download and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator;
                        // PendingIntent matching ignores extras, so shared codes would let a later
                        // request reuse an earlier intent's extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app969775.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio529388_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio529388_PlaylistManager.createLoadIntent(this,
                                "Audio529388_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent carries the same autoplay PendingIntent to a newly started
                            // AudioCacheService.
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Same choice between the bound service and a started one, with AUTOPLAY
                        // false so the file is only stored.
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
            case 17: // Stop
                // Pause and stop apply only when the service holds our playlist and the chosen row
                // is its current track, so a stale menu cannot pause another list.
                if (audioService == null) break;
                if (playlist == null) break;
                if (!playlist.isSamePlaylist(audioService.getPlaylist())) break;
                if (!playlist.isCurrentIndex(trackIndex)) break;

                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                if (groupId == 16) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                } else {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                }

                startService(intent);
                break;

            case 18: // Reset media position to zero
                if (audioService == null || playlist == null) break;
                boolean refresh = false;
                // The service is rewound only when the row is its current track. The cached
                // progress is cleared in both branches if a cache service is bound, and the list
                // is redrawn when anything changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    // Clear cache information, if any.
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                    }
                    refresh = true;
                } else if (cacheService != null) {

                    // Only clear cache information.
                    cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                    refresh = true;
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // Delete from cache
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Without a bound cache service a DELETE intent asks a started one to
                        // remove the file.
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, including those skipped because their feature is off
        // or their item is missing.
        return true;
    }

    /**
     * Before API 23 no runtime grant exists for system settings, so the check passes.
     */
    private boolean canWriteSystemSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending pair, then explains the need. The positive button opens the
     * write-settings screen for the named package with SETTINGSCAN_CODE, and every other outcome
     * clears the pair.
     */
    private void requestWriteSettingsWithDialog(int type, int index) {
        pendingSoundType = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app969775"));
                                startActivityForResult(intent, SETTINGSCAN_CODE);
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The result code is ignored; the grant is read again with canWriteSystemSettings. If granted,
     * setSoundWithPermission runs and may still ask for storage access before the sound is set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case SETTINGSCAN_CODE:
                if (canWriteSystemSettings()) {
                    // Set the sound with the stored settings.
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the sound types passed as codes from setSoundWithPermission. The
     * pending pair is cleared on every path, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Set the sound with the stored settings.
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Set the sound with the stored settings.
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Set the sound with the stored settings.
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACKINFO_PROGRESS = 3;
    private static final int DIALOG_TRACKINFO = 2;

    /**
     * Clears the task and pending item at once, then posts the rest to the main-thread handler
     * because task callbacks may arrive on another thread. Metadata other than the shared empty
     * instance adds the stream's song title after a blank line and a block of listener figures.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata meta) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACKINFO_PROGRESS);
                    // Compares by reference with the shared empty instance, so only that exact
                    // object means no stream data.
                    if (meta != null && meta != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (meta.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + meta.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online. Each
                        // figure follows on its own line, using the system line separator.
                        String shoutcast = getString((meta.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newline + getString(R.string.metadata_current_listeners,
                                meta.currentListeners, meta.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, meta.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, meta.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, meta.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewBadPage(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one. A null uri gives false, so
     * onPrepareDialog shows the empty info dialog instead of fetching.
     */
    private boolean isNewBadPage(String uri) {
        return (uri != null && ! uri.equals(lastBadHtml));
    }

    @Override
    public void onDelayedAdLoad() {
        // Lets the superclass run its delayed load first, then fills the content ad slot in this
        // layout.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code for the write-settings screen, checked in onActivityResult; it is separate from
     * the 1 to 3 permission request codes.
     */
    private static final int SETTINGSCAN_CODE = 50;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * SHUFFLE keeps the current drawable and takes the active color. Every other mode sets the
     * plain shuffle drawable and leaves the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) return;

        int iconColor = inactiveIconColor;
        switch(shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));

                break;
            case SHUFFLE:
                iconColor = activeIconColor;

                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
        }
        shuffleButton.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on our playlist and shuffles it when turned on. The service's list gets the
     * same mode but is shuffled only if its order differs from ours, so a list the two share is
     * not shuffled twice. The mode is then saved and optionally announced.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, and both repeat modes end in the active color. OFF
     * and unknown values use the plain drawable in the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView == null ) {
            return;
        }

        int iconColor = inactiveIconColor;
        switch(repeatMode) {
            case OFF:
                repeatImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                break;
            case ONE_TRACK:
                repeatImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                iconColor = activeIconColor;

                break;
            case ALL_TRACKS:
                repeatImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                iconColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);

                repeatImageView.setColorFilter(iconColor);

                iconColor = activeIconColor;
                break;
            default:
                repeatImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                iconColor = inactiveIconColor;
        }
        repeatImageView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service and our playlist, redraws the icon and persists it under
     * REPEAT_MODE; a null or empty message shows no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The share action is promoted to the bar or removed. The refresh action is kept only when
     * needRefresh is set, and a spinner requested before the menu existed is shown now via
     * refreshPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Adjust menu items as per settings.
        // -----------------------------------
        if (showShareAction) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // -----------------------------------

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display, so the checked entries in the shuffle and repeat submenus follow
     * the saved modes even after they were changed from the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows a progress spinner in place of the refresh action. If the menu is not built yet,
     * refreshPending remembers the request for onCreateOptionsMenu, and the flag is kept across
     * recreation.
     */
    private void showRefreshMenuItem() {
        refreshPending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            refreshPending = true;
        }
    }

    /**
     * Removes the spinner if the action exists and clears any remembered request.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshPending = false;
    }

    private boolean refreshPending;

    /**
     * Handled items are reported as handled directly; the rest go to the superclass. The repeat
     * entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventOccurred = false;
        int itemId = item.getItemId();
        switch(itemId) {
            case R.id.share:
                String message = "";

                // Prefers the service's now-playing text unless it is the "no track" text, plus
                // the current item's link. Without a service track it uses the playlist's current
                // item, and if all are empty it uses the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) message = getString(R.string.listening_to,
                        AppInfo.getName(this, accentColor));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                eventOccurred = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventOccurred = true;
                break;
            case R.id.shuffle_mode_off:
                // A null message shows no toast.
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventOccurred = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventOccurred = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventOccurred = true;
                }
                break;
            case R.id.stop:
                eventOccurred = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                // Saves the scroll position first, because expanding replaces the playlist and
                // refreshTrackList restores the saved position.
                saveListPosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                eventOccurred = true;
                break;

            default:
        }
        return (eventOccurred || super.onOptionsItemSelected(item));
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, because the manager writes whatever it holds as current.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev546104.app969775.Audio529388.PlaylistManager.action.SAVE",
                null, this, Audio529388_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529388_playlist.json");
        Audio529388_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sets as the manager's current playlist one built without tracks, holding path, source, saved
     * modes and owner. It then passes the ids of the four track resource arrays, asks the manager
     * to save after expanding and shows the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev546104.app969775.Audio529388.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio529388_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio529388/playlist_969775_546104_529388";

        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio529388_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529388_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529388_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529388_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529388_track_types);
        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529388_playlist.json");

        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshMenuItem();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the current position the user is on.
        saveListPosition();
        configRetained = false;
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * statusText records the last text shown, so it can be saved across recreation and compared
     * with the "no track" text. The view is looked up lazily because onStop and playTrackAt clear
     * it.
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value; it is used only to name the sound in error toasts.
     */
    private String getSoundTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Refuses in this order: no mounted storage, no playlist, an invalid or missing item, a live
     * stream, and a ringtone on a device without telephony, each with its own toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setSoundFromTrack(int trackIndex, int type) {

        boolean mounted = isStorageMounted();
        if (!mounted) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_TYPE", type);

        startService(setRingtoneIntent);
    }

    // Adopts the new playlist into the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both call sites the playlist field already holds newPlaylist. When the service's list
        // does not match it and is a different playlist, the service is left untouched. For the
        // same playlist, the current track's position is carried into the new copy, and the
        // service's state is copied before the new copy is installed.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first as an item and
                    // then by uri. For example, a current track at 5 in the old order and at 2 in
                    // the new one ends up at index 2.
                    int newIndex = serviceList.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Drops every broadcast unless the service holds our playlist, so updates from another
     * activity's playback do not reach these controls. Each state change also redraws the list so
     * row markers follow playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react when a track from our playlist is playing.
            if (!isCurrentPlaylistPlaying()) return;

            if ("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                // valueOf expects the STATE extra to name a PlaybackState constant, and throws for
                // a missing or unknown name.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is blanked only if it shows real text; an existing "no
                        // track" text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Preparing counts as playing for the buttons, but the time is reset and
                        // blinking stops until real progress arrives.
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateMediaControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }

            else if ("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev546104.app969775.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String text = TimeFormatter.format(pos);
                    setCurrentTimeText(text);
                }
            }

            else if ("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". Once the service has stopped, real text is
                // blanked unless "no track" is already shown, so a late title does not reappear
                // after stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Ignore the text once the service has stopped.
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }

            else if (!"com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app969775.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title line; a missing message leaves
                // the title as it was.
                String text = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the manager's answers. A loaded or expanded playlist replaces ours, takes the saved
     * modes, is synced into the service, and redraws the list and icons; a missing file triggers
     * an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app969775.Audio529388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced, so it compares against the old
                // list. A service with no list also counts as ours, and such a service is handed
                // the new list below.
                boolean playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // These settings values might have changed since it was last loaded
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio529388_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written straight back so the file carries the modes just
                    // applied.
                    savePlaylistToFile();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateMediaControls();

                    // Start blinking if paused.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev546104.app969775.Audio529388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.mivorio.dev546104.app969775.Audio529388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load, except the explicit save, since the expand request already
                // asked the manager to save after expanding.
                boolean playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));

                // These settings values might have changed since it was last loaded
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio529388_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back, so a failed expansion
                // does not leave it spinning.
                hideRefreshMenuItem();


            } else if (!"com.mivorio.dev546104.app969775.Audio529388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev546104.app969775.Audio529388.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        default:
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the controls bar and wires its buttons, sets up the list, restores saved fields
        // and reads the launch intent's autoplay index. It then obtains the playlist: it waits for
        // the manager if a load or expansion is running, loads the saved JSON for expandable
        // playlists, and otherwise builds the playlist from resources at once.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio529388_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Assign listeners to playback controls
        // ---
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
        // ---


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and throughout the class, so the layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean showPendingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) showPendingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay index is read only on a fresh launch, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is busy its broadcast will deliver the playlist. Only a fresh launch
        // recomputes whether the playlist is expandable, and the spinner is shown if an expansion
        // is under way.
        if (Audio529388_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio529388_track_types,
                        R.array.Audio529388_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio529388_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio529388_track_types,
                    R.array.Audio529388_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; it is 0 when a
                // track info dialog is showing or pending.
                loadPlaylistWithMaxAge(showingTrackInfo || showPendingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio529388/playlist_969775_546104_529388";

                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio529388_track_files,
                        R.array.Audio529388_track_titles,
                        R.array.Audio529388_track_descriptions,
                        R.array.Audio529388_track_types
                );

                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();

                playlist = playlistBuilder.build();
                refreshTrackList();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }


    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor)
    {
        // A background of -1 means the swatch has no color, so the controls bar keeps its
        // background; the text color is applied in either case.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    /**
     * The parameter shadows the field. -1 asks for the toolbar theme's text color, and if the
     * theme attribute does not resolve, the field keeps its earlier value. The inactive color is
     * the theme's secondary text color, or the active one without a theme. Transport icons and
     * texts take the active color, and the shuffle and repeat icons the inactive one.
     */
    private void applyThemeColors(int activeIconColor) {
        if (activeIconColor == -1) {
            // Get color from the toolbar theme for icons
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                this.activeIconColor = activeIconColor;
            }
        } else {
            this.activeIconColor = activeIconColor;
        }
        inactiveIconColor = this.activeIconColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.obtainStyle(this, toolbarTheme), this.activeIconColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }

        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Uses the managed dialog API. The info dialog is built once around trackInfoView and refilled
     * in onPrepareDialog, while the progress dialog's cancel stops the running task and removes
     * the dialog so the next request creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            case DIALOG_TRACKINFO_PROGRESS:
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
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACKINFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For the info dialog it fills five sections, each hidden with
        // its heading and rule when empty. For the progress dialog it starts the metadata fetch
        // for pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACKINFO:
                if (!showingTrackInfo || trackInfoView == null) break;
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    tv.setText(text);
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistRightHeader = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistRightHeader != null) {
                        artistRightHeader.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistRightHeader != null) {
                        artistRightHeader.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumRightHeader = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumRightHeader != null) {
                        albumRightHeader.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumRightHeader != null) {
                        albumRightHeader.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearRightHeader = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearRightHeader != null) {
                        yearRightHeader.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearRightHeader != null) {
                        yearRightHeader.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRightHeader = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRightHeader != null) {
                        shoutcastRightHeader.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastRightHeader != null) {
                        shoutcastRightHeader.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRightHeader = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRightHeader != null) {
                        descriptionRightHeader.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posting the scroll delays it until after layout, since scrolling
                            // before the text is measured would be clamped to the top.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionRightHeader != null) {
                        descriptionRightHeader.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACKINFO_PROGRESS:
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    boolean isLiveStream = item.type.isLive();
                    // Live streams use StreamMetadataTask2, unless the uri is the last one that
                    // failed, in which case the empty info dialog is shown at once.
                    if (isLiveStream) {
                        if (isNewBadPage(item.uri)) {
                            pendingTrackItem = item;
                            StreamMetadataTask2 streamTask = new StreamMetadataTask2(new TrackInfoListener(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallbackHandler callback = new TrackInfoCallbackHandler(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            infoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset tracks are opened relative to the playlist folder when
                                // there is one. For example, folder "sounds" and uri "a.mp3" give
                                // "sounds/a.mp3".
                                String fullFilename = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullFilename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // The progress dialog was shown with no item to look up, for example after the
                    // item was cleared, so it is dismissed with an error toast.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Receives stream metadata from StreamMetadataTask2. It clears the activity's task fields at
     * once, then on the main thread records a null result as the last bad uri before showing the
     * dialog, which treats null as no metadata.
     */
    static class TrackInfoListener implements StreamMetadataTask2.Listener {
        final Audio529388 activity;
        final AudioItem item;

        public TrackInfoListener(Audio529388 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadata(final TrackMetadata metadata) {
            if (activity == null) return;
            activity.infoTask = null;
            activity.pendingTrackItem = null;
            if (item == null) return;
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (metadata == null) {
                            activity.lastBadHtml = item.uri;
                        }
                        activity.showTrackInfoDialog(item, metadata);
                    }
                });
            }
        }
    }

    /**
     * Receives file metadata. On the main thread it dismisses the progress dialog and fills the
     * info fields, using the item's title when info is null or its title is empty, and blanks
     * artist, album and year when info is null. The stream block is left empty.
     */
    static class TrackInfoCallbackHandler implements TrackInfoCallback {
        final Audio529388 activity;
        final AudioItem item;

        public TrackInfoCallbackHandler(Audio529388 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            if (activity == null) return;
            activity.infoTask = null;
            activity.pendingTrackItem = null;
            if (item == null) return;
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(DIALOG_TRACKINFO_PROGRESS);
                        activity.trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                        activity.trackInfoArtist = info != null ? info.artist : "";
                        activity.trackInfoAlbum = info != null ? info.album : "";
                        activity.trackInfoYear = info != null ? info.year : "";
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(DIALOG_TRACKINFO);
                    }
                });
            }
        }
    }

    /**
     * Posted when an asset's file descriptor cannot be opened. It retries the same item with the
     * stream metadata task and the live-stream listener.
     */
    static class TrackInfoFallback implements Runnable {

        private final Audio529388 activity;
        private final AudioItem item;

        public TrackInfoFallback(Audio529388 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Try the stream method as a fallback
            AudioItem fallbackTrackItem = item;
            activity.pendingTrackItem = fallbackTrackItem;
            StreamMetadataTask2 streamTask = new StreamMetadataTask2(
                    new TrackInfoListener(activity, fallbackTrackItem));
            activity.infoTask = streamTask;
            streamTask.execute(new String[]{fallbackTrackItem.uri});
        }
    }

    /**
     * Dismisses the progress dialog and shows the unable-to-get-track-info toast.
     */
    static class TrackInfoErrorRunnable implements Runnable {
        private final Audio529388 activity;

        public TrackInfoErrorRunnable(Audio529388 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(Audio529388.DIALOG_TRACKINFO_PROGRESS);
            Toast.makeText(activity, activity.getString(R.string.unable_to_get_track_info),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Writes every key that onCreate reads back. The info dialog's scroll offset is read from
        // the live view only while that dialog is showing.
        super.onSaveInstanceState(savedState);

        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onStart() {
        // Binds the player service with the START action unless a binding exists or is in
        // progress; serviceBinding blocks a second bind before the connection callback arrives.
        // Each local receiver is registered only if it is null, matching the unregister and clear
        // in onStop.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Start music service
            Intent startService = new Intent("com.mivorio.dev546104.app969775.audio.action.START",
                    null, this, AudioService.class);
            startService.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
            bindService(startService, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.Audio529388.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529388.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529388.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from whatever the service reports, or resets them to no track
        // while the binding is still pending.
        updateMediaControls();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is saving or expanding already, cancels
        // the cache sync, unbinds the player, unregisters the receivers and clears the cached
        // views so onStart and later calls look them up again.
        super.onStop();

        if (playlistExpandable) {
            if (! Audio529388_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds in both states, so a bind still in progress is released and onStart can bind
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshMenuItem();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running metadata fetch and stops the blink timer. audioService is cleared
        // before the superclass tears down the activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // For expandable playlists the manager's stored status picks the next step: EXPANDED leads
        // to a fresh expansion, and SAVED to a load of a file up to one day old.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio529388_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * One Toast is reused so quick mode changes replace its text instead of queuing several
     * toasts; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reads the activity's own preferences file, separate from the settings file, and scrolls to
     * the saved row, or to 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 meaning none visible and saved as 0. The
     * playlist's player state and current index are stored with it, and commit writes all of them
     * at once.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Pause shows only while playing and the service holds our playlist, and play shows otherwise,
     * so exactly one of the two is visible once both views are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean actualPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actualPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actualPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Key for the saved first visible row, shared by saveListPosition and restoreListPosition.
     */
    final protected static String LIST_INDEX_KEY = "listIndex";
}
