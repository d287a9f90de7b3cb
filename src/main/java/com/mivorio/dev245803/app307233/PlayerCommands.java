/*
 * Wraps a MediaPlayer. supports answers true only for SEEK_TO and only when the player reports a
 * positive duration. seekTo does no check of its own and passes the position in milliseconds
 * straight to the player.
 */
package com.mivorio.dev245803.app307233;

import android.media.MediaPlayer;

/**
 * The commands a prepared player takes, each asked for first with supports: a live stream has no
 * length, so it cannot seek.
 */
class PlayerCommands {

    /** A command that not every source takes. */
    enum PlayerCommand {
        SEEK_TO
    }

    private final MediaPlayer player;

    PlayerCommands(MediaPlayer player) {
        this.player = player;
    }

    /** Seeking needs a source with a known length. */
    boolean supports(PlayerCommand command) {
        return (command == PlayerCommand.SEEK_TO) && (player.getDuration() > 0);
    }

    void seekTo(int millis) {
        player.seekTo(millis);
    }
}
