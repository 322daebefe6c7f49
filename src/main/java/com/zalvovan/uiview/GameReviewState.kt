/*
 * Four game review states, each carrying a distinct integer code from 0 to 3.
 */
package com.zalvovan.uiview

enum class GameReviewState(val value: Int) {
    OPENED(0),
    CLOSED(1),
    FAILED(2),
    REWARDED(3);
}
