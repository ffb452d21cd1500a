/*
 * When the keyboard is visible and messages exist, waits 200 ms, then jumps to the last message.
 */
package com.syrinor.aichat

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

suspend fun scrollToLatestMessage(
    isImeVisible: Boolean,
    currentMessages: List<ChatMessage>,
    listState: LazyListState,
) {
    if (!isImeVisible || currentMessages.isEmpty()) {
        return
    }

    delay(200)
    // A maximal offset lands at the last item's bottom edge.
    listState.scrollToItem(
        index = currentMessages.lastIndex,
        scrollOffset = Int.MAX_VALUE,
    )
}
