/*
 * Supplies the soundboard's settings to AudioService: its action strings, audio focus handling,
 * notification ids and intent dispatch. onStartCommand maps each action string to a playback
 * method. The noisy-audio receiver reuses that path by calling onStartCommand directly with a
 * pause intent. Audio focus goes through focusHelper, and the shared focusState field keeps
 * requests and releases from repeating. On API 26 and later, one cached AudioFocusRequest serves
 * both the request and the release. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.mivorio.dev546104.app969775;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest focusRequest = null;

    // Pauses playback when the audio output is about to become noisy
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only the becoming-noisy broadcast is acted on, for example when headphones are
            // unplugged.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.mivorio.dev546104.app969775.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev546104.app969775.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Calls onStartCommand in-process instead of starting the service, so the pause
                // runs at once on this instance.
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev546104.app969775.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev546104.app969775.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.mivorio.dev546104.app969775.soundboard.action.STOP";
    }
    @Override
    public final String getNextAction() { return "com.mivorio.dev546104.app969775.soundboard.action.SKIP"; }
    @Override
    public final String getPrevAction() { return "com.mivorio.dev546104.app969775.soundboard.action.REWIND"; }

    @Override
    final AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            // Built once and cached, so the release passes the same object that was used to gain
            // focus. Accepting delayed focus requires a listener, which focusHelper provides, and
            // pausing when ducked hands ducking events to that listener.
            focusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return focusRequest;
    }
    @Override
    final void onFocusLost() {
        // AudioFocusRequest needs API 26, so older devices use the stream-based calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState becomes IDLE only if the release succeeds; if it fails, the state stays
            // FOCUSED.
            if (focusState == FocusState.FOCUSED
                    && focusHelper != null
                    && focusHelper.abandonFocus(getFocusRequest())) {
                focusState = FocusState.IDLE;
            }
        }
        else if (focusState == FocusState.FOCUSED
                && focusHelper != null && focusHelper.abandonFocus()){
            focusState = FocusState.IDLE;
        }
    }
    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skips the request while already FOCUSED, so repeated play commands do not ask for
            // focus again.
            if (focusState != FocusState.FOCUSED
                    && focusHelper != null
                    && focusHelper.requestFocus(getFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        }
        else if (focusState != FocusState.FOCUSED
                && focusHelper != null
                && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.FOCUSED;
        }
    }

    @Override
    protected final void onSourceChanged(String value) {

    }
    @Override
    protected final void onDurationChanged(String duration, long value) {

    }
    @Override
    protected final void onPlayStarted() {

    }
    @Override
    protected final void onPlayPaused() {
    }

    @Override
    protected final void onPlayStopped() {
    }

    @Override
    final int getNotificationId() {
        // Differs from the idle id below, so the playing and idle notifications have separate
        // slots.
        return 1;
    }

    @Override
    final int getIdleNotificationId() {
        return 2;
    }

    @Override
    protected final void onPlayCompleted() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context, so onDestroy must unregister on that same
            // context; any exception is swallowed so service creation carries on.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception ex) {
            // Nothing to do
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregistering a receiver that was never registered throws, and this catch keeps
            // destroy from failing.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch (Exception ex) {
            // Nothing to do
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // The notification shows the now-playing text followed by the localized playing label in
        // parentheses.
        updateNotificationText(getNowPlayingText() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }


    @Override
    final void play(Intent intent) {
        // Restart the current sound from the beginning if it is already playing
        if ((playbackState == PlaybackState.Playing) && (adManager != null) && adManager.supports(PlaybackController.Capability.SEEK_TO)) {
            adManager.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognized action does nothing and returns the same result.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app969775.soundboard.action.PLAY".equals(action)) {
                this.play(intent);
            }
            else if ("com.mivorio.dev546104.app969775.soundboard.action.PAUSE".equals(action)) {
                this.pause(true);
            }
            else if ("com.mivorio.dev546104.app969775.soundboard.action.SKIP".equals(action)) {
                this.skip();
            }
            else if ("com.mivorio.dev546104.app969775.soundboard.action.STOP".equals(action)) {
                this.stop();
            }
            else if ("com.mivorio.dev546104.app969775.soundboard.action.REWIND".equals(action)) {
                this.rewind();
            }
            else if ("com.mivorio.dev546104.app969775.soundboard.action.URL".equals(action)) {
                this.playUrl(intent);
            }
            else if ("com.mivorio.dev546104.app969775.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            }
            else if ("com.mivorio.dev546104.app969775.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new intents are pending.
        return START_NOT_STICKY;
    }
}
