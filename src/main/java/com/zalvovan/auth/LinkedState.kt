package com.zalvovan.auth

/**
 * 채널 연동 상태: what linking a channel credential means for the signed-in player.
 */
enum class LinkedState {
    /** The state is unknown (the fetch failed). */
    NONE,

    /** The channel account is free and can be linked to the current player. */
    LINK_CURRENT_PLAYER,

    /** The channel account is already the current player's. */
    PRESERVE_CURRENT_PLAYER,

    /** The channel account belongs to another player, which can be loaded. */
    LOAD_EXIST_PLAYER,

    /** The channel account is free but the current player holds another account of the channel: a new player can be loaded. */
    LOAD_NEW_PLAYER
}
