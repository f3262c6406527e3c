/*
 * Shows a playlist defined by resource arrays, with play, pause, seek, previous, next, shuffle and
 * repeat controls. Playback runs in a bound AudioService: the activity sends it startService
 * intents and follows it through local broadcasts. The list itself comes from
 * Audio529394_PlaylistManager, which loads, expands or saves it; the Playlist object passes
 * through the manager's static setCurrentPlaylist and getCurrentPlaylist, and each outcome comes
 * back as a broadcast to PlaylistManagerReceiver. onStart binds the service and registers three
 * receivers once each, and onStop saves the list, unbinds, unregisters and drops the cached views.
 * The row context menu offers track info, sharing, caching and setting a track as a system sound.
 * Track info is fetched by a background task behind a progress dialog and shown from fields kept
 * in the saved instance state.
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
 * Acts as its own click, item-click and context-menu listener for the controls and the playlist
 * adapter. Two playlists are in play: the field playlist is what the screen shows, and
 * audioService.getPlaylist() is what the service plays. Most actions compare the two with
 * isSamePlaylist before they change playback, so that a list started elsewhere is not disturbed.
 */
public class Audio529394 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids for showDialog: SHOW_INFO_DIALOG holds the finished track details, and
     * TRACK_INFO_DIALOG is the progress dialog shown while they load.
     */
    private final static int SHOW_INFO_DIALOG = 2;
    private final static int TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write settings screen started in handleWriteSettings and checked
     * in onActivityResult. It stays clear of the request codes 1 to 3 that handleStorageForSound
     * passes to requestPermissions.
     */
    private final static int WRITE_SETTINGS_PERMISSION = 50;
    private static boolean debugEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves the app name resource; the share actions use it to build
     * the fallback text.
     */
    int appIconRes = -1;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the result dialog shows. onPrepareDialog hides each section
     * whose string is null or empty, and all of them are saved and restored across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Track whose details are being fetched; it is non-null from the context menu choice until
     * viewTrackInfo, resetTrackInfo, a cancel or onDestroy clears it. It is saved as a parcelable,
     * so a recreated activity knows a lookup was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose status lookup failed, compared by isDifferentFromLastBad. Being
     * volatile, a write from any thread is visible to the UI thread without locking.
     */
    volatile String lastBadHtml;
    /**
     * Set by cacheConnection. While it is null, the cache actions fall back to starting
     * AudioCacheService with an intent that carries the URI.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * Timer that toggles the current-time text while playback is paused. blinkVisible is the
     * visibility the next tick applies.
     */
    private BlinkTimer blinkTimer;
    private boolean blinkVisible;
    /**
     * Set as soon as bindService is called, before onServiceConnected sets serviceBound. onStart
     * and playTrackAt use it to avoid binding twice, and onStop unbinds while either flag is set.
     */
    private boolean bindRequested;
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    private CacheSyncTask cacheTask;
    private boolean alarmEnabled;
    /**
     * pendingRingtoneType and pendingItemIndex hold a set-as-sound request while permission
     * dialogs or the settings screen are open. -1 in either means nothing is pending, and every
     * outcome resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service exist; refreshPlaylistView and
     * onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private boolean notificationEnabled;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it only for an expandable
     * playlist, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the launching intent, or -1. It is consumed once, by whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and the service.
     */
    private int autoPlayTrack;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private PlayerType playerType;
    private int activeColor;
    private int inactiveColor;
    private boolean serviceBound;
    private boolean ringtoneEnabled;
    private boolean shareEnabled;
    private boolean shareOnActionBar;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. Several handlers
     * compare it with the no_track string to decide whether to replace the title, and it is saved
     * in the instance state.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so quick repeated taps replace its text instead of queueing
     * new toasts.
     */
    private Toast toast;
    /**
     * True while the track info result dialog should be shown. The dialog's OK and cancel clear
     * it, and onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private int toolbarColor;

    public Audio529394() {
        // Both colors start at the same constructor default. applyToolbarColor replaces them once
        // the toolbar theme resolves.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.autoPlayTrack = -1;
        this.serviceBound = false;
        this.bindRequested = false;
        this.alarmEnabled = true;
        this.notificationEnabled = true;
        this.ringtoneEnabled = true;
        this.shareEnabled = true;
        this.shareOnActionBar = true;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.blinkVisible = false;
        // Each tick flips the time view: blinkVisible starts false, so the first tick hides the
        // text, the second shows it, and so on. The null check covers ticks that arrive before the
        // view has been looked up.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Asks the shared checker whether the parent screen can be reached, passing the fixed key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent class names come from a string-array resource, so they can change without code
     * changes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True only when the service is bound, a playlist is shown, and the service's playlist is the
     * same one. Transport and seek actions use this test to decide whether they may act on the
     * service.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of the play and pause buttons. The caller's flag is ANDed with
     * isPlayingThisPlaylist, so while the service plays another list this screen keeps the play
     * button. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The bar is looked up
     * on every call because onStop sets the field to null.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // This branch is for a service that plays this playlist; the else branch further down
            // puts the controls into the idle state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or the title is no_track, so an error message written by the ERROR
                    // broadcast stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 means the service has none yet; the bar and the label then
                    // show 0 and "0:00". The same -1 rule applies to the duration below.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    // Starts the one-second polling loop in progressUpdater, which reschedules
                    // itself for as long as the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only a user drag moves playback, and only when this playlist is the one playing.
                // The time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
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
            }
        }
    }

    /**
     * Fixed answers for the base activity: this is not a detail screen, it has a toolbar, and it
     * does not handle a custom window color.
     */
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
     * Negative positions, such as a row with no adapter position, are ignored. Any other row
     * starts playing through playTrackAt.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's group id names the action and its item id carries the row position.
     * onContextItemSelected reads both, so the numbers 1, 2, 3, 4 and 6 must match its cases. The
     * ringtone entry is offered only on hardware that has telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "Title (Album, Artist, Year)" from the parts present, then appends the URI for remote
     * items. For example, title "Song", artist "Band", year "1999" and no album give "Song (Band,
     * 1999)". Without a title the URI alone is used; a non-empty result is wrapped in the
     * listening_to string, and an empty one is returned as "".
     */
    private String nowPlayingText(AudioItem item) {
        // An item with no title but a non-empty URI yields the URI alone. With a null item the
        // method returns "".
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    title = item.uri;
                }
            }
        }
        if (title == null || title.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * The menu item id is the playlist position set in onCreateContextMenu. An id of -1 or an
     * unknown group goes to super. Every listed group returns true, including cases that end up
     * doing nothing, such as share while it is disabled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Shares "listening to" text built by nowPlayingText. When that text is empty, the
                // app name is used instead. A missing playlist or item only shows a toast.
                case 4: {
                    if (!shareEnabled) {
                        break;
                    }
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String title = nowPlayingText(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getName(this, appIconRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                }
                // Resets a track's saved progress to zero. If the row is the current track of the
                // list the service plays, the service also stops auto-play and seeks to 0.
                // Otherwise only the cache service's record changes. The list is redrawn only if
                // something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean dirty = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(id), 0);
                            }
                            dirty = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(id), 0);
                            dirty = true;
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Pause applies only to the row that is the current track of the list the service
                // plays; any other row is ignored. The stop case below uses the same guard.
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(id)) {
                            break;
                        }
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(id)) {
                            break;
                        }
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Both groups play the chosen row.
                case 14:
                case 15: {
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Downloads a cacheable, non-live track without playing it afterwards. A bound
                // cache service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY
                // false starts it.
                case 12: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLive()) {
                        break;
                    }
                    Intent intent = null;
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
                    }
                    else {
                        audioCacheService.download(audioItem.uri);
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist == null || audioCacheService == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }
                // Deletes a cached file, either through the bound cache service or through a
                // DELETE intent when it is not bound.
                case 19: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem == null) {
                        break;
                    }
                    Intent intent = null;
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                    }
                    else {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                    break;
                }
                // Downloads a track and has the cache service play it once the download is done.
                // The PLAY PendingIntent carries the track index, player type 0, the playlist id,
                // the manager prefix, the title, and a second PendingIntent that reloads the saved
                // playlist file first.
                case 11: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLive()) {
                        break;
                    }
                    // Every PendingIntent here gets a new request code from IdGenerator. Intents
                    // that differ only in their extras would otherwise resolve to the same
                    // PendingIntent and overwrite each other's extras.
                    int requestCode = IdGenerator.next();
                    String title = audioItem.title;
                    Intent autoPlayIntent = new Intent("com.mivorio.dev546104.app969775.audio.action.PLAY", null, this, AudioService.class);
                    autoPlayIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", id);
                    autoPlayIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        autoPlayIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID", playlist.id);
                    }
                    autoPlayIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_MANAGER_PREFIX", Audio529394_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        autoPlayIntent.putExtra("com.mivorio.dev546104.app969775.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio529394_PlaylistManager.createLoadIntent(this, FILENAME);
                    autoPlayIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                    if (autoPlayPendingIntent != null) {
                        Intent intent = null;
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                        }
                        else {
                            audioCacheService.requestDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // The three sound groups share one path. On API 23 and above, write settings
                // access comes first; then the storage permission; then setAsSound. The group id,
                // 1 to 3, is passed along as the pending type.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStorageForSound(1, id);
                        }
                        else {
                            handleWriteSettings(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStorageForSound(2, id);
                        }
                        else {
                            handleWriteSettings(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStorageForSound(3, id);
                        }
                        else {
                            handleWriteSettings(3, id);
                        }
                    }
                    break;
                }
                // Records the item and opens the progress dialog. onPrepareDialog for
                // TRACK_INFO_DIALOG starts the actual lookup.
                case 6: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The share item is pinned to the action bar or removed. The refresh item is kept only while
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     * menuEnabled is false when handed to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean menuEnabled = false;
        if (shareOnActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, menuEnabled);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529394_activity_title);
    }

    /**
     * The shuffle cases leave handled false, so super.onOptionsItemSelected also runs for them.
     * Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Saves the scroll position, then rebuilds the list from resources through the
            // playlist manager. The spinner started by expandPlaylist stops when the EXPANDED or
            // ERROR broadcast arrives.
            case R.id.refresh: {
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
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            // Uses the service's now-playing text whenever it has a track, even a track from
            // another list, and appends the playing item's URI when it has a link. Without a
            // service track, the shown list's current item is used. If both give nothing, the text
            // names the app.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasLink()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = nowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getName(this, appIconRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Stop is forwarded only while the service is bound, but the item counts as handled
            // either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio item that matches the stored modes. Any repeat mode other than ONE_TRACK
     * and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context-menu group ids passed as requestCode in
     * handleStorageForSound. They map to the sound type constants 1, 2 and 4; for example, request
     * 3 sets an alarm sound. The pending pair is cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RINGTONE_TYPE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, NOTIFICATION_TYPE);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, ALARM_TYPE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Sets the shown list's cursor first, so the service, which is handed this playlist, starts at
     * the chosen row. Nothing is sent without a bound service and an adapter item at that index.
     * trackTitleView is cleared so the next title update looks the view up again.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, the same PLAY intent is used to bind. updateSeekBar
            // then runs from onServiceConnected rather than here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Polls the service once a second while it reports playing. The loop ends when playback stops
     * or pauses, or when onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The time setters and setTrackTitle look their view up on first use and cache it. A missing
     * view is skipped silently, though setTrackTitle still records statusText.
     */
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

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Leaves the time text visible, because the timer may have stopped mid-blink while the text
     * was hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist is published through the manager's static holder before the service starts,
     * because the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529394.PlaylistManager.action.SAVE", null, this, Audio529394_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", FILENAME);
        Audio529394_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The maximum age goes to the manager as an extra. onCreate passes TIME_TO_REFRESH normally
     * and 0 while track info is shown or being fetched; onRestart passes TIME_TO_REFRESH.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529394.PlaylistManager.action.LOAD", null, this, Audio529394_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The flag stays set until a refresh menu item exists to show the progress view.
     * onCreateOptionsMenu calls this again once the menu is built.
     */
    private void startRefreshSpinner() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes an empty playlist carrying the path, the current modes and this class as owner. It
     * then asks the manager to fill that playlist from the four resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529394.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio529394_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio529394/playlist_969775_546104_529394";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio529394_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529394_track_files);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529394_track_titles);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529394_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529394_track_types);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. The list position and player
     * state use getPreferences, a separate file private to this activity.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev546104.app969775.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) stored as 0, together with the
     * player state and current track index. commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            position = position != -1 ? position : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Only the scroll position is restored; the stored player state and current track are not read
     * here.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Shuffles the shown list. The service's list is reshuffled only when its order differs from
     * the shown list afterwards; when both fields hold the same object, it is therefore not
     * shuffled twice. The mode is then drawn, stored and optionally announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && !(playlist != null ? servicePlaylist.hasSameOrder(playlist) : false)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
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
     * The stored preference defaults to SEQUENTIAL, so the fallback to the playlist or the service
     * is reached only when no preferences object is returned. The same holds for getRepeatMode
     * with OFF.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the service and on the shown list separately, so both follow it even when
     * they are different objects. The mode is then drawn, stored and optionally announced.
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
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
     * SEQUENTIAL gets the plain shuffle icon in the inactive color. SHUFFLE keeps the current icon
     * and takes the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF ends in the inactive color. ONE_TRACK switches to the repeat-one icon, and both
     * ONE_TRACK and ALL_TRACKS end with the active color filter from the last line.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissal with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Clears the lookup state at once and then does all dialog work in a runnable posted to the
     * handler. Nothing is shown if the handler is null.
     */
    void viewTrackInfo(final AudioItem item, final TrackMetadata md) {
        infoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_DIALOG);
                    String details = "";
                    // Stream details are used only when the metadata is not the shared
                    // TrackMetadata.empty() instance, compared by reference. The song title is
                    // appended after a blank line: title "Radio" with song "Tune" gives "Radio",
                    // an empty line, then "Tune". The details list status, listeners, peak,
                    // maximum and bitrate, one per line.
                    if (md != null && md != TrackMetadata.empty()) {
                        String delimiter = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (md.getSongTitle().length() > 0) {
                            trackInfoTitle += delimiter + delimiter + md.getSongTitle();
                        }
                        details = "" + getString(md.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter +
                            getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + delimiter +
                            getString(R.string.metadata_peak_listeners, md.peakListeners) + delimiter +
                            getString(R.string.metadata_max_listeners, md.maxListeners) + delimiter +
                            getString(R.string.metadata_bitrate, md.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = details;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /** Ends the track info lookup: no task runs and no track waits for it. */
    void resetTrackInfo() {
        infoTask = null;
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

    // Aligns the loaded playlist's position and state with the one the service is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Skipped without a service or new list. When the service holds no list, the new one is
        // handed to it without index or state syncing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Index work happens only when the service's list does not match the shown one but
                // is the same playlist as the new one. A service list for a different playlist
                // returns here, and the service keeps playing its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // playing. Otherwise that item is searched in the new list, first as an item
                    // and then by URI. For example, an item at index 3 that now sits at 5 moves
                    // the cursor to 5. No match leaves the index unchanged.
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            servicePosition = newPlaylist.indexOf(serviceAudioItem);
                            if (servicePosition == -1) {
                                servicePosition = newPlaylist.indexOf(serviceAudioItem.uri);
                            }
                        }
                        else {
                            servicePosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Write settings access is a runtime grant only from API 23; earlier versions always report
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On returning from the settings screen, access is checked again. If it was granted and a
        // request is pending, that request continues to the storage step; otherwise the pending
        // request is dropped. super is called in every case.
        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    handleStorageForSound(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on a device
     * with no phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts the type constants 1, 2 and 4, not the menu group ids 1 to 3. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        switch (type) {
            case RINGTONE_TYPE: {
                nameRes = R.string.ringtone;
                break;
            }
            case NOTIFICATION_TYPE: {
                nameRes = R.string.notification_sound;
                break;
            }
            case ALARM_TYPE: {
                nameRes = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(nameRes);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in this order: storage mounted, playlist present, valid index, item present, not a
     * live stream, and telephony for ringtones. Each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the type, and its result
     * broadcasts go to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        if (!hasTelephony() && type == RINGTONE_TYPE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request before asking. OK opens the system screen that manages write settings for
     * this app's package, and the answer comes back in onActivityResult. Cancel, any other button
     * and dismissal all clear the pending pair.
     */
    private void handleWriteSettings(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev546104.app969775"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                        default: {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * The pending pair must be set before the permission request, because
     * onRequestPermissionsResult reads pendingItemIndex. When the system says a rationale is due,
     * the dialog is shown first and OK requests the permission. The group id doubles as the
     * request code.
     */
    private void handleStorageForSound(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio529394.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                                default: {
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        }
        else {
            // Permission already held: the group id maps to its type (3 to ALARM_TYPE, 4), the
            // sound is set at once, and nothing stays pending.
            switch (ringtoneType) {
                case 1: {
                    setAsSound(trackIndex, RINGTONE_TYPE);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, NOTIFICATION_TYPE);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, ALARM_TYPE);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Play hands the shown list to the service and starts its current index, or 0 without a list,
     * with player type 0. Pause and stop are forwarded only while the service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service. Otherwise
            // they only move the shown list's cursor and redraw the rows, without starting
            // playback. With no list at all, a toast says so.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and announces the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves one step through OFF, then ONE_TRACK, then ALL_TRACKS, then back to
            // OFF, with a toast naming the new mode.
            String message = null;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                }
                case ONE_TRACK: {
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                }
                case ALL_TRACKS: {
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers. Load and expand results replace the shown list with
     * the manager's static current playlist, reapply the stored modes, and sync it with the
     * service. A missing saved list falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app969775.Audio529394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the shown list is replaced: true when the service has no list or
                // is playing the old shown list. In that case the service is switched to the new
                // object afterwards.
                boolean playlistContainsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio529394_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat modes override whatever the loaded file
                    // contained.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load the list is saved again, and the controls are refreshed. If the
                    // service is paused on this list, blinking starts.
                    savePlaylist();
                    if (playlistContainsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev546104.app969775.Audio529394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev546104.app969775.Audio529394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistContainsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio529394_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistContainsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no expanded list was returned.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev546104.app969775.Audio529394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to update once the playlist is saved
            }
            else if ("com.mivorio.dev546104.app969775.Audio529394.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is turned into a PlaylistStatus with valueOf, which throws on
                // a name that matches no constant. Only ERROR_EXPANDING needs an action: ending
                // the refresh spinner.
                String resultString = intent.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS");
                if (resultString != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(resultString);
                    switch (result) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the audio service. Every broadcast is dropped unless the service is playing this
     * screen's list, so another list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title with the pause button and resets the time. Playing
                // re-syncs through updateSeekBar, which restarts the polling loop. Paused starts
                // blinking. Stopped resets to "0:00" and blanks the title unless it already reads
                // no_track. The list is redrawn after any state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED".equals(action)) {
                // Only applies while a seek bar is cached; a missing position extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app969775.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped blanks the title instead, unless it currently reads no_track; so a
                // stopped player shows either nothing or no_track.
                String newTitle = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.NOW_PLAYING_TEXT");
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newTitle = "";
                }
                setTrackTitle(newTitle);
            }
            else if ("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED".equals(action)) {
                // track changes are picked up through the state broadcasts
            }
            else if ("com.mivorio.dev546104.app969775.broadcast.ERROR".equals(action)) {
                // The error text replaces the title and stays there until a broadcast or
                // updateSeekBar writes a new one.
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
            if (!"com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app969775.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Created with the activity, so it posts to the main thread's looper. viewTrackInfo and
     * onPrepareDialog use it to run dialog work on that thread.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int lastRotation = -1;

    /**
     * Sets up the controls and the list, restores the saved fields, then obtains a playlist. When
     * the manager is not busy, an expandable list is loaded from its file and any other list is
     * built directly from resources. When the manager is already loading, only the flags and the
     * spinner are restored, and its broadcast later supplies the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio529394_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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
        // The play, pause, previous, next, shuffle and repeat views are found by id after the stub
        // is inflated, so the stub must come first.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconRes == -1) {
            appIconRes = AppInfo.getAppNameResId(this);
        }
        boolean showInfo;
        if (savedInstanceState != null) {
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still under way at save time counts as showing info, so the playlist load
            // below uses age 0.
            if (gettingTrackInfoItem != null) {
                showInfo = true;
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
        }
        else {
            showInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The auto-play index is read only on a fresh start, so recreating the activity does
            // not restart the track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio529394_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529394_track_types, R.array.Audio529394_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is TIME_TO_REFRESH, 60 × 60 × 24 × 1000 = 86,400,000 ms (one
                // day), unless track info is shown or pending, when it is 0.
                loadPlaylist(!showingTrackInfo && !showInfo ? TIME_TO_REFRESH : 0);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio529394/playlist_969775_546104_529394";
                builder = builder.fromResources(this, R.array.Audio529394_track_files, R.array.Audio529394_track_titles, R.array.Audio529394_track_descriptions, R.array.Audio529394_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio529394_track_types, R.array.Audio529394_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio529394_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation time.
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * SHOW_INFO_DIALOG keeps its inflated view in trackInfoView, where onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position; OK and cancel end showingTrackInfo.
     * TRACK_INFO_DIALOG is an indeterminate progress dialog whose cancel stops the running task
     * and removes the dialog, but only while a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOW_INFO_DIALOG: {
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
            }
            case TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_DIALOG);
                        }
                    }
                });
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
     * Called on every showDialog. For SHOW_INFO_DIALOG it copies the trackInfo fields into the
     * view. For TRACK_INFO_DIALOG it starts the background lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream details and description each follow one rule:
                // heading, divider and text are shown only when the string is non-empty, and all
                // three are hidden otherwise.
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the new text has been laid out;
                        // scrolling at once could clamp to the old content height.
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
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_DIALOG) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live stream whose URI failed last time skips the network request and shows
                    // the playlist fields only. A failure is recorded in lastBadHtml when the status page
                    // is missing or unreadable.
                    if (isDifferentFromLastBad(item.uri)) {
                        gettingTrackInfoItem = item;
                        StreamMetadataTask2 streamTask = new StreamMetadataTask2(new Audio529394$16(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    viewTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                // Non-live tracks use one callback for two sources: assets read through an
                // AssetFileDescriptor, and everything else read from the URI by
                // StreamMetadataTask.
                gettingTrackInfoItem = item;
                TrackInfoCallback listener = new Audio529394$17(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path puts the playlist folder in front when there is one:
                        // folder "music" with URI "a.mp3" gives "music/a.mp3". A null or empty
                        // folder leaves the URI as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the lookup state is cleared and a
                        // runnable built with this activity and the item is posted to the handler.
                        e.printStackTrace();
                        infoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio529394$18(this, item));
                        }
                        return;
                    }
                }
                StreamMetadataTask urlTask = new StreamMetadataTask(listener);
                infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is closed and a toast says so. It is
            // posted so the removal happens after the dialog being prepared is shown.
            if (handler != null) {
                handler.post(new Audio529394$19(this));
            }
        }
    }

    /**
     * Reloads the content ad into the same layout once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata task, stops the blinker and drops the service reference. Unbinding
     * happens in onStop, not here.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * The scroll position and player state are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Only expandable playlists refresh on restart. A last status of EXPANDED re-expands from
     * resources, and SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio529394_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TIME_TO_REFRESH);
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
     * Marks that this instance is being carried across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back, including the literal
     * "LastBad7Html". The scroll offset is read from the live dialog only while it is showing;
     * otherwise the last stored offset is not written.
     */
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
     * Binds with the START action and player type 0 unless a bind is already bound or requested.
     * Each receiver is registered only when its field is null, which onStop restores.
     * updateSeekBar runs straight away, so the controls show the idle state until the service
     * connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev546104.app969775.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.Audio529394.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529394.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio529394_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind that was requested but has not connected yet, since
        // bindService has already registered the connection.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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
        // Cached views are dropped so the next start looks them up again; updateSeekBar and
        // progressUpdater rely on seekBar being null after this.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The base class's onUserLeaveHint is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the base class with this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 derives the active color from the toolbar theme's text color; any other value is used as
     * given. The inactive color is the theme's secondary text color, else the active color. If no
     * toolbar theme resolves, both keep their constructor defaults.
     */
    private void applyToolbarColor(int themeColor) {
        if (themeColor == -1) {
            int theme_id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme_id != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, theme_id));
            }
        }
        else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;
        int theme_id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme_id != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, theme_id), activeColor);
        }

        // Transport buttons, title and both times use the active color. Shuffle and repeat start
        // inactive until updateShuffleIndicator and updateRepeatIndicator recolor them by mode.
        View view = findViewById(R.id.play);
        if (view != null) {
            ((ImageView) view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            ((ImageView) view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.track_title);
        if (view != null) {
            ((TextView) view).setTextColor(activeColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            ((TextView) view).setTextColor(activeColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            ((ImageView) view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            ((ImageView) view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ((ImageView) view).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ((ImageView) view).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.time_total);
        if (view != null) {
            ((TextView) view).setTextColor(activeColor);
        }
    }

    /**
     * A main color of -1 leaves the control bar background as it is. The title color is passed on,
     * and -1 there means "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int titleColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * Creates the adapter on first use and only swaps its playlist afterwards. It then restores
     * the scroll position and handles any pending auto-play. Auto-play waits for
     * onServiceConnected while the service is not bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529394));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean ok;
            // A launch index wins over autoPlayPending. Playback starts only when the service is
            // stopped, or paused on a different list, so a track paused on this list is not
            // restarted. The index is cleared whether or not it was played.
            if (autoPlayTrack >= 0) {
                ok = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ok)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                ok = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ok)) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A null URI returns false, so a live stream without a URI never starts a network lookup.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            // serviceBound is set before updateSeekBar, and playTrackAt below depends on it: with
            // the flag set it updates the controls instead of binding again.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // An empty service receives the shown list. A service already holding the same
            // playlist has its instance adopted, so the screen and the service share one object
            // and their cursors stay in step. A service playing a different list is left alone,
            // although pending auto-play still runs playTrackAt, which hands the shown list to the
            // service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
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
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * These sound type values differ from the menu group ids: group 3 maps to ALARM_TYPE 4. Only
     * handleStorageForSound and onRequestPermissionsResult translate between the two.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 4;
    /**
     * File name used by every save, load and expand request to the playlist manager.
     */
    private static final String FILENAME = "Audio529394_playlist.json";
    private static final long TIME_TO_REFRESH = 60 * 60 * 24 * 1000;
    /**
     * On connect, the cache service is pointed at "audio_cache.dat" and told to merge and delete
     * "Audio529394_cache.dat". Disconnect clears cacheBound and cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio529394_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground and onPostExecute dereference it
         * without a null check.
         */
        Audio529394 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread and reads the activity's fields directly. It returns true
            // when any cache entry changed, and onPostExecute redraws the list only in that case.
            boolean synced = false;
            Playlist localPlaylist = activity.playlist;
            if (localPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean preloadEnabled = CacheSettings.isQueueEnabled();
                // With the service bound, each cached track is reconciled. Locked entries are
                // unlocked when caching is off or the file is missing. DOWNLOADED entries are
                // locked when the file exists and reset to NONE otherwise.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem si = activity.playlist.getItem(i);
                        if (si != null) {
                            String uri = si.uri;
                            boolean thisTrackSelected = si.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.locked) {
                                    if (!(cacheEnabled && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(ci.fileName))).exists())) {
                                        activity.audioCacheService.setLocked(uri, false);
                                        synced = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(ci.fileName))).exists()) {
                                        activity.audioCacheService.setLocked(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    synced = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued entries start downloading only while preloading is
                                // enabled and the track is cacheable and not live. PLAYING and
                                // STREAMING marks are moved to STOPPED unless the track is the
                                // selected one in the list the service plays.
                                if (preloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (si.isCacheable() && !si.type.isLive()) {
                                        activity.audioCacheService.download(si.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !thisTrackSelected) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        synced = true;
                                    }
                                }
                            }
                            // The selected track of the playing list then takes its mark from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused. A
                            // stopped service leaves its mark unchanged.
                            if (isCurrentPlaylist && thisTrackSelected) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    synced = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    synced = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the lock and DOWNLOADED checks run, because there
                    // is no playback state to copy.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem si = activity.playlist.getItem(i);
                        if (si != null) {
                            String uri = si.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.locked) {
                                    if (!(cacheEnabled && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(ci.fileName))).exists())) {
                                        activity.audioCacheService.setLocked(uri, false);
                                        synced = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(ci.fileName))).exists()) {
                                        activity.audioCacheService.setLocked(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    synced = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            return synced;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean synced = (Boolean) result;
            if (!isCancelled() && synced) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
