/*
 * Shows one fixed audio playlist in a RecyclerView, with play, pause, previous, next, seek,
 * shuffle and repeat controls that drive a bound AudioService through startService intents. The
 * playlist is either built at once from four resource arrays in onCreate, or requested from
 * Audio529373_PlaylistManager, whose result comes back as a local broadcast to
 * PlaylistManagerReceiver. That receiver puts the saved modes on the new list, syncs it to the
 * service and redraws the rows. Playback state reaches the screen through AudioServiceReceiver
 * broadcasts and through the playerConnection callback, and both act only while the service holds
 * this same list. onCreate builds the views and starts the load, onStart binds the service and
 * registers the receivers, and onStop saves the list, unbinds and unregisters them. A long-press
 * context menu sets a track as ringtone, notification or alarm sound after permission checks,
 * shares it, or fetches its track info through dialogs 3 and 2.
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

/* Music List Activity */
public class Audio529373 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    /**
     * Each receiver field is created and registered in onStart only while it is null, and is
     * unregistered and set back to null in onStop. So one start/stop cycle registers each receiver
     * at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker sNavigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Starts at -1. onCreate replaces it with AppInfo.getAppNameResId(this) while it is still -1,
     * and the share fallbacks pass it to AppInfo.getName.
     */
    int defaultColor = -1;

    /**
     * Used only to scroll to and read back the top row, through restoreListPosition and
     * saveListState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned in onCreate before onStart registers any receiver. The receivers, updateSeekBar,
     * playTrack and the prev/next handlers read its adapter with no null check on the view itself.
     */
    protected RecyclerView trackList;
    /**
     * The list shown on screen. It stays null until onCreate builds it or a playlist broadcast
     * delivers it, and onServiceConnected may replace it with the service's own instance when both
     * hold the same list.
     */
    private Playlist playlist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set to false in onCreate. When true and no autoPlayTrack is waiting, refreshTrackList and
     * onServiceConnected start track 0, and then clear the flag.
     */
    private boolean refreshPending;
    /**
     * Chooses the loading path in onCreate and is kept in the instance state. onRestart reloads or
     * re-expands, and onStop saves, only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is also kept
     * in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu calls
     * showRefreshAction again when it sees it set.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when the title view could not be found.
     * Several branches compare it with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarSwatchColor;

    private static boolean firstRun = true;

    /**
     * Cancelled and cleared in onStop, so a running sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast is reused by showToast, so quick taps on the mode buttons replace its text instead
     * of queueing a new toast for each tap.
     */
    private Toast toast = null;

    /**
     * Both tints start as the same packed ARGB value; applyThemeColors overwrites them from the
     * toolbar theme or the swatch color before the icons are tinted.
     */
    private int iconColorOn = -536870913;
    private int iconColorOff = -536870913;

    /**
     * These flags gate the matching context menu entries in onCreateContextMenu and their handling
     * again in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529373_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper whether the "material" parent can be reached from this
        // activity.
        return sNavigationHelper.isReachable(this, "material");
    }

    /**
     * A track index to play once, or -1 for none. It is read from the launch intent only on a
     * fresh create, and is used up by whichever of refreshTrackList or onServiceConnected first
     * finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or removed card gives false, and setTrackAsSound then
     * refuses to set the sound.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Treats a missing TelephonyManager as able to ring, and otherwise requires a phone type other
     * than PHONE_TYPE_NONE. The result hides the ringtone menu entry and blocks ringtone setting
     * on devices without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Turns AudioService broadcasts into seek bar, time, title and button updates on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is false while the service is not bound or holds another list,
            // so every broadcast is dropped until the service is connected and plays this list.
            if (isPlayingThisPlaylist() == false) {
                return;
            }
            if ("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);

                // Enum.valueOf needs the exact constant name: a null extra throws
                // NullPointerException and an unknown name throws IllegalArgumentException.
                AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(stateString);
                switch (s) {
                    // A new track is loading: show its title, show the pause button, stop any
                    // blink and put progress and time back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is cleared only when it holds something other than the no_track
                    // placeholder; a null statusText also leaves it as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused is the only state that starts the blink; Preparing, Stopped and
                    // Playing each stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn, since the adapter shows each
                // track's play state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra (0 when absent) uses the same units as the seek bar
                    // maximum, which updateSeekBar takes from getDuration.
                    int position = intent.getIntExtra("com.mivorio.dev546104.app969775.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. When the service is
                // stopped and the screen shows some other text, the title is blanked instead,
                // which matches the Stopped branch above.
                if ((nowPlaying == null || nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                           statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app969775.broadcast.ERROR".equals(action)) {
                // A non-null error message takes the place of the track title; a missing message
                // leaves the title as it is.
                String error = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // So far, no actions supported
        }
    }

    /**
     * Handles the results of the load, expand and save requests sent to
     * Audio529373_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Both the sync flag and the two modes are read before the playlist field is
                // replaced. isSamePlaylist compares the service's list with the list this activity
                // showed until now. The mode getters fall back to that same field. The service
                // adopts the new list only if it holds no list or already plays this one, so
                // another screen's playback is never taken over.
                boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // getSavedRepeatMode and getSavedShuffleMode supply OFF and SEQUENTIAL as
                // defaults, so whenever the preferences are available the stored modes win over
                // any list's own modes.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // The manager hands the result over through a static holder; a null result leaves
                // the screen and the service untouched.
                Playlist p = Audio529373_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateAudioPlaylist first syncs the service's current index and state onto
                    // the new list. Then the rows and icons are redrawn and savePlaylist writes
                    // the list back through the manager.
                    updateAudioPlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    savePlaylist();
                    // Uses the sync flag worked out before the field was replaced, and hands the
                    // new instance to the service with its retry count reset.
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Now that isPlayingThisPlaylist can be true, the seek bar, times and buttons
                    // are read again from the service.
                    updateSeekBar();

                    // If we're paused, make sure we start blinking now that
                    // we've got the playlist
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built again by expansion; its
                // result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the LOADED path, but does not save here (the expand request already
                // asked for SAVE_AFTER_EXPANDING) and does not call updateSeekBar. The spinner is
                // hidden even when no list came back.
                boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist p = Audio529373_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateAudioPlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING reacts, by hiding the refresh spinner; other statuses are
                // ignored, and valueOf throws if the extra is not a PlaylistStatus name.
                String s = intent.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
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
     * Finds the seek bar again on each call, because onStop drops the cached reference.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or with the service on another list, the controls show an idle
            // screen: disabled bar, zero times, play button and the no_track title.
            if ((audioService == null) || (isPlayingThisPlaylist() == false)) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // A bound service with no track only resets progress; the title and time texts
                // stay as they are.
                if (audioService.hasTrack()) {
                    int duration;
                    int currentTime;

                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // Reads the title straight from the service only when none is set yet or the
                    // placeholder is showing, so a title set by a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        // we haven't seen a status changed event yet, so get it directly
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    currentTime = audioService.getPosition();
                    String s;
                    // getPosition returns -1 when there is no position; the bar then shows 0 and
                    // the text "0:00". getDuration's -1 likewise gives a total of "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        s = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);

                    duration = audioService.getDuration();
                    String t;
                    if (duration != -1) {
                        t = TimeFormatter.format(duration);
                    } else {
                        t = "0:00";
                    }
                    setTotalTimeText(t);
                    // Starts the once-per-second progress loop only while playing; progressUpdater
                    // schedules itself again after that.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed only in this branch. A user drag always updates the
                // time text, but it seeks only while the service plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                // The final button state comes from the service, and updatePlayPauseButtons also
                // checks that it plays this list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Moves the bar and the current time back to zero but leaves the maximum and total time as
     * they are.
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
     * statusText is stored before the view lookup, so the text is remembered even before the
     * layout has a title view. playTrack and onStop drop the cached view to force a new lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Defaults to STREAM; onStart reads the stored choice from PodcastPreferences each time the
     * screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * With the refresh item present, its action view becomes the progress layout. Without it the
     * request is remembered, and onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a later menu creation does not bring the spinner
     * back.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager expands into a skeleton list: path, AUTOMATIC source, the current modes and this
     * class as owner are set first, and the list becomes the manager's current playlist before the
     * service is started. The four resource array ids give the track files, titles, descriptions
     * and types.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio529373_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio529373/playlist_969775_546104_529373";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio529373_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529373_track_files);
        i.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529373_track_titles);
        i.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529373_track_descriptions);
        i.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529373_track_types);
        i.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529373_playlist.json");
        i.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The result arrives later as PLAYLIST_EXPANDED or ERROR; the spinner runs until one of
        // them calls hideRefreshAction.
        startService(i);
        showRefreshAction();
    }

    /**
     * Asks the manager for the saved JSON list with the given maximum age in milliseconds; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.action.LOAD", null, this, Audio529373_PlaylistManager.class);
        i.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529373_playlist.json");
        i.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist on later calls, then
     * restores the saved scroll position and handles any pending automatic start.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529373);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // An automatic start never interrupts running playback. It plays only when the service
            // is stopped, or paused on another list. If the service is playing, autoPlayTrack is
            // still cleared, so the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && (sameList == false))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                // The same rule as for autoPlayTrack, but it starts from track 0.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (sameList == false))) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, returns before refreshPending is touched.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * A named preferences file holds the repeat and shuffle modes; the list position uses
     * getPreferences, the activity's own file, instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app969775.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of choice: saved preference, then the shown list, then the service, then OFF. Because
     * the saved getter has a default, the later fallbacks are reached only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same order of choice as the repeat mode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
             if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Returns null only when the preferences are unavailable. A stored string that is not a
     * RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Returns null only when the preferences are unavailable; an unknown stored name throws in
     * valueOf.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the index saved by saveListState, with 0 when none was saved.
     */
    private void restoreListPosition() {
        int index;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Runs on every pause and before a refresh, so the next restoreListPosition returns to the
     * same top row.
     */
    private void saveListState() {
        // Save list state.
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while the list is empty or mid-scroll,
            // and it is stored as 0.
            if (topIndex == -1) {
                topIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes at once, so the values are on disk before the activity can be
                    // stopped.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The manager saves whatever list it holds as current, so this list is made current before the
     * SAVE request starts.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.action.SAVE", null, this, Audio529373_PlaylistManager.class);
        i.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529373_playlist.json");
        Audio529373_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Brings the service in line with the list shown here. When the service holds no list it
     * simply receives this one. When it holds a different list (not isSamePlaylist), the method
     * returns early and the service is left untouched.
     */
    private void updateAudioPlaylist(Playlist listPlaylist) {
        if ((audioService != null) && (listPlaylist != null)) {
            // Sync audio service playlist with activity playlist
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkConsistency();
                // Callers pass the playlist field itself, so this test compares the service's list
                // with the argument. When they match, the index repair below is skipped.
                if (! audioPlaylist.matches((Object) playlist)) {
                    if (! audioPlaylist.isSamePlaylist(listPlaylist)) {
                        return;
                    }
                    // Keeps the service's current track after a reload, even if its position
                    // moved. Example: the service is at index 3, but the reloaded list now has
                    // that item at 5. Then indexOf(item), or indexOf(path) as a fallback, finds 5
                    // and the shown list is set to 5.
                    int index = audioPlaylist.getCurrentIndex();
                    // The index is repaired when it is -1 or when the item at that index is not
                    // the item the service is playing.
                    if ((index == -1) || ! AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = listPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = listPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            // With no current item in the service, index becomes -1 and is applied
                            // only if isValidIndex accepts it.
                            index = -1;
                        }
                    }
                    if (listPlaylist.isValidIndex(index)) {
                        listPlaylist.setCurrentIndex(index);
                    }
                }
                // The shown list takes the service's playback state, so the rows draw the right
                // play, pause or stop state.
                listPlaylist.playerState = audioService.getState();
            }
            // Reached when the service held no list or held this same list; the service then takes
            // the shown list with its retry count reset.
            audioService.setPlaylist(listPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Redraws both indicators from the effective modes, so the icons follow the preferences even
     * when the list or service says otherwise.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable; OFF
     * is tinted with the off color and the two repeating modes with the on color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = iconColorOff;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = iconColorOn;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorFilter = iconColorOn;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the shown list, the icon and the stored preference in that
     * order, so the next getEffectiveRepeatMode returns it. A null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it with the off color; SHUFFLE keeps the current
     * drawable and only tints it with the on color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = iconColorOff;
                    break;
                case SHUFFLE:
                    colorFilter = iconColorOn;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImage.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The shown list is shuffled first. The service list is shuffled only when its order differs
     * from the shown one, so a list shared with the service after onServiceConnected is not
     * shuffled twice. The mode is then stored as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle;
                if (playlist != null) {
                    // Example: when the service holds the very instance just shuffled above,
                    // hasSameOrder is true and the order is kept; a separate copy in the old order
                    // gets its own shuffle.
                    needsShuffle = ! audioPlaylist.hasSameOrder(playlist);
                } else {
                    needsShuffle = true;
                }
                if (needsShuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                    if (audioService != null) {

                        // Unlike updateAudioPlaylist, play hands the shown list to the service
                        // unconditionally, so it takes over whatever list the service held before.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        // Starts at the shown list's current index, or at 0 when there is no list.
                        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        i.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                    i.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);

                        startService(i);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                } else if (id == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                } else if (id == R.id.stop) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                } else if (id == R.id.prev) {
                    // When the service plays this list it moves to the previous track. Otherwise
                    // only the highlighted index moves back in the shown list and the rows are
                    // redrawn, with no playback.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.next) {
                    // Same split as previous: the service advances, or the shown list advances
                    // with MANUAL as the reason.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Toggles between the two shuffle modes and toasts the new state.
                    if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each step.
                    Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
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
    }

    /**
     * Compares lists, not playback state, so it is also true while the service is paused or
     * stopped on this list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item is taken from the adapter, not the list; with no adapter or no item at that
     * position nothing is started. setAutoPlay(false) is called before the PLAY intent with the
     * track index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", position);

            startService(i);
            // Drops the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // Binding through the same PLAY intent is needed when the service is not bound yet.
            // Otherwise the seek bar is refreshed at once.
            if (! serviceBound) {
                bindingInProgress = true;
                bindService(i, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Negative positions, such as -1, are ignored before playTrack is reached.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Set only by onServiceConnected and cleared only in onDestroy; onServiceDisconnected and
     * onStop leave the reference in place.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart does not bind twice; onStop unbinds when either this or
     * serviceBound is set.
     */
    private boolean bindingInProgress = false;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, read through
            // serviceReference.get().
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A service that connects while paused on this list starts the time blink straight
            // away.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, simply takes the shown list.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both hold the same list, the screen adopts the service's instance, so
                    // index and modes are shared from then on, and the adapter is pointed at it. A
                    // different list is left alone on both sides.
                    boolean sync = playlist.isSamePlaylist(audioPlaylist);
                    if (sync) {
                        playlist = audioPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // After binding, a waiting autoPlayTrack plays whatever the service is doing,
                // unlike the check in refreshTrackList; both pending flags are then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons are redrawn, since the effective modes may now come from the service.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader serviceSession;

    /**
     * On connect, the cache service is pointed at audio_cache.dat and asked to merge in this
     * screen's Audio529373_cache.dat through mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio529373_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache session is dropped along with the bound flag.
            serviceSession = null;
        }
    };

    /**
     * Each tick shows the time when blinkVisible is true and hides it otherwise, then flips the
     * flag. Starting from false, the ticks give hidden, visible, hidden and so on. Ticks do
     * nothing until the time view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops only once the time view is known, and then forces it visible, so a stop never leaves
     * the time hidden.
     */
    private void stopTimeBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a bound cache service and a non-empty name; it then checks that the file exists at the
     * cache service's path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Binds AudioService with the START action unless a bind is already done or under way, then
     * registers the three local receivers and draws the controls from the current state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if ((serviceBound == false) && (bindingInProgress == false)) {
            bindingInProgress = true;
            Intent serviceIntent = new Intent("com.mivorio.dev546104.app969775.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app969775.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent within this process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Only for an expandable list: an EXPANDED status expands again, and a SAVED status reloads
     * the file with a maximum age of 86400000 milliseconds, which is 24 hours. Other statuses
     * leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable == true) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio529373_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters the receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ((playlistExpandable == true) && (! Audio529373_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still under way, so a connection that has not arrived yet
        // is released too.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The same listener serves both buttons and tells them apart by which; dismissing with back or
     * an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A request to show playing is turned down while the service plays another list. When both
     * buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if ((playing == true) && (isPlayingThisPlaylist() == false)) {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the bar once per second while playing. The loop ends when playback stops, or when
     * onStop drops seekBar and the next run finds it null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                String timeText = "0:00";
                int position = audioService.getPosition();
                // A position of -1 still sets the bar to -1 but shows "0:00" as the time text.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                }
                setCurrentTimeText(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reconciles each track's cache entry with the cache service and player on a worker thread,
     * and redraws the rows in onPostExecute when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Must be assigned before execute; doInBackground reads it with no null check.
         */
        Audio529373 owner;

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task skips the redraw even when it had changed entries.
            if (isCancelled() == false) {
                if (changed && (owner.trackList != null)) {
                    RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object ... args) {
            boolean changed = false;
            // With no list or no bound cache service, returns false and changes nothing.
            if ((owner.playlist != null) && (owner.cacheService != null)){
                boolean cacheContentEnabled = CacheSettings.isCacheEnabled();
                boolean cacheQueueEnabled = CacheSettings.isQueueEnabled();
                if (owner.audioService != null) {
                    // Current-item matching applies only when the service holds this list;
                    // otherwise AudioItem.empty() takes the place of the current item.
                    boolean playlistIsSynced = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsSynced ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int size = owner.playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; (i < size) && (! isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            CacheItem cacheItem;
                            if (owner.cacheService.hasItem(url)) {
                                cacheItem = owner.cacheService.getCacheItem(url);
                                // A locked entry is unlocked when caching is off or its file is
                                // gone. An unlocked DOWNLOADED entry is locked when its file is
                                // present and caching is on, and otherwise reset to NONE.
                                if (cacheItem.locked == true) {
                                    if (! (cacheContentEnabled && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.cacheService.setLocked(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheContentEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                            owner.cacheService.setLocked(url, true);
                                        } else {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState items_state = cacheItem.state;
                                // Queued entries start downloading only when the queue is enabled
                                // and the item is cacheable and not live.
                                if (cacheQueueEnabled && (items_state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((items_state == CacheItem.CacheState.PLAYING) ||
                                        (items_state == CacheItem.CacheState.STREAMING)) {
                                    // Entries marked PLAYING or STREAMING are set to STOPPED
                                    // unless they belong to the current item of a list the service
                                    // is playing.
                                    if ((playlistIsSynced == false) || (isCurrentItem == false)) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state comes from the service, whether or not it
                            // has a cache entry: STREAMING or PLAYING while playing, PAUSED while
                            // paused, and nothing changes while stopped.
                            if (playlistIsSynced && isCurrentItem) {
                                if (owner.audioService.isPlaying() == true) {
                                    if (owner.audioService.isStreaming() == true) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, so don't know what's streaming and what's queued

                    int size = owner.playlist.size();
                    // Without a service only the lock and DOWNLOADED reconciliation runs.
                    for (int i = 0; (i < size) && (! isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean needsUpdate = false;
                            CacheItem cacheItem;
                            if (owner.cacheService.hasItem(url)) {
                                cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.locked == true) {
                                    if (! (cacheContentEnabled && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.cacheService.setLocked(url, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheContentEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                            owner.cacheService.setLocked(url, true);
                                        } else {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }
                            }
                            if (needsUpdate) {
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Types 1, 2 and 3 mean ringtone, notification and alarm, and the type is also the permission
     * request code, so onRequestPermissionsResult can map the answer back. The type and track are
     * stored first so that path can resume.
     */
    private void setAsSoundWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains first and OK requests the
            // permission; otherwise it is requested at once. Either way the work continues in
            // onRequestPermissionsResult.
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio529373.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
        }

        // With the storage permission already granted, the sound is set at once and the pending
        // values are cleared.
        switch (type) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * From API 23 the app needs the separate write-settings grant; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the type and track, then asks through a dialog. OK opens the system write-settings
     * screen for this app with request code 50, and onActivityResult resumes from there; cancel or
     * back clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app969775"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Both values are -1 while no sound request is waiting for a permission answer.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * The group id encodes the action and the item id encodes the row, so onContextItemSelected
     * recovers both from the chosen item. Track info (group 6) is offered only when the item
     * exists, and ringtone (group 1) only on devices with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the row position; -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Sound actions need the write-settings grant first and the storage permission
                // second; each step resumes the next one.
                if (ringtoneEnabled) {
                    if (canWriteSettings() == false) {
                        requestWriteSettingsPermission(1, position);
                    } else {
                        setAsSoundWithPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings() == false) {
                        requestWriteSettingsPermission(2, position);
                    } else {
                        setAsSoundWithPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings() == false) {
                        requestWriteSettingsPermission(3, position);
                    } else {
                        setAsSoundWithPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildShareText(audioItem);
                            // An empty share text falls back to the listening_to string with the
                            // app name.
                            if (message.length() == 0) {
                                String resultString = AppInfo.getName(this, defaultColor);
                                message = getString(R.string.listening_to, resultString);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            case 6:
                if (playlist != null) {
                    AudioItem showItem;
                    showItem = playlist.getItem(position);
                    if (showItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog for
                        // that dialog starts the fetch from pendingTrackInfoItem.
                        pendingTrackInfoItem = showItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and then plays it. The PLAY intent carries the index, player
            // type, playlist id, manager prefix, an optional title and a PendingIntent that
            // reloads the saved list. It is wrapped in its own PendingIntent and handed over with
            // the download, either to the bound cache service or through a DOWNLOAD intent.
            case 11:
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && (audioItem.type.isLive() == false)) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        int pendingIntentId = IdGenerator.next();
                        Playlist pendingPlaylist = playlist;
                        String pendingTitle = audioItem.title;
                        Intent pending = new Intent("com.mivorio.dev546104.app969775.audio.action.PLAY", null, this, AudioService.class);
                        pending.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", position);
                        pending.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                        if (pendingPlaylist != null) {
                            pending.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID", pendingPlaylist.id);
                        }
                        pending.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_MANAGER_PREFIX", Audio529373_PlaylistManager.getPrefix());
                        if ((pendingTitle != null) && ! (pendingTitle.isEmpty())) {
                            pending.putExtra("com.mivorio.dev546104.app969775.extra.TITLE", pendingTitle);
                        }
                        Intent playlistLoadIntent = Audio529373_PlaylistManager.createLoadIntent(this, "Audio529373_playlist.json");
                        pending.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent afterDownload = PendingIntent.getService(this, pendingIntentId, pending, 0);
                        if (afterDownload != null) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true, afterDownload);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT", afterDownload);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the bound cache service is called directly, or else a DOWNLOAD intent
            // with AUTOPLAY false is sent.
            case 12:
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && (audioItem.type.isLive() == false)) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is current in a list the service is playing.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // For the playing row the track seeks to 0 and its stored cache progress is reset. For
            // other rows only the stored progress is reset, and only with a bound cache service.
            // The rows are redrawn after either change.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean playlistSelectionChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        playlistSelectionChanged = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            playlistSelectionChanged = true;
                        }
                    }
                    if (playlistSelectionChanged) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or else through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Other group ids go to the superclass; every handled group returns true, even when
            // its feature flag skipped the work.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Checks in order: storage mounted, a list, a valid row, not a live stream, and telephony for
     * ringtones. Then SetRingtoneService receives the item, the list's folder and the
     * RingtoneManager type.
     */
    private void setTrackAsSound(int position, int type) {
        if (isExternalStorageMounted() == true) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Audio529373.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio529373.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio529373.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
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
     * The track info text and scroll offset live in fields so onSaveInstanceState can keep them
     * across recreation and dialog 2 can be filled again.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    AudioItem pendingTrackInfoItem;

    /**
     * The scroll offset is stored only while dialog 2 is showing with its view; otherwise the key
     * is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Stored under "LastBad7Html", the key onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo == true) && (trackInfoView != null)) {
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
     * Fills dialog 2 from the fields. A missing title shows track_has_no_title, and each of album,
     * artist, year, stream status and description shows its heading, rule line and text only when
     * non-empty.
     */
    private void setupTrackInfoView() {
        if ((showingTrackInfo == true) && (trackInfoView != null)) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Each section is shown only when it has content
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position once the layout is done
                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll restore is posted only when a description is shown.
                    if (scrollView != null) {
                        final ScrollView scrollViewCopy = scrollView;
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollViewCopy.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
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

    /**
     * May be called off the main thread, so the dialog work is posted to uiHandler. The fetch
     * state is cleared first, so a cancel after this point finds no task.
     */
    void showTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            final AudioItem finalItem = item;
            final TrackMetadata finalMetadata = trackMetadata;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast = "";

                    removeDialog(3);
                    // Missing metadata, or the very TrackMetadata.empty() instance, shows just the
                    // item title.
                    if ((finalMetadata == null) || (finalMetadata == TrackMetadata.empty())) {
                        trackInfoTitle = finalItem.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (finalMetadata.getSongTitle().length() > 0) {
                            // Example: item "Radio" with song "News" gives "Radio", two line
                            // separators and "News".
                            trackInfoTitle = finalItem.title + newLine + newLine + finalMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }
                        // Stream status text: online when status is non-zero, then current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(finalMetadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, finalMetadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, finalMetadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, finalMetadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    // A new result opens at the top, and dialog 2 is shown after removeDialog(3)
                    // has closed the progress dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * Ends the track info lookup: no task runs and no track waits for it.
     */
    void resetTrackInfo() {
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Nothing to redraw here: onPrepareDialog refills the dialog's views from the fields on every
     * showDialog.
     */
    void updateTrackInfoViews() {
    }

    /**
     * A new result opens the track info dialog scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    volatile String lastBadHtml;
    private boolean isNewBadHtml(String badHtml) {
        // True only for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to
        // choose between fetching live stream metadata and showing the item without it.
        return (badHtml != null) && (badHtml.equals(lastBadHtml) == false);
    }
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler uiHandler  = new Handler();
    TrackInfoTask metadataTask;

    /**
     * The legacy showDialog API creates each id once and then calls onPrepareDialog on every show.
     * Dialog 2 inflates trackInfoView and clears showingTrackInfo on OK or cancel; dialog 3 is the
     * indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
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
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running fetch, forgets the item
                        // and removes the dialog so it is rebuilt next time.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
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

    /**
     * Dialog 2 is refilled from the fields. Dialog 3 starts the fetch that suits the pending item,
     * and its callback later ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            setupTrackInfoView();
        } else if (id == 3) {
            final AudioItem gettingTrackInfo = this.pendingTrackInfoItem;
            if (gettingTrackInfo != null) {
                TrackInfoCallback callback = new Audio529373$17(this, gettingTrackInfo);
                // A live item with a new uri fetches stream metadata with StreamMetadataTask2; a
                // live item whose uri equals lastBadHtml is shown at once with empty metadata.
                if (gettingTrackInfo.type.isLive()) {
                    if (isNewBadHtml(gettingTrackInfo.uri)) {
                        this.pendingTrackInfoItem = gettingTrackInfo;
                        StreamMetadataTask2 shoutcastTask = new StreamMetadataTask2(new Audio529373$16(this, gettingTrackInfo));
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{gettingTrackInfo.uri});
                        return;
                    }
                    showTrackInfo(gettingTrackInfo, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = gettingTrackInfo;
                if (gettingTrackInfo.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    this.metadataTask = assetTask;
                    try {
                        String resourcePath = gettingTrackInfo.uri;
                        String audioFolder = (this.playlist != null) ? this.playlist.folder : null;
                        // The playlist folder, when set, prefixes the asset path: folder "sounds"
                        // with uri "a.mp3" opens "sounds/a.mp3".
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            resourcePath = audioFolder + "/" + resourcePath;
                        }
                        // openFd throws IOException for a missing asset or one stored compressed;
                        // that case clears the fetch state and posts Audio529373$18.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(resourcePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio529373$18(this, gettingTrackInfo));
                        }
                        return;
                    }
                }
                // Any other item, neither live nor an asset, is read through StreamMetadataTask
                // using its uri.
                StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                this.metadataTask = streamTask;
                streamTask.execute(new String[]{gettingTrackInfo.uri});
                return;
            }
            // No pending item, for example after a cancelled fetch, so the progress dialog is
            // closed again and a toast says the track info could not be got.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio529373$19(this));
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Checks the submenu entry that matches each effective mode; the repeat entry defaults to off
     * for any mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode_item = menu.findItem(R.id.shuffle_mode);
        if (mode_item != null) {
            SubMenu submenu = mode_item.getSubMenu();
            if (submenu != null) {
                // find a child item
                MenuItem child_mode_off_item = submenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (child_mode_off_item != null) {
                    child_mode_off_item.setChecked(true);
                }
            }
        }
        mode_item = menu.findItem(R.id.repeat_mode);
        if (mode_item != null) {
            SubMenu submenu = mode_item.getSubMenu();
            if (submenu != null) {
                int child_mode_id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        child_mode_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        child_mode_id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                // find a child item
                MenuItem child_mode_off_item = submenu.findItem(child_mode_id);
                if (child_mode_off_item != null) {
                    child_mode_off_item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is forced into the toolbar with its icon when shareMenuVisible is set, and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set, and a
     * spinner requested earlier is shown on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible == true) {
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

        if (needRefreshAction == false) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true) {
                showRefreshAction();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)". URL items also
     * append their path. Without a title the path alone is used. A non-empty result is wrapped in
     * the listening_to text; an empty one is returned as is.
     */
    private String buildShareText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String altText = "";
                    altText = title + " (";
                    if (hasArtist) {
                        altText += artist;
                        if (hasAlbum) {
                            altText += ", " + album;
                        }
                        if (hasYear) {
                            altText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        altText += album;
                        if (hasYear) {
                            altText += ", " + year;
                        }
                    } else if (hasYear) {
                        altText += year;
                    }
                    altText += ")";
                    title = altText;
                }
                if (item.hasLink()) { // is URL
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                message = title;
            } else {
                String mediaFile = item.uri;
                if ((mediaFile != null) && (mediaFile.length() > 0)) {
                    message = item.uri;
                }
            }
        }
        return (message.length() > 0) ? getString(R.string.listening_to, message) : message;
    }

    /**
     * Items that set handled return true; all others, the shuffle entries included, also pass
     * through super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;

        // find out which menu item was clicked
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String message = "";
                String title = "";
                String mediaFile = "";

                // With a track in the service, the share text is its now-playing text, when that
                // is not the placeholder, followed by the item's link when it has one.
                if ((audioService != null) && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (title.equals(getString(R.string.no_track)) == false)) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasLink()) {
                        mediaFile = audioItem.uri;
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += mediaFile;
                    }
                } else {
                    // Without a service track, the shown list's current item is shared through
                    // buildShareText; with no current index the fallback below is used.
                    if (playlist != null) {
                        int position = playlist.getCurrentIndex();
                        if (position != -1) {
                            message = buildShareText(playlist.getCurrentItem());
                        }
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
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
            // The list position is saved before expanding, so restoreListPosition can return to
            // the same row once the new list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A primary color of -1 leaves the controls background as it is; the icons are re-tinted in
     * any case, from the secondary color or from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary_color, int secondaryColor) {
        if (primary_color != -1) {
            toolbarSwatchColor = primary_color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    /**
     * With -1, the on color comes from the toolbar theme's text color. The off color starts equal
     * to it and becomes the theme's secondary text color when a toolbar theme exists. Example:
     * without a toolbar theme and with -1, neither step runs, so the off color equals the on
     * color.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                iconColorOn = iconColor;
            }
        } else {
            iconColorOn = iconColor;
        }
        iconColorOff = iconColorOn;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColorOff = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), iconColorOn);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColorOn);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColorOn);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColorOn);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request 50 comes back from the write-settings screen. If the grant is now present, the
     * waiting sound request moves on to the storage check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int result, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings() == true) {
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                        setAsSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, result, data);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setAsSoundWithPermission, and the row
     * comes from pendingPermissionTrack. A denial only clears the pending values, which is done
     * for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private int lastRotation = -1;

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * RecyclerView and its layout manager are set before refreshTrackList can run. Saved state is
     * restored before the playlist path is chosen, because that choice reads showingTrackInfo and
     * the pending track info item.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio529373_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids of the inflated layout's own root, so later lookups by id still
            // find the controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Configure UI buttons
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setup the playlist recycler view
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // These locals shadow the fields; the restored showingTrackInfo is copied into the field
        // on the next line.
        boolean showingTrackInfo = false;
        boolean expandPlaylistItem = false;

        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info fetch that was under way when the state was saved counts as a reason to
            // reload the list fresh.
            expandPlaylistItem = pendingTrackInfoItem != null;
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

        Intent intent = getIntent();
        if ((intent != null) && (savedInstanceState == null)) {
            // Read only on a fresh create, so a recreated activity does not start the track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // While the manager is already loading, no new request is sent; expandability is worked
        // out only on a fresh create, and the spinner is shown if an expansion is running.
        if (! Audio529373_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529373_track_types, R.array.Audio529373_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // A restored track info dialog or fetch asks for a maximum age of 0; otherwise
                // 86400000 milliseconds, which is 24 hours.
                if (! showingTrackInfo && (! expandPlaylistItem)) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that is not expandable is built at once from the four resource arrays
                // with the effective modes, and is shown without any broadcast.
                String playlistId = "Audio529373/playlist_969775_546104_529373";
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = playlistId;
                Playlist.PlaylistBuilder arrayBuilder = builder.fromResources(this, R.array.Audio529373_track_files,
                        R.array.Audio529373_track_titles, R.array.Audio529373_track_descriptions,
                        R.array.Audio529373_track_types);
                arrayBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                arrayBuilder.shuffleMode = getEffectiveShuffleMode();
                arrayBuilder.repeatMode = getEffectiveRepeatMode();
                arrayBuilder.ownerClassName = getClass().getName();
                playlist = arrayBuilder.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio529373_track_types, R.array.Audio529373_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio529373_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Tints the controls from the theme until onToolbarSwatchReady supplies a swatch color.
        applyThemeColors(-1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The top row is saved on every pause, so it survives even when the activity is not
        // stopped.
        saveListState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and stops the blink before the activity goes, so neither touches
     * views afterward, and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }
}
