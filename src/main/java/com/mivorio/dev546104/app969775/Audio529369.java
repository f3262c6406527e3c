/*
 * An Android activity that lists audio tracks and controls playback through a bound audio service.
 * onCreate builds the transport controls and gets a playlist, either from resource arrays or by
 * asking a playlist manager service to load or expand one, with the result arriving later as a
 * local broadcast. onStart binds the audio service and registers local receivers whose callbacks
 * keep the seek bar, time labels, title and play/pause buttons in step with the service. Commands
 * reach the service as intents passed to startService, and shuffle and repeat choices are written
 * to shared preferences and read back first. Context menu entries lead to ringtone setting (after
 * write-settings and storage permission steps), sharing, caching and a track-info dialog fed by
 * background metadata tasks.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio529369 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and the share
	 * fallbacks pass it to AppInfo.getName.
	 */
	int accentColor = -1;
	private int swatchColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The request code (1 ringtone, 2 notification, 3 alarm) and playlist position carried across
	 * the permission dialogs and the write-settings screen; -1 in both means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private View trackInfoView;
	/**
	 * Contents of track-info dialog 2, filled by showTrackInfo, shown by onPrepareDialog and
	 * written to the saved instance state so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched while progress dialog 3 is up; it is saved under
	 * "GettingTrackInfo" and, when restored, makes onCreate load the playlist with a zero age
	 * limit.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewBadHtml compares a live item's uri against this value; it is restored from and saved to
	 * the instance state.
	 */
	volatile String lastBadHtml;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist comes from the playlist manager service rather than straight from
	 * resource arrays; it decides whether onStop saves and onRestart reloads or re-expands.
	 */
	private boolean playlistIsExpandable;
	private boolean retainingConfig;
	private String statusText;
	private Playlist playlist;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are ready;
	 * onServiceConnected and refreshList clear it after use.
	 */
	private boolean autoPlayFirst;
	/**
	 * Records that the refresh spinner should show before the refresh menu item exists;
	 * onCreateOptionsMenu applies it once the item is created.
	 */
	private boolean startProgressPending;
	/**
	 * Keeps the refresh menu item in the options menu; set for expandable playlists and restored
	 * from the saved state.
	 */
	private boolean refreshActionNeeded;
	boolean showingTrackInfo;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
    /**
     * ARGB tints that applyToolbarColor replaces from the toolbar theme: textColor for active
     * icons and labels, indicatorColor for inactive shuffle and repeat icons.
     */
    private int textColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
	private CacheSyncTask cacheSyncTask;
	/**
	 * serviceBound is set by onServiceConnected, while bindRequested is set as soon as bindService
	 * is called, so onStart does not bind a second time while a connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private boolean bindRequested = false;
	private CacheLoader cacheObserver;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Phase of the blinking time label, flipped on each blink tick.
	 */
	private boolean labelVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent extra "AutoPlayTrack", -1 for none; whichever of
	 * onServiceConnected or refreshList first finds both the playlist and the service ready plays
	 * it and resets it.
	 */
	private int autoPlayTrack = -1;

	// Create a BlinkTimer with a function that blinks a label
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The label is found lazily by setCurrentTime, so ticks do nothing before that; the
			// flag flips after each update so ticks alternate, and stopBlinking forces the label
			// visible again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
				labelVisible = !labelVisible;
			}
		}
	});

	// Create a runnable that updates the playback progress slider and times
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The runnable reposts itself through the seek bar every 1000 ms only while the
			// service reports playing, so the loop ends by itself once playback stops or pauses.
			if (audioService != null) {
				if (Audio529369.this.seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the bar is given -1, which
					// ProgressBar clamps to its minimum, and the label shows 0:00.
					if (position != -1) {
						Audio529369.this.seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						Audio529369.this.seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					// If we're still playing, request another update in one second to keep the slider moving smoothly
		    		if (audioService.isPlaying()) {
		    			Audio529369.this.seekBar.postDelayed(progressUpdater, 1000);
		    		}
				}
			}
		}
	};


	// Connection to the audio service
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Later checks in this callback test audioService for null before using it.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			// After reconnecting to a paused session of this same playlist, the time label resumes
			// blinking to show the paused state.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service has no tracks it takes this screen's playlist; if it holds the same
			// playlist, the screen adopts the service's instance so both share one current index
			// and state and the adapter is pointed at it; a different playlist in the service is
			// left alone.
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
					PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (audioListAdapter != null) {
						audioListAdapter.setPlaylist(servicePlaylist);
					}
				}
				// A track from the launch intent wins over autoPlayFirst, and both are cleared
				// here so the launch request plays once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is used through this reference for downloads, progress and cache
			// state; it is null until this callback runs.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio529369_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropping the connection also drops the cache observer.
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * True only when the service exists, a playlist exists and the service's playlist is the same
	 * one by isSamePlaylist; transport buttons, seeking and broadcast handling are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stores the pending request, then either asks for the storage permission or, if already
	 * granted, sets the sound at once and clears the pending state. For example, requestCode 2
	 * with position 5 and the permission granted calls setRingtoneOfType(5, TYPE_NOTIFICATION).
	 */
	private void requestStoragePermission(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a dialog explains the request
			// first and only its OK button asks for the permission; any other button or cancelling
			// clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio529369.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;

						default:
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
				return;
			}
			// The answer arrives in onRequestPermissionsResult, which reads pendingRingtoneType as
			// the playlist position.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		switch (requestCode) {
		case 1:
			setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Stores the pending request and asks the user to open the system screen that grants
	 * write-settings access; the screen is started with request code 50, and onActivityResult
	 * continues to the storage permission step if access was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int action) {
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = action;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The package URI makes the settings screen open on this app's own entry.
					String packageName = "package:com.mivorio.dev546104.app969775";
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse(packageName));
					startActivityForResult(intent, 50);
					break;
					
				default:
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		};
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * with back or outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Below API 23 there is no per-app write-settings grant, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * One Toast is reused so that quick changes replace the shown text instead of queuing new
	 * toasts; null or empty messages are ignored.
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

	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Play hands the playlist to the service and sends the play action with the playlist's current
	 * index (0 without a playlist) and player type 0. Pause and stop need only a connected
	 * service. Previous and next go to the service only when it plays this playlist; otherwise
	 * they move the list's own selection and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		int id = v.getId();
		if (id == R.id.play) {
			// The play button starts playback of the current track
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				// Translate the service command to an intent that can be used to control a service
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int selectedIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", selectedIndex);
				intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				// Translate the pause command to an intent that can be used to control a service
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				// Translate the stop command to an intent that can be used to control a service
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				// Translate the previous command to an intent that can be used to control a service
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					// Move the playlist selection to the previous track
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
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				// Translate the next command to an intent that can be used to control a service
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					// Move the playlist selection to the next track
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
		}
		else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
			if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
			// showing a toast for each step.
			Playlist.RepeatMode mode = currentRepeatMode();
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

	/**
	 * Applies the mode to the screen's playlist and to the service's playlist. The service copy is
	 * shuffled only when it is not already in the same order as the screen's list, so a shared or
	 * identically ordered list is not shuffled a second time. The mode is then committed under
	 * PLAYLIST_MODE, which currentShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist sPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (sPlaylist != null) {
			sPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !sPlaylist.hasSameOrder(playlist))) {
				sPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with textColor; SEQUENTIAL and any other
	 * mode reset the shuffle drawable and tint it with indicatorColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * The service receives the mode through setRepeatMode and the screen's playlist through its
	 * field; the mode is committed under REPEAT_MODE, which currentRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Picks the repeat or repeat-one drawable and tints active modes with textColor and OFF with
	 * indicatorColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIIcon != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatIIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				// This second setColorFilter replaces the theme-colour filter set on the line
				// above, so the icon ends up tinted with textColor.
				repeatIIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case OFF:
				repeatIIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				repeatIIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				repeatIIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIcon(currentShuffleMode());
		updateRepeatIcon(currentRepeatMode());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The share item is shown as an always-visible action when sharing is enabled and removed
	 * otherwise. The refresh item is kept only when refreshActionNeeded, and its reference is
	 * stored so showRefreshAction and hideRefreshAction can swap in a spinner; a spinner asked for
	 * before the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Add share menu item
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handled items return true; others, including the shuffle items which leave handled false,
	 * also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.refresh) {
			// Save position of top visible track before expanding playlist
			this.saveListPosition();
			// The manager service rebuilds the playlist from resource arrays, and the spinner
			// stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
			this.expandPlaylist();
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.share) {
			// Share text is built from the service's now-playing text plus the current item's
			// link, or from describeTrack on the list's selected item, and falls back to the app
			// name. For example, now-playing text "Song A" on an item with a link gives
			// listening_to("Song A") followed by a space and the uri.
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is not worth sharing, so it is skipped.
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasLink()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = describeTrack(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = this.getString(R.string.listening_to, AppInfo.getName(this, this.accentColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			this.startActivity(shareIntent);
			handled = true;
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				// Translate the stop command to an intent that can be used to control a service
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
			
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Start the audio service and bind it
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent i = new Intent("com.mivorio.dev546104.app969775.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Register receiver to monitor player activity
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
			IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.PLAYLIST_LOADED);
			filter.addAction(PlaylistManagerReceiver.PLAYLIST_NOT_LOADED);
    		filter.addAction(PlaylistManagerReceiver.PLAYLIST_SAVED);
			filter.addAction(PlaylistManagerReceiver.PLAYLIST_EXPANDED);
			filter.addAction(PlaylistManagerReceiver.ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Until the service connects, audioService is null and this shows the no-track state;
		// onServiceConnected refreshes again.
		refreshPlayerUi();
	}

	/**
	 * The seek bar is looked up again each time because onStop nulls it. When the service plays
	 * this playlist the bar gets the service duration as its maximum, so progress values and
	 * seekTo share the service's units; otherwise the controls reset to the no-track state.
	 */
	private void refreshPlayerUi() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());
					// The title is replaced only when nothing or the no_track placeholder is
					// shown, so an error message or stream text already on screen is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					
					// Starts the once-a-second progress loop while playing.
					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				// Only drags by the user seek, and only while the service plays this playlist; the
				// time label follows the drag in either case.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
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
				
				updatePlayButtons(audioService.isPlaying());
			}
			else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * statusText mirrors the shown title and is saved in the instance state; the view is found
	 * lazily because playTrack and onStop null the cached reference.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The pause button is shown only while playing this playlist, the play button otherwise; when
	 * both buttons exist one is visible and the other gone.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean show_stop = false;
		if (isPlaying && isPlayingThisPlaylist()) {
			show_stop = true;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show_stop) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show_stop) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * The label is made visible on stop because the timer may have stopped on the invisible phase;
	 * nothing happens before the label has been found.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Moves the playlist selection first so the adapter, the list and the service agree on the
	 * index, and returns without sending anything when the adapter has no item at that position,
	 * as before the list is built. The play intent carries the index; the title view is dropped so
	 * the next setTrackTitle finds it again.
	 */
	private void playTrack(int position) {
		// Start playback given an index in the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = audioListAdapter != null ? (AudioItem)audioListAdapter.getItem(position) : null;
		if (item == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", position);
			startService(intent);
			// Invalidate track title
			this.trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind it, and
			// onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerUi();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Unbind the audio service and unregister the receivers
	 */
	@Override
	public void onStop() {
		super.onStop();
		// A managed playlist is saved on stop unless the manager service is still saving or
		// expanding it.
		if (playlistIsExpandable) {
			if (!Audio529369_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Cancelling with interruption lets the sync loop stop at its next isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// unbindService is called while bound or while a bind is still pending; a pending bind
		// must be unbound too, or the connection leaks.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// The cached views are dropped so refreshPlayerUi and setTrackTitle look them up again on
		// the next start.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Cancels any metadata lookup, stops the blink timer and drops the service reference before
	 * the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * For a managed playlist, the manager's stored status decides: EXPANDED re-expands, SAVED
	 * reloads the saved file accepting copies up to 86400000 ms (24 hours) old, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio529369_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being retained across a configuration change; onPause clears
		// the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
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
	 * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED drives the
	 * controls: Preparing shows the pause button and a zeroed time, Stopped resets the bar and
	 * clears the title unless it reads no_track, Playing runs a full refresh that restarts the
	 * progress loop, and Paused shows the play button and starts blinking. Every state change
	 * redraws the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver { 
		@Override 
		public void onReceive(Context context, Intent intent) { 
			// Process broadcasts from the audio service
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev546104.app969775.broadcast.STATE_CHANGED".equals(action)) {
				String playState = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a missing or unknown state name, so the service must
				// send one of PlaybackState's names.
				switch (AudioService.PlaybackState.valueOf(playState)) {

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlayerUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
					
				case Paused:
					updatePlayButtons(false);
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
					// A broadcast without a seek position moves the bar to 0.
					int position = intent.getIntExtra("com.mivorio.dev546104.app969775.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev546104.app969775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; while the service is stopped, other
				// text is blanked unless the title already reads no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null 
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev546104.app969775.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev546104.app969775.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without one changes nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Receives the playlist manager's results. LOADED and EXPANDED both replace the playlist with
	 * the manager's shared one, carrying over the current repeat and shuffle modes, hand it to the
	 * service and redraw; LOADED also saves it and restores the paused look, and NOT_LOADED
	 * triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public static final String PLAYLIST_LOADED  = "com.mivorio.dev546104.app969775.Audio529369.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
		public static final String PLAYLIST_NOT_LOADED  = "com.mivorio.dev546104.app969775.Audio529369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
		public static final String PLAYLIST_EXPANDED = "com.mivorio.dev546104.app969775.Audio529369.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
		public static final String ERROR = "com.mivorio.dev546104.app969775.Audio529369.PlaylistManager.broadcast.ERROR";

		public static final String PLAYLIST_SAVED  = "com.mivorio.dev546104.app969775.Audio529369.PlaylistManager.broadcast.PLAYLIST_SAVED"; 

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
    		if (PlaylistManagerReceiver.PLAYLIST_LOADED.equals(action)) {
    			// Computed before the playlist field is replaced: true when the service has no
    			// playlist or holds the one being replaced, so only then is the new list pushed to
    			// the service as well.
    			boolean sameAudioList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)); 
    			Playlist.RepeatMode repeatMode = currentRepeatMode();
    			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newList = Audio529369_PlaylistManager.getSharedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (sameAudioList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlayerUi();
					// If we were in the process of restoring the paused state to the ui, go ahead and animate the pause button
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
    		}
    		else if (PlaylistManagerReceiver.PLAYLIST_NOT_LOADED.equals(action)) {
    			// No usable saved copy exists, so the playlist is rebuilt; the expansion result
    			// comes back as PLAYLIST_EXPANDED.
    			expandPlaylist();
    		}
    		else if (PlaylistManagerReceiver.PLAYLIST_EXPANDED.equals(action)) {
    			// Same replacement as LOADED, but no save here because the expand request already
    			// asks the manager to save after expanding; the spinner is hidden even when no
    			// playlist was shared.
    			boolean sameAudioList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)); 
    			Playlist.RepeatMode repeatMode = currentRepeatMode();
    			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newList = Audio529369_PlaylistManager.getSharedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (sameAudioList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
    		}
    		else if (PlaylistManagerReceiver.PLAYLIST_SAVED.equals(action)) {
    		}
    		else if (PlaylistManagerReceiver.ERROR.equals(action)) {
    			// The status extra is a PlaylistStatus name, and only ERROR_EXPANDING acts, by
    			// hiding the spinner; an unknown name makes valueOf throw.
    			String status = intent.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS");
    			if (status != null) {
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

	// Hand the new playlist to the audio service, keeping the service's current track selected
	private void adoptServicePlaylist(Playlist newList) {
		// When the service already holds a list that does not match the screen's playlist and is
		// not the same playlist as the new one, nothing is handed over. Otherwise the service's
		// track is carried into the new list: its old index is kept if that item is still the
		// service's current item, else the current item is searched in the new list by item and
		// then by uri. For example, old index 3 but current item found at 5 in the new list sets
		// index 5.
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.checkConsistency();
				if (!oldList.matches(playlist)) {
					if (!oldList.isSamePlaylist(newList)) {
						return;
					}
					int track = oldList.getCurrentIndex();
					if (track == -1 || !AudioItem.areSame(oldList.getItem(track), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							track = newList.indexOf(item);
							if (track == -1) {
								track = newList.indexOf(item.uri);
							}
						}
						else {
							track = -1;
						}
					}
					if (newList.isValidIndex(track)) {
						newList.setCurrentIndex(track);
					}
				}
				// The new list also takes the service's playback state, and the retry count is
				// reset when it is handed over.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}
	
	/**
	 * Each command gets its own menu group id and the item id carries the playlist position, which
	 * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share. The ringtone entry appears only on devices with telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);

		// Create the context menu with a separate menu group for each menu command

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && isCallCapable()) {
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
	
	/**
	 * A missing TelephonyManager counts as capable; PHONE_TYPE_NONE, as on a Wi-Fi-only tablet,
	 * does not.
	 */
	private boolean isCallCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)Audio529369.this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The item id is the playlist position and the group id the command; INVALID_POSITION goes to
	 * the superclass. Sound groups 1 to 3 go to the storage permission step when system settings
	 * are writable and through the write-settings screen first otherwise. Every handled group
	 * returns true even when its checks made it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Check for a valid item ID first
		int itemId = item.getItemId();
		if (itemId == AdapterView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
			if (!this.ringtoneEnabled) {
				break;
			}
			if (canWriteSettings()) {
				requestStoragePermission(1, itemId);
			}
			else {
				requestWriteSettingsPermission(1, itemId);
			}
			break;
		case 2:
			if (!this.notificationEnabled) {
				break;
			}
			if (canWriteSettings()) {
				requestStoragePermission(2, itemId);
			}
			else {
				requestWriteSettingsPermission(2, itemId);
			}
			break;
		case 3:
			if (!this.alarmEnabled) {
				break;
			}
			if (canWriteSettings()) {
				requestStoragePermission(3, itemId);
			}
			else {
				requestWriteSettingsPermission(3, itemId);
			}
			break;
		case 4:
			if (!this.shareEnabled) {
				break;
			}
			Intent shareIntent = null;
			if (this.playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					String shareText = describeTrack(audioItem);
					if (shareText.length() == 0) {
						shareText = this.getString(R.string.listening_to, AppInfo.getName(this, this.accentColor));
					}

					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
			if (shareIntent != null) {
				this.startActivity(shareIntent);
			}
			
			break;

		// Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog starts the
		// metadata lookup.
		case 6:
			if (this.playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					this.showDialog(3);
				}
			}
			
			break;
			
		case 11:
			if (playlist == null) {
				break;
			}
			AudioItem playlistItem = playlist.getItem(itemId);
			// Live streams and items that are not cacheable are skipped, since there is nothing to
			// download.
			if (playlistItem == null || !playlistItem.isCacheable() || playlistItem.type.isLive()) {
				break;
			}
			// A fresh request code keeps this PendingIntent separate from earlier ones, because
			// PendingIntent matching ignores extras and would otherwise reuse an existing one.
			int requestId = IdGenerator.next();
			String trackTitle = playlistItem.title;
			// Translate the service command to an intent that can be used to control a service
			Intent intent = new Intent("com.mivorio.dev546104.app969775.audio.action.PLAY", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app969775.extra.TRACK_INDEX", itemId);
			intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYER_TYPE", 0);
			if (this.playlist != null) {
				intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID", this.playlist.id);
			}
			intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_MANAGER_PREFIX", Audio529369_PlaylistManager.getActionPrefix());

			if (trackTitle != null && !trackTitle.isEmpty()) {
				intent.putExtra("com.mivorio.dev546104.app969775.extra.TITLE", trackTitle);
			}
			// The playback intent also carries a pending intent that asks the playlist manager to
			// load this screen's playlist file.
			Intent playlistLoadIntent = Audio529369_PlaylistManager.createLoadIntent(this, "Audio529369_playlist.json");
			intent.putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
			
			// Specify a service to handle the playback request after caching is complete
			PendingIntent audioIntent = PendingIntent.getService(this, requestId, intent, 0); 
			if (audioIntent != null) {
				// The download goes through the bound cache service when there is one, or else
				// through a DOWNLOAD intent that carries the autoplay pending intent.
				if (audioCacheService != null) {
					audioCacheService.requestDownload(playlistItem.uri, false, true, audioIntent);
				}
				else {
					intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", playlistItem.uri);
					intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT", audioIntent);
					startService(intent);
				}
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
			}
			else {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			}
			break;
			
		case 12:
			if (playlist == null) {
				break;
			}
			playlistItem = playlist.getItem(itemId);
			if (playlistItem == null || !playlistItem.isCacheable() || playlistItem.type.isLive()) {
				break;
			}
			// Group 12 downloads without playing, through the bound service or a DOWNLOAD intent
			// with AUTOPLAY false.
			if (audioCacheService != null) {
				audioCacheService.download(playlistItem.uri);
			}
			else {
				intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", playlistItem.uri);
				intent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
			
		case 13:
			// Cancelling a download needs the bound cache service; without it nothing happens.
			if (playlist == null || audioCacheService == null) {
				break;
			}
			playlistItem = playlist.getItem(itemId);
			if (playlistItem == null) {
				break;
			}
			audioCacheService.cancelDownload(playlistItem.uri);
			break;
			
		case 14:
		case 15:
			this.playTrack(itemId);
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
			break;
			
		case 16:
			// Pause and stop act only on the current track of the playlist the service is playing.
			if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId)) {
				break;
			}
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
			break;
			
		case 17:
			if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId)) {
				break;
			}
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
			break;
			
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the playing track, restarting seeks to 0 and resets its stored progress; for
				// any other track only the stored progress is reset, and that needs the cache
				// service. Rows are redrawn when anything changed.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null){
					audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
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
			if (this.playlist == null) {
				break;
			}
			playlistItem = playlist.getItem(itemId);
			if (playlistItem == null) {
				break;
			}
			// Deletion goes through the bound cache service or a DELETE intent.
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(playlistItem.uri);
			}
			else {
				intent = new Intent("com.mivorio.dev546104.app969775.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", playlistItem.uri);
				startService(intent);
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds "title (artist, album, year)" with only the present parts, adds the link, then wraps
	 * it in listening_to. For example, title "T", artist "A", no album and year "Y" gives "T (A,
	 * Y)"; an item with no title but a uri gives just the uri; an empty result is left unwrapped
	 * so callers can fall back.
	 */
	private String describeTrack(AudioItem audioItem) {
		String trackText = "";
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			trackText = audioItem.title;
			boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
			boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
			boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				trackText += " (";
				if (hasArtist) {
					trackText += audioItem.artist;
					if (hasAlbum) {
						trackText += ", " + audioItem.album;
					}
					if (hasYear) {
						trackText += ", " + audioItem.year;
					}
				}
				else if (hasAlbum) {
					trackText += audioItem.album;
					if (hasYear) {
						trackText += ", " + audioItem.year;
					}
				}
				else if (hasYear) {
					trackText += audioItem.year;
				}
				trackText += ")";
			}
			if (audioItem.hasLink()) {
				if (trackText.length() > 0) {
					trackText += " ";
				}
				trackText += audioItem.uri;
			}
		}
		else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
			trackText = audioItem.uri;
		}
		// The result is wrapped in the listening_to string only when trackText is not empty.
		if (trackText.length() > 0) {
			trackText = this.getString(R.string.listening_to, trackText);
		}
		return trackText;
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and for the ringtone type a telephony device; each failure shows a toast. On success the
	 * item, playlist folder and type go to SetRingtoneService, which reports back by local
	 * broadcast.
	 */
	private void setRingtoneOfType(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null) {
				if (item.type.isLive()) {
					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!isCallCapable() && type == RingtoneManager.TYPE_RINGTONE) {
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
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value;
	 * callers pass only those three.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = R.string.ringtone;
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
			throw new java.lang.IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return this.getString(resId);
	}

    /**
     * An empty grantResults array, as when the request is interrupted, counts as denied. The
     * pending request is cleared for every code, including ones passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    	switch (requestCode) {
    	case 1:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
    		}
    		break;
    		
    	case 2:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
    		}
    		break;
    		
    	case 3:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
    		}
    		break;
    		
    	default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    	pendingPermissionRequest = -1;
    	pendingRingtoneType = -1;
    }

	/**
	 * Code 50 is the return from the write-settings screen: if writing is now allowed and a
	 * request is pending, it goes on to the storage permission step with the stored code and
	 * position; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingRingtoneType);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The cache service maps the stored file name to a full path, which is then checked on disk;
	 * without the service or a name the answer is false.
	 */
	private boolean isCachedFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * Sets up the controls and list, restores the saved state, then obtains the playlist. If the
	 * manager is idle, an expandable playlist is loaded (its result comes back as a broadcast) and
	 * any other is built from resource arrays at once; if the manager is busy, its pending result
	 * will arrive through the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here because onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio529369_activity_title);

		ViewStub musicContorls = (ViewStub)findViewById(R.id.music_controls);
		if (musicContorls != null) {
			musicContorls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own id, which onToolbarSwatchReady uses to
			// find the controls.
			musicContorls.setInflatedId(View.NO_ID);
			if (musicContorls.inflate() == null) {
				musicContorls.setVisibility(View.GONE);
			}
		}
		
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setOnClickListener(this);
		}
		ImageButton repeatIcon = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}

		boolean needRestorePlaybackStatus = false;
		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
	    // use this setting to improve performance if you know that changes
	    // in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

	    // use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
	    }

	    if (savedInstanceState != null) {
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
		    if (pendingTrackInfoItem != null) {
		    	needRestorePlaybackStatus = true;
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
	    	startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    
		Intent launchIntent = this.getIntent();
		// Launch extras are read only on a fresh start, so recreating the activity does not replay
		// the auto-play request.
		if (launchIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
	    autoPlayFirst = false;
		if (!Audio529369_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = (Playlist.isExpandable(this, R.array.Audio529369_track_types, R.array.Audio529369_track_files));
			if (playlistIsExpandable) {
				refreshActionNeeded = true;
				// A track-info dialog or lookup in progress passes 0 instead of the one-day age
				// limit.
				long maxAge = showingTrackInfo || needRestorePlaybackStatus ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else {
				// Non-expandable playlists are built directly from the four resource arrays using
				// the current shuffle and repeat modes, and the list is shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio529369/playlist_969775_546104_529369";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio529369_track_files, R.array.Audio529369_track_titles, R.array.Audio529369_track_descriptions, R.array.Audio529369_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = currentRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh start the flags are worked out here; after recreation they were
				// restored from the saved state.
				refreshActionNeeded = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio529369_track_types, R.array.Audio529369_track_files);
			}
			if (Audio529369_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarColor(-1);
	}
	
	/**
	 * -1 means take the text colour from the toolbar theme; any other value is used as is.
	 * indicatorColor starts equal to textColor and becomes the theme's secondary text colour when
	 * a toolbar theme exists; both are then applied to the controls.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, theme));
				this.textColor = color;
			}
		}
		else {
			this.textColor = color;
		}
		this.indicatorColor = this.textColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, theme), this.textColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.textColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.textColor);
		}
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totTime = (TextView)findViewById(R.id.time_total);
		if (totTime != null) {
			totTime.setTextColor(this.textColor);
		}
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo when closed. Dialog 3 is the lookup
	 * progress; cancelling it cancels the task and removes the dialog, so the next showDialog(3)
	 * builds a fresh one and runs onPrepareDialog again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
			
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = pd;
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For dialog 2, each of the artist, album, year, status and description sections shows its
	 * heading, line and text only when its value is non-empty. For dialog 3, the metadata lookup
	 * for pendingTrackInfoItem is started here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (trackInfoTextView != null) {
				trackInfoTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			
			View headerView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
				if (headerView != null) { 
					headerView.setVisibility(View.GONE); 
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setVisibility(View.GONE);
				}
			}
			else {
				if (headerView != null) { 
					headerView.setVisibility(View.VISIBLE); 
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setText(trackInfoArtist);
					trackInfoTextView.setVisibility(View.VISIBLE);
				}
			}
			
			headerView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
				if (headerView != null) { 
					headerView.setVisibility(View.GONE); 
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setVisibility(View.GONE);
				}
			}
			else {
				if (headerView != null) { 
					headerView.setVisibility(View.VISIBLE); 
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setText(trackInfoAlbum);
					trackInfoTextView.setVisibility(View.VISIBLE);
				}
			}
			
			headerView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() <= 0) {
				if (headerView != null) { 
					headerView.setVisibility(View.GONE); 
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setVisibility(View.GONE);
				}
			}
			else {
				if (headerView != null) { 
					headerView.setVisibility(View.VISIBLE); 
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setText(trackInfoYear);
					trackInfoTextView.setVisibility(View.VISIBLE);
				}
			}
			
			headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
				if (headerView != null) { 
					headerView.setVisibility(View.GONE); 
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setVisibility(View.GONE);
				}
			}
			else {
				if (headerView != null) { 
					headerView.setVisibility(View.VISIBLE); 
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setText(trackInfoShoutcast);
					trackInfoTextView.setVisibility(View.VISIBLE);
				}
			}
			
			headerView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
				if (headerView != null) { 
					headerView.setVisibility(View.GONE); 
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setVisibility(View.GONE);
				}
			}
			else {
				if (headerView != null) { 
					headerView.setVisibility(View.VISIBLE); 
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setText(trackInfoDescription);
					trackInfoTextView.setVisibility(View.VISIBLE);
					
					final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						// The scroll is restored after layout, by posting, because scrolling
						// before the text is laid out would have no effect.
						scroll.post(new Runnable() { 
							@Override
							public void run() { 
								scroll.scrollTo(0, trackInfoScrollY); 
							} 
						});
					}
				}
			}
			break;
			
		case 3:
			final AudioItem item = this.pendingTrackInfoItem;
			// Without an item there is nothing to look up, so a runnable built from this activity
			// is posted instead.
			if (item == null) {
				if (handler != null) {
					handler.post(new Audio529369$19(this));
				}
			}
			else if (!item.type.isLive()) {
				pendingTrackInfoItem = item;
				TrackInfoCallback listener = new Audio529369$17(this, item);
				// Asset files are opened inside the playlist folder when one is set: folder
				// "music" and uri "a.mp3" open "music/a.mp3".
				if (item.isAsset()) {
					AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
					trackInfoTask = metadataTask;
					try {
						String fileName = item.uri;
						String assetFolder = playlist != null ? playlist.folder : null;
						if (assetFolder != null && !"".equals(assetFolder)) {
							fileName = assetFolder + "/" + fileName;
						}
						AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
						metadataTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio529369$18(this, item));
						}
						return;
					}
				}
				else {
					StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
					trackInfoTask = streamMetadataTask;
					streamMetadataTask.execute(new String[]{item.uri});
				}
			}
			else {
				// A live stream whose uri equals lastBadHtml is shown with empty metadata and no
				// lookup; other live streams are queried with StreamMetadataTask2.
				if (!isNewBadHtml(item.uri)) {
					showTrackInfo(item, TrackMetadata.empty());
				}
				else {
					pendingTrackInfoItem = item;
					StreamMetadataTask2 shoutcastMetadataTask = new StreamMetadataTask2(new Audio529369$16(this, item));
					trackInfoTask = shoutcastMetadataTask;
					shoutcastMetadataTask.execute(new String[]{item.uri});
				}
			}
			break;
		}
	}

	/**
	 * Clears the lookup state at once, then on the handler's thread removes progress dialog 3 and
	 * fills the dialog 2 fields. Metadata other than TrackMetadata.empty(), compared by identity,
	 * adds the song title after a blank line and five status lines; otherwise only the item title
	 * is used. Artist, album and year are blanked, the scroll resets and dialog 2 opens.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String separator = System.getProperty("line.separator");
					String metadataStatus = "";
					String curString;
					if (metadata != null && metadata != TrackMetadata.empty()) {
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
						curString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						metadataStatus = curString + separator;
						curString = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						metadataStatus += curString + separator;
						curString = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						metadataStatus += curString + separator;
						curString = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						metadataStatus += curString + separator;
						curString = getString(R.string.metadata_bitrate, metadata.bitrate);
						metadataStatus += curString;
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = metadataStatus;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	// Ends the track info lookup: no task runs and no item is pending.
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	// The views of dialog 2 are filled in onPrepareDialog, so there is nothing to refresh here.
	void updateTrackInfoViews() {
	}

	// A new result opens dialog 2 at the top.
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Null counts as not new.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Without the menu item yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressPending = false;
		}
		else {
			startProgressPending = true;
		}
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressPending = false;
	}
	
	/**
	 * Asks the manager to load this screen's playlist file if it is no older than maxAge
	 * milliseconds; the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529369.PlaylistManager.action.LOAD", null, this, Audio529369_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529369_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * The playlist is published through the manager's shared slot before the service is started,
	 * because the save request carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529369.PlaylistManager.action.SAVE", null, this, Audio529369_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529369_playlist.json");
		Audio529369_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Publishes an empty playlist with the current modes as the shared seed, then asks the manager
	 * to fill it from the four resource arrays and save it to the playlist file; the application
	 * context keeps the request independent of this activity.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app969775.Audio529369.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio529369_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio529369/playlist_969775_546104_529369";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio529369_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529369_track_files);
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529369_track_titles);
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529369_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529369_track_types);
		
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME", "Audio529369_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on the first call and otherwise swaps in the playlist, then restores the
	 * scroll position. A pending auto-play runs only when the service is stopped, or paused on a
	 * different playlist (the && binds before ||); autoPlayTrack is reset whether or not it
	 * played.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529369); 
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter audioListAdapter = (PlaylistAdapter)adapter;
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}
		this.restoreListPosition();
		if (playlist == null || this.audioService == null) {
			return;
		}
		if (this.autoPlayTrack >= 0) {
			boolean sameAudioList = playlist.isSamePlaylist(audioService.getPlaylist()); 
			if (audioService.isStopped() || audioService.isPaused() && !sameAudioList) {
				this.playTrack(this.autoPlayTrack);
			}
			this.autoPlayTrack = -1;
		}
		else if (this.autoPlayFirst) {
			boolean sameAudioList = playlist.isSamePlaylist(audioService.getPlaylist()); 
			if (audioService.isStopped() || audioService.isPaused() && !sameAudioList) {
				this.playTrack(0);
			}
		}
		else {
			return;
		}
		this.autoPlayFirst = false;
	}

	/**
	 * Preference file shared by the repeat and shuffle settings.
	 */
	private SharedPreferences getAudioPrefs() {
		return this.getSharedPreferences("com.mivorio.dev546104.app969775.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, defaulting to OFF when nothing is stored; the playlist, then the
	 * service, are consulted only when no preferences object is returned.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode mode = this.savedRepeatMode();
		if (mode != null) {
			return mode;
		}
		if (playlist != null) {
			mode = playlist.repeatMode;
		}
		else if (audioService != null) {
			mode = audioService.getRepeatMode();
		}
		else {
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * The stored preference wins, defaulting to SEQUENTIAL when nothing is stored; the playlist,
	 * then the service, are consulted only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = this.savedShuffleMode();
		if (mode != null) {
			return mode;
		}
		if (playlist != null) {
			mode = playlist.shuffleMode;
		}
		else if (audioService != null) {
			mode = this.audioService.getShuffleMode();
		}
		else {
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Enum.valueOf throws if the stored name is not a RepeatMode name.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = this.getAudioPrefs();
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = this.getAudioPrefs();
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Writes the keys that onCreate reads back; the dialog's scroll position is captured only
	 * while track info is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Recording the top row here lets restoreListPosition return to it when the list is shown
		// again.
		this.saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Reads the row saved by saveListPosition from this activity's private preferences, 0 when
	 * none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when there is none (an empty list, or no row fully
	 * visible), together with the playlist's player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Checks the submenu entries that match the current shuffle and repeat modes; repeat falls
	 * back to the off entry for unlisted modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = this.currentShuffleMode();
				int selectedId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(selectedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = this.currentRepeatMode();
				int selectedId = R.id.repeat_mode_off;
				switch (mode) {
				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				item = submenu.findItem(selectedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio529369_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * -1 means no swatch colour, so the controls' background is kept; the foreground goes to
	 * applyToolbarColor, which treats -1 as "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.swatchColor);
			}
		}
		this.applyToolbarColor(foregroundColor);
	}

	// Brings the cached state of the playlist's items in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from the background thread. With the audio service, each cached item's lock follows
		 * whether its file exists while caching is enabled, queued items download when
		 * auto-download is on, stale PLAYING or STREAMING marks become STOPPED, and the current
		 * item takes STREAMING, PLAYING or PAUSED from the player. Without it only the lock
		 * bookkeeping runs. The loop checks isCancelled on every pass.
		 */
		Audio529369 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isQueueEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.locked) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setLocked(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setLocked(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState playerStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playerStatus = CacheItem.CacheState.STREAMING;
									}
									else {
										playerStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// A stopped player leaves the current item's cache state as it
									// is.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playerStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, playerStatus);
								changed = true;
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.locked) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setLocked(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setLocked(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The rows are redrawn only when something changed and the task was not cancelled.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
