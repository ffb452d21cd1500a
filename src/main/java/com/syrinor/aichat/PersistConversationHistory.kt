/*
 * Saves the conversation list currently held in the Compose state by passing its value to
 * saveConversationHistory.
 */
package com.syrinor.aichat

import android.content.Context
import androidx.compose.runtime.MutableState

fun persistConversationHistory(
    context: Context,
    conversationHistory: MutableState<List<ConversationRecord>>
) {
    saveConversationHistory(context, conversationHistory.value)
}
