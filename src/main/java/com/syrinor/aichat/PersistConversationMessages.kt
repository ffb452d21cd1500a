/*
 * Saves the message map, reading the state's value once at the moment of the call.
 */
package com.syrinor.aichat

import android.content.Context
import androidx.compose.runtime.MutableState

fun persistConversationMessages(
    context: Context,
    conversationsMessages: MutableState<Map<Long, List<ChatMessage>>>,
) {
    saveConversationMessages(context, conversationsMessages.value)
}
