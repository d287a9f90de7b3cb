/*
 * Drives one MediaPlayer per track. playItem releases the old player, sets the new source and
 * calls prepareAsync, and onPrepared then moves to Playing. setPlayerState is the single place
 * that starts the player, asks for focus and builds the PlayerCommands used for seeking. Commands
 * arrive as start intents, routed by action in onStartCommand, or as calls through the binder.
 * Every state change is mirrored to the playlist and broadcast. The notification goes foreground
 * while preparing or playing and becomes a plain one when paused, and subclasses change actions
 * and ids through the getters.
 */
package com.mivorio.dev245803.app307233;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service the radio screens bind and start. It plays the tracks of the playlist set
 * through its binder (streams and remote files by URL, assets from the app's assets), moves on
 * when a track ends as the playlist's modes say, shows an ongoing notification while playing or
 * paused, and broadcasts its state, track, text, position and errors to the screens.
 * SoundboardService extends it with its own actions and notification ids.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player's state. The names travel in the STATE_CHANGED broadcast, so they must not change.
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /** Whether the service holds the audio focus. */
    public enum AudioFocus {
        NoFocus, Focused
    }

    // Actions with no getter; SoundboardService handles its own under its prefix.
    static final String ACTION_URL = "com.mivorio.dev245803.app307233.audio.action.URL";
    static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev245803.app307233.audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev245803.app307233.audio.action.PLAY_IF_PAUSED";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev245803.app307233.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev245803.app307233.extra.PLAYER_TYPE";

    private static final String NOTIFICATION_CHANNEL = "playback";
    // How far skip and rewind move in the track.
    private static final int SEEK_STEP_MILLIS = 30000;
    // How long an error shows in the notification.
    private static final long ERROR_TEXT_MILLIS = 5000;

    PlayerState playerState = PlayerState.Stopped;
    PlayerCommands playerCommands; // set while a prepared player plays or is paused
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper focusHelper;

    /**
     * Created on the thread that builds the service, which is the main thread, so
     * restoreNotification runs there too.
     */
    private final Handler handler = new Handler();
    private NotificationManager notificationManager;
    private MediaPlayer mediaPlayer;
    /**
     * Set from outside through setPlaylist; until then PLAY, PREVIOUS and NEXT do nothing.
     */
    private Playlist playlist;
    private boolean autoPlay;
    private AudioItem currentItem;
    /**
     * Sent with every state broadcast so receivers can tell whose state it is; the bind and PLAY
     * intents set it, and a missing extra keeps the old value.
     */
    private int playerType;

    // Puts back the state's own notification text after a timed one.
    private final Runnable restoreNotification = new Runnable() {
        @Override
        public void run() {
            refreshNotification();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O on; before that, the builder in
            // updateNotification is made without one.
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // A focus change only records whether the focus is held, so the next play asks again
        // after a loss.
        focusHelper = new AudioFocusHelper(this, new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Any change other than a gain, including a transient loss, counts as NoFocus;
                // playback itself is not paused here.
                audioFocus = (focusChange == AudioManager.AUDIOFOCUS_GAIN) ? AudioFocus.Focused : AudioFocus.NoFocus;
            }
        });
    }

    @Override
    public void onDestroy() {
        // The pending restore is removed first, so it cannot post a notification after the service
        // is gone.
        handler.removeCallbacks(restoreNotification);
        releasePlayer();
        removeNotification();
        focusHelper.abandonFocus();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only starts the service; a null intent or an unknown action is ignored.
        if (intent != null) {
            String action = intent.getAction();
            // The getters are used instead of constants, so a subclass's own action strings are
            // the ones matched.
            if (getPlayAction().equals(action)) {
                playIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getSkipAction().equals(action)) {
                skipPlayback();
            } else if (getRewindAction().equals(action)) {
                rewindPlayback();
            } else if (getPreviousAction().equals(action)) {
                playPrevious();
            } else if (getNextAction().equals(action)) {
                playNext();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // Not sticky: if the process is killed, the service is not recreated unless more start
        // intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    int getPlayingNotificationId() {
        // Must differ from the paused id, since updateNotification cancels the paused notification
        // and then starts the foreground one under this id.
        return 3;
    }

    int getPausedNotificationId() {
        return 4;
    }

    public String getPlayAction() {
        return "com.mivorio.dev245803.app307233.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev245803.app307233.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev245803.app307233.audio.action.STOP";
    }

    /** Moves SEEK_STEP_MILLIS on in the track. */
    public String getSkipAction() {
        return "com.mivorio.dev245803.app307233.audio.action.SKIP";
    }

    /** Moves SEEK_STEP_MILLIS back in the track. */
    public String getRewindAction() {
        return "com.mivorio.dev245803.app307233.audio.action.REWIND";
    }

    /** Plays the playlist's previous track. */
    public String getPreviousAction() {
        return "com.mivorio.dev245803.app307233.audio.action.PREVIOUS";
    }

    /** Plays the playlist's next track. */
    public String getNextAction() {
        return "com.mivorio.dev245803.app307233.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist PLAY takes its tracks from; applyPlaylist takes it into use. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Takes the set playlist into use: it gets the service's player state, which it follows from
     * then on, and with autoplay on a stopped service plays its current track.
     */
    public void applyPlaylist() {
        if (playlist != null) {
            // The playlist learns the current state first, so a playlist applied while a track
            // plays reflects that state before the autoplay check.
            playlist.setPlayerState(playerState);
            // Autoplay acts only from Stopped, so applying a playlist never interrupts a track
            // that is preparing, playing or paused.
            if (autoPlay && (playerState == PlayerState.Stopped) && (playlist.getCurrentItem() != null)) {
                playItem(playlist.getCurrentItem());
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The current track starts over, when it can seek. */
    public void reset() {
        // playerCommands is null while preparing or stopped, so reset does nothing then.
        if ((playerCommands != null) && playerCommands.supports(PlayerCommands.PlayerCommand.SEEK_TO)) {
            playerCommands.seekTo(0);
            onPlaybackRewound();
        }
    }

    /** The track the player has, or last had; null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /** The now-playing text: the current track's title, or "" without a track. */
    public String getNowPlayingText() {
        return (currentItem != null) ? currentItem.getTitle() : "";
    }

    /** The position in the track in ms, or -1 when the player has none. */
    public int getPosition() {
        // Preparing and Stopped give -1 even when a player object exists.
        return ((mediaPlayer != null) && ((playerState == PlayerState.Playing) || (playerState == PlayerState.Paused)))
                ? mediaPlayer.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return playerState == PlayerState.Preparing;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** Preparing, playing or paused: the player holds a track. */
    public boolean isActive() {
        return (playerState == PlayerState.Preparing) || (playerState == PlayerState.Playing) || (playerState == PlayerState.Paused);
    }

    /** True when the track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        // With no track this is false; an item played by URL or a stream counts as streaming.
        return (currentItem != null) && !currentItem.isAsset();
    }

    /**
     * Plays the playlist's track at extra.TRACK_INDEX (else its current track, else its first).
     * When that track is already the player's, a paused one plays on and otherwise nothing changes.
     */
    void playIntent(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null) {
            return;
        }
        // The extra defaults to the playlist's current index, and -1 from either source is taken
        // as the first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (index == -1) {
            index = 0;
        }
        // Example: paused on track 2, a PLAY for track 2 resumes it, while a PLAY for track 3
        // moves the playlist to 3 and prepares a new player; a Stopped service always prepares
        // anew.
        if ((playerState != PlayerState.Stopped) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (playerState == PlayerState.Paused) {
                resumePlayback();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        if (playlist.getCurrentItem() != null) {
            playItem(playlist.getCurrentItem());
        }
    }

    /** Plays the remote file or stream the intent's data names. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // A URL plays as a FILE item with the URL as its title and no description, outside the
            // playlist, whose current index stays as it was.
            playItem(new AudioItem(url, url, null, AudioItem.SourceType.FILE));
        }
    }

    void pauseIfPlaying() {
        // false: a paused player stays paused instead of toggling.
        pausePlayback(false);
    }

    /** Plays on as PLAY would, but only when paused. */
    void playIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            // playIntent resumes when the track it picks is the paused one, and otherwise prepares
            // the picked track.
            playIntent(intent);
        }
    }

    /** Pauses while playing; when already paused, plays on if resumeIfPaused (PAUSE toggles). */
    void pausePlayback(boolean resumeIfPaused) {
        if (playerState == PlayerState.Playing) {
            mediaPlayer.pause();
            // The state is set before refreshNotification, which picks the paused icon, id and
            // text from playerState.
            setPlayerState(PlayerState.Paused);
            refreshNotification();
            onPlaybackPaused();
        } else if (resumeIfPaused && (playerState == PlayerState.Paused)) {
            resumePlayback();
        }
    }

    /** Releases the player and the focus, removes the notification, and lets the service end. */
    void stopPlayback() {
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        removeNotification();
        focusHelper.abandonFocus();
        audioFocus = AudioFocus.NoFocus;
        // Called after the release, so getPosition gives -1 and the broadcast position is 0.
        onPlaybackStopped();
        // stopSelf ends the started service, but it stays alive while a client is still bound.
        stopSelf();
    }

    void skipPlayback() {
        if ((playerCommands != null) && playerCommands.supports(PlayerCommands.PlayerCommand.SEEK_TO)) {
            // Clamped to the duration: at 4:50 of a 5:00 track, 290000 + 30000 = 320000 becomes
            // 300000.
            playerCommands.seekTo(Math.min(mediaPlayer.getCurrentPosition() + SEEK_STEP_MILLIS, mediaPlayer.getDuration()));
            onPlaybackSkipped();
        }
    }

    void rewindPlayback() {
        if ((playerCommands != null) && playerCommands.supports(PlayerCommands.PlayerCommand.SEEK_TO)) {
            // Clamped at zero: at 0:20, 20000 - 30000 = -10000 becomes 0.
            playerCommands.seekTo(Math.max(mediaPlayer.getCurrentPosition() - SEEK_STEP_MILLIS, 0));
            onPlaybackRewound();
        }
    }

    /** Asks for the audio focus before the player starts; a refusal leaves it NoFocus. */
    void ensureAudioFocus() {
        // The result replaces audioFocus outright; a refused request does not stop setPlayerState
        // from starting the player.
        audioFocus = focusHelper.requestFocus(AudioManager.STREAM_MUSIC) ? AudioFocus.Focused : AudioFocus.NoFocus;
    }

    /**
     * Records the state, which the playlist follows, and broadcasts it. Playing starts the player
     * when it is not playing, after asking for the audio focus: this is what starts a prepared
     * player, so an onPrepared that only sets Playing (SoundboardService's) plays its sound, and
     * a paused player plays on.
     */
    void setPlayerState(PlayerState state) {
        // Only a move into Playing with a player that is not playing starts it; setting Playing
        // while already playing neither restarts it nor rebuilds PlayerCommands.
        if ((state == PlayerState.Playing) && (mediaPlayer != null) && !mediaPlayer.isPlaying()) {
            ensureAudioFocus();
            mediaPlayer.start();
            // PlayerCommands is built only once the player has started, which is why it stays null
            // while preparing.
            playerCommands = new PlayerCommands(mediaPlayer);
        }
        playerState = state;
        if (playlist != null) {
            // The playlist hears every transition, including Preparing and Stopped.
            playlist.setPlayerState(state);
        }
        Intent intent = newBroadcast("com.mivorio.dev245803.app307233.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev245803.app307233.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    /**
     * Shows the ongoing notification with this text: under the playing id (the service then runs
     * in the foreground) while preparing or playing, and under the paused id otherwise.
     */
    void updateNotification(String text) {
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL) : new Notification.Builder(this);
        // Only Paused shows the pause icon; Preparing and Playing show the play icon.
        builder.setSmallIcon((playerState == PlayerState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        Notification notification = builder.getNotification();
        if ((playerState == PlayerState.Preparing) || (playerState == PlayerState.Playing)) {
            // The paused notification is cancelled before going foreground, so the two never show
            // at once.
            notificationManager.cancel(getPausedNotificationId());
            startForeground(getPlayingNotificationId(), notification);
        } else {
            // stopForeground(true) removes the playing notification; the same content is then
            // posted under the paused id, and as an ongoing notification the user cannot swipe it
            // away.
            stopForeground(true);
            notificationManager.notify(getPausedNotificationId(), notification);
        }
    }

    /** Tells the screens that the prepared track is now the player's. */
    void notifyPrepared() {
        sendBroadcast(newBroadcast("com.mivorio.dev245803.app307233.broadcast.TRACK_CHANGED"));
    }

    /** Shows a text in place of the state's own one in the notification. */
    protected void showNotificationText(String notificationMessage) {
        // A pending restore is dropped so that an earlier timed message cannot overwrite this
        // text.
        handler.removeCallbacks(restoreNotification);
        updateNotification(notificationMessage);
    }

    /** Shows a text in the notification for interval ms, then the state's own one again. */
    protected void showNotificationTextTimed(String message, long interval) {
        showNotificationText(message);
        // Example: after a failure, which leaves the state Stopped, the error shows for 5000 ms,
        // and the restore then runs refreshNotification, which removes the notification.
        handler.postDelayed(restoreNotification, interval);
    }

    // Each playback change tells the screens the position it leaves the track at.
    protected void onPlaybackStopped() {
        broadcastPosition();
    }

    protected void onPlaybackPaused() {
        broadcastPosition();
    }

    protected void onPlaybackSkipped() {
        broadcastPosition();
    }

    protected void onPlaybackRewound() {
        broadcastPosition();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // setPlayerState starts the prepared player; the notification text follows, and
        // TRACK_CHANGED goes last, so screens that query the service find it playing.
        setPlayerState(PlayerState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyPrepared();
    }

    /**
     * A track of the playlist that ends moves the playlist on as its advance, repeat and shuffle
     * modes say; at the end, or after a track played by URL, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A false from advance, like a foreign or missing current item, ends in stopPlayback,
        // which also gives up the focus and ends the service.
        if ((playlist != null) && AudioItem.areSame(playlist.getCurrentItem(), currentItem)
                && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            playItem(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playbackFailed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Prepares the item's source asynchronously; onPrepared then plays it. */
    private void playItem(AudioItem item) {
        // The old player is released before a new one is made, so only one MediaPlayer exists at a
        // time.
        releasePlayer();
        currentItem = item;
        Intent intent = newBroadcast("com.mivorio.dev245803.app307233.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.mivorio.dev245803.app307233.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        // The new text goes out before preparing, so screens can show the title while preparing.
        sendBroadcast(intent);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset names are relative to the playlist folder, when it has one.
                String path = item.getUri();
                if ((playlist != null) && (playlist.getFolder().length() > 0)) {
                    // Example: folder "rock" and URI "a.mp3" open the asset "rock/a.mp3"; an empty
                    // folder leaves "a.mp3".
                    path = playlist.getFolder() + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer's setDataSource leaves closing the descriptor to the caller, and
                // closing it after the call returns does not affect the player.
                fd.close();
            } else {
                mediaPlayer.setDataSource(item.getUri());
            }
            // Preparing is set only after the source is accepted; an IOException before this goes
            // straight to playbackFailed.
            setPlayerState(PlayerState.Preparing);
            showNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_preparing) + ")");
            // Asynchronous prepare returns at once; onPrepared or onError comes later on the main
            // thread's looper.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            playbackFailed();
        }
    }

    private void playPrevious() {
        if (playlist != null) {
            // previous gives no result to check, so only a null current item keeps a track from
            // being replayed here.
            playlist.previous();
            if (playlist.getCurrentItem() != null) {
                playItem(playlist.getCurrentItem());
            }
        }
    }

    private void playNext() {
        // Passes MANUAL where onCompletion passes AUTOMATIC; when advance returns false, nothing
        // changes and the current track keeps playing.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceType.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    private void resumePlayback() {
        // Setting Playing on a paused player is what calls start again.
        setPlayerState(PlayerState.Playing);
        refreshNotification();
    }

    /** Stops with an ERROR broadcast, and shows the error in the notification for a while. */
    private void playbackFailed() {
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        // The title goes into the message while currentItem is still set, since releasePlayer does
        // not clear it.
        String message = getString(R.string.audio_error, getNowPlayingText());
        Intent intent = newBroadcast("com.mivorio.dev245803.app307233.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev245803.app307233.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
        showNotificationTextTimed(message, ERROR_TEXT_MILLIS);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cleared even when there is no player, so seek commands never reach a released player.
        playerCommands = null;
    }

    /** The notification of the current state: none when stopped. */
    private void refreshNotification() {
        if (playerState == PlayerState.Stopped) {
            removeNotification();
        } else {
            int stateText = (playerState == PlayerState.Preparing) ? R.string.audio_notification_preparing
                    : (playerState == PlayerState.Playing) ? R.string.audio_notification_playing
                    : R.string.audio_notification_paused;
            updateNotification(getNowPlayingText() + " (" + getString(stateText) + ")");
        }
    }

    private void removeNotification() {
        // Both notification forms are removed: the foreground one by stopForeground(true) and the
        // paused one by its id.
        stopForeground(true);
        notificationManager.cancel(getPausedNotificationId());
    }

    private void broadcastPosition() {
        Intent intent = newBroadcast("com.mivorio.dev245803.app307233.broadcast.POSITION_CHANGED");
        // The -1 that getPosition gives for no player is sent as 0.
        intent.putExtra("com.mivorio.dev245803.app307233.extra.SEEK_POSITION", Math.max(getPosition(), 0));
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast of the service is built here, so each one carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
