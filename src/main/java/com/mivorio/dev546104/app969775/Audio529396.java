/*
 * Shows a playlist of audio tracks with play, pause, previous and next controls, shuffle and
 * repeat toggles, and per-track actions such as caching, sharing, showing track info and setting a
 * track as a ringtone, notification or alarm sound. The activity binds to AudioService in onStart
 * and unbinds in onStop. Between those calls, three local broadcast receivers react to playback
 * state, ringtone results and playlist-manager results by refreshing the controls or adopting a
 * new playlist. The playlist is built from resource arrays in onCreate, unless it is expandable.
 * An expandable playlist is loaded or expanded by Audio529396_PlaylistManager, which passes it
 * back through a static accessor plus a broadcast. Shuffle and repeat modes are persisted in
 * shared preferences, and those stored values take precedence over what the playlist or service
 * holds.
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
 * Serves as the click listener for the control buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter; refreshList passes this activity to the adapter in all three roles.
 */
public class Audio529396 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means not yet resolved. onCreate fills it from AppInfo, and it supplies the app name for
	 * share text when no track text is available.
	 */
	int appNameRes = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Context-menu group (1, 2 or 3) and playlist index of a ringtone request that is waiting on
	 * the write-settings screen or the storage permission dialog. Every outcome path resets both
	 * to -1, meaning nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Track whose info the progress dialog is fetching. While it is non-null a lookup is in
	 * progress. It is saved under "GettingTrackInfo", so a recreated activity resumes the lookup.
	 */
	AudioItem pendingItem;

	private CacheLoader cacheLoader;

	/**
	 * Managed dialog ids for showDialog. Preparing DIALOG_GETTING_TRACK_INFO starts the metadata
	 * lookup, and the lookup's result opens DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True when the playlist comes from the playlist manager instead of being built directly from
	 * resources. onStop and onRestart act on it.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is only set for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * Records a request to show the refresh spinner made before the menu item existed.
	 * onCreateOptionsMenu replays it once refreshItem is found.
	 */
	private boolean startProgressPending;

	/**
	 * The info dialog's visibility flag and its displayed texts live in fields, so
	 * onSaveInstanceState can store them and a recreated activity can rebuild the dialog.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;

	private Playlist playlist;
	/**
	 * When set, the next refreshList or service connection plays track 0 and clears it; onCreate
	 * resets it to false.
	 */
	private boolean refreshPending;
	private Toast toast = null;
	/**
	 * Defaults that applyTheme replaces. Active is used for the transport buttons, time texts and
	 * indicators that are on; inactive is used for indicators that are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played
	 * once, either when the service connects or when the list is refreshed, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Mirrors the text last written to the track title. It is saved across recreation and compared
	 * against the no_track placeholder to decide whether the title may be replaced.
	 */
	private String statusText;

	/**
	 * The metadata lookup currently running. It is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;
	private CacheSyncTask cacheSyncTask;

	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
	 * arrives. onStart checks both so it does not bind twice, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	/**
	 * These flags decide which context-menu entries and which toolbar share action appear; here
	 * every one of them starts true.
	 */
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	private boolean showShareOption = true;

	private int swatchColor;

	/**
	 * isNewUrl treats a uri equal to this value as already looked up, so a live item with that uri
	 * shows its own info without a metadata fetch. The value is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Keys in the activity's own preferences file, written by saveState; restoreScroll reads the
	 * scroll index back.
	 */
	private static final String KEY_SCROLL_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK_INDEX = "currentTrack";

	private static boolean sEnabled = true;
	/**
	 * One static checker shared by all instances; isParentReachable asks it about "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean blinking = false;
	private SeekBar seekBar;
	/**
	 * Created on the thread that constructs the activity. Lookup callbacks post their dialog work
	 * through it.
	 */
	private final Handler handler = new Handler();
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	 * Builds "title (artist, album, year)" from the parts present, separated by ", ", then appends
	 * the uri for playable items. For title "Song", no artist, album "Live" and year "1999", this
	 * gives "Song (Live, 1999)". With no title, only the uri is used. A non-empty result passes
	 * through R.string.listening_to; an empty one is returned as is.
	 */
	private String getNowPlayingText(AudioItem item) {
		// Example with an artist: title "Song", artist "Band", no album and year "1999" produce
		// "Song (Band, 1999)" before the link and formatting steps.
		String text = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artistName = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text = trackTitle + " ";
					text += "(";
					if (hasArtist) {
						text += artistName;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					} else if (hasAlbum) {
						text += album;
						if (hasYear)
							text += ", " + year;
					} else if (hasYear)
						text += year;
					text += ")";
				} else
					text = trackTitle;

				// Only titled items get the uri appended. An untitled item already uses the uri as
				// its whole text in the else branch.
				if (item.hasLink()) {
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// An empty result is returned unformatted, so callers can detect it and fall back to the
		// app name.
		if (text.length() == 0) {
			return text;
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio529396_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Sets up the controls, restores the info-dialog and status state, then picks one of three
	 * playlist paths depending on whether the playlist manager is busy and whether the playlist is
	 * expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio529396_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// Passing -1 (View.NO_ID) means the inflated root keeps whatever id its own layout
			// gives it. If inflation yields nothing, the stub is hidden.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not already cached. The layout may lack any of them, so
		// each listener is attached behind a null check.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) appNameRes = AppInfo.getAppNameResId(this);

		boolean gettingTrackInfo = false;
		// gettingTrackInfo becomes true when the info dialog was showing or a lookup was pending.
		// That choice lowers the load's maxAge from one day to 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title text here shows the last status before the service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a recreated activity does not play
		// the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;

		// If the manager is idle and the playlist is expandable, the playlist is loaded
		// asynchronously and arrives by broadcast. If it is not expandable, it is built
		// synchronously from the resource arrays and shown at once. For example, a fresh start
		// with no dialog state loads with maxAge 86400000.
		if (!Audio529396_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio529396_track_types, R.array.Audio529396_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = 0;
				if (!showingTrackInfo && !gettingTrackInfo) {
					maxAge = 86400000; // 1 day
				}
				loadPlaylist(maxAge);
			} else {
				// These identity fields (path, source, owner) match those set in expandPlaylist,
				// so both routes produce playlists that isSamePlaylist can compare.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio529396/playlist_969775_546104_529396";
				builder = builder.fromResources(this, R.array.Audio529396_track_files, R.array.Audio529396_track_titles, R.array.Audio529396_track_descriptions, R.array.Audio529396_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				// Creates the adapter for the newly built playlist and restores the saved scroll
				// position.
				refreshList();
			}
		} else {
			// While the manager is busy, the activity waits for its broadcast. Only a fresh start
			// recomputes the expandable flags, because a recreated one restored them above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio529396_track_types, R.array.Audio529396_track_files);
				needRefresh = playlistExpandable;
			}
			// No menu exists yet, so this only records the spinner request; onCreateOptionsMenu
			// shows it.
			if (Audio529396_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

        // -1 tells applyTheme to read colors from the toolbar theme attribute.
        applyTheme(-1);
	}

	/**
	 * Binds to the audio service and registers the three local receivers. Each is guarded by a
	 * null or flag check, because onStop clears them and onStart runs again on every return.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries a START action and player type 0. BIND_AUTO_CREATE creates
			// the service if needed, and onServiceConnected then takes over.
			Intent intent = new Intent("com.mivorio.dev546104.app969775.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			// LocalBroadcastManager delivers only broadcasts sent within this process.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app969775.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcast.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app969775.Audio529396.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev546104.app969775.Audio529396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev546104.app969775.Audio529396.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev546104.app969775.Audio529396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev546104.app969775.Audio529396.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, intentFilter);
		}

		// Until the service connects, audioService is null, so this shows the no-track state.
		updateControls();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Persists the list's scroll position and the playlist's player state and index whenever
		// the activity leaves the foreground.
		saveState();

		retaining = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the dialog is showing.
	 * Otherwise the key is not written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves an expandable playlist, unless the manager is already saving or expanding, so two
	 * writes do not overlap. It then cancels cache syncing, unbinds, unregisters receivers and
	 * drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio529396_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// With trackTitleView cleared, the next updateControls sets the title from the service
		// again, and the next lookup finds the views afresh.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Cancels any metadata lookup and stops blinking before the views are torn down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Shows share as an action icon, or removes it. The refresh item is kept only when needRefresh
	 * is set, and a spinner request that was waiting for the item is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareOption) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) startRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Repeat and share entries, refresh, stop and goto_current_track report the item as handled.
	 * The shuffle entries apply the mode but leave handled false, so super also receives them. The
	 * repeat entries require a loaded playlist, and without one they fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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
			case R.id.repeat_mode_off:
				if (playlist == null) break;
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
				break;
			case R.id.repeat_mode_single:
				if (playlist == null) break;
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist == null) break;
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
				break;
			// Share text prefers the service's now-playing text, excluding the no_track
			// placeholder, plus its current item's uri. Without a service track, it uses the local
			// playlist's current item. Failing both, it uses the app name. For example, service
			// text "Song" with a linked item gives listening_to("Song") followed by a space and
			// the uri.
			case R.id.share:
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasLink()) {
						if (nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is stored before the manager rebuilds the list, so
				// restoreScroll can return to it. expandPlaylist also starts the spinner.
				saveState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
		}

		if (handled) return true;
		else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes. Any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
    	super.onBackPressed();
	}

	@Override
    public void onClick(View v) {
        if (v != null) {
			int id = v.getId();
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or at 0 without a playlist. retryCount is reset so earlier failures don't
			// count against this start.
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
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, prev and next go to the service. Otherwise
				// only the local playlist's current index moves and the rows redraw, with no
				// playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
				// for each step.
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

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int position) {
		// The menu item id carries the playlist position and the group id names the action;
		// onContextItemSelected reads both. Track info is offered only for a non-null item, and
		// ringtone only on devices with telephony.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem currentItem = playlist.getItem(position);
		if (currentItem != null) {
			menu.setHeaderTitle(currentItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (showRingtone && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (showNotification) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (showAlarm) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (showShare) menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int pos = item.getItemId();
		// An id of -1 cannot be a playlist position, so such items go to super.
		if (pos == -1) return super.onContextItemSelected(item);

		Intent i = null;
		// Groups 11 to 19 cover playback and cache actions; the ringtone, share and info groups 1
		// to 6 follow further down.
		switch (item.getGroupId()) {
			case 14: // play
			case 15: // open
				playTrack(pos);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Live streams and non-cacheable items are skipped. The play intent, which carries
			// playlist id, manager prefix, title and a pending reload of the playlist file, is
			// wrapped in a PendingIntent and fired by the cache service once the download ends.
			case 11: // download, then play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
						// Each PendingIntent gets a fresh request code. With flags 0, an equal
						// intent under the same code would return the existing PendingIntent
						// instead of a new one.
						int code = IdGenerator.next();
						String title = selectedItem.title;
						Intent intent = new Intent("com.mivorio.dev546104.app969775.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", pos);
						intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID", playlist.id);
						intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_MANAGER_PREFIX", Audio529396_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.mivorio.dev546104.app969775.extra.TITLE", title);
						Intent loadIntent = Audio529396_PlaylistManager.createLoadIntent(this, "Audio529396_playlist.json");
						intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, code, intent, 0);
						if (playIntent != null) {
							// A bound cache service takes the request directly. Otherwise
							// AudioCacheService is started with a DOWNLOAD intent that carries the
							// uri and the autoplay intent.
							if (cacheService != null) {
								cacheService.requestDownload(selectedItem.uri, false, true, playIntent);
							} else {
								intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT", playIntent);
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
			case 12: // download
				// Same cacheability checks as group 11, but the download has no autoplay.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri);
						} else {
							i = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", selectedItem.uri);
							i.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;
			case 13: // cancel download
				// Cancelling needs a bound cache service. Without one, this group does nothing.
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem selectedItem = playlist.getItem(pos);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
				}
				break;
			case 19: // delete cached file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedItem.uri);
						} else {
							i = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", selectedItem.uri);
							startService(i);
						}
					}
				}
				break;
			case 16: // pause
				// Pause and stop act only when the chosen row is the service's current track on
				// this same playlist. Auto-play is turned off so the service does not move on by
				// itself.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18: // reset progress
				// On the playing track, playback seeks to 0 and the stored progress is also reset
				// if the cache is bound. On any other row, only the stored progress is reset,
				// which needs the cache service. The rows redraw only when something changed.
				if (audioService != null && playlist != null) {
					boolean shouldRefresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setProgress(playlist.getItemUri(pos), 0);
						shouldRefresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(pos), 0);
						shouldRefresh = true;
					}
					if (shouldRefresh) {
						RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
						if (adapter1 != null) adapter1.notifyDataSetChanged();
					}
				}
				break;
			case 6: // track info
				// Stores the item, then shows the progress dialog; onPrepareDialog starts the
				// lookup for it.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1: // ringtone
				// Ringtone, notification and alarm first need the write-settings grant on API 23
				// and up. requestRingtone then checks storage permission. Group 3 later maps to
				// ringtone type 4.
				if (showRingtone) {
					if (canWriteSettings()) requestRingtone(1, pos);
					else requestWriteSettings(1, pos);
				}
				break;
			case 2: // notification sound
				if (showNotification) {
					if (canWriteSettings()) requestRingtone(2, pos);
					else requestWriteSettings(2, pos);
				}
				break;
			case 3: // alarm sound
				if (showAlarm) {
					if (canWriteSettings()) requestRingtone(3, pos);
					else requestWriteSettings(3, pos);
				}
				break;
			case 4: // share
				// Shares the selected row's text from getNowPlayingText, falling back to the app
				// name. Failures show a toast, and no share intent starts.
				if (showShare) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(pos);
						if (selectedItem != null) {
							String nowPlaying = getNowPlayingText(selectedItem);
							if (nowPlaying.length() == 0)
								nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (i != null)
						startActivity(i);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. If the grant was given and a
	 * request is waiting, it resumes at the storage-permission step; otherwise it drops the
	 * request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_MANAGE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) requestRingtone(pendingType, pendingIndex);
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes are the context groups 1, 2 and 3, which map to ringtone types 1, 2 and 4.
	 * setRingtone must read pendingIndex before the reset below clears it. Cancelled requests
	 * arrive with empty arrays and set nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, 1);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, 2);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * The current index changes even when no service is present; playback starts only with a
	 * service and an adapter item. Clearing trackTitleView makes updateControls take the title
	 * from the service.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;
				// If the service is not bound yet, the same play intent is used to bind.
				// onServiceConnected then refreshes the controls in place of updateControls.
				if (!serviceBound) {
					// Not bound to the audio service yet; bind now
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * With -1, the active color comes from the toolbar theme's text color. The inactive color is
	 * the secondary text color derived from it, or equals the active color when the attribute is
	 * missing. Because -1 is also the int value of opaque white (0xFFFFFFFF), a white textColor
	 * takes this theme path too.
	 */
	private void applyTheme(int themeColor) {
		if (themeColor == -1) {
			int attrThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attrThemeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, attrThemeId));
			}
		} else {
			activeColor = themeColor;
		}
		inactiveColor = activeColor;
		int attrThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attrThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, attrThemeId), activeColor);
		}
		
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(activeColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(activeColor);
		ImageView previousImage = (ImageView) findViewById(R.id.prev);
		if (previousImage != null) {
			previousImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Indicators start in the inactive color; updateShuffleIndicator and updateRepeatIndicator
		// switch them to active for modes that are on.
		ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(activeColor);
	}

	/**
	 * Pause is shown only while the service plays and holds this playlist; in every other case
	 * play is shown. Exactly one of the two is visible whenever both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True whenever the service holds a playlist with the same identity as this one, whether or
	 * not it is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * SHUFFLE only recolors to active and keeps the current drawable. Every other mode resets the
	 * icon and uses the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null) return;
		switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * ALL_TRACKS differs from ONE_TRACK only in its icon, because the last setColorFilter call is
	 * the one that takes effect.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null) return;
		switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * readShuffleMode falls back to SEQUENTIAL when nothing is stored. So the playlist and service
	 * fallbacks here apply only if getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Updates both the local playlist and the service's playlist, then the indicator. The mode
	 * name is stored with commit, so it is on disk before the method returns.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist whichPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (whichPlaylist != null) {
			whichPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The local playlist was already shuffled above. The service's playlist is
				// shuffled only when its order differs from the local one, so a shared playlist
				// is not shuffled twice.
				if (playlist == null || !whichPlaylist.hasSameOrder(playlist)) {
					whichPlaylist.shuffle();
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
		if (msg != null && msg.length() > 0) showToast(msg);
	}

	/**
	 * Updates the service, the local playlist, the indicator and preferences in turn; the stored
	 * name is what getRepeatMode later reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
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
		if (msg != null && msg.length() > 0) showToast(msg);
	}

	/**
	 * As with shuffle, the stored value wins, and the default is OFF when no key is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private boolean isNewUrl(String url) {
		// A null url is never new, so a live item without a uri shows its own info without a
		// fetch.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String fileName) {
		// Needs a bound cache service and a non-empty name, then checks the file at the path the
		// service maps that name to.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedPath(fileName)).exists();
	}

	// Hands the given playlist to the audio service, keeping its current track in sync
	private void syncPlaylist(Playlist playlistToSet) {
		// When the service already has a playlist that differs from the field but shares its
		// identity, the service's current track is located in the new list, first as an item and
		// then by uri, and made current there. For example, a track at index 3 of the old list
		// found at index 5 of the new one makes 5 current.
		if (audioService != null && playlistToSet != null) {
			Playlist whichPlaylist = audioService.getPlaylist();
			if (whichPlaylist != null) {
				Playlist.checkConsistency();
				// matches compares with the playlist field, not the argument. The callers shown
				// pass the field itself, so the two agree.
				if (!whichPlaylist.matches((Object) playlist)) {
					// A different playlist ends the method early, so the service keeps its own and
					// is not handed this one.
					if (!whichPlaylist.isSamePlaylist(playlistToSet)) return;
					int index = whichPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(whichPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlistToSet.indexOf(currentItem);
							if (index == -1) index = playlistToSet.indexOf(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (playlistToSet.isValidIndex(index))
						playlistToSet.setCurrentIndex(index);
				}
				// The player state is copied, so saveState stores the state the service actually
				// reports.
				playlistToSet.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlistToSet);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Stores the bound service, refreshes the controls and resumes blinking if paused on this
	 * playlist. It then reconciles the two playlists and plays any pending auto-play or refresh
	 * track.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service comes from the binder's reference, and later checks allow for it being
			// null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			// Update playlist/track info
			updateControls();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist whichPlaylist = audioService.getPlaylist();
				
				if (whichPlaylist != null && whichPlaylist.size() != 0) {
					// If the service holds a non-empty playlist of the same identity, the activity
					// adopts that instance so both share one current index. If the service's list
					// is empty or missing, the service gets this activity's playlist.
					if (playlist.isSamePlaylist(whichPlaylist)) {
						playlist = whichPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(whichPlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// Auto-play takes priority over a pending refresh. Both are cleared once used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to the shared "audio_cache.dat" file and merges the
	 * older per-activity file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			String oldSettingsFile = "Audio529396_cache.dat";
			cacheService.mergeAndDelete(oldSettingsFile);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private final static int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		String param = "Audio";
		return param.toLowerCase() + "_event";
	}

	/**
	 * Reuses a single Toast, so quick repeated toggles replace its text instead of queueing
	 * several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, separate from the activity's own
	 * preferences used for scroll state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev546104.app969775.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode readShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Same as readShuffleMode, with OFF as the default and the same exception for an unknown name.
	 */
	private Playlist.RepeatMode readRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * The request is always recorded first. If the refresh item already exists, the spinner
	 * appears at once and the request is consumed; otherwise onCreateOptionsMenu shows it later.
	 */
	private void startRefreshProgress() {
		startProgressPending = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressPending = false;
		}
	}

	/**
	 * Clears any spinner and any pending request, so a later menu rebuild does not restart it.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressPending = false;
	}

	/**
	 * Refreshes the seek bar and current time once a second while the service plays, reposting
	 * itself. The chain ends when the service is gone, onStop has cleared seekBar, or playback is
	 * no longer running.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;

			if (seekBar == null) return;

			int pos = audioService.getPosition();

			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				// A position of -1 means none is known. ProgressBar clamps progress to its range,
				// so the bar shows 0.
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
	};

	/**
	 * Resets everything to the no-track state unless the service holds this playlist. Otherwise it
	 * reads duration and position, restarts the progress updates if playing, and installs the seek
	 * listener.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || (audioService != null && !isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				int pos = -1;
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no status is set,
					// or the status is the placeholder. So an error text set by a broadcast
					// survives. For example, after onStop clears trackTitleView, the next call
					// rewrites the title from the service.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					pos = audioService.getPosition();
					String time = "0:00";
					if (pos != -1) {
						seekBar.setProgress(pos);
						time = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(time);
				
					time = "0:00";
					// Duration uses the same -1 convention as position and shows "0:00" when
					// unknown.
					pos = audioService.getDuration();
					if (pos != -1) {
						time = TimeFormatter.format(pos);
					}
					setTotalTime(time);
				
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// nothing to do when tracking touch stopped
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// nothing to do when tracking touch started
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only when the service holds this
						// playlist. Progress set by code is ignored.
						if (!fromUser)
							return;
						if (audioService == null) return;
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * While paused, each tick flips the current-time text between visible and invisible. blinking
	 * records which of the two the next tick shows.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinking)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinking = !blinking;
			}
		}
	});

	/**
	 * Acts only once the current-time view has been found, leaving the time visible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null)
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
	}

	/**
	 * The view is looked up lazily and cached, and missing views are tolerated.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * statusText is updated even when no title view exists, so the text still survives recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with playback state for
	 * every playlist item, off the main thread. The activity field must be set before execute.
	 * onPostExecute redraws the rows when any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio529396 activity;

		@Override
		protected void onCancelled() {
			
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean itemsUpdated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean isOfflineMode = CacheSettings.isCacheEnabled();
				boolean isDownloadMode = CacheSettings.isQueueEnabled();
				if (activity.audioService != null) {
					boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// playerItem matters only when playlistMatches is true, because both places
					// that use isPlayerItem also require playlistMatches.
					AudioItem playerItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int index = 0; index < size; index++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
						String uri = item.uri;
						boolean isPlayerItem = item.matches(playerItem);
						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A locked record is unlocked when offline mode is off or its file is
							// gone. An unlocked DOWNLOADED record becomes locked if its file
							// exists, or is reset to NONE if not.
							if (cacheItem.locked) {
								boolean fileStillExists = isOfflineMode && activity.cachedFileExists(cacheItem.fileName);
								if (!fileStillExists) {
									activity.cacheService.setLocked(uri, false);
									itemsUpdated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileStillExists = isOfflineMode && activity.cachedFileExists(cacheItem.fileName);
								if (fileStillExists) {
									activity.cacheService.setLocked(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								itemsUpdated = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// In download mode, queued items that are cacheable and not live start
							// downloading. A row marked PLAYING or STREAMING that is not the
							// player's item is set to STOPPED.
							if (isDownloadMode && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLive())
									activity.cacheService.download(item.uri);
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistMatches || !isPlayerItem)) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								itemsUpdated = true;
							}
						}
						// The player's own row is marked STREAMING, PLAYING or PAUSED to match the
						// service.
						if (playlistMatches && isPlayerItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								itemsUpdated = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								itemsUpdated = true;
							}
						}
					}
				} else {
					// Without a service, only the file and lock checks run, and no playback states
					// are touched.
					int size = activity.playlist.size();
					for (int index = 0; index < size; index++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
						String uri = item.uri;
						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.locked) {
								boolean fileStillExists = isOfflineMode && activity.cachedFileExists(cacheItem.fileName);
								if (!fileStillExists) {
									activity.cacheService.setLocked(uri, false);
									itemsUpdated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileStillExists = isOfflineMode && activity.cachedFileExists(cacheItem.fileName);
								if (fileStillExists) {
									activity.cacheService.setLocked(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								itemsUpdated = true;
							}
						}
					}
				}
			}
			return itemsUpdated;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean itemsUpdated = (Boolean) result;
			if (!isCancelled() && itemsUpdated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Dialogs are managed through showDialog and removeDialog. The info view is inflated once and
	 * kept for onPrepareDialog to fill, and OK and cancel both clear showingTrackInfo so the
	 * dialog is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			} break;
			case DIALOG_GETTING_TRACK_INFO:
				{
					// A restored progress dialog is prepared again, and preparation starts the
					// lookup, so a recreated activity fetches for the saved pendingItem.
					dialog = new ProgressDialog(this);
					((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
					((ProgressDialog)dialog).setIndeterminate(true);
					((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops the lookup and removes the dialog. The listener
							// does this only while a task is recorded.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				} break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	/**
	 * Each info section is shown only when its text is non-empty. The title falls back to
	 * track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistDivider != null) artistDivider.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumDivider != null) albumDivider.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearDivider != null) yearDivider.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the
								// description's height is known.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				// Live items fetch stream metadata unless isNewUrl says the uri was already seen;
				// in that case the item's own info shows. Assets are read from the APK, and every
				// other item's metadata is fetched from its uri.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLive()) {
						if (isNewUrl(item.uri)) {
							pendingItem = item;
							StreamMetadataTask2.DownloadListener2 callback = new MetadataListener(this, item);
							StreamMetadataTask2 streamTask = new StreamMetadataTask2(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
						break;
					}
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						trackInfoTask = assetTask;
						try {
							String trackFileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// An asset path is prefixed with the playlist folder when one is
								// set. For example, folder "a" and uri "b.mp3" give "a/b.mp3".
								trackFileName = folder + "/" + trackFileName;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFileName)});
						} catch (IOException e) {
							// Without the asset, the info dialog shows the item's own title and
							// description.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoRunnable(this, item));
							}
						}
						break;
					}
					StreamMetadataTask streamTask = new StreamMetadataTask(callback);
					trackInfoTask = streamTask;
					streamTask.execute(new String[]{item.uri});
				} else {
					// With no pending item there is nothing to look up, so a toast is posted.
					if (handler != null) {
						handler.post(new UnableToastRunnable(this));
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * The manager service loads the named file, passing maxAge along. Its result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev546104.app969775.Audio529396.PlaylistManager.action.LOAD", null, this, Audio529396_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529396_playlist.json");
		loadIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev546104.app969775.Audio529396.PlaylistManager.action.SAVE", null, this, Audio529396_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529396_playlist.json");
		// The intent carries only the file name, so the playlist is handed over through the
		// manager's static setter before the service starts.
		Audio529396_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands the manager an empty playlist with this activity's identity fields and modes, plus the
	 * resource array ids to fill it from. The manager saves the result after expanding and reports
	 * with PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev546104.app969775.Audio529396.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio529396_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio529396/playlist_969775_546104_529396";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio529396_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529396_track_files);
		expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529396_track_titles);
		expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529396_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529396_track_types);
		expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529396_playlist.json");
		expandIntent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshProgress();
	}

	/**
	 * Clears the lookup state right away, then builds the dialog texts on the handler's thread.
	 * Artist, album and year are blanked, so only title, stream status and description sections
	 * appear.
	 */
	void showTrackInfo(final AudioItem info, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// An empty result is recognised by identity with TrackMetadata.empty(), and
					// the dialog then shows just the item title.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackTitle = info.title;
						trackShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						// A non-empty song title is placed under the item title. For example,
						// "Radio" with song "Song A" becomes "Radio", a blank line, then "Song A".
						trackTitle = metadata.getSongTitle().length() > 0 ? info.title + newline + newline + metadata.getSongTitle() : info.title;
						// A non-zero status reads as online. The listener, peak, max and bitrate
						// lines follow, one per line.
						trackShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackShoutcast += newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						trackShoutcast += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						trackShoutcast += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						trackShoutcast += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = info.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(info.uri);
				}
			});
		}
	}

	/** Ends the track info lookup: no task runs and no track waits for it. */
	void resetTrackInfo() {
		// Does not close the progress dialog; showTrackInfo removes it.
		trackInfoTask = null;
		pendingItem = null;
	}

	/**
	 * Nothing to redraw here: onPrepareDialog refills the dialog's views from the fields on every
	 * showDialog.
	 */
	void updateTrackInfoViews() {
	}

	/** A new result opens the track info dialog scrolled to the top. */
	void prepareTrackInfoDialog() {
		// A new result opens at the top instead of at a scroll offset restored earlier.
		trackInfoScrollY = 0;
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no runtime grant for writing system settings, so the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Records the request first, so onActivityResult can resume it. OK opens the system screen for
	 * this package with request code 50. Negative or cancel drops the request.
	 */
	private void requestWriteSettings(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.mivorio.dev546104.app969775"));
						startActivityForResult(i, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	private static boolean isStorageMounted() {
		// External storage must be mounted before a file can be used as a ringtone.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony() {
		// If no TelephonyManager is available, the device is treated as having telephony.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	// Ringtone types: 1 ringtone, 2 notification sound, 4 alarm sound
	private String getTypeName(int type) {
		// Type 3 is not accepted here, because callers have already mapped alarm group 3 to type
		// 4.
		String typeName;
		switch (type) {
			case 1:
				typeName = getString(R.string.ringtone);
				break;
			case 2:
				typeName = getString(R.string.notification_sound);
				break;
			case 4:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony when setting a ringtone. Each failure shows a toast. Otherwise SetRingtoneService
	 * receives the item, folder and type.
	 */
	private void setRingtone(final int index, final int type) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) item = playlist.getItem(index);
			if (item != null) {
				if (item.type.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && type == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	// type is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
	private void requestRingtone(final int type, final int index) {
		// The pending fields are set before any dialog or permission request, so the callbacks can
		// find them. The context group is also the permission request code. If the permission is
		// already granted, group 3 maps to type 4 and the request is cleared at once.
		pendingType = type;
		pendingIndex = index;

		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is still the type passed in, so the request code
								// matches the non-rationale path.
								ActivityCompat.requestPermissions(Audio529396.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{permission},
						type);
			}
		} else {
			switch (type) {
				case 1:
					setRingtone(index, 1);
					break;
				case 2:
					setRingtone(index, 2);
					break;
				case 3:
					setRingtone(index, 4);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	
	/**
	 * When the activity returns from stopped with an expandable playlist, it repeats the manager's
	 * last step. EXPANDED expands again, SAVED reloads with a one-day maxAge, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status1 = Audio529396_PlaylistManager.getStatus(this);
			if (status1 == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status1 == PlaylistStatus.SAVED) {
				long maxAge = 86400000; // 1 day
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retaining is set only while a non-configuration instance is being retained; onPause
		// clears it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A swatch of -1 means none is available, and the controls' background stays unchanged. The
	 * text color always goes to applyTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyTheme(textColor);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions are recognised but have no effect.
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev546104.app969775.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts are ignored unless the service holds this playlist. A state change redraws
		 * the rows after updating the controls for that state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean matchesCurrentPlaylist = isPlayingCurrentPlaylist();
			if (!matchesCurrentPlaylist) return;

			if ("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing (NullPointerException) or
				// names no PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, the title is blanked unless it already shows the placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows play and starts blinking the current time; the time stays at
					// its last value.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev546104.app969775.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev546104.app969775.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. While the service is stopped, new text blanks
				// the title instead, unless the title is the placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev546104.app969775.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE");
				if (text != null) setTrackTitle(text);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
			// Adopts the playlist that the manager loaded or expanded and reapplies the stored
			// modes. It then syncs it with the service and redraws the list. Playlists that fail
			// to load are expanded from resources.
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app969775.Audio529396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the old local list. It is also true when the service holds no playlist.
				boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio529396_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is saved back right away. The expanded branch below skips
					// this step, because the expand request already asked the manager to save.
					savePlaylist();
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateControls();

					// Blinking resumes if the service is paused on the newly adopted playlist.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev546104.app969775.Audio529396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev546104.app969775.Audio529396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio529396_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev546104.app969775.Audio529396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev546104.app969775.Audio529396.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING has an effect, stopping the spinner; other statuses are
					// ignored. An unknown status name makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * The adapter is created once, with this activity as all three listeners, and later only
	 * receives the new playlist. The saved scroll is restored before any auto-play or refresh
	 * track is considered.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529396));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

				// An auto-play or refresh track starts only when the service is stopped, or paused
				// on another playlist. Either way the request is consumed.
				boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !playlistMatches);
				if (shouldPlay) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				refreshPending = false;
			} else if (refreshPending) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				
				boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !playlistMatches);
				if (shouldPlay) playTrack(0);
				refreshPending = false;
			}
		}
	}

	/**
	 * Cleared in onPause and set in onRetainCustomNonConfigurationInstance.
	 */
	private boolean retaining;

	private void restoreScroll() {
		// The scroll index comes from the activity's own preferences file, defaulting to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(KEY_SCROLL_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveState() {
		if (layoutManager == null) return;
		// Stores the first fully visible row, or 0 when none is fully visible (-1). The player
		// state name and current index are also stored when a playlist exists.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) index = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(KEY_SCROLL_INDEX, index);
				if (playlist != null) {
					editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
					editor.putInt(KEY_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

}
