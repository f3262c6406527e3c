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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so PlaylistAdapter routes row taps to onItemClick and context-menu
 * requests to onCreateContextMenu with the row position.
 */
public class Audio529363 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the legacy managed dialogs: showDialog and removeDialog take them, and
     * onCreateDialog and onPrepareDialog switch on them to build and fill the track info dialog or
     * the progress dialog shown while metadata is fetched.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so an open track info
     * dialog, its text and its scroll offset survive recreation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Holds the parcelable pendingTrack; onCreate treats its presence as a lookup in progress and
     * then asks the playlist manager to load with a max age of 0.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Keys for the refresh spinner request, the refresh item's presence, the expandable flag and
     * the title text, all restored in onCreate.
     */
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Context menu group ids. onContextItemSelected switches on the group id to pick the action,
     * while the item id carries the playlist position of the long-pressed row; ids 1 to 3 also
     * serve as permission request codes.
     */
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;

    /**
     * Group ids for the cache and playback actions handled in onContextItemSelected; each also
     * uses the item id as the row position.
     */
    private static final int DOWNLOAD_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_EVERYTHING_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_STREAM_MENU_GROUP = 14;
    private static final int PLAY_CACHED_FILE_MENU_GROUP = 15;

    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESTART_MENU_GROUP = 18;
    private static final int REMOVE_FROM_CACHE_MENU_GROUP = 19;

    /**
     * Set in onCreate from Playlist.isExpandable and kept across recreation; it decides whether
     * onRestart reloads through the manager and whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Called by PlaylistAdapter when a row is tapped.
     */
    @Override public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored rather than passed to playTrackAt.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and reset to false in each onPause.
     */
    private boolean retainingConfig;
    /**
     * Refreshed from PodcastPreferences.getPlayerType in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions through the
     * local broadcast manager and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the service's state, position, now-playing text, track and error broadcasts;
     * registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Any broadcast is dropped while the service's playlist is not this activity's
            // playlist (or either is missing), so playback started from another list leaves this
            // screen's controls alone.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED".equals(action)) {
                // The service sends the state as an enum name; valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException if the
                // extra is missing.
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                // Preparing shows the new title and the pause button, ends any paused-state blink
                // and resets the position to 0:00 before the track starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // seekBar is looked up again here because onStop clears the cached reference.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // A status showing the no_track string is kept; any other title is blanked
                    // when playback stops.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText("");
                    break;
                // refreshPlaybackUi reloads duration, position and title from the service and
                // starts the one-second progress polling.
                case Playing:
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // While paused the pause-to-play swap happens and the current time label starts
                // blinking through progressBlinker.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (progressBlinker != null)
                        progressBlinker.start();
                    break;
                default:
                    break;
                }
                // After every state change all rows rebind, so per-row playback indicators drawn
                // by the adapter follow the new state. recyclerView is dereferenced without a
                // check, so it must be set, as onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar maximum, which
                // refreshPlaybackUi sets from getDuration, and TimeFormatter.format turns it into
                // the label text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app969775.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the no_track string. A real title is blanked when
                // the service is Stopped and the label does not already show no_track, matching
                // the Stopped branch above.
                String text = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitleText(text);
            }
            else if ("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev546104.app969775.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String text = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitleText(text);
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE intents that loadPlaylistIfStale,
     * expandPlaylist and savePlaylist send to Audio529363_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app969775.Audio529363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same is computed against the old playlist before it is replaced: true when the
                // service has no playlist or holds the same one, so the service should take over
                // the new list. Without a bound service it stays false.
                boolean same = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (currentPlaylist != null)
                        same = currentPlaylist.isSamePlaylist(playlist);
                    else
                        same = true;
                }
                // Modes are read before the swap so the new list keeps the current choice, which
                // comes from preferences when they exist and otherwise from the old list or the
                // service.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                // The manager hands over its result through static state; a null result leaves the
                // current playlist in place.
                Playlist newPlaylist = Audio529363_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current index and player state onto the new list and
                    // installs it in the service.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    // A freshly loaded list is saved back through the manager right away, which
                    // also makes it the manager's current playlist.
                    savePlaylist();
                    // same can only be true when audioService was non-null above, so these calls
                    // have a service to work on.
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // Restarts the time blink when the service is paused on this list, since
                    // refreshPlaybackUi does not start it.
                    if ((audioService != null) && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null)
                                progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev546104.app969775.Audio529363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load a saved list, the playlist is rebuilt by
                // expanding the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev546104.app969775.Audio529363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED but without savePlaylist, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean same = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (currentPlaylist != null)
                        same = currentPlaylist.isSamePlaylist(playlist);
                    else
                        same = true;
                }
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                Playlist newPlaylist = Audio529363_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden outside the null check, so it stops even when the manager
                // returned no playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev546104.app969775.Audio529363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev546104.app969775.Audio529363.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name; only ERROR_EXPANDING has handling,
                // which stops the refresh spinner, and valueOf throws for a name that is not in
                // the enum.
                String statusText = intent.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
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
     * Colours applied to the controls; they keep their initial value until applyThemeColors sets
     * them from onCreate or onToolbarSwatchReady. toolbarColor tints the main controls and active
     * mode icons, tintColor the inactive shuffle and repeat icons.
     */
    private int toolbarColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * -1 until onCreate fills it from AppInfo.getAppNameResId; it is later passed to
     * AppInfo.getName for the share text fallback.
     */
    int themeColor = -1;
    private int toolbarSwatchColor;

    /**
     * A foreground colour of -1 means none was found, so the control bar background is left alone;
     * the swatch goes to applyThemeColors, where -1 falls back to the toolbar theme's text colour.
     */
    @Override protected void onToolbarSwatchReady(int foregroundColor, int swatchColor) {
        if (foregroundColor != -1) {
            toolbarSwatchColor = foregroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarSwatchColor);
        }
        applyThemeColors(swatchColor);
    }

    /**
     * Saves the track info dialog and lookup state, the refresh flags and the title so onCreate
     * can restore them.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a lookup in progress stores pendingTrack; onCreate reads a missing key back as
        // null.
        if (pendingTrack != null)
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read fresh from the dialog's scroll view, so a reopened dialog
        // lands where the user left it.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, refreshNeeded);
        outState.putBoolean(STATE_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * All saved state is read back in onCreate instead, because the views and the playlist
     * decisions there need it before this callback runs.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the controls and list, restores saved state, then picks how to get the playlist: a
     * manager load for expandable lists, a direct build from resources otherwise, or waiting when
     * the manager is already busy.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver in this class goes through this manager, so only broadcasts sent inside
        // this app process arrive.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio529363_activity_title);

        // The control bar is inflated from a stub; NO_ID lets the inflated root keep the id from
        // its own layout instead of taking the stub's, and a null result hides the stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Button references are cached in fields so updatePlayPauseButtons can reuse them; each
        // listener is set only when the view exists in the layout.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler: setHasFixedSize below and later code such as
        // playTrackAt and the receivers dereference recyclerView without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor stays as set if it already differs from -1.
        if (themeColor == -1)
            themeColor = AppInfo.getAppNameResId(this);

        // Becomes true when a track info lookup was in progress; together with showingTrackInfo it
        // selects a max age of 0 for the playlist load below.
        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);

            pendingTrack = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            haveTrackInfo = (pendingTrack != null);

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored status text is shown at once so the title does not flash empty before
            // the service connects.
            if (statusText != null)
                setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
        }
        Intent intent = getIntent();

        // AutoPlayTrack is read only on first creation, so a rotation does not start the track
        // again; -1 means no auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle the playlist is fetched now; when it is already loading or
        // expanding, its broadcast will deliver the result.
        if (!Audio529363_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio529363_track_types,
                R.array.Audio529363_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is 0 while track info is shown or pending, otherwise 86,400,000 ms,
                // which is 24 × 60 × 60 × 1000, one day; the manager receives it as
                // MAX_AGE_MILLISECS.
                loadPlaylistIfStale((showingTrackInfo || haveTrackInfo)
                    ? 0L : 86400000L);
            } else {
                // A list that needs no expansion is built directly from the four resource arrays
                // with the current modes and this class as owner, then shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio529363/playlist_969775_546104_529363";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Audio529363_track_files,
                    R.array.Audio529363_track_titles,
                    R.array.Audio529363_track_descriptions,
                    R.array.Audio529363_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getCurrentShuffleMode();
                resourceBuilder.repeatMode = getCurrentRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A restored instance keeps its saved expandable and refresh flags; only first
            // creation recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio529363_track_types,
                    R.array.Audio529363_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner, or asks for it once the options menu exists, while an expansion
            // started earlier is still running.
            if (Audio529363_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The display rotation is stored for later use; it stays -1 if no default display is
        // returned.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take the toolbar theme's text colour until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Loads the content ad again into the same layout when the base class reports a delayed ad
     * load.
     */
    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Stores the first fully visible row so refreshPlaylistView can scroll back to it.
     */
    @Override public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    /**
     * Cancels any metadata lookup and stops the blinker so no callback touches a destroyed
     * activity; unbinding has already happened in onStop.
     */
    @Override public void onDestroy()
    {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        if (progressBlinker != null)
            progressBlinker.stop();

        audioService = null;

        super.onDestroy();
    }

    /**
     * Flags that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from the background, an expandable list is refreshed according to the manager's
     * stored status.
     */
    @Override protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            // EXPANDED re-expands the list; SAVED reloads it only if older than 86,400,000 ms, one
            // day. Other statuses leave the list as is.
            PlaylistStatus status = Audio529363_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Rebinds the audio service and re-registers the receivers that onStop removed, then refreshes
     * the controls.
     */
    @Override public void onStart()
    {
        super.onStart();

        // Reread on every start so a change made in preferences takes effect when the user
        // returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        // The two flags stop a second bind while one is connected or still pending. onStop resets
        // both flags when it unbinds a connected or pending binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
            // travel with the bind intent, and onServiceConnected sets serviceBound.
            Intent intent = new Intent("com.mivorio.dev546104.app969775.audio.action.START", null,
                Audio529363.this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        }

        // Each receiver field is null after onStop, so every onStart registers a fresh receiver
        // and no receiver is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app969775.broadcast.ERROR");

            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter manageFilter =
                new IntentFilter("com.mivorio.dev546104.app969775.Audio529363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            manageFilter.addAction("com.mivorio.dev546104.app969775.Audio529363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            manageFilter.addAction("com.mivorio.dev546104.app969775.Audio529363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            manageFilter.addAction("com.mivorio.dev546104.app969775.Audio529363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            manageFilter.addAction("com.mivorio.dev546104.app969775.Audio529363.PlaylistManager.broadcast.ERROR");

            manageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, manageFilter);
        }

        // Brings the controls up to date from whatever service reference is held;
        // onServiceConnected runs it again once the binding completes.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then releases
     * the cache task, service binding and receivers taken in onStart.
     */
    @Override public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio529363_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling with interrupt set stops the cache loop at its next isCancelled check, and
        // onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The binding is released whether or not it ever connected; both flags reset so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes later calls look them up again, and a null
        // trackTitleView lets refreshPlaybackUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Checks the radio items of the shuffle and repeat submenus to match the current modes before
     * the menu is shown.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the off item; any other shuffle mode checks the on item.
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                MenuItem radioItem = subMenu.findItem(
                    shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (radioItem != null)
                    radioItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                int repeatId = R.id.repeat_mode_off;

                // ONE_TRACK and ALL_TRACKS pick their items; OFF and any other value keep
                // repeat_mode_off.
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem radioItem = subMenu.findItem(repeatId);
                if (radioItem != null)
                    radioItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, shows share as an action, and keeps the refresh item only while
     * the playlist can be refreshed.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured for the spinner; if showRefreshAction ran before the menu
        // existed, startProgressWhenReady is still set and the spinner is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the stop, refresh, go-to-track, share and mode choices; anything not marked handled
     * also goes to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        // Stop goes to the service as a start-service intent with its stop action, not as a direct
        // call.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);

            }
            handled = true;
            break;
        // The scroll position is saved first because the expanded list will be shown through
        // refreshPlaylistView, which restores it.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Builds share text from the service's now-playing text plus the current item's link, or
        // from the playlist's current item, or finally from the app name.
        case R.id.share:
            {
                String text = "";
                // For example, now-playing text "X" and a linked item with uri "u" give the
                // listening_to string formatted with "X", then a space and "u". The no_track text
                // is never shared.
                if ((audioService != null) && audioService.hasTrack()) {
                    String listeningTo = audioService.getNowPlayingText();
                    if ((listeningTo != null) && (listeningTo.length() > 0) &&
                        !listeningTo.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, listeningTo);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.hasLink()) {
                        if (text.length() > 0)
                            text += " ";
                        text += current.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // An empty result falls back to listening_to formatted with the app name, so the
                // share text is never empty.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getName(this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
            }
            handled = true;
            break;
        // Shuffle choices leave handled false, so the superclass also sees the item and its result
        // is returned.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // Repeat choices count as handled only when a playlist exists; without one nothing is
        // changed and the superclass gets the item.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        default:
            break;
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
        else
            return true;
    }

    @Override protected void onUserLeaveHint()
    {
    }

    @Override public void onBackPressed()
    {
            super.onBackPressed();
    }

    /**
     * Title and type strings reported to analytics by the base class.
     */
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529363_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override protected boolean isParentReachable() {
        // Decided by the shared ParentChecker for the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Static, so the value is shared by all instances of this activity.
     */
    private static boolean trackInfoEnabled = true;
    /**
     * One Toast is reused by showToast so rapid messages replace each other instead of queueing.
     */
    private Toast toast = null;

    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Each flag decides whether onCreateContextMenu adds its entry and whether
     * onContextItemSelected acts on it; shareActionEnabled controls the share item in the options
     * menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Background reconciliation of cache records with the playlist and playback state.
     * doInBackground returns whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read without a null check by doInBackground and onPostExecute, so it must be assigned
         * before execute.
         */
        Audio529363 activity;

        /**
         * Runs off the main thread and reads the activity's playlist and services directly; the
         * loops stop early once the task is cancelled.
         */
        @Override protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Needs both a playlist and a bound cache service; otherwise it returns false and
            // nothing is redrawn.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isQueueEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is AudioItem.empty(), so no
                    // row of this list matches it.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // Each row is checked against its cache record, then the service's current row
                    // gets a live playback state.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean sameItem = item.matches(currentItem);

                        // Locked records are unlocked when downloads are not kept or the file is
                        // gone; unlocked DOWNLOADED records are locked if kept and on disk, else
                        // reset to NONE.
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.locked) {
                                if (!(keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setLocked(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setLocked(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // state is taken from cacheItem as fetched before the updates above.
                            CacheItem.CacheState state = cacheItem.state;
                            // With queueing on, QUEUED cacheable non-live items are downloaded; a
                            // PLAYING or STREAMING record that is not the service's current item
                            // of this list is marked STOPPED.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLive())
                                    activity.audioCacheService.download(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!samePlaylist || !sameItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current row is marked STREAMING or PLAYING while it plays
                        // and PAUSED while paused; other service states leave it as set above.
                        if (samePlaylist && sameItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the lock and download reconciliation
                    // runs, with no playback states.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.locked) {
                                if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;

                                activity.audioCacheService.setLocked(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setLocked(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The boolean is autoboxed; onPostExecute casts it back to Boolean.
            return changed;
        }

        @Override protected final void onCancelled() {
        }

        @Override protected final void onPostExecute(Object result) {
            Boolean resultBoolean = (Boolean)result;

            // A cancelled task or an unchanged cache leaves the list as drawn.
            if (!isCancelled() && resultBoolean && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager localBroadcastManager;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set by audioConnection when the service connects and cleared in onDestroy; it may stay set
     * after onServiceDisconnected.
     */
    private AudioService audioService;
    /**
     * serviceBound means connected, serviceBinding means a bind call was made; onStart and
     * playTrackAt read them to avoid a second bind, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connects this activity to AudioService and decides which playlist instance the two share.
     */
    private ServiceConnection audioConnection = new ServiceConnection(
    ) {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's reference; audioService can still be
            // null afterwards, and the steps below check for that.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();

            serviceBound = true;

            refreshPlaybackUi();

            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null)
                        progressBlinker.start();
                }
            }

            // If the service holds a non-empty list that is the same playlist, that instance is
            // adopted so both sides share its index and state; otherwise the service is given this
            // activity's list.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // In both branches retryCount is reset and service auto-play is turned off
                    // before any explicit play.
                    if ((serviceList != null) && (serviceList.size() != 0)) {
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;

                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(serviceList);
                        }
                    } else {
                        // The service had no list or an empty one, so this activity's list becomes
                        // the service's list.
                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A track requested by the launch intent takes precedence over
                    // autoPlayPending, and both requests are cleared once used.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Icons are refreshed because the modes may now come from the service's playlist.
            updateShuffleIcon(getCurrentShuffleMode());
            updateRepeatIcon(getCurrentRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache service state; cacheConnection fills audioCacheService when it connects, and
     * CacheSyncTask and the cache menu actions use it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheLoader cacheHandle;
    /**
     * On connection the cache service is pointed at AUDIO_CACHE_FILENAME and given this activity's
     * own cache file name for mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(
    ) {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();

            cacheBound = true;

            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);

            audioCacheService.mergeAndDelete("Audio529363_cache.dat");
        }

        // Clears the bound flag and the loader handle; audioCacheService keeps its last reference.
        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;

    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Mirrors the title label text, including when the view is missing; saved across recreation
     * and compared with the no_track string to decide whether a title may be replaced.
     */
    private String statusText;

    /**
     * The list shown in the RecyclerView; it can become the same instance the service plays, after
     * onServiceConnected adopts the service's list.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cached title view; null forces a fresh lookup and lets refreshPlaybackUi reload the title.
     */
    private TextView trackTitleView;
    /**
     * The menu group id (1 ringtone, 2 notification, 3 alarm) waiting for a permission result; -1
     * when none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the chosen track, not a ringtone type: setRingtoneWithPermission
     * stores its index argument here and onRequestPermissionsResult passes it to setRingtone as
     * the index. -1 means none.
     */
    private int pendingRingtoneType = -1;

    /**
     * Looked up again in refreshPlaybackUi and cleared in onStop, so the code checks it for null
     * before use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Below Android M (API 23) writing system settings needs no runtime grant, so this returns
     * true; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (Settings.System.canWrite(Audio529363.this)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means no
     * phone radio, which blocks the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts.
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
        // Only the three RingtoneManager types are accepted; any other value throws.
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Checks in order external storage, a playlist, a valid index, a non-live item and, for
     * ringtones, phone service, then hands the item, playlist folder and type to
     * SetRingtoneService; each failed check shows its own toast.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An out-of-range index gives a null item, which leads to the could-not-get-item
            // toast.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    // A device without phone service may still set notification and alarm sounds,
                    // only the ringtone is refused.
                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The service reports back through the RINGTONE_SET and ERROR broadcasts
                        // that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * requestCode is the menu group id and doubles as the permission request code that
     * onRequestPermissionsResult maps back to a ringtone type: 1 ringtone, 2 notification, 3
     * alarm. With the grant already held the track is set at once.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        // Without storage permission the request is either explained first or made directly.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user sees the explanation
            // before the permission request; declining or cancelling clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener(){
                        @Override public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio529363.this,
                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener(){
                        @Override public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            } else {
                // The result arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Example: requestCode 2 with index 5 sets track 5 as notification sound; any other
            // code sets nothing.
            switch (requestCode) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            // Pending values are cleared since this path finished without a permission round trip.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Explains the write-settings need, then opens the system settings page with request code 50;
     * onActivityResult resumes from the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener(){
                @Override public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev546104.app969775"));
                        // Request code 50 is the value onActivityResult checks to resume the
                        // ringtone flow.
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener(){
                @Override public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value; the
     * cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Code 50 returns from the write-settings screen: if the grant is now held, the stored request
     * continues to the storage permission check; otherwise it is dropped.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must be set, since a cleared request has nothing to resume.
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission; an empty grantResults, as after an
     * interrupted request, counts as denial.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending values are cleared after every result, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Inflated in onCreateDialog and filled by onPrepareDialog from the trackInfo fields below,
     * which onSaveInstanceState also stores.
     */
    private View trackInfoView;
    /**
     * 0 for a fresh result; after recreation the saved offset, applied once the description is
     * laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * The running metadata lookup; cancelled from the progress dialog or onDestroy.
     */
    private TrackInfoTask metadataTask;
    /**
     * volatile, so a value written on another thread is seen by isNewBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * The track whose metadata is being fetched; its presence is saved so a recreated activity
     * knows a lookup was under way.
     */
    AudioItem pendingTrack;

    /**
     * Example: with lastBadHtml null, any non-null uri gives true and starts a fetch; a null uri
     * always gives false.
     */
    private boolean isNewBadHtml(String html) {
        if ((html != null) && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Metadata callbacks may run off the main thread, so the dialog work is posted to handler,
     * which belongs to the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the lookup state at once, so a recreation from here on does not restart it.
        metadataTask = null;
        pendingTrack = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override public final void run() {
                    // The progress dialog is removed, not dismissed, so onCreateDialog builds a
                    // fresh one next time.
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    String shoutcastInfo;
                    // With real metadata the title gets two line breaks and the song title
                    // appended, and the shoutcast section lists online status, current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String lineEnding = System.getProperty("line.separator");
                        trackInfoTitle =
                            (metadata.getSongTitle().length() > 0) ? (item.title + lineEnding + lineEnding + metadata.getSongTitle()) : item.title;

                        shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding +
                                 getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineEnding +
                                 getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnding +
                                 getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnding +
                                 getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        // Without metadata only the item's title and description remain, and the
                        // shoutcast section stays hidden.
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog calls onPrepareDialog, which copies these fields into the dialog
                    // views.
                    showDialog(DIALOG_TRACK_INFO_ID);

                    isNewBadHtml(item.uri);
                }
            });
    }

    /** Ends the track info lookup: no task runs and no track waits for it. */
    void resetTrackInfo() {
        metadataTask = null;
        pendingTrack = null;
    }

    /**
     * Nothing to redraw here: the dialog's views are refilled from the fields by onPrepareDialog
     * on every showDialog.
     */
    void updateTrackInfoViews() {
    }

    /** A new result opens the track info dialog scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * For the info dialog each section is shown only when its field is non-empty; for the progress
     * dialog this starts the metadata lookup for pendingTrack.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        // Fills the views only while showingTrackInfo is set and the view exists; otherwise the
        // dialog shows as last filled.
        case DIALOG_TRACK_INFO_ID:
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Heading, divider line and text of a section are shown or hidden together; album,
                // year, shoutcast and description repeat the same pattern.
                View textHeading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textHeading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textHeading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textHeading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description's
                        // height is known; only this branch restores trackInfoScrollY.
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){
                                @Override public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;
        // Preparing the progress dialog is what starts the lookup, so each showDialog of this id
        // fetches metadata for pendingTrack.
        case DIALOG_GETTING_TRACK_INFO_ID:
        {
            // pendingTrack is set by the track info menu choice or restored in onCreate; it stays
            // set until showTrackInfo, resetTrackInfo, a failed asset open or a cancel clears it.
            final AudioItem item = pendingTrack;
            // With no track to look up, the progress dialog is removed through a post rather than
            // from inside this callback, and a toast says the track info could not be got.
            if (item == null) {
                if (handler != null)
                    handler.post(new Audio529363$19(this));
                return;
            }

            // Live streams are queried through StreamMetadataTask2 only when isNewBadHtml accepts
            // the uri; otherwise the dialog opens at once with empty metadata.
            if (item.type.isLive()) {
                if (isNewBadHtml(item.uri)) {
                    pendingTrack = item;
                    StreamMetadataTask2.DownloadListener2 callback = new Audio529363$16(this, item);
                    StreamMetadataTask2 streamTask = new StreamMetadataTask2(callback);
                    metadataTask = streamTask;
                    streamTask.execute(new String[] { item.uri });
                } else {
                    showTrackInfo(item, TrackMetadata.empty());
                }
                return;
            }

            // Non-live items use a callback built from this activity and the item; assets and
            // other URIs take different tasks.
            pendingTrack = item;

            TrackInfoCallback callback = new Audio529363$17(this, item);

            // Assets are read through an AssetFileDescriptor instead of by URI.
            if (item.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                metadataTask = assetTask;

                try {
                    String fileName = item.uri;
                    // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                    // folder opens "a.mp3".
                    String folder = (playlist != null) ? playlist.folder : null;
                    String assetFile = ((folder != null) && !"".equals(folder)) ? (folder + "/" + fileName) : fileName;
                    // openFd throws IOException for missing assets and for assets stored
                    // compressed. The handler below clears the lookup and shows the track's title
                    // and description.
                    assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
                } catch (IOException e) {
                    // The lookup state is cleared before posting so a recreation does not retry
                    // the same failing asset.
                    e.printStackTrace();
                    metadataTask = null;
                    pendingTrack = null;

                    if (handler != null)
                        handler.post(new Audio529363$18(this, item));
                }
                return;
            }

            // Other items are handed to StreamMetadataTask by URI.
            StreamMetadataTask fileTask = new StreamMetadataTask(callback);
            metadataTask = fileTask;
            fileTask.execute(new String[] { item.uri });
            break;
        }
        default:
            break;
        }
    }

    /**
     * Managed dialogs are created once per id and reused by showDialog until removeDialog, so
     * onPrepareDialog, not this method, carries the per-show content.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO_ID:
        {
            LayoutInflater inflater = LayoutInflater.from(this);

            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
            // views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    // OK and cancel both clear showingTrackInfo, so a later recreation does not
                    // reopen the dialog.
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        }
            break;
        case DIALOG_GETTING_TRACK_INFO_ID:
        {
            // Indeterminate because the metadata tasks report no progress.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);

            // Cancelling stops the lookup and removes the dialog, so the next request builds and
            // prepares a new one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override public final void onCancel(DialogInterface dialog) {
                    if (metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrack = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
            });
        }
            break;
        default:
            // Unknown ids are left to the superclass.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; the first place that
     * plays it resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override public void onClick(View v)
    {
        if (v == null)
            return;
        int viewId = v.getId();

        // Play gives the service this activity's list and starts it at the list's current index;
        // the intent carries index 0 when there is no playlist.
        if (R.id.play == viewId) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio529363.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (R.id.pause == viewId) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio529363.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (R.id.stop == viewId) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio529363.this, audioService.getClass());
                startService(intent);

            }
        }
        else if (R.id.prev == viewId) {
            // With the service on this list, previous and next go to the service; otherwise they
            // only move the list's selection and redraw, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Audio529363.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio529363.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (R.id.next == viewId) {
            // advance with MANUAL lets the playlist apply its own rules for a user step.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio529363.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio529363.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (R.id.indicator_shuffle == viewId) {
            // Toggles between SHUFFLE and SEQUENTIAL with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
             else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (R.id.indicator_repeat == viewId) {
            // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
            // new mode.
            Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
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
     * Updates the seek bar and time label once, then reschedules itself every 1000 ms on the seek
     * bar while the service reports playing; the loop ends once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public final void run()
        {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();

                // -1 means the service has no position yet, and the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Without a seek bar nothing is rescheduled, so the loop also ends after onStop
                // clears it.
                boolean playing = audioService.isPlaying();
                if (playing)
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The time views are looked up on first use and cached; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * statusText is stored even when the view is missing, so the text can be saved and compared
     * later.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Set when showRefreshAction ran before the options menu existed; onCreateOptionsMenu shows
     * the spinner when it sees it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * The refresh item captured in onCreateOptionsMenu, or null when the item was removed or the
     * menu is not built yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * With no menu item yet the request is remembered instead of lost.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The request flag is cleared in both cases so a later menu creation does not show the
     * spinner.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Seeds the manager with a list that carries the path, modes and owner class, then sends
     * EXPAND with the resource array ids; the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529363.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio529363_PlaylistManager.class);
        // The seeded list's modes are read now, so the expanded list starts with the current
        // shuffle and repeat choice.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio529363.this);
        builder.path = "Audio529363/playlist_969775_546104_529363";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio529363_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager receives resource ids rather than contents and reads the arrays itself.
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio529363_track_files);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio529363_track_titles);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio529363_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio529363_track_types);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", FILENAME);
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // save again.
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it, or
        // onStop does.
        startService(intent);
        showRefreshAction();
    }

    /**
     * Sends a LOAD with the file name and max age; the manager replies with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529363.PlaylistManager.action.LOAD", null,
            this, Audio529363_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Only user drags act: the service seeks only while it plays this list, while the time label
     * follows the thumb whenever a service is bound.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener =
        new SeekBar.OnSeekBarChangeListener() {
            @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser) {
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

            @Override public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

    /**
     * Binds the playlist to the list view, restores the scroll position and then serves any
     * pending auto-play request.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as click and context listener;
        // later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio529363));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolls to the row saved by saveListPosition.
        restoreListPosition();

        // Auto-play needs both a playlist and a service; without them the requests stay for
        // onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another list; a service
                // playing, or paused on this list, is left alone. Example: paused on this list
                // with autoPlayTrack 3 drops the request.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request the method returns here and autoPlayPending keeps its
                // value.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Clears the request once it was considered, whether or not a track started.
            autoPlayPending = false;
        }
    }

    /**
     * The stored preference wins. Because readSavedRepeatMode defaults to OFF when nothing is
     * stored, the playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getCurrentRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getCurrentRepeatMode, with SEQUENTIAL as the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads the REPEAT_MODE name from the audio preferences; valueOf throws if the stored name is
     * not a RepeatMode.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(KEY_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name());

            return Playlist.RepeatMode.valueOf(repeatModeName);
        } else {
            return null;
        }
    }

    /**
     * Reads the PLAYLIST_MODE name; valueOf throws if the stored name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(KEY_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name());

            return Playlist.ShuffleMode.valueOf(shuffleModeName);
        } else {
            return null;
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in toolbarColor,
     * and ALL_TRACKS the plain icon in toolbarColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            switch (repeatMode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            // The second setColorFilter call replaces the first, so the icon ends up tinted with
            // toolbarColor.
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getAttrColor(Audio529363.this, R.attr.colorPrimary));
                repeatView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it toolbarColor; SEQUENTIAL and any other mode
     * reset the shuffle drawable with tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIconView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIconView != null) {
            switch (shuffleMode) {
            case SHUFFLE:
                shuffleIconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The playing flag only matters while the service plays this list; otherwise the play button
     * is always shown. Example: the service playing another list with playing true still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPlayButton = true;
        if ((audioService != null) && isCurrentPlaylistPlaying())
            showPlayButton = !playing;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPlayButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPlayButton) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tests only that the service holds this same playlist, not that it is playing: a paused or
     * stopped service on this list also gives true.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Files in the cache are only usable while the cache service can resolve them on disk.
    boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
            new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Carries the service's playback position and state over to a freshly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Without a bound service or a new list nothing happens; a service with no list still
        // receives the new one below.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Callers set playlist to newPlaylist before calling, so the matches test
                // below sees the new list.
                Playlist.checkConsistency();

                // When the lists match, the index step is skipped and only the player state is
                // copied.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is trusted only if the item there is the service's
                    // current item; otherwise the item is searched in the new list.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                                audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // First the item itself, then its uri. Example: if the current item's
                            // entry changed but its uri stayed, the uri search still finds its
                            // row.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // A miss (-1) or an index out of range leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the state lets rows and controls show the service's playback on the new
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always ends up holding the new list, with its retry counter reset.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Builds the long-press menu for a row; every entry uses the row position as its item id, and
     * the group id selects the action in onContextItemSelected.
     */
    @Override public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Invalid positions get no menu entries at all.
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Track info is offered only for a real item.
            menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs phone service; notification, alarm and share depend only on their flags.
        if (ringtoneMenuEnabled && hasPhoneService())
            menu.add(RINGTONE_MENU_GROUP_ID, position, 0,
                R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(NOTIFICATION_MENU_GROUP_ID, position, 0,
                R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(ALARM_MENU_GROUP_ID, position, 0,
                R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(SHARE_MENU_GROUP_ID, position, 0,
                R.string.audio_context_menu_share);
    }

    /**
     * Item ids are row positions and group ids pick the action; every handled group returns true,
     * even when its checks stop it from acting.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        int menuItemIndex = item.getItemId();
        // An item id of -1 carries no row, so it goes to the superclass.
        if (menuItemIndex == -1)
             return super.onContextItemSelected(item);

        Intent intent = null;
        // For ringtone, notification and alarm the write-settings grant is checked first; without
        // it the settings screen is requested and the flow resumes in onActivityResult.
        switch (item.getGroupId()) {
        case RINGTONE_MENU_GROUP_ID:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(RINGTONE_MENU_GROUP_ID, menuItemIndex);
                } else {
                    requestWriteSettingsPermission(RINGTONE_MENU_GROUP_ID, menuItemIndex);
                }
            }
            break;
        case NOTIFICATION_MENU_GROUP_ID:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(NOTIFICATION_MENU_GROUP_ID, menuItemIndex);
                } else {
                    requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP_ID, menuItemIndex);
                }
            }
            break;
        case ALARM_MENU_GROUP_ID:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(ALARM_MENU_GROUP_ID, menuItemIndex);
                } else {
                    requestWriteSettingsPermission(ALARM_MENU_GROUP_ID, menuItemIndex);
                }
            }
            break;
        // Shares the long-pressed item's text, falling back to the app name when
        // buildNowPlayingText gives an empty string.
        case SHARE_MENU_GROUP_ID:
            if (shareMenuEnabled) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);
                    if (selectedItem != null) {
                        String text = buildNowPlayingText(selectedItem);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to,
                                AppInfo.getName(this, themeColor));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);
            }
            break;
        // Storing the track then showing the progress dialog makes onPrepareDialog start the
        // lookup.
        case TRACK_INFO_MENU_GROUP_ID:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(menuItemIndex);
                if (selectedItem != null) {
                    pendingTrack = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                }
            }
            break;
        // Downloads the item with auto-play: once done, the cache service fires a PendingIntent
        // that plays this row with this playlist id, the manager key prefix, the title and a
        // nested intent that reloads the playlist.
        case DOWNLOAD_MENU_GROUP_ID:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(menuItemIndex);
                if (selectedItem != null) {
                    // Live streams and items that are not cacheable are ignored.
                    if (selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        // Fresh request codes from IdGenerator keep the auto-play and load
                        // PendingIntents from being merged with earlier ones, since PendingIntents
                        // with an equal intent and request code are reused.
                        int notificationId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String metadataTitle = selectedItem.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev546104.app969775.audio.action.PLAY", null,
                            this, AudioService.class);

                        autoPlayIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", menuItemIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            autoPlayIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID", currentPlaylist.id);

                        autoPlayIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_MANAGER_PREFIX", Audio529363_PlaylistManager.getKeyPrefix());

                        if ((metadataTitle != null) && !metadataTitle.isEmpty())
                            autoPlayIntent.putExtra("com.mivorio.dev546104.app969775.extra.TITLE", metadataTitle);

                        Intent loadIntent = Audio529363_PlaylistManager.createLoadIntent(this, FILENAME);
                        autoPlayIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                            notificationId, autoPlayIntent, 0);

                        // A bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent starts the service with the same auto-play intent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.requestDownload(selectedItem.uri, false, true, pendingIntent);
                            else {
                                Intent serviceIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
        // Downloads the selected item without auto-play, by direct call when the cache service is
        // bound or by a DOWNLOAD intent otherwise.
        case DOWNLOAD_EVERYTHING_MENU_GROUP:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(menuItemIndex);
                if (selectedItem != null) {
                    if (selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(selectedItem.uri);
                        }
                    }
                }
            }
            break;
        // Cancelling needs a bound cache service; without one the choice does nothing.
        case CANCEL_DOWNLOAD_MENU_GROUP:
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem selectedItem = playlist.getItem(menuItemIndex);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;
        // Playing the stream and playing the cached file both go through playTrackAt.
        case PLAY_STREAM_MENU_GROUP:
        case PLAY_CACHED_FILE_MENU_GROUP:
            playTrackAt(menuItemIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Deletes the item's cached file directly, or through a DELETE intent when the cache
        // service is not bound.
        case REMOVE_FROM_CACHE_MENU_GROUP:
        {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);

                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
            }
            break;
        // Pause and stop act only on the row that is the service's current track of this list;
        // other rows are ignored.
        case PAUSE_MENU_GROUP:
            if ((audioService != null) && (playlist != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrack = samePlaylist && playlist.isCurrentIndex(menuItemIndex);

                if (currentTrack) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                        Audio529363.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case STOP_MENU_GROUP:
            if ((audioService != null) && (playlist != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrack = samePlaylist && playlist.isCurrentIndex(menuItemIndex);

                if (currentTrack) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                        Audio529363.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // Restart seeks the current track to 0 and clears its saved cache progress; for another
        // row only the cache progress is reset, and only with a bound cache service.
        case RESTART_MENU_GROUP:
            if ((audioService != null) && (playlist != null)) {
                boolean refresh = false;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrack = samePlaylist && playlist.isCurrentIndex(menuItemIndex);
                if (currentTrack) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    audioService.seekTo(0);

                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
                    refresh = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
                        refresh = true;
                    }
                }
                // The list is redrawn only when some progress value was changed.
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        // Unknown groups go to the superclass and its result is returned.
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * For example, title "Song", artist "A", no album, year "1999" and uri "u" give "Song (A,
     * 1999) u". An empty title falls back to the uri alone. A non-empty result is wrapped in the
     * listening_to string; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String res = "";
        // A null item gives an empty result.
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parenthesised part lists artist, album and year in that order, joined by ",
                // ". Example: artist "A" and album "B" give "Song (A, B)"; only year "1999" gives
                // "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }
                // A linked item's uri is appended after a space.
                if (item.hasLink())
                    title = ((title.length() > 0) ? (title + " ") : title) + item.uri;
                res = title;
            } else {
                // An untitled item shows only its uri, and an item with neither gives the empty
                // string.
                if ((item.uri != null) && (item.uri.length() > 0))
                    res = item.uri;
            }
        }
        return (res.length() > 0) ? getString(R.string.listening_to, res) : res;
    }

    /**
     * The manager saves whatever list is its current one, so this list is set there before the
     * SAVE intent; the reply arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529363.PlaylistManager.action.SAVE", null,
            Audio529363.this, Audio529363_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", FILENAME);

            Audio529363_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Written by saveListPosition into the activity's own preferences, next to the list index.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Keys in the audio preferences file read by readSavedRepeatMode and readSavedShuffleMode.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * The file name the manager loads, expands and saves for this activity's playlist.
     */
    private static final String FILENAME = "Audio529363_playlist.json";

    /**
     * Scrolls to the stored row, or to row 0 when nothing was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
             }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * player state and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (firstCompletelyVisibleItemPosition != RecyclerView.NO_POSITION)
                ? firstCompletelyVisibleItemPosition : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Key for the saved row in the activity's preferences.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    /**
     * The file name is fixed rather than derived from this class, so any code opening the same
     * name sees the same modes.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.mivorio.dev546104.app969775.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the icon and stores the
     * choice, which getCurrentRepeatMode then reads first; a non-empty toast text is shown.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);
        // Stored so the choice outlives the playlist and wins over the playlist and service
        // values.
        SharedPreferences prefs = getAudioPrefs();
        {
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                    editor.commit();
                }
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Applies the shuffle mode to this list and to the service's list, reshuffling on SHUFFLE,
     * then updates the icon and stores the choice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service list is reshuffled only when hasSameOrder reports an order different
            // from this list's, or when there is no local playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true)
                    serviceList.shuffle();
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        {
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                    editor.commit();
                }
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * -1 until onCreate stores the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Sets toolbarColor from the swatch, or from the toolbar theme's text colour when the swatch
     * is -1, derives tintColor from the theme's secondary text colour, then tints the controls.
     */
    private void applyThemeColors(int swatchColor)
    {
        // With -1 and no toolbar theme style, toolbarColor keeps its previous value.
        if (swatchColor == -1) {
            int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleId != 0)
            {
                swatchColor = ThemeUtils.getTextColor(
                    ThemeUtils.obtainStyle(this, styleId));

                toolbarColor = swatchColor;
            }
        } else {
            toolbarColor = swatchColor;
        }

        // tintColor falls back to toolbarColor when no toolbar theme style resolves.
        tintColor = toolbarColor;
        int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleId != 0)
        {
            int foregroundColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.obtainStyle(this, styleId),
                toolbarColor);
            tintColor = foregroundColor;
        }

        // Play, pause, prev, next and the time and title labels take toolbarColor; the shuffle and
        // repeat indicators take tintColor until their update methods retint them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(toolbarColor);
    }

    /**
     * Each tick shows or hides the current time label and flips blinkVisible, so the paused
     * position flashes; stopBlinking ends it.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(
    new Runnable(){
            @Override public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
    });

    /**
     * The next visibility the blinker applies; it starts false, so the first tick hides the label.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so work posted to it from metadata callbacks
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The blinker is stopped only when the time view exists, and the label is then made visible so
     * it does not stay hidden mid-blink.
     */
    private void stopBlinking()
    {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created on first use and then reused, with its text replaced each time.
            if (toast == null)
                toast = Toast.makeText(this,  "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Moves the list to the index and asks the service to play it; without a service or an item at
     * that index nothing starts.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is taken from the adapter, so the index must refer to the list it shows.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
            (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio529363.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", index);
                startService(intent);

                // A null title view lets refreshPlaybackUi replace the current status with the new
                // now-playing text.
                trackTitleView = null;
                // If not yet bound, the play intent also serves for binding, and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Syncs the controls with the service when it holds this list, and resets them to an idle
     * state otherwise.
     */
    private void refreshPlaybackUi() {
        // Looked up afresh each time because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service holds this playlist.
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when the view is not cached, no
                    // status is stored, or no_track is shown, so an error message stays visible
                    // otherwise.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress loop when playing; a paused service shows a
                    // fixed position.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
