/*
 * Runs a screen that lists a fixed set of audio tracks taken from resource arrays and drives their
 * playback through a bound AudioService, with play, pause, previous and next buttons, a seek bar,
 * and shuffle and repeat indicators. onStart binds the player service and registers three local
 * broadcast receivers, and onStop saves the playlist when it is expandable, unbinds and
 * unregisters them. An expandable playlist is loaded or expanded by Audio529372_PlaylistManager in
 * the background, and its broadcasts replace the `playlist` field, refresh the list adapter and
 * hand the playlist to the player. A long press on a row opens a context menu for track info,
 * setting the track as ringtone, notification or alarm sound after permission checks, sharing, and
 * cache download actions on AudioCacheService. Shuffle and repeat modes are kept as enum names in
 * a named preferences file, while the list scroll position goes to the activity's own preferences.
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

public class Audio529372 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	/**
	 * Path given to both kinds of playlist this activity builds: the one made straight from
	 * resources in onCreate and the placeholder handed to the manager before an expand.
	 */
	private static final String BASE_KEY = "Audio529372/playlist_969775_546104_529372";

	/**
	 * Dialog ids for showDialog and onCreateDialog: the first shows the finished track info, the
	 * second is the progress dialog shown while a metadata task runs.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Maximum age passed to a playlist load: 86400000 ms is 24 hours. onCreate and onRestart send
	 * it, while onCreate sends 0 instead when a track-info dialog or lookup is being restored.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Playlist file name sent with every load, save and expand request and with the load intent
	 * packed into a download-and-play request.
	 */
	private static final String PLAYLIST_FILENAME = "Audio529372_playlist.json";

	/**
	 * On cache connection the first name becomes the cache service's current file and the second
	 * file is then merged into it and deleted, in that order.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_ORIGINAL_FILENAME = "Audio529372_cache.dat";

	/**
	 * Named preferences file holding the shuffle and repeat modes; values are written with
	 * mode.name() and read back with valueOf.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev546104.app969775.AudioActivity";
	private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * These three keys go to getPreferences(MODE_PRIVATE), not to the instance bundle:
	 * saveListState writes all three and restoreListScroll reads only the list index.
	 */
	private static final String SAVED_STATE_LIST_INDEX = "listIndex";
	private static final String SAVED_STATE_PLAYER_STATE = "playerState";
	private static final String SAVED_STATE_CURRENT_TRACK = "currentTrack";

	/**
	 * Keys used in onSaveInstanceState and read back in onCreate to restore the track-info dialog,
	 * the pending lookup, the title text and the refresh-spinner state.
	 */
	private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";

	private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String SAVED_STATE_SHOW_REFRESH = "StartProgressWhenActionReady";
	private static final String SAVED_STATE_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_STATE_STATUS_TEXT = "StatusText";

	/**
	 * EXTRA_TRACK_INDEX tells the player service which playlist row to start; play requests here
	 * send 0 as the player type.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev546104.app969775.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev546104.app969775.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev546104.app969775.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev546104.app969775.extra.AUTOPLAY";

	/**
	 * Action used to ask the cache service for a download when it is not bound; a bound service is
	 * called directly instead.
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD";

	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME";

	/**
	 * Context-menu group ids; the item id of each menu entry carries the playlist row index.
	 * Groups 1 to 3 share their values with the request codes that requestRingtonePermission and
	 * onRequestPermissionsResult map to ringtone, notification and alarm types.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY_STREAM = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_GOTO_BEGIN = 18;
	private static final int CONTEXT_GROUP_DELETE_DOWNLOAD = 19;

	private static boolean enabled = true;

	/**
	 * Shared by all instances of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * serviceBound turns true only when onServiceConnected runs, while serviceBindRequested turns
	 * true as soon as bindService is called, so onStart does not bind twice and onStop unbinds
	 * even if the connection never arrived.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Both references come from the ServiceBinder handed to the connections and stay null until
	 * connected; most callers check for null before use.
	 */
	private AudioCacheService audioCacheService;
	private AudioService audioService;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Playlist shown in the list; replaced by a playlist from the manager's broadcasts, or by the
	 * service's own instance when onServiceConnected finds they are the same playlist.
	 */
	private Playlist playlist;

	/**
	 * True when the resource arrays need expanding by the playlist manager; it decides between
	 * loading and building in onCreate, saving in onStop and reloading in onRestart, and is kept
	 * in the instance bundle.
	 */
	private boolean playlistExpandable;

	// Set to play the first track once the playlist and the service are ready.
	private boolean refreshPending;

	/**
	 * Row to start on a fresh launch, read from the "AutoPlayTrack" intent extra; -1 means none.
	 * Whichever of onServiceConnected and refreshAdapter runs with both playlist and service
	 * present consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Ringtone request code (1, 2 or 3) and the row index, kept across the asynchronous permission
	 * dialog, settings screen and permission result; every end of the flow resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	// Options menu.
	private MenuItem refreshMenuItem;

	/**
	 * Receivers are registered on the local broadcast manager in onStart and unregistered and
	 * nulled in onStop; the null checks in onStart keep each from being registered twice.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheLoader cacheClient;

	/**
	 * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	// Gets set if we're expanding the playlist and need to show the spinner.
	private boolean startProgressPending;

	// Do we need a refresh menu item for this song playlist?
	private boolean needRefreshAction;

	/**
	 * Last text put in the title view, kept even when the view is missing; it is saved in the
	 * bundle and compared against the no_track string to decide whether the service text may
	 * overwrite it.
	 */
	private String statusText;

	// For blinking the elapsed time while paused.
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it; used to move
	 * track-info results and dialog changes onto that thread.
	 */
	private final Handler handler = new Handler();

	// Player buttons.
	private SeekBar seekBar;
	/**
	 * Views are looked up lazily and cached; onStop clears titleView and seekBar, and playTrackAt
	 * clears titleView, so the next setter looks the view up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Track info dialog stuff;
	boolean showingTrackInfo;

	/**
	 * Content of the track-info dialog: setTrackInfo fills these, onPrepareDialog copies them into
	 * the views and the bundle keeps them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState look up its child views.
	 */
	private View trackInfoView;

	/**
	 * pendingItem is the track whose info is being fetched and infoTask the task fetching it; both
	 * are cleared when the result is shown, the lookup ends or the progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;

	/**
	 * Compared with a live item's uri by isNewTrackText to decide whether to fetch stream metadata
	 * again; volatile so reads from other threads see the latest write.
	 */
	volatile String lastBadHtml;

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Keeps track of the toast.
	private Toast toast = null;

	/**
	 * Feature switches: the first four gate context-menu entries and their handlers, the last
	 * decides whether the share item stays in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * -1 until onCreate fills it from AppInfo.getAppNameResId; it is passed to AppInfo.getName for
	 * the share fallback text.
	 */
	int accentColor = -1;
	private int toolbarColor;

	/**
	 * defaultTint colours the buttons, title and times, while tintColor colours the shuffle and
	 * repeat indicators in their off state; applyToolbarTint recomputes both from the toolbar
	 * theme.
	 */
	private int defaultTint = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * Reconciles this screen with the player once bound: refreshes the seek bar, restarts the
	 * paused blink, shares or hands over the playlist and starts any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is this app's ServiceBinder; the service is read from its reference, and
			// the checks below allow that read to give null.
			ServiceBinder sb = (ServiceBinder) binder;
			audioService = (AudioService)sb.serviceReference.get();
			serviceBound = true;

			// Runs before the playlist is reconciled, so controls show the service's current state
			// even when the playlist is still loading.
			updateSeekBar();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			// With both sides present, a non-empty service playlist that is the same playlist as
			// ours replaces our instance, so the adapter and activity see the service's current
			// index and state; retries and autoplay are reset.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it takes ours.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit autoplay row wins over a pending refresh; both flags are cleared
				// after playback starts so refreshAdapter does not start it again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Keeps the cache service reference and points it at this activity's cache file as soon as it
	 * connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder sb = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)sb.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile(CACHE_FILENAME);
			audioCacheService.mergeAndDelete(CACHE_ORIGINAL_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The cache client is tied to the connection and dropped with it.
			cacheClient = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time view between visible and invisible, giving the paused
	 * blink; startTitleBlink starts it and showTrackTitleBlink stops it and forces the view
	 * visible.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				int timeVisible;
				if (titleBlinkVisible) {
					timeVisible = View.VISIBLE;
				} else {
					timeVisible = View.INVISIBLE;
				}
				currentTimeView.setVisibility(timeVisible);
				// Flipped after applying, so the first tick shows the view hidden when
				// titleBlinkVisible starts false.
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and elapsed time once, then reposts itself 1000 ms later only while the
	 * service is playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the text then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one track. Example: title "Song", artist "Band", no album and year
	 * "Y" give "Song (Band, Y)"; album only gives "Song (Album)". Items with a link get a space
	 * and the path appended. With no title the path alone is used, and with neither, an empty
	 * string is returned without listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							text = text + year;
						}
					} else {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					title = text + ")";
				}
				// Link items get the uri appended; example: "Song (Band)" with uri u gives "Song
				// (Band) u".
				nowPlaying = item.hasLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
	}

	/**
	 * Stores the request code and row first, because the dialog callbacks and
	 * onRequestPermissionsResult run later and read them back. Code 1 means ringtone, 2
	 * notification sound, 3 alarm sound.
	 */
	private void requestRingtonePermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;
		// A non-zero result means write-external-storage is not granted yet; 0 is the platform's
		// granted value.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When the platform asks for a rationale, an explanation dialog comes first: OK
			// requests the permission with the stored code, Cancel or dismiss ends the flow.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Audio529372.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							return;
						}
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
				return;
			}
			// Asks directly; the answer comes back through onRequestPermissionsResult with the
			// same request code.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Permission already held, so the ringtone is set at once and the pending values are
		// cleared.
		switch (requestCode) {
			case 1 :
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2 :
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3 :
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default :
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file; expiration goes as the
	 * max-age extra, and the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void startPlaylistLoad( long expiration )
	{
		Intent intent = new Intent(
				"com.mivorio.dev546104.app969775.Audio529372.PlaylistManager.action.LOAD",
				null,
				this,
				Audio529372_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from a track and its stream metadata. Artist, album and year are set
	 * to empty strings here, so onPrepareDialog hides those rows.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String status;
		// Compared by identity with the shared empty() instance; only real metadata builds the
		// status block.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			// getSongTitle() must not return null here.
			if (metadata.getSongTitle().length() > 0) {
				// Example: item title "Radio" and song title "Tune" give "Radio", a blank line,
				// then "Tune".
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Five lines joined by the platform line separator: online or offline (any non-zero
			// status counts as online), current and unique listeners, peak, maximum and bitrate.
			status = getString(metadata.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline)
					+ newline
					+ getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)
					+ newline
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ newline
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ newline
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			status = "";
		}
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Show the track information dialog.
	 *
	 * @param item The track.
	 *
	 * @param metadata The track metadata.
	 */
	void showTrackInfo( final AudioItem item, final TrackMetadata metadata )
	{
		// Cleared at once so a cancel of the progress dialog no longer finds a running task.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			// Posted to the handler so dialog work happens on its thread even when the result
			// arrives from a background task.
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					// Removing rather than dismissing the progress dialog makes showDialog create
					// a new one for the next lookup.
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackText(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the track info lookup: no task runs and no track waits for it.
	 */
	void resetTrackInfo()
	{
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * Nothing to redraw here: onPrepareDialog refills the dialog's views from the fields on every
	 * showDialog.
	 */
	void updateTrackInfoViews()
	{
	}

	/**
	 * A new result opens the track info dialog scrolled to the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Sequential mode sets the shuffle icon with the secondary tintColor; shuffle mode keeps the
	 * current drawable and gives it the full defaultTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL :
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE :
					color = defaultTint;
					break;
				default :
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local and the service playlists, redraws the indicator, stores
	 * the mode and shows the message if any.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Our playlist is reshuffled each time shuffle is switched on.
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
			// The service's playlist is shuffled only when its order differs from ours; when both
			// fields hold the same instance, hasSameOrder keeps it from being shuffled a second
			// time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so getPlaylistMode reads the new value right after
				// this call.
				editor.commit();
			}
		}
		// Menu paths pass null, so only the indicator button shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat off uses the plain repeat icon with the secondary tint; repeat one switches to the
	 * repeat-one icon and repeat all to the plain icon, both with the full tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF :
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK :
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultTint;
					break;
				case ALL_TRACKS :
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = defaultTint;
					break;
				default :
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, redraws the indicator and stores the
	 * mode for later getRepeatMode calls.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id; a dismiss without
	 * a button goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only while playing and the service holds this playlist; otherwise the
	 * play button shows, so exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean enabled = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without a cache service or for a null or empty path; otherwise asks the cache service
	 * for the file's full path and checks it on disk.
	 */
	private boolean cacheFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * True for a non-null value that differs from lastBadHtml; null input gives false.
	 */
	private boolean isNewTrackText(String badHtml)
	{
		return badHtml != null && !badHtml.equals(lastBadHtml);
	}

	/**
	 * Shows an explanation, then opens the system write-settings screen for this package; its
	 * result returns to onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev546104.app969775"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					return;
				}
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist; a service with no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkConsistency();
				// If the service is on a different playlist from ours, it is left alone unless
				// that playlist is the same as the new one, in which case the current track is
				// carried over.
				if (!current.matches((Object) playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept while it still points at the current item;
					// otherwise the current item is looked up in the new playlist, first by item
					// and then by uri, giving -1 if absent.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An invalid index, such as -1, leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the live player state so the new playlist reports the same state as the
				// one it replaces.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void showToast(String text)
	{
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

	/**
	 * A tint of -1 takes the text colour of the toolbar theme; tintColor then takes the theme's
	 * secondary text colour, falling back to defaultTint.
	 */
	private void applyToolbarTint( int tint )
	{
		if ( tint == -1 ) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if ( themeResId != 0 ) {
				defaultTint = ThemeUtils.getTextColor( ThemeUtils.obtainStyle(this, themeResId) );
			}
		} else {
			defaultTint = tint;
		}
		tintColor = defaultTint;

		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if ( themeResId != 0 ) {
			tintColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.obtainStyle( this, themeResId ), defaultTint );
		}

		// Full tint goes to play, pause, previous, next and both time labels and the title; the
		// indicators get the secondary tint.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById( R.id.pause );
		if (pauseButton != null) {
			pauseButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById( R.id.track_title );
		if ( titleView != null ) {
			titleView.setTextColor(defaultTint);
		}
		TextView timeView = (TextView)findViewById( R.id.time_current );
		if ( timeView != null ) {
			timeView.setTextColor(defaultTint);
		}
		ImageView prevView = (ImageView)findViewById( R.id.prev );
		if ( prevView != null ) {
			prevView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById( R.id.next );
		if ( nextView != null ) {
			nextView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicatorView = (ImageView)findViewById( R.id.indicator_shuffle );
		if (shuffleIndicatorView != null) {
			shuffleIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicatorView = (ImageView)findViewById( R.id.indicator_repeat );
		if (repeatIndicatorView != null) {
			repeatIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		timeView = (TextView)findViewById( R.id.time_total );
		if ( timeView != null ) {
			timeView.setTextColor(defaultTint);
		}
	}

	/**
	 * Refuses without mounted external storage, for a missing row, for a live stream, and for the
	 * ringtone type when isCellularOnly is false; otherwise SetRingtoneService gets the item, the
	 * playlist folder and the ringtone type.
	 */
	private void setRingtone(int index, int type)
	{
		if (shouldUseRingtoneStorage()) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex( index )) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isCellularOnly() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The result comes back as RINGTONE_SET or ERROR broadcasts, which
						// ringtoneReceiver is registered for.
						Intent intent = new Intent(
								this,
								SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = ((TextView) findViewById(R.id.time_total));
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Selects the row, then asks the service to play it; needs recyclerView, set in onCreate, and
	 * does nothing without a row item or a service.
	 */
	void playTrackAt(int trackIndex)
	{
		if ( playlist != null ) {
			playlist.setCurrentIndex( trackIndex );
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			// The service gets this playlist before the play intent so the index refers to these
			// rows.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);

			// Forces the title view to be looked up again on the next update.
			titleView = null;

			// If not yet bound, binds with the same intent; onServiceConnected then refreshes the
			// seek bar, so updateSeekBar is skipped here.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = ((TextView)findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String trackEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Name of a ringtone type for messages; any value other than the three RingtoneManager types
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		String name = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE :
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM :
				name = getString(R.string.alarm_sound);
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void setTrackTitleText(String text)
	{
		// Stored before the view lookup so the saved state and the no_track comparisons see the
		// text even with no view.
		statusText = text;
		if (titleView == null) {
			titleView = ((TextView)findViewById(R.id.track_title));
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service: a placeholder
	 * playlist with the current modes is handed over through a static, and the array ids go as
	 * extras. The manager saves after expanding and replies with PLAYLIST_EXPANDED.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent(
				"com.mivorio.dev546104.app969775.Audio529372.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio529372_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = BASE_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio529372_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529372_track_files);
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529372_track_titles);
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529372_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529372_track_types);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);

		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the menu spinner now, or marks it pending if the options menu does not exist yet.
		showRefreshItem();
	}

	/**
	 * Shows the current playlist, restores the scroll position and starts any pending autoplay.
	 */
	private void refreshAdapter()
	{
		if ( recyclerView == null )
			return ;

		if ( recyclerView.getAdapter() == null ) {
			// The first call creates the adapter with this activity as its click and context-menu
			// listener; later calls only swap the playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529372));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			// Playback starts only when the service is stopped, or paused on a different playlist,
			// so a track of this playlist that is already paused or playing is not restarted.
			if (autoPlayTrack >= 0) {
				boolean hasTracks = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !hasTracks)) {
					playTrackAt(autoPlayTrack);
				}
				// The autoplay row is used once, whether or not it started playback.
				autoPlayTrack = -1;
			} else if (refreshPending) {
				boolean hasTracks = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !hasTracks)) {
					playTrackAt(0);
				}
			} else {
				// Neither autoplay nor a refresh was pending, so there is nothing to reset.
				return;
			}
			refreshPending = false;
		}
	}

	/**
	 * A named file shared by all instances, unlike getPreferences, which is per activity and holds
	 * the scroll state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * getSavedRepeatMode falls back to OFF when nothing is stored, so the playlist and service
	 * fallbacks are used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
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

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = getSavedPlaylistMode();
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

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences preferences = getPrefs();
		// valueOf throws on an unknown name; stored values come from mode.name() in setRepeatMode.
		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedPlaylistMode()
	{
		SharedPreferences preferences = getPrefs();
		// Same rule as the repeat mode: a missing entry gives SEQUENTIAL, an unknown name throws.
		return preferences != null
				? Playlist.ShuffleMode.valueOf(preferences.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls to the saved first row; with nothing saved the list scrolls to row 0.
	 */
	private void restoreListScroll()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt(SAVED_STATE_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the player state and current index when a playlist
	 * exists; nothing is saved before the layout manager exists.
	 */
	private void saveListState()
	{
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row gives -1, stored as row 0.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(SAVED_STATE_LIST_INDEX, firstVisible);
					if (playlist != null) {
						editor.putString(SAVED_STATE_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(SAVED_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * False when the service or playlist is missing or the service holds a different playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs an explicit grant; earlier versions allow it.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean isCellularOnly()
	{
		// True when there is no telephony manager or the phone type is anything but NONE; this
		// gates the ringtone menu entry and setRingtone's ringtone type.
		TelephonyManager manager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startTitleBlink()
	{
		if (blinkRunner != null) {
			blinkRunner.start();
		}
	}

	private static boolean shouldUseRingtoneStorage()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The action view can only be set once onCreateOptionsMenu has found the refresh item; until
	 * then startProgressPending records the request, and onCreateOptionsMenu and the instance
	 * bundle both carry it.
	 */
	private void showRefreshItem()
	{
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		} else {
			pending = true;
		}
		startProgressPending = pending;
	}

	/**
	 * Clears the spinner and any pending request to show it.
	 */
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressPending = false;
	}

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service; called
	 * from onStart, the service connection, playTrackAt and the broadcasts.
	 */
	private void updateSeekBar()
	{
		// Looked up on every call because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// When this playlist is not the one playing, the controls show an idle screen with "no
		// track" and the rows are redrawn.
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			// Update the play/pause status to reflect that nothing is playing.
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			showTrackTitleBlink();

			// Notify the playlist adapter.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			// The duration is the bar's maximum, so positions from the service map directly to
			// progress.
			seekBar.setMax(audioService.getDuration());
			// The service text replaces the title only when none is shown or it is the no_track
			// text, so text set by broadcasts is kept.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitleText(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			String displayPosition;
			if (position != -1) {
				seekBar.setProgress(position);
				displayPosition = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(0);
				displayPosition = "0:00";
			}
			setCurrentTimeText(displayPosition);
			int totalTime = audioService.getDuration();
			if (totalTime != -1) {
				displayPosition = TimeFormatter.format(totalTime);
			} else {
				displayPosition = "0:00";
			}
			setTotalTimeText(displayPosition);
			// Starts the once-a-second progress loop; a stopped or paused service leaves the bar
			// still.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress,
			                              boolean fromUser)
			{
				// Only user drags seek, and only while this playlist is playing; the elapsed text
				// follows the drag in either case.
				if (fromUser && audioService != null) {
					// this is when actually seek to the new position
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					String displayPosition = TimeFormatter.format(progress);
					setCurrentTimeText(displayPosition);
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// The listener is attached on every call that gets this far, replacing the previous one.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Save a playlist in a background process.
	 */
	private void savePlaylist()
	{
		// The playlist is handed to the manager through a static before the save intent is sent;
		// the manager replies with PLAYLIST_SAVED.
		Intent intent = new Intent(
				"com.mivorio.dev546104.app969775.Audio529372.PlaylistManager.action.SAVE",
				null,
				this,
				Audio529372_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio529372_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIndicators()
	{
		// Reads the effective modes, saved ones first, so indicators match what the next toggle
		// starts from.
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void showTrackTitleBlink()
	{
		if (blinkRunner != null && currentTimeView != null) {
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int pointer)
	{
		// Negative positions, such as the adapter's no-position value, are ignored.
		if (pointer < 0) return;

		playTrackAt(pointer);
		trackEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		// Each menu entry's item id is the row index, which onContextItemSelected reads back;
		// invalid rows get no entries.
		if (playlist != null && playlist.isValidIndex( index )) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0,
										R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the feature switch and isCellularOnly being true.
			if (ringtoneEnabled && isCellularOnly()) {
				menu.add(CONTEXT_GROUP_RINGTONE, index, 0,
										R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, index, 0,
										R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(CONTEXT_GROUP_ALARM_SOUND, index, 0,
										R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_GROUP_SHARE, index, 0,
										R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Record this activity title for analytics.
	 * @return Activity title.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio529372_activity_title );
	}

	/**
	 * Record this activity type for analytics.
	 * @return Activity type.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system settings screen: with the grant, the stored ringtone request
		// restarts and now goes on to the storage-permission check; without it the request is
		// dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			// We got the permission we need.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the player controls; play, pause and stop need the bound service, while previous
	 * and next fall back to moving the local selection.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		switch (v.getId()) {
			case R.id.play :
				if (audioService != null) {
					// Hands this playlist to the service before playing its current row, or row 0
					// without a playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);

					trackEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause :
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
				}
				break;
			case R.id.stop :
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				break;
			case R.id.prev :
				// When this playlist is playing the service moves the track; otherwise only the
				// local selection moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getPrevAction(),
							null,
							this,
							audioService.getClass()));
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
				break;
			case R.id.next :
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance( Playlist.AdvanceReason.MANUAL );
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle :
				// Toggles between sequential and shuffle based on the stored mode, with a toast.
				if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat :
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles repeat off, then one track, then all tracks, then off again.
				switch (repeatMode) {
					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default :
						break;
				}
				break;
			default :
				break;
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// The item id is the row index set in onCreateContextMenu; -1 marks an entry this screen
		// did not build.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected( item );
		}

		Intent intent = null;
		switch (item.getGroupId()) {
			// Only records the track and opens the progress dialog; onPrepareDialog starts the
			// metadata task for pendingItem.
			case CONTEXT_GROUP_TRACK_INFO :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_GROUP_RINGTONE :
				if (ringtoneEnabled) {
					// Write-settings access is checked first and storage permission second; each
					// step can leave to an asynchronous dialog and resume later.
					if (canWriteSettings()) {
						requestRingtonePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case CONTEXT_GROUP_NOTIFICATION_SOUND :
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case CONTEXT_GROUP_ALARM_SOUND :
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case CONTEXT_GROUP_SHARE :
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							// An item with neither title nor uri shares a "listening to" line with
							// the app name instead.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString( R.string.listening_to, AppInfo.getName( this, accentColor ));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
			case CONTEXT_GROUP_DOWNLOAD_AND_PLAY :
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					// Only cacheable tracks that are not live streams can be downloaded.
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
						// Distinct request codes keep the play and load PendingIntents apart;
						// intents that differ only in extras would otherwise resolve to the same
						// PendingIntent.
						int requestId = IdGenerator.next();
						Playlist p = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev546104.app969775.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, index);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						// The play intent carries the playlist id, the manager prefix, the title
						// and a load intent, so the service can rebuild the playlist when it fires
						// after the download.
						if (p != null) {
							playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_MANAGER_PREFIX",
								Audio529372_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev546104.app969775.extra.TITLE", title);
						}

						Intent loadIntent = Audio529372_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playServiceIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (playServiceIntent != null) {
							if (audioCacheService != null) {
								// A bound cache service gets the request directly; otherwise the
								// same data goes in a download intent with autoplay on.
								audioCacheService.requestDownload( selectedItem.uri, false, true, playServiceIntent );
							} else {
								intent = new Intent(
										ACTION_CACHE_DOWNLOAD,
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, true);
								intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT", playServiceIntent);
								startService(intent);
							}
							trackEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_GROUP_DOWNLOAD :
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
						if (audioCacheService == null) {
							intent = new Intent(
									ACTION_CACHE_DOWNLOAD,
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						} else {
							audioCacheService.download( selectedItem.uri );
						}
					}
				}
				break;
			case CONTEXT_GROUP_CANCEL_DOWNLOAD :
				// Cancelling needs a bound cache service; without one the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						audioCacheService.cancelDownload( selectedItem.uri );
					}
				}
				break;
			case CONTEXT_GROUP_PLAY :
			case CONTEXT_GROUP_PLAY_STREAM :
				playTrackAt(index);
				trackEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_GROUP_PAUSE :
				// Pause and stop act only on the row that is the current track of the playlist the
				// service holds.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
				}
				break;
			case CONTEXT_GROUP_STOP :
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				break;
			case CONTEXT_GROUP_GOTO_BEGIN :
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// The current playing row seeks to 0 and has its stored progress reset;
					// another row only has its stored progress reset, which needs the cache
					// service. Rows are redrawn only if something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo( 0 );
						if (audioCacheService != null) {
							audioCacheService.setProgress( playlist.getItemUri( index ), 0 );
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress( playlist.getItemUri( index ), 0 );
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
			case CONTEXT_GROUP_DELETE_DOWNLOAD :
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (audioCacheService == null) {
							intent = new Intent(
									"com.mivorio.dev546104.app969775.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCachedFile( selectedItem.uri );
						}
					}
				}
				break;
			default :
				return super.onContextItemSelected( item );
		}
		// Every known group counts as handled, even when its checks let it do nothing.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio529372_activity_title);

		// Inflates the player controls into the stub; a stub that inflates nothing is hidden.
		ViewStub music_controls = (ViewStub)findViewById(R.id.music_controls);
		if (music_controls != null) {
			music_controls.setLayoutResource(R.layout.music_controls);
			music_controls.setInflatedId(View.NO_ID);
			if (music_controls.inflate() == null) {
				music_controls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = ((ImageButton)findViewById(R.id.prev));
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = ((ImageButton)findViewById(R.id.next));
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = ((ImageButton)findViewById(R.id.indicator_shuffle));
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = ((ImageButton)findViewById(R.id.indicator_repeat));
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain the recycler view, because several methods call its getAdapter
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( accentColor == -1 ) {
			accentColor = AppInfo.getAppNameResId( this );
		}

		boolean gettingInfo;
		// Restores the track-info dialog state; a pending lookup counts as getting info, so the
		// playlist load below uses a max age of 0.
		if (savedInstanceState != null) {
			gettingInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = gettingInfo;
			lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				gettingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt( SAVED_STATE_TRACK_INFO_SCROLL_Y, 0 );

			statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean(SAVED_STATE_SHOW_REFRESH);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_IS_EXPANDABLE);
		} else {
			gettingInfo = false;
		}

		Intent intent = getIntent();
		// Autoplay is read only on a fresh launch, not after recreation.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;

		// When the manager is not already loading, an expandable playlist is loaded in the
		// background, while a plain one is built from the resource arrays and shown at once.
		if (!Audio529372_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio529372_track_types,
					R.array.Audio529372_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad( (!showingTrackInfo && !gettingInfo) ? PLAYLIST_MAX_AGE_MILLISECS : 0L );
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = BASE_KEY;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio529372_track_files,
						R.array.Audio529372_track_titles,
						R.array.Audio529372_track_descriptions,
						R.array.Audio529372_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// A load is already running and its result arrives by broadcast; on a fresh start the
			// expandable flags are computed here, since no bundle supplied them.
			if (savedInstanceState == null) {
				// Initialize our playlistExpandable flag.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio529372_track_types,
						R.array.Audio529372_track_files);
			}
			if ( Audio529372_PlaylistManager.isExpanding( this )) {
				showRefreshItem();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ));
		Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if ( display != null ) {
			displayRotation = display.getRotation();
		}

		// -1 takes the tint from the toolbar theme; onToolbarSwatchReady can apply another later.
		applyToolbarTint( -1 );
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			// OK and cancel both clear showingTrackInfo so the dialog is not restored after
			// recreation.
			case DIALOG_TRACK_INFO :
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GET_TRACK_INFO :
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage( getString(R.string.getting_track_info));
				progress.setIndeterminate( true );
				// Cancelling stops the task and removes the dialog so the next lookup builds a
				// fresh one.
				progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base activity's own three-argument overload.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ));
	}

	@Override
	public void onDestroy()
	{
		// Stops any lookup and the blink, and drops the service reference, before the activity
		// goes.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (blinkRunner != null) {
			blinkRunner.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track :
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh :
				// Saves the scroll position before the playlist is rebuilt, so refreshAdapter can
				// restore it.
				saveListState();
				startPlaylistExpand();
				trackEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share :
				String nowPlaying = "";
				// The service's now-playing text and the link of its current item are used when it
				// has a track; otherwise the local current item, and as a last resort the app
				// name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasLink()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop :
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default :
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the list position each time the screen leaves the foreground.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each of the artist, album, year, status and description rows, with its heading and
		// divider, shows only when its field is non-empty.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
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
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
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
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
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
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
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
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scroller =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posted so the scroll is applied after the dialog has been laid out.
							scroller.post(new Runnable() {
								@Override
								public final void run()
								{
									scroller.scrollTo(0, trackInfoScrollY);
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
		} else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				// A live stream is queried only when its uri differs from lastBadHtml; otherwise
				// the dialog opens with empty metadata.
				if (item.type.isLive()) {
					if (isNewTrackText(item.uri)) {
						this.pendingItem = item;
						StreamMetadataTask2 task = new StreamMetadataTask2(new Audio529372$16(this, item));
						infoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				this.pendingItem = item;
				TrackInfoCallback listener = new Audio529372$17(this, item);
				// Assets are read through a file descriptor under the playlist folder; example:
				// folder "audio" and uri "a.mp3" open "audio/a.mp3".
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					infoTask = task;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						// On failure the lookup state is cleared and the follow-up is posted to
						// the handler.
						e.printStackTrace();
						infoTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Audio529372$18(this, item));
						}
						return;
					}
				}
				// Any other track is queried through its uri.
				StreamMetadataTask task = new StreamMetadataTask(listener);
				infoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item the progress dialog is removed on a later turn of the main
			// loop, not from inside its own prepare, and a toast says the track info could not be
			// got.
			if (handler != null) {
				handler.post(new Audio529372$19(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the shuffle and repeat sub-items that match the stored modes each time the menu
		// is shown.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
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
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK :
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						checkedId = R.id.repeat_mode_all;
						break;
					default :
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1 :
				// A non-empty result whose first entry is 0 (granted) sets the sound for the
				// stored row; an empty result leaves it unset.
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2 :
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3 :
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending values are cleared for every request code, including those passed to the
		// base class.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For an expandable playlist, a manager status of EXPANDED starts a new expand and SAVED
		// reloads the file with the 24-hour age; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio529372_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(SAVED_STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read from the live view only while the dialog shows; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_STATE_SHOW_REFRESH, startProgressPending);
		outState.putBoolean(SAVED_STATE_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_STATE_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action unless a bind is already pending or done; onServiceConnected
		// completes the setup.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev546104.app969775.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			// The player receiver listens for state, now-playing text, position, track and error
			// broadcasts.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app969775.Audio529372.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app969775.Audio529372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app969775.Audio529372.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app969775.Audio529372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app969775.Audio529372.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Shows the idle state until the service connects.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving.
		if (playlistExpandable && !Audio529372_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds when bound or when a bind was only requested, clearing both flags so onStart
		// binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		// Drops cached views and the spinner so the next start looks them up and sets them afresh.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady( int color, int tint )
	{
		// A colour of -1 keeps the controls background; the tint is applied in either case, with
		// -1 meaning the theme's.
		if ( color != -1 ) {
			toolbarColor = color;
			LinearLayout controlLayout = (LinearLayout) findViewById( R.id.music_controls );
			if ( controlLayout != null ) {
				controlLayout.setBackgroundColor( toolbarColor );
			}
		}
		applyToolbarTint( tint );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Layout must hold the stub, recycler, controls and ad container that onCreate looks up.
		setContentView( R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results to this screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.mivorio.dev546104.app969775.Audio529372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist before it is replaced: the service is updated
				// only if it exists and holds no playlist or the same one.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode streamRepeat = getRepeatMode();
				Playlist.ShuffleMode streamShuffle = getPlaylistMode();
				Playlist loadedPlaylist = Audio529372_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded playlist takes the stored shuffle and repeat modes, so modes
					// changed since the file was saved win.
					playlist = loadedPlaylist;
					playlist.repeatMode = streamRepeat;
					playlist.shuffleMode = streamShuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// Saves again so the file matches the modes just applied.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}
			if ("com.mivorio.dev546104.app969775.Audio529372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from resources.
				startPlaylistExpand();
				return;
			}
			if ("com.mivorio.dev546104.app969775.Audio529372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode streamRepeat = getRepeatMode();
				Playlist.ShuffleMode streamShuffle = getPlaylistMode();
				Playlist loadedPlaylist = Audio529372_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = streamRepeat;
					playlist.shuffleMode = streamShuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshItem();
				return;
			}
			// Only an error broadcast is handled past this point; PLAYLIST_SAVED falls through
			// without effect.
			if (!"com.mivorio.dev546104.app969775.Audio529372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev546104.app969775.Audio529372.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a status name that is not a PlaylistStatus; only
					// ERROR_EXPANDING changes anything here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING :
							hideRefreshItem();
							break;
						default :
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the controls from the player service's broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored entirely.
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateString = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
					case Preparing :
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						// Preparing already shows the pause button and resets the position to
						// 0:00.
						updatePlayPauseButtons(true);
						showTrackTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped :
						resetSeekBar();
						updatePlayPauseButtons(false);
						showTrackTitleBlink();
						// The no_track text is kept; any other title is cleared on stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing :
						// updateSeekBar restarts the once-a-second progress loop for the playing
						// track.
						updateSeekBar();
						updatePlayPauseButtons(true);
						showTrackTitleBlink();
						break;
					case Paused :
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default :
						break;
				}
				// Rows are redrawn after every state change so their playback state stays in step.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev546104.app969775.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				return;
			}
			if ("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track; a stopped service with a real title
				// shows blank, matching the Stopped case.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitleText(nowPlaying);
				return;
			}
			// Only ERROR is handled here; TRACK_CHANGED falls through without effect.
			if (!"com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev546104.app969775.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	// Reconciles the cache states of the playlist's tracks with the player's state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio529372 activity;

		@Override
		protected final Boolean doInBackground(Void... v)
		{
			// Runs on a background thread and reads the activity's fields directly, each time
			// through the activity reference.
			Playlist currentPlaylist = activity.playlist;
			boolean hadChanges = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// When CacheSettings.isCacheEnabled() is false, fileExists is always false
				// below, so locked items are unlocked and downloaded ones reset to NONE.
				boolean keepArtOnDisk = CacheSettings.isCacheEnabled();
				boolean downloadStreams = CacheSettings.isQueueEnabled();

				if (activity.audioService != null) {
					// Get the current song, if this playlist is loaded.
					boolean isLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int N = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < N; ++trackIndex) {
						// Checked once per row so a cancel from onStop stops the pass between
						// rows.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item == null) {
							continue;
						}
						String key = item.uri;

						boolean isCurrentSong = item.matches(currentItem);

						if (activity.audioCacheService.hasItem(key)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

							// See if we need to clean things up.
							if (cacheItem.locked) {
								boolean fileExists = keepArtOnDisk && activity.cacheFileExists(cacheItem.fileName);
								if (!fileExists) {
									activity.audioCacheService.setLocked(key, false);
									hadChanges = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = keepArtOnDisk && activity.cacheFileExists(cacheItem.fileName);
								if (fileExists) {
									activity.audioCacheService.setLocked(key, true);
								} else {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								hadChanges = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// With queueing on, queued tracks that are cacheable and not live are
							// downloaded.
							if (downloadStreams && state == CacheItem.CacheState.QUEUED) {
								// See if we need to auto-download
								if (item.isCacheable() && !item.type.isLive()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isLoaded || !isCurrentSong)) {
								activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
								hadChanges = true;
							}
						}

						// Make sure the active track reflects the correct state.
						if (isLoaded && isCurrentSong) {
							// The current row's state is set from the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused, and left as it is
							// otherwise.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
								}
								hadChanges = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								hadChanges = true;
							}
						}
					}
				} else {
					// Without a player, only the downloaded files need checking.
					int N = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < N; ++trackIndex) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item == null) {
							continue;
						}
						String key = item.uri;

						if (activity.audioCacheService.hasItem(key)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

							// Same file checks as above, without the playback state work.
							if (cacheItem.locked) {
								boolean fileExists = keepArtOnDisk && activity.cacheFileExists(cacheItem.fileName);
								if (!fileExists) {
									activity.audioCacheService.setLocked(key, false);
									hadChanges = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = keepArtOnDisk && activity.cacheFileExists(cacheItem.fileName);
								if (fileExists) {
									activity.audioCacheService.setLocked(key, true);
								} else {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								hadChanges = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cache = activity.audioCacheService;
			}

			return hadChanges;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Rows are redrawn only when the pass changed something and was not cancelled.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
