/*
 * Holds a single kind of player, STREAM.
 */
package com.mivorio.dev245803.app307233;

/**
 * The kind of player the user chose for the screens; the radio screens play streams.
 */
enum PlayerType {
    STREAM
}
