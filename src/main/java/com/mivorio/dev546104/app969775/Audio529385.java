/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous and next controls
 * plus shuffle and repeat toggles, and hands playback to a bound AudioService. In onCreate the
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio529385_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new playlist,
 * a refreshed list and an updated service. onStart binds the player service and registers three
 * local broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so the
 * service reference, receivers and cached views are live between those two calls. Context menu
 * items lead to a track info dialog, ringtone, notification or alarm assignment behind
 * write-settings and storage permission steps, sharing, and cache downloads. Shuffle and repeat
 * modes are stored in a SharedPreferences file and copied into both the activity's playlist and
 * the service's playlist.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click target: list row clicks and context menu creation come from
 * PlaylistAdapter, and every control button is routed through onClick, which dispatches on the
 * view id.
 */
public class Audio529385 extends MivorioActivity implements
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

	private static boolean verboseLogging = true;

	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; it is later passed to
	 * AppInfo.getName to build the fallback share text when a track gives no text of its own.
	 */
	int adLayoutId = -1;

	// Toolbar theme support
	private int toolbarColor;
	
	// Menu item group IDs
	private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
	/**
	 * Each context menu item is added with one of these group ids and with the playlist position
	 * as its item id, so onContextItemSelected reads the action from the group and the track from
	 * the item id.
	 */
	private static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
	private static final int ALARM_CONTEXT_MENU_GROUP = 3;
	private static final int SHARE_CONTEXT_MENU_GROUP = 4;
	private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;

	// Dialog IDs
	private static final int DETAILS_DIALOG_ID = 2;
	/**
	 * Showing this dialog starts the metadata task: onPrepareDialog reads pendingTrackInfoItem and
	 * launches the lookup, and the result later replaces it with DETAILS_DIALOG_ID.
	 */
	private static final int FETCH_DIALOG_ID = 3;

	// Permission request codes
	private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
	/**
	 * These codes serve twice: as pendingRequestCode while a permission flow is open and as the
	 * request code given to requestPermissions, so onRequestPermissionsResult can map the answer
	 * back to a RingtoneManager type.
	 */
	private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_FOR_ALARM = 3;
	
	// Other request codes
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Maximum age of a saved playlist before it is reloaded
	private static final long REFRESH_INTERVAL_MILLIS = 86400000L;
	
	// Type of playlist manager/player
	private static final String PLAYLIST_TYPE_LABEL = "Audio";

	// Checks whether the parent activity is reachable
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Pending operations
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist position of the chosen track, since requestStoragePermissionThenSet
	 * stores its listType here and later passes it to setRingtone as the position; -1 means no
	 * request is pending, and it is always reset together with pendingRequestCode.
	 */
	private int pendingRingtoneType = -1;

	// Player type
	private PlayerType streamType = PlayerType.STREAM;

	// Reused toast for status messages
	private Toast toast = null;

	// Keys for persisting instance data
	private static final String KEY_LAST_BAD_TRACK_INFO_URL = "LastBad7Html";
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate, so an open track info
	 * dialog, a running lookup and the status text survive recreation such as a rotation.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * The refresh state keys let a recreated activity rebuild the options menu with the same
	 * refresh item and spinner it had before.
	 */
	private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Background task that syncs cache states with the playlist
    private CacheSyncTask cacheTask;

    // Colors for action icons
	private int defaultIconColor = 0xDFFFFFFF;
	/**
	 * Both colours start equal; applyToolbarTheme recomputes them, setting the active colour from
	 * the toolbar style's secondary text colour when that style resolves.
	 */
	private int activeIconColor = 0xDFFFFFFF;

	/**
	 * True when the track resources must be expanded by the playlist manager; it decides whether
	 * onCreate loads through the manager, whether onRestart checks the manager's status, and
	 * whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	
	// Scroll position of the track info dialog
	int trackInfoScrollY;

	// Service connections
	private boolean serviceBound = false;
	/**
	 * Set only inside cacheConnection's callbacks; cacheService itself is what the rest of the
	 * code checks for null.
	 */
	private boolean cacheBound;
	/**
	 * Set before bindService is called, so onStart does not bind a second time while the first
	 * connection is still pending; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindRequested = false;

	// Configuration options to enable and disable certain context menu items
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * When true, the next refreshList or service connection starts playback at track 0 and then
	 * clears the flag; onCreate always resets it to false.
	 */
	private boolean pendingPlaylistRefresh;
	/**
	 * Set true when a configuration change retains the instance and reset to false on every
	 * onPause.
	 */
	private boolean resumeFlag;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean refreshNeeded;
	/**
	 * Records that a refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can show it once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;

	// Current UI state
	private boolean titleVisible = false;
	
	// Last text shown as the track title
	private String statusText;
	
	// Handler for scheduling UI updates using Runnable objects
	private final Handler uiHandler = new Handler();

    // Options menu item for refresh action
    private MenuItem refreshMenuItem;
	
	// Playlist data for the current track info
	AudioItem pendingTrackInfoItem;
	/**
	 * The URL of a live stream whose metadata lookup last failed; isDifferentFromLastBad compares
	 * against it so the same failing URL is not fetched again, and it is carried across recreation
	 * in the saved state. volatile makes a write from one thread visible to readers on another.
	 */
	volatile String lastBadHtml;

	// Pending metadata retrieval task
	TrackInfoTask trackInfoTask;

	// Dialog data for track info
	View trackInfoView;
	/**
	 * The track info fields are filled by showTrackInfo, copied into the dialog's views by
	 * onPrepareDialog and written to the Bundle by onSaveInstanceState; showingTrackInfo tells
	 * onPrepareDialog whether they hold a result to display.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// For tracking display rotation
    private int displayRotation = -1;

    // For auto-play after activity startup
	private int autoPlayTrack = -1;
	
	/**
	 * Stays null until playerConnection connects; onServiceDisconnected leaves it set and only
	 * onDestroy clears it, so each use checks it for null.
	 */
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			// The service returns a ServiceBinder that holds a reference to the service; if that
			// reference is empty, audioService becomes null and the null checks below skip the
			// playlist handover.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();

			// Set before the UI refresh so the later playTrack call sees the service as bound and
			// refreshes the UI instead of binding again.
			serviceBound = true;
			
			// Update UI to add current time
			refreshPlaybackUi();

			// Blink the current time while this playlist is paused
			if (audioService != null
					&& isPlayingThisPlaylist()) {
				// A paused track on this playlist makes the current time blink, the same cue the
				// Paused broadcast gives.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					titleBlinker.start();
				}
			}

			// Does the service have a playlist to pass to the activity?
			if (playlist != null) {
				// The handover needs both sides: with no activity playlist yet,
				// PlaylistManagerReceiver passes the list to the service once it loads.
				if (audioService != null) {
					// Get the current playlist from the service
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty service list counts the same as none, so a service started without
					// a list receives this activity's playlist with no retries used and without
					// auto-play.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// The service doesn't have a playlist. Send over the activity's
						// playlist.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;		// a fresh start: no retries used yet
						audioService.setAutoPlay(false);	// don't try to play the track even if it's buffered
					} else {
						// The service already has a playlist.  If it's the same playlist we
						// were displaying before, update the references to reflect any new
						// info.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Both activity and service are playing the exact same playlist,
							// so make sure the activity has the latest version of the playlist.
							playlist = servicePlaylist;
							// Make sure the service is at the beginning
							audioService.retryCount = 0;
							// When the service already plays this same playlist, the activity
							// adopts the service's instance so both share one object and index
							// changes made by the service show up in the list.
							audioService.setAutoPlay(false);
							// Use the same playlist, but in case the playlist was loaded more than
							// once and the service's instance is newer due to track position changes,
							// update the adapter's data.
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							// The adapter may not exist yet if refreshList has not run; then the
							// swap is skipped and refreshList binds the adapter later.
							if (adapter != null) {
								adapter.setPlaylist(playlist);
							}
						}
					}

					// A track index from the launching intent wins over a pending refresh; both
					// are cleared after use so a later reconnection does not start playback again.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingPlaylistRefresh = false;
					} else if (pendingPlaylistRefresh) {
				    	playTrack(0);
						pendingPlaylistRefresh = false;
					}
				}
			}
			
			// Shuffle and repeat indicators are redrawn last because getShuffleMode and
			// getRepeatMode may fall back to the service's values now that it is connected.
			updateIndicators();
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag changes here; audioService keeps its last value until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

    private AudioCacheService cacheService;
	private CacheLoader cacheConnectionItem;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();

			cacheBound = true;
			// The current file is named first, then the activity-specific cache file name is
			// passed to mergeAndDelete.
			cacheService.setCurrentFile("audio_cache.dat");

			// Merge this activity's cache file into the current list
			cacheService.mergeAndDelete("Audio529385_cache.dat");
		};

		@Override public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
	        // Dropping the loader reference on disconnect leaves nothing that points at the lost
	        // service.
	        cacheConnectionItem = null;
		};
	};
	/**
	 * Created once in onCreate; many methods such as playTrack and refreshPlaybackUi read its
	 * adapter without a null check, so they depend on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

    /**
     * Control views are looked up lazily by their setters; onStop nulls trackTitleView and seekBar
     * so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds "title (artist, album, year)" with missing parts left out, then adds a shareable URL
     * after a space. Title "Song", artist "Band" and album "Live" give "Song (Band, Live)". With
     * no title the URL alone is used. A non-empty result goes into the listening_to format; with
     * neither, an empty string is returned.
     */
    private String buildShareText(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracketed part lists only the parts present, in the order artist, album,
                // year, joined by ", ". Artist missing, album "Live", year "2001" gives " (Live,
                // 2001)"; only a year "1999" gives " (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String fragment = " (";
                    if (hasArtist) {
                        fragment += artist;
                        if (hasAlbum) {
                            fragment += ", " + album;
                        }
                        if (hasYear) {
                            fragment += ", " + year;
                        }
                    } else if (hasAlbum) {
                        fragment += album;
                        if (hasYear) {
                            fragment += ", " + year;
                        }
                    } else if (hasYear) {
                        fragment += year;
                    }
                    fragment += ")";

                    if (item.title != null) {
                        title = item.title;
                    }
                    title += fragment;
                } else {
                    title = item.title;
                }

                // A linked item adds its uri after one space, so title "Song" with uri "u" becomes
                // "Song u"; an unlinked item keeps the title alone.
                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        // An empty result is returned as is instead of being wrapped in listening_to, so callers
        // can see the empty string and substitute the app name.
        if (title.length() == 0) {
            return title;
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores both codes first, because the permission answer and the rationale dialog arrive later
     * and read them back. With the permission held, the ringtone is set at once and the pending
     * values are cleared; with a rationale needed, a confirm dialog asks first; otherwise the
     * permission is requested directly.
     */
    private void requestStoragePermissionThenSet(int whichRingtone, int listType) {
        pendingRequestCode = whichRingtone;
        pendingRingtoneType = listType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show a rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The dialog shares one click listener for both buttons, so the listener decides
                // by the button value.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission again
                                        ActivityCompat.requestPermissions(Audio529385.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Any button other than OK falls through to the cancel branch
                                    // and drops the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog with back or an outside tap also drops the pending
                    // request, so no later callback acts on stale values.
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        whichRingtone);
            }
        } else {
            // Permission already granted, start setting the ringtone
            switch (whichRingtone) {
                // Maps the request code to its RingtoneManager type; an unknown code sets nothing,
                // and the pending values are still cleared after the switch.
                case REQUEST_STORAGE_FOR_RINGTONE:
                    setRingtone(listType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_FOR_NOTIFICATION:
                    setRingtone(listType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_FOR_ALARM:
                    setRingtone(listType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_LIST_INDEX = "listIndex";

	/**
	 * Names the SharedPreferences file that holds repeat and shuffle modes; list position, player
	 * state and current track go to getPreferences instead, a file private to this activity.
	 */
	private static final String PREFERENCES_KEY = "com.mivorio.dev546104.app969775.AudioActivity";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Action to start playlist load
     */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		// The manager service receives the playlist file name and a maximum age; onCreate passes 0
		// when a track info lookup or dialog was restored and REFRESH_INTERVAL_MILLIS, 86,400,000
		// ms or 24 hours, otherwise, and onRestart passes the same interval.
		Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.action.LOAD", null, this, Audio529385_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529385_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

    // Fill the track info dialog fields from the item and optional stream metadata
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        String NEW_LINE = System.getProperty("line.separator");
        // TrackMetadata.empty() is compared by identity, so only that object, or null, takes the
        // plain branch that shows no stream status.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            if (metadata.getSongTitle().length() > 0) {
                // A stream's song title is added after a blank line: title "Radio X" with song
                // "Tune" gives "Radio X", an empty line, then "Tune".
                trackInfoTitle = trackInfoTitle + NEW_LINE + NEW_LINE + metadata.getSongTitle();
            }

            // A non-zero status shows the stream as online; the listener counts and bitrate then
            // follow, one per line.
            String status = getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast = status + NEW_LINE +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NEW_LINE +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NEW_LINE +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + NEW_LINE +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on each call so values from an earlier track never
        // show; onPrepareDialog hides sections whose text is empty.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

	// Show the track info dialog once the metadata has been retrieved
	void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata) {
		// The task and item are cleared before posting, so a cancel that arrives meanwhile finds
		// no task to cancel.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			// Posting to uiHandler, created with the activity on the main thread, keeps the dialog
			// calls on that thread even when the result comes from a worker.
			uiHandler.post(new Runnable() {
				@Override public void run() {
					// The progress dialog is removed before the details dialog is shown, and the
					// scroll offset is reset so a new result starts at the top.
					removeDialog(FETCH_DIALOG_ID);
					showTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DETAILS_DIALOG_ID);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/** Ends the track info lookup: no task runs and no track waits for it. */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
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
	 * The same listener is installed on OK and Cancel, which is why each caller's listener
	 * switches on the button value.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		android.support.v7.app.AlertDialog builder1 = builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
		builder1.show();
	}

	/**
	 * SEQUENTIAL sets the shuffle drawable with activeIconColor, SHUFFLE keeps the current
	 * drawable with defaultIconColor, and any other value sets the drawable and tint itself and
	 * returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeIconColor;
					break;
				case SHUFFLE:
					color = defaultIconColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The activity's playlist is changed and shuffled first, then the service's playlist, then the
	 * indicator and the stored preference, so the next getShuffleMode reads the new value.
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
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Don't shuffle the same list twice
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is stored by its enum name, which loadShuffleMode turns back with
				// valueOf; commit writes synchronously before returning.
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the repeat drawable with activeIconColor, ONE_TRACK the repeat-one drawable and
	 * ALL_TRACKS the repeat drawable, both with defaultIconColor; other values set the drawable
	 * and tint and return early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeIconColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultIconColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = defaultIconColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service first, then the activity's playlist, then the indicator and the
	 * stored preference; a null service or playlist is skipped and the preference is still
	 * written.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The pause button shows only while playing this activity's own playlist; in every other case
	 * the play button shows, and exactly one of the two is visible when both views exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Resolves the cached path through the cache service and checks the file on disk; without a
	 * bound cache service or with a null or empty path the answer is false.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachedPath(path)).exists();
	}

	/**
	 * Returns false for a null URL, true when no failing URL is remembered, and otherwise true
	 * only if the URL differs from the remembered one.
	 */
	private boolean isDifferentFromLastBad(String url) {
		String lastUrl = lastBadHtml;
		return url != null && (lastUrl == null || !url.equals(lastUrl));
	}

	/**
	 * Stores the pending request like the storage step does, then sends the user to the system
	 * write-settings screen; the answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS,
	 * which continues with the storage permission step.
	 */
	private void requestWriteSettingsPermission(final int whichRingtone, final int which) {
		pendingRequestCode = whichRingtone;
		pendingRingtoneType = which;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				(DialogInterface dialog, int button) -> {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							// Ask the user to grant the permission in the system settings
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The settings screen opens for the package named in this URI.
							intent.setData(Uri.parse("package:com.mivorio.dev546104.app969775"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}, (DialogInterface arg0) -> {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				});
	}

	// Hand the new playlist to the service, keeping the service's current track selected
	private void setCurrentPlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// When the service's list doesn't match the activity's current playlist, the new
				// playlist takes over the service's position only if it describes the same
				// playlist; otherwise the method returns without handing anything over.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it points at the item the service
					// reports as current; otherwise the current item is searched in the new list
					// first by item and then by uri, giving -1 when neither is found.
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
					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so saveListPosition and the
				// list rows reflect what is actually playing.
				newPlaylist.playerState = audioService.getState();
			}
			// The new playlist is handed over whenever the service and the new playlist are
			// non-null, including when the service had no list at all. retryCount is reset to 0
			// each time.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * One Toast object is reused, so a new message replaces the text of the one on screen instead
	 * of queueing another; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (null != text && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * An argument of -1 means the colour comes from the toolbar theme's text colour; if that style
	 * doesn't resolve, defaultIconColor keeps its previous value. The play, pause, previous and
	 * next buttons and the time and title texts take the default colour, while the shuffle and
	 * repeat indicators take the active colour.
	 */
	private void applyToolbarTheme(int iconsColor) {
        if (iconsColor == -1) {
            int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                iconsColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, styleResId));
                defaultIconColor = iconsColor;
			}
		} else {
			defaultIconColor = iconsColor;
		}
		activeIconColor = defaultIconColor;
    	// The style is resolved a second time so the active colour is derived from the same
    	// toolbar style, falling back to the default colour.
    	int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    	if (styleResId != 0) {
    		activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, styleResId), defaultIconColor);
    	}
    	ImageView imageView;
    	imageView = findViewById(R.id.play);
        if (imageView != null) {
        	imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
    	imageView = findViewById(R.id.pause);
        if (imageView != null) {
        	imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t1 = findViewById(R.id.track_title);
        if (t1 != null) {
        	t1.setTextColor(defaultIconColor);
        }
        TextView t2 = findViewById(R.id.time_current);
        if (t2 != null) {
        	t2.setTextColor(defaultIconColor);
        }
        ImageView v;
        v = findViewById(R.id.prev);
        if (v != null) {
        	v.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
    	v = findViewById(R.id.next);
        if (v != null) {
        	v.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
    	v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
        	v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
    	v = findViewById(R.id.indicator_repeat);
        if (v != null) {
        	v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t3 = findViewById(R.id.time_total);
        if (t3 != null) {
        	t3.setTextColor(defaultIconColor);
        }
	}
	
	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid item at the
	 * position, not a live stream, and telephony when the type is a ringtone. Each failed check
	 * shows a long toast; only a track passing all of them is sent to SetRingtoneService with its
	 * folder and type.
	 */
	private void setRingtone(int position, int which) {
		if (isExternalStorageMounted()) {
			final AudioItem item;
			if (playlist != null) {
				item = playlist.isValidIndex(position) ?
						playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLive()) {
						// Live streams can't be saved
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && which == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Start the service to set the ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_TYPE", which);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
		}
	}

    private void setTotalTimeText(String text) {
    	if (totalTimeView == null) {
	        totalTimeView = findViewById(R.id.time_total);
    	}
        if (totalTimeView != null) {
        	totalTimeView.setText(text);
        }
    }

	/**
	 * The playlist's index is set even when nothing can play, so the row selection still moves.
	 * The item is read through the adapter at the same position, and without a service no play
	 * request is sent.
	 */
	private void playTrack(int newPosition) {
		if (playlist != null) {
    		playlist.setCurrentIndex(newPosition);
		}
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(newPosition);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                // The play request carries the track index as an extra; trackTitleView is dropped
                // so the next title update finds the view again.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", newPosition);
                startService(intent);
                trackTitleView = null;
                // With the service already bound the UI is refreshed at once; otherwise a bind is
                // started and onServiceConnected refreshes it.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
	        }
		}
	}

	private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
        	currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
        	currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases PLAYLIST_TYPE_LABEL and appends "_event", so "Audio" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return PLAYLIST_TYPE_LABEL.toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have a label; any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * statusText is kept even when the view is missing, so the text survives recreation through
     * KEY_STATUS_TEXT and refreshPlaybackUi can tell a placeholder from a real title.
     */
    private void setTrackTitle(String text) {
    	// Remember text for re-use
		statusText = text;
		// Set screen text
    	if (trackTitleView == null) {
	        trackTitleView = findViewById(R.id.track_title);
    	}
        if (trackTitleView != null) {
        	trackTitleView.setText(text);
        }
    }

	/**
	 * Builds a playlist shell with path, source, current modes and owner class and makes it the
	 * manager's current playlist before the EXPAND request is sent with the resource array ids.
	 * SAVE_AFTER_EXPANDING is true, and the refresh spinner runs until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio529385_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio529385/playlist_969775_546104_529385";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio529385_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529385_track_files);
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529385_track_titles);
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529385_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529385_track_types);
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529385_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
	}

	/**
	 * Binds the adapter on the first call and swaps its playlist afterwards, restores the saved
	 * scroll position, then consumes autoPlayTrack or a pending refresh. A track is only started
	 * if the service is stopped, or paused on another playlist; otherwise the request is dropped.
	 */
	private void refreshList() {
		// Make sure we have a view
		if (recyclerView == null) {
			// Before onCreate has found the view there is nothing to fill, and the auto-play and
			// refresh requests stay pending for the service connection.
			return;
		}
		// Make sure the adapter is set to display the current playlist
		if (recyclerView.getAdapter() == null) {
			// The adapter is created only once, with this activity as click and context-menu
			// listener; later calls swap its playlist instead.
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio529385));
		} else {
			PlaylistAdapter adaptor = (PlaylistAdapter) recyclerView.getAdapter();
			if (adaptor != null) {
				adaptor.setPlaylist(playlist);
			}
		}
		// Restore the list's scrolling to the proper position
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// Was an index passed in with the intent?
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			    // If the player is stopped, trigger a transition to the chosen track
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is reset even when the player was busy and nothing started, so a
				// track from the intent is tried at most once.
				autoPlayTrack = -1;
			} else {
				// With no pending refresh there is nothing left to do, and the flag is already
				// false.
				if (!pendingPlaylistRefresh) {
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// If the player is stopped, trigger a transition to the chosen track
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			// Cleared after either branch, so one refresh request leads to at most one start at
			// track 0.
			pendingPlaylistRefresh = false;
		}
	}

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
    }

	/**
	 * loadRepeatMode returns a value whenever the preferences are available, because it uses OFF
	 * as the stored default; the playlist and service fallbacks apply only when preferences are
	 * unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

    /**
     * Same rule as getRepeatMode: the stored value, defaulting to SEQUENTIAL, wins, and the
     * playlist, the service and finally SEQUENTIAL apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        // Set the repeat preference
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
        	// valueOf requires an exact enum name; setRepeatMode stores mode.name() so the round
        	// trip matches.
        	repeat = Playlist.RepeatMode.valueOf(
        			prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // Set the shuffle preference
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
        	String value = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
        	shuffle = Playlist.ShuffleMode.valueOf(value);
		}
        return shuffle;
    }

	/**
	 * Reads the position from this activity's private preferences, 0 if none was saved, and
	 * scrolls there if the layout manager exists.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(KEY_LIST_INDEX, 0);
			// Scroll to the remembered position
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row; -1, when no row is fully visible, becomes 0. The
	 * playlist's player state name and current index are stored alongside; without a layout
	 * manager nothing is written.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int savedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (savedPosition == -1) {
				savedPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, savedPosition);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Zeros the seek bar and shows "0:00" for the current time; the total time is left as it is.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

    /**
     * True only when the service is connected, a playlist exists and the service's list is the
     * same playlist; most UI and broadcast handling depends on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Before API 23 (M) there is no runtime write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
		return canWrite;
	}

    /**
     * No TelephonyManager counts as telephony present; a phone type of PHONE_TYPE_NONE counts as
     * none, which hides the ringtone item and blocks ringtone assignment.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the spinner layout is set as its action view and nothing stays
     * pending; without it progressWhenReady is set so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
		boolean progress = true;
        if (refreshMenuItem != null) {
			progress = false;
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
		progressWhenReady = progress;
    }

    /**
     * Clears the spinner and the pending flag together so a recreated menu does not show it again.
     */
    private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
    }

    /**
     * Without a seek bar nothing changes. For this playlist the seek bar is enabled, sized to the
     * track duration and filled with times, and a playing track schedules progressUpdater;
     * otherwise all controls reset to zero and the no_track placeholder.
     */
    private void refreshPlaybackUi() {
		// Setup the time display
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null
					&& isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is written only when no view is cached yet, no text is known or
					// the placeholder is shown, so an error message or a later text is not
					// replaced.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// Update title
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Set current position
					int position = audioService.getPosition();
					// A position of -1 means the service has none, which shows as 0:00; the same
					// rule applies to the duration below.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// Set total
					position = audioService.getDuration();
					if (position != -1) {
						setTotalTimeText(TimeFormatter.format(position));
					} else {
						setTotalTimeText("0:00");
					}
					// Start updating UI when playing
					if (audioService.isPlaying()) {
						// The first update runs one second later, and progressUpdater then reposts
						// itself while playback continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each refresh; a drag seeks the service only
				// while this playlist is playing, but the time label follows the thumb in every
				// case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing to do
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing to do
					}

					@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				// Set current position
				setCurrentTimeText("0:00");
				// Set total
				setTotalTimeText("0:00");
				// Placing the placeholder here makes refreshPlaybackUi's title check treat it as
				// no real title on the next call.
				setTrackTitle(getString(R.string.no_track));
				hideCurrentTime();

				// Rows are redrawn so they no longer show a playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * The manager's current playlist is set before the SAVE request is sent, as expandPlaylist
     * does for EXPAND.
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.action.SAVE", null, this, Audio529385_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529385_playlist.json");
		// Tell the playlist manager service which playlist to save
		Audio529385_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

    /**
     * Stops the pause blinking and leaves the time visible; both the blinker and the cached time
     * view must exist.
     */
    private void hideCurrentTime() {
	    if (titleBlinker != null && currentTimeView != null) {
	    	titleBlinker.stop();
	    	currentTimeView.setVisibility(View.VISIBLE);
	    }
	}

	/**
	 * Negative positions come from the progress row and are ignored.
	 */
	@Override public void onItemClick(int position) {
		if (position < 0) {
    		// Ignore clicks on the progress item
			return;
		}
		// Play this track!
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every item is added with the row index as its item id; an invalid index produces an empty
	 * menu, and the ringtone item appears only when ringtone is allowed and the device has
	 * telephony.
	 */
	@Override public void onCreateContextMenu(ContextMenu menu, int index) {
    	// Make sure we have a playlist and make sure the selected item is in range
		if (playlist != null && playlist.isValidIndex(index)) {
			// Get the playlist item to extract its URL
	    	AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(RINGTONE_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(NOTIFICATION_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ALARM_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
			}
	    }
	}

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529385_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return PLAYLIST_TYPE_LABEL;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The result code is ignored and the permission is checked again instead; with it granted the
     * pending request continues to the storage step, otherwise the pending values are dropped.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	if (requestCode == REQUEST_WRITE_SETTINGS) {
    		if (canWriteSettings()) {
    			if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
    				requestStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
    			}
			} else {
	            pendingRequestCode = -1;
	            pendingRingtoneType = -1;
    		}
		}
    	super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override public void onBackPressed() {
    	// Process BACK button
    	super.onBackPressed();
    }

	/**
	 * Dispatches by view id; a null view is ignored.
	 */
	@Override public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio529385.this, audioService.getClass());
                    // Play sends the playlist's current index, or 0 with no playlist, and hands
                    // the activity's playlist to the service first.
                    intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
            } else if (id == R.id.next) {
                // When the service isn't playing this list, next only moves the local index and
                // redraws the rows without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast for each
                // step.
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
                }
            }
        }
    }

    /**
     * The item id is the playlist position; -1 marks an item that isn't a track action and goes to
     * the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case TRACK_INFO_CONTEXT_MENU_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The item is stored before showDialog, because onPrepareDialog for
						// FETCH_DIALOG_ID reads it to start the lookup.
						pendingTrackInfoItem = audioItem;
						showDialog(FETCH_DIALOG_ID);
					}
				}
				break;
			case RINGTONE_CONTEXT_MENU_GROUP:
				if (ringtoneAllowed) {
					// The write-settings permission is handled before the storage permission; both
					// paths carry the position so the chosen track is set once both steps succeed.
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(REQUEST_STORAGE_FOR_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_STORAGE_FOR_RINGTONE, position);
					}
				}
				break;
			case NOTIFICATION_CONTEXT_MENU_GROUP:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(REQUEST_STORAGE_FOR_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_STORAGE_FOR_NOTIFICATION, position);
					}
				}
				break;
			case ALARM_CONTEXT_MENU_GROUP:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(REQUEST_STORAGE_FOR_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_STORAGE_FOR_ALARM, position);
					}
				}
				break;
			case SHARE_CONTEXT_MENU_GROUP:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildShareText(audioItem);
							// A track that gives no share text falls back to listening_to with the
							// app name.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getName(this, adLayoutId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
			// Groups 11 to 19 are not added by onCreateContextMenu. Any menu item using them
			// is handled here with the same rule that the item id is the position.
			case 11:
				// Download the track and play it when ready
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						// A fresh request code keeps this PendingIntent distinct from others built
						// from equal intents, which Android would otherwise treat as the same
						// PendingIntent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev546104.app969775.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_MANAGER_PREFIX",
								Audio529385_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TITLE", title);
						}
						Intent loadIntent = Audio529385_PlaylistManager.createLoadIntent(this, "Audio529385_playlist.json");
						playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// The same auto-play PendingIntent is passed either directly to the bound
						// cache service or in a DOWNLOAD intent with AUTOPLAY set when the service
						// isn't bound.
						if (autoplayIntent != null) {
							if (cacheService != null) {
								cacheService.requestDownload(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT", autoplayIntent);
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
				// Download the track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						// Without a bound cache service the download goes through a start intent,
						// so it works before the connection exists.
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.download(audioItem.uri);
						}
					}
				}
				break;
			// Cancelling requires the bound cache service; without it the choice does nothing.
			case 13:
				// Cancel the download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both groups start the chosen track the same way as a row click.
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause the current track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop the current track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Rewind the track to the beginning
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the downloaded file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports the item as consumed, even when its conditions meant nothing
		// happened.
		return true;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get local broadcast manager for sending broadcasts to self
        broadcastManager = LocalBroadcastManager.getInstance(this);

		// Display the title
		setToolbarTitle(R.string.Audio529385_activity_title);

        // Setup playback controls
        // Trigger load of stub view
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls stub is inflated with the music_controls layout; NO_ID keeps the stub's own
        // id on the inflated view.
        if (stub != null) {
			// Set the layout resource that this stub should inflate
			stub.setLayoutResource(R.layout.music_controls);
			// Show the stub view, inflate the given layout, and return the new view
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility (View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton pb = findViewById(R.id.prev);
		if (pb != null) {
            pb.setOnClickListener(this);
		}
		ImageButton nb = findViewById(R.id.next);
		if (nb != null) {
            nb.setOnClickListener(this);
		}
		ImageButton sb = findViewById(R.id.indicator_shuffle);
        if (sb != null) {
            sb.setOnClickListener(this);
        }
		ImageButton rb = findViewById(R.id.indicator_repeat);
        if (rb != null) {
            rb.setOnClickListener(this);
        }

        // Setup main content view
		recyclerView = findViewById(R.id.recycler);
		// The layout must provide R.id.recycler, as recyclerView is used without a null check here
		// and in later methods.
		recyclerView.setHasFixedSize (true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager (layoutManager);

		if (adLayoutId == -1) {
			adLayoutId = AppInfo.getAppNameResId(this);
		}

		Intent intent;
		boolean restored = false;
		// Restores the track info, lookup and title state written by onSaveInstanceState.
		if (savedInstanceState != null) {
			// Get app-specific data saved from the previous instance
			showingTrackInfo = savedInstanceState
					.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState
					.getString(KEY_LAST_BAD_TRACK_INFO_URL);
			pendingTrackInfoItem = savedInstanceState
					.getParcelable(KEY_GETTING_TRACK_INFO);
			// A lookup that was running counts as restored state and makes the playlist load below
			// use a maximum age of 0.
			restored = (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState
					.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			// Get saved title text so UI is consistent with service text
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
			refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}

		intent = getIntent();
		// The auto-play index is read only on a fresh launch, so recreating the activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlaylistRefresh = false;

		// Are we currently loading an updated playlist file, or are we
		// currently expanding references to cached file data?
		if (!Audio529385_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio529385_track_types,
					R.array.Audio529385_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				
				// Trigger load (or expansion request if not available)
				boolean hasSavedState = restored
						|| showingTrackInfo;
				startPlaylistLoad(hasSavedState ? 0 : REFRESH_INTERVAL_MILLIS);
			} else {
				// Create a playlist from inline entries
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio529385/playlist_969775_546104_529385";
				builder = builder.fromResources(this,
						R.array.Audio529385_track_files,
						R.array.Audio529385_track_titles,
						R.array.Audio529385_track_descriptions,
						R.array.Audio529385_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				// Create the playlist with the current file, repeat, and shuffle settings
				playlist = builder.build();
				refreshList();
			}
		} else {
			// On a fresh start the expandable flag is computed here; after recreation the restored
			// values stand.
			if (savedInstanceState == null) {
				// Detect expandable playlists manually if not loading or expanding
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio529385_track_types,
						R.array.Audio529385_track_files);
				refreshNeeded = playlistExpandable;
			}
			// A running expansion shows the spinner, or marks it pending until the menu exists.
			if (Audio529385_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

        // Configure volume slider control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The initial rotation is kept in displayRotation.
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // Apply default toolbar color
		applyToolbarTheme(-1);
	}

	/**
	 * The details view is inflated once and kept in trackInfoView, where onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset; OK and cancel both clear showingTrackInfo.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DETAILS_DIALOG_ID:
				// Inflate the modal dialog view
				LayoutInflater inflater = LayoutInflater.from(Audio529385.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info,
						null);
				// Display a modal dialog with the track details
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio529385.this);
				dialog = builder.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								// Clear status now that dialog is dismissed
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								// Clear status now that dialog is dismissed
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			// The progress dialog is indeterminate; cancelling it stops the running task and
			// removes the dialog so the next request builds a fresh one.
			case FETCH_DIALOG_ID:
				// Display a modal progress dialog while the track info is retrieved
				ProgressDialog fetchDialog = new ProgressDialog(Audio529385.this);
				dialog = fetchDialog;
				fetchDialog.setMessage(getString(R.string.getting_track_info));
				fetchDialog.setIndeterminate(true);
				// Handle cancel requests
				fetchDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									// Cancel the pending task request
                                    trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;

									// Clear the fetch dialog
									removeDialog(FETCH_DIALOG_ID);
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

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When the share action is enabled it is forced onto the toolbar with the share icon;
        // otherwise the item is removed from the menu.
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
		// The refresh item stays only when refreshNeeded is set, and a spinner requested earlier
		// is shown now that the item exists.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Check state
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public void onDelayedAdLoad() {
        // Call parent class
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * The running lookup is cancelled and the blinker stopped before the service reference is
	 * dropped.
	 */
	@Override public void onDestroy() {
		if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the list position before expanding so the list can return to it after the new
	 * playlist arrives. The shuffle items leave processed false and so also reach the superclass.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // Save current list position
            saveListPosition();
            // Expand the list.  On completion the UI will restore the position.
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            processed = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop on current track
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            processed = true;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                processed = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(Audio529385.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        } else if (id == R.id.share) {
            // The service's now-playing text and link are preferred; the placeholder text counts
            // as no title, and without a service track the playlist's current item is used.
            String title = "";
            if (audioService != null && audioService.hasTrack()) {
                // Build a string representing the current track
                String trackTitle = audioService.getNowPlayingText();
                if (null != trackTitle && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, trackTitle);
                }
                // Get link for current track
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Build a string representing the current track
                title = buildShareText(playlist.getCurrentItem());
            }
            if (title.length() == 0) {
                title = getString(R.string.listening_to, AppInfo.getName(this, adLayoutId));
            }

            // Use an implicit "send" intent, allowing the user to
            // choose a method to share the link.
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
            startActivity(shareIntent);
            processed = true;
        }
		return processed || super.onOptionsItemSelected(item);
    }

	/**
	 * The list position is saved on each pause so restoreListPosition finds it when the activity
	 * comes back.
	 */
	@Override public void onPause() {
		super.onPause();
		// Always save on pause
    	saveListPosition();
    	// Always reset manual resume flag on pause, whether backgrounding
    	// the app or destroying the activity.
        resumeFlag = false;
	}

	/**
	 * For the details dialog each section is refilled from the fields, and a section with empty
	 * text hides its heading, divider and text; the title shows track_has_no_title instead of
	 * being hidden.
	 */
	@Override protected void onPrepareDialog(int id, Dialog toDialog) {
		super.onPrepareDialog(id, toDialog);
		switch (id) {
			case DETAILS_DIALOG_ID:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView;
						ScrollView v;
						View heading;
						View line;
	
						// Title
						textView = trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							String text = trackInfoTitle;
							if (text == null || text.length() == 0) {
								text = getString(R.string.track_has_no_title);
							}
							textView.setText(text);
						}
	
						// Artist
						heading = trackInfoView.findViewById(R.id.artist_heading);
						line = trackInfoView.findViewById(R.id.artist_line);
						textView = trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null
								&& trackInfoArtist.length() > 0) {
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
	
						// Album
						heading = trackInfoView
								.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = trackInfoView.findViewById(R.id.album_text);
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
	
						// Year
						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = trackInfoView.findViewById(R.id.year_text);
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
	
						// Shoutcast status
						heading = trackInfoView
								.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = trackInfoView
								.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null
								&& trackInfoShoutcast.length() > 0) {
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
	
						// Description
						heading = trackInfoView
								.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = trackInfoView
								.findViewById(R.id.description_text);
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
		
							    // Scroll to the saved scroll position
							    v = trackInfoView.findViewById(R.id.scrollview);
								if (v != null) {
								    // Try restoring scroll position
								    final ScrollView scrollView = v;
                                    // Scrolling is posted so it runs after layout, when the
                                    // description's height is known and the saved offset can be
                                    // reached.
                                    scrollView.post(new Runnable() {
										@Override public void run() {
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
				}
				break;
			// Starts a lookup suited to the item: a live stream with a new URL runs
			// StreamMetadataTask2, a live stream whose URL failed before shows the dialog with
			// empty metadata, an asset runs AssetMetadataTask on its file descriptor, and anything
			// else runs StreamMetadataTask.
			case FETCH_DIALOG_ID:
				AudioItem item = pendingTrackInfoItem;
                if (item != null) {
					if (item.type.isLive()) {
						// Only get HTML metadata if the URL didn't fail before
						if (isDifferentFromLastBad(item.uri)) {
							pendingTrackInfoItem = item;
							// The callback wraps this activity and the item, so the result reaches
							// the dialog for the right track.
							Audio529385$16 callback = new Audio529385$16(this, item);
                            StreamMetadataTask2 task = new StreamMetadataTask2(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
							// Display info without download
							onTrackInfoReady(item, TrackMetadata.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						TrackInfoCallback callback = new Audio529385$17(this, item);
						if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;
                            try {
                                String directoryName = playlist != null ? playlist.folder : null;
                                String baseFilename = item.uri;
                                String fullAssetPath = baseFilename;
                                // Assets in a playlist folder are opened as folder/name, so folder
                                // "tracks" and uri "a.mp3" give "tracks/a.mp3". A null or empty
                                // folder uses the uri alone.
                                if (directoryName != null && !"".equals(directoryName)) {
                                    fullAssetPath = directoryName + "/" + baseFilename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fullAssetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e1) {
                            	e1.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    // Must display dialog on main thread
                                    uiHandler.post(new Audio529385$18(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Must display dialog on main thread
                    if (uiHandler != null) {
                        // With no pending item a runnable is posted to the main thread.
                        uiHandler.post(new Audio529385$19(this));
                    }
                }
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens; any repeat value other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
    	        MenuItem itemMode;
    	        itemMode = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemMode != null) {
                	itemMode.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
	            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
    	        MenuItem itemMode;
	            int subMenuId = R.id.repeat_mode_off;
	            switch (currentRepeatMode) {
	                case OFF:
	                default:
	                    subMenuId = R.id.repeat_mode_off;
	                	break;
	                case ONE_TRACK:
	                    subMenuId = R.id.repeat_mode_single;
	                	break;
	                case ALL_TRACKS:
	                    subMenuId = R.id.repeat_mode_all;
	                	break;
	            }
        	    itemMode = subMenu.findItem(subMenuId);
        	    if (itemMode != null) {
        	    	itemMode.setChecked(true);
        	    }
            }
        }
        return super.onPrepareOptionsMenu(menu);
	}

	@Override public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STORAGE_FOR_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_STORAGE_FOR_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_STORAGE_FOR_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending values are cleared after every result, including codes passed on to the
		// superclass.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * For an expandable playlist the manager's saved status decides the next step: EXPANDED
	 * expands again, SAVED loads with the one-day maximum age, and any other status does nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		// Refresh the list if it was just updated
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			// Check state of playlist manager
			PlaylistStatus status = Audio529385_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(REFRESH_INTERVAL_MILLIS);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore super data automatically
        super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume() {
		super.onResume();
	}

	/**
	 * Marks a retained configuration change; onPause resets the flag again.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		resumeFlag = true;
		// Save custom data
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the dialog is showing;
	 * otherwise the key is not written and onCreate restores 0.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(KEY_LAST_BAD_TRACK_INFO_URL, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenReady);
		outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binding uses BIND_AUTO_CREATE, so the service is created if needed; the receivers are
	 * registered only while their fields are null, which onStop restores, so each start registers
	 * them once.
	 */
	@Override public void onStart() {
		super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

		// Connect to the player service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev546104.app969775.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

	    // Register for playback notifications
	    if (audioServiceReceiver == null) {
	    	IntentFilter filter;
	        // Create filter for intents being monitored
	    	filter = new IntentFilter("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.mivorio.dev546104.app969775.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        // Create a destination for the intents
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	broadcastManager.registerReceiver(audioServiceReceiver,
	        			filter);
	        }
	    }
	    if (setRingtoneReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	        	broadcastManager.registerReceiver(setRingtoneReceiver,
	        			filter);
	        }
	    }
	    if (playlistManagerReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	broadcastManager.registerReceiver(playlistManagerReceiver,
	        			filter);
	        }
	    }
	    // The UI is refreshed now even before the service connects; onServiceConnected refreshes
	    // it again once it can.
	    refreshPlaybackUi();
	}

	/**
	 * The playlist is saved only when the manager isn't already saving or expanding it. Unbinding,
	 * unregistering and dropping cached views mirror what onStart set up.
	 */
	@Override public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Don't save the playlist if the manager service is still expanding it
			if (!Audio529385_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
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
		trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
	}

	/**
	 * A swatch colour of -1 leaves the controls background as it is; the text colour still goes to
	 * applyToolbarTheme, where -1 means the theme colour.
	 */
	@Override protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // Match the controls background to the toolbar
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
		applyToolbarTheme(textColor);
	}

	@Override protected void onUserLeaveHint() {
		// Intentionally does not call the super class
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Each tick flips the time view between visible and invisible; titleVisible holds the state
	 * for the next tick.
	 */
	private final BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override public void run() {
	        if (currentTimeView != null) {
	        	if (titleVisible) {
	        		currentTimeView.setVisibility(View.VISIBLE);
	        	} else {
	        		currentTimeView.setVisibility(View.INVISIBLE);
	        	}
	        	titleVisible = !titleVisible;
	        }
		}
	});

	/**
	 * Reposts itself every second while the service is playing and stops once it isn't; a position
	 * of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Ignore until we're actively playing this list
				return;
			}
			if ("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
                // The state extra must hold the name of a PlaybackState constant for valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                    {
                    	if (audioService != null) {
                    		setTrackTitle(audioService.getNowPlayingText());
                    	}
                        updatePlayPauseButtons(true);
                        hideCurrentTime();
						if (seekBar != null) {
                        	seekBar.setProgress(0);
						}
	                    setCurrentTimeText("0:00");
                    }
                    break;
                    // A stop clears the title unless it already shows the no_track placeholder,
                    // and the seek bar returns to zero.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideCurrentTime();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        hideCurrentTime();
                    }
                    break;
                    // Pausing keeps the time on screen and starts it blinking until a later state
                    // hides it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        titleBlinker.start();
                    break;
                    default:
                    	break;
                }
                // Rows are redrawn after each state change so the list shows the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
			} else if ("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int time = intent.getIntExtra("com.mivorio.dev546104.app969775.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setCurrentTimeText(TimeFormatter.format(time));
				}
			} else if ("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					// A new text while stopped clears the title instead, unless the placeholder is
					// showing.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// Player is stopped.  If we don't have the placeholder,
						// clear the UI label.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				// Update UI
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev546104.app969775.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Determine if we need to update a service that's connected
				// to this activity with a new playlist
				boolean needToSetServicePlaylist = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				// Update the playlist
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist p = Audio529385_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                	playlist = p;
                	playlist.repeatMode = repeat;
                	playlist.shuffleMode = shuffle;
                	setCurrentPlaylistState(playlist);
        			refreshList();
                	updateIndicators();
                    // A loaded playlist is saved again after it is applied; the expanded branch
                    // below does not save.
                    savePlaylist();
                    if (needToSetServicePlaylist) {
                    	audioService.setPlaylist(playlist);
                    	audioService.retryCount = 0;
                    }
                    // Update UI to add current time
                    refreshPlaybackUi();
        			// Blink the current time while this playlist is paused
        			if (audioService != null
        					&& isPlayingThisPlaylist()) {
        				if (audioService.getState() == AudioService.PlaybackState.Paused) {
        					titleBlinker.start();
        				}
        			}
                }
			} else if ("com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so expand the resource playlist
				expandPlaylist();
			} else if ("com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Determine if we need to update a service that's connected
				// to this activity with a new playlist
				boolean needToSetServicePlaylist = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				// Update the playlist
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist p = Audio529385_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                	playlist = p;
                	playlist.repeatMode = repeat;
                	playlist.shuffleMode = shuffle;
                	setCurrentPlaylistState(playlist);
        			refreshList();
                	updateIndicators();
                    if (needToSetServicePlaylist) {
                    	audioService.setPlaylist(playlist);
                    	audioService.retryCount = 0;
                    }
                }
    			// The spinner is hidden after an expansion even when no playlist was available.
    			hideRefreshAction();
    		} else if ("com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING leads to a change: the refresh spinner is hidden.
				PlaylistStatus status;
				String s = intent.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS");
				if (s != null) {
					status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Syncs the cache item states with the playlist and player on a
	 * background thread.  When the thread finishes, the list is updated.
	 */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services on
         * the worker thread.
         */
        Audio529385 activity;

        /**
         * With the player connected, each playlist item's cache entry is locked, unlocked or
         * reset, queued downloads may resume, and the current track's cache state mirrors the
         * player. Without the player only the lock and downloaded state are adjusted. The loop
         * stops early once the task is cancelled.
         */
        @Override protected Object doInBackground(Object [] args) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean resumeDownloads = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On another playlist an empty item stands in as the current item, so no track
                    // counts as tracked.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean tracked = item.matches(currentItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A locked file is unlocked unless keeping files is enabled and
                                // the file still exists on disk.
                                if (cacheItem.locked) {
                                    if (!(keepFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setLocked(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check settings for whether to keep downloaded files
                                    if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Keep the downloaded file and lock it
                                        activity.cacheService.setLocked(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The state comes from the cache item read before the changes
                                // above.
                                CacheItem.CacheState status = cacheItem.state;
                                // Check settings for whether to resume queued downloads
                                if (resumeDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !tracked)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The tracked track gets STREAMING or PLAYING while the player plays,
                            // and PAUSED while it is paused.
                            if (samePlaylist && tracked) {
                                // Mirror the player's state on the current track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.locked) {
                                    if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setLocked(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Check settings for whether to keep downloaded files
                                    if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setLocked(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // The flag tells onPostExecute whether the list needs redrawing.
            return updated;
        }

        @Override protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only if the task wasn't cancelled and
         * something changed.
         */
        @Override protected void onPostExecute(Object result2) {
            boolean updated = (Boolean) result2;
            if (!isCancelled() && updated) {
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
