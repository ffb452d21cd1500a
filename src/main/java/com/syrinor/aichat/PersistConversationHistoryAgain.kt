/*
 * Reads the current value out of the Compose state holder and hands that snapshot to
 * saveConversationHistory.
 */
package com.syrinor.aichat

import android.content.Context
import androidx.compose.runtime.MutableState

private fun persistConversationHistoryAgain(
    context: Context,
    conversationHistory: MutableState<List<ConversationRecord>>
) {
    saveConversationHistory(context, conversationHistory.value)
}
