/*
 * Runs the screen that lists one playlist of audio tracks and drives playback through
 * AudioService. It binds the service in onStart, unbinds it in onStop and commands it with
 * startService intents built from the service's action strings. The playlist is built at once from
 * resource arrays, or, when those arrays say it must be expanded, loaded or expanded by
 * Audio529389_PlaylistManager, whose answers arrive as local broadcasts to
 * PlaylistManagerReceiver; AudioServiceReceiver keeps the control bar in step with playback.
 * Shuffle and repeat modes live in SharedPreferences and are pushed to both the local and the
 * service's playlist. Track context menu groups lead to a track info dialog filled by background
 * metadata tasks, to setting a ringtone after permission steps, to sharing, and to cache
 * operations through AudioCacheService.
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

/**
 * Acts as its own click listener for the control bar buttons and as the playlist adapter's item
 * click and context menu listener, so row taps land in onItemClick and row menus in
 * onCreateContextMenu.
 */
public class Audio529389 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog id for the result: onCreateDialog builds it once and onPrepareDialog copies
     * the trackInfo fields into it on every showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id for the indeterminate wait dialog; preparing this dialog is what starts
     * the metadata fetch for pendingInfoItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it stays
     * apart from 1, 2 and 3, which the storage permission requests use as their codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Preference key holding a RepeatMode constant name; loadSavedRepeatMode turns it back with
     * valueOf, so it must hold one of the enum's names.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Preference key for the shuffle mode, stored as a ShuffleMode constant name and read back
     * with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Background pass that reconciles cache flags with playback; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most paths test it for
     * null because clicks and broadcasts can arrive before the connection does.
     */
    private AudioService audioService;
    /**
     * True only once onServiceConnected has run; onServiceDisconnected clears it while the binding
     * itself stays registered.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice before the connection
     * arrives and onStop still unbinds a binding whose connection never came.
     */
    private boolean serviceBindRequested = false;
    /**
     * When this is null, cache actions fall back to startService intents aimed at
     * AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved across
     * recreation and compared with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Each receiver reference is non-null exactly while it is registered: onStart registers and
     * assigns, onStop unregisters and nulls.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True when the track arrays describe a playlist that must be expanded; it picks the
     * asynchronous load path in onCreate and gates reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * The refresh item, kept only while needRefreshAction holds; showRefreshAction and
     * hideRefreshAction swap its action view between a spinner and nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list shown in the adapter; replaced by the manager's playlist on LOADED and EXPANDED
     * broadcasts, and by the service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    private CacheLoader trackSession;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True while the result dialog is meant to be on screen; cleared by its OK button and by
     * cancelling, and saved so a recreated screen refills it.
     */
    boolean showingTrackInfo;
    /**
     * Track info fields written by showTrackInfo and read by onPrepareDialog; all are saved and
     * restored with the instance state, and a null or empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Records that a spinner was asked for before the options menu existed; onCreateOptionsMenu
     * shows it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	/**
	 * Resolved once in onCreate and used to put the app's name into share text when no track text
	 * is available.
	 */
	int launcherIconId = -1;
    /**
     * Pending ringtone request, -1 when none: the context menu group (1 ringtone, 2 notification,
     * 3 alarm) and the track index, held across the explanation dialog, the system permission
     * prompt and the settings screen.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private View trackInfoView;
    /**
     * Scroll offset of the result dialog; read from the live scroll view in onSaveInstanceState
     * and reapplied when the description section is shown.
     */
    int trackInfoScrollY;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new mode message updates the same toast object
     * instead of building another.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls; the initial value stays only if applyToolbarColors is given -1
     * and finds no toolbar theme.
     */
    private int defaultTint = -536870913;
    /**
     * Last swatch color other than -1, applied to the music controls background.
     */
    private int toolbarColor;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyToolbarColors derives it
     * from the toolbar theme or copies defaultTint.
     */
    private int accentTint = -536870913;
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Settings
    private static boolean enabled = true;
    /**
     * Flags that decide which context menu and options menu entries are offered; the context menu
     * actions check them again before acting.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;

    /**
     * Visibility phase of the blinking time label; flipped by the blink runnable on each tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the thread that
     * built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when onCreate ran.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, -1 for none; consumed once by
     * handleAutoPlay or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing the first track once playlist and service are both ready; onCreate clears
     * it.
     */
    private boolean autoPlayPending;
    private boolean activityPaused;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label, so it is visible on every second tick; stopBlinking
            // forces it visible again since the timer may stop mid-cycle with the label hidden.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio529389_activity_title); }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Group 6 opens the track info dialog for this index.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneItem && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A named item
     * also gets its uri appended after a space. With no title the uri is used, or "" if there is
     * none. A non-empty result is wrapped in the listening_to string; "" is returned as is.
     */
    private String getListeningToText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            String more = "";

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are added only when at least one of artist, album and year is non-empty;
                // a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    more += title + " (";

                    // The first detail present opens the list and later ones follow after a comma;
                    // for example album B and year 2001 with no artist give Song (B, 2001), and
                    // artist A alone gives Song (A).
                    if (hasArtist) {
                        more += artist;
                        if (hasAlbum) {
                            more += ", " + album;
                        }
                        if (hasYear) {
                            more += ", " + year;
                        }
                    } else if (hasAlbum) {
                        more += album;
                        if (hasYear) {
                            more += ", " + year;
                        }
                    } else if (hasYear) {
                        more += year;
                    }

                    title = more + ")";
                }
                // hasLink decides whether the track's uri goes into the text after the title.
                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // An untitled item falls back to its uri; the hasLink check applies only to titled
                // items.
                title = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
            
            result = title;
        }
        
        if (result.length() == 0) {
            return result;
        }
        return getString(R.string.listening_to, result);
    }

    @Override
	public void onItemClick(int trackIndex) {
        // Negative indexes are ignored before the playlist or service is touched.
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
	}

    // requestCode is the context menu group: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setAsRingtoneWithPermission(int type, final int trackIndex) {
        // Stored before any branch because the permission answer arrives later in
        // onRequestPermissionsResult, which acts on the stored index; the type itself is used as
        // the request code.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied the permission once without asking not to be asked
            // again, so an explanation comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio529389.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button also drops the request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: group 1, 2 or 3 maps straight to its RingtoneManager type;
            // any other value does nothing.
            switch (type) {
                case 1:
                    setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request finished here, so nothing stays pending.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the allowed age as
     * MAX_AGE_MILLISECS; callers pass 86400000, which is 24 hours, or 0. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.action.LOAD", null, this, Audio529389_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529389_playlist.json");
        loadIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * False for a null uri and for the uri recorded in lastBadHtml; for example with lastBadHtml
     * holding a stream's uri, that stream skips the network and shows its basic info at once.
     */
    private boolean isDifferentFromLastBad(String uri) { return (uri != null) && !uri.equals(lastBadHtml); }
    /**
     * Declared volatile, so a write on one thread is visible on others; saved and restored under
     * the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * The track whose info is being fetched; set before showDialog, saved as a parcelable, and
     * cleared when a result arrives or the wait dialog is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task; cancelled with interruption in onDestroy and from the wait
     * dialog's cancel listener.
     */
    TrackInfoTask infoTask;

    /**
     * Fills the fields read by onPrepareDialog. Artist, album and year are always blanked, so
     * those sections are hidden. Listener statistics appear only for real metadata;
     * TrackMetadata.empty() is compared by identity. A status of 0 shows as offline, and any other
     * value as online.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata info) {
        String shoutcast = "";

        if (info != null && info != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // With a song title the dialog title gets two line separators between the parts, so a
            // track Radio playing Tune shows Radio, a blank line, then Tune.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String status = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            shoutcast = status + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // A null description is allowed; onPrepareDialog hides the section for it.
        trackInfoDescription = item.description;
    }

    void onTrackInfoReady(final AudioItem item, final TrackMetadata info) {
        // Task state is cleared at once, before the posted work runs, so a cancel arriving in
        // between finds no task to cancel.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler because this method can be reached from a
            // task callback; removing the wait dialog before showing the result keeps only one
            // dialog up.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed wait dialog, so the next request creates
                    // it again through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, info);
                    // Reset before showing so a new result opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /** Ends the track info lookup: no task runs and no track waits for it. */
    void resetTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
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

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // cancelling goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing only counts when the service holds this playlist, so playback of another list
        // shows the play button here. Exactly one of the two buttons is visible afterwards.
        boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A value of -1 means no foreground color was supplied: defaultTint then comes from the
     * toolbar theme's text color, or keeps its old value when no theme attribute resolves.
     * accentTint is the theme's secondary text color with defaultTint as fallback, or defaultTint
     * itself when there is no theme.
     */
    private void applyToolbarColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int defaultTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (defaultTheme != 0) {
                int defaultColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, defaultTheme));
                defaultTint = defaultColor;
            }
        } else {
            defaultTint = foregroundColor;
        }
        accentTint = defaultTint;
        int accentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, accentTheme), defaultTint);
        }

        // Play, pause, prev, next, title and both time labels take defaultTint; the shuffle and
        // repeat indicators take accentTint until updateShuffleIcon or updateRepeatIcon retint
        // them.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
    }

    // Sets the track as the given kind of sound (ringtone, notification or alarm).
    private void setAsRingtoneOfType(int trackIndex, int type) {
        // Checks run in this order and each failure ends in a long toast: storage mounted,
        // playlist present, valid index with an item, not a live stream, and for TYPE_RINGTONE a
        // phone radio.
        if (! isExternalStorageMounted()) {
            // getRingtoneTypeLabel throws for anything but the three RingtoneManager types, so
            // type must be one of them.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem trackItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                } else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The work happens in SetRingtoneService; its outcome comes back as a
                    // RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_ITEM", trackItem);
                    ringtoneIntent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String currentTime) {
        // Looked up once and cached; onStop does not clear this reference, unlike trackTitleView
        // and seekBar, and the blink runnable uses the same view.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }
    private void setTotalTime(String totalTime) {
        // Cached the same way as the current time label.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    private void setTrackTitle(String trackTitle) {
        // Stored before the view lookup, so the text is kept for the instance state even when the
        // view is missing.
        statusText = trackTitle;
        // trackTitleView is nulled in onStop and playTrackAt, which also makes updatePlaybackUi
        // fetch a fresh title from the service.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private String getRingtoneTypeLabel(int type) {
        // Maps a RingtoneManager type to its label string; any other value throws
        // IllegalArgumentException.
        int labelId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(labelId);
    }

    private void expandPlaylist() {
        // The EXPAND intent uses the application context; the manager is asked to fill the
        // playlist from the four resource arrays and save it to the same JSON file that
        // startPlaylistLoad reads.
        Intent expandIntent = new Intent("com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio529389_PlaylistManager.class);
        // Builds an empty playlist carrying the path, current modes and owner class, and places it
        // in the manager's static slot before the intent is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.path = "Audio529389/playlist_969775_546104_529389";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist currentPlaylist = builder.build();
        Audio529389_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529389_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529389_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529389_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529389_track_types);
        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529389_playlist.json");
        expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshAction();
    }

    private void refreshAdapter() {
        // Does nothing before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as both item click and context
            // menu listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,this, playlist, R.layout.audio_list_row_audio529389));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll restore and auto-play run after every playlist change, so a playlist arriving
        // late by broadcast still gets them.
        restoreListPosition();
        handleAutoPlay();
    }

    private void handleAutoPlay() {
        // Waits until both playlist and service exist; each request is consumed once checked,
        // played or not.
        if (playlist != null && audioService != null) {
            // An explicit index wins over the pending flag. Playback starts only when the service
            // is stopped, or paused on a different playlist; for example a service paused on this
            // same list keeps its place and the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named file shared by every instance of this screen, separate from getPreferences,
        // which holds the list position.
        return getSharedPreferences("com.mivorio.dev546104.app969775.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // With the key absent the default name applies, so null comes back only when getPrefs
        // returns null; a stored string that is not a constant name makes valueOf throw
        // IllegalArgumentException.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins; the playlist, service and SEQUENTIAL fallbacks apply only
        // when the loader returns null.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode, ending in OFF.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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

    private void restoreListPosition() {
        // Reads the listIndex written by saveListPosition, 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds the same playlist, in any playback state; control bar
        // updates and AudioServiceReceiver use it to ignore playback of another list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is fetched first because onStart and onStop use it for every
        // receiver.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio529389_activity_title);

        // The control bar comes from a stub; NO_ID as the inflated id leaves the inflated root
        // with the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to onClick, which tells them apart by view id.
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
        // Kept in a field because saveListPosition and restoreListPosition read and scroll through
        // it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (launcherIconId == -1) {
            launcherIconId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoActive;
        // trackInfoActive is true when the dialog was showing or a fetch was pending; it only
        // picks the load age below.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restored so the fetch target survives recreation.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown again at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent startIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Unless the manager is already loading or expanding it, an expandable playlist is loaded
        // asynchronously and arrives by broadcast, and any other it is built from the resource arrays at once.
        if (!Audio529389_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529389_track_types, R.array.Audio529389_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A 24 hour age normally; 0 when the track info dialog was showing or its fetch
                // was pending.
                startPlaylistLoad(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // Non-expandable playlist: built from the resource arrays with the saved modes and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio529389/playlist_969775_546104_529389";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio529389_track_files,
                        R.array.Audio529389_track_titles, R.array.Audio529389_track_descriptions,
                        R.array.Audio529389_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // The manager is already busy: flags are computed only on a fresh start, since
            // restored ones came from the bundle, and the playlist arrives by broadcast once
            // onStart registers the receiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio529389_track_types,
                        R.array.Audio529389_track_files);
            }
            if (Audio529389_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Passing -1 takes the theme colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position each time the screen pauses.
        saveListPosition();
        activityPaused = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed: an EXPANDED status makes it expand again, a
        // SAVED one reloads the file with a 24 hour age (24*60*60*1000 = 86400000 ms), and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio529389_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        Object savedState = super.onRetainCustomNonConfigurationInstance();
		return savedState;
	}

    @Override
	public void onDestroy() {
        // The task is cancelled with interruption; the service binding itself was already released
        // in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
		super.onDestroy();
	}

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; otherwise any phone type but
        // PHONE_TYPE_NONE does, so a device without a radio returns false and loses the ringtone
        // entry.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        int phoneType = tm.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 WRITE_SETTINGS is granted at install, so the check only runs from
        // Marshmallow on.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsPermission(int type, final int trackIndex) {
        // Stores the pending request, then explains; OK opens the system screen for this package
        // and the answer is checked in onActivityResult under REQUEST_WRITE_SETTINGS.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app969775"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only storage is refused as well.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onUserLeaveHint() {
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not consulted; canWrite is asked again. When it is
        // granted, the request continues through the storage permission step, which may prompt
        // once more.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setAsRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result also goes to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone groups used as request codes. An empty grantResults,
        // as for an interrupted request, sets nothing.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every answer, including a denial and codes handled
        // by the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void savePlaylistToFile() {
        // Saves to the same file name that startPlaylistLoad reads; the playlist goes into the
        // manager's static slot before the SAVE intent is sent.
        Intent saveIntent = new Intent("com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.action.SAVE", null, this, Audio529389_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529389_playlist.json");
        Audio529389_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only when the manager is not already saving or expanding.
        if (playlistExpandable && !Audio529389_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when the binding was merely requested too, since bindService registered the
        // connection then; both flags reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The cached title view and seek bar are dropped so they are looked up again; the null
        // seekBar also ends the progress updater's loop.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as in an empty list, becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state name and current index are stored alongside when a playlist
                        // exists; commit writes synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;

		switch (id) {
		case DIALOG_TRACK_INFO:
			inflater = LayoutInflater.from(this);
			// The view is kept in a field because onPrepareDialog and onSaveInstanceState look up
			// its children.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState
                            // stops saving the scroll offset and onPrepareDialog stops refilling.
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
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog gettingDialog = new ProgressDialog(this);
            gettingDialog.setMessage(getString(R.string.getting_track_info));
            gettingDialog.setIndeterminate(true);
            gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the wait dialog cancels the fetch only while a task exists; after
                    // a result arrives the fields are already clear.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = gettingDialog;
            break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Refills only while the dialog is meant to be showing and its view exists. Each of
			// the five sections has a heading, a line and a text, all hidden when the field is
			// null or empty and shown otherwise.
			if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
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
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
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
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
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
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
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
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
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
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied only when a description is shown, and
                        // posted so it runs after the new text has had a chance to lay out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts when the progress dialog is prepared. A live stream whose uri
            // failed before skips the network and shows the basic info at once. A uri without a
            // usable status page is recorded in lastBadHtml.
            AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live stream with a non-null uri other than the recorded one gets a status
                    // lookup; otherwise the result is shown with empty metadata, which
                    // showTrackInfo treats as no statistics.
                    if (isDifferentFromLastBad(item.uri)) {
                        final AudioItem currentItem = item;
                        pendingInfoItem = currentItem;
                        StreamMetadataTask2 statusTask = new StreamMetadataTask2(new Audio529389$16(this, currentItem));
                        infoTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoReady(item, TrackMetadata.empty());
                    }
                } else {
                    final AudioItem currentItem = item;
                    pendingInfoItem = currentItem;
                    TrackInfoCallback taskCompleted = new Audio529389$17(this, currentItem);
                    // Assets are read through a file descriptor, with the playlist folder prefixed
                    // when it is non-empty; folder audio and uri a.mp3 open audio/a.mp3.
                    if (currentItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(taskCompleted);
                        infoTask = task;
                        try {
                            String assetPath = currentItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && ! "".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws for a missing asset and for one stored compressed in
                            // the package.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the fetch state is cleared and a runnable is posted to
                            // the handler instead of starting a task.
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio529389$18(this, currentItem));
                            }
                        }
                    } else {
                        // Other non-live tracks read their metadata from the uri.
                        StreamMetadataTask streamTask = new StreamMetadataTask(taskCompleted);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{currentItem.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is dismissed at once with a toast.
                if (handler != null) {
                    handler.post(new Audio529389$19(this));
                }
            }
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item becomes a permanent action with its icon, or is removed.
        if (showShareMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; a spinner asked for before the menu existed
        // is shown now.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each showing, checking the radio item that matches the saved shuffle and
        // repeat modes.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                boolean isShuffleOn = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem subItem = subMenu.findItem(isShuffleOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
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
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;

		switch (itemId) {
            case R.id.refresh:
                // Saves the scroll position first, since expanding replaces the playlist and
                // refreshAdapter restores the position afterwards.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                // handled stays false here, so the selection also goes on to the superclass.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (itemId == R.id.shuffle_mode_on) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                // Without a playlist the repeat choice is not applied and the item goes to the
                // superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    if (itemId == R.id.repeat_mode_single) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    } else if (itemId == R.id.repeat_mode_all) {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    }
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // The share text prefers the service's now playing text, skipping the no_track
                // placeholder, plus the current item's uri when it has a link. Without a service
                // track it uses the current playlist item, and with nothing it names the app.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasLink()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += playingItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningTo = getListeningToText(playlist.getCurrentItem());
                    }
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getName(this, launcherIconId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);

                startActivity(intent);

                handled = true;
                break;
            }
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The item id is the track index; -1 goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        // Set before showDialog because preparing the wait dialog reads it to
                        // start the fetch.
                        pendingInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1:
                if (showRingtoneItem) {
                    // Write-settings access is checked first; only then does the storage
                    // permission step run.
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (showShareItem) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String listeningTo = getListeningToText(trackItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getName(this, launcherIconId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download the track and play it once cached
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
                        // Each call to IdGenerator.next() gives a new request code, so every
                        // PendingIntent built here is a new one. With flags 0, getService() hands
                        // back an existing PendingIntent whose Intent matches, ignoring extras,
                        // and keeps that one's old extras. Reusing a request code would therefore
                        // let an earlier track index or title win.
                        int playRequestCode = IdGenerator.next();
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager's action prefix and a non-empty title.
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app969775.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio529389_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TITLE", title);
                        }
                        // A load intent for the playlist file rides inside the play intent as its
                        // own PendingIntent with a separate request code.
                        Intent loadIntent = Audio529389_PlaylistManager.newLoadIntent(this, "Audio529389_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A connected cache service gets a direct request with the play
                            // PendingIntent; otherwise the same download goes out as a DOWNLOAD
                            // intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
                        // Download without playback, for cacheable non-live tracks only.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(trackItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a connected cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups simply play the track at this index.
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when this is the current track of the playlist the
                // service holds; retryCount is reset and auto-play turned off before the command
                // is sent.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind the track to the beginning
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the current track the service seeks to 0 and the cached progress is
                    // reset; for another track only the cached progress is reset, which needs the
                    // cache service. The list is redrawn only when one of these happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        // Deleting goes through a DELETE intent when the cache service is not
                        // connected.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group counts as handled, even when its checks let nothing happen.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys here must match those read in onCreate.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog and saved only while it shows; otherwise
        // onCreate's default of 0 applies.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // The service is given this playlist before the PLAY intent, so it plays this list
                // from its current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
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
                // While the service holds this playlist it handles prev and next; otherwise only
                // the local cursor moves and the list is redrawn, with no playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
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
                }
            }
        }
	}

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// The two flags keep a second bind from starting while the first connection is still
		// pending.
		if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev546104.app969775.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}

        // Each receiver is registered only if absent, so a repeated onStart does not register
        // twice.
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev546104.app969775.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        // audioService may still be null here, which makes updatePlaybackUi show the idle state
        // until onServiceConnected calls it again.
        updatePlaybackUi();
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The local index is set even without a service, so it is kept for a later play.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes through the adapter; nothing is sent when the adapter, item or service is
        // missing.
        AudioItem trackItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi take the new now playing text.
            trackTitleView = null;
            // If the binding is not up yet, the same intent is used to bind, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void stopBlinking() {
        if (blinkController != null) {
            // The timer is stopped only when the label is known; the label is forced visible since
            // it may be hidden mid-blink.
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isCachedFileAvailable(String path) {
        // True only with a connected cache service, a non-empty path and an existing file at the
        // service's cached path; CacheSyncTask calls it from its background thread.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new playlist over when the service has none, when its playlist matches the
        // local one, or when it is another instance of the same playlist. In that last case the
        // service's index is reused while that slot still holds its current item; otherwise the
        // item is searched, then its uri, so index -1 with uri x at position 5 selects 5. A
        // different playlist returns early and the service keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode goes to the service, the local playlist, the icon and the preferences, then an
        // optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Turning shuffle on shuffles the local playlist. The service playlist is shuffled only when its
     * order differs from the local one, or there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Saved under PREF_PLAYLIST_MODE, which holds the shuffle mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL shows the shuffle drawable with accentTint; SHUFFLE keeps the current
        // drawable and gets defaultTint.
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = accentTint;
                    break;
                case SHUFFLE:
                    tint = defaultTint;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF and ALL_TRACKS share the plain repeat drawable and differ in tint, accentTint
        // against defaultTint; ONE_TRACK uses the repeat-one drawable with defaultTint.
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = accentTint;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = defaultTint;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = defaultTint;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends on its own once the service or seek bar is gone, and reposts every
            // 1000 ms only while the service reports playing.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int seekPos = audioService.getPosition();
            String currentTime;
            // A position of -1 means none and shows 0:00.
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                currentTime = TimeFormatter.format(seekPos);
            } else {
                seekBar.setProgress(seekPos);
                currentTime = "0:00";
            }
            setCurrentTime(currentTime);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void showRefreshAction() {
        // With no refresh item yet, the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // The remembered request is cleared too, so a later menu build shows no spinner.
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        int duration, seekPos;
        String totalTime, currentTime;
        
        // The seek bar is looked up on every call, since onStop drops it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle state when there is no service or it holds another playlist: the bar is
            // disabled and zeroed, the play button shown, both times 0:00, the title no_track,
            // blinking stopped and the list redrawn.
            if (audioService == null || ! isCurrentPlaylistPlaying()) {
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
            
            // With a track loaded, the bar range becomes the duration, the title is refreshed only
            // when none is cached or it is the no_track placeholder, and the progress loop starts
            // while playing.
            if (audioService.hasTrack()) {
                duration = audioService.getDuration();
                seekBar.setMax(duration);

                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                seekPos = audioService.getPosition();
                currentTime = "0:00";
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    currentTime = TimeFormatter.format(seekPos);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(currentTime);
                
                duration = audioService.getDuration();
                // A duration of -1 shows 0:00.
                totalTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(totalTime);
                
                if (audioService.isPlaying()) {
                	seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener on every call; user drags seek only while the service holds this
            // playlist, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService == null) {
                            return;
                        }
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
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
        }
    }

    /**
     * Reconciles the cache service's per-track flags with the cache settings and current playback
     * on a background thread, returning whether any flag changed; the activity field must be set
     * before execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio529389 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            boolean isCurrentPlaying;
            AudioItem currentItem;
            int trackCount;
            boolean cacheEnabled, downloadEnabled;

            // Works only with both a playlist and a cache service; without them it reports no
            // change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                cacheEnabled = CacheSettings.isCacheEnabled();
                downloadEnabled = CacheSettings.isQueueEnabled();

                if (activity.audioService != null) {
                    isCurrentPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service holds another list;
                    // isCurrentItem is only used together with isCurrentPlaying, so its value then
                    // does not matter.
                    currentItem = isCurrentPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // For a track known to the cache: a locked entry is unlocked when
                            // caching is off or its file is gone; a DOWNLOADED entry is locked
                            // when the file is there and caching is on, else reset to NONE.
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.locked) {
                                    boolean cachingAllowed = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (! cachingAllowed) {
                                        activity.audioCacheService.setLocked(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachingAllowed = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (cachingAllowed) {
                                        activity.audioCacheService.setLocked(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading when the queue is enabled and
                                // the track is cacheable and not live; a PLAYING or STREAMING flag
                                // on any track other than the one the service plays becomes
                                // STOPPED.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (! isCurrentPlaying || ! isCurrentItem) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing track gets STREAMING, PLAYING or PAUSED from the
                            // service, even when the cache had no entry for it; a stopped track is
                            // left alone.
                            if (isCurrentPlaying && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(itemUri, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setStatus(itemUri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the lock and downloaded rules run; continue skips
                    // setting changed for entries that stay as they are.
                    trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.locked) {
                                    boolean cachingAllowed = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (cachingAllowed) {
                                        continue;
                                    }
                                    activity.audioCacheService.setLocked(itemUri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachingAllowed = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (cachingAllowed) {
                                        activity.audioCacheService.setLocked(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when something changed and the task was not cancelled.
            boolean changed = ((Boolean)result).booleanValue();

            if (! isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int foregroundColor) {
        // A color of -1 means no swatch, leaving the control bar background unchanged; the
        // foreground color is passed on either way, with -1 meaning theme colors.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    private void showToast(String message) {
        // Empty or null messages are dropped.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Installs playlists the manager reports as loaded or expanded, expands from resources when
     * nothing could be loaded, and ends the spinner on expansion or its error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;

            if ("com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, since it compares the service's
                // playlist with the old local one; a service without a playlist counts too.
                boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the new playlist is installed, because the fallbacks in
                // getRepeatMode and getShuffleMode read the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio529389_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back to the file at once.
                    savePlaylistToFile();
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    // The time label starts blinking when the service is paused on this playlist.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
                
            } else if ("com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing to load, so the playlist is built by expanding the resource arrays.
                expandPlaylist();
                
            } else if ("com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio529389_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                
                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshAction();
            } else if ("com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name not in
                    // PlaylistStatus; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Keeps the control bar in step with the service's STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isCurrentPlaylistPlaying()) {
                // Not controlling audio service so ignore
                return;
            }
            if ("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; null or another name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the bar to 0:00, shows play, stops blinking and clears a real
                    // title, leaving the no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button and restarts the time at 0:00.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            // Paused shows the play button and blinks the time.
                            blinkController.start();
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole bar, which also restarts the progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is not looked up, as after
                // onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app969775.extra.SEEK_POSITION", 0);
                    String currentTime = TimeFormatter.format(position);
                    seekBar.setProgress(position);
                    setCurrentTime(currentTime);
                }
            } else if ("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    // Clear the title while playback is stopped
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev546104.app969775.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE");
                // Errors replace the title with their message.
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
            if ("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else if ("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR".equals(action)) {
                
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder binder) {
            // The service comes from the binder's serviceReference; the UI is refreshed at once,
            // and the time blinks when the service is paused on this playlist.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist. If it holds the same playlist, this screen
                // adopts the service's instance, so both share one object and local moves such as
                // playlist.previous() change the service's list too; a different playlist is left
                // alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Pending auto-play runs here without handleAutoPlay's check of the service state.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow getShuffleMode and getRepeatMode, which read the saved preferences
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the bound flag drops; audioService keeps its reference and serviceBindRequested
            // stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder binder) {
            // The service reference comes from the binder, then setCurrentFile and mergeAndDelete
            // run in that order with the two cache file names.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio529389_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheServiceBound = false;
            // A disconnect also drops trackSession; audioCacheService keeps its reference.
            trackSession = null;
        }
    };
}
