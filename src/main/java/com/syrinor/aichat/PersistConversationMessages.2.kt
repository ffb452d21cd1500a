package com.syrinor.aichat

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Saves the map held by the state when this runs; later edits need another call.
 */
private fun persistConversationMessages(
    context: Context,
    conversationsMessages: MutableState<Map<Long, List<ChatMessage>>>
) {
    saveConversationMessages(context, conversationsMessages.value)
}
