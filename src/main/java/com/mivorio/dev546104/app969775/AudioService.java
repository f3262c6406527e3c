/*
 * Keeps one MediaPlayer at a time for the current track. openSource rebuilds it for every start or
 * retry, and it is released on stop, on failure and on destroy. Commands arrive as start-command
 * actions or as direct calls from bound screens. play either starts a track through startTrack or
 * waits until a worker thread hands the named list over through the static instance. Every state
 * change goes through setPlaybackState, which broadcasts it, runs the matching subclass hook and
 * updates the notification, so foreground status follows the state. Playback errors get a bounded
 * number of delayed retries before failure is reported.
 */
package com.mivorio.dev546104.app969775;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service every screen binds to. It plays the items of a Playlist with MediaPlayer
 * (an asset through its file descriptor, a URL directly), steps through the list under its
 * shuffle and repeat modes, and reports to the screens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * Preparing covers both an async prepare and the wait before a retry. Only Playing and Paused
     * mean the player holds a prepared track.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }
    enum FocusState { IDLE, FOCUSED }

    /**
     * Prefix of every action, broadcast and extra name below. Senders and receivers must use these
     * exact package-qualified strings.
     */
    private static final String P = "com.mivorio.dev546104.app969775.";
    private static final String CHANNEL_ID = "playback";
    /**
     * With two retries, a failing track gets at most three attempts: the first open, then two
     * more, each one second after the failure before it.
     */
    private static final int MAX_RETRIES = 2;
    private static final long RETRY_DELAY_MS = 1000L;

    // The live instance, which the managers' static hand-overs reach on the main looper.
    private static AudioService instance;

    protected PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Lets requestFocus and onFocusLost skip the platform call when the service already holds
     * focus, or already does not.
     */
    protected FocusState focusState = FocusState.IDLE;
    protected AudioFocusHelper focusHelper;
    /**
     * Set only once the player is prepared and cleared on every release, so seekTo does nothing
     * while preparing or stopped.
     */
    protected PlaybackController adManager;
    // Automatic retries used for the current start; 0 is a fresh start.
    public int retryCount = 0;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    // The loaded track: an asset path or a URL, and whether it is a live stream.
    private String source;
    private boolean sourceIsAsset = false;
    private boolean live = false;
    private String nowPlayingText = "";
    private String notificationText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    // Deferred start: the list id a PLAY intent waits for and the index to play once it arrives.
    private boolean autoPlay = false;
    private String pendingPlaylistId;
    private int pendingIndex = 0;
    private AudioAttributes audioAttributes;
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    /**
     * Reopens whatever source and sourceIsAsset hold when it runs. Every path that changes or
     * drops the source therefore removes this callback first: startTrack, playUrl, stop, onDestroy
     * and setAutoPlay(false).
     */
    private final Runnable retry = new Runnable() {
        @Override public void run() {
            openSource();
        }
    };

    /**
     * onStartCommand routes an intent with one of these action strings to play, pause, stop, skip
     * or rewind.
     */
    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }
    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }
    public String getStopAction() {
        return P + "audio.action.STOP";
    }
    public String getNextAction() {
        return P + "audio.action.SKIP";
    }
    public String getPrevAction() {
        return P + "audio.action.REWIND";
    }

    public PlaybackState getState() {
        return playbackState;
    }
    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }
    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }
    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }
    // Duration and position are valid only while a track is loaded.
    public boolean hasTrack() {
        return isPlaying() || isPaused();
    }
    public boolean isStreaming() {
        // True for every non-asset source, remote file or live URL alike, as long as a player
        // object exists, including during prepare.
        return (player != null) && !sourceIsAsset;
    }

    public Playlist getPlaylist() {
        return playlist;
    }
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }
    public AudioItem getCurrentItem() {
        return currentItem;
    }
    public String getNowPlayingText() {
        return nowPlayingText;
    }
    public int getDuration() {
        // -1 means nothing is known. The player is read only in Playing or Paused, the states
        // reached after it has been prepared.
        return hasTrack() ? player.getDuration() : -1;
    }
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * Ignored before prepare and for live streams, because adManager is then null or refuses
     * SEEK_TO. POSITION_CHANGED goes out only when a seek is actually issued.
     */
    public void seekTo(int ms) {
        if ((adManager != null) && adManager.supports(PlaybackController.Capability.SEEK_TO)) {
            adManager.seekTo(ms);
            Intent intent = new Intent(P + "broadcast.POSITION_CHANGED");
            intent.putExtra(P + "extra.SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }
    /**
     * step and the completion listener read playlist.repeatMode. A list adopted later through
     * handOver or setPlaylist keeps its own mode until this is called again.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }
    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * False cancels a deferred start or a pending retry; a retry that will not come leaves the
     * service Stopped. Current playback is left alone.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            pendingPlaylistId = null;
            // The player is null in Preparing only while onPlayerError's delayed retry is waiting.
            // A prepare already in progress has a player and is left to finish.
            if ((player == null) && (playbackState == PlaybackState.Preparing)) {
                handler.removeCallbacks(retry);
                setPlaybackState(PlaybackState.Stopped);
            }
        }
    }

    // Called on the managers' worker threads.
    static void onPlaylistLoaded(Playlist list) {
        handOver(list);
    }
    static void onPlaylistExpanded(Playlist source) {
        handOver(source);
    }

    // If the live service waits for this list's id, it adopts the list and plays the pending index.
    private static void handOver(final Playlist list) {
        // Posted to the main looper, so the pending fields and the player are touched only on the
        // thread where the service's own callbacks run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                AudioService service = instance;
                // A list whose id does not match is dropped, and so is one that arrives after the
                // start was cancelled or the service was destroyed. The service keeps its current
                // list in those cases.
                if ((service != null) && service.autoPlay && (service.pendingPlaylistId != null)
                    && service.pendingPlaylistId.equals(list.id)) {
                    service.pendingPlaylistId = null;
                    service.autoPlay = false;
                    service.playlist = list;
                    service.startTrack(service.pendingIndex);
                }
            }
        });
    }

    AudioFocusRequest getFocusRequest() {
        // Kept, because abandoning focus needs the request that gained it.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusHelper)
                .build();
        }
        return focusRequest;
    }
    /**
     * Asking while FOCUSED is skipped. A denied request leaves the state IDLE, but the callers
     * start the player anyway because they do not check the result.
     */
    void requestFocus() {
        if ((focusState != FocusState.FOCUSED) && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? focusHelper.requestFocus(getFocusRequest()) : focusHelper.requestFocus(AudioManager.STREAM_MUSIC)))
            focusState = FocusState.FOCUSED;
    }
    /**
     * Gives focus up. IDLE is set only when the platform reports the abandon as granted; otherwise
     * the service still counts itself focused.
     */
    void onFocusLost() {
        if ((focusState == FocusState.FOCUSED) && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? focusHelper.abandonFocus(getFocusRequest()) : focusHelper.abandonFocus()))
            focusState = FocusState.IDLE;
    }
    /**
     * Foreground and paused notifications use separate ids, so the paused one survives
     * stopForeground(true), which removes only the foreground notification.
     */
    int getNotificationId() {
        return 1;
    }
    int getIdleNotificationId() {
        return 2;
    }

    /**
     * Empty hooks for subclasses. onSourceChanged runs after a data source is set and
     * onDurationChanged on prepare. The play, pause and stop hooks run from setPlaybackState, and
     * onPlayCompleted runs before the next track is chosen.
     */
    protected void onSourceChanged(String source) {
    }
    protected void onDurationChanged(String source, long ms) {
    }
    protected void onPlayStarted() {
    }
    protected void onPlayPaused() {
    }
    protected void onPlayStopped() {
    }
    protected void onPlayCompleted() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        // Notification channels exist only from API 26. On earlier versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // Only one live instance is tracked. A later onCreate replaces it, and onDestroy clears it
        // only if it still points at this service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The pending retry is removed first, so a delayed openSource cannot build a new player
        // after the release below.
        handler.removeCallbacks(retry);
        releasePlayer();
        onFocusLost();
        stopForeground(true);
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(getIdleNotificationId());
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * Not registered with the player directly. The prepared listener in openSource calls it after
     * starting playback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action))
                play(intent);
            else if (getPauseAction().equals(action))
                pause(false);
            else if (getStopAction().equals(action))
                stop();
            else if (getNextAction().equals(action))
                skip();
            else if (getPrevAction().equals(action))
                rewind();
        }
        return START_NOT_STICKY;
    }

    protected AudioAttributes getAudioAttributes() {
        if (audioAttributes == null) {
            audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        }
        return audioAttributes;
    }

    /**
     * Broadcasts even when the state has not changed, which pause(false) relies on to echo
     * Stopped. PLAYER_TYPE is always 0 from this class.
     */
    protected void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Intent intent = new Intent(P + "broadcast.STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", state.name());
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
        if (state == PlaybackState.Playing)
            onPlayStarted();
        else if (state == PlaybackState.Paused)
            onPlayPaused();
        else if (state == PlaybackState.Stopped)
            onPlayStopped();
        updateNotification();
    }

    /**
     * Changes only what the next notification build shows. Nothing is reposted here, and
     * setNowPlayingText overwrites the text.
     */
    protected void updateNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Foreground while preparing or playing; otherwise a notification that stays while paused
     * and goes when stopped. Tapping it reopens the screen that owns the list.
     */
    protected void updateNotification() {
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if ((playbackState == PlaybackState.Stopped) || (playbackState == PlaybackState.Paused)) {
            stopForeground(true);
            if (playbackState == PlaybackState.Paused)
                manager.notify(getIdleNotificationId(), buildNotification());
            else
                manager.cancel(getIdleNotificationId());
            return;
        }
        // Preparing counts as active here, so the service stays in the foreground even during a
        // retry wait with no player.
        manager.cancel(getIdleNotificationId());
        startForeground(getNotificationId(), buildNotification());
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(notificationText)
            .setOnlyAlertOnce(true);
        // Without an owner class name the notification has no tap action. With request code 0 and
        // FLAG_UPDATE_CURRENT, every build updates the extras of one shared PendingIntent.
        if ((playlist != null) && (playlist.ownerClassName != null)) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * Plays TRACK_INDEX (default: the current index). The loaded track goes on, or resumes when
     * paused; so does a sound from playUrl when no index or list is named. A PLAYLIST_ID the
     * service does not hold defers the start: the index waits, the TITLE shows, and the list's
     * load intent is sent; onPlaylistLoaded then plays it.
     */
    void play(Intent intent) {
        String listId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
        // Only an id different from the held list's defers the start. The same id falls through
        // and plays from the list already held.
        if ((listId != null) && ((playlist == null) || !listId.equals(playlist.id))) {
            pendingPlaylistId = listId;
            pendingIndex = intent.getIntExtra(P + "extra.TRACK_INDEX", 0);
            autoPlay = true;
            String title = intent.getStringExtra(P + "extra.TITLE");
            if (title != null)
                setNowPlayingText(title);
            PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
            // With no load intent the start still waits. It happens only if a manager hands the
            // list over through onPlaylistLoaded or onPlaylistExpanded.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Clearing the pending id makes a later hand-over be ignored, although
                    // autoPlay stays true.
                    pendingPlaylistId = null;
                    sendError(getString(R.string.error_no_playlist));
                }
            }
            return;
        }
        // Example: a PLAY with no index while the list is at 3 gives index 3. If track 3 is the
        // loaded one and it is paused, playback simply resumes.
        int index = intent.getIntExtra(P + "extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        // True only when the loaded sound came from playUrl (currentItem null) and the intent
        // names neither a list nor an index. Whatever is loaded then keeps going.
        boolean urlSound = (currentItem == null) && (listId == null) && !intent.hasExtra(P + "extra.TRACK_INDEX");
        // A matching index alone is not enough: the item at that index must still match the loaded
        // one, because the list may have been replaced.
        if (hasTrack() && (urlSound || ((currentItem != null) && (playlist != null) && (index == playlist.getCurrentIndex())
            && AudioItem.areSame(currentItem, playlist.getItem(index))))) {
            if (isPaused())
                resume();
            return;
        }
        startTrack(index);
    }

    void pause(boolean ignoreIfStopped) {
        // Preparing is left alone, so a pause during prepare does not keep the track from starting
        // once it is ready.
        if (isPlaying()) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
        }
        else if (isStopped() && !ignoreIfStopped) {
            // Answered with the state, so the screen's buttons show it.
            setPlaybackState(PlaybackState.Stopped);
        }
    }

    void stop() {
        handler.removeCallbacks(retry);
        releasePlayer();
        onFocusLost();
        // The state is broadcast before the text is cleared, so receivers see Stopped before they
        // see the empty now-playing text.
        setPlaybackState(PlaybackState.Stopped);
        setNowPlayingText("");
    }

    void skip() {
        // step's result is dropped. At a list end with nothing to play, no new track starts and
        // the loaded one is left as it was.
        step(true);
    }

    void rewind() {
        step(false);
    }

    // The URL comes from the intent's data, else from FROM_URI.
    void playUrl(Intent intent) {
        String url = (intent.getData() != null) ? intent.getData().toString() : intent.getStringExtra(P + "extra.FROM_URI");
        handler.removeCallbacks(retry);
        // Clearing currentItem puts the sound outside any list. On completion the service then
        // stops instead of stepping, and play treats the sound as a URL sound.
        currentItem = null;
        source = url;
        sourceIsAsset = false;
        live = false;
        setNowPlayingText(url);
        openSource();
    }

    void pauseIfPlaying() {
        if (isPlaying())
            pause(true);
    }

    void playIfPaused(Intent intent) {
        // The intent then goes through play, which resumes or starts whichever track it names.
        if (isPaused())
            play(intent);
    }

    void resume() {
        // Requires a prepared player. The callers reach this only from Paused.
        requestFocus();
        player.start();
        setPlaybackState(PlaybackState.Playing);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = (text != null) ? text : "";
        // The notification text is overwritten but not reposted. The next setPlaybackState shows
        // the new text.
        notificationText = nowPlayingText;
        Intent intent = new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(P + "broadcast.ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    // One step in play order; plays there unless the list does not move on (OFF at its ends).
    private boolean step(boolean forward) {
        if (playlist == null)
            return false;
        int before = playlist.getCurrentIndex();
        if (forward)
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        else
            playlist.previous();
        int index = playlist.getCurrentIndex();
        // A one-track list under ALL_TRACKS stays at index 0 yet replays. Under any other mode an
        // unchanged index means the list did not move on.
        if (!playlist.isValidIndex(index)
            || ((index == before) && (playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS)))
            return false;
        startTrack(index);
        return true;
    }

    private void startTrack(int index) {
        handler.removeCallbacks(retry);
        // Every new track starts with a full retry budget.
        retryCount = 0;
        if ((playlist == null) || (playlist.size() == 0)) {
            sendError(getString((playlist == null) ? R.string.error_no_playlist : R.string.error_empty_playlist));
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The list moves to this index before opening, so a failed open still leaves the list
        // pointing at this track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        String folder = playlist.folder;
        sourceIsAsset = item.isAsset();
        // Example: folder "music" and uri "a.mp3" give "music/a.mp3" for an asset. Remote items
        // and streams use the uri unchanged.
        source = (sourceIsAsset && (folder != null) && !folder.isEmpty()) ? (folder + "/" + item.uri) : item.uri;
        live = item.type.isLive();
        setNowPlayingText(item.title);
        broadcastManager.sendBroadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        openSource();
    }

    private void openSource() {
        releasePlayer();
        // A fresh player is built each time, because a released MediaPlayer cannot be reused.
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                // The controller, and with it seeking, exists only from this point on.
                adManager = new PlayerController(mp, live);
                retryCount = 0;
                onDurationChanged(source, mp.getDuration());
                mp.start();
                AudioService.this.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mp) {
                onPlayCompleted();
                // ONE_TRACK replays through startTrack, which also resets the retry budget.
                // Otherwise, if stepping forward starts nothing, playback stops.
                if ((currentItem != null) && (playlist != null) && (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK))
                    startTrack(playlist.getCurrentIndex());
                else if ((currentItem == null) || !step(true))
                    stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                onPlayerError();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            if (sourceIsAsset) {
                AssetFileDescriptor fd = getAssets().openFd(source);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed as soon as setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(source);
            }
            onSourceChanged(source);
            // Preparing is broadcast and focus requested before prepareAsync, so screens and the
            // notification show the start while the data loads.
            setPlaybackState(PlaybackState.Preparing);
            requestFocus();
            player.prepareAsync();
        } catch (IOException e) {
            // A missing file will not come back: no retry.
            releasePlayer();
            setPlaybackState(PlaybackState.Stopped);
            sendError(getString(R.string.error_unable_to_play, nowPlayingText));
        }
    }

    // A failed prepare or playback is retried MAX_RETRIES times, RETRY_DELAY_MS apart.
    private void onPlayerError() {
        releasePlayer();
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            // The service stays in Preparing, and so in the foreground, during the wait. A new
            // start or setAutoPlay(false) cancels the retry.
            setPlaybackState(PlaybackState.Preparing);
            handler.postDelayed(retry, RETRY_DELAY_MS);
        } else {
            // The counter is reset so that a later manual play gets a full retry budget.
            retryCount = 0;
            setPlaybackState(PlaybackState.Stopped);
            sendError(getString(R.string.error_unable_to_play, nowPlayingText));
        }
    }

    private void releasePlayer() {
        // adManager is cleared together with the player, so no seek can reach a released player.
        adManager = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // The loaded track's controls; a live stream cannot seek.
    private static class PlayerController implements PlaybackController {
        private final MediaPlayer player;
        private final boolean live;

        PlayerController(MediaPlayer player, boolean live) {
            this.player = player;
            this.live = live;
        }

        @Override public boolean supports(Capability capability) {
            // Every capability other than SEEK_TO is reported as supported. SEEK_TO is refused
            // only for live sources.
            return (capability != Capability.SEEK_TO) || !live;
        }

        @Override public void seekTo(int positionMs) {
            player.seekTo(positionMs);
        }
    }
}
