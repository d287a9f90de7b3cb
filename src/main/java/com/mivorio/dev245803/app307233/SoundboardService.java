/*
 * Specializes AudioService for soundboard playback. It supplies fixed notification ids and action
 * strings, and onStartCommand maps each incoming action to a playback call on the base class.
 * Replaying while a sound is already playing first seeks back to the start. Audio focus is
 * requested only when not already held, and once the player is prepared the service marks it
 * playing, posts a notification and notifies listeners. Notification text and the playback event
 * hooks do nothing here.
 */
package com.mivorio.dev245803.app307233;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getPlayingNotificationId() {
        // The playing and paused notifications use different ids, 1 and 2.
        return 1;
    }

    @Override
    final int getPausedNotificationId() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        // Each action string returned here must match the literal compared in onStartCommand, or
        // that command is ignored.
        return "com.mivorio.dev245803.app307233.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev245803.app307233.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev245803.app307233.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev245803.app307233.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev245803.app307233.soundboard.action.REWIND";
    }
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or an unrecognized action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app307233.soundboard.action.PLAY".equals(action)) {
                playIntent(intent);
            } else if ("com.mivorio.dev245803.app307233.soundboard.action.PAUSE".equals(action)) {
                this.pausePlayback(true);
            } else if ("com.mivorio.dev245803.app307233.soundboard.action.SKIP".equals(action)) {
                this.skipPlayback();
            } else if ("com.mivorio.dev245803.app307233.soundboard.action.STOP".equals(action)) {
                this.stopPlayback();
            } else if ("com.mivorio.dev245803.app307233.soundboard.action.REWIND".equals(action)) {
                this.rewindPlayback();
            } else if ("com.mivorio.dev245803.app307233.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev245803.app307233.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev245803.app307233.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A new binder wrapping this service is created on every bind.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    protected final void showNotificationText(final String notificationMessage) {
    }

    @Override
    protected final void showNotificationTextTimed(final String message, final long interval) {
    }

    @Override
    final void playIntent(final Intent intent) {
        // If a sound is already playing and the player can seek, it is rewound to 0 before the
        // base class handles the new intent, so tapping again restarts from the beginning.
        if (this.playerState == PlayerState.Playing &&
                this.playerCommands != null &&
                this.playerCommands.supports(PlayerCommands.PlayerCommand.SEEK_TO)) {
            this.playerCommands.seekTo(0);
        }

        super.playIntent(intent);
    }

    @Override
    final void ensureAudioFocus() {
        // A request is made only when focus is not yet held and a helper exists; if requestFocus
        // returns false, the state stays unfocused and the next call tries again.
        if (this.audioFocus != AudioService.AudioFocus.Focused && this.focusHelper != null) {
            if (this.focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                this.audioFocus = AudioService.AudioFocus.Focused;
            }
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        //Set playerState
        // AudioService.setPlayerState(Playing) is what starts the prepared player (after asking
        // for audio focus), so the sound plays though nothing here calls mp.start().
        this.setPlayerState(PlayerState.Playing);

        //Show a notification
        this.updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");

        // Listeners are notified only after the state and notification are updated.
        this.notifyPrepared();
    }

    /**
     * The stopped, paused, skipped and rewound hooks are left empty.
     */
    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackSkipped() {
    }

    @Override
    protected final void onPlaybackRewound() {
    }
}
