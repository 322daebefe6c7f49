/*
 * Callback contract that receives a GameReviewState for each game review event.
 */
package com.zalvovan.uiview

interface GameReviewEventListener {
    fun onEvent(state: GameReviewState)
}
