/*
 * String identifiers for macro actions covering media playback, volume, locking and power control;
 * each value is the snake-case form of its constant's name.
 */
package com.qualarex.connect.ui.macro

// 액션 식별자
object MacroActions {
    const val MEDIA_PLAY_PAUSE = "media_play_pause"
    const val MEDIA_PREV = "media_prev"
    const val MEDIA_NEXT = "media_next"
    const val VOLUME_UP = "volume_up"
    const val VOLUME_DOWN = "volume_down"
    const val VOLUME_MUTE = "volume_mute"
    const val LOCK = "lock"
    const val RESTART = "restart"
    const val SHUTDOWN = "shutdown"
    const val SLEEP = "sleep"
}
